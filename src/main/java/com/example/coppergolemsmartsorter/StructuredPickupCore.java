/*
 * Performs the same planned pickup entirely through reflection. It checks the worker's mode, takes
 * the planned stack from RebalanceRouter and equips it in the main hand. It then marks the bin
 * changed, clears the goal's memories and cancels the clearable. Unlike the typed controller, it
 * never consults ExactPickupResolver, so a null or empty plan only stops targeting and cancels.
 * Each lookup accepts either of two listed method names. Outcomes are logged once per distinct key
 * through SLF4J loaded at runtime.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reflection-based pickup handler that equips the planned stack on the worker. */
public final class StructuredPickupCore {
    private StructuredPickupCore() {}

    /**
     * Returns false only for a null worker, bin or clearable, or a mode below CATEGORY.
     * cancel(clearable) runs on every other path, always after stopping or clearing.
     */
    public static boolean tryHandle(Object goal, Object worker, Object bin, Object clearable) {
        try {
            if (worker == null || bin == null || clearable == null) return false;
            if (SorterModeManager.getMode(worker) < SorterModeManager.CATEGORY) return false;
            Object planned = RebalanceRouter.takePlannedPickupFor(worker, bin);
            if (planned == null || isStackEmpty(planned)) {
                stopTargeting(goal, worker);
                cancel(clearable);
                return true;
            }
            if (!setMainHand(worker, planned)) {
                stopTargeting(goal, worker);
                cancel(clearable);
                logOnce("EQUIP-FAILED", worker, null);
                return true;
            }
            markChanged(bin);
            clearMemories(goal, worker);
            cancel(clearable);
            logOnce("EXACT-PICK", worker, planned);
            return true;
        } catch (Throwable error) {
            try { stopTargeting(goal, worker); } catch (Throwable ignored) {}
            try { cancel(clearable); } catch (Throwable ignored) {}
            logOnce("ERROR-" + error.getClass().getSimpleName(), worker, null);
            return true;
        }
    }

    /**
     * When no matching method exists or the call fails, the stack counts as non-empty, so an
     * unreadable stack still goes on to equip.
     */
    private static boolean isStackEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method m = findNamed(stack.getClass(), new String[] { "isEmpty", "m_41619_" }, 0);
            if (m == null) return false;
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(stack));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Resolves MAINHAND by name on the EquipmentSlot enum and invokes the setter. It then calls an
     * optional one-argument method taking that slot. Returns false only when no setter is found or
     * a call throws.
     */
    private static boolean setMainHand(Object entity, Object stack) {
        try {
            Class<?> slotClass = Class.forName("net.minecraft.world.entity.EquipmentSlot");
            Enum<?> mainHand = Enum.valueOf(slotClass.asSubclass(Enum.class), "MAINHAND");
            Method setter = findEquipmentSetter(entity.getClass(), slotClass, stack.getClass());
            if (setter == null) return false;
            setter.setAccessible(true);
            setter.invoke(entity, mainHand, stack);
            Method guard = findNamedAssignable(entity.getClass(), new String[] { "setGuaranteedDrop", "m_21508_" }, slotClass);
            if (guard != null) { guard.setAccessible(true); guard.invoke(entity, mainHand); }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The first pass matches by name. The fallback takes the first void two-parameter method whose
     * types accept the slot and stack classes, in allMethods order.
     */
    private static Method findEquipmentSetter(Class<?> start, Class<?> slotClass, Class<?> stackClass) {
        for (Method m : allMethods(start)) {
            String n = m.getName();
            if (!n.equals("setItemSlot") && !n.equals("m_8061_")) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 2 && p[0].isAssignableFrom(slotClass) && p[1].isAssignableFrom(stackClass)) return m;
        }
        for (Method m : allMethods(start)) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 2 && p[0].isAssignableFrom(slotClass) && p[1].isAssignableFrom(stackClass) && m.getReturnType() == void.class) return m;
        }
        return null;
    }

    private static void markChanged(Object bin) {
        try { Method m = findNamed(bin.getClass(), new String[] { "setChanged", "m_6596_" }, 0); if (m != null) { m.setAccessible(true); m.invoke(bin); } } catch (Throwable ignored) {}
    }

    private static void clearMemories(Object goal, Object worker) { invokeBehaviorOneArg(goal, "clearMemoriesAfterMatchingTargetFound", worker); }
    private static void stopTargeting(Object goal, Object worker) { invokeBehaviorOneArg(goal, "stopTargetingCurrentTarget", worker); }

    private static void invokeBehaviorOneArg(Object target, String name, Object arg) {
        if (target == null) return;
        try { Method m = findNamedAssignable(target.getClass(), new String[] { name }, arg == null ? null : arg.getClass()); if (m != null) { m.setAccessible(true); m.invoke(target, arg); } } catch (Throwable ignored) {}
    }

    private static void cancel(Object clearable) {
        if (clearable == null) return;
        try { Method m = findNamed(clearable.getClass(), new String[] { "cancel" }, 0); if (m != null) { m.setAccessible(true); m.invoke(clearable); } } catch (Throwable ignored) {}
    }

    /**
     * With a null argument class, the first one-parameter method with a listed name is returned
     * whatever its parameter type.
     */
    private static Method findNamedAssignable(Class<?> start, String[] names, Class<?> arg) {
        for (Method m : allMethods(start)) {
            boolean nameOk = false; for (String n : names) if (m.getName().equals(n)) { nameOk = true; break; }
            if (!nameOk || m.getParameterCount() != 1) continue;
            if (arg == null || m.getParameterTypes()[0].isAssignableFrom(arg)) return m;
        }
        return null;
    }

    /**
     * Returns the first method in allMethods order, subclass first, that has the given parameter
     * count and a listed name.
     */
    private static Method findNamed(Class<?> start, String[] names, int parameters) {
        for (Method m : allMethods(start)) {
            if (m.getParameterCount() != parameters) continue;
            for (String n : names) if (m.getName().equals(n)) return m;
        }
        return null;
    }

    /**
     * Unlike the classifier's version, this also appends public methods from getMethods, which
     * include public interface methods. The same name-plus-parameter key removes repeats.
     */
    private static List<Method> allMethods(Class<?> start) {
        ArrayList<Method> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) out.add(m);
        for (Method m : start.getMethods()) if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) out.add(m);
        return out;
    }

    /**
     * Shared across threads through a synchronized set. Once a new key pushes the size past 256,
     * the set is cleared and earlier messages can log again.
     */
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());
    private static void logOnce(String tag, Object worker, Object detail) {
        try {
            // The worker and detail strings are part of the key, so the same tag logs separately
            // for each worker and stack.
            String key = tag + ":" + worker + ":" + detail;
            if (!LOGGED.add(key)) return;
            if (LOGGED.size() > 256) LOGGED.clear();
            // The logger is looked up by reflection on every new key. If SLF4J is absent, nothing
            // is logged and no error escapes.
            Class<?> lf = Class.forName("org.slf4j.LoggerFactory");
            Object logger = lf.getMethod("getLogger", String.class).invoke(null, "coppergolemsmartsorter");
            logger.getClass().getMethod("info", String.class).invoke(logger, "[CGSS] " + tag + (detail == null ? "" : (" " + detail)));
        } catch (Throwable ignored) {}
    }
}
