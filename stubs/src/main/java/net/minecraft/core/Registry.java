// Stand-in for Minecraft's Registry: values under ids, looked up both ways; a defaulted registry
// answers an unknown id with its default value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ResourceLocation defaultId;

    /**
     * defaultId is null for a registry without a default.
     */
    public Registry(ResourceLocation defaultId) {
        this.defaultId = defaultId;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Already registered: " + id);
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public void unregister(ResourceLocation id) {
        T value = byId.remove(id);
        if (value != null) {
            byValue.remove(value);
        }
    }

    /**
     * An unregistered value gives null here even in a defaulted registry, whereas the game's
     * defaulted registry answers with its default id.
     */
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    public T m_7745_(ResourceLocation id) {
        T value = byId.get(id);
        return value == null && defaultId != null ? byId.get(defaultId) : value;
    }

    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }
}
