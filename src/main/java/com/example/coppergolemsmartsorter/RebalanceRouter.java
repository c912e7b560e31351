/*
 * Picks the next container a golem should walk to in category or namespace sorting modes, and
 * reserves a source slot for the stack it will then take. choose gathers candidate containers
 * through reflective SorterModeManager helpers, keys them, gives each category group or namespace
 * a home destination, and then either routes a carried stack to its home or looks for a stack to
 * move. planAndReturn stores a per-golem Plan in the manager's State and one timed PickupPlan
 * under both the source container and the golem. takePlannedPickup and takePlannedPickupFor later
 * use those entries to remove the reserved stack. Home assignments and plans are dropped whenever
 * the sorted list of destination keys changes.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * Router for Copper Golem Smart Sorter.
 *
 * Container discovery and stack helpers are reached through SorterModeManager by reflection.
 * Destination homes are kept in memory per manager, and each golem gets a sticky plan
 * that reserves one source slot for pickup.
 */
public final class RebalanceRouter {

    /**
     * Weak keys let a manager's state go away with the manager. The pickup maps are strong
     * identity maps and are cleaned on take, on lookup after expiry, and of all expired plans
     * whenever a new plan is stored.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by the source container object, so takePlannedPickup can find a reservation without
     * knowing the golem; planAndReturn stores the same PickupPlan object here and in MOB_PICKUPS.
     */
    private static final IdentityHashMap<Object, PickupPlan> PICKUPS = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, PickupPlan> MOB_PICKUPS = new IdentityHashMap<>();
    /**
     * A reservation is honoured for one minute from the moment it is stored; a take after that
     * returns null.
     */
    private static final long PICKUP_TTL_MS = 60_000L;

    /**
     * Each helper is looked up once when the class loads. One that is absent stays null, and
     * invoke then throws NoSuchMethodException, which choose turns into an empty result.
     */
    private static final Method M_BLOCK_STATE = managerMethod("blockState", Object.class);
    private static final Method M_CREATE_TARGET = managerMethod("createTarget", Object.class, Object.class);
    private static final Method M_TARGET_CONTAINER = managerMethod("targetContainer", Object.class);
    private static final Method M_TARGET_POS = managerMethod("targetPos", Object.class);
    private static final Method M_TARGET_KEY = managerMethod("targetKey", Object.class);
    private static final Method M_INSIDE = managerMethod("inside", Object.class, Object.class);
    private static final Method M_STACK_EMPTY = managerMethod("isStackEmpty", Object.class);
    private static final Method M_STACK_DESC = managerMethod("stackDesc", Object.class);
    private static final Method M_CONTAINER_SIZE = managerMethod("containerSize", Object.class);
    private static final Method M_CONTAINER_GET = managerMethod("containerGet", Object.class, int.class);
    private static final Method M_STACK_COUNT = managerMethod("stackCount", Object.class);
    private static final Method M_CATEGORY = managerMethod("categoryIndex", Object.class);
    private static final Method M_NAMESPACE = managerMethod("namespaceOf", Object.class);
    private static final Method M_GROUPS_FOR = managerMethod("groupsFor", int.class);
    private static final Method M_GROUP_FOR_CATEGORY = managerMethod("groupForCategory", int.class, List.class);
    private static final Method M_CAN_ACCEPT = managerMethod("canAccept", Object.class, Object.class, Object.class);

    private RebalanceRouter() {
    }

    /**
     * Returns the target the golem should visit next, or empty. Modes below CATEGORY return empty
     * at once. Any exception, including one caused by a missing reflective helper, also yields
     * empty, so a failure only stops routing for this call.
     */
    public static Optional<?> choose(Object manager, Object level, Object golem, Object carried,
                                     List<?> containers,
                                     Set<?> visitedPositions,
                                     Set<?> unreachablePositions,
                                     Object bounds) {
        try {
            int mode = SorterModeManager.getMode(golem);
            if (mode < SorterModeManager.CATEGORY) {
                return Optional.empty();
            }

            // The manager's source and destination predicates are read from fields. A missing
            // field, or one that does not hold a Predicate, becomes a predicate that rejects
            // everything, so no container qualifies on that side.
            Predicate<Object> sourcePred = predicateField(manager, "sourceBlockType");
            Predicate<Object> destPred = predicateField(manager, "destinationBlockType");
            // Both maps are keyed by the logical container key, and putIfAbsent keeps the first
            // container seen for a key, so entries that share a canonical key count once.
            LinkedHashMap<String, Ref> sourceRefs = new LinkedHashMap<>();
            LinkedHashMap<String, Ref> destRefs = new LinkedHashMap<>();

            if (containers != null) {
                for (Object raw : containers) {
                    if (raw == null) continue;

                    // A block can pass both tests; the container is then added to both maps with
                    // the same Ref.
                    Object block = invoke(M_BLOCK_STATE, null, raw);
                    boolean isSource = safeTest(sourcePred, block);
                    boolean isDest = safeTest(destPred, block);
                    if (!isSource && !isDest) continue;

                    Object target = invoke(M_CREATE_TARGET, null, raw, level);
                    if (target == null) continue;

                    Object pos = invoke(M_TARGET_POS, null, target);
                    // Containers outside bounds are skipped. A null bounds or a null position
                    // turns the check off.
                    if (bounds != null && pos != null && !bool(invoke(M_INSIDE, null, bounds, pos))) continue;

                    Object container = invoke(M_TARGET_CONTAINER, null, target);
                    if (container == null) continue;

                    // String.valueOf turns a null key into the text "null", which is why that text
                    // is rejected below, along with null and blank results from canonicalisation.
                    String key = String.valueOf(invoke(M_TARGET_KEY, null, target));
                    key = LogicalContainerKey.canonical(manager, target, key);
                    if (key == null || key.isBlank() || "null".equals(key)) continue;

                    Ref ref = new Ref(target, container, key);
                    if (isSource) sourceRefs.putIfAbsent(key, ref);
                    if (isDest) destRefs.putIfAbsent(key, ref);
                }
            }

            // Both lists are sorted by key, so home assignment and tie-breaks do not depend on the
            // order in which the containers arrived.
            List<Ref> sources = sorted(sourceRefs.values());
            List<Ref> dests = sorted(destRefs.values());
            if (dests.isEmpty()) return Optional.empty();

            // stateFor must run before homes are built, because it clears them when the
            // destination keys change.
            State state = stateFor(manager, dests);
            // CATEGORY builds group homes, and every higher mode builds namespace homes.
            if (mode == SorterModeManager.CATEGORY) {
                ensureCategoryHomes(state, dests);
            } else {
                ensureExistingModHomes(state, dests);
            }

            Candidate chosen;
            if (carried != null && !stackEmpty(carried)) {
                // Continue with the plan that was used when the item was picked up.
                Plan carriedPlan = state.golemPlans.get(golem);
                // The stored plan is reused only when it was made in the same mode and for the
                // same item. A leading count in the description is ignored, so a partial pickup
                // still matches.
                if (carriedPlan != null
                        && carriedPlan.mode == mode
                        && sameLogicalItem(carriedPlan.expectedDesc, carried)) {
                    Ref planned = findByKey(dests, carriedPlan.destinationKey);
                    if (planned != null && canAccept(planned.container, carried)) {
                        return Optional.of(planned.target);
                    }
                }

                // Otherwise route the held item to its current home, if it has one.
                Ref home = destinationFor(state, mode, carried, dests);
                // When the home refuses the stack, the result is empty rather than a try at
                // another container.
                if (home == null || !canAccept(home.container, carried)) return Optional.empty();
                return Optional.of(home.target);
            }

            // With empty hands, the misplaced-item search for the mode runs first. When it finds
            // nothing, firstUsefulSource scans the sources in key order.
            chosen = mode == SorterModeManager.CATEGORY
                    ? bestCategoryMisplaced(state, dests)
                    : bestModMisplaced(state, dests);

            if (chosen == null) {
                chosen = firstUsefulSource(state, mode, sources, dests);
            }

            if (chosen == null) return Optional.empty();
            return planAndReturn(state, golem, mode, chosen);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Takes the stack reserved for this golem from the given container.
     * Returns null when no unexpired plan exists or nothing could be taken.
     */
    public static Object takePlannedPickupFor(Object golem, Object container) {
        if (golem == null || container == null) return null;
        PickupPlan plan;
        synchronized (MOB_PICKUPS) {
            plan = MOB_PICKUPS.get(golem);
            // Expired plans are removed when they are looked up, or when a new plan is stored.
            if (plan != null && plan.expiresAt < System.currentTimeMillis()) {
                MOB_PICKUPS.remove(golem);
                plan = null;
            }
        }
        if (plan == null) return null;
        // consumePickupPlan checks expiry again and may take from a different slot that holds the
        // same item.
        Object taken = consumePickupPlan(container, plan);
        if (taken == null) return null;
        try {
            // An empty take leaves the golem's reservation in place; only a non-empty result
            // clears it.
            if (stackEmpty(taken)) return null;
            synchronized (MOB_PICKUPS) {
                // The identity check keeps a newer plan, stored for this golem by planAndReturn
                // while the take was running, from being removed.
                if (MOB_PICKUPS.get(golem) == plan) MOB_PICKUPS.remove(golem);
            }
            return taken;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Removes up to transportStackLimit items of the reserved item. The reserved slot is used if
     * it still holds that item; otherwise the first slot that holds it is used, so the plan
     * survives stacks being moved. Example: slot 3 now holds something else and slot 7 holds 40 of
     * the item; with the default limit of 16, 16 are removed from slot 7. Returns null on expiry,
     * when no slot matches, when no removal method exists, or on any error.
     */
    private static Object consumePickupPlan(Object container, PickupPlan plan) {
        if (container == null || plan == null || plan.expiresAt < System.currentTimeMillis()) return null;
        try {
            int size = containerSize(container);
            int slot = plan.slot;
            // A slot beyond the current size also triggers the search.
            if (slot < 0 || slot >= size || !sameLogicalItem(plan.expectedDesc, containerGet(container, slot))) {
                slot = -1;
                for (int i = 0; i < size; i++) {
                    Object stack = containerGet(container, i);
                    if (stack != null && !stackEmpty(stack) && sameLogicalItem(plan.expectedDesc, stack)) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot < 0) return null;

            Object stack = containerGet(container, slot);
            // Math.max below keeps the request at one or more, even when the count reports 0.
            int amount = Math.min(stackCount(stack), transportStackLimit());
            // The removal method is found by name and by its (int, int) signature anywhere in the
            // class hierarchy; without one, nothing is taken.
            Method remove = findRemoveItem(container.getClass());
            if (remove == null) return null;
            remove.setAccessible(true);
            return remove.invoke(container, slot, Math.max(1, amount));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the reservation stored for this container object, whichever golem made it. The entry is
     * removed before the take, so a take that fails or has expired still uses it up.
     */
    public static Object takePlannedPickup(Object container) {
        if (container == null) return null;

        PickupPlan plan;
        synchronized (PICKUPS) {
            plan = PICKUPS.remove(container);
        }
        return consumePickupPlan(container, plan);
    }

    /**
     * Records the candidate as this golem's plan, reserves its slot, and returns the source target
     * for the golem to walk to. The comparison with the previous plan only decides whether to log,
     * so repeated identical choices log once. A new pickup replaces any earlier reservation for
     * the same container or golem, and expired entries in both maps are swept at that time.
     */
    private static Optional<?> planAndReturn(State state, Object golem, int mode, Candidate candidate)
            throws Exception {
        String expected = stackDesc(candidate.stack);
        Plan old = state.golemPlans.get(golem);
        boolean same = old != null
                && old.mode == mode
                && old.slot == candidate.slot
                && Objects.equals(old.sourceKey, candidate.source.key)
                && Objects.equals(old.destinationKey, candidate.dest.key)
                && Objects.equals(old.expectedDesc, expected);

        Plan next = new Plan(mode, candidate.source.key, candidate.dest.key,
                candidate.slot, expected);
        state.golemPlans.put(golem, next);
        PickupPlan pickup = new PickupPlan(candidate.slot, expected,
                System.currentTimeMillis() + PICKUP_TTL_MS);
        synchronized (PICKUPS) {
            PICKUPS.values().removeIf(plan -> plan.expiresAt < System.currentTimeMillis());
            PICKUPS.put(candidate.source.container, pickup);
        }
        synchronized (MOB_PICKUPS) {
            MOB_PICKUPS.values().removeIf(plan -> plan.expiresAt < System.currentTimeMillis());
            MOB_PICKUPS.put(golem, pickup);
        }
        if (!same) {
            lowNoiseLog(mode == SorterModeManager.CATEGORY ? "CAT" : "MOD",
                    candidate.source.key, candidate.slot, expected, candidate.dest.key);
        }
        return Optional.of(candidate.source.target);
    }

    private static Candidate bestCategoryMisplaced(State state, List<Ref> dests) throws Exception {
        return RouterWorkFix.bestCategoryMisplaced(state, dests);
    }

    private static Candidate bestModMisplaced(State state, List<Ref> dests) throws Exception {
        return RouterWorkFix.bestModMisplaced(state, dests);
    }

    /**
     * Scans sources in key order and their slots in order. Returns the first non-empty stack whose
     * home is a different container that accepts it, with a score of 0. Stacks already in their
     * home container are skipped, so a container that is both source and home is never emptied
     * into itself.
     */
    private static Candidate firstUsefulSource(State state, int mode, List<Ref> sources, List<Ref> dests)
            throws Exception {
        for (Ref source : sources) {
            int size = containerSize(source.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(source.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                Ref home = destinationFor(state, mode, stack, dests);
                if (home == null || Objects.equals(home.key, source.key)) continue;
                if (!canAccept(home.container, stack)) continue;
                return new Candidate(source, home, i, stack, 0L);
            }
        }
        return null;
    }

    private static boolean better(Candidate next, Candidate old) {
        if (old == null) return true;
        int score = Long.compare(next.score, old.score);
        if (score != 0) return score > 0;
        int key = next.source.key.compareTo(old.source.key);
        if (key != 0) return key < 0;
        return next.slot > old.slot;
    }

    /**
     * Gives each category group one destination, preferring the one that already holds the most
     * items of that group. Pairs of group, destination and count are sorted by count (highest
     * first), then by group index, then by key, and taken greedily so that each group and each
     * destination is used at most once. Example: chest A holds 64 of group 0 and 10 of group 1,
     * and chest B holds 20 of group 1; the pairs (0,A,64), (1,B,20), (1,A,10) give group 0 to A
     * and group 1 to B.
     */
    private static void ensureCategoryHomes(State state, List<Ref> dests) throws Exception {
        // groupsFor receives the destination count; the cast to a list of integer lists is
        // unchecked.
        List<List<Integer>> groups = (List<List<Integer>>) invoke(M_GROUPS_FOR, null, dests.size());
        if (groups == null || groups.isEmpty()) return;
        int expected = groups.size();
        // Homes are rebuilt only when their count differs from the number of groups. stateFor
        // clears them when the destination keys change, which forces a rebuild here.
        if (state.categoryHomes.size() == expected) return;
        state.categoryHomes.clear();

        int[][] support = categorySupport(dests, groups);
        ArrayList<Pair> pairs = new ArrayList<>();
        for (int group = 0; group < expected; group++) {
            for (int dest = 0; dest < dests.size(); dest++) {
                if (support[dest][group] > 0) {
                    pairs.add(new Pair(group, dest, support[dest][group]));
                }
            }
        }
        pairs.sort((a, b) -> {
            int w = Integer.compare(b.weight, a.weight);
            if (w != 0) return w;
            int g = Integer.compare(a.group, b.group);
            if (g != 0) return g;
            return dests.get(a.dest).key.compareTo(dests.get(b.dest).key);
        });
        boolean[] groupUsed = new boolean[expected];
        boolean[] destUsed = new boolean[dests.size()];
        for (Pair pair : pairs) {
            if (groupUsed[pair.group] || destUsed[pair.dest]) continue;
            state.categoryHomes.put(pair.group, dests.get(pair.dest).key);
            groupUsed[pair.group] = true;
            destUsed[pair.dest] = true;
        }
        // Groups still without a home take the first unused destination in key order; once
        // destinations run out, the remaining groups get no home.
        for (int group = 0; group < expected; group++) {
            if (groupUsed[group]) continue;
            int free = firstFree(destUsed);
            if (free < 0) return;
            state.categoryHomes.put(group, dests.get(free).key);
            groupUsed[group] = true;
            destUsed[free] = true;
        }
    }

    /**
     * Gives each namespace found in the destinations the container that holds the most of its
     * items, using the same greedy one-to-one matching as ensureCategoryHomes, with the namespace
     * name as the tie-break. Example: A holds 50 of x and 30 of y, and B holds 40 of y; (x,A,50),
     * (y,B,40), (y,A,30) give x to A and y to B. A namespace whose containers are all taken gets
     * no home here.
     */
    private static void ensureExistingModHomes(State state, List<Ref> dests) throws Exception {
        // Namespace homes are built only once per state and are never recomputed while the
        // destination set is unchanged. New namespaces are added later one at a time in
        // destinationFromHomes.
        if (!state.modHomes.isEmpty()) return;
        Map<String, Map<String, Integer>> support = modSupport(dests);
        TreeSet<String> namespaces = new TreeSet<>();
        for (Map<String, Integer> counts : support.values()) namespaces.addAll(counts.keySet());

        ArrayList<ModPair> pairs = new ArrayList<>();
        for (String ns : namespaces) {
            for (int dest = 0; dest < dests.size(); dest++) {
                int weight = support.getOrDefault(dests.get(dest).key, Map.of()).getOrDefault(ns, 0).intValue();
                if (weight > 0) pairs.add(new ModPair(ns, dest, weight));
            }
        }
        pairs.sort((a, b) -> {
            int w = Integer.compare(b.weight, a.weight);
            if (w != 0) return w;
            int n = a.ns.compareTo(b.ns);
            if (n != 0) return n;
            return dests.get(a.dest).key.compareTo(dests.get(b.dest).key);
        });
        HashSet<String> usedNamespace = new HashSet<>();
        boolean[] destUsed = new boolean[dests.size()];
        for (ModPair pair : pairs) {
            if (usedNamespace.contains(pair.ns) || destUsed[pair.dest]) continue;
            state.modHomes.put(pair.ns, dests.get(pair.dest).key);
            usedNamespace.add(pair.ns);
            destUsed[pair.dest] = true;
        }
    }

    /**
     * MOD mode is handled by ModRoutingFix and its result is cast to Ref; all other modes use
     * destinationFromHomes.
     */
    private static Ref destinationFor(State state, int mode, Object stack, List<Ref> dests) throws Exception {
        if (mode == SorterModeManager.MOD) {
            return (Ref) ModRoutingFix.destinationForMod(state, stack, dests);
        }
        return destinationFromHomes(state, mode, stack, dests);
    }

    /**
     * Fetches or creates the manager's State. The signature is the key list in sorted order, and
     * any change to it, such as a container being added or removed, clears homes and every golem
     * plan, so that no plan refers to an old destination set.
     */
    private static State stateFor(Object manager, List<Ref> dests) {
        List<String> wanted = new ArrayList<>();
        for (Ref ref : dests) wanted.add(ref.key);
        State state;
        synchronized (STATES) {
            state = STATES.computeIfAbsent(manager, ignored -> new State());
        }
        if (!wanted.equals(state.destSignature)) {
            state.destSignature = wanted;
            state.categoryHomes.clear();
            state.modHomes.clear();
            state.golemPlans.clear();
        }
        return state;
    }

    /**
     * Builds a destination-by-group table of item counts. Each non-empty stack adds its count, or
     * 1 if that is larger, to its group's cell; a group index outside the range is ignored.
     */
    private static int[][] categorySupport(List<Ref> dests, List<List<Integer>> groups) throws Exception {
        int[][] support = new int[dests.size()][groups.size()];
        for (int dest = 0; dest < dests.size(); dest++) {
            Object container = dests.get(dest).container;
            int size = containerSize(container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(container, slot);
                if (stack == null || stackEmpty(stack)) continue;
                int group = groupFor(category(stack), groups);
                if (group >= 0 && group < groups.size()) {
                    support[dest][group] += Math.max(1, stackCount(stack));
                }
            }
        }
        return support;
    }

    /**
     * For each destination key, sums item counts by namespace; every stack adds at least 1.
     */
    private static Map<String, Map<String, Integer>> modSupport(List<Ref> dests) throws Exception {
        HashMap<String, Map<String, Integer>> out = new HashMap<>();
        for (Ref ref : dests) {
            HashMap<String, Integer> counts = new HashMap<>();
            int size = containerSize(ref.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(ref.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                counts.merge(namespace(stack), Math.max(1, stackCount(stack)), Integer::sum);
            }
            out.put(ref.key, counts);
        }
        return out;
    }

    private static Map<String, Integer> indexByKey(List<Ref> dests) {
        HashMap<String, Integer> out = new HashMap<>();
        for (int i = 0; i < dests.size(); i++) out.put(dests.get(i).key, i);
        return out;
    }

    private static int category(Object stack) throws Exception {
        return ((Number) invoke(M_CATEGORY, null, stack)).intValue();
    }

    private static String namespace(Object stack) throws Exception {
        return ModRoutingFix.resolveNamespace(stack);
    }

    private static int groupFor(int category, List<List<Integer>> groups) throws Exception {
        return ((Number) invoke(M_GROUP_FOR_CATEGORY, null, category, groups)).intValue();
    }

    private static boolean canAccept(Object container, Object stack) throws Exception {
        return bool(invoke(M_CAN_ACCEPT, null, container, stack, null));
    }

    private static int containerSize(Object container) throws Exception {
        return ((Number) invoke(M_CONTAINER_SIZE, null, container)).intValue();
    }

    private static Object containerGet(Object container, int slot) throws Exception {
        return invoke(M_CONTAINER_GET, null, container, slot);
    }

    private static int stackCount(Object stack) throws Exception {
        return ((Number) invoke(M_STACK_COUNT, null, stack)).intValue();
    }

    private static boolean stackEmpty(Object stack) throws Exception {
        return bool(invoke(M_STACK_EMPTY, null, stack));
    }

    /**
     * A null description becomes an empty string.
     */
    private static String stackDesc(Object stack) throws Exception {
        Object value = invoke(M_STACK_DESC, null, stack);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * True when every slot is null or empty, which includes a container with no slots.
     */
    private static boolean containerEmpty(Object container) throws Exception {
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack != null && !stackEmpty(stack)) return false;
        }
        return true;
    }

    /**
     * Compares descriptions after stripping one leading run of digits and the whitespace that
     * follows it from each one. So "12 x" matches "64 x", and also matches "x". A null
     * description, a null stack, or an error while reading the description gives false.
     */
    private static boolean sameLogicalItem(String expectedDesc, Object stack) {
        if (expectedDesc == null || stack == null) return false;
        try {
            String actual = stackDesc(stack);
            String left = expectedDesc.replaceFirst("^\\d+\\s+", "");
            String right = actual.replaceFirst("^\\d+\\s+", "");
            return Objects.equals(left, right);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks for the named field on the manager's class or on the nearest superclass that declares
     * it. A null manager, a missing field or a value that is not a Predicate gives a predicate
     * that is always false. The cast is unchecked, so a predicate that rejects the argument type
     * throws inside safeTest and counts as false.
     */
    private static Predicate<Object> predicateField(Object target, String name) throws Exception {
        Field field = null;
        Class<?> cursor = target == null ? null : target.getClass();
        while (cursor != null && field == null) {
            try {
                field = cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        if (field == null) return value -> false;
        field.setAccessible(true);
        Object value = field.get(target);
        return value instanceof Predicate<?> predicate ? (Predicate<Object>) predicate : unused -> false;
    }

    /**
     * Any exception thrown by the predicate counts as a non-match.
     */
    private static boolean safeTest(Predicate<Object> predicate, Object value) {
        try {
            return predicate != null && predicate.test(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Orders refs by key in natural String order; the keys are unique because choose removes
     * duplicates.
     */
    private static List<Ref> sorted(Collection<Ref> refs) {
        ArrayList<Ref> out = new ArrayList<>(refs);
        out.sort(Comparator.comparing(Ref::key));
        return out;
    }

    /**
     * Linear search; a null key, such as one from a group without a home, finds nothing.
     */
    private static Ref findByKey(List<Ref> refs, String key) {
        if (key == null) return null;
        for (Ref ref : refs) {
            if (Objects.equals(key, ref.key)) return ref;
        }
        return null;
    }

    /**
     * Returns -1 when every entry is used.
     */
    private static int firstFree(boolean[] used) {
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) return i;
        }
        return -1;
    }

    private static int maxValue(Map<String, Integer> map) {
        int max = 0;
        for (Integer value : map.values()) {
            if (value != null && value > max) max = value;
        }
        return max;
    }

    /**
     * Only Boolean.TRUE counts as true; null and any other value give false.
     */
    private static boolean bool(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Returns the static helper made accessible, or null when it cannot be found or opened.
     */
    private static Method managerMethod(String name, Class<?>... params) {
        try {
            Method method = SorterModeManager.class.getDeclaredMethod(name, params);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unwraps InvocationTargetException so that the helper's own exception or error propagates; a
     * cause that is neither leaves the wrapper itself to be thrown.
     */
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        if (method == null) throw new NoSuchMethodException("SorterModeManager helper missing");
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error error) throw error;
            throw e;
        }
    }

    /**
     * Returns the first method, in allMethods order, that takes two ints and has one of the two
     * accepted names, so a subclass declaration is found before the one it overrides.
     */
    private static Method findRemoveItem(Class<?> type) {
        for (Method method : allMethods(type)) {
            Class<?>[] p = method.getParameterTypes();
            if (p.length != 2 || p[0] != int.class || p[1] != int.class) continue;
            String name = method.getName();
            if (name.equals("removeItem") || name.equals("m_7407_")) return method;
        }
        return null;
    }

    /**
     * Collects declared methods from the class up through its superclasses, then adds public
     * methods not yet seen, which include interface defaults. Entries are de-duplicated by name
     * and parameter types, so the most derived declaration is kept.
     */
    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Class<?> cursor = type;
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if (seen.add(key)) out.add(method);
            }
            cursor = cursor.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            String key = method.getName() + Arrays.toString(method.getParameterTypes());
            if (seen.add(key)) out.add(method);
        }
        return out;
    }

    /**
     * Reads a stack size from an optional config class on every call. A value below 1 is raised to
     * 1; a missing class or method, or any other failure, gives 16.
     */
    private static int transportStackLimit() {
        try {
            Class<?> config = Class.forName("com.github.smallinger.copperagebackport.config.CommonConfig");
            Method getter = config.getDeclaredMethod("golemTransportStackSize");
            getter.setAccessible(true);
            Object value = getter.invoke(null);
            return Math.max(1, ((Number) value).intValue());
        } catch (Throwable ignored) {
            return 16;
        }
    }

    /**
     * The SLF4J logger is looked up by reflection on every call, so logging works only when SLF4J
     * is present at run time.
     */
    private static void lowNoiseLog(String kind, String source, int slot, String desc, String dest) {
        try {
            Object logger = Class.forName("org.slf4j.LoggerFactory")
                    .getMethod("getLogger", String.class)
                    .invoke(null, "coppergolemsmartsorter");
            logger.getClass().getMethod("info", String.class)
                    .invoke(logger, "[CGSS] " + kind + "-MOVE source=" + source
                            + " slot=" + slot + " item=" + desc + " -> " + dest);
        } catch (Throwable ignored) {
            // Logging failures never affect item movement.
        }
    }


    /**
     * In CATEGORY mode, the group's home is used when it accepts the stack; otherwise the first
     * empty destination that is no group's home and accepts the stack is returned, without being
     * recorded as a home. In other modes, the namespace's home is used, and a namespace with no
     * home claims the first empty, unclaimed destination that accepts the stack.
     */
    private static Ref destinationFromHomes(State state, int mode, Object stack, List<Ref> dests) throws Exception {
        if (mode == SorterModeManager.CATEGORY) {
            List<List<Integer>> groups = (List<List<Integer>>) invoke(M_GROUPS_FOR, null, dests.size());
            if (groups == null || groups.isEmpty()) return null;
            int group = groupFor(category(stack), groups);
            Ref home = findByKey(dests, state.categoryHomes.get(group));
            if (home != null && canAccept(home.container, stack)) return home;

            // Fall back to an empty destination that is not yet a home for any group.
            Set<String> used = new HashSet<>(state.categoryHomes.values());
            for (Ref candidate : dests) {
                if (used.contains(candidate.key)) continue;
                if (containerEmpty(candidate.container) && canAccept(candidate.container, stack)) {
                    return candidate;
                }
            }
            return null;
        }

        String ns = namespace(stack);
        String plannedKey = state.modHomes.get(ns);
        Ref home = findByKey(dests, plannedKey);
        if (home != null && canAccept(home.container, stack)) return home;
        // A namespace that already has a home gets null when that home refuses the stack, so the
        // item waits instead of going to another container.
        if (plannedKey != null) return null;

        Set<String> used = new HashSet<>(state.modHomes.values());
        for (Ref candidate : dests) {
            if (used.contains(candidate.key)) continue;
            if (containerEmpty(candidate.container) && canAccept(candidate.container, stack)) {
                // The claim stays in State until stateFor clears the homes.
                state.modHomes.put(ns, candidate.key);
                return candidate;
            }
        }
        return null;
    }

    /**
     * Per-manager routing memory. categoryHomes maps group index to destination key, and modHomes
     * maps namespace to key. golemPlans has weak keys, so a golem's plan goes away with the golem.
     */
    static final class State {
        List<String> destSignature = List.of();
        final Map<Integer, String> categoryHomes = new HashMap<>();
        final Map<String, String> modHomes = new HashMap<>();
        final Map<Object, Plan> golemPlans = new WeakHashMap<>();

        private State() {
        }
    }

    /**
     * The move a golem was last given. When the golem carries the matching item, destinationKey
     * lets choose send it to the same destination.
     */
    static final class Plan {
        final int mode;
        final String sourceKey;
        final String destinationKey;
        final int slot;
        final String expectedDesc;

        Plan(int mode, String sourceKey, String destinationKey, int slot, String expectedDesc) {
            this.mode = mode;
            this.sourceKey = sourceKey;
            this.destinationKey = destinationKey;
            this.slot = slot;
            this.expectedDesc = expectedDesc;
        }
    }

    /**
     * A container found during one choose call: the target handed back to the caller, the
     * container used for slot access, and its canonical key.
     */
    static final class Ref {
        final Object target;
        final Object container;
        final String key;

        Ref(Object target, Object container, String key) {
            this.target = target;
            this.container = container;
            this.key = key;
        }

        public String key() {
            return key;
        }

        public Object container() {
            return container;
        }
    }

    /**
     * slot is only a hint, expectedDesc decides which stack may be taken, and expiresAt uses
     * System.currentTimeMillis time.
     */
    static final class PickupPlan {
        final int slot;
        final String expectedDesc;
        final long expiresAt;

        PickupPlan(int slot, String expectedDesc, long expiresAt) {
            this.slot = slot;
            this.expectedDesc = expectedDesc;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * A proposed move of the stack in slot of source to dest; moves from firstUsefulSource carry a
     * score of 0.
     */
    static final class Candidate {
        final Ref source;
        final Ref dest;
        final int slot;
        final Object stack;
        final long score;

        Candidate(Ref source, Ref dest, int slot, Object stack, long score) {
            this.source = source;
            this.dest = dest;
            this.slot = slot;
            this.stack = stack;
            this.score = score;
        }
    }

    /**
     * A possible assignment of a group to a destination index, weighted by that destination's item
     * count for the group.
     */
    static final class Pair {
        final int group;
        final int dest;
        final int weight;

        Pair(int group, int dest, int weight) {
            this.group = group;
            this.dest = dest;
            this.weight = weight;
        }
    }

    /**
     * A possible assignment of a namespace to a destination index, weighted by that destination's
     * item count for the namespace.
     */
    static final class ModPair {
        final String ns;
        final int dest;
        final int weight;

        ModPair(String ns, int dest, int weight) {
            this.ns = ns;
            this.dest = dest;
            this.weight = weight;
        }
    }
}
