/*
 * Loads the native library when the class is first used, trying the plain name and then the 64-bit
 * name, and records success in mtpLibLoaded.
 */
package lorrevia;

public class MTP_OoLibrary
{
	public static boolean mtpLibLoaded = false;
	
	static
	{
		String mtpLibName = "MTPOpenOffice";
		String mtpLibName64 = "MTPOpenOffice-64bit";

		// A failed load raises an Error such as UnsatisfiedLinkError, so it is swallowed and the
		// next name is tried.
		try {
			System.loadLibrary(mtpLibName);
			mtpLibLoaded = true;
		}
		catch(Error e) {
		}

		if (!mtpLibLoaded) {
			try {
				System.loadLibrary(mtpLibName64);
				mtpLibLoaded = true;
			}
			catch(Error e) {
			}
		}

		if (!mtpLibLoaded)
		{
			System.out.println(
					"failed to load native library (tried '" +
							System.mapLibraryName(mtpLibName) + "' and '" +
							System.mapLibraryName(mtpLibName64) + "')"
			);
		}
	}
	
    public native static int initializeLibrary(String licensePath1, String licensePath2, String licensePath3, String licensePath4, String licensePath5, int useChinese);
    public native static int getLibraryVersion();
    public native static int startSuppressingDialogs();
    public native static int stopSuppressingDialogs();
}
