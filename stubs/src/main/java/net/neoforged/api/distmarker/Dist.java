// Stand-in for the NeoForge loader's sides.
package net.neoforged.api.distmarker;

public enum Dist {
    DEDICATED_SERVER
}
