// Stand-in for the host (Minecraft 26.1): offers packs each time the repository scans its sources.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
