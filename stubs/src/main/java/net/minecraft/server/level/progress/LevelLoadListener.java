// Stand-in for the game server's LevelLoadListener: a type only.
package net.minecraft.server.level.progress;

public interface LevelLoadListener {
}
