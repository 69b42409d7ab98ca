package net.jaltator.ore.mixin;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.vein.OreServerCollision;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends server-side synthesized ore collision shapes to the results of
 * {@link Entity#collectColliders} on the server.
 *
 * <p>Guarded behind {@code LivingEntity} so only living entities (players,
 * mobs, etc.) are affected.
 */
@Mixin(Entity.class)
public abstract class EntityCollisionServerMixin {

	/**
	 * This runs at RETURN, so vanilla colliders stay first. Non-living entities never get these
	 * extra shapes on the server.
	 */
	@Inject(method = "collectColliders", at = @At("RETURN"), cancellable = true)
	private static void tactileore$addServerOreColliders(
			Entity source, Level level, List<VoxelShape> entityColliders,
			AABB boundingBox, CallbackInfoReturnable<List<VoxelShape>> cir
	) {
		// Server-side only, and only for living entities.
		if (level == null || level.isClientSide() || !(source instanceof LivingEntity)) return;
		List<VoxelShape> extra = new ArrayList<>();
		OreServerCollision.collect(level, boundingBox, extra::add);
		if (extra.isEmpty()) return;
		// A new immutable list is built instead of mutating the returned one. When no ore shapes
		// are found, the early return above leaves the vanilla list untouched.
		cir.setReturnValue(ImmutableList.<VoxelShape>builder()
				.addAll(cir.getReturnValue())
				.addAll(extra)
				.build());
	}
}
