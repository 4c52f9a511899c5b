// Stand-in for the game server's WorldStem: a type only.
package net.minecraft.server;

public interface WorldStem {
}
