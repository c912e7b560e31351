// Stand-in for Minecraft 1.20.1's Player (net.minecraft.world.entity.player); a plain Player is a client-side one.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    public Player(Level level) {
        super(level);
    }

    /** displayClientMessage: true shows the message on the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
