// Stand-in for the game server's stop command: halts the server.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class StopCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("stop").executes(context -> {
            context.getSource().getServer().halt(false);
            return 1;
        }));
    }
}
