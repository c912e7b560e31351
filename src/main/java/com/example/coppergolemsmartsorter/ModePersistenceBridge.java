/*
 * Saves and restores a golem's sorter mode in its NBT tag under one integer key, reading the
 * current mode with SorterModeManager.getMode and writing it back through SorterModeManager's
 * setMode by reflection. A stored value outside the accepted range leaves the golem's current mode
 * untouched, and errors are logged rather than thrown.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;

public final class ModePersistenceBridge {

    private static final String KEY = "CopperGolemSmartSorterModeV94";
    /**
     * Cached after first lookup; volatile so other threads see it.
     */
    private static volatile Method SET_MODE;

    private ModePersistenceBridge() {}

    public static void save(Object golem, CompoundTag tag) {
        if (golem == null || tag == null) return;

        try {
            int mode = SorterModeManager.getMode(golem);
            // Stored offset by one so that a missing key (read as 0) is distinguishable.
            tag.m_128405_(KEY, mode + 1);
            log("NBT-SAVE mode=" + mode + " entity=" + id(golem));
        } catch (Throwable t) {
            log("NBT-SAVE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static void load(Object golem, CompoundTag tag) {
        if (golem == null || tag == null) return;

        try {
            int raw = tag.m_128451_(KEY);
            // Only 1 to 4 are accepted, mapping to modes 0 to 3: a stored 3 restores mode 2, while
            // 0 or 7 keeps the current mode and only logs it.
            if (raw < 1 || raw > 4) {
                log("NBT-LOAD no-v94-key legacyMode=" + SorterModeManager.getMode(golem)
                    + " entity=" + id(golem));
                return;
            }

            int mode = raw - 1;
            setMode(golem, mode);
            log("NBT-LOAD mode=" + mode + " entity=" + id(golem));
        } catch (Throwable t) {
            log("NBT-LOAD-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void setMode(Object golem, int mode) throws Exception {
        Method method = SET_MODE;
        if (method == null) {
            // Found by exact parameter types (Object, int) and made accessible, so it is reachable
            // even if not public.
            method = SorterModeManager.class.getDeclaredMethod("setMode", Object.class, int.class);
            method.setAccessible(true);
            SET_MODE = method;
        }

        method.invoke(null, golem, mode);
    }

    private static String id(Object value) {
        return value == null ? "null" : Integer.toHexString(System.identityHashCode(value));
    }

    private static void log(String message) {
        System.out.println("[CGSS] " + message);
    }
}
