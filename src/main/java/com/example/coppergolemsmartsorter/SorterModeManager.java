/*
 * Cycles each copper golem through four sorting modes when a server-side player shift-interacts
 * with it. The mode is cached in memory under the entity's UUID and mirrored into the entity's
 * persistent data. The transport behavior asks this class for its next container. Normal mode
 * scans loaded chunks and favours destinations that already hold the same item. Category and Mod
 * modes split destinations into groups by item category or by registry namespace. Every game class
 * is reached through reflection, trying a readable method name and then an alternate one. Most
 * lookups swallow failures and fall back to a neutral default, and both choosers return an empty
 * Optional on error rather than throwing.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * MODES map.
 */
public final class SorterModeManager {
    /**
     * Mode values run 0..3 so that adding one and masking with 3 wraps MOD back to NORMAL;
     * MODE_NAMES is indexed by these same values.
     */
    public static final int NORMAL = 0;
    public static final int SMART = 1;
    public static final int CATEGORY = 2;
    public static final int MOD = 3;

    /**
     * Tag key under which the mode is saved on the entity. The saved value is offset by one, so a
     * stored 0 or any value outside 1..4 reads back as "no saved mode".
     */
    private static final String MODE_KEY = "CopperGolemSmartSorterModeV8";
    private static final String[] MODE_NAMES = {"Normal", "Smart Sorter", "Category Sorter", "Mod Sorter"};
    /**
     * Cache from entityKey to mode, shared across threads. Only this class touches it, and it only
     * ever puts entries, so a golem's entry lasts for the life of the process.
     */
    private static final Map<String, Integer> MODES = new ConcurrentHashMap<>();
    private static final boolean DEBUG = true;

    private SorterModeManager() {}


    /**
     * Hook for a direct entity interaction. It acts only when the target is a copper golem, the
     * player holds shift, and the player object is a server-side player. It then advances the mode
     * by one, stores it, and shows the new mode name in the player's action bar. Any reflective
     * failure is logged and swallowed, so the interaction never throws from here.
     */
    public static void handleDirectInteract(Object entity, Object player) {
        if (entity == null || player == null) return;
        if (!isCopperGolem(entity) || !isShiftDown(player)) return;

        try {
            if (!isServerPlayer(player)) return;

            // Wraps with a bit mask: from MOD, 3 + 1 = 4 and 4 & 3 = 0, giving NORMAL. From
            // NORMAL, 0 + 1 = 1, giving SMART.
            int next = (getMode(entity) + 1) & 3;
            setMode(entity, next);
            debug("MODE-DIRECT entity=" + entityKey(entity) + " -> " + next + " (" + MODE_NAMES[next] + ")");
            sendActionbar(player, "Copper Golem Mode: " + MODE_NAMES[next]);
        } catch (Throwable t) {
            debug("MODE-DIRECT-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Returns NORMAL for null or non-golem entities. Otherwise a cached value is used first; on a
     * miss the persistent tag is read once, defaulting to NORMAL, and the result is cached. A
     * NORMAL cached after a failed read stays until setMode overwrites it.
     */
    public static int getMode(Object entity) {
        if (entity == null || !isCopperGolem(entity)) return NORMAL;

        String key = entityKey(entity);
        // Cached values are clamped again so the result is always in 0..3, even if a bad value
        // ever got into the map.
        Integer cached = MODES.get(key);
        if (cached != null) return clamp(cached);

        Integer stored = readPersistentMode(entity);
        int mode = stored == null ? NORMAL : clamp(stored);
        MODES.put(key, mode);
        return mode;
    }

    /**
     * Event-driven variant of handleDirectInteract. Target, player and hand are read through
     * zero-argument getters by name; invoke0 throws when one is missing, and the catch block turns
     * that into a logged no-op.
     */
    public static void handleForgeInteract(Object event) {
        if (event == null) return;
        try {
            Object target = invoke0(event, "getTarget");
            if (target == null || !isCopperGolem(target)) return;

            Object player = invoke0(event, "getEntity");
            if (player == null || !isShiftDown(player)) return;

            Object hand = invoke0(event, "getHand");
            // Only the main-hand event proceeds. If the hand value is not an enum, the check is
            // skipped and the event is still handled.
            if (hand instanceof Enum<?> e && !"MAIN_HAND".equals(e.name())) return;

            // On the client side the event is left uncancelled and the mode is not touched; only
            // the server copy changes and persists the mode.
            if (!isServerPlayer(player)) {
                debug("MODE-CLIENT pass-through entity=" + entityKey(target));
                return;
            }

            // The event is cancelled with a SUCCESS result before the mode changes. Both helpers
            // swallow errors, so the mode still cycles even if the event type supports neither
            // call.
            setCanceled(event, true);
            setCancellationSuccess(event);

            int next = (getMode(target) + 1) & 3;
            setMode(target, next);
            debug("MODE entity=" + entityKey(target) + " -> " + next + " (" + MODE_NAMES[next] + ")");
            sendActionbar(player, "Copper Golem Mode: " + MODE_NAMES[next]);
        } catch (Throwable t) {
            debug("MODE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Normal-mode target picker. It gathers block entities in loaded chunks around the golem and
     * keeps those matching the behavior's source or destination predicates. Candidates must also
     * lie inside the search area, be unlocked, and expose a container. If the golem holds
     * something, it returns the destination that already holds most of that item. With an empty
     * hand, it returns the first source (in key order) whose first item has such a destination
     * elsewhere. Any other case yields an empty Optional.
     */
    public static Optional<?> chooseStrictNormalTarget(Object behavior, Object level, Object entity) {
        // getMode already maps a null entity to NORMAL, so the explicit null checks after it are
        // what reject a null entity here.
        if (getMode(entity) != NORMAL || behavior == null || level == null || entity == null) return Optional.empty();

        try {
            Object hand = mainHand(entity);
            // The area comes from the behavior's one-argument getTargetSearchArea; a null area
            // makes inside() accept every position.
            Object area = invokeNamedOneArg(behavior, entity, "getTargetSearchArea");
            List<?> blockEntities = loadedBlockEntities(behavior, level, entity);
            // Predicates are read from the behavior's private fields. A missing field yields an
            // always-false predicate, which leaves both lists empty and the result empty.
            Predicate<Object> source = predicateField(behavior, "sourceBlockType");
            Predicate<Object> destination = predicateField(behavior, "destinationBlockType");

            List<TargetRef> sources = new ArrayList<>();
            List<TargetRef> destinations = new ArrayList<>();

            for (Object blockEntity : blockEntities) {
                if (blockEntity == null) continue;
                Object state = blockState(blockEntity);
                if (state == null) continue;
                // One block entity may satisfy both predicates and then appears in both lists with
                // the same key.
                boolean isSource = safeTest(source, state);
                boolean isDestination = safeTest(destination, state);
                if (!isSource && !isDestination) continue;

                Object target = createTarget(blockEntity, level);
                if (target == null) continue;
                if (!inside(area, targetPos(target))) continue;
                if (isLocked(behavior, target)) continue;
                Object container = targetContainer(target);
                if (container == null) continue;
                TargetRef ref = new TargetRef(target, container, targetKey(target));
                if (isSource) sources.add(ref);
                if (isDestination) destinations.add(ref);
            }

            // Sorting by the string key fixes the scan order. Since the pickers keep the first
            // entry on a tie, equal scores resolve toward the lexicographically smaller key.
            sources.sort(Comparator.comparing(r -> r.key));
            destinations.sort(Comparator.comparing(r -> r.key));
            debug("NORMAL-STRICT hand=" + stackDesc(hand) + " sources=" + sources.size() + " dests=" + destinations.size());

            // A held stack only ever selects a destination here; there is no fallback to picking a
            // source while the hand is full.
            if (!isStackEmpty(hand)) {
                TargetRef best = bestExactExistingDestination(destinations, hand);
                debug("NORMAL-DEST " + stackDesc(hand) + " -> " + (best == null ? "NONE" : best.key));
                return best == null ? Optional.empty() : Optional.of(best.target);
            }

            for (TargetRef src : sources) {
                // Only the first non-empty slot of each source decides whether that source is
                // useful; later slots are never examined.
                Object stack = firstNonEmpty(src.container);
                if (stack == null || isStackEmpty(stack)) continue;
                // The source's own key is excluded because a container that is both source and
                // destination would otherwise count as a home for its own contents.
                TargetRef dest = bestExactExistingDestinationExcluding(destinations, stack, src.key);
                if (dest != null) {
                    debug("NORMAL-SOURCE " + src.key + " item=" + stackDesc(stack) + " -> " + dest.key);
                    return Optional.of(src.target);
                }
            }
            debug("NORMAL-SOURCE none useful");
            return Optional.empty();
        } catch (Throwable t) {
            debug("NORMAL-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Same as the excluding variant with no key excluded.
     */
    private static TargetRef bestExactExistingDestination(List<TargetRef> destinations, Object stack) {
        return bestExactExistingDestinationExcluding(destinations, stack, null);
    }

    /**
     * Picks the destination holding the largest total count of the same item. Destinations holding
     * none are skipped, so this mode never starts a new container for an item. Example: A holds
     * 10, B holds 32 and C holds 32 of the item, and all can accept; B wins because the strict
     * comparison keeps the first of a tie.
     */
    private static TargetRef bestExactExistingDestinationExcluding(List<TargetRef> destinations, Object stack, String excludedKey) {
        TargetRef best = null;
        int bestScore = -1;
        for (TargetRef dest : destinations) {
            if (excludedKey != null && excludedKey.equals(dest.key)) continue;
            int same = countSame(dest.container, stack);
            if (same <= 0) continue;
            // canAccept asks only for room for at least one more item, not room for the whole
            // stack.
            if (!canAccept(dest.container, stack, null)) continue;
            if (same > bestScore) {
                bestScore = same;
                best = dest;
            }
        }
        return best;
    }

    /**
     * Category/Mod target picker for a caller that already supplies the block entities, search
     * area, probe stack and visited positions. Candidate collection mirrors the Normal path. It
     * then picks a destination for the probe stack, or with an empty probe scans sources for one
     * whose first item has a destination other than itself. Any failure is logged and returns
     * empty.
     */
    public static Optional<?> chooseStructuredTarget(Object behavior, Object level, Object entity, Object probeStack, List<?> blockEntities, Set<?> usedPositions, Set<?> visitedPositions, Object area) {
        int mode = getMode(entity);
        if (mode != CATEGORY && mode != MOD) return Optional.empty();
        if (behavior == null || level == null || entity == null || blockEntities == null) return Optional.empty();

        try {
            Predicate<Object> source = predicateField(behavior, "sourceBlockType");
            Predicate<Object> destination = predicateField(behavior, "destinationBlockType");
            // The visited check is resolved once per call by name and arity (four parameters) and
            // reused for every candidate.
            Method visitedMethod = findByName(behavior.getClass(), "isPositionAlreadyVisited", 4);
            if (visitedMethod != null) visitedMethod.setAccessible(true);

            List<TargetRef> sources = new ArrayList<>();
            List<TargetRef> destinations = new ArrayList<>();

            for (Object blockEntity : blockEntities) {
                if (blockEntity == null) continue;
                Object state = blockState(blockEntity);
                if (state == null) continue;
                boolean isSource = safeTest(source, state);
                boolean isDestination = safeTest(destination, state);
                if (!isSource && !isDestination) continue;

                Object target = createTarget(blockEntity, level);
                if (target == null) continue;
                if (!inside(area, targetPos(target))) continue;

                // The visited check runs only with a non-empty visited set. It is passed an empty
                // set as its first argument; if the call throws, the candidate is kept.
                if (visitedMethod != null && visitedPositions != null && !visitedPositions.isEmpty()) {
                    try {
                        Object visited = visitedMethod.invoke(behavior, Collections.emptySet(), visitedPositions, target, level);
                        if (Boolean.TRUE.equals(visited)) continue;
                    } catch (Throwable ignored) {}
                }

                Object container = targetContainer(target);
                if (container == null) continue;

                TargetRef ref = new TargetRef(target, container, targetKey(target));
                if (isSource) sources.add(ref);
                if (isDestination) destinations.add(ref);
            }

            sources.sort(Comparator.comparing(r -> r.key));
            destinations.sort(Comparator.comparing(r -> r.key));
            debug("ROUTER mode=" + mode + " hand=" + stackDesc(probeStack) + " sources=" + sources.size() + " dests=" + destinations.size());
            // With no destinations, neither branch can produce a move, so the method returns
            // before scanning sources.
            if (destinations.isEmpty()) return Optional.empty();

            if (!isStackEmpty(probeStack)) {
                // Mod mode also receives the sources so that namespaces found there can be handed
                // empty destinations.
                TargetRef best = mode == CATEGORY
                        ? chooseCategoryDestination(probeStack, destinations)
                        : chooseModDestination(probeStack, sources, destinations);
                debug("DEST hand=" + stackDesc(probeStack) + " -> " + (best == null ? "NONE" : best.key));
                return best == null ? Optional.empty() : Optional.of(best.target);
            }

            for (TargetRef src : sources) {
                Object st = firstNonEmpty(src.container);
                if (st == null || isStackEmpty(st)) continue;
                TargetRef dest = mode == CATEGORY
                        ? chooseCategoryDestination(st, destinations)
                        : chooseModDestination(st, sources, destinations);
                // Keys are compared so that a container is never chosen as the source for a move
                // that would land back in itself.
                if (dest != null && !Objects.equals(dest.key, src.key)) {
                    debug("SOURCE " + src.key + " item=" + stackDesc(st) + " -> " + dest.key);
                    return Optional.of(src.target);
                }
            }
            debug("SOURCE none useful");
            return Optional.empty();
        } catch (Throwable t) {
            debug("ROUTER-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Maps the stack to a category 0..24, then to a group index within a layout sized to the
     * destination count. It first tries destinations homed to that group, preferring the one
     * holding most of the same item. Failing that, it takes the first destination that is home to
     * no group and can accept. Example: with 3 destinations, groupsFor yields block/building,
     * ores+farm and tools+misc, so a category-9 tool maps to group 2.
     */
    private static TargetRef chooseCategoryDestination(Object stack, List<TargetRef> destinations) {
        int category = categoryIndex(stack);
        // The group count follows the destination count, clamped to 1..25. Group indexes therefore
        // shift whenever the number of destinations changes, and homes are rebuilt on every call.
        List<List<Integer>> groups = groupsFor(Math.min(25, Math.max(1, destinations.size())));
        int groupIndex = groupForCategory(category, groups);
        // Every layout from groupsFor covers all of 0..24, so this fallback to the last group only
        // applies to a category that no group contains.
        if (groupIndex < 0) groupIndex = groups.size() - 1;

        Map<Integer, List<TargetRef>> homes = categoryHomes(destinations, groups);
        List<TargetRef> ownDestinations = homes.getOrDefault(groupIndex, Collections.emptyList());
        Object realItem = stackItem(stack);
        debug("CATEGORY item=" + stackDesc(stack) + " class=" + (realItem == null ? "null" : realItem.getClass().getName()) + " cat=" + category + " group=" + groupIndex + " homes=" + refKeys(ownDestinations));

        TargetRef best = bestAccepting(ownDestinations, stack);
        if (best != null) return best;

        // Destinations homed to any group are reserved, so an item only spills into containers
        // that no group claims.
        Set<String> homedKeys = new HashSet<>();
        for (List<TargetRef> list : homes.values()) {
            for (TargetRef ref : list) homedKeys.add(ref.key);
        }
        for (TargetRef ref : destinations) {
            if (homedKeys.contains(ref.key)) continue;
            if (canAccept(ref.container, stack, null)) return ref;
        }

        return null;
    }

    /**
     * Assigns destinations to groups. First, each non-empty destination becomes home to the group
     * holding the largest weighted item count in it. Then every group still without a home takes
     * the next unhomed destination in list order until none remain. A group may have several
     * homes; a destination has at most one. Example: a chest with 40 cobblestone (category 4) and
     * 5 iron ingots (category 7) goes to group 0 in the 3-group layout, since 40 > 5.
     */
    private static Map<Integer, List<TargetRef>> categoryHomes(List<TargetRef> destinations, List<List<Integer>> groups) {
        Map<Integer, List<TargetRef>> out = new HashMap<>();
        Set<String> homedKeys = new HashSet<>();

        for (TargetRef dest : destinations) {
            Map<Integer, Integer> counts = new HashMap<>();
            int size = containerSize(dest.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(dest.container, i);
                if (isStackEmpty(stack)) continue;
                int group = groupForCategory(categoryIndex(stack), groups);
                if (group < 0) continue;
                // Each stack adds its count, at least 1, so a stack reporting 0 items still counts
                // toward its group.
                counts.merge(group, Math.max(1, stackCount(stack)), Integer::sum);
            }

            int bestGroup = -1;
            int bestCount = 0;
            for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                // On equal counts the lower group index wins, which makes the result independent
                // of HashMap iteration order.
                if (entry.getValue() > bestCount || (entry.getValue() == bestCount && (bestGroup < 0 || entry.getKey() < bestGroup))) {
                    bestGroup = entry.getKey();
                    bestCount = entry.getValue();
                }
            }
            if (bestGroup >= 0) {
                out.computeIfAbsent(bestGroup, k -> new ArrayList<>()).add(dest);
                homedKeys.add(dest.key);
            }
        }

        // Second pass: groups are walked in index order, so low-index groups get the remaining
        // empty destinations first. Once destinations run out, later groups stay without a home.
        int unusedIndex = 0;
        for (int g = 0; g < groups.size(); g++) {
            if (out.containsKey(g) && !out.get(g).isEmpty()) continue;
            while (unusedIndex < destinations.size() && homedKeys.contains(destinations.get(unusedIndex).key)) unusedIndex++;
            if (unusedIndex >= destinations.size()) break;
            TargetRef dest = destinations.get(unusedIndex++);
            out.computeIfAbsent(g, k -> new ArrayList<>()).add(dest);
            homedKeys.add(dest.key);
        }
        return out;
    }

    /**
     * Picks a destination by the item's registry namespace in three steps. First comes the
     * container that already holds most items from that namespace and can accept. Second is the
     * container dedicated to that namespace by its dominant contents. Third, namespaces seen
     * anywhere are matched alphabetically to empty, non-dedicated destinations in key order.
     * Returns null when none of these can take the stack.
     */
    private static TargetRef chooseModDestination(Object stack, List<TargetRef> sources, List<TargetRef> destinations) {
        String mod = namespaceOf(stack);
        // A missing or empty namespace is treated as "minecraft", matching the fallback used in
        // namespaceCounts.
        if (mod == null || mod.isEmpty()) mod = "minecraft";
        debug("MOD item=" + stackDesc(stack) + " namespace=" + mod);

        TargetRef bestExisting = null;
        long bestScore = -1;
        for (TargetRef dest : destinations) {
            long same = namespaceCount(dest.container, mod);
            if (same <= 0 || !canAccept(dest.container, stack, null)) continue;
            if (same > bestScore) {
                bestScore = same;
                bestExisting = dest;
            }
        }
        if (bestExisting != null) return bestExisting;

        Set<String> dedicatedKeys = new HashSet<>();
        Map<String, TargetRef> assignments = new HashMap<>();

        // Each non-empty destination is dedicated to its dominant namespace, with ties going to
        // the alphabetically smaller one. putIfAbsent gives a namespace to the first such
        // destination in list order. A dedicated destination is reserved even if it lost its
        // namespace to an earlier one.
        for (TargetRef dest : destinations) {
            Map<String, Long> counts = namespaceCounts(dest.container);
            if (counts.isEmpty()) continue;
            String best = null;
            long bestCount = -1;
            for (Map.Entry<String, Long> entry : counts.entrySet()) {
                if (entry.getValue() > bestCount || (entry.getValue() == bestCount && (best == null || entry.getKey().compareTo(best) < 0))) {
                    best = entry.getKey();
                    bestCount = entry.getValue();
                }
            }
            dedicatedKeys.add(dest.key);
            if (best != null) assignments.putIfAbsent(best, dest);
        }

        TargetRef existing = assignments.get(mod);
        if (existing != null && canAccept(existing.container, stack, null)) return existing;

        // The namespace set is sorted and always contains the item's own namespace. Together with
        // the key-sorted empty list this makes the pairing deterministic. Example: unassigned
        // {create, minecraft} with empty chests E1 < E2 gives create → E1 and minecraft → E2, so a
        // vanilla item goes to E2.
        SortedSet<String> mods = new TreeSet<>();
        mods.add(mod);
        for (TargetRef src : sources) collectNamespaces(src.container, mods);
        for (TargetRef dest : destinations) collectNamespaces(dest.container, mods);

        Set<String> assigned = new HashSet<>(assignments.keySet());
        List<TargetRef> emptyDestinations = new ArrayList<>();
        for (TargetRef dest : destinations) {
            if (dedicatedKeys.contains(dest.key)) continue;
            if (containerIsEmpty(dest.container)) emptyDestinations.add(dest);
        }
        emptyDestinations.sort(Comparator.comparing(r -> r.key));

        int emptyIndex = 0;
        for (String namespace : mods) {
            if (assigned.contains(namespace)) continue;
            // When empty destinations run out, the remaining namespaces stay unassigned and items
            // from them get no destination.
            if (emptyIndex >= emptyDestinations.size()) break;
            assignments.put(namespace, emptyDestinations.get(emptyIndex++));
            assigned.add(namespace);
        }

        TargetRef assignment = assignments.get(mod);
        if (assignment != null && canAccept(assignment.container, stack, null)) return assignment;
        return null;
    }

    /**
     * Totals item counts per namespace across all slots, counting each stack as at least 1 and
     * mapping a blank namespace to "minecraft".
     */
    private static Map<String, Long> namespaceCounts(Object container) {
        Map<String, Long> out = new HashMap<>();
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (isStackEmpty(stack)) continue;
            String namespace = namespaceOf(stack);
            if (namespace == null || namespace.isEmpty()) namespace = "minecraft";
            out.merge(namespace, (long) Math.max(1, stackCount(stack)), Long::sum);
        }
        return out;
    }

    /**
     * Sums the counts of stacks whose namespace equals the given one exactly. The namespace must
     * not be null, because equals is called on it.
     */
    private static long namespaceCount(Object container, String namespace) {
        long total = 0;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (!isStackEmpty(stack) && namespace.equals(namespaceOf(stack))) total += Math.max(1, stackCount(stack));
        }
        return total;
    }

    /**
     * Adds the non-blank namespace of every non-empty slot into the caller's set; duplicates
     * collapse in the set.
     */
    private static void collectNamespaces(Object container, Set<String> out) {
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (isStackEmpty(stack)) continue;
            String namespace = namespaceOf(stack);
            if (namespace != null && !namespace.isEmpty()) out.add(namespace);
        }
    }

    /**
     * Among destinations that can accept, picks the one holding the most of the same item. Because
     * the running best starts at -1, a destination holding none still wins if it is the first that
     * accepts. This differs from bestExactExistingDestinationExcluding, which requires at least
     * one matching item.
     */
    private static TargetRef bestAccepting(List<TargetRef> refs, Object stack) {
        TargetRef best = null;
        int bestCount = -1;
        for (TargetRef ref : refs) {
            if (!canAccept(ref.container, stack, null)) continue;
            int same = countSame(ref.container, stack);
            if (same > bestCount) {
                bestCount = same;
                best = ref;
            }
        }
        return best;
    }

    /**
     * Sums stackCount over slots holding the same item as the given stack; this is 0 when none
     * match.
     */
    private static int countSame(Object container, Object stack) {
        int total = 0;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object current = containerGet(container, i);
            if (!isStackEmpty(current) && sameItem(current, stack)) total += stackCount(current);
        }
        return total;
    }

    /**
     * Classifies an item into one of 25 categories, 0..24; the first matching check wins, so the
     * order of the checks decides overlaps. Tag and family checks run first, then runtime class
     * checks, then broad tag families. Block-specific checks apply only when the item resolves to
     * a block. Any unmatched block becomes 0, and a null item, empty stack or unmatched non-block
     * becomes 24.
     */
    private static int categoryIndex(Object stack) {
        if (stack == null || isStackEmpty(stack)) return 24;
        Object item = stackItem(stack);
        if (item == null) return 24;

        Set<String> tags = semanticTagIds(stack, item);

        // 1. Erze / Metallkategorien.
        if (tagFamily(tags, "ores")) return 5;
        // Coal is matched through the exact vanilla tag or its children, not through a family name
        // in any namespace.
        if (tagFamily(tags, "raw_materials")
                || tagExactOrChild(tags, "minecraft:coals")) return 6;
        if (tagFamily(tags, "ingots")
                || tagFamily(tags, "nuggets")
                || tagFamily(tags, "metals")) return 7;
        if (tagFamily(tags, "gems")) return 8;

        // 2. Direkte Item-Klassen und passende Tags.
        if (runtimeType(item, "PotionItem", "SplashPotionItem", "LingeringPotionItem")) return 20;
        if (runtimeType(item, "ArmorItem", "ShieldItem", "ElytraItem")
                || tagAnyFamily(tags, "trimmable_armor", "armors", "armor")) return 12;
        if (runtimeType(item, "BowItem", "CrossbowItem", "TridentItem")
                || tagAnyFamily(tags, "bows", "crossbows", "ranged_weapons")) return 11;
        if (runtimeType(item, "SwordItem")
                || tagAnyFamily(tags, "swords", "weapons")) return 10;
        if (runtimeType(item, "PickaxeItem", "AxeItem", "ShovelItem", "HoeItem", "ShearsItem", "DiggerItem")
                || tagAnyFamily(tags, "pickaxes", "axes", "shovels", "hoes", "tools")) return 9;
        if (isFoodItem(stack)
                || tagAnyFamily(tags, "foods", "food")) return 13;
        if (runtimeType(item, "EnchantedBookItem", "WritableBookItem", "WrittenBookItem", "KnowledgeBookItem")
                || tagAnyFamily(tags, "books", "enchanting")) return 21;
        if (runtimeType(item, "BucketItem", "MobBucketItem", "SolidBucketItem")
                || tagAnyFamily(tags, "buckets", "fluid_containers")) return 23;
        if (runtimeType(item, "BoatItem", "MinecartItem", "SaddleItem")
                || tagAnyFamily(tags, "boats", "minecarts", "transportation")) return 18;

        // 3. Magische Items, bevor allgemeine Heuristiken greifen.
        if (tagAnyFamily(tags, "magic", "magical", "spells", "spell_items", "mana", "runes")) return 22;

        // 4. Brauen.
        if (tagAnyFamily(tags, "brewing_ingredients", "brewing", "potion_ingredients")) return 19;

        // 5. Pflanzen vor Blöcken.
        if (tagAnyFamily(tags, "crops", "seeds", "saplings", "leaves", "flowers", "small_flowers", "tall_flowers", "plants")) return 14;

        // 6. Mob- und Zauber-Materialien.
        if (tagAnyFamily(tags, "mob_drops", "bones", "feathers", "leather", "ender_pearls", "slimeballs", "gunpowder", "string")
                || tagExactOrChild(tags, "forge:rods/blaze") || tagExactOrChild(tags, "c:rods/blaze")) return 15;

        // 7. Blöcke ausschließlich über BlockItem/Block-Klassen und passende Tags.
        Object block = extractRuntimeBlock(item);
        if (block != null) {
            if (runtimeType(block, "ChestBlock", "BarrelBlock", "ShulkerBoxBlock")
                    || tagAnyFamily(tags, "chests", "barrels", "shulker_boxes")) return 17;
            if (runtimeType(block, "RedStoneWireBlock", "RedstoneTorchBlock", "RepeaterBlock", "ComparatorBlock",
                    "PistonBaseBlock", "ObserverBlock", "LeverBlock", "ButtonBlock", "PressurePlateBlock", "DaylightDetectorBlock")
                    || tagAnyFamily(tags, "redstone", "redstone_dusts", "redstone_components")) return 16;
            // logs_that_burn needs its own check because tagExactOrChild("minecraft:logs") only
            // matches "minecraft:logs" and paths under "minecraft:logs/".
            if (tagExactOrChild(tags, "minecraft:logs") || tagExactOrChild(tags, "minecraft:logs_that_burn")
                    || tagExactOrChild(tags, "minecraft:planks") || tagAnyFamily(tags, "wood", "wooden")) return 3;
            if (tagExactOrChild(tags, "minecraft:stone_crafting_materials")
                    || tagExactOrChild(tags, "minecraft:stone_tool_materials")
                    || tagAnyFamily(tags, "stone", "cobblestone")) return 4;
            if (tagAnyFamily(tags, "wool", "wool_carpets", "candles", "banners", "beds", "decorative")) return 2;
            if (tagAnyFamily(tags, "stairs", "slabs", "walls", "fences", "fence_gates", "doors", "trapdoors", "building_blocks")) return 1;
            return 0;
        }

        return 24; // nicht klassifiziert
    }

    /**
     * Breadth-first walk over the object's class, its superclasses and all interfaces. A class
     * matches by simple name or by a fully qualified name ending in "." or "$" plus the expected
     * name. So a subclass of SwordItem with any name still counts as a sword. The seen set stops
     * interfaces shared by several supertypes from being visited twice.
     */
    private static boolean runtimeType(Object item, String... simpleNames) {
        if (item == null) return false;

        Set<Class<?>> seen = new HashSet<>();
        ArrayDeque<Class<?>> queue = new ArrayDeque<>();
        queue.add(item.getClass());

        while (!queue.isEmpty()) {
            Class<?> current = queue.removeFirst();
            if (current == null || !seen.add(current)) continue;

            String simple = current.getSimpleName();
            String name = current.getName();
            for (String expected : simpleNames) {
                if (expected.equals(simple) || name.endsWith("." + expected) || name.endsWith("$" + expected)) {
                    return true;
                }
            }

            if (current.getSuperclass() != null) queue.addLast(current.getSuperclass());
            try {
                for (Class<?> iface : current.getInterfaces()) {
                    if (iface != null) queue.addLast(iface);
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Applies only to objects whose hierarchy includes a type named BlockItem. It tries the named
     * getter first, then any zero-argument method whose return type is named Block. The first
     * non-null result wins, following the order of allMethods.
     */
    private static Object extractRuntimeBlock(Object item) {
        if (item == null || !runtimeType(item, "BlockItem")) return null;

        try {
            Method named = findNamedCount(item.getClass(), 0, "getBlock", "m_40614_");
            if (named != null) {
                named.setAccessible(true);
                Object value = named.invoke(item);
                if (value != null) return value;
            }
        } catch (Throwable ignored) {}

        for (Method method : allMethods(item.getClass())) {
            try {
                if (method.getParameterCount() != 0) continue;
                String returnName = method.getReturnType().getName();
                if (!returnName.equals("net.minecraft.world.level.block.Block") && !returnName.endsWith(".Block")) continue;
                method.setAccessible(true);
                Object value = method.invoke(item);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Collects lowercase "namespace:path" tag ids from every stream-returning getter on the stack,
     * the item and the item's holder. The linked set keeps first-seen order and drops duplicates
     * across the three sources.
     */
    private static Set<String> semanticTagIds(Object stack, Object item) {
        Set<String> out = new LinkedHashSet<>();
        collectTagStreams(stack, out);
        collectTagStreams(item, out);

        Object holder = builtInHolder(item);
        if (holder != null) collectTagStreams(holder, out);
        return out;
    }

    /**
     * Returns the non-null result of the first zero-argument method whose return type name
     * contains "Holder". Because allMethods lists the most-derived declarations first, a subclass
     * method is tried before an inherited one.
     */
    private static Object builtInHolder(Object item) {
        if (item == null) return null;
        for (Method method : allMethods(item.getClass())) {
            try {
                if (method.getParameterCount() != 0) continue;
                String returnName = method.getReturnType().getName();
                if (!returnName.contains("Holder")) continue;
                method.setAccessible(true);
                Object value = method.invoke(item);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void collectTagStreams(Object source, Set<String> out) {
        if (source == null) return;
        for (Method method : allMethods(source.getClass())) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (!Stream.class.isAssignableFrom(method.getReturnType())) continue;
                method.setAccessible(true);
                Object result = method.invoke(source);
                if (!(result instanceof Stream<?> stream)) continue;
                stream.limit(512).forEach(entry -> addTagId(entry, out));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads the id from the first zero-argument method returning a ResourceLocation-named type,
     * lowercases it, and keeps it only if it contains a colon. Without such a method, the string
     * form is parsed instead. Text after the last " / " is taken, the closing bracket dropped, and
     * the result kept only if it has a colon after the first character and no spaces.
     */
    private static void addTagId(Object tagKeyOrId, Set<String> out) {
        if (tagKeyOrId == null) return;

        Object id = null;
        for (Method method : allMethods(tagKeyOrId.getClass())) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (!method.getReturnType().getName().endsWith("ResourceLocation")) continue;
                method.setAccessible(true);
                id = method.invoke(tagKeyOrId);
                if (id != null) break;
            } catch (Throwable ignored) {}
        }
        if (id != null) {
            String value = String.valueOf(id).toLowerCase(Locale.ROOT);
            if (value.contains(":")) out.add(value);
            return;
        }

        // Fallback für seltene wrapper. Beispiel: TagKey[minecraft:block / minecraft:logs]
        String text = String.valueOf(tagKeyOrId).toLowerCase(Locale.ROOT);
        int slash = text.lastIndexOf(" / ");
        if (slash >= 0) text = text.substring(slash + 3);
        text = text.replace("]", "").trim();
        if (text.indexOf(':') > 0 && text.indexOf(' ') < 0) out.add(text);
    }

    /**
     * Case-insensitive match on the full id: equal, or nested below it with a slash. Example:
     * "minecraft:logs" matches "minecraft:logs/oak" but not "minecraft:logs_that_burn".
     */
    private static boolean tagExactOrChild(Set<String> tags, String expectedTag) {
        if (tags == null || expectedTag == null) return false;
        String expected = expectedTag.toLowerCase(Locale.ROOT);
        for (String tag : tags) {
            String value = tag.toLowerCase(Locale.ROOT);
            if (value.equals(expected) || value.startsWith(expected + "/")) return true;
        }
        return false;
    }

    /**
     * Ignores the namespace and matches a whole slash-separated segment of the path. Example: for
     * "ores", "forge:ores/iron" matches, while "minecraft:iron_ores" does not because "iron_ores"
     * is not a whole segment. Likewise "forge:ingots/iron" belongs to both the "ingots" and "iron"
     * families.
     */
    private static boolean tagFamily(Set<String> tags, String family) {
        if (tags == null || family == null) return false;
        String needle = family.toLowerCase(Locale.ROOT);
        for (String tag : tags) {
            String value = tag.toLowerCase(Locale.ROOT);
            int colon = value.indexOf(':');
            String path = colon >= 0 ? value.substring(colon + 1) : value;
            if (path.equals(needle)
                    || path.startsWith(needle + "/")
                    || path.endsWith("/" + needle)
                    || path.contains("/" + needle + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any one family matches; an empty family list gives false.
     */
    private static boolean tagAnyFamily(Set<String> tags, String... families) {
        for (String family : families) {
            if (tagFamily(tags, family)) return true;
        }
        return false;
    }

    /**
     * Prefers a stack-level edible check when it exists and returns a Boolean. Otherwise it uses
     * the first zero-argument item method returning a FoodProperties-named type, treating a
     * non-null result as food. The loop returns on that first match, so a null result there means
     * false without trying other methods.
     */
    private static boolean isFoodItem(Object stack) {
        if (stack == null || isStackEmpty(stack)) return false;
        try {
            Method m = findNamedCount(stack.getClass(), 0, "isEdible", "m_41777_");
            if (m != null) {
                m.setAccessible(true);
                Object result = m.invoke(stack);
                if (result instanceof Boolean b) return b;
            }
        } catch (Throwable ignored) {}

        Object item = stackItem(stack);
        if (item == null) return false;
        try {
            for (Method method : allMethods(item.getClass())) {
                if (method.getParameterCount() != 0) continue;
                if (!method.getReturnType().getName().contains("FoodProperties")) continue;
                method.setAccessible(true);
                return method.invoke(item) != null;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Splits categories 0..24 into the requested number of groups, clamped to 1..25; each layout
     * contains every category exactly once. Counts 1 to 4 use fixed merges of the five base
     * groups. For 5 or more, the first largest group is split repeatedly, with the rounded-up
     * first half kept in front. Singleton groups are never split, so the loop ends at 25 groups at
     * most.
     */
    private static List<List<Integer>> groupsFor(int destinationCount) {
        int groups = Math.max(1, Math.min(25, destinationCount));
        List<Integer> blockBuild = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 17, 18));
        List<Integer> ores = new ArrayList<>(Arrays.asList(5, 6, 7, 8, 15, 16));
        List<Integer> tools = new ArrayList<>(Arrays.asList(9, 10, 11, 12));
        List<Integer> farm = new ArrayList<>(Arrays.asList(13, 14));
        List<Integer> misc = new ArrayList<>(Arrays.asList(19, 20, 21, 22, 23, 24));

        if (groups == 1) {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < 25; i++) all.add(i);
            return new ArrayList<>(List.of(all));
        }
        if (groups == 2) {
            List<Integer> a = new ArrayList<>(); a.addAll(blockBuild); a.addAll(ores);
            List<Integer> b = new ArrayList<>(); b.addAll(tools); b.addAll(farm); b.addAll(misc);
            return new ArrayList<>(Arrays.asList(a, b));
        }
        if (groups == 3) {
            List<Integer> a = new ArrayList<>(); a.addAll(ores); a.addAll(farm);
            List<Integer> b = new ArrayList<>(); b.addAll(tools); b.addAll(misc);
            return new ArrayList<>(Arrays.asList(blockBuild, a, b));
        }
        if (groups == 4) {
            List<Integer> smallPlant = new ArrayList<>(); smallPlant.addAll(ores); smallPlant.addAll(farm);
            return new ArrayList<>(Arrays.asList(blockBuild, smallPlant, tools, misc));
        }

        List<List<Integer>> out = new ArrayList<>();
        out.add(blockBuild);
        out.add(ores);
        out.add(tools);
        out.add(farm);
        out.add(misc);
        // Example for 6 groups: the largest base group is [0,1,2,3,4,17,18] of size 7. Here half =
        // (7 + 1) / 2 = 4, giving [0,1,2,3] followed by [4,17,18]. For 7 groups, ores (size 6, the
        // first of two size-6 groups) splits next into [5,6,7] and [8,15,16].
        while (out.size() < groups) {
            int splitIndex = -1;
            int maxSize = 1;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).size() > maxSize) {
                    maxSize = out.get(i).size();
                    splitIndex = i;
                }
            }
            if (splitIndex < 0) break;
            List<Integer> toSplit = out.remove(splitIndex);
            // The second half is inserted first at splitIndex, then the first half is inserted at
            // the same index, pushing it ahead, so the original order is kept.
            int half = (toSplit.size() + 1) / 2;
            out.add(splitIndex, new ArrayList<>(toSplit.subList(half, toSplit.size())));
            out.add(splitIndex, new ArrayList<>(toSplit.subList(0, half)));
        }
        return out;
    }

    /**
     * Returns the position of the first group containing the category, or -1 if none does.
     */
    private static int groupForCategory(int category, List<List<Integer>> groups) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).contains(category)) return i;
        }
        return -1;
    }

    /**
     * Held main-hand stack via either getter name, or null when neither exists or the call fails.
     */
    private static Object mainHand(Object entity) {
        try {
            Method m = findNamedCount(entity.getClass(), 0, "getMainHandItem", "m_21205_");
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls the first one-argument method with the exact name, searching the whole hierarchy. It
     * returns null on a missing method or any failure, so a null from here is ambiguous.
     */
    private static Object invokeNamedOneArg(Object target, Object arg, String name) {
        try {
            Method m = findByName(target.getClass(), name, 1);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing isContainerLocked method or a failing call counts as unlocked, so the target stays
     * eligible.
     */
    private static boolean isLocked(Object behavior, Object target) {
        try {
            Method m = findByName(behavior.getClass(), "isContainerLocked", 1);
            if (m == null) return false;
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(behavior, target));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Collects every block entity in loaded chunks around the golem; filtering by area and
     * predicates happens later. The horizontal range defaults to 32 and becomes a chunk radius of
     * floor(range / 16) + 1. Example: 32 gives radius 3, and a range of 0 or below gives radius 1.
     * Only chunks returned by getChunkNow are read, and a null chunk is skipped. Any failure
     * returns an empty list.
     */
    private static List<?> loadedBlockEntities(Object behavior, Object level, Object entity) {
        try {
            int range = 32;
            Method searchRange = findByName(behavior.getClass(), "getHorizontalSearchDistance", 1);
            if (searchRange != null) {
                searchRange.setAccessible(true);
                range = ((Number) searchRange.invoke(behavior, entity)).intValue();
            }
            int chunkRadius = Math.floorDiv(Math.max(0, range), 16) + 1;
            Object origin = null;
            Method blockPos = findNamedCount(entity.getClass(), 0, "blockPosition", "m_20183_");
            if (blockPos != null) {
                blockPos.setAccessible(true);
                origin = blockPos.invoke(entity);
            }
            if (origin == null) return Collections.emptyList();

            // ChunkPos is loaded through the level's class loader. A single-argument constructor
            // that accepts the origin's type is preferred, and any single-argument constructor is
            // the fallback.
            Class<?> chunkPosClass = Class.forName("net.minecraft.world.level.ChunkPos", false, level.getClass().getClassLoader());
            Constructor<?> chunkPosCtor = null;
            for (Constructor<?> ctor : chunkPosClass.getDeclaredConstructors()) {
                if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0].isAssignableFrom(origin.getClass())) {
                    chunkPosCtor = ctor;
                    break;
                }
            }
            if (chunkPosCtor == null) {
                for (Constructor<?> ctor : chunkPosClass.getDeclaredConstructors()) {
                    if (ctor.getParameterCount() == 1) {
                        chunkPosCtor = ctor;
                        break;
                    }
                }
            }
            if (chunkPosCtor == null) return Collections.emptyList();
            chunkPosCtor.setAccessible(true);
            Object centerChunk = chunkPosCtor.newInstance(origin);

            Method rangeClosed = findNamedCount(chunkPosClass, 2, "rangeClosed", "m_45596_");
            if (rangeClosed == null) return Collections.emptyList();
            rangeClosed.setAccessible(true);
            Object rangeObj = rangeClosed.invoke(null, centerChunk, chunkRadius);
            if (!(rangeObj instanceof Stream<?> rangeStream)) return Collections.emptyList();
            List<?> chunks = rangeStream.toList();

            Method getChunkSource = findNamedCount(level.getClass(), 0, "getChunkSource", "m_7726_");
            if (getChunkSource == null) return Collections.emptyList();
            getChunkSource.setAccessible(true);
            Object chunkSource = getChunkSource.invoke(level);
            Method getChunkNow = findNamedCount(chunkSource.getClass(), 2, "getChunkNow", "m_7131_");
            if (getChunkNow == null) return Collections.emptyList();
            getChunkNow.setAccessible(true);

            List<Object> out = new ArrayList<>();
            for (Object chunkPos : chunks) {
                // Chunk coordinates are read from fields by either name. A position whose fields
                // cannot be read is skipped rather than failing the whole scan.
                Integer x = intField(chunkPos, "x", "f_45578_");
                Integer z = intField(chunkPos, "z", "f_45579_");
                if (x == null || z == null) continue;
                Object chunk = getChunkNow.invoke(chunkSource, x, z);
                if (chunk == null) continue;
                Method getBlockEntities = findNamedCount(chunk.getClass(), 0, "getBlockEntities", "m_62954_");
                if (getBlockEntities == null) continue;
                getBlockEntities.setAccessible(true);
                Object map = getBlockEntities.invoke(chunk);
                if (map instanceof Map<?, ?> blockEntityMap) out.addAll(blockEntityMap.values());
            }
            return out;
        } catch (Throwable t) {
            debug("SCAN-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * For each name in order, tries a public field (which includes inherited ones) and then a
     * field declared on the exact class. It returns the first readable value as an int, or null
     * when none works.
     */
    private static Integer intField(Object obj, String... names) {
        for (String name : names) {
            try {
                Field f = obj.getClass().getField(name);
                f.setAccessible(true);
                return ((Number) f.get(obj)).intValue();
            } catch (Throwable ignored) {}
            try {
                Field f = obj.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return ((Number) f.get(obj)).intValue();
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Builds a transport target for a block entity through the behavior's static two-argument
     * factory, loaded with the block entity's class loader. An overload whose parameter types
     * accept both arguments is invoked at once. Otherwise the last overload whose first parameter
     * type name ends in BlockEntity is used. The factory itself may return null, and callers skip
     * such entries.
     */
    private static Object createTarget(Object blockEntity, Object level) {
        if (blockEntity == null || level == null) return null;
        try {
            Class<?> targetClass = Class.forName("com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers$TransportItemTarget", false, blockEntity.getClass().getClassLoader());
            Method fallback = null;
            for (Method method : targetClass.getDeclaredMethods()) {
                if (!method.getName().equals("tryCreatePossibleTarget") || method.getParameterCount() != 2 || !Modifier.isStatic(method.getModifiers())) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p[0].isAssignableFrom(blockEntity.getClass()) && p[1].isAssignableFrom(level.getClass())) {
                    method.setAccessible(true);
                    return method.invoke(null, blockEntity, level);
                }
                if (p[0].getName().endsWith("BlockEntity")) fallback = method;
            }
            if (fallback == null) return null;
            fallback.setAccessible(true);
            return fallback.invoke(null, blockEntity, level);
        } catch (Throwable t) {
            debug("TARGET-CREATE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Uses an accessor named container declared directly on the target's class, not inherited;
     * null on failure.
     */
    private static Object targetContainer(Object target) {
        try {
            Method m = target.getClass().getDeclaredMethod("container");
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same lookup pattern as targetContainer, for the pos accessor.
     */
    private static Object targetPos(Object target) {
        try {
            Method m = target.getClass().getDeclaredMethod("pos");
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Key is the position's string form, so two target objects for the same block get equal keys,
     * which the self-exclusion checks rely on. Without a position, the identity hash is used,
     * which only ever equals the key of that same object.
     */
    private static String targetKey(Object target) {
        Object pos = targetPos(target);
        return pos == null ? Integer.toHexString(System.identityHashCode(target)) : String.valueOf(pos);
    }

    /**
     * Permissive check: a null area or position, a missing contains method, or any error counts as
     * inside. Otherwise the position's integer coordinates are passed as doubles to the area's
     * three-argument contains.
     */
    private static boolean inside(Object area, Object pos) {
        if (area == null || pos == null) return true;
        try {
            double x = number0(pos, "getX", "m_123341_");
            double y = number0(pos, "getY", "m_123342_");
            double z = number0(pos, "getZ", "m_123343_");
            Method contains = findNamedCount(area.getClass(), 3, "contains", "m_82393_");
            if (contains == null) return true;
            contains.setAccessible(true);
            return Boolean.TRUE.equals(contains.invoke(area, x, y, z));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Throws rather than returning a default, so that inside() falls into its catch and treats the
     * position as inside.
     */
    private static double number0(Object obj, String... names) throws Exception {
        Method m = findNamed(obj.getClass(), names);
        if (m == null) throw new NoSuchMethodException();
        m.setAccessible(true);
        return ((Number) m.invoke(obj)).doubleValue();
    }

    @SuppressWarnings("unchecked")
    private static Predicate<Object> predicateField(Object behavior, String name) {
        Class<?> cls = behavior.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(behavior);
                if (value instanceof Predicate<?>) return (Predicate<Object>) value;
            } catch (Throwable ignored) {}
            cls = cls.getSuperclass();
        }
        return o -> false;
    }

    /**
     * A throwing predicate counts as a non-match instead of aborting the scan.
     */
    private static boolean safeTest(Predicate<Object> predicate, Object state) {
        try {
            return predicate != null && predicate.test(state);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Block state through a zero-argument getter by either name, or null, which makes the callers
     * skip that block entity.
     */
    private static Object blockState(Object blockEntity) {
        try {
            Method m = findNamed(blockEntity.getClass(), "getBlockState", "m_58900_");
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(blockEntity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True when some slot could take at least one more of the stack. That is either an empty slot
     * allowed by canPlace, or a slot with the same item below its max stack size that canPlace
     * also allows. It does not check that the whole stack fits. A null or empty stack, or a null
     * container, gives false.
     */
    private static boolean canAccept(Object container, Object stack, Object level) {
        if (container == null || stack == null || isStackEmpty(stack)) return false;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object current = containerGet(container, slot);
            if (isStackEmpty(current)) {
                if (canPlace(container, slot, stack)) return true;
            } else if (sameItem(current, stack) && stackCount(current) < maxStack(current) && canPlace(container, slot, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Permissive: a container without canPlaceItem, or a failing call, allows placement.
     */
    private static boolean canPlace(Object container, int slot, Object stack) {
        try {
            Method m = findNamedCount(container.getClass(), 2, "canPlaceItem", "m_7013_");
            if (m == null) return true;
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(container, slot, stack));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A size of 0 on failure makes every slot loop over this container run zero times, so such a
     * container looks empty and accepts nothing.
     */
    private static int containerSize(Object container) {
        try {
            Method m = findNamedCount(container.getClass(), 0, "getContainerSize", "m_6643_");
            if (m == null) return 0;
            m.setAccessible(true);
            return ((Number) m.invoke(container)).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Null on failure; isStackEmpty(null) is true, so an unreadable slot is treated as empty.
     */
    private static Object containerGet(Object container, int slot) {
        try {
            Method m = findNamedCount(container.getClass(), 1, "getItem", "m_8020_");
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(container, slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True when every slot reads as empty, including a container whose size reads as 0.
     */
    private static boolean containerIsEmpty(Object container) {
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            if (!isStackEmpty(containerGet(container, i))) return false;
        }
        return true;
    }

    /**
     * First slot that is not empty, scanning from slot 0, or null.
     */
    private static Object firstNonEmpty(Object container) {
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (!isStackEmpty(stack)) return stack;
        }
        return null;
    }

    /**
     * Null is empty, but a missing isEmpty method or a failing call counts as not empty, so
     * unknown objects are treated as real items.
     */
    private static boolean isStackEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method m = findNamedCount(stack.getClass(), 0, "isEmpty", "m_41619_");
            if (m == null) return false;
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Falls back to 1 so that unknown stacks still count once in the tallies.
     */
    private static int stackCount(Object stack) {
        try {
            Method m = findNamedCount(stack.getClass(), 0, "getCount", "m_41613_");
            if (m == null) return 1;
            m.setAccessible(true);
            return ((Number) m.invoke(stack)).intValue();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Falls back to 64 when the max stack size cannot be read.
     */
    private static int maxStack(Object stack) {
        try {
            Method m = findNamedCount(stack.getClass(), 0, "getMaxStackSize", "m_41741_");
            if (m == null) return 64;
            m.setAccessible(true);
            return ((Number) m.invoke(stack)).intValue();
        } catch (Throwable ignored) {
            return 64;
        }
    }

    /**
     * Looks for a static two-argument isSameItem declared on a's own class (getDeclaredMethods, so
     * not inherited). Without one, it compares the two stacks' items with equals; two unreadable
     * items are both null and compare equal.
     */
    private static boolean sameItem(Object a, Object b) {
        if (a == null || b == null) return false;
        try {
            for (Method m : a.getClass().getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == 2
                        && (m.getName().equals("isSameItem") || m.getName().equals("m_41656_"))) {
                    m.setAccessible(true);
                    return Boolean.TRUE.equals(m.invoke(null, a, b));
                }
            }
        } catch (Throwable ignored) {}
        try {
            return Objects.equals(stackItem(a), stackItem(b));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Item of a stack through a zero-argument getItem by either name. This differs from
     * containerGet, which uses the one-argument getItem.
     */
    private static Object stackItem(Object stack) {
        if (stack == null) return null;
        try {
            Method m = findNamedCount(stack.getClass(), 0, "getItem", "m_41720_");
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the item's registry namespace through several lookups, returning the first that yields
     * one. First the built-in holder, invoking each zero-argument method, unwrapping Optionals and
     * following a ResourceLocation getter. Then the Forge item registry, then every static field
     * of the Forge registries class, and then every static field of the vanilla built-in
     * registries class. The translation key comes last, and "minecraft" is used when all fail.
     */
    private static String namespaceOf(Object stack) {
        Object item = stackItem(stack);
        if (item == null) return "minecraft";
        // Registry classes are resolved through the item's own class loader, and a missing class
        // is caught and skipped.
        ClassLoader cl = item.getClass().getClassLoader();

        try {
            Object holder = builtInHolder(item);
            if (holder != null) {
                for (Method method : allMethods(holder.getClass())) {
                    if (method.getParameterCount() != 0) continue;
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(holder);
                        if (result instanceof Optional<?> opt) result = opt.orElse(null);
                        if (result == null) continue;
                        Object id = result;
                        for (Method idMethod : allMethods(result.getClass())) {
                            if (idMethod.getParameterCount() != 0) continue;
                            if (!idMethod.getReturnType().getName().endsWith("ResourceLocation")) continue;
                            idMethod.setAccessible(true);
                            Object value = idMethod.invoke(result);
                            if (value != null) { id = value; break; }
                        }
                        String ns = namespaceFromId(id);
                        if (ns != null) return ns;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        try {
            Class<?> forgeRegistries = Class.forName("net.minecraftforge.registries.ForgeRegistries", false, cl);
            try {
                Field items = forgeRegistries.getField("ITEMS");
                Object registry = items.get(null);
                String ns = namespaceFromId(registryKeyFor(registry, item));
                if (ns != null) return ns;
            } catch (Throwable ignored) {}

            for (Field field : forgeRegistries.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                try {
                    Object registry = field.get(null);
                    if (registry == null) continue;
                    String ns = namespaceFromId(registryKeyFor(registry, item));
                    if (ns != null) return ns;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false, cl);
            for (Field field : builtIn.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                try {
                    Object registry = field.get(null);
                    if (registry == null) continue;
                    String ns = namespaceFromId(registryKeyFor(registry, item));
                    if (ns != null) return ns;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Last resort: namespace taken from the translation key.
        try {
            Method m = findNamedCount(item.getClass(), 0, "getDescriptionId", "m_5524_");
            if (m == null) return "minecraft";
            m.setAccessible(true);
            Object descriptionId = m.invoke(item);
            if (descriptionId == null) return "minecraft";
            String value = String.valueOf(descriptionId);
            // Example: a description id "item.examplemod.widget" splits into three parts, so
            // "examplemod" is returned. An id with fewer than three dot-separated parts falls
            // through to "minecraft".
            String[] parts = value.split("\\.");
            if (parts.length >= 3 && !parts[1].isBlank()) return parts[1].toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        return "minecraft";
    }

    /**
     * Chooses among one-argument getKey methods whose parameter accepts the item and whose return
     * type is Object or ResourceLocation. A specific parameter type beats Object, and a
     * ResourceLocation return beats Object. The chosen method is invoked on the item, and null
     * comes back when none fits or the call fails.
     */
    private static Object registryKeyFor(Object registry, Object item) {
        if (registry == null || item == null) return null;
        Method best = null;
        for (Method method : allMethods(registry.getClass())) {
            if (method.getParameterCount() != 1) continue;
            String name = method.getName();
            if (!name.equals("getKey") && !name.equals("m_7981_")) continue;
            Class<?> argType = method.getParameterTypes()[0];
            if (argType != Object.class && !argType.isAssignableFrom(item.getClass()) && !argType.isInstance(item)) continue;
            String returnName = method.getReturnType().getName();
            if (!(returnName.equals("java.lang.Object") || returnName.endsWith("ResourceLocation"))) continue;
            if (best == null || (best.getParameterTypes()[0] == Object.class && argType != Object.class)
                    || (!best.getReturnType().getName().endsWith("ResourceLocation") && returnName.endsWith("ResourceLocation"))) {
                best = method;
            }
        }
        if (best == null) return null;
        try {
            best.setAccessible(true);
            return best.invoke(registry, item);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers a getNamespace method with a non-blank result. Otherwise it takes the text before
     * the first colon of the string form, if the colon is not at the start. The result is
     * lowercased, and null means no namespace could be read.
     */
    private static String namespaceFromId(Object id) {
        if (id == null) return null;
        try {
            Method ns = findNamedCount(id.getClass(), 0, "getNamespace", "m_135827_");
            if (ns != null) {
                ns.setAccessible(true);
                Object out = ns.invoke(id);
                if (out != null && !String.valueOf(out).isBlank()) return String.valueOf(out).toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}
        String text = String.valueOf(id);
        int colon = text.indexOf(':');
        return colon > 0 ? text.substring(0, colon).toLowerCase(Locale.ROOT) : null;
    }

    private interface MethodTest { boolean test(Method m); }

    /**
     * The cache is updated before the persistent write, and a failed write is silent, so the mode
     * may hold only in memory.
     */
    private static void setMode(Object entity, int mode) {
        int value = clamp(mode);
        MODES.put(entityKey(entity), value);
        writePersistentMode(entity, value);
    }

    /**
     * Any value outside 0..3 resets to NORMAL instead of the nearest bound. Example: 5 becomes 0,
     * not 3.
     */
    private static int clamp(int mode) {
        return mode < NORMAL || mode > MOD ? NORMAL : mode;
    }

    /**
     * UUID string when available, so the mode follows the golem across reloads. The
     * class-name-plus-identity-hash fallback only lasts as long as that object.
     */
    private static String entityKey(Object entity) {
        try {
            Method getUuid = findNamed(entity.getClass(), "getUUID", "m_20148_");
            if (getUuid != null) {
                getUuid.setAccessible(true);
                Object uuid = getUuid.invoke(entity);
                if (uuid != null) return String.valueOf(uuid);
            }
        } catch (Throwable ignored) {}
        return entity.getClass().getName() + "@" + System.identityHashCode(entity);
    }

    /**
     * Maps a stored 1..4 back to modes 0..3 and returns null for anything else, so getMode uses
     * NORMAL.
     */
    private static Integer readPersistentMode(Object entity) {
        try {
            Object data = persistentData(entity);
            if (data == null) return null;
            Method getInt = findNamedCount(data.getClass(), 1, "getInt", "m_128451_");
            if (getInt == null) return null;
            getInt.setAccessible(true);
            int stored = ((Number) getInt.invoke(data, MODE_KEY)).intValue();
            if (stored >= 1 && stored <= 4) return stored - 1;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Stores mode + 1; for example SMART (1) is saved as 2. Missing data, a missing putInt or a
     * failing call leaves the tag unchanged.
     */
    private static void writePersistentMode(Object entity, int mode) {
        try {
            Object data = persistentData(entity);
            if (data == null) return;
            Method putInt = findNamedCount(data.getClass(), 2, "putInt", "m_128405_");
            if (putInt == null) return;
            putInt.setAccessible(true);
            putInt.invoke(data, MODE_KEY, mode + 1);
        } catch (Throwable ignored) {}
    }

    /**
     * Persistent data through a zero-argument getPersistentData, or null when the entity has none.
     */
    private static Object persistentData(Object entity) {
        try {
            Method getter = findNamed(entity.getClass(), "getPersistentData");
            if (getter == null) return null;
            getter.setAccessible(true);
            return getter.invoke(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches by class name only. A class must be named exactly CopperGolemEntity in some package;
     * a subclass with another simple name does not match. The entity must be non-null.
     */
    private static boolean isCopperGolem(Object entity) {
        String name = entity.getClass().getName();
        return name.equals("com.github.smallinger.copperagebackport.entity.CopperGolemEntity")
                || name.endsWith(".CopperGolemEntity");
    }

    /**
     * A missing method or a failing call reads as "not sneaking", which blocks mode changes.
     */
    private static boolean isShiftDown(Object player) {
        try {
            Method shift = findNamed(player.getClass(), "isShiftKeyDown", "m_6144_");
            if (shift == null) return false;
            shift.setAccessible(true);
            return Boolean.TRUE.equals(shift.invoke(player));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Decided by the runtime class name containing "ServerPlayer", not by a type check.
     */
    private static boolean isServerPlayer(Object player) {
        return player != null && player.getClass().getName().contains("ServerPlayer");
    }

    /**
     * Unlike most helpers here, this one throws on a missing method, with the name in the
     * exception, so the caller's catch can log it.
     */
    private static Object invoke0(Object obj, String name) throws Exception {
        Method m = findNamed(obj.getClass(), name);
        if (m == null) throw new NoSuchMethodException(name);
        m.setAccessible(true);
        return m.invoke(obj);
    }

    /**
     * Single-argument setCanceled searched by name; a missing method or an error is ignored.
     */
    private static void setCanceled(Object event, boolean value) {
        try {
            Method m = findNamedCount(event.getClass(), 1, "setCanceled");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(event, value);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up InteractionResult.SUCCESS through the event's class loader and passes it to
     * setCancellationResult if the event has one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setCancellationSuccess(Object event) {
        try {
            Class<?> enumClass = Class.forName("net.minecraft.world.InteractionResult", false, event.getClass().getClassLoader());
            Object success = Enum.valueOf((Class) enumClass, "SUCCESS");
            Method m = findNamedCount(event.getClass(), 1, "setCancellationResult");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(event, success);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Wraps the text in a literal chat Component and sends it with displayClientMessage, passing
     * true as the second argument for the action bar. A missing class or method silently skips the
     * message.
     */
    private static void sendActionbar(Object player, String text) {
        try {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component", false, player.getClass().getClassLoader());
            Method literalM = findNamedCount(component, 1, "literal", "m_237113_");
            if (literalM == null) return;
            literalM.setAccessible(true);
            Object comp = literalM.invoke(null, text);
            Method action = findNamedCount(player.getClass(), 2, "displayClientMessage", "m_5661_");
            if (action != null) {
                action.setAccessible(true);
                action.invoke(player, comp, true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first method with this exact name and parameter count, in allMethods order, so
     * the most-derived declaration is found first.
     */
    private static Method findByName(Class<?> cls, String name, int params) {
        for (Method method : allMethods(cls)) {
            if (method.getName().equals(name) && method.getParameterCount() == params) return method;
        }
        return null;
    }

    /**
     * Names are tried in the order given, and only zero-parameter methods match. A method under
     * the first name therefore always wins over one under a later name.
     */
    private static Method findNamed(Class<?> cls, String... names) {
        for (String name : names) {
            for (Method method : allMethods(cls)) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
            }
        }
        return null;
    }

    /**
     * Like findNamed, but with a chosen parameter count.
     */
    private static Method findNamedCount(Class<?> cls, int params, String... names) {
        for (String name : names) {
            for (Method method : allMethods(cls)) {
                if (method.getName().equals(name) && method.getParameterCount() == params) return method;
            }
        }
        return null;
    }

    /**
     * Lists declared methods, private ones included, of the class and each superclass from
     * most-derived upward. Public methods follow, including interface defaults. The list may hold
     * duplicates, and overriding methods come before the ones they override.
     */
    private static List<Method> allMethods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try { out.addAll(Arrays.asList(current.getDeclaredMethods())); } catch (Throwable ignored) {}
        }
        try { out.addAll(Arrays.asList(cls.getMethods())); } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Renders keys as a list string for log lines, "[]" for null or empty.
     */
    private static String refKeys(List<TargetRef> refs) {
        if (refs == null || refs.isEmpty()) return "[]";
        List<String> keys = new ArrayList<>();
        for (TargetRef ref : refs) keys.add(ref.key);
        return keys.toString();
    }

    /**
     * Resolves an SLF4J logger by reflection on every call and logs at info. If SLF4J is absent or
     * has no info(String) method, the line goes to standard output instead.
     */
    private static void debug(String message) {
        String line = "[CGSS] " + message;
        try {
            Class<?> factory = Class.forName("org.slf4j.LoggerFactory");
            Method getLogger = factory.getMethod("getLogger", String.class);
            Object logger = getLogger.invoke(null, "CopperGolemSmartSorter");
            Method info = null;
            for (Method m : logger.getClass().getMethods()) {
                if (m.getName().equals("info") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                    info = m;
                    break;
                }
            }
            if (info != null) {
                info.invoke(logger, line);
                return;
            }
        } catch (Throwable ignored) {}
        System.out.println(line);
    }

    /**
     * String form of a stack for logs, "null" for null.
     */
    private static String stackDesc(Object stack) {
        if (stack == null) return "null";
        return String.valueOf(stack);
    }

    /**
     * Candidate container: the transport target object, its container, and its position-based key.
     * The key drives sorting, self-exclusion and the home/assignment bookkeeping.
     */
    private static final class TargetRef {
        final Object target;
        final Object container;
        final String key;
        TargetRef(Object target, Object container, String key) {
            this.target = target;
            this.container = container;
            this.key = key;
        }
    }

    public static final class Move {
        public final int slot;
        public final TargetRef destination;
        Move(int slot, TargetRef destination) {
            this.slot = slot;
            this.destination = destination;
        }
    }
}
