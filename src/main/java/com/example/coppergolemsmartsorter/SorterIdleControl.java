/*
 * Holds a weak, synchronized map from golem to anchor point that updateTargetResult fills and tick
 * reads, so tick does nothing for a golem until an empty target search has been reported for it.
 * An entry is removed when the golem's SorterModeManager mode is at or below NORMAL, its main hand
 * holds something, or a search reports a target; the weak keys also let unreferenced golems drop
 * out. Game methods and the walk-target memory type are found by reflection, trying one name and
 * then a second and searching superclasses. The memory type is looked up once and cached even when
 * the lookup fails, and every failure is swallowed, leaving the golem untouched.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Keeps sorter-mode golems with an empty main hand from wandering away while
 * they have no target.
 *
 * <p>When a target search finds nothing, the golem's position is recorded as an
 * anchor. While it stays idle, moving too far from that anchor clears its walk
 * target and stops its navigation. A golem holding an item or having a target
 * is released.</p>
 */
public final class SorterIdleControl {
    /**
     * Radius in blocks; the comparison uses its square, so no square root is needed.
     */
    private static final double MAX_IDLE_RADIUS = 4.0;
    private static final double MAX_IDLE_RADIUS_SQR = MAX_IDLE_RADIUS * MAX_IDLE_RADIUS;

    /**
     * synchronizedMap makes each call atomic, including computeIfAbsent, which runs under the
     * wrapper's lock.
     */
    private static final Map<Object, Anchor> IDLE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Written only inside the class lock together with WALK_TARGET_LOOKED_UP; it stays null when
     * no field matches.
     */
    private static volatile Object WALK_TARGET_TYPE;
    private static volatile boolean WALK_TARGET_LOOKED_UP;

    private SorterIdleControl() {}

    /**
     * Records the result of the latest target search; a golem without a target
     * gets an idle anchor at its current position.
     */
    public static void updateTargetResult(Object golem, Object result) {
        if (golem == null) return;
        try {
            // Golems not in a sorter mode, or holding an item, are released whatever the search
            // returned.
            if (SorterModeManager.getMode(golem) <= SorterModeManager.NORMAL || !isMainHandEmpty(golem)) {
                IDLE.remove(golem);
                return;
            }
            // Only a present Optional counts as a target; null or a non-Optional result counts as
            // none.
            boolean hasTarget = result instanceof Optional<?> optional && optional.isPresent();
            if (hasTarget) {
                IDLE.remove(golem);
            } else {
                // computeIfAbsent keeps the first anchor, so repeated empty searches do not move
                // it while the golem drifts.
                IDLE.computeIfAbsent(golem, SorterIdleControl::anchorAt);
            }
        } catch (Throwable ignored) {}
    }

    /** Keeps every captured empty sorter within 4 blocks of its anchor. */
    public static void tick(Object golem) {
        if (golem == null) return;
        Anchor anchor = IDLE.get(golem);
        if (anchor == null) return;
        try {
            // Checked again each tick because mode or held item can change without a new search
            // result.
            if (SorterModeManager.getMode(golem) <= SorterModeManager.NORMAL || !isMainHandEmpty(golem)) {
                IDLE.remove(golem);
                return;
            }
            double dx = coord(golem, "getX", "m_20185_") - anchor.x;
            double dy = coord(golem, "getY", "m_20186_") - anchor.y;
            double dz = coord(golem, "getZ", "m_20189_") - anchor.z;
            // Distance is three-dimensional: an offset of (3, 0, 3) gives 18, which is at least
            // 16, so the golem is stopped, while (2, 2, 2) gives 12 and it may keep walking. It is
            // not led back, only stopped on each tick it is outside.
            if (dx * dx + dy * dy + dz * dz >= MAX_IDLE_RADIUS_SQR) {
                eraseWalkTarget(golem);
                stopNavigation(golem);
            }
        } catch (Throwable ignored) {}
    }

    private static Anchor anchorAt(Object golem) {
        try {
            return new Anchor(
                    coord(golem, "getX", "m_20185_"),
                    coord(golem, "getY", "m_20186_"),
                    coord(golem, "getZ", "m_20189_"));
        } catch (Throwable ignored) {
            return new Anchor(0.0d, 0.0d, 0.0d);
        }
    }

    private static boolean isMainHandEmpty(Object golem) throws Exception {
        Object stack = invokeNoArg(golem, "getMainHandItem", "m_21205_");
        // A null held item counts as empty; a non-Boolean reply from the empty check counts as not
        // empty.
        if (stack == null) return true;
        Object empty = invokeNoArg(stack, "isEmpty", "m_41619_");
        return empty instanceof Boolean b && b;
    }

    private static double coord(Object entity, String name, String fallback) throws Exception {
        Object value = invokeNoArg(entity, name, fallback);
        // A non-Number reply reads as 0.0.
        return value instanceof Number n ? n.doubleValue() : 0.0d;
    }

    private static void stopNavigation(Object golem) {
        try {
            Object nav = invokeNoArg(golem, "getNavigation", "m_21573_");
            if (nav == null) return;
            Method stop = findNoArg(nav.getClass(), "stop", "m_26573_");
            if (stop != null) {
                stop.setAccessible(true);
                stop.invoke(nav);
            }
        } catch (Throwable ignored) {}
    }

    private static void eraseWalkTarget(Object golem) {
        try {
            Object type = walkTargetType();
            if (type == null) return;
            Object brain = invokeNoArg(golem, "getBrain", "m_6274_");
            if (brain == null) return;
            Class<?> typeClass = type.getClass();
            Method erase = null;
            // Takes the first void one-argument method, across the class and its superclasses,
            // whose parameter type accepts the memory type object.
            for (Method m : allMethods(brain.getClass())) {
                if (m.getParameterCount() != 1 || m.getReturnType() != void.class) continue;
                if (m.getParameterTypes()[0].isAssignableFrom(typeClass)) {
                    erase = m;
                    break;
                }
            }
            if (erase != null) {
                erase.setAccessible(true);
                erase.invoke(brain, type);
            }
        } catch (Throwable ignored) {}
    }

    private static Object walkTargetType() {
        // The volatile flag lets later calls skip the lock once any lookup has run.
        if (WALK_TARGET_LOOKED_UP) return WALK_TARGET_TYPE;
        synchronized (SorterIdleControl.class) {
            if (WALK_TARGET_LOOKED_UP) return WALK_TARGET_TYPE;
            // The flag is set before the lookup, so a failed lookup is never retried and later
            // calls get null.
            WALK_TARGET_LOOKED_UP = true;
            try {
                Class<?> moduleType = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType");
                for (String field : new String[] {"WALK_TARGET", "f_26370_"}) {
                    try {
                        Field f = moduleType.getDeclaredField(field);
                        f.setAccessible(true);
                        WALK_TARGET_TYPE = f.get(null);
                        if (WALK_TARGET_TYPE != null) return WALK_TARGET_TYPE;
                    } catch (Throwable ignored) {}
                }
                // Fallback: any static field of MemoryModuleType's own type whose string form
                // contains walk_target, ignoring case.
                for (Field f : moduleType.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !moduleType.isAssignableFrom(f.getType())) continue;
                    f.setAccessible(true);
                    Object value = f.get(null);
                    if (value != null && String.valueOf(value).toLowerCase().contains("walk_target")) {
                        WALK_TARGET_TYPE = value;
                        break;
                    }
                }
            } catch (Throwable ignored) {}
            return WALK_TARGET_TYPE;
        }
    }

    private static Object invokeNoArg(Object target, String primary, String fallback) throws Exception {
        Method m = findNoArg(target.getClass(), primary, fallback);
        // A missing method becomes an exception, so each caller's catch block turns it into a
        // no-op.
        if (m == null) throw new NoSuchMethodException(target.getClass().getName());
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Method findNoArg(Class<?> type, String primary, String fallback) {
        // Both names are tried at each level before moving to the superclass, so a declaration in
        // a subclass is found first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (String name : new String[] {primary, fallback}) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (m.getParameterCount() == 0) return m;
                } catch (NoSuchMethodException ignored) {}
            }
        }
        return null;
    }

    private static Method[] allMethods(Class<?> type) {
        ArrayList<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Collections.addAll(methods, c.getDeclaredMethods());
        }
        return methods.toArray(new Method[0]);
    }

    /**
     * Position captured when the golem is first recorded as idle.
     */
    private record Anchor(double x, double y, double z) {}
}
