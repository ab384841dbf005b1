/*
 * Drives DiaAdapterProxyImpl directly with properties requests and checks the DI call results and
 * the connection rules: the connection cap, restarts after a count of accesses or DI errors, and
 * the single-company switch. Each request gets UserName "u" from the default properties handed to
 * the proxy, so a request only names CompanyDB, Call and arguments.
 */
package com.sap.b1i.adapter.dia.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import org.junit.Test;

public class DiaAdapterProxyImplTest
{
	/**
	 * maxConnections is fixed at 1 and the restart period at 0, so a second company opens only
	 * after a restart or under singleCompany. jcoPath "" resolves to the base path ".", and
	 * jco.Company must come from there or from the parent class loader.
	 */
	private static DiaAdapterProxyImpl start(int maxdiErrors, int maxAccesses, boolean singleCompany) throws Exception {
		Properties props = new Properties();
		props.setProperty("UserName", "u");
		DiaAdapterProxyImpl impl = new DiaAdapterProxyImpl(0, maxdiErrors, 20, maxAccesses, 1, singleCompany, "sid", "", "", ".", props);
		impl.startJCOManager();
		return impl;
	}

	private static Properties call(DiaAdapterProxyImpl impl, String companyDB, String call, String... args) throws Exception {
		// Arguments go in as Arg1..ArgN in order, since executeProxy stops reading at the first
		// missing number.
		String request = "CompanyDB=" + companyDB + "\nCall=" + call;
		for (int i = 0; i < args.length; i++) {
			request += "\nArg" + (i + 1) + "=" + args[i];
		}
		Properties answer = new Properties();
		answer.load(new ByteArrayInputStream(impl.executeProxy(request.getBytes("UTF-8"))));
		return answer;
	}

	@Test
	public void runsCalls() throws Exception {
		DiaAdapterProxyImpl impl = start(0, 0, true);
		String first = call(impl, "A", "add", "Item", "<a/>").getProperty("Result");
		String second = call(impl, "A", "add", "Item", "<b/>").getProperty("Result");
		assertNotEquals(first, second);
		assertEquals("<b/>", call(impl, "A", "getByKey", "Item", second).getProperty("Result"));
		call(impl, "A", "update", "Item", first, "<c/>");
		assertEquals("<c/>", call(impl, "A", "getByKey", "Item", first).getProperty("Result"));
		call(impl, "A", "remove", "Item", first);
		Properties answer = call(impl, "A", "getByKey", "Item", first);
		assertEquals("No Item with key " + first, answer.getProperty("Error"));
		assertEquals("sid", answer.getProperty("ServerID"));
		// An empty CompanyDB makes a new key, so under singleCompany A is closed first, and the
		// failing connect comes back as Error rather than as an exception.
		assertNotNull(call(impl, "", "getByKey", "Item", second).getProperty("Error"));
	}

	@Test
	public void keepsConnectionRules() throws Exception {
		// With maxAccesses 3, access 1 opens A. Access 2, to B, is refused by the cap. Access 3
		// reuses A and then restarts, closing A. So access 4 can open B.
		DiaAdapterProxyImpl impl = start(0, 3, false);
		call(impl, "A", "add", "Item", "<a/>");
		assertEquals("No more than 1 connections are allowed", call(impl, "B", "add", "Item", "<b/>").getProperty("Error"));
		call(impl, "A", "add", "Item", "<a/>");
		assertNotNull("the third access restarts", call(impl, "B", "add", "Item", "<b/>").getProperty("Result"));
		// With maxdiErrors 1, the refused B call is the first DI error and restarts at once,
		// closing A, so the next B call connects.
		impl = start(1, 0, false);
		call(impl, "A", "add", "Item", "<a/>");
		assertNotNull(call(impl, "B", "add", "Item", "<b/>").getProperty("Error"));
		assertNotNull("the DI error restarts", call(impl, "B", "add", "Item", "<b/>").getProperty("Result"));
		impl = start(0, 0, true);
		call(impl, "A", "add", "Item", "<a/>");
		assertNotNull("the single company closes A", call(impl, "B", "add", "Item", "<b/>").getProperty("Result"));
	}
}
