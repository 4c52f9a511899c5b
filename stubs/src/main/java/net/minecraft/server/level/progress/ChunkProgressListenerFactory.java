// Stand-in for the game server's ChunkProgressListenerFactory: a type only.
package net.minecraft.server.level.progress;

public interface ChunkProgressListenerFactory {
}
