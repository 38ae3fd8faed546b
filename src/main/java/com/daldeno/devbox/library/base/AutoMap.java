/*
 * A LinkedHashMap of display names to display values, with a chainable putString; entries iterate
 * in the order they were first added.
 */
package com.daldeno.devbox.library.base;

import java.util.LinkedHashMap;

/**
 * 按插入顺序保存的 显示名 -> 显示值 表。
 */
public class AutoMap extends LinkedHashMap<String, String> {

    public AutoMap(int initialCapacity) {
        super(initialCapacity);
    }

    public AutoMap putString(String key, String value) {
        put(key, value);
        // Returning this allows chained calls; a repeated key overwrites the value but keeps its
        // original position.
        return this;
    }
}
