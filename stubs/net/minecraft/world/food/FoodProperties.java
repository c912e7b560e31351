// Stand-in for Minecraft 1.20.1's FoodProperties (net.minecraft.world.food): what makes an item food.
package net.minecraft.world.food;

public class FoodProperties {
}
