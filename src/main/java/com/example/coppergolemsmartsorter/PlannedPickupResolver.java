/*
 * Returns the planned pickup for a container object, first by direct key lookup in RebalanceRouter
 * and otherwise by moving a matching reservation under this container's key. The fallback reads
 * the private PICKUPS map and the containerGet, stackEmpty and sameLogicalItem helpers by
 * reflection on every call and walks the entries under the map's monitor. A final
 * takePlannedPickup call then consumes the moved entry through the router's normal path. Any
 * reflective failure is printed and gives null.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Resolves a pending RebalanceRouter reservation against the container instance
 * supplied at execution time.
 *
 * If no reservation is keyed by this exact container object, the first live
 * reservation whose slot in this container still holds the expected item is
 * rebound to it and then taken.
 */
public final class PlannedPickupResolver {
    private PlannedPickupResolver() {}

    public static Object take(Object container) {
        if (container == null) return null;
        // This first lookup is outside the try, so its exceptions reach the caller.
        Object direct = RebalanceRouter.takePlannedPickup(container);
        if (direct != null) return direct;
        try {
            Class<?> cls = RebalanceRouter.class;
            Field pickupsField = cls.getDeclaredField("PICKUPS");
            pickupsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, Object> pickups = (Map<Object, Object>) pickupsField.get(null);

            // Handles are resolved on each call; nothing is cached between calls.
            Method getMethod = cls.getDeclaredMethod("containerGet", Object.class, int.class);
            Method emptyMethod = cls.getDeclaredMethod("stackEmpty", Object.class);
            Method sameItemMethod = cls.getDeclaredMethod("sameLogicalItem", String.class, Object.class);
            getMethod.setAccessible(true);
            emptyMethod.setAccessible(true);
            sameItemMethod.setAccessible(true);

            Object matchedPickup = null;
            // The scan, the removal of the old key and the re-insert happen under one lock, so
            // code that locks the same map sees either the old key or the new one.
            synchronized (pickups) {
                long now = System.currentTimeMillis();
                Iterator<Map.Entry<Object, Object>> it = pickups.entrySet().iterator();
                while (it.hasNext()) {
                    Object pickup = it.next().getValue();
                    Class<?> pc = pickup.getClass();
                    Field slotF = pc.getDeclaredField("slot");
                    Field descF = pc.getDeclaredField("expectedDesc");
                    Field expiresF = pc.getDeclaredField("expiresAt");
                    slotF.setAccessible(true);
                    descF.setAccessible(true);
                    expiresF.setAccessible(true);

                    // Expired reservations are removed as they are passed, so a scan also prunes
                    // the map up to the first match.
                    if (expiresF.getLong(pickup) < now) {
                        it.remove();
                        continue;
                    }
                    int slot = slotF.getInt(pickup);
                    String expected = (String) descF.get(pickup);
                    Object stack;
                    try {
                        stack = getMethod.invoke(null, container, slot);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    if (stack == null
                            || Boolean.TRUE.equals(emptyMethod.invoke(null, stack))
                            || !Boolean.TRUE.equals(sameItemMethod.invoke(null, expected, stack))) {
                        continue;
                    }
                    // The first match wins; entries after it are neither checked nor pruned.
                    matchedPickup = pickup;
                    it.remove();
                    break;
                }
                // Re-keying under the given container lets the following takePlannedPickup find
                // the entry through its ordinary key lookup.
                if (matchedPickup != null) pickups.put(container, matchedPickup);
            }
            if (matchedPickup == null) return null;
            System.out.println("[CGSS] PICKUP-REBIND matched recreated container wrapper");
            // Returns whatever the router's take gives for the re-keyed entry.
            return RebalanceRouter.takePlannedPickup(container);
        } catch (Throwable e) {
            System.out.println("[CGSS] PICKUP-REBIND-ERROR "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
