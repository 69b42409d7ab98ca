// Stand-in for the host (Minecraft 26.1): a player: inventory, abilities, game mode, main hand, reach 4.5.
package net.minecraft.world.entity.player;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6f, 1.8f).build();

    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private ItemStack mainHand = ItemStack.EMPTY;
    /** Swings made, for the host to read. */
    public int swings;

    protected Player(Level level) { super(TYPE, level); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public void setGameMode(GameType mode) {
        gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
    }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    public ItemStack getMainHandItem() { return mainHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        // An OFF_HAND stack is dropped; vanilla keeps an offhand slot.
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
    }

    public double blockInteractionRange() { return 4.5; }

    /**
     * Fixed at the standing value; vanilla lowers it when crouching or swimming.
     */
    @Override public float getEyeHeight() { return 1.62f; }

    public void swing(InteractionHand hand) { swings++; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playSound(this, getX(), getY(), getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Does nothing here; vanilla sends the item pickup animation to clients.
     */
    public void take(Entity entity, int count) {}

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Never takes damage here, unlike vanilla players.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override protected void readAdditionalSaveData(ValueInput input) {}

    @Override protected void addAdditionalSaveData(ValueOutput output) {}
}
