package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The mod at work in the stand-in host: a player shift + right-clicks a copper golem into Category
 * Sorter, and the golem sorts a copper chest of mixed items. Run with: mvn -q test-compile exec:java@example
 */
public final class SorterExample {
    private SorterExample() {}

    public static void main(String[] args) {
        // The host's part: the level, its containers and the golem; HostWorld constructs the mod as Forge does.
        HostWorld world = new HostWorld();
        // Insertion order keeps the containers listed the same way in both Before and After.
        Map<String, Container> containers = new LinkedHashMap<>();
        // This is the same layout as the category test, with a barrel at (9, 0) in place of one
        // chest.
        containers.put("copper chest at (0, 4)", world.copperChest(0, 4, new ItemStack(Items.STONE, 10),
                new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.BREAD, 6), new ItemStack(Items.DIRT, 4)));
        containers.put("chest at (3, 0)", world.chest(3, 0, new ItemStack(Items.STONE, 20),
                new ItemStack(Items.IRON_INGOT, 3)));
        containers.put("chest at (6, 0)", world.chest(6, 0));
        containers.put("chest at (-3, 0)", world.chest(-3, 0));
        containers.put("chest at (-6, 0)", world.chest(-6, 0));
        containers.put("barrel at (9, 0)", world.barrel(9, 0));
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        print("Before:", containers);

        // Each click moves one mode on from NORMAL (0), so CATEGORY's value is also the number of
        // clicks needed.
        for (int click = 0; click < SorterModeManager.CATEGORY; click++) {
            world.player.interactOn(golem, InteractionHand.MAIN_HAND);
            System.out.println("Action bar: " + world.player.actionBarText());
        }
        // This throws an assertion error if the golem never goes idle.
        HostWorld.tickUntilIdle(golem);
        print("After:", containers);
    }

    private static void print(String title, Map<String, Container> containers) {
        System.out.println(title);
        containers.forEach((name, container) -> System.out.println("  " + name + ": " + HostWorld.contents(container)));
    }
}
