/*
 * Puts a container's pickup stack into a mob's main hand when the mob's sorter mode is at least
 * CATEGORY. It asks RebalanceRouter for a planned stack first and falls back to
 * ExactPickupResolver.take. When neither yields a stack, it discards the plan and stops targeting.
 * Only null arguments or a lower mode return false, and every other path, failures included,
 * returns true.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

/** Takes the exact planned stack from a container into the mob's main hand. */
public final class StructuredExactPickupController {
    private StructuredExactPickupController() {}

    public static boolean handle(Object worker, PathfinderMob mob, Container bin) {
        if (worker == null || mob == null || bin == null || SorterModeManager.getMode(mob) < SorterModeManager.CATEGORY) return false;
        try {
            ItemStack item = null;
            Object planned = RebalanceRouter.takePlannedPickupFor(mob, bin);
            // The planned stack is used only when it is an ItemStack for which m_41619_ returns
            // false. Otherwise the resolver is asked.
            if (planned instanceof ItemStack p && !p.m_41619_()) item = p;
            if (item == null) item = ExactPickupResolver.take(worker, mob, bin);
            if (item == null || item.m_41619_()) {
                ExactPickupResolver.discardPlan(worker, mob);
                // The worker's behaviour methods are optional here, and a missing or failing call
                // is ignored.
                try { invokeOneArg(worker, "stopTargetingCurrentTarget", mob); } catch (Throwable ignored) {}
                return true;
            }
            mob.m_8061_(EquipmentSlot.MAINHAND, item);
            mob.m_21508_(EquipmentSlot.MAINHAND);
            bin.m_6596_();
            try { invokeOneArg(worker, "clearMemoriesAfterMatchingTargetFound", mob); } catch (Throwable ignored) {}
            System.out.println("[CGSS] EXACT-MOB-PICK item=" + item);
            return true;
        } catch (Throwable ignored) {
            try {
                ExactPickupResolver.discardPlan(worker, mob);
                invokeOneArg(worker, "stopTargetingCurrentTarget", mob);
            } catch (Throwable ignoredToo) {}
            return true;
        }
    }

    /**
     * Searches from the runtime class upward for a declared one-parameter method with the given
     * name whose parameter accepts the argument's class. A null argument accepts the first name
     * match. Throws NoSuchMethodException when nothing matches.
     */
    private static void invokeOneArg(Object target, String name, Object arg) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
                Class<?> p = m.getParameterTypes()[0];
                if (arg == null || p.isAssignableFrom(arg.getClass())) { m.setAccessible(true); m.invoke(target, arg); return; }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
