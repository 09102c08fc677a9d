// Stand-in for Minecraft's CompoundTag: named string and compound entries, written as SNBT and
// compared by content.
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class CompoundTag {
    private final Map<String, Object> entries = new TreeMap<>();

    public void m_128359_(String key, String value) {
        entries.put(key, value);
    }

    public void put(String key, CompoundTag value) {
        entries.put(key, value);
    }

    public boolean m_128441_(String key) {
        return entries.containsKey(key);
    }

    public String getString(String key) {
        return entries.get(key) instanceof String value ? value : "";
    }

    public CompoundTag getCompound(String key) {
        // A missing or non-compound key gives null here, whereas the game's getCompound returns a
        // new empty tag.
        return entries.get(key) instanceof CompoundTag value ? value : null;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        entries.forEach((key, value) -> copy.entries.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    @Override
    public String toString() {
        return entries.entrySet().stream()
                .map(entry -> quoteIfNeeded(entry.getKey()) + ":" + (entry.getValue() instanceof String value ? quote(value) : entry.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String quoteIfNeeded(String key) {
        return key.matches("[A-Za-z0-9._+-]+") ? key : quote(key);
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
