// Stand-in for Minecraft's RegistryAccess: an opaque handle that recipes receive and pass on.
package net.minecraft.core;

public interface RegistryAccess {
}
