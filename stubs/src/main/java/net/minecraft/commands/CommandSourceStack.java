// Stand-in for Minecraft's CommandSourceStack: the player who runs a command.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        // Unlike Minecraft, which uses a translated message here, this error text is fixed
        // English.
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
}
