/*
 * Routes item stacks into chests by sorting each stack into a bucket, either by item category
 * (mode 2) or by item namespace (mode 3), and giving every bucket one or more home chests. A
 * per-owner Cache, keyed weakly by the player or by this class when there is no player, holds the
 * bucket mapping and the home assignments between calls. Each public call first normalizes the
 * chest list, then fetches or rebuilds the cache, then reconciles it against the chests present,
 * and only then maps the stack to a bucket. bestAssignedDestination tries known homes, then a
 * chest already holding the bucket's stacks, then a proportionally placed free chest, then any
 * free chest. firstUsefulMove applies that choice to each slot of a source chest. All container
 * and stack access goes through static methods of SorterModeManager reached by reflection.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Conflict-aware hierarchical router.
 *
 * Each item bucket owns one or more home chests. Non-home chests may contain
 * stale stacks; those are moved out, and new stacks are never assigned back
 * into their source chest. If a source chest is the learned home for a stack's
 * bucket, that stack is left in place.
 */
public final class StructuredRouterV3 {
    /**
     * Mode values compared against the mode argument; any other mode yields bucket -1, so both
     * public entry points return null.
     */
    private static final int CATEGORY = 2;
    private static final int MOD = 3;
    /**
     * Leaves cover category bits 0 to 24; effectiveCategory folds any classifier result outside
     * that range into 24.
     */
    private static final int CATEGORY_COUNT = 25;

    /**
     * Weak keys let a player's cache be dropped once the player object is no longer referenced;
     * access in cache() is also wrapped in a synchronized block on this map.
     */
    private static final Map<Object, Cache> CACHES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Class<?> MANAGER = SorterModeManager.class;
    /**
     * Resolved once at class load; if any of these methods is missing, method() throws
     * ExceptionInInitializerError and the class cannot load.
     */
    private static final Method M_CATEGORY = method("categoryIndex", Object.class);
    private static final Method M_NAMESPACE = method("namespaceOf", Object.class);
    private static final Method M_REGISTRY_ID = method("registryId", Object.class);
    private static final Method M_CAN_ACCEPT = method("canAccept", Object.class, Object.class, Object.class);
    private static final Method M_CONTAINER_SIZE = method("containerSize", Object.class);
    private static final Method M_CONTAINER_GET = method("containerGet", Object.class, int.class);
    private static final Method M_STACK_EMPTY = method("isStackEmpty", Object.class);
    /**
     * Constant false, so debug() prints nothing and the message strings built for it have no
     * visible effect.
     */
    private static final boolean DEBUG = false;

    /**
     * One leaf per category index; each mask holds a single bit, and the priority of
     * Integer.MAX_VALUE never competes with branch priorities in categoryGroups.
     */
    private static final Node CAT_0 = leaf("Blocks", 0);
    private static final Node CAT_1 = leaf("Building", 1);
    private static final Node CAT_2 = leaf("Decorative", 2);
    private static final Node CAT_3 = leaf("Wood", 3);
    private static final Node CAT_4 = leaf("Stone", 4);
    private static final Node CAT_5 = leaf("Ores", 5);
    private static final Node CAT_6 = leaf("RawMaterials", 6);
    private static final Node CAT_7 = leaf("IngotsMetals", 7);
    private static final Node CAT_8 = leaf("Gems", 8);
    private static final Node CAT_9 = leaf("Tools", 9);
    private static final Node CAT_10 = leaf("Weapons", 10);
    private static final Node CAT_11 = leaf("Ranged", 11);
    private static final Node CAT_12 = leaf("Armor", 12);
    private static final Node CAT_13 = leaf("Food", 13);
    private static final Node CAT_14 = leaf("Plants", 14);
    private static final Node CAT_15 = leaf("MobDrops", 15);
    private static final Node CAT_16 = leaf("Redstone", 16);
    private static final Node CAT_17 = leaf("Storage", 17);
    private static final Node CAT_18 = leaf("Transportation", 18);
    private static final Node CAT_19 = leaf("Brewing", 19);
    private static final Node CAT_20 = leaf("Potions", 20);
    private static final Node CAT_21 = leaf("BooksEnchanting", 21);
    private static final Node CAT_22 = leaf("Magic", 22);
    private static final Node CAT_23 = leaf("FluidsBuckets", 23);
    private static final Node CAT_24 = leaf("Misc", 24);

    /**
     * Branch priorities set the order in which categoryGroups splits groups: the lowest number
     * splits first. For example, with 3 chests, ROOT (0) splits into BUILDING_FAMILY and REST,
     * then REST (1) splits, giving buckets BUILDING_FAMILY, MATERIALS_FAMILY and GEAR_SPECIAL.
     * Together the leaves under ROOT cover all 25 category bits, so every split keeps a full
     * partition.
     */
    private static final Node GENERAL_BUILD = branch("GeneralBuild", 23, CAT_0, CAT_1);
    private static final Node STRUCTURAL = branch("Structural", 20, GENERAL_BUILD, CAT_4);
    private static final Node BASIC_BLOCKS = branch("BasicBlocks", 15, STRUCTURAL, CAT_2);
    private static final Node BLOCK_FAMILY = branch("BlockFamily", 10, BASIC_BLOCKS, CAT_3);
    private static final Node STORAGE_TRANS = branch("StorageTransport", 14, CAT_17, CAT_18);
    private static final Node BUILDING_FAMILY = branch("BuildingFamily", 6, BLOCK_FAMILY, STORAGE_TRANS);

    private static final Node ORE_RAW = branch("OreRaw", 18, CAT_5, CAT_6);
    private static final Node REFINED = branch("Refined", 19, CAT_7, CAT_8);
    private static final Node MINERALS = branch("Minerals", 12, ORE_RAW, REFINED);
    private static final Node CORE_MATERIALS = branch("CoreMaterials", 8, MINERALS, CAT_15);
    private static final Node FOOD_PLANTS = branch("FoodPlants", 13, CAT_13, CAT_14);
    private static final Node BREWING_POTIONS = branch("BrewingPotions", 21, CAT_19, CAT_20);
    private static final Node ALCHEMY_FLUIDS = branch("AlchemyFluids", 16, BREWING_POTIONS, CAT_23);
    private static final Node CONSUMABLES_NATURE = branch("ConsumablesNature", 9, FOOD_PLANTS, ALCHEMY_FLUIDS);
    private static final Node MATERIALS_FAMILY = branch("MaterialsFamily", 5, CORE_MATERIALS, CONSUMABLES_NATURE);

    private static final Node WEAPONS_FAMILY = branch("WeaponsFamily", 7, CAT_10, CAT_11);
    private static final Node TOOLS_ARMOR = branch("ToolsArmor", 4, CAT_9, CAT_12);
    private static final Node BOOK_MAGIC = branch("BookMagic", 22, CAT_21, CAT_22);
    private static final Node MAGIC_MISC = branch("MagicMisc", 17, BOOK_MAGIC, CAT_24);
    private static final Node SPECIAL = branch("Special", 11, CAT_16, MAGIC_MISC);
    private static final Node UTILITY_SPECIAL = branch("UtilitySpecial", 3, TOOLS_ARMOR, SPECIAL);
    private static final Node GEAR_SPECIAL = branch("GearSpecial", 2, WEAPONS_FAMILY, UTILITY_SPECIAL);
    private static final Node REST = branch("Rest", 1, MATERIALS_FAMILY, GEAR_SPECIAL);
    private static final Node ROOT = branch("Everything", 0, BUILDING_FAMILY, REST);

    private StructuredRouterV3() {}

    /**
     * Returns one of the given chest objects, or null when the stack or list is empty, the mode is
     * unsupported, or no chest outside the source accepts the stack. As a side effect it records
     * any chest it picks as a home of the stack's bucket in the cache, so later calls for the same
     * bucket find it first.
     */
    public static Object bestAssignedDestination(
            Object playerOrNull,
            Object stack,
            List<?> chests,
            int mode,
            List<?> knownNamespaces,
            Object sourceChest
    ) throws Exception {
        if (stack == null || chests == null || chests.isEmpty()) {
            return null;
        }

        List<Object> ordered = normalize(chests);
        if (ordered.isEmpty()) {
            return null;
        }

        // The cache is rebuilt, and earlier learned homes are lost, if the mode changed or the
        // chest count fell below the bucket count.
        Cache cache = cache(playerOrNull, mode, ordered, knownNamespaces, stack);
        // Must run before any home lookup so that homes pointing at chests absent from this call
        // cannot be returned.
        reconcile(cache, ordered);

        int bucket = bucketForStack(cache, stack, mode, knownNamespaces, ordered);
        if (bucket < 0) {
            return null;
        }

        // The source key is excluded by every chooser below, so a stack is never routed back into
        // the chest it came from.
        String sourceKey = sourceChest == null ? null : key(sourceChest);
        debug("best mode=" + mode + " bucket=" + bucket + " item=" + stackDesc(stack));

        Object existingHome = firstAcceptingHome(cache, bucket, ordered, playerOrNull, stack, sourceKey);
        if (existingHome != null) {
            return existingHome;
        }

        // No known home for this bucket. Try co-locating with existing stacks first.
        if (!cache.bucketHomes.containsKey(bucket) || cache.bucketHomes.get(bucket).isEmpty()) {
            // With requireAccept false the chest is chosen by content alone and is registered as a
            // home even if full. It is only returned when it is not the source and can accept;
            // otherwise the bucket now has a home, the next block is skipped, and control falls to
            // overflow.
            Object learnedHome = learnUnownedHome(
                    cache,
                    bucket,
                    ordered,
                    mode,
                    knownNamespaces,
                    playerOrNull,
                    stack,
                    sourceKey,
                    false
            );
            if (learnedHome != null) {
                addHome(cache, bucket, key(learnedHome));
                if (!Objects.equals(key(learnedHome), sourceKey) && canAccept(playerOrNull, container(learnedHome), stack)) {
                    return learnedHome;
                }
            }
        }

        // Very new bucket: pick an unowned chest near the bucket's proportional slot.
        if (!cache.bucketHomes.containsKey(bucket) || cache.bucketHomes.get(bucket).isEmpty()) {
            // Places a new bucket at its share of the sorted list: with baseBucketCount 4 and 10
            // chests, bucket 2 prefers index 5.
            int preferred = preferredIndex(cache, bucket, ordered.size());
            Object newHome = chooseUnownedChest(cache, bucket, ordered, playerOrNull, stack, sourceKey, preferred);
            if (newHome != null) {
                addHome(cache, bucket, key(newHome));
                return newHome;
            }
        }

        // Overflow: assign this bucket's extra demand to any unowned chest that accepts it.
        Object overflow = chooseUnownedChest(cache, bucket, ordered, playerOrNull, stack, sourceKey, -1);
        if (overflow != null) {
            addHome(cache, bucket, key(overflow));
            debug("overflow bucket=" + bucket + " -> " + key(overflow));
            return overflow;
        }

        debug("no-capacity bucket=" + bucket + " item=" + stackDesc(stack));
        return null;
    }

    /**
     * Scans the source chest slot by slot and returns a SorterModeManager Move for the first
     * non-empty stack that has a destination other than the source, or null if none does. The
     * cache is built with no reference stack, so in mode 3 with no known namespaces it starts from
     * the single namespace "minecraft".
     */
    public static Object firstUsefulMove(Object playerOrNull, Object source, List<?> chests, int mode, List<?> knownNamespaces) throws Exception {
        if (source == null || chests == null || chests.isEmpty()) return null;
        List<Object> ordered = normalize(chests);
        Cache cache = cache(playerOrNull, mode, ordered, knownNamespaces, null);
        reconcile(cache, ordered);
        Object inv = container(source);
        // Slot count comes from the reflected containerSize as a Number, so any numeric return
        // type works.
        int size = ((Number) M_CONTAINER_SIZE.invoke(null, inv)).intValue();
        for (int slot = 0; slot < size; slot++) {
            Object stack = M_CONTAINER_GET.invoke(null, inv, slot);
            if (stack == null || ((Boolean) M_STACK_EMPTY.invoke(null, stack))) continue;
            int bucket = bucketForStack(cache, stack, mode, knownNamespaces, ordered);
            if (bucket < 0) continue;
            // Skips stacks whose bucket treats the source as home; this check can itself register
            // the source or another chest as a home.
            if (sourceIsHome(cache, playerOrNull, stack, source, ordered, mode, knownNamespaces, bucket)) continue;
            // Passing source makes the chooser exclude it; the cache fetched inside is the same
            // one unless the rebuild conditions in cache() are met.
            Object dest = bestAssignedDestination(playerOrNull, stack, ordered, mode, knownNamespaces, source);
            if (dest != null && !Objects.equals(key(dest), key(source))) return newMove(slot, dest);
        }
        return null;
    }

    /**
     * Decides whether the source chest counts as the home of this stack's bucket. In order, it
     * returns true if the source is already a home, false if another bucket owns it, and false if
     * some other home accepts the stack. Otherwise it either claims the unowned source as a home
     * and returns true, or, when the bucket has no homes, prefers an unowned chest already holding
     * the bucket's stacks and returns false.
     */
    private static boolean sourceIsHome(Cache cache, Object playerOrNull, Object stack, Object source, List<Object> ordered, int mode, List<?> knownNamespaces, int bucket) throws Exception {
        String sourceKey = key(source);
        List<String> homes = cache.bucketHomes.get(bucket);
        if (homes != null && homes.contains(sourceKey)) return true;

        Integer ownedBucket = cache.keyOwner.get(sourceKey);
        if (ownedBucket != null && ownedBucket != bucket) {
            // Another bucket owns this chest, so the stack here is misplaced.
            return false;
        }

        // If an already-owned home can accept, source is not authoritative.
        if (homes != null && !homes.isEmpty()) {
            Object bestHome = firstAcceptingHome(cache, bucket, ordered, playerOrNull, stack, sourceKey);
            if (bestHome != null) return false;
            // No known home accepts the stack; let the source become the bucket home.
            if (findByKey(ordered, sourceKey) != null && ownedBucket == null) {
                addHome(cache, bucket, sourceKey);
                return true;
            }
            return false;
        }

        // Registering the learned chest here means the following bestAssignedDestination call
        // finds it through firstAcceptingHome.
        Object learned = learnUnownedHome(cache, bucket, ordered, mode, knownNamespaces, playerOrNull, stack, sourceKey, false);
        if (learned != null) {
            addHome(cache, bucket, key(learned));
            return false;
        }

        if (findByKey(ordered, sourceKey) != null && ownedBucket == null) {
            addHome(cache, bucket, sourceKey);
            return true;
        }
        return false;
    }

    /**
     * Walks the bucket's homes in the order they were added and returns the first one, other than
     * the source, that can accept the stack. Homes no longer in the chest list are pruned from
     * both maps during the walk, through the iterator so the list is not modified under it.
     */
    private static Object firstAcceptingHome(Cache cache, int bucket, List<Object> ordered, Object playerOrNull, Object stack, String sourceKey) throws Exception {
        List<String> homes = cache.bucketHomes.get(bucket);
        if (homes == null) return null;
        Iterator<String> it = homes.iterator();
        while (it.hasNext()) {
            String home = it.next();
            Object inv = findByKey(ordered, home);
            if (inv == null) {
                it.remove();
                cache.keyOwner.remove(home);
                continue;
            }
            if (Objects.equals(home, sourceKey)) continue;
            if (canAccept(playerOrNull, container(inv), stack)) return inv;
        }
        return null;
    }

    /**
     * Picks the chest, other than the source and owned by no bucket, holding the most stacks of
     * this bucket. Ties go to the smaller key, so chests "a" and "b" each holding 3 such stacks
     * yield "a". Chests with none are never chosen, so null means no free chest holds the bucket's
     * items.
     */
    private static Object learnUnownedHome(Cache cache, int bucket, List<Object> ordered, int mode, List<?> knownNamespaces, Object playerOrNull, Object stack, String sourceKey, boolean requireAccept) throws Exception {
        Object best = null;
        long bestCount = 0;
        String bestKey = null;
        for (Object inv : ordered) {
            String key = key(inv);
            if (Objects.equals(key, sourceKey)) continue;
            Integer owner = cache.keyOwner.get(key);
            // Together with the next check, this skips every owned chest, including ones this
            // bucket already owns.
            if (owner != null && owner != bucket) continue;
            if (owner != null && owner == bucket) continue;
            Object container = container(inv);
            if (requireAccept && !canAccept(playerOrNull, container, stack)) continue;
            // In mode 3, counting can allocate new namespace buckets, because bucketForStack
            // registers any unseen namespace it meets in the scanned chests.
            long count = countBucketStacks(cache, container, bucket, mode, knownNamespaces, ordered);
            if (count <= 0) continue;
            if (best == null || count > bestCount || (count == bestCount && key.compareTo(bestKey) < 0)) {
                best = inv;
                bestCount = count;
                bestKey = key;
            }
        }
        return best;
    }

    /**
     * Counts occupied slots whose stack maps to the bucket, not item quantities; a full stack and
     * a single item each add 1.
     */
    private static long countBucketStacks(Cache cache, Object inv, int bucket, int mode, List<?> knownNamespaces, List<Object> ordered) throws Exception {
        long count = 0;
        int size = ((Number) M_CONTAINER_SIZE.invoke(null, inv)).intValue();
        for (int slot = 0; slot < size; slot++) {
            Object st = M_CONTAINER_GET.invoke(null, inv, slot);
            if (st == null || ((Boolean) M_STACK_EMPTY.invoke(null, st))) continue;
            if (bucketForStack(cache, st, mode, knownNamespaces, ordered) == bucket) count++;
        }
        return count;
    }

    /**
     * Returns the chest at preferredIndex if it is in range, free, not the source and accepting.
     * Otherwise it returns the first such chest in sorted key order, or null if none exists.
     */
    private static Object chooseUnownedChest(Cache cache, int bucket, List<Object> ordered, Object playerOrNull, Object stack, String sourceKey, int preferredIndex) throws Exception {
        if (preferredIndex >= 0 && preferredIndex < ordered.size()) {
            Object preferred = ordered.get(preferredIndex);
            String key = key(preferred);
            if (!Objects.equals(key, sourceKey) && cache.keyOwner.get(key) == null && canAccept(playerOrNull, container(preferred), stack)) {
                return preferred;
            }
        }

        for (Object inv : ordered) {
            String key = key(inv);
            if (Objects.equals(key, sourceKey)) continue;
            if (cache.keyOwner.get(key) != null) continue;
            if (!canAccept(playerOrNull, container(inv), stack)) continue;
            return inv;
        }
        return null;
    }

    /**
     * Scales the bucket id to a chest index, clamped to the last chest. With base 4 and 10 chests,
     * bucket 6 (added later for a new namespace) gives 60/4 = 15, which clamps to 9. Callers pass
     * a non-empty list, so size - 1 is at least 0.
     */
    private static int preferredIndex(Cache cache, int bucket, int size) {
        int denom = Math.max(1, cache.baseBucketCount);
        if (bucket < 0) return 0;
        return Math.min(size - 1, (bucket * size) / denom);
    }

    /**
     * Keeps bucketHomes and keyOwner consistent: a chest belongs to at most one bucket, a chest
     * owned by another bucket is silently left alone, and a key already in the list is not added
     * twice.
     */
    private static void addHome(Cache cache, int bucket, String key) {
        if (key == null) return;
        Integer owner = cache.keyOwner.get(key);
        if (owner != null && owner != bucket) return;
        List<String> homes = cache.bucketHomes.computeIfAbsent(bucket, ignored -> new ArrayList<>());
        if (!homes.contains(key)) homes.add(key);
        cache.keyOwner.put(key, bucket);
    }

    /**
     * Drops every key not in this call's chest list from both maps and removes buckets left with
     * no homes; category and namespace mappings are kept.
     */
    private static void reconcile(Cache cache, List<Object> ordered) {
        Set<String> live = new HashSet<>();
        for (Object inv : ordered) live.add(key(inv));
        cache.keyOwner.keySet().removeIf(k -> !live.contains(k));
        for (Iterator<Map.Entry<Integer, List<String>>> it = cache.bucketHomes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, List<String>> e = it.next();
            e.getValue().removeIf(k -> !live.contains(k));
            if (e.getValue().isEmpty()) it.remove();
        }
        cache.liveKeys = live;
    }

    /**
     * Mode 2 looks up the category's bucket and gives -1 if none is mapped. Mode 3 uses the
     * namespace text; String.valueOf turns a null namespace into "null". An unseen namespace is
     * assigned a bucket at once, so mode 3 never returns -1.
     */
    private static int bucketForStack(Cache cache, Object stack, int mode, List<?> knownNamespaces, List<Object> ordered) throws Exception {
        if (mode == CATEGORY) {
            int category = effectiveCategory(stack);
            Integer bucket = cache.categoryToBucket.get(category);
            return bucket == null ? -1 : bucket;
        }
        if (mode == MOD) {
            String ns = String.valueOf(M_NAMESPACE.invoke(null, stack));
            Integer bucket = cache.namespaceToBucket.get(ns);
            if (bucket != null) return bucket;
            return addNewNamespace(cache, ns, ordered);
        }
        return -1;
    }

    /**
     * Gives a new namespace its own bucket while some chest is unowned and fewer buckets exist
     * than chests. Otherwise it joins the bucket with the fewest namespaces among ids below
     * nextBucketId, with ties going to the lowest id. For example, with 5 chests and nextBucketId
     * 5, no new id is issued.
     */
    private static int addNewNamespace(Cache cache, String namespace, List<Object> ordered) {
        int freeHomes = 0;
        for (Object inv : ordered) {
            if (cache.keyOwner.get(key(inv)) == null) freeHomes++;
        }

        if (freeHomes > 0 && cache.nextBucketId < ordered.size()) {
            int bucket = cache.nextBucketId++;
            cache.namespaceToBucket.put(namespace, bucket);
            cache.bucketNamespaceCounts.put(bucket, 1);
            // Raising baseBucketCount also raises the threshold in cache(), so a later call with
            // fewer chests than buckets rebuilds the cache.
            cache.baseBucketCount = Math.max(cache.baseBucketCount, cache.nextBucketId);
            return bucket;
        }

        int best = 0;
        int bestCount = Integer.MAX_VALUE;
        int bucketCount = Math.max(1, cache.nextBucketId);
        for (int b = 0; b < bucketCount; b++) {
            int count = cache.bucketNamespaceCounts.getOrDefault(b, 0);
            if (count < bestCount) {
                best = b;
                bestCount = count;
            }
        }
        cache.namespaceToBucket.put(namespace, best);
        cache.bucketNamespaceCounts.put(best, bestCount == Integer.MAX_VALUE ? 1 : bestCount + 1);
        return best;
    }

    /**
     * Returns the owner's cache, building a new one when none exists, the mode changed, or the
     * chest list is shorter than baseBucketCount. For example, with 6 base buckets a call with 5
     * chests discards the cache and its homes, while a call with more chests reuses it.
     */
    private static Cache cache(Object playerOrNull, int mode, List<Object> ordered, List<?> knownNamespaces, Object reference) throws Exception {
        Object owner = playerOrNull == null ? StructuredRouterV3.class : playerOrNull;
        synchronized (CACHES) {
            Cache existing = CACHES.get(owner);
            if (existing == null || existing.mode != mode || ordered.size() < existing.baseBucketCount) {
                existing = createCache(mode, ordered, knownNamespaces, reference);
                CACHES.put(owner, existing);
            }
            return existing;
        }
    }

    /**
     * Mode 2 splits the category tree into at most one group per chest and maps each category to
     * the group containing its bit. Mode 3 sorts the known namespaces and spreads them evenly over
     * min(namespaces, chests) buckets. In both modes the base homes are then seeded from chest
     * contents.
     */
    private static Cache createCache(int mode, List<Object> ordered, List<?> knownNamespaces, Object reference) throws Exception {
        Cache cache = new Cache(mode);
        if (mode == CATEGORY) {
            List<Node> buckets = categoryGroups(ordered.size());
            cache.baseBucketCount = buckets.size();
            cache.nextBucketId = buckets.size();
            for (int c = 0; c < CATEGORY_COUNT; c++) {
                for (int b = 0; b < buckets.size(); b++) {
                    if (buckets.get(b).contains(c)) {
                        cache.categoryToBucket.put(c, b);
                        break;
                    }
                }
            }
        } else if (mode == MOD) {
            TreeSet<String> namespaces = new TreeSet<>();
            if (knownNamespaces != null) {
                for (Object o : knownNamespaces) if (o != null) namespaces.add(String.valueOf(o));
            }
            if (reference != null) namespaces.add(String.valueOf(M_NAMESPACE.invoke(null, reference)));
            // With no namespaces known, the cache still gets one bucket.
            if (namespaces.isEmpty()) namespaces.add("minecraft");
            int base = Math.max(1, Math.min(namespaces.size(), ordered.size()));
            cache.baseBucketCount = base;
            cache.nextBucketId = base;
            List<String> ns = new ArrayList<>(namespaces);
            for (int i = 0; i < ns.size(); i++) {
                // With 5 namespaces and 2 chests, base is 2 and i*2/5 maps them to buckets 0, 0,
                // 0, 1, 1.
                int bucket = Math.min(base - 1, (i * base) / Math.max(1, ns.size()));
                cache.namespaceToBucket.put(ns.get(i), bucket);
                cache.bucketNamespaceCounts.put(bucket, cache.bucketNamespaceCounts.getOrDefault(bucket, 0) + 1);
            }
        }
        initializeBaseHomes(cache, ordered, mode);
        return cache;
    }

    /**
     * Greedy first pass: it repeatedly takes the bucket and chest pair with the most matching
     * stacks, making that chest the bucket's home and removing both. Ties go to the lower bucket,
     * then the smaller key. Second pass: each bucket still without a home takes the free chest
     * nearest its proportional index.
     */
    private static void initializeBaseHomes(Cache cache, List<Object> ordered, int mode) throws Exception {
        int base = Math.max(0, cache.baseBucketCount);
        if (base == 0 || ordered.isEmpty()) return;

        Set<Integer> unassigned = new LinkedHashSet<>();
        for (int b = 0; b < base; b++) unassigned.add(b);
        List<Object> remainingChests = new ArrayList<>(ordered);

        while (!unassigned.isEmpty() && !remainingChests.isEmpty()) {
            Object bestInv = null;
            int bestBucket = -1;
            long bestCount = 0;
            String bestKey = null;
            for (int bucket : unassigned) {
                for (Object inv : remainingChests) {
                    // The raw count never creates namespace buckets, so seeding cannot change the
                    // bucket set it is iterating over.
                    long count = countRawBucketStacks(cache, container(inv), bucket, mode);
                    String key = key(inv);
                    // The count > 0 term keeps empty chests from winning ties, so the first pass
                    // only assigns chests that actually hold the bucket's items.
                    if (count > bestCount || (count == bestCount && count > 0 && (bestBucket < 0 || bucket < bestBucket || (bucket == bestBucket && key.compareTo(bestKey) < 0)))) {
                        bestCount = count;
                        bestInv = inv;
                        bestBucket = bucket;
                        bestKey = key;
                    }
                }
            }
            if (bestInv == null || bestCount <= 0) break;
            addHome(cache, bestBucket, key(bestInv));
            unassigned.remove(bestBucket);
            remainingChests.remove(bestInv);
        }

        for (int bucket : new ArrayList<>(unassigned)) {
            if (remainingChests.isEmpty()) break;
            // With base 3 and 7 chests, bucket 1 prefers index 2. If that chest is taken, it tries
            // 3, then 1, then 4, and so on outward.
            int preferred = Math.min(ordered.size() - 1, (bucket * ordered.size()) / Math.max(1, base));
            Object inv = null;
            for (int d = 0; d < ordered.size(); d++) {
                int a = preferred + d;
                if (a < ordered.size() && remainingChests.contains(ordered.get(a))) { inv = ordered.get(a); break; }
                int b = preferred - d;
                if (b >= 0 && remainingChests.contains(ordered.get(b))) { inv = ordered.get(b); break; }
            }
            if (inv == null) inv = remainingChests.get(0);
            addHome(cache, bucket, key(inv));
            remainingChests.remove(inv);
        }
    }

    private static long countRawBucketStacks(Cache cache, Object inv, int bucket, int mode) throws Exception {
        long count = 0;
        int size = ((Number) M_CONTAINER_SIZE.invoke(null, inv)).intValue();
        for (int slot = 0; slot < size; slot++) {
            Object st = M_CONTAINER_GET.invoke(null, inv, slot);
            if (st == null || ((Boolean) M_STACK_EMPTY.invoke(null, st))) continue;
            if (rawBucketForStack(cache, st, mode) == bucket) count++;
        }
        return count;
    }

    /**
     * Same mapping as bucketForStack but read-only: an unknown namespace gives -1 instead of a new
     * bucket.
     */
    private static int rawBucketForStack(Cache cache, Object stack, int mode) throws Exception {
        if (mode == CATEGORY) {
            Integer b = cache.categoryToBucket.get(effectiveCategory(stack));
            return b == null ? -1 : b;
        }
        if (mode == MOD) {
            String ns = String.valueOf(M_NAMESPACE.invoke(null, stack));
            Integer b = cache.namespaceToBucket.get(ns);
            return b == null ? -1 : b;
        }
        return -1;
    }

    /**
     * Out-of-range classifier results fall into category 24, so every stack has a category that
     * createCache mapped.
     */
    private static int effectiveCategory(Object stack) throws Exception {
        int c = StrictCategoryClassifier.classify(stack);
        return c >= 0 && c < CATEGORY_COUNT ? c : 24;
    }

    /**
     * Starts from ROOT and repeatedly replaces the splittable group with the lowest priority
     * number by its left and right children, in that order at the same position, until there are
     * min(25, chestCount) groups (at least 1). With 25 or more chests every category gets its own
     * group, listed in tree order rather than by index.
     */
    private static List<Node> categoryGroups(int chestCount) {
        int maxBuckets = Math.max(1, Math.min(CATEGORY_COUNT, chestCount));
        List<Node> leaves = new ArrayList<>();
        leaves.add(ROOT);
        while (leaves.size() < maxBuckets) {
            int idx = -1;
            int priority = Integer.MAX_VALUE;
            for (int i = 0; i < leaves.size(); i++) {
                Node node = leaves.get(i);
                if (!node.isLeaf() && node.priority < priority) {
                    priority = node.priority;
                    idx = i;
                }
            }
            if (idx < 0) break;
            Node repl = leaves.remove(idx);
            leaves.add(idx, repl.right);
            leaves.add(idx, repl.left);
        }
        return leaves;
    }

    /**
     * Dropping nulls and sorting by key makes chest indices independent of the caller's list
     * order, which the proportional placement and tie-breaks depend on.
     */
    private static List<Object> normalize(List<?> chests) {
        List<Object> out = new ArrayList<>();
        for (Object inv : chests) if (inv != null) out.add(inv);
        out.sort(Comparator.comparing(StructuredRouterV3::key));
        return out;
    }

    private static Object findByKey(List<Object> chests, String key) {
        for (Object inv : chests) if (Objects.equals(key(inv), key)) return inv;
        return null;
    }

    /**
     * Identifies a chest by a public no-argument key() method, then by a declared field named key,
     * then by its toString text.
     */
    private static String key(Object inv) {
        try {
            return String.valueOf(inv.getClass().getMethod("key").invoke(inv));
        } catch (Throwable ignored) {
            try {
                Field f = inv.getClass().getDeclaredField("key");
                f.setAccessible(true);
                return String.valueOf(f.get(inv));
            } catch (Throwable ignored2) {
                return String.valueOf(inv);
            }
        }
    }

    /**
     * Looks only at members declared on the chest's own class: a container() method first, then a
     * container field. If neither exists, NoSuchFieldException reaches the caller.
     */
    private static Object container(Object inv) throws Exception {
        try {
            Method m = inv.getClass().getDeclaredMethod("container");
            m.setAccessible(true);
            return m.invoke(inv);
        } catch (Throwable ignored) {
            Field f = inv.getClass().getDeclaredField("container");
            f.setAccessible(true);
            return f.get(inv);
        }
    }

    /**
     * Unboxes the reflected result, so the hook must return a Boolean.
     */
    private static boolean canAccept(Object playerOrNull, Object container, Object stack) throws Exception {
        return (Boolean) M_CAN_ACCEPT.invoke(null, playerOrNull, container, stack);
    }

    /**
     * Builds SorterModeManager.Move(int, TargetRef) reflectively; targetRef must be a TargetRef
     * instance or newInstance throws IllegalArgumentException.
     */
    private static Object newMove(int slot, Object targetRef) throws Exception {
        Class<?> targetClass = Class.forName("com.example.coppergolemsmartsorter.SorterModeManager$TargetRef");
        Class<?> moveClass = Class.forName("com.example.coppergolemsmartsorter.SorterModeManager$Move");
        Constructor<?> c = moveClass.getDeclaredConstructor(int.class, targetClass);
        c.setAccessible(true);
        return c.newInstance(slot, targetRef);
    }

    /**
     * Resolves a declared static method of SorterModeManager and makes it accessible. Because it
     * runs from static initializers, failures are wrapped in ExceptionInInitializerError.
     */
    private static Method method(String name, Class<?>... parameters) {
        try {
            Method m = MANAGER.getDeclaredMethod(name, parameters);
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Node leaf(String name, int categoryBit) {
        return new Node(name, 1 << categoryBit, Integer.MAX_VALUE, null, null);
    }

    /**
     * The branch mask is the union of its children's masks, so contains() on any group tells
     * whether a category falls under it.
     */
    private static Node branch(String name, int priority, Node left, Node right) {
        return new Node(name, left.mask | right.mask, priority, left, right);
    }

    private static void debug(String message) {
        if (DEBUG) System.out.println("[StructuredRouterV3] " + message);
    }

    /**
     * Falls back to a fixed label if the stack's toString throws.
     */
    private static String stackDesc(Object stack) {
        try { return String.valueOf(stack); } catch (Throwable ignored) { return "<stack>"; }
    }

    private static final class Node {
        final String name; final int mask; final int priority; final Node left; final Node right;
        Node(String name, int mask, int priority, Node left, Node right) { this.name = name; this.mask = mask; this.priority = priority; this.left = left; this.right = right; }
        /**
         * The range check keeps the shift within bits 0 to 30, so out-of-range categories are
         * never reported as contained.
         */
        boolean contains(int bit) { return bit >= 0 && bit < 31 && (mask & (1 << bit)) != 0; }
        boolean isLeaf() { return left == null || right == null; }
    }

    private static final class Cache {
        final int mode;
        /**
         * Initial bucket count; it is the divisor for proportional chest indices and the
         * chest-count threshold for rebuilding the cache.
         */
        int baseBucketCount;
        /**
         * Next id handed out for a new namespace bucket; in mode 2 it is set to the group count
         * and never advanced.
         */
        int nextBucketId;
        Set<String> liveKeys = new HashSet<>();
        final Map<Integer, Integer> categoryToBucket = new HashMap<>();
        final Map<String, Integer> namespaceToBucket = new HashMap<>();
        final Map<Integer, Integer> bucketNamespaceCounts = new HashMap<>();
        /**
         * Bucket id to home chest keys in the order they were added; firstAcceptingHome tries them
         * in that order.
         */
        final Map<Integer, List<String>> bucketHomes = new HashMap<>();
        /**
         * Reverse of bucketHomes, chest key to owning bucket; any chest without an entry counts as
         * free for the choosers.
         */
        final Map<String, Integer> keyOwner = new HashMap<>();
        Cache(int mode) { this.mode = mode; }
    }
}
