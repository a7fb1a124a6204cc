// Stand-in for the app's back end (not part of the app): the in-memory record store of the test server.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One generic in-memory store: tables of mutable records (field -> text). Every record has an
 * "id" (1, 2, 3.. per table, as text) unless the inserter gave one.
 */
public final class Store {

	private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Long> lastIds = new HashMap<String, Long>();

	private List<Map<String, String>> table(String table) {
		List<Map<String, String>> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<Map<String, String>>();
			tables.put(table, rows);
		}
		return rows;
	}

	/** Stores the map itself (it stays live); sets "id" when absent. */
	public synchronized Map<String, String> insert(String table, Map<String, String> fields) {
		long last = lastIds.containsKey(table) ? lastIds.get(table) : 0L;
		String id = fields.get("id");
		if (id == null || id.isEmpty()) {
			last++;
			fields.put("id", String.valueOf(last));
		} else if (id.matches("\\d{1,18}") && Long.parseLong(id) > last) {
			last = Long.parseLong(id);
		}
		lastIds.put(table, last);
		table(table).add(fields);
		return fields;
	}

	public synchronized List<Map<String, String>> all(String table) {
		return new ArrayList<Map<String, String>>(table(table));
	}

	public synchronized List<Map<String, String>> where(String table, String... keyValuePairs) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table(table)) {
			boolean match = true;
			for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
				if (!Objects.equals(row.get(keyValuePairs[i]), keyValuePairs[i + 1])) {
					match = false;
					break;
				}
			}
			if (match) {
				out.add(row);
			}
		}
		return out;
	}

	public synchronized Map<String, String> first(String table, String... keyValuePairs) {
		List<Map<String, String>> rows = where(table, keyValuePairs);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public synchronized Map<String, String> get(String table, String id) {
		return id == null ? null : first(table, "id", id);
	}

	public synchronized boolean delete(String table, String id) {
		Map<String, String> row = get(table, id);
		return row != null && table(table).remove(row);
	}

	public static Map<String, String> rec(String... keyValuePairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			m.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return m;
	}
}
