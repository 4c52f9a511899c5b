// Stand-in for the game server's Services: a type only.
package net.minecraft.server;

public interface Services {
}
