// Stand-in for Minecraft's Container: an opaque inventory type named by Recipe's signatures.
package net.minecraft.world;

public interface Container {
}
