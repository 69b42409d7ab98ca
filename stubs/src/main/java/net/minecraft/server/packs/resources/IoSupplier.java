// Stand-in for the host (Minecraft 26.1): supplies something (a stream) that may fail with an I/O error.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
