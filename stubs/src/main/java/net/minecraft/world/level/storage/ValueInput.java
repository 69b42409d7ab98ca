// Stand-in for the host (Minecraft 26.1): reads an entity's saved values from JSON.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;

import java.util.Optional;

public final class ValueInput {
    private final JsonObject json;

    public ValueInput(JsonObject json) { this.json = json; }

    /**
     * A value of the wrong kind throws here, from Gson. The game's reader returns the default
     * instead.
     */
    public int getIntOr(String key, int def) { return json.has(key) ? json.get(key).getAsInt() : def; }
    public float getFloatOr(String key, float def) { return json.has(key) ? json.get(key).getAsFloat() : def; }
    public double getDoubleOr(String key, double def) { return json.has(key) ? json.get(key).getAsDouble() : def; }
    public boolean getBooleanOr(String key, boolean def) { return json.has(key) ? json.get(key).getAsBoolean() : def; }
    public Optional<String> getString(String key) { return json.has(key) ? Optional.of(json.get(key).getAsString()) : Optional.empty(); }
}
