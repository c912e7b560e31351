/*
 * Assigns an inventory item one of 25 integer category codes by combining tag ids gathered by
 * reflection with the simple class names of the item's stack and, for block items, its block.
 * classify resolves the stack through SorterModeManager's stackItem method. It then collects
 * lowercase tag ids from zero-argument Stream methods on the item and on a Holder found on the
 * stack. Finally it runs a fixed chain of checks where the first match wins. Any throwable along
 * the way yields MISC. The two Method handles are resolved during static initialization, so a
 * missing manager method makes the class fail to load.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/** Assigns an item to a sorting category from its tags and class hierarchy. */
public final class StrictCategoryClassifier {
    private StrictCategoryClassifier() {}

    /**
     * Check order decides overlaps. An item tagged both forge:ingots/iron and tools returns INGOTS
     * because the resource checks run first. A null item or a null stack returns MISC before any
     * reflection on tags.
     */
    public static int classify(Object inventoryItem) {
        if (inventoryItem == null) return MISC;
        try {
            Object stack = M_STACK_ITEM.invoke(null, inventoryItem);
            if (stack == null) return MISC;
            String hierarchy = hierarchyNames(stack.getClass());
            Set<String> tags = collectTagIds(inventoryItem, stack);

            // Resource tags are checked before the item hierarchy.
            if (hasTagFamily(tags, "ores")) return ORES;
            // Coal is matched only as the exact id minecraft:coals or its children. The family
            // checks around it accept any namespace.
            if (hasTagFamily(tags, "raw_materials") || hasExactOrChild(tags, "minecraft:coals")) return RAW;
            // For example, the tag forge:ingots/copper has the path ingots/copper, which starts
            // with ingots/, so the item is INGOTS.
            if (hasTagFamily(tags, "ingots") || hasTagFamily(tags, "nuggets") || hasTagFamily(tags, "metals")) return INGOTS;
            if (hasTagFamily(tags, "gems")) return GEMS;

            // Vanilla item roles.
            if (type(hierarchy, "PotionItem", "SplashPotionItem", "LingeringPotionItem")) return POTIONS;
            // tagAny also matches a trailing path segment, so a tag such as c:enchantable/armor
            // counts as armor here.
            if (type(hierarchy, "ArmorItem", "ShieldItem", "ElytraItem") || tagAny(tags, "trimmable_armor", "armors", "armor")) return ARMOR;
            if (type(hierarchy, "BowItem", "CrossbowItem", "TridentItem") || tagAny(tags, "bows", "crossbows", "ranged_weapons")) return RANGED;
            if (type(hierarchy, "SwordItem") || tagAny(tags, "swords", "weapons")) return WEAPONS;
            if (type(hierarchy, "PickaxeItem", "AxeItem", "ShovelItem", "HoeItem", "ShearsItem", "DiggerItem") || tagAny(tags, "pickaxes", "axes", "shovels", "hoes", "tools")) return TOOLS;
            // Boolean.TRUE.equals treats a null or non-Boolean result from isFoodItem as not food.
            if (Boolean.TRUE.equals(M_IS_FOOD.invoke(null, inventoryItem)) || tagAny(tags, "foods", "food")) return FOOD;
            if (type(hierarchy, "EnchantedBookItem", "WritableBookItem", "WrittenBookItem", "KnowledgeBookItem", "BookItem") || tagAny(tags, "books", "enchanting")) return BOOKS;
            // Fluid containers are routed by their container type or bucket tags.
            if (type(hierarchy, "BucketItem", "MobBucketItem", "SolidBucketItem") || tagAny(tags, "buckets", "fluid_containers")) return FLUIDS;
            if (type(hierarchy, "BoatItem", "MinecartItem", "SaddleItem") || tagAny(tags, "boats", "minecarts", "transportation")) return TRANSPORT;
            if (tagAny(tags, "magic", "magical", "spells", "spell_items", "mana", "runes")) return MAGIC;
            if (tagAny(tags, "brewing_ingredients", "brewing", "potion_ingredients")) return BREWING;

            if (tagAny(tags, "crops", "seeds", "saplings", "leaves", "flowers", "small_flowers", "tall_flowers", "plants")) return PLANTS;
            if (tagAny(tags, "mob_drops", "bones", "feathers", "leather", "ender_pearls", "slimeballs", "gunpowder", "string")
                    || hasExactOrChild(tags, "forge:rods/blaze") || hasExactOrChild(tags, "c:rods/blaze")) return MOB_DROPS;

            // Block-based checks come only after every tag-only role check. A non-block item gives
            // a null block and an empty blockHierarchy, which no type check can match.
            Object block = extractBlock(stack, hierarchy);
            String blockHierarchy = block == null ? "" : hierarchyNames(block.getClass());
            if (tagAny(tags, "chests", "barrels", "shulker_boxes")
                    || type(blockHierarchy, "ChestBlock", "BarrelBlock", "ShulkerBoxBlock")) return STORAGE;
            // Redstone tags or common redstone component blocks.
            if (tagAny(tags, "redstone", "redstone_dusts", "redstone_components")
                    || type(blockHierarchy, "RedStoneWireBlock", "RedstoneTorchBlock", "RepeaterBlock", "ComparatorBlock", "PistonBaseBlock", "ObserverBlock", "LeverBlock", "ButtonBlock", "PressurePlateBlock", "DaylightDetectorBlock")) return REDSTONE;
            // Both log tags are listed because hasExactOrChild would not match
            // minecraft:logs_that_burn from minecraft:logs.
            if (hasExactOrChild(tags, "minecraft:logs") || hasExactOrChild(tags, "minecraft:logs_that_burn")
                    || hasExactOrChild(tags, "minecraft:planks") || tagAny(tags, "wood", "wooden")) return WOOD;
            if (hasExactOrChild(tags, "minecraft:stone_crafting_materials")
                    || hasExactOrChild(tags, "minecraft:stone_tool_materials") || tagAny(tags, "stone", "cobblestone")) return STONE;
            if (tagAny(tags, "wool", "wool_carpets", "candles", "banners", "beds", "decorative")
                    || type(blockHierarchy, "FlowerBlock", "CarpetBlock", "BannerBlock", "BedBlock", "CandleBlock", "SkullBlock", "SignBlock", "HangingSignBlock", "DecoratedPotBlock")) return DECORATIVE;
            if (tagAny(tags, "building_blocks", "building")
                    || type(blockHierarchy, "StairBlock", "SlabBlock", "WallBlock", "FenceBlock", "FenceGateBlock", "DoorBlock", "TrapDoorBlock", "GlassBlock", "IronBarsBlock")) return BUILDING;
            // This is a substring test, so any class whose name contains BlockItem ends up in
            // BLOCKS when no earlier check matched.
            return hierarchy.toLowerCase(Locale.ROOT).contains("blockitem") ? BLOCKS : MISC;
        } catch (Throwable ignored) {
            return MISC;
        }
    }

    /**
     * The hierarchy string has a space before and after every name, so wrapping each name in
     * spaces forces a whole-name match. For example, AxeItem does not match " pickaxeitem ". The
     * comparison ignores case.
     */
    private static boolean type(String hierarchy, String... names) {
        String h = hierarchy.toLowerCase(Locale.ROOT);
        for (String n : names) if (h.contains((" " + n + " ").toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /**
     * Walks breadth-first through superclasses and interfaces, and the seen set stops a shared
     * interface from being listed twice. For class A extends B implements I, the result is " A B I
     * Object ".
     */
    private static String hierarchyNames(Class<?> start) {
        StringBuilder out = new StringBuilder(" ");
        Set<Class<?>> seen = new HashSet<>();
        ArrayDeque<Class<?>> q = new ArrayDeque<>();
        if (start != null) q.add(start);
        while (!q.isEmpty()) {
            Class<?> c = q.removeFirst();
            if (c == null || !seen.add(c)) continue;
            out.append(c.getSimpleName()).append(' ');
            if (c.getSuperclass() != null) q.addLast(c.getSuperclass());
            for (Class<?> i : c.getInterfaces()) q.addLast(i);
        }
        return out.toString();
    }

    /**
     * Returns null unless the stack's hierarchy names a BlockItem. Among several candidate
     * accessors the first non-null result wins, and getDeclaredMethods returns methods in no
     * particular order.
     */
    private static Object extractBlock(Object stack, String hierarchy) {
        if (!hierarchy.toLowerCase(Locale.ROOT).contains("blockitem")) return null;
        // First prefer no-argument accessors whose return type is Block.
        for (Method m : allMethods(stack.getClass())) {
            if (m.getParameterCount() != 0 || m.getReturnType() == void.class) continue;
            String rt = m.getReturnType().getName();
            // Any class simply named Block passes this test through the .Block suffix, not only
            // the listed one.
            if (!rt.equals("net.minecraft.world.level.block.Block") && !rt.endsWith(".Block")) continue;
            try { m.setAccessible(true); Object b = m.invoke(stack); if (b != null) return b; } catch (Throwable ignored) {}
        }
        // Fallback: any no-argument accessor with a reference return type, trusted only if the
        // returned object has Block in its hierarchy.
        for (Method m : allMethods(stack.getClass())) {
            if (m.getParameterCount() != 0 || m.getReturnType().isPrimitive()) continue;
            try {
                m.setAccessible(true);
                Object v = m.invoke(stack);
                // The spaced " block " test requires a class simply named Block somewhere in the
                // returned object's superclass or interface chain.
                if (v != null && hierarchyNames(v.getClass()).toLowerCase(Locale.ROOT).contains(" block ")) return v;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * The item's own tag streams are read before the holder's. LinkedHashSet keeps that order and
     * drops duplicate ids.
     */
    private static Set<String> collectTagIds(Object inventoryItem, Object stack) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        collectStreams(inventoryItem, tags);
        Object holder = findHolder(stack);
        if (holder != null) collectStreams(holder, tags);
        return tags;
    }

    /**
     * Takes the first zero-argument method whose return type name contains Holder and that returns
     * non-null. Failing calls are skipped.
     */
    private static Object findHolder(Object stack) {
        for (Method m : allMethods(stack.getClass())) {
            if (m.getParameterCount() != 0) continue;
            if (!m.getReturnType().getName().contains("Holder")) continue;
            try { m.setAccessible(true); Object h = m.invoke(stack); if (h != null) return h; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Each zero-argument Stream method on the target is invoked, drained and closed by
     * try-with-resources. A failure in one method skips only that method, so ids already added
     * stay in the set.
     */
    private static void collectStreams(Object target, Set<String> out) {
        if (target == null) return;
        for (Method m : allMethods(target.getClass())) {
            if (m.getParameterCount() != 0 || !Stream.class.isAssignableFrom(m.getReturnType())) continue;
            try {
                m.setAccessible(true);
                Object v = m.invoke(target);
                if (!(v instanceof Stream<?> s)) continue;
                try (Stream<?> ss = s) {
                    ss.forEach(e -> { String id = tagId(e); if (id != null) out.add(id.toLowerCase(Locale.ROOT)); });
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Prefers a zero-argument accessor returning a ResourceLocation. Otherwise it parses toString,
     * so "TagKey[minecraft:item / minecraft:logs]" yields minecraft:logs. The end > slash + 3
     * check rejects an empty id.
     */
    private static String tagId(Object entry) {
        if (entry == null) return null;
        for (Method m : allMethods(entry.getClass())) {
            if (m.getParameterCount() != 0 || !m.getReturnType().getName().endsWith("ResourceLocation")) continue;
            try { m.setAccessible(true); Object id = m.invoke(entry); if (id != null) return String.valueOf(id); } catch (Throwable ignored) {}
        }
        String s = String.valueOf(entry);
        int slash = s.indexOf(" / "), end = s.lastIndexOf(']');
        return slash >= 0 && end > slash + 3 ? s.substring(slash + 3, end).trim() : null;
    }

    /**
     * Compares only the path after the first colon. So c:ores/iron matches the family ores, while
     * c:deepslate_ores does not.
     */
    private static boolean hasTagFamily(Set<String> tags, String family) {
        for (String t : tags) {
            String path = t.indexOf(':') >= 0 ? t.substring(t.indexOf(':') + 1) : t;
            if (path.equals(family) || path.startsWith(family + "/")) return true;
        }
        return false;
    }

    /**
     * The namespace is kept. minecraft:logs matches minecraft:logs and minecraft:logs/x but not
     * c:logs.
     */
    private static boolean hasExactOrChild(Set<String> tags, String tagId) {
        String lower = tagId.toLowerCase(Locale.ROOT);
        for (String t : tags) if (t.equals(lower) || t.startsWith(lower + "/")) return true;
        return false;
    }

    /**
     * A pattern matches the whole path or its first, last or any middle segment. For example,
     * c:tools/mining/pickaxes matches tools, mining and pickaxes. Tags are already lowercase from
     * collectStreams.
     */
    private static boolean tagAny(Set<String> tags, String... patterns) {
        for (String t : tags) {
            String path = t.indexOf(':') >= 0 ? t.substring(t.indexOf(':') + 1) : t;
            for (String p : patterns) {
                String lp = p.toLowerCase(Locale.ROOT);
                if (path.equals(lp) || path.startsWith(lp + "/") || path.endsWith("/" + lp) || path.contains("/" + lp + "/")) return true;
            }
        }
        return false;
    }

    /**
     * Looks up a declared method on SorterModeManager. Any failure becomes
     * ExceptionInInitializerError, so the class cannot initialize.
     */
    private static Method method(String name, Class<?>... params) {
        try { Method m = MANAGER.getDeclaredMethod(name, params); m.setAccessible(true); return m; }
        catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /**
     * Walks only the superclass chain, subclass first, and never interfaces. The
     * name-plus-parameter key keeps the most-derived override of each method.
     */
    private static List<Method> allMethods(Class<?> start) {
        ArrayList<Method> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) out.add(m);
        }
        return out;
    }

    /**
     * This field must stay above the Method fields. method() reads it during static
     * initialization, and a null value would end in ExceptionInInitializerError.
     */
    private static final Class<?> MANAGER = SorterModeManager.class;
    private static final Method M_STACK_ITEM = method("stackItem", Object.class);
    private static final Method M_IS_FOOD = method("isFoodItem", Object.class);

    /**
     * These are the values classify returns. MISC also covers null input, failures and unmatched
     * non-block items.
     */
    private static final int BLOCKS = 0, BUILDING = 1, DECORATIVE = 2, WOOD = 3, STONE = 4, ORES = 5, RAW = 6,
            INGOTS = 7, GEMS = 8, TOOLS = 9, WEAPONS = 10, RANGED = 11, ARMOR = 12, FOOD = 13, PLANTS = 14,
            MOB_DROPS = 15, REDSTONE = 16, STORAGE = 17, TRANSPORT = 18, BREWING = 19, POTIONS = 20,
            BOOKS = 21, MAGIC = 22, FLUIDS = 23, MISC = 24;
}
