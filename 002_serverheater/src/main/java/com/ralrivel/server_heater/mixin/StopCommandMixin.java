/*
 * Extends the stop command with an optional statusCode argument from 0 to 255. The wrapped
 * executes call still registers the plain stop behaviour. The new child node stores the code on
 * the server through HeaterIntHolder and then runs that same command.
 */
package com.ralrivel.server_heater.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.ralrivel.server_heater.HeaterIntHolder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.StopCommand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StopCommand.class)
@OnlyIn(Dist.DEDICATED_SERVER)
public class StopCommandMixin {
    @WrapOperation(
            method = "register(Lcom/mojang/brigadier/CommandDispatcher;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/brigadier/builder/LiteralArgumentBuilder;executes(Lcom/mojang/brigadier/Command;)Lcom/mojang/brigadier/builder/ArgumentBuilder;")
    )
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> ArgumentBuilder<CommandSourceStack, T> heater$addStatusCodeArgument(LiteralArgumentBuilder<CommandSourceStack> instance, Command<CommandSourceStack> command, Operation<ArgumentBuilder<CommandSourceStack, T>> original){
        ArgumentBuilder<CommandSourceStack, T> argumentBuilder = original.call(instance, command);
        // IntegerArgumentType rejects values outside 0 to 255 before execution, so
        // heater_receiveInt's clamp never changes a value that comes from here.
        return argumentBuilder.then(Commands.argument("statusCode", IntegerArgumentType.integer(0, 255))
                .executes((ctx) -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    // A server that is not a HeaterIntHolder stops without recording a code.
                    if(server instanceof HeaterIntHolder holder){
                        holder.heater_receiveInt(IntegerArgumentType.getInteger(ctx, "statusCode"));
                    }
                    // Reuses the original stop command so both forms shut down the same way; the
                    // code is stored first so MainMixin sees it once the server thread ends.
                    return command.run(ctx);
                }));
    }
}
