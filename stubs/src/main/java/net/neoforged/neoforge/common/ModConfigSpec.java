// Stand-in for NeoForge 26.1: a config spec whose values can be read once loaded, and set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

public final class ModConfigSpec {
    private final List<BooleanValue> values;
    private boolean loaded;

    private ModConfigSpec(List<BooleanValue> values) { this.values = values; }

    public boolean isLoaded() { return loaded; }

    /** Loads the values (here: their defaults); the mod container does it on registerConfig. */
    public void acceptConfig() {
        for (BooleanValue v : values) v.value = v.defaultValue;
        loaded = true;
    }

    public static final class Builder {
        private final List<BooleanValue> values = new ArrayList<>();

        public Builder comment(String... lines) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue v = new BooleanValue(path, defaultValue);
            values.add(v);
            return v;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static final class BooleanValue {
        private final String path;
        private final boolean defaultValue;
        private boolean value;

        private BooleanValue(String path, boolean defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public String getPath() { return path; }

        /**
         * Returns the value even before acceptConfig has run, unlike NeoForge, which throws
         * IllegalStateException while the config is unloaded.
         */
        public Boolean get() { return value; }

        public void set(Boolean v) { value = v; }
    }
}
