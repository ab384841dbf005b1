package jco;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the company object of the JCO, which can't be had here: keeps the business
 * objects in memory per company database and checks no password
 */
public class Company
{
	private static final Map<String, Map<String, String>> databases = new HashMap<>();
	private static int lastKey = 0;
	private Map<String, String> objects;

	public void connect(String server, String companyDB, String userName, String password) {
		if (companyDB.isEmpty() || userName.isEmpty()) {
			throw new IllegalArgumentException("CompanyDB and UserName are needed");
		}
		objects = databases.computeIfAbsent(companyDB, db -> new HashMap<>());
	}

	public void disconnect() {
		objects = null;
	}

	public String add(String type, String xml) {
		String key = String.valueOf(++lastKey);
		objects().put(type + "/" + key, xml);
		return key;
	}

	public String getByKey(String type, String key) {
		String xml = objects().get(type + "/" + key);
		if (xml == null) {
			throw new IllegalArgumentException("No " + type + " with key " + key);
		}
		return xml;
	}

	public void update(String type, String key, String xml) {
		getByKey(type, key);
		objects.put(type + "/" + key, xml);
	}

	public void remove(String type, String key) {
		getByKey(type, key);
		objects.remove(type + "/" + key);
	}

	private Map<String, String> objects() {
		if (objects == null) {
			throw new IllegalStateException("Not connected");
		}
		return objects;
	}
}
