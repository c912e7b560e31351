/*
 * Searches the router's containers for one stack that belongs elsewhere and returns it as a
 * RebalanceRouter.Candidate. One search maps each item's category to a group and sends it to that
 * group's home container from State.categoryHomes. The other looks only in containers holding
 * items from more than one namespace and asks ModRoutingFix for a destination. Both walk refs in
 * list order, slot by slot, and return the first stack whose destination differs from its source
 * and can accept it, so the result depends on order rather than any ranking. The private router
 * and manager helpers are reached through reflective handles resolved once at class load.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds misplaced stacks across the router's containers, calling into
 * RebalanceRouter and SorterModeManager by reflection.
 */
public final class RouterWorkFix {
    /**
     * Resolved when the class initializes; a missing method makes class loading fail with
     * ExceptionInInitializerError instead of failing later at call time.
     */
    private static final Method M_CONTAINER_SIZE = routerMethod("containerSize", Object.class);
    private static final Method M_CONTAINER_GET = routerMethod("containerGet", Object.class, int.class);
    private static final Method M_STACK_EMPTY = routerMethod("stackEmpty", Object.class);
    private static final Method M_CAN_ACCEPT = routerMethod("canAccept", Object.class, Object.class);
    private static final Method M_CATEGORY = routerMethod("category", Object.class);
    private static final Method M_GROUP_FOR = routerMethod("groupFor", int.class, List.class);
    private static final Method M_GROUPS_FOR = managerMethod("groupsFor", int.class);

    private RouterWorkFix() {}

    static RebalanceRouter.Candidate bestCategoryMisplaced(RebalanceRouter.State st,
                                                           List<RebalanceRouter.Ref> refs)
            throws Exception {
        if (st == null || refs == null || refs.isEmpty()) return null;
        // The groups depend only on the number of refs passed in.
        List<?> groups = (List<?>) invoke(M_GROUPS_FOR, null, refs.size());
        if (groups == null || groups.isEmpty()) return null;

        for (RebalanceRouter.Ref src : refs) {
            if (src == null || src.container == null) continue;
            // intValue turns a non-Number reply into -1, and the slot loop then runs zero times.
            int size = intValue(invoke(M_CONTAINER_SIZE, null, src.container));
            for (int slot = 0; slot < size; slot++) {
                Object stack = invoke(M_CONTAINER_GET, null, src.container, slot);
                if (stack == null || boolValue(invoke(M_STACK_EMPTY, null, stack))) continue;
                int category = intValue(invoke(M_CATEGORY, null, stack));
                int group = intValue(invoke(M_GROUP_FOR, null, category, groups));
                // A negative group means the stack is not assigned here; a non-Number reply from
                // groupFor also gives -1.
                if (group < 0) continue;
                String homeKey = st.categoryHomes.get(group);
                // Stacks that already sit in their home container, or whose group has no home,
                // stay where they are.
                if (homeKey == null || homeKey.equals(src.key)) continue;
                RebalanceRouter.Ref dst = findByKey(refs, homeKey);
                if (dst == null || dst.container == null) continue;
                if (boolValue(invoke(M_CAN_ACCEPT, null, dst.container, stack))) {
                    // The first stack that can be accepted ends the whole search; the candidate
                    // carries source, destination, slot, the stack object and a fixed value of 1.
                    return new RebalanceRouter.Candidate(src, dst, slot, stack, 1L);
                }
            }
        }
        return null;
    }

    static RebalanceRouter.Candidate bestModMisplaced(RebalanceRouter.State st,
                                                      List<RebalanceRouter.Ref> refs)
            throws Exception {
        if (st == null || refs == null || refs.isEmpty()) return null;
        for (RebalanceRouter.Ref src : refs) {
            if (src == null || src.container == null) continue;
            Set<String> namespaces = namespacesIn(src.container);
            // Empty containers and containers with a single namespace count as not mixed and are
            // skipped.
            if (namespaces.size() <= 1) continue;
            int size = intValue(invoke(M_CONTAINER_SIZE, null, src.container));
            for (int slot = 0; slot < size; slot++) {
                Object stack = invoke(M_CONTAINER_GET, null, src.container, slot);
                if (stack == null || boolValue(invoke(M_STACK_EMPTY, null, stack))) continue;
                Object dstObj = ModRoutingFix.destinationForMod(st, stack, refs);
                // The destination must be a Ref; null or any other return skips the stack.
                if (!(dstObj instanceof RebalanceRouter.Ref dst)) continue;
                if (dst == null || dst.container == null || dst.key == null) continue;
                if (dst.key.equals(src.key)) continue;
                if (boolValue(invoke(M_CAN_ACCEPT, null, dst.container, stack))) {
                    return new RebalanceRouter.Candidate(src, dst, slot, stack, 1L);
                }
            }
        }
        return null;
    }

    /**
     * Stops once two distinct namespaces are seen, since the caller only tests for more than one;
     * a null or blank namespace counts as minecraft, so a chest with stone and an item without a
     * namespace yields one.
     */
    private static Set<String> namespacesIn(Object container) throws Exception {
        Set<String> namespaces = new HashSet<>();
        int size = intValue(invoke(M_CONTAINER_SIZE, null, container));
        for (int slot = 0; slot < size; slot++) {
            Object stack = invoke(M_CONTAINER_GET, null, container, slot);
            if (stack == null || boolValue(invoke(M_STACK_EMPTY, null, stack))) continue;
            String ns = ModRoutingFix.resolveNamespace(stack);
            if (ns == null || ns.isBlank()) ns = "minecraft";
            namespaces.add(ns);
            if (namespaces.size() > 1) break;
        }
        return namespaces;
    }

    /**
     * Linear search returning the first ref with an equal key, skipping null entries.
     */
    private static RebalanceRouter.Ref findByKey(List<RebalanceRouter.Ref> refs, String key) {
        if (key == null) return null;
        for (RebalanceRouter.Ref ref : refs) {
            if (ref != null && key.equals(ref.key)) return ref;
        }
        return null;
    }

    private static Method routerMethod(String name, Class<?>... params) {
        try {
            Method m = RebalanceRouter.class.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Method managerMethod(String name, Class<?>... params) {
        try {
            Method m = SorterModeManager.class.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Reflective exceptions such as InvocationTargetException pass up to the callers, which
     * declare throws Exception.
     */
    private static Object invoke(Method m, Object obj, Object... args) throws Exception {
        return m.invoke(obj, args);
    }

    private static int intValue(Object o) {
        return o instanceof Number n ? n.intValue() : -1;
    }

    /**
     * Only a Boolean true counts; null or any other type reads as false.
     */
    private static boolean boolValue(Object o) {
        return o instanceof Boolean b && b;
    }
}
