/*
 * Removes items from a container according to a pickup plan recorded for one mob, so a golem takes
 * the item it planned for rather than whatever now sits in a slot. It reaches RebalanceRouter's
 * STATES map reflectively, finds the behavior's state and that state's golemPlans entry for the
 * mob, and reads the plan's slot, expectedDesc and sourceKey fields. The planned slot is checked
 * first and the whole container scanned if it no longer matches, with matching delegated to
 * RebalanceRouter.sameLogicalItem. Apart from null arguments, each failure logs a tagged line and
 * returns null instead of throwing.
 */
package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.config.CommonConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ExactPickupResolver {

    /**
     * Looked up once and reused; volatile so other threads see the stored value, and a race
     * between threads only repeats the lookup.
     */
    private static volatile Field statesField;
    private static volatile Method sameLogicalItemMethod;

    private ExactPickupResolver() {}

    public static ItemStack take(Object behavior, Object mob, Container chest) {
        if (behavior == null || mob == null || chest == null) return null;

        try {
            Object state = stateForBehavior(behavior);
            if (state == null) {
                log("NO-STATE behavior=" + id(behavior));
                return null;
            }

            // golemPlans is keyed by the mob object itself, so the lookup depends on that map's
            // key equality for mobs; a null map is treated like a missing plan.
            Map<?, ?> plans = (Map<?, ?>) field(state.getClass(), "golemPlans").get(state);
            Object plan = plans == null ? null : plans.get(mob);
            if (plan == null) {
                log("NO-PLAN mob=" + id(mob));
                return null;
            }

            Class<?> type = plan.getClass();
            // getInt requires the plan's slot field to be an int or a type that widens to one,
            // otherwise it throws and the catch below returns null.
            int plannedSlot = field(type, "slot").getInt(plan);
            String expected = String.valueOf(field(type, "expectedDesc").get(plan));
            String source = safeString(field(type, "sourceKey").get(plan));

            // The planned slot may have shifted since planning; fall back to scanning the whole container.
            int actualSlot = matchingSlot(chest, plannedSlot, expected);
            if (actualSlot < 0) {
                actualSlot = findExpectedSlot(chest, expected);
                if (actualSlot >= 0) {
                    log("SLOT-REMAP source=" + source
                        + " planned=" + plannedSlot
                        + " actual=" + actualSlot
                        + " expected=" + expected);
                }
            }

            if (actualSlot < 0) {
                log("EXPECTED-NOT-FOUND source=" + source
                    + " plannedSlot=" + plannedSlot
                    + " expected=" + expected);
                return null;
            }

            // Math.max keeps the request at least 1 even if the config yields 0 or less. Example:
            // config 16 and a slot whose m_41613_ reports 64 removes 16; config 0 and a slot
            // reporting 5 removes 1.
            int configuredAmount = Math.max(1, CommonConfig.golemTransportStackSize());
            int amount = Math.min(chest.m_8020_(actualSlot).m_41613_(), configuredAmount);
            ItemStack result = chest.m_7407_(actualSlot, amount);

            // A null result or one for which m_41619_ is true counts as nothing removed.
            if (result == null || result.m_41619_()) {
                log("REMOVE-FAILED source=" + source
                    + " slot=" + actualSlot
                    + " expected=" + expected);
                return null;
            }

            log("EXACT-PICKUP source=" + source
                + " plannedSlot=" + plannedSlot
                + " actualSlot=" + actualSlot
                + " expected=" + expected
                + " amount=" + result.m_41613_());
            return result;

        } catch (Throwable t) {
            log("RESOLVER-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Drops the mob's plan from its behavior's state; missing state, a null map or any thrown
     * error are ignored, so callers get no signal either way.
     */
    public static void discardPlan(Object behavior, Object mob) {
        if (behavior == null || mob == null) return;

        try {
            Object state = stateForBehavior(behavior);
            if (state == null) return;

            Map<?, ?> plans = (Map<?, ?>) field(state.getClass(), "golemPlans").get(state);
            if (plans != null) plans.remove(mob);
        } catch (Throwable ignored) {
        }
    }

    private static int matchingSlot(Container chest, int slot, String expected) throws Exception {
        // The bounds check rejects a planned index the container no longer has, e.g. slot 30 in a
        // 27-slot container, so the caller falls back to a full scan.
        if (slot < 0 || slot >= chest.m_6643_()) return -1;

        ItemStack current = chest.m_8020_(slot);
        if (current == null || current.m_41619_()) return -1;

        return sameLogicalItem(expected, current) ? slot : -1;
    }

    /**
     * Returns the first matching slot in ascending order, or -1 when none match; empty slots are
     * never considered.
     */
    private static int findExpectedSlot(Container chest, String expected) throws Exception {
        int size = chest.m_6643_();
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = chest.m_8020_(slot);
            if (stack == null || stack.m_41619_()) continue;
            if (sameLogicalItem(expected, stack)) return slot;
        }

        return -1;
    }

    private static Object stateForBehavior(Object behavior) throws Exception {
        Field field = statesField;
        if (field == null) {
            field = field(RebalanceRouter.class, "STATES");
            statesField = field;
        }

        // STATES is read as a static field, so get(null) is passed no instance.
        Map<?, ?> states = (Map<?, ?>) field.get(null);
        if (states == null) return null;

        // Locks on the map object itself, so this read is serialised with any other code that
        // synchronises on the same map.
        synchronized (states) {
            return states.get(behavior);
        }
    }

    private static boolean sameLogicalItem(String expected, Object stack) throws Exception {
        Method method = sameLogicalItemMethod;
        if (method == null) {
            method = RebalanceRouter.class.getDeclaredMethod(
                "sameLogicalItem",
                String.class,
                Object.class);
            method.setAccessible(true);
            sameLogicalItemMethod = method;
        }

        // Only an actual Boolean.TRUE counts as a match, so a null result is read as no match.
        return Boolean.TRUE.equals(method.invoke(null, expected, stack));
    }

    /**
     * Walks the superclass chain so inherited fields are found; the exception names the starting
     * type, not the class where the search ended.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static String safeString(Object value) {
        return value == null ? "null" : String.valueOf(value);
    }

    private static String id(Object value) {
        // Identity hash in hex tags log lines without calling the object's toString.
        return value == null ? "null" : Integer.toHexString(System.identityHashCode(value));
    }

    private static void log(String message) {
        System.out.println("[CGSS] " + message);
    }
}
