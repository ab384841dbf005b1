package com.sap.b1i.diproxy;

public class Version
{
	private static final String LIB_VERS = "2.2.17";
	private static final String archive = "com.sap.b1i.diproxy";
	
	// Version information
	private static String version = null;
	
	/**
	 * Returns the version-number of this adapter including the version
	 * number of the library
	 * 
	 * @return the version-string of this DiProxy
	 */
	public static String getVersion()
	{
		if (version == null) {
			String tStamp = "<n/a>";
			// Get the implementation title of the package
			Package adpPackage = Package.getPackage(archive);
			if (adpPackage != null) {
				tStamp = adpPackage.getImplementationTitle();
			}
			version = LIB_VERS + " (" + tStamp + ")";
		}
		return version;
	}
	
	public static void main(String[] args)
	{
		System.out.println("B1iP DI Proxy, " + Version.getVersion());
	}
}
