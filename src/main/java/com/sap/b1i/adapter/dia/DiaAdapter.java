package com.sap.b1i.adapter.dia;

import java.util.UUID;

/**
 * Identities of the adapter
 */
public class DiaAdapter
{
	/**
	 * @return a new random id
	 */
	public static String getGUID() {
		return UUID.randomUUID().toString();
	}
}
