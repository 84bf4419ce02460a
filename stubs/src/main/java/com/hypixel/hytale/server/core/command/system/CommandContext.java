// Stand-in for the game server: the context of a command run, which answers the player who typed it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class CommandContext {
    private final PlayerRef sender;

    public CommandContext(PlayerRef sender) {
        this.sender = sender;
    }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
