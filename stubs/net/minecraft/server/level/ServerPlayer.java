// Stand-in for Minecraft 1.20.1's ServerPlayer (net.minecraft.server.level): the server-side player, which keeps the
// last action-bar text it was shown.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private String actionBarText;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    /** displayClientMessage */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Chat messages (actionBar false) are dropped here, where Minecraft's ServerPlayer sends
        // both kinds to the client.
        if (actionBar) {
            actionBarText = message.getString();
        }
    }

    public String actionBarText() {
        return actionBarText;
    }
}
