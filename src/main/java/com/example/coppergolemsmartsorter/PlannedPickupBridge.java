/*
 * Takes a planned pickup out of a container for a golem, first through
 * RebalanceRouter.takePlannedPickup and, when that gives nothing usable, by scanning
 * RebalanceRouter's private PICKUPS map by reflection. The scan drops null or expired
 * reservations, keeps those whose slot still holds the logical item they describe, and chooses the
 * one that expires latest. The chosen entry is removed from the map, and the stack the container
 * returns for its slot, capped by the configured golem transport size, is handed back. Reflective
 * handles are looked up once and cached in volatile fields, and any failure is logged and turns
 * into a null result.
 */
package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.config.CommonConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Content-identity pickup bridge.  The map value remains owned by RebalanceRouter. */
public final class PlannedPickupBridge {
    /**
     * Set lazily on the first fallback scan; concurrent first calls may each resolve it, and the
     * last write stores an equivalent handle.
     */
    private static volatile Field PICKUPS_FIELD;
    private static volatile Method SAME_ITEM;

    private PlannedPickupBridge() {}

    public static ItemStack take(Container container) {
        if (container == null) return null;
        try {
            Object legacy = RebalanceRouter.takePlannedPickup(container);
            // A direct result is used only when it is an ItemStack whose m_41619_ call returns
            // false; anything else falls through to the content scan.
            if (legacy instanceof ItemStack stack && !stack.m_41619_()) {
                log("PLAN-IDENTITY-PICKUP amount=" + stack.m_41613_());
                return stack;
            }
        } catch (Throwable e) {
            // Errors from the direct path are only logged, so the content scan below still runs.
            log("PLAN-IDENTITY-ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        try {
            Field map = PICKUPS_FIELD;
            if (map == null) {
                map = RebalanceRouter.class.getDeclaredField("PICKUPS");
                map.setAccessible(true);
                PICKUPS_FIELD = map;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> pickups = (Map<Object, Object>) map.get(null);
            if (pickups == null || pickups.isEmpty()) return null;
            long now = System.currentTimeMillis();
            // Holding the map's monitor for both the scan and the final remove keeps the chosen
            // entry from changing in between for any code that locks the same map.
            synchronized (pickups) {
                Object bestKey = null;
                Object best = null;
                long bestExpires = Long.MIN_VALUE;
                Iterator<Map.Entry<Object, Object>> it = pickups.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, Object> entry = it.next();
                    Object pickup = entry.getValue();
                    if (pickup == null) { it.remove(); continue; }
                    Class<?> type = pickup.getClass();
                    long expires = field(type, "expiresAt").getLong(pickup);
                    // Expired entries are pruned as a side effect, even when no pickup ends up
                    // being taken.
                    if (expires < now) { it.remove(); continue; }
                    int slot = field(type, "slot").getInt(pickup);
                    // Out-of-range slots are skipped but left in the map, since they may belong to
                    // a larger container.
                    if (slot < 0 || slot >= container.m_6643_()) continue;
                    String expected = String.valueOf(field(type, "expectedDesc").get(pickup));
                    ItemStack current = container.m_8020_(slot);
                    // The strict comparison keeps the first entry met on a tie; with matching
                    // entries expiring at 500 and 900, the one at 900 wins.
                    if (current != null && !current.m_41619_() && sameLogicalItem(expected, current)
                            && (expires > bestExpires)) {
                        bestExpires = expires;
                        bestKey = entry.getKey();
                        best = pickup;
                    }
                }
                if (best == null) return null;
                Class<?> type = best.getClass();
                int slot = field(type, "slot").getInt(best);
                String expected = String.valueOf(field(type, "expectedDesc").get(best));
                ItemStack current = container.m_8020_(slot);
                // At least one item is requested: a configured size of 0 or less becomes 1, and a
                // slot holding 10 with a size of 16 asks for 10.
                int amount = Math.max(1, CommonConfig.golemTransportStackSize());
                ItemStack picked = container.m_7407_(slot, Math.min(current.m_41613_(), amount));
                // The reservation is removed even when the container then returns nothing, so that
                // take is not tried again.
                pickups.remove(bestKey);
                if (picked == null || picked.m_41619_()) return null;
                log("PLAN-CONTENT-PICKUP slot=" + slot + " expected=" + expected
                        + " amount=" + picked.m_41613_());
                return picked;
            }
        } catch (Throwable e) {
            log("PLAN-CONTENT-ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean sameLogicalItem(String expected, Object stack) throws Exception {
        Method m = SAME_ITEM;
        if (m == null) {
            m = RebalanceRouter.class.getDeclaredMethod("sameLogicalItem", String.class, Object.class);
            m.setAccessible(true);
            SAME_ITEM = m;
        }
        // Any reply other than Boolean TRUE counts as a mismatch.
        return Boolean.TRUE.equals(m.invoke(null, expected, stack));
    }

    /**
     * getDeclaredField searches only the exact runtime class, so inherited fields are not found,
     * and nothing is cached.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void log(String message) {
        System.out.println("[CGSS] " + message);
    }
}
