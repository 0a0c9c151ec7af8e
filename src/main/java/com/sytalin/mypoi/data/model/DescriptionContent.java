/*
 * Keeps two process-wide lookup tables of Description objects, one keyed by name and one by SKU.
 * Both tables are rebuilt together by addItems and read through getByName and getBySku, which
 * return null for unknown keys.
 */
package com.sytalin.mypoi.data.model;

import java.util.HashMap;
import java.util.Map;

/* Lookup of descriptions by name and by SKU */
public class DescriptionContent {

    /* A map of items, by name */
    private static final Map<String, Description> ITEM_MAP = new HashMap<String, Description>();
    private static final Map<String, Description> SKU_MAP = new HashMap<String, Description>();

    private static void clear() {
        ITEM_MAP.clear();
        SKU_MAP.clear();
    }

    private static void addItem(Description item) {
        ITEM_MAP.put(item.getName(), item);
        SKU_MAP.put(item.getSku(), item);
    }

    /**
     * Both maps are cleared first, so each call replaces the earlier contents. When two items
     * share a name or SKU, the later one in the array wins.
     */
    public static void addItems(Description[] items) {
        DescriptionContent.clear();
        for (Description item : items) {
            DescriptionContent.addItem(item);
        }
    }

    public static Description getByName(String key) {
        return ITEM_MAP.get(key);
    }

    public static Description getBySku(String key) {
        return SKU_MAP.get(key);
    }
}
