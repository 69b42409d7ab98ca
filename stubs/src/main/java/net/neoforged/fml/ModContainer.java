// Stand-in for NeoForge FML: a loaded mod: its id and version, its configs and its extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final ModInfo modInfo;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new HashMap<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public record ModInfo(String getVersion) {}

    /** Host side: the container of a mod being loaded; it joins the {@link ModList}. */
    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.modInfo = new ModInfo(version);
        ModList.get().add(this);
    }

    public String getModId() { return modId; }

    public ModInfo getModInfo() { return modInfo; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
        spec.acceptConfig();
    }

    public Optional<ModConfigSpec> getConfig(ModConfig.Type type) { return Optional.ofNullable(configs.get(type)); }

    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensionPoints.put(point, extension); }

    public <T> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable(point.cast(extensionPoints.get(point))); }
}
