/*
 * Keeps one list per key, with keys in insertion order. get and put both create a missing key's
 * list, so a lookup never returns null. A lookup does leave an empty entry behind, which shows in
 * keySet and makes isEmpty false.
 */
package com.mitabex.epub.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map of lists: get creates the key's list, put adds to it. */
public class ListMap<K, V> {
    private final Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

    public ArrayList<V> get(K key) {
        ArrayList<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        return list;
    }

    public void put(K key, V value) {
        get(key).add(value);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
