package com.sap.b1i.adapter.dia;

/**
 * Tells the name of the calling class
 */
public class ClassNameRetriever
{
	/**
	 * @return the name of the class that calls this method
	 */
	public static String getClassName() {
		return new Throwable().getStackTrace()[1].getClassName();
	}
}
