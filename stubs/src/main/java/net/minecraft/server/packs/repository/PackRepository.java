// Stand-in for the game server's PackRepository: a type only.
package net.minecraft.server.packs.repository;

public interface PackRepository {
}
