/*
 * Extends the stop command with an optional status code argument between 0 and 255, which is
 * stored on the server before the usual stop runs.
 */
package com.ralrivel.server_heater.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.ralrivel.server_heater.HeaterIntHolder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.commands.StopCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StopCommand.class)
@Environment(EnvType.SERVER)
public class StopCommandMixin {
	@WrapOperation(method = "register", at = @At(value = "INVOKE", target = "Lcom/mojang/brigadier/builder/LiteralArgumentBuilder;executes(Lcom/mojang/brigadier/Command;)Lcom/mojang/brigadier/builder/ArgumentBuilder;"))
	private static <T extends ArgumentBuilder<CommandSourceStack, T>> ArgumentBuilder<CommandSourceStack, T> heater$addStatusCodeArgument(final LiteralArgumentBuilder<CommandSourceStack> instance, final Command<CommandSourceStack> command, final Operation<ArgumentBuilder<CommandSourceStack, T>> original) {
		// Keeps the plain /stop as built by the original call, then attaches the statusCode child
		// to it; brigadier rejects values outside 0 to 255 before the handler runs.
		final var argumentBuilder = original.call(instance, command);
		return argumentBuilder.then(
				Commands.argument("statusCode", IntegerArgumentType.integer(0, 255))
						.executes(ctx -> {
							final var server = ctx.getSource().getServer();
							// A server that doesn't implement HeaterIntHolder just stops without
							// storing the code; either way the original command runs, so /stop 7
							// stores 7 and then stops.
							if (server instanceof final HeaterIntHolder holder)
								holder.heater_receiveInt(IntegerArgumentType.getInteger(ctx, "statusCode"));
							return command.run(ctx);
						})
		);
	}
}
