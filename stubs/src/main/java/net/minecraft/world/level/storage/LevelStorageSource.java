// Stand-in for the game server's LevelStorageSource: types only.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public interface LevelStorageAccess {
    }
}
