// Stand-in for the host (Minecraft 26.1): writes an entity's saved values into JSON.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;

/**
 * Writes JSON rather than NBT tags, so int, float and double values are not kept apart.
 */
public final class ValueOutput {
    private final JsonObject json;

    public ValueOutput(JsonObject json) { this.json = json; }

    public JsonObject json() { return json; }

    public void putInt(String key, int v) { json.addProperty(key, v); }
    public void putFloat(String key, float v) { json.addProperty(key, v); }
    public void putDouble(String key, double v) { json.addProperty(key, v); }
    public void putString(String key, String v) { json.addProperty(key, v); }
    public void putBoolean(String key, boolean v) { json.addProperty(key, v); }
}
