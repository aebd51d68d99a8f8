/*
 * Command-line converter that turns one or more input documents into PDF or PDF/A through
 * OoConvert, after loading and activating a native library through MTP_OoLibrary. main splits the
 * arguments into leading input paths and trailing dash options, joins each option with the words
 * that follow it into one token, and maps each token onto a conversion setting through
 * getParameter and getNumber. The library must be initialized and dialog suppression started
 * before the per-file loop. That loop derives each target path and, unless overwrite is set, asks
 * indexFile for a free name. Each outcome ends the process through System.exit with one of the
 * static status codes.
 */
package lorrevia;

import java.io.File;
import java.util.ArrayList;

public class MTPOpenOffice
{
    private static String strVersion				= "MTPOpenOffice Version 1.2.000";

    // Information on expected return values
    static int eSuccess							    = 0;
    /**
     * Command errors use 10 to 19, processing errors 20 to 29, and OpenOffice or unknown errors 30
     * to 39, which are the ranges ShowUsage prints.
     */
    static int eCommandError					    = 10;
    static int eProcessError						= 20;
    static int eFileOpenError						= 21;
    static int eNotActivatedError				    = 22;
    static int eTimeOutError						= 23;
    static int eLoadLibraryError				    = 24;
    static int eUnknownError						= 30;
    static int eOOoCompat							= 31;
    static int eOOoNFError							= 35;
    static int eOOoNFErrorRemote				    = 36;

    public static void main(String[] args) 
    {
		
 		System.out.println(strVersion);
		
		// Exit if no arguments are present
		if (args.length < 1)
		{
			System.out.println("Argument missing!");
			ShowUsage();
			System.exit(eCommandError);
		}
		
		// Check if shared library can be loaded
		if (!MTP_OoLibrary.mtpLibLoaded)
		{
			// mtpLibLoaded is set by the static initializer of MTP_OoLibrary, which runs on this
			// first reference, so a failed native load stops the run before any native method is
			// called.
			System.exit(eLoadLibraryError);
		}

		try
		{
			// getLibraryVersion is the first native call, and it is reached only after the load
			// check above has passed.
			System.out.println("MTP Library Version: " + MTP_OoLibrary.getLibraryVersion());
			
			// Collect input filenames
			ArrayList<String> paths = new ArrayList<String>();
			// arg_it is shared by both loops: the first stops at the first argument that starts
			// with '-', and the second resumes there, so every input path must come before the
			// options.
			int arg_it = 0;
			while (arg_it < args.length)
			{
				String curStr = args[arg_it];
				if (curStr.charAt(0) == '-')
					break;

				paths.add(curStr);
				arg_it++;
			}
			
			// Exit if no input fils found
			if (paths.isEmpty())
			{
				System.out.println("Input file missing!");
				ShowUsage();
				System.exit(eCommandError);
			}
				
			// Collect other arguments
			ArrayList<String> parsed_args = new ArrayList<String>();
			String curCmd = "";
			// Tokens after the first option are merged: a dash token starts a new command, and any
			// non-dash tokens after it are appended with no separator, so '-d' 'my' 'file.pdf'
			// becomes '-dmyfile.pdf'; empty arguments are skipped.
			while (arg_it < args.length)
			{
				String curStr = args[arg_it];
				if(curStr.length() >= 1)
				{
					if(curStr.charAt(0) == '-')
					{
						if(curCmd.length() > 0)
							parsed_args.add(curCmd);
						curCmd = curStr;
					}
					else
					{
						curCmd += curStr;
					}
				}
				arg_it++;
			}
			// Adds the last pending option, because the loop only stores a command when a later
			// dash token replaces it.
			if(curCmd.length() > 0)
				parsed_args.add(curCmd);

			// Define default values for parameters
			String sourceDoc		= paths.get(0);					// sourceDocument
			String targetDoc		= sourceDoc;					// targetDocument 
			String targetName		= "";							// Specific New Doc Name
			String targetPath		= "";							// Specific New Doc Path	
			Boolean paramUseISO19005_1 = true;						// use ISO19005_1 (PDF/A)
			Boolean overwrite       = false;						// generate filename versions
			// These defaults cover all pages; paramOoPageRange stays false unless -s or -e is
			// given, so the bounds only take effect in that case.
			int paramStartPage		= 1;							// Page range
			int paramEndPage		= 999999;						// Page range
			Boolean paramOoPageRange = false;						// Page range from OpenOffice
			Boolean paramOoOptForPrint = false;						// Optimize for Print
			Boolean paramOoBookmarks = false;						// OpenOffice create bookmarks
			Boolean useDefPageForODS = true;						// Use the document's page size for calc export
			String licensePath1		= "";							// License Path
			String licensePath2		= "";							// License Path 2
			String licensePath3		= "";							// License Path 3
			String licensePath4		= "";							// License Path 4
			String licensePath5		= "";							// License Path 5
			int useChinese	        = 0;							// Activate Chinese
			ArrayList<String> paramCustom = new ArrayList<String>();		// Custom Parameters

			int	arg;
			for(arg = 0; arg < parsed_args.size(); arg++)
			{
			    String option = parsed_args.get(arg);
				
			    // Each parsed token starts with '-' by construction, so this check rejects a bare
			    // '-' that has no option letter.
			    if (option.charAt(0) != '-' || option.length() < 2)
			    {
					showCmdError(option);
					System.exit(eCommandError);
			    }
					
				// Only the second character selects the option; the rest of the token is read as
				// its value by getParameter or getNumber, and an unknown letter is reported but
				// does not end the run.
				char c = option.charAt(1);
				switch (c)
				{
					// Options with 'string' value
				    case 'd':		// DOC name
				        targetName = getParameter(option);
				        break;
				    case 'p':		// path of new DOC
				        targetPath = getParameter(option);
				        break;	
				    case 'f':		// Format
				    	{
				    		// Only PDF or PDFA, in any case, is accepted; PDF clears the PDF/A
				    		// flag, and any other value ends the run with code 10.
				    		String argstr = getParameter(option);
				    		if (argstr.equalsIgnoreCase("PDF"))
				    			paramUseISO19005_1 = false;
				    		else if (argstr.equalsIgnoreCase("PDFA"))
				    			; // default
				    		else
				    		{
								showCmdError(option);
								System.exit(eCommandError);
				    		}
				    	}
				        break;	
				    case 'b':		// OoBookmarks
				    	{
				    		// Any value other than OOO is accepted without a message and leaves
				    		// bookmarks off.
				    		String argstr = getParameter(option);
				    		if (argstr.equalsIgnoreCase("OOO"))
				    			paramOoBookmarks = true;
				    	}
				        break;	
				    case 'o':		// opt for print	
				    	{
				    		String argstr = getParameter(option);
				    		if (argstr.equalsIgnoreCase("PRINT"))
				    			paramOoOptForPrint = true;
				    		else if (argstr.equalsIgnoreCase("SCREEN"))
				    			; // default
				    		else
				    		{
								showCmdError(option);
								System.exit(eCommandError);
				    		}
				    	}
				        break;	
				    case 'y':		// use large page for CALC	
				    	{
				    		// The value LARGE stops the document page size from being used; any
				    		// other value keeps the default.
				    		String argstr = getParameter(option);
				    		if (argstr.equalsIgnoreCase("LARGE"))
				    			useDefPageForODS = false;
				    		else
				    			; // default
				    	}
				        break;	
				    case '1':		// License Path 1	
				        licensePath1 = getParameter(option);
				        break;
				    case '2':		// License Path 2			
				        licensePath2 = getParameter(option);
				        break;
				    case '3':		// License Path 3		
				        licensePath3 = getParameter(option);
				        break;
				    case '4':		// License Path 4
				        licensePath4 = getParameter(option);
				        break;
				    case '5':		// License Path 5	
				        licensePath5 = getParameter(option);
				        break;
				    case 'C':
				      	paramCustom.add(getParameter(option));
				    	break;		// Custom Parameter

				    // Options with 'number' value
				    case 's':		// Start page	
				        // A non-numeric or missing value makes getNumber throw ProcessException
				        // instead of returning a page number.
				        paramStartPage = getNumber(option);
				        paramOoPageRange = true;
				        break;	
				    case 'e':		// End page	
				        paramEndPage = getNumber(option);
				        paramOoPageRange = true;
				        break;	
				    // -h and -w take no value, so any text after the option letter is ignored.
				    case 'h':
				        useChinese = 1;
				    	break;
				    case 'w':		// overwrite
				        overwrite = true;
				        break;
				    default:
				    	System.out.println("IGNORED unknown option '" + option + "'");
				        break;
				}
			}

			// Initialize Library
			MTP_OoLibrary.initializeLibrary(licensePath1, licensePath2, licensePath3, licensePath4, licensePath5, useChinese);
			
			// Check if output path is proper
			if(targetPath.length() > 0)
			{
				File targetFs = new File(targetPath);
				if (!targetFs.exists()) {
					targetFs.mkdirs();
				}
				else if (!targetFs.isDirectory()) {
					System.out.println("The output path '" + targetFs + "' is already a file!");
					System.exit(eProcessError);
				}
			}
			
			String newExtension = ".pdf";
			// usedPath and usedName hold the -p and -d values and are replaced for each input file
			// when those options were not given.
			String usedPath = targetPath;
			String usedName = targetName;
			
			// Start suppressing dialogs
    		int activateErr = MTP_OoLibrary.startSuppressingDialogs();
    		// startSuppressingDialogs returns 0 on success; any other value ends the run with code
    		// 22 before any file is converted.
    		if(activateErr != eSuccess)
    		{
    			System.out.println("Library not activated, cancelling");
    			System.exit(eNotActivatedError);
    		}
			
			// Loop input documents		
			for (int ix = 0; ix < paths.size(); ix++)
			{
				sourceDoc = paths.get(ix);
					
				// check if source doc exists
				File sourceFs = new File(sourceDoc);
				// Inputs are checked one at a time inside the loop, so an unreadable later file
				// stops the run after the earlier files have already been converted.
				if (!sourceFs.canRead()) 
				{
					System.out.println("The input file '" +sourceFs+ "' cannot be opened!");
					MTP_OoLibrary.stopSuppressingDialogs();
					System.exit(eFileOpenError);
				}
					
				// Target Path defaults
				if (targetPath.length() == 0) 
				{
					// Without -p the output goes beside the input; getParent is null for a bare
					// file name such as 'report.odt', and that case ends the run with code 20.
					usedPath = sourceFs.getParent();
					if (usedPath == null)
					{	
						System.out.println("The input file '" + sourceFs + "' has no path!");
						MTP_OoLibrary.stopSuppressingDialogs();
						System.exit(eProcessError);
					}
				}
				
				// Target Name defaults
				if (targetName.length() == 0)
				{
					// The default name drops only the last extension and adds .pdf, so 'a.b.odt'
					// becomes 'a.b.pdf', and a name with no dot simply gains .pdf.
					String name = sourceFs.getName();
					int pix = name.lastIndexOf('.');
					if (pix != -1) 
						name = name.substring(0, pix);

					usedName = name + newExtension;
				}
				else
				{	
					// An explicit -d name keeps any extension it already has, and only a name with
					// no dot gets .pdf; with several inputs they all share this name, and unless
					// -w is given indexFile keeps them apart.
					if(targetName.lastIndexOf('.') == -1)
						usedName = targetName + newExtension;
				}
			
				// Target Document
				targetDoc = usedPath + '/' + usedName;
				
				// Overwrite or create index filename
				if(!overwrite)
					targetDoc = indexFile(targetDoc);
				else
				{
					// With -w an existing file is left for the converter to replace, but a
					// directory at the target path ends the run with code 20.
					File targetFs = new File(targetDoc);
					if (targetFs.isDirectory()) {
						System.out.println("The output file '" + targetFs + "' is a directory!");
						MTP_OoLibrary.stopSuppressingDialogs();
						System.exit(eProcessError);
					}
				}
				
				// Do conversion		
				OoConvert ooc = new OoConvert();
				// A new OoConvert is created for each document and receives the same option values
				// for every input.
				ooc.ConvertDocument(sourceDoc, targetDoc, paramUseISO19005_1, paramOoPageRange, paramStartPage, paramEndPage, paramOoOptForPrint, paramOoBookmarks, useDefPageForODS, paramCustom);
			}
		}
		catch (NoOpenOfficeException ex)
		{
            // If MTP_UNO_URL is set in the environment, a specific instance was requested, so the
            // failure maps to code 36 instead of 35.
            ex.printStackTrace();
    		String unoURL = System.getenv("MTP_UNO_URL");
    		if (unoURL != null) {
    			System.out.println("cannot connect to OpenOffice as specified by : " + unoURL);
    			System.exit(eOOoNFErrorRemote);
    		}

            System.out.println("OpenOffice not found.");
			MTP_OoLibrary.stopSuppressingDialogs();
			System.exit(eOOoNFError);
		}
		catch (Exception ex) 
		{
            // Any other exception ends the run with code 31 after dialog suppression is stopped.
            ex.printStackTrace();
            System.out.println("Exception caught.");
			MTP_OoLibrary.stopSuppressingDialogs();
			System.exit(eOOoCompat);
        }
		finally
		{
			// This block only finishes when the loop completes normally, because System.exit in
			// the branches above ends the JVM first; a full run therefore exits with 0.
			MTP_OoLibrary.stopSuppressingDialogs();
    		System.exit(eSuccess);
		}
    }

    /**
     * Reads the value through getParameter, so a missing value fails with the 'Value missing'
     * message first; parseInt accepts a sign, so '-s-3' gives -3, and values outside int range are
     * reported as not numeric.
     */
    private static int getNumber(String option) throws ProcessException
    {
    	int retval = 0;
    	String param = getParameter(option);
    	try {
    		retval = Integer.parseInt(param);
    	}
    	catch(Exception e){
    		String msg = "Value not numeric in option: ";
    		msg += option;
            throw new ProcessException(msg);
    	}
    	return retval;
    }
    
    /**
     * The value is everything after the two-character option prefix, with leading spaces and tabs
     * removed, so '-d  out' yields 'out'; a token that is only the prefix, or the prefix plus
     * blanks, throws ProcessException.
     */
    private static String getParameter(String option) throws ProcessException
    {
    	String msg = "Value missing in option: ";
    	msg += option;
    	
    	if(option.length() < 3)
    		throw new ProcessException(msg);

    	String retval = option.substring(2);
    	
    	// Possible space between option and value is ignored
    	int ix = 0;
		// The loop stops at the first non-blank character or when ix reaches the end, so an
		// all-blank value leaves ix equal to its length, and the substring below becomes empty.
		while(true)
		{
			if(retval.charAt(ix) != ' '  && retval.charAt(ix) != '\t')
				break;
			
			ix++;
			if(ix >= retval.length())
				break;
		}

		// Check if we can strip off spaces
		if(ix > 0)
			retval = retval.substring(ix);

		if(retval.length() < 1)
    		throw new ProcessException(msg);

    	return retval;
    }

    /**
     * Returns targetDoc unchanged if nothing exists there; otherwise it inserts a counter before
     * the extension and counts up from 0001, so 'out/a.pdf' becomes 'out/a0001.pdf', and it throws
     * once index 10000 is also taken.
     */
    public static String indexFile(String targetDoc) throws ProcessException
    {
        String retFile = targetDoc;

        File fs = new File( targetDoc );
        // getParentFile is null for a bare file name; the targets built in main always contain a
        // directory part joined with '/'.
        File directory = fs.getParentFile();

        String name = fs.getName();
        String ext = "";
        int index = 0;

        // Get extension part of name
        int eix = name.lastIndexOf( '.' );
        if( eix != -1 )
        {
        	ext = name.substring( eix );
        	name = name.substring( 0, eix );
        }

        while( true )
        {
            File curFs = new File( retFile );
            if( curFs.exists() )
            {
            	if( index++ > 9999 )
            		throw new ProcessException("indexFile aborted: too many files.");
            	
                String numStr = String.valueOf( index );
                // Pads the counter to four digits, so 5 becomes '0005', while 10000 stays at five
                // digits.
                if( numStr.length() == 1 )
                    numStr = "000" + numStr;
                else
                    if( numStr.length() == 2 )
                        numStr = "00" + numStr;
                    else
                        if( numStr.length() == 3 )
                            numStr = "0" + numStr;

                retFile = directory.getPath() + '/' + name + numStr + ext;
            }
            else
            {
                return retFile;
            }
        }
    }

    /**
     * Prints the rejected token and then the full usage text; each caller exits with code 10
     * afterwards.
     */
    private static void showCmdError(String option)
    {
    	String msg = "ERROR Unknown option: ";
    	msg += option;
    	
    	System.out.println(msg);
		ShowUsage();
    }
    
    /**
     * Writes the help text to standard output; the exit codes it lists match the static constants
     * above.
     */
    private static void ShowUsage()
    {
        System.out.println("");
        System.out.println("Usage:");
        System.out.println("");
        System.out.println("MTPOpenOffice docpath_1 [...docpath_n] [options]");
        System.out.println("");
        System.out.println("Options:");
        System.out.println("");
        
        // License
        System.out.println("-1 path        License path No. 1, without filename");
        System.out.println("-2 path        License path No. 2, without filename");
        System.out.println("-3 path        License path No. 3, without filename");
        System.out.println("-4 path        License path No. 4, without filename");
        System.out.println("-h             Use Chinese license");
        System.out.println("");
        System.out.println("-d name        Name for exported document, default is old name + .pdf.");
        System.out.println("-p path        Output path, default is the same as the input path.");
        System.out.println("-w             Overwrite output file, default is creating indexed name.");
        System.out.println("");
        System.out.println("-f PDFA | PDF         Output format, default is PDFA.");
        System.out.println("-s number             Start page of page range.");
        System.out.println("-e number             End page of page range,");
        System.out.println("                      default for page range is all pages.");
        System.out.println("-b OOo | No           Include bookmarks, default is no bookmarks.");
        System.out.println("-o Screen | Print     Optimize for Screen or Print, default is Screen.");
        System.out.println("-y Large              Use paper size 3m x 3m for spreadsheets,");
        System.out.println("                      default is the paper size of the document.");
        System.out.println("");
        System.out.println("The options must be separated by at least one space character.");
        System.out.println("The space between the option and the value can be omitted.");
        System.out.println("If -d is specified without extension then .pdf is appended.");
        System.out.println("");
        System.out.println("Return value:");
        System.out.println("If successful, the program returns Zero.");
        System.out.println("");
        System.out.println("Return values in case of error:");
        System.out.println("Command line error:                 10...19");
        System.out.println("Processing error:                   20...29");
        System.out.println("Open Office error or unknown error: 30...39");
        System.out.println("");
        System.out.println("Specific return values:");
        System.out.println("21       Input file is already open");
        System.out.println("22       Library not activated");
        System.out.println("24       Unable to load Activation shared library");
        System.out.println("35       OpenOffice not found");
        System.out.println("36       OpenOffice not found - could not connect to given UNO instance");
        System.out.println("");
        System.out.println("Copyright 2010 Example Vendor Ltd/Sample Partner Ltd");
        System.out.println("www.vendor.example  info@vendor.example");
        System.out.println("");
    }
}
