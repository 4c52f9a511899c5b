// Stand-in for the game server's GameRules: a type only.
package net.minecraft.world.level.gamerules;

public interface GameRules {
}
