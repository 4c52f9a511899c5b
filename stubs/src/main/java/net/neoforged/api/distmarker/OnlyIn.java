// Stand-in for the NeoForge loader's side annotation.
package net.neoforged.api.distmarker;

public @interface OnlyIn {
    Dist value();
}
