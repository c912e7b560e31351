/*
 * Holds each golem's sorter mode in a synchronized map with weak keys, so an entry goes away once
 * the golem object is otherwise unreferenced.
 */
package com.example.coppergolemsmartsorter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ModeStateCache {

    private static final Map<Object, Integer> MODES =
        Collections.synchronizedMap(new WeakHashMap<>());

    private ModeStateCache() {}

    public static Integer get(Object golem) {
        // Null for a null golem or one never stored.
        return golem == null ? null : MODES.get(golem);
    }

    public static void put(Object golem, int mode) {
        // mode & 3 keeps the low two bits, wrapping any int into 0 to 3: 5 stores 1 and -1 stores
        // 3.
        if (golem != null) MODES.put(golem, mode & 3);
    }
}
