// Stand-in for Minecraft 1.20.1's Player (net.minecraft.world.entity.player); a plain Player is a client-side one.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class Player extends Entity {
    public Player(Level level) {
        super(level);
    }

    /** displayClientMessage: true shows the message on the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** Interacting with an entity posts Forge's EntityInteract first; a cancelled event gives its result. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        // An uncancelled event gives PASS here, where Minecraft's interactOn goes on to the
        // entity's own interaction.
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : InteractionResult.PASS;
    }
}
