// Stand-in for Minecraft 1.20.1's Holder (net.minecraft.core): an item's built-in registry holder and its tags.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface Holder<T> {

    final class Reference<T> implements Holder<T> {
        private final List<TagKey<T>> tags;

        public Reference(List<TagKey<T>> tags) {
            this.tags = tags;
        }

        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }
    }
}
