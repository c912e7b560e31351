/*
 * Chooses which container reference a stack should be routed to so each item namespace gets a home
 * container, keeping a namespace-to-key map in the state's modHomes field. The state, the refs and
 * the container helpers are all reached by reflection: refs expose key and container fields, and
 * size, slot, emptiness and acceptance checks call RebalanceRouter's static methods, cached in
 * volatile fields after first lookup. A stack's namespace is found by trying the registry key,
 * then the description id, then the class's package, and is cached per item object. Errors produce
 * a null route or the minecraft namespace rather than propagating.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class ModRoutingFix {

    /**
     * Weak keys let item objects be collected; the synchronized wrapper serialises single get and
     * put calls, though two threads may compute and store the same namespace.
     */
    private static final Map<Object, String> NS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keys of messages already printed; the set only grows, so each key's message appears at most
     * once while the class is loaded.
     */
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());

    /**
     * RebalanceRouter helpers found by name and parameter count on first use; a race between
     * threads only repeats the lookup.
     */
    private static volatile Method CAN_ACCEPT;
    private static volatile Method CONTAINER_EMPTY;
    private static volatile Method CONTAINER_SIZE;
    private static volatile Method CONTAINER_GET;
    private static volatile Method STACK_EMPTY;

    private ModRoutingFix() {}

    /**
     * Order of preference: the namespace's home, then an unreserved container already holding only
     * that namespace, as overflow if a home exists and else adopted as the home, and finally
     * an empty unreserved container, which becomes the home if none was set.
     */
    public static Object destinationForMod(Object state, Object stack, List<?> refs) {
        try {
            // Any null or empty input means no destination.
            if (state == null || stack == null || refs == null || refs.isEmpty()) return null;

            String mod = resolveNamespace(stack);
            if (mod == null || mod.isBlank()) mod = "minecraft";

            // Homes adopted below are put straight into this map, so they persist in the state
            // across calls; a missing or null field throws and is caught as a route error.
            Map<String, String> homes = (Map<String, String>) field(state, "modHomes").get(state);

            String homeKey = homes.get(mod);
            // findRef returns null both when no home is recorded and when the recorded key is not
            // among refs; in the second case homeKey stays set, so no new home is adopted and only
            // overflow containers can be chosen.
            Object home = findRef(refs, homeKey);
            if (home != null && canAccept(refContainer(home), stack)) return home;

            // Containers already assigned as home of some namespace are never used for others.
            Set<String> reserved = new HashSet<>(homes.values());

            for (Object ref : refs) {
                // The home is skipped here because it was already tried and rejected by canAccept.
                // With no home yet, this pass is skipped so the adoption pass below records one.
                if (homeKey == null || ref == null || ref == home) continue;
                String key = refKey(ref);
                if (reserved.contains(key)) continue;

                Object container = refContainer(ref);
                // containsOnlyNamespace is false for an empty container, so this pass only reuses
                // containers already holding items.
                if (containsOnlyNamespace(container, mod)
                    && canAccept(container, stack)) {
                    logOnce("overflow-reuse:" + mod + ":" + key,
                        "[CGSS] MOD-OVERFLOW-REUSE ns=" + mod + " -> " + key);
                    return ref;
                }
            }

            // With no home for the namespace, the first such container is adopted as its home.
            if (homeKey == null) {
                // First unreserved container holding only this namespace becomes the home, in refs
                // order.
                for (Object ref : refs) {
                    if (ref == null) continue;
                    String key = refKey(ref);
                    if (reserved.contains(key)) continue;

                    Object container = refContainer(ref);
                    if (containsOnlyNamespace(container, mod)
                        && canAccept(container, stack)) {
                        homes.put(mod, key);
                        logOnce("home-existing:" + mod + ":" + key,
                            "[CGSS] MOD-HOME ns=" + mod + " -> " + key);
                        return ref;
                    }
                }
            }

            // Last resort is an empty unreserved container. Example: namespace create with full
            // home A, refs A, B (holding other namespaces only) and C (empty): B fails
            // containsOnlyNamespace, and C is returned as overflow with the home left at A.
            for (Object ref : refs) {
                if (ref == null) continue;
                String key = refKey(ref);
                if (reserved.contains(key)) continue;

                Object container = refContainer(ref);
                if (containerEmpty(container) && canAccept(container, stack)) {
                    if (homeKey == null) {
                        homes.put(mod, key);
                        logOnce("home-new:" + mod + ":" + key,
                            "[CGSS] MOD-HOME ns=" + mod + " -> " + key);
                        return ref;
                    }

                    logOnce("overflow-new:" + mod + ":" + key,
                        "[CGSS] MOD-OVERFLOW ns=" + mod + " primary=" + homeKey + " -> " + key);
                    return ref;
                }
            }

            return null;
        } catch (Throwable t) {
            // Keyed by exception class, so each distinct exception type is printed once however
            // often it recurs.
            logOnce("route-error:" + t.getClass().getName(),
                "[CGSS] MOD-ROUTE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Lower-casing uses Locale.ROOT so the result does not depend on the default locale; a null
     * item or any thrown error returns minecraft without caching it.
     */
    public static String resolveNamespace(Object stack) {
        try {
            Object item = stackItem(stack);
            if (item == null) return "minecraft";

            String cached = NS_CACHE.get(item);
            if (cached != null) return cached;

            // Each step runs only if the previous gave null; a blank result from packageNamespace
            // is caught by the final check.
            String ns = registryNamespace(item);
            if (ns == null) ns = descriptionNamespace(item);
            if (ns == null) ns = packageNamespace(item);
            if (ns == null || ns.isBlank()) ns = "minecraft";

            ns = ns.toLowerCase(Locale.ROOT);
            NS_CACHE.put(item, ns);
            return ns;
        } catch (Throwable t) {
            return "minecraft";
        }
    }

    private static Object stackItem(Object stack) throws Exception {
        if (stack == null) return null;

        // Tries a no-arg getItem or m_41720_ first; a null result falls through to the scan below.
        Method direct = findNamedNoArg(stack.getClass(), "getItem", "m_41720_");
        if (direct != null) {
            direct.setAccessible(true);
            Object out = direct.invoke(stack);
            if (out != null) return out;
        }

        // Fallback takes the first non-null result from any no-arg method whose return type name
        // ends in .Item, in allMethods order, so subclass methods come first.
        for (Method method : allMethods(stack.getClass())) {
            if (method.getParameterCount() != 0) continue;
            String returnName = method.getReturnType().getName();
            if (!returnName.equals("net.minecraft.world.item.Item") && !returnName.endsWith(".Item")) continue;
            try {
                method.setAccessible(true);
                Object out = method.invoke(stack);
                if (out != null) return out;
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Tries the Forge ITEMS registry, then the built-in ITEM registry, then every public static
     * field of the built-in registries class, returning the first namespace any of them yields;
     * the classes are looked up through the item's class loader.
     */
    private static String registryNamespace(Object item) {
        ClassLoader loader = item.getClass().getClassLoader();

        try {
            Class<?> forge = Class.forName("net.minecraftforge.registries.ForgeRegistries", false, loader);
            Object registry = forge.getField("ITEMS").get(null);
            String ns = namespaceFromId(registryKey(registry, item));
            if (ns != null) return ns;
        } catch (Throwable ignored) {
        }

        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false, loader);
            try {
                String ns = namespaceFromId(registryKey(builtIn.getField("ITEM").get(null), item));
                if (ns != null) return ns;
            } catch (Throwable ignored) {
            }

            for (Field field : builtIn.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                try {
                    String ns = namespaceFromId(registryKey(field.get(null), item));
                    if (ns != null) return ns;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Picks a one-argument getKey or m_7981_ that can take the item, stopping at the first whose
     * return type name ends in ResourceLocation and otherwise keeping the first compatible one
     * found.
     */
    private static Object registryKey(Object registry, Object item) {
        if (registry == null || item == null) return null;

        Method best = null;

        for (Method method : allMethods(registry.getClass())) {
            if (method.getParameterCount() != 1) continue;

            String name = method.getName();
            if (!name.equals("getKey") && !name.equals("m_7981_")) continue;

            Class<?> param = method.getParameterTypes()[0];
            // Accepting an Object parameter covers generic methods whose parameter type is erased
            // to Object.
            if (param == Object.class || param.isInstance(item) || param.isAssignableFrom(item.getClass())) {
                if (method.getReturnType().getName().endsWith("ResourceLocation")) {
                    best = method;
                    break;
                }
                if (best == null) best = method;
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
     * Prefers a no-arg getNamespace or m_135827_; if absent, failing or blank, it takes the text
     * before the first colon, e.g. create:wrench gives create, while no colon or a leading colon
     * gives null.
     */
    private static String namespaceFromId(Object id) {
        if (id == null) return null;

        try {
            Method ns = findNamedNoArg(id.getClass(), "getNamespace", "m_135827_");
            if (ns != null) {
                ns.setAccessible(true);
                Object out = ns.invoke(id);
                if (out != null && !String.valueOf(out).isBlank()) return String.valueOf(out);
            }
        } catch (Throwable ignored) {
        }

        String text = String.valueOf(id);
        int colon = text.indexOf(':');
        if (colon > 0) return text.substring(0, colon);
        return null;
    }

    private static String descriptionNamespace(Object item) {
        try {
            Method description = findNamedNoArg(item.getClass(), "getDescriptionId", "m_5524_");
            if (description == null) return null;

            description.setAccessible(true);
            Object out = description.invoke(item);
            if (out == null) return null;

            // Description ids look like "item.<namespace>.<path>".
            String[] parts = String.valueOf(out).split("\\.");
            // Example: item.create.wrench gives create; an id with fewer than three dot-separated
            // parts gives null.
            if (parts.length >= 3 && !parts[1].isBlank()) return parts[1];
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Guesses from the top-level package: net.minecraft classes give minecraft, generic roots
     * java, javax, net, com and org give null, and a class foo.items.Wand gives foo.
     */
    private static String packageNamespace(Object item) {
        String name = item.getClass().getName().toLowerCase(Locale.ROOT);
        if (name.startsWith("net.minecraft.")) return "minecraft";

        String[] parts = name.split("\\.");
        if (parts.length >= 2) {
            String root = parts[0];
            if (!root.equals("java")
                && !root.equals("javax")
                && !root.equals("net")
                && !root.equals("com")
                && !root.equals("org")) {
                return root;
            }
        }

        return null;
    }

    /**
     * True only when at least one slot is non-empty and every non-empty slot resolves to mod.
     */
    private static boolean containsOnlyNamespace(Object container, String mod) throws Exception {
        int size = containerSize(container);
        boolean any = false;

        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack == null || stackEmpty(stack)) continue;

            any = true;
            if (!Objects.equals(mod, resolveNamespace(stack))) return false;
        }

        return any;
    }

    /**
     * Matches by the string form of each ref's key; a null key never matches.
     */
    private static Object findRef(List<?> refs, String key) throws Exception {
        if (key == null) return null;

        for (Object ref : refs) {
            if (ref != null && Objects.equals(key, refKey(ref))) return ref;
        }

        return null;
    }

    /**
     * The key field is read reflectively and stringified, so keys of any type compare by their
     * text.
     */
    private static String refKey(Object ref) throws Exception {
        Object key = field(ref, "key").get(ref);
        return key == null ? null : String.valueOf(key);
    }

    private static Object refContainer(Object ref) throws Exception {
        return field(ref, "container").get(ref);
    }

    private static boolean canAccept(Object container, Object stack) throws Exception {
        Method method = CAN_ACCEPT;
        if (method == null) {
            method = routerMethod("canAccept", 2);
            CAN_ACCEPT = method;
        }

        // Only an actual Boolean.TRUE counts as accepting; the same rule applies to the emptiness
        // checks below.
        return Boolean.TRUE.equals(method.invoke(null, container, stack));
    }

    private static boolean containerEmpty(Object container) throws Exception {
        Method method = CONTAINER_EMPTY;
        if (method == null) {
            method = routerMethod("containerEmpty", 1);
            CONTAINER_EMPTY = method;
        }

        return Boolean.TRUE.equals(method.invoke(null, container));
    }

    private static int containerSize(Object container) throws Exception {
        Method method = CONTAINER_SIZE;
        if (method == null) {
            method = routerMethod("containerSize", 1);
            CONTAINER_SIZE = method;
        }

        return ((Number) method.invoke(null, container)).intValue();
    }

    private static Object containerGet(Object container, int slot) throws Exception {
        Method method = CONTAINER_GET;
        if (method == null) {
            method = routerMethod("containerGet", 2);
            CONTAINER_GET = method;
        }

        return method.invoke(null, container, slot);
    }

    private static boolean stackEmpty(Object stack) throws Exception {
        Method method = STACK_EMPTY;
        if (method == null) {
            method = routerMethod("stackEmpty", 1);
            STACK_EMPTY = method;
        }

        return Boolean.TRUE.equals(method.invoke(null, stack));
    }

    /**
     * RebalanceRouter is loaded by name through this class's loader; the first declared method
     * with that name and parameter count is returned, in getDeclaredMethods order, which Java
     * leaves unspecified.
     */
    private static Method routerMethod(String name, int parameters) throws Exception {
        Class<?> type = Class.forName(
            "com.example.coppergolemsmartsorter.RebalanceRouter",
            false,
            ModRoutingFix.class.getClassLoader());

        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                method.setAccessible(true);
                return method;
            }
        }

        throw new NoSuchMethodException(name);
    }

    /**
     * Walks superclasses from the owner's runtime class so inherited fields are found.
     */
    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();

        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
    }

    /**
     * Searches the class, then each superclass, returning the first no-arg declared method whose
     * name is in names; interfaces are not searched.
     */
    private static Method findNamedNoArg(Class<?> type, String... names) {
        Class<?> current = type;

        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != 0) continue;
                for (String name : names) {
                    if (method.getName().equals(name)) return method;
                }
            }

            current = current.getSuperclass();
        }

        return null;
    }

    /**
     * Collects declared methods from the class up through its superclasses, subclass first;
     * interfaces are not walked.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Class<?> current = type;

        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                // Name plus parameter types identifies a signature, so an overridden method keeps
                // only its most-derived version.
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (seen.add(signature)) out.add(method);
            }

            current = current.getSuperclass();
        }

        return out;
    }

    private static void logOnce(String key, String message) {
        if (LOGGED.add(key)) System.out.println(message);
    }
}
