// Stand-in for Minecraft 1.20.1's ResourceLocation (net.minecraft.resources): a namespaced id.
package net.minecraft.resources;

/**
 * There is no character check, where Minecraft's ResourceLocation throws on an invalid namespace
 * or path.
 */
public record ResourceLocation(String namespace, String path) {

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
