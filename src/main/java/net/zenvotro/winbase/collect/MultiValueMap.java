/*
 * Keeps, per key, a list of distinct values in a HashMap. put creates a key's list on first use
 * and skips a value the list already holds, compared by equals. Removal works on one key or on
 * every key and leaves emptied lists mapped, so get can return an empty list.
 */
package net.zenvotro.winbase.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultiValueMap<K, V> {
	private HashMap<K, ArrayList<V>> map;

	public MultiValueMap() {
		this(8);
	}

	public MultiValueMap(int size) {
		// Requests below 8 are raised to 8, so new MultiValueMap(2) still sizes the map for 8.
		if (size < 8) {
			size = 8;
		}
		map = new HashMap<K, ArrayList<V>>(size);
	}

	public ArrayList<V> get(K key) {
		return map.get(key);
	}

	public void clear() {
		map.clear();
	}

	public void put(K key, V value) {
		ArrayList<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		if (!values.contains(value)) {
			values.add(value);
		}
	}

	public void removeValue(V value) {
		for (Map.Entry<K, ArrayList<V>> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				entry.getValue().remove(value);
			}
		}
	}

	public void removeValueForKey(K key, V value) {
		ArrayList<V> vs = map.get(key);
		if (vs != null) {
			vs.remove(value);
		}
	}
}
