/*
 * Appends ore collision shapes gathered by OreClientCollision to the list returned by
 * Entity.collectColliders, only for the local player.
 */
package net.jaltator.ore.mixin.client;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.client.OreClientCollision;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCollisionMixin {

	@Inject(method = "collectColliders", at = @At("RETURN"), cancellable = true)
	private static void tactileore$addOreColliders(
			Entity source, Level level, List<VoxelShape> entityColliders,
			AABB boundingBox, CallbackInfoReturnable<List<VoxelShape>> cir
	) {
		// Other entities keep the unmodified collider list.
		if (!(source instanceof LocalPlayer) || level == null) return;
		List<VoxelShape> extra = new ArrayList<>();
		OreClientCollision.collect(level, boundingBox, extra::add);
		// With no extra shapes, the original list is returned untouched. Otherwise a new immutable
		// list holds the original shapes followed by the ore shapes.
		if (extra.isEmpty()) return;
		cir.setReturnValue(ImmutableList.<VoxelShape>builder()
				.addAll(cir.getReturnValue())
				.addAll(extra)
				.build());
	}
}
