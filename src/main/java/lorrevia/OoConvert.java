/*
 * Converts one document to PDF through an office suite reached over UNO. ConvertDocument first
 * obtains a component context from getMTPComponentContext, which uses the MTP_UNO_URL connection
 * when that variable is set and a default bootstrap otherwise, and then takes the Desktop's
 * component loader. It loads the source hidden (as CSV if a CSV_IMPORT option applies) and
 * refreshes its indexes through updateTOC. For spreadsheets it enlarges every page style in use
 * via setPageSizeBig, unless told not to. It then stores the document to the target URL with the
 * writer_pdf_Export filter. The fields carry the loader, the open document and the success flag
 * between these steps.
 */
package lorrevia;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XRefreshable;

import java.io.File;
import java.util.ArrayList;

public class OoConvert {

  /**
   * Document currently loaded by ConvertDocument; the finally block disposes it when the export
   * did not already do so.
   */
  XComponent       xComponent = null;
    XComponentLoader aLoader    = null;

  /**
   * Set to true only after the target file is found on disk; the finally block reads it to choose
   * the log message.
   */
  boolean conversionSucceeded = false;

  /**
   * Connection failures are reported as NoOpenOfficeException and later failures as
   * ProcessException. Pages are only limited when b_exportPageRange is true, and s_custom options
   * are matched case-insensitively.
   */
  public void ConvertDocument(String s_sourcePath,
          String s_targetPath,
          Boolean pdfa,
          Boolean b_exportPageRange,
          int paramStartPage,
          int paramEndPage,
          Boolean optimizeForPrint,
          Boolean bookmarks,
          Boolean useDefPageForODS,
          ArrayList<String> s_custom) throws ProcessException, NoOpenOfficeException {

    // Connection phase: a null context, service manager, Desktop or loader interface each stops
    // the conversion before any document is opened.
    try {
      // get the remote office component context
      XComponentContext xContext = getMTPComponentContext();
      if (xContext == null) {
        throw new NoOpenOfficeException("ERROR: failed call to Bootstrap.bootstrap()");
      }

      // get the remote office service manager
      XMultiComponentFactory xMCF = xContext.getServiceManager();
      if (xMCF == null) {
        throw new NoOpenOfficeException("ERROR: failed call to xContext.getServiceManager()");
      }

      Object oDesktop = xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
      if (oDesktop == null) {
        throw new NoOpenOfficeException("ERROR: failed call to xMCF.createInstanceWithContext(\"com.sun.star.frame.Desktop\", xContext)");
      }
      aLoader = UnoRuntime.queryInterface(XComponentLoader.class, oDesktop);
      if (aLoader == null) {
        throw new NoOpenOfficeException("ERROR: failed call to UnoRuntime.queryInterface(XComponentLoader)");
      }

    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      throw new NoOpenOfficeException("OpenOffice not found.");
    }

    try {

      String s_pageRange = "";
      // With the flag set, start 3 and end 5 give "3-5", while start 5 and end 3, or any value
      // below 1, are rejected. With the flag cleared the range stays empty and the page arguments
      // are ignored.
      if (b_exportPageRange == true) {
        if (paramStartPage < 1 || paramEndPage < 1 || paramStartPage > paramEndPage) {
          throw new ProcessException("Page range parameters invalid.");
        } else {
          s_pageRange = String.valueOf(paramStartPage) + "-" + String.valueOf(paramEndPage);
        }
      }

      // rebuild like file->url
      String docurl = toURL(s_sourcePath);
      // Both paths become file URIs, because loadComponentFromURL and storeToURL take URLs, not
      // file paths.
      String storeUrl = toURL(s_targetPath);

      // Prepare loading properties
      String csv_import = "";
      Boolean bSinglePageSheets = false;
      for (int i=0;i<s_custom.size();i++)
      {
       // Options are upper-cased before matching, so "csv_import=..." also matches. The CSV value
       // is taken from the upper-cased text, and only when the source path ends in lower-case
       // ".csv". If several CSV options are given, the last one wins.
       String option = s_custom.get(i).toUpperCase();
       if (option.contains("CSV_IMPORT=") && s_sourcePath.endsWith(".csv"))
        csv_import = option.substring("CSV_IMPORT=".length());
       if (option.equals("WHOLESPREADSHEETLAYOUT"))
        bSinglePageSheets = true;
      }
      // Without CSV options only the Hidden property is sent. With them, two more slots carry the
      // text filter name and its options, so the array grows from 1 to 3.
      int loadPropsSize = 1;

      if(csv_import.length()>0){
        loadPropsSize = 3;
      }

      PropertyValue loadProps[] = new PropertyValue[loadPropsSize];

      loadProps[0] = new PropertyValue();
      loadProps[0].Name = "Hidden";
      loadProps[0].Value = new Boolean(true); /* true hides it... */
 
      if(csv_import.length()>0){
        loadProps[1] = new PropertyValue();
        loadProps[1].Name = "FilterName";
        loadProps[1].Value = "Text - txt - csv (StarCalc)";

        loadProps[2] = new PropertyValue();
        loadProps[2].Name = "FilterOptions";
        loadProps[2].Value = csv_import;
      }

      // "_blank" opens the document in a new frame, which stays hidden because of the Hidden
      // property.
      xComponent = aLoader.loadComponentFromURL(docurl, "_blank", 0, loadProps);

      if (xComponent == null) {
        throw new ProcessException("The document URL is not valid.");
      }
      System.out.println("Document " + s_sourcePath + " loaded");

      // Indexes are refreshed before export so that the PDF shows current tables of contents and
      // page numbers.
      updateTOC(xComponent);

      // For spreadsheets: set the page size
      XSpreadsheetDocument xsDoc = null;

      // ... if it is a spreadsheet document
      try {
        // For a document that is not a spreadsheet the query gives null, which skips the
        // page-style step.
        xsDoc = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xComponent);
      }
      catch (Exception e) {
      }

      // When useDefPageForODS is true, spreadsheets keep their own page sizes.
      if(xsDoc!=null && !useDefPageForODS){
        XSpreadsheets xSheets = xsDoc.getSheets();
        XIndexAccess  xix = UnoRuntime.queryInterface(XIndexAccess.class, xSheets);
        int sheetCnt = xix.getCount();
        ArrayList<String> foundStyles = new ArrayList<>();

        // Each distinct page style is enlarged only once: three sheets sharing one style lead to a
        // single setPageSizeBig call, because foundStyles records the names already handled.
        for (int sheet=0; sheet<sheetCnt; sheet++) {
          XSpreadsheet xsheet = (XSpreadsheet)AnyConverter.toObject(XSpreadsheet.class,xix.getByIndex(sheet));
          if (xsheet != null) {

            XPropertySet xSheetProps = UnoRuntime.queryInterface(
                            XPropertySet.class, xsheet );
            String curStyle = (String)xSheetProps.getPropertyValue("PageStyle");
            if(!foundStyles.contains(curStyle)){
              foundStyles.add(curStyle);
              setPageSizeBig(xsDoc,curStyle);
            }
          }
        }
      }

      // Put the properties for the export together...
      PropertyValue props[];

      Boolean bUseLosslessCompression = false;

            int nJPEGQuality = 80;
            // optimizeForPrint true keeps full image resolution and raises JPEG quality to 90.
            // When false, quality stays at 80 and images are reduced to at most 300 DPI.
            Boolean bReduceImageResolution = !optimizeForPrint;
            int nMaxImageResolution = 300;
            if (optimizeForPrint)
            {
                nJPEGQuality = 90;
            }

      // Slots 0 to 37 are each filled below, so the size must change together with the number of
      // entries.
      props = new PropertyValue[38]; /* 38 Options */

      // User property: PDF/A wanted?
      props[0] = new PropertyValue();
      props[0].Name = "SelectPdfVersion";
      // The PDF version is chosen by the pdfa flag: 1 when it is set, 0 otherwise.
      props[0].Value = pdfa ? 1 : 0;

      props[1] = new PropertyValue();
      props[1].Name = "IsSkipEmptyPages";
      props[1].Value = new Boolean(true);
      
      // Fullscreen Mode
      props[2] = new PropertyValue();
      props[2].Name = "OpenInFullScreenMode";
      props[2].Value = new Boolean(false);

      // compress the document by using lossless compression
      props[3] = new PropertyValue();
      props[3].Name = "UseLosslessCompression";
      props[3].Value = new Boolean(bUseLosslessCompression);

      // specify the JPEG quality as a percent
      props[4] = new PropertyValue();
      props[4].Name = "Quality";
      props[4].Value = new Integer(nJPEGQuality);

      // flag to enable image reduction
      props[5] = new PropertyValue();
      props[5].Name = "ReduceImageResolution";
      props[5].Value = new Boolean(bReduceImageResolution);

      // the maximum resolution in DPI
      props[6] = new PropertyValue();
      props[6].Name = "MaxImageResolution";
      props[6].Value = new Integer(nMaxImageResolution);

      //Bookmarks
      props[7] = new PropertyValue();
      props[7].Name = "ExportBookmarks";
      props[7].Value = new Boolean(bookmarks);

      //----------------------------------------------------------------------------
      props[8] = new PropertyValue();
      props[8].Name = "DisplayPDFDocumentTitle";
      props[8].Value = new Boolean(false);

      props[9] = new PropertyValue();
      props[9].Name = "InitialView";
      props[9].Value = 0;

      props[10] = new PropertyValue();
      props[10].Name = "Magnification";
      props[10].Value = 1;

      props[11] = new PropertyValue();
      props[11].Name = "CenterWindow";
      props[11].Value = new Boolean(false);

      props[12] = new PropertyValue();
      props[12].Name = "ResizeWindowToInitialPage";
      props[12].Value = new Boolean(false);

      props[13] = new PropertyValue();
      props[13].Name = "HideViewerMenubar";
      props[13].Value = new Boolean(false);

      props[14] = new PropertyValue();
      props[14].Name = "HideViewerToolbar";
      props[14].Value = new Boolean(false);

      props[15] = new PropertyValue();
      props[15].Name = "HideViewerWindowControls";
      props[15].Value = new Boolean(false);

      props[16] = new PropertyValue();
      props[16].Name = "OpenBookmarkLevels";
      props[16].Value = -1;

      props[17] = new PropertyValue();
      props[17].Name = "InitialPage";
      props[17].Value = 1;

      props[18] = new PropertyValue();
      props[18].Name = "PageLayout";
      props[18].Value = 1;

      props[19] = new PropertyValue();
      props[19].Name = "ExportBookmarksToPDFDestination";
      props[19].Value = new Boolean(false);

      props[20] = new PropertyValue();
      props[20].Name = "ConvertOOoTargetToPDFTarget";
      props[20].Value = new Boolean(false);

      props[21] = new PropertyValue();
      props[21].Name = "ExportLinksRelativeFsys";
      props[21].Value = new Boolean(false);

      props[22] = new PropertyValue();
      props[22].Name = "PDFViewSelection";
      props[22].Value = 0;

      //----------------------------------------------------------------------------

      props[23] = new PropertyValue();
      props[23].Name = "Printing";
      props[23].Value = 2;

      props[24] = new PropertyValue();
      props[24].Name = "Changes";
      props[24].Value = 4;

      props[25] = new PropertyValue();
      props[25].Name = "EnableCopyingOfContent";
      props[25].Value = new Boolean(true);

      props[26] = new PropertyValue();
      props[26].Name = "EnableTextAccessForAccessibilityTools";
      props[26].Value = new Boolean(true);

      // always export a tagged PDF
      props[27] = new PropertyValue();
      props[27].Name = "UseTaggedPDF";
      props[27].Value = new Boolean(true);

      //----------------------------------------------------------------------------

      //Notizen exportieren
      props[28] = new PropertyValue();
      props[28].Name = "ExportNotes";
      props[28].Value = new Boolean(false);

      //Exportiert Notizen als eigene Seite
      props[29] = new PropertyValue();
      props[29].Name = "ExportNotesPages";
      props[29].Value = new Boolean(false);

      //Übergangseffekte?
      props[30] = new PropertyValue();
      props[30].Name = "UseTransitionEffects";
      props[30].Value = new Boolean(false);

      //Exportiert Formularfelder
      props[31] = new PropertyValue();
      props[31].Name = "ExportFormFields";
      props[31].Value = new Boolean(true);

      //Format, in dem die Formulardaten exportiert werden.
      props[32] = new PropertyValue();
      props[32].Name = "FormsType";
      props[32].Value = 1;

      //Erste Seite links
      props[33] = new PropertyValue();
      props[33].Name = "FirstPageOnLeft";
      props[33].Value = new Boolean(false);

      //Legt fest, ob Berechtigungen eingeschränkt werden
      props[34] = new PropertyValue();
      props[34].Name = "RestrictPermissions";
      props[34].Value = new Boolean(false);

      //Legt Verschlüsselung der PDF-Dateien fest oder nicht.
      props[35] = new PropertyValue();
      props[35].Name = "EncryptFile";
      props[35].Value = new Boolean(false);

      //Legt den Exportbereich fest.
      props[36] = new PropertyValue();
      props[36].Name = "PageRange";
      // An empty string here comes from the page-range step when no range was requested.
      props[36].Value = s_pageRange;

      props[37] = new PropertyValue();
      props[37].Name = "SinglePageSheets";
      props[37].Value = new Boolean(bSinglePageSheets); /* set by the WHOLESPREADSHEETLAYOUT option */

      //----------------------------------------------------------------------------

      PropertyValue xStoreProps[] = new PropertyValue[3];
      xStoreProps[0] = new PropertyValue();
      xStoreProps[0].Name = "FilterName";
      xStoreProps[0].Value = "writer_pdf_Export";

      xStoreProps[1] = new PropertyValue();
      xStoreProps[1].Name = "FilterData";
      xStoreProps[1].Value = props;

      xStoreProps[2] = new PropertyValue();
      xStoreProps[2].Name = "Overwrite";
      xStoreProps[2].Value = new Boolean(true);

      // store document to pdfFile using filter "writer_pdf_Export" and the filter data above
      XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);


      if (xStorable == null) {
        throw new ProcessException("ERROR: failed call to UnoRuntime.queryInterface(XStorable)");
      }

      // storeToURL writes an export copy and leaves the loaded document open, so it is disposed
      // right afterwards. Setting the field to null stops the finally block from disposing it a
      // second time.
      xStorable.storeToURL(storeUrl, xStoreProps);
                xComponent.dispose();
                xComponent = null;
                xStorable = null;


      // Success is judged only by the target file existing after the store call.
      File temp = new File(s_targetPath);
      if(temp.exists()){
        conversionSucceeded = true;
      }
    } catch (Exception e) {
      // Any failure in loading, adjusting or storing is logged and rethrown as a generic
      // ProcessException; the original exception is not attached.
      e.printStackTrace();
      System.out.println(e.getMessage());
      throw new ProcessException("Error in OpenOffice");
    } finally {
      // On the failure path the document is still open here and is closed, so no hidden document
      // is left in the office process.
      if (xComponent != null) {
        xComponent.dispose();
        xComponent = null;
      }
      if (conversionSucceeded == false) {
        System.out.println("Document export failed!");
      } else {
        System.out.println("Document " + s_sourcePath + " exported to " + s_targetPath + ".");
      }
    }
  }

  private String toURL(String path)
  {
    // Relative paths are resolved against the working directory, and characters such as spaces are
    // percent-encoded in the URI.
    return new File(path).toPath().toUri().toString();
  }

  /**
   * Returns a context for the office process: a remote one through a URL resolver when MTP_UNO_URL
   * is set, otherwise one from Bootstrap.bootstrap. Each failure becomes NoOpenOfficeException,
   * and the message names the URL that was tried.
   */
  public XComponentContext getMTPComponentContext()
          throws ProcessException, NoOpenOfficeException {

    String unoURL=System.getenv("MTP_UNO_URL");
        if ( unoURL != null ) {
            System.err.println("UNO_URL is not null:"+unoURL);
            try {
                // A local context is needed first, only to create the UnoUrlResolver that reaches
                // the remote process.
                XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);
                XMultiComponentFactory xLocalServiceManager =
                    xLocalContext.getServiceManager();
                Object urlResolver = xLocalServiceManager.
                    createInstanceWithContext(
                        "com.sun.star.bridge.UnoUrlResolver", xLocalContext);
                XUnoUrlResolver xUnoUrlResolver =
                    UnoRuntime.queryInterface(
		    XUnoUrlResolver.class, urlResolver );
                // The variable must hold the connection description without the "uno:" prefix,
                // which is added here.
                Object initialObject = xUnoUrlResolver.resolve( "uno:" + unoURL );

                XPropertySet xPropertySet = UnoRuntime.queryInterface(
                    XPropertySet.class, initialObject );
                // The remote object's DefaultContext property provides the component context whose
                // service manager later creates the Desktop.
                XComponentContext remoteContext =
                    UnoRuntime.queryInterface(
                        XComponentContext.class,
                        xPropertySet.getPropertyValue("DefaultContext") );
                remoteContext.getServiceManager();
                return remoteContext;
            } catch (Exception e) {
                throw new NoOpenOfficeException(
                    "cannot connect to given UNO instance: " + unoURL );
            } }
            else {
                System.err.println("no UNO_URL given. Using default bootstrap ...");
                // get the remote office component context
                try {
                    // Bootstrap.bootstrap locates a local office installation, and starts it if
                    // needed, before connecting.
                    return Bootstrap.bootstrap();
                } catch (Exception e) {
                    throw new NoOpenOfficeException("ERROR: Could not bootstrap default Office.");
                }

            }
  }

 /**
  * Sets this page style to a large default.
  * @param xsDoc a reference to the document
  * @param styleName the name of the style to be updated
  */
 private void setPageSizeBig(XSpreadsheetDocument xsDoc, String styleName) {
  // Any failure (no PageStyles family, unknown style name, property rejected) is only logged, so
  // the export continues with the style's original size.
  try {
   XStyleFamiliesSupplier xFamiliesSupplier = UnoRuntime.queryInterface(XStyleFamiliesSupplier.class, xsDoc);
   XNameAccess xFamiliesNA = xFamiliesSupplier.getStyleFamilies();
   XNameContainer xStylesNC = (XNameContainer)AnyConverter.toObject(XNameContainer.class,xFamiliesNA.getByName("PageStyles"));

   XPropertySet props = (XPropertySet)AnyConverter.toObject(XPropertySet.class,xStylesNC.getByName(styleName));
   // Width and height are set to the same value, giving square pages much larger than usual paper,
   // so more of each sheet fits on one page.
   props.setPropertyValue( "Width", 300000);
   props.setPropertyValue( "Height", 300000);

  } catch (Exception e) {
    System.err.println( "setPageSizeBig() failed." );
  }
 }

 /**
  * Updates table of contents and other indices in a document
  * @param document the document OpenOffice object to work with
  */
 private void updateTOC(XComponent document){
  // A document is refreshed as a whole, then each document index is updated and refreshed again.
  // Documents lacking either interface skip that part, and any exception is only logged, so the
  // conversion goes on.
  try {
   XRefreshable refreshable = UnoRuntime.queryInterface(XRefreshable.class, document);
   if (null!=refreshable) { refreshable.refresh(); }

   XDocumentIndexesSupplier indexesSupplier = UnoRuntime.queryInterface(XDocumentIndexesSupplier.class, document);
   if (null!=indexesSupplier) {
    XIndexAccess indexAccess = indexesSupplier.getDocumentIndexes();
    // getCount is read on every pass, and each element is checked for XDocumentIndex before update
    // is called.
    for (int i=0; i<indexAccess.getCount(); i++) {
     Object currIndex = indexAccess.getByIndex(i);
     XDocumentIndex index = UnoRuntime.queryInterface(XDocumentIndex.class, currIndex);
     if (null!=index) {
      index.update();
      if (null!=refreshable) { refreshable.refresh(); }
     }
    }
   }
  } catch (Exception e) {
   System.err.println( "updateTOC() failed." );
  }
 }
}
