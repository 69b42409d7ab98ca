// Replacement for the DataFixerUpper library (not served by any reachable registry): marks JSON (Gson) as the only supported format.
package com.mojang.serialization;

public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
