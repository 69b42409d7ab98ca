/*
 * Registers two serialized data attachment types in the "tactileore" namespace through one shared
 * deferred register. Each type gives a holder its own new empty mutable list and saves it with a
 * list codec under a named field, so the lists survive world save and load.
 */
package net.jaltator.ore.registry;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.jaltator.ore.vein.OreOriginal;
import net.jaltator.ore.vein.OrePiece;

/** Attachment registry (serialized): detected pieces + original ores. */
public final class ModAttachments {
    private ModAttachments() {}

    /**
     * Both entries below are added to this register, so it must be registered on the mod event bus
     * before their suppliers can be resolved.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "tactileore");

    /**
     * Detected pieces, written through OrePiece.CODEC under the "pieces" field.
     */
    @SuppressWarnings("unchecked")
    public static final Supplier<AttachmentType<List<OrePiece>>> ORE_PIECES =
            ATTACHMENT_TYPES.register(
                    "ore_pieces",
                    () -> AttachmentType.builder(() -> (List<OrePiece>) new ArrayList<OrePiece>())
                            .serialize(Codec.list(OrePiece.CODEC).fieldOf("pieces"))
                            .build());

    /** Original ores, serialized under "originals". */
    @SuppressWarnings("unchecked")
    public static final Supplier<AttachmentType<List<OreOriginal>>> ORIGINAL_ORES =
            ATTACHMENT_TYPES.register(
                    "original_ores",
                    () -> AttachmentType.builder(() -> (List<OreOriginal>) new ArrayList<OreOriginal>())
                            .serialize(Codec.list(OreOriginal.CODEC).fieldOf("originals"))
                            .build());
}
