// Stand-in for the game server's ServerInterface: a type only.
package net.minecraft.server;

public interface ServerInterface {
}
