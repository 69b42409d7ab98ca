// Stand-in for NeoForge 26.1: entries declared early, put in their registry when the register is attached to the mod bus.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public static Entities createEntities(String namespace) { return new Entities(namespace); }

    /**
     * Entries added after register(IEventBus) never reach the registry here, so their holders
     * throw on get, unlike NeoForge, which throws IllegalStateException at the late call.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name));
        entries.put(holder, supplier);
        return holder;
    }

    /** Here the entries go into their registry at once (the game does it on its registry event). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void register(IEventBus modBus) {
        entries.forEach((holder, supplier) -> {
            T value = supplier.get();
            ((DeferredHolder) holder).value = value;
            registry.register(holder.getId(), value);
        });
    }

    public static final class Entities extends DeferredRegister<EntityType<?>> {
        private Entities(String namespace) { super(BuiltInRegistries.ENTITY_TYPE, namespace); }

        public <E extends Entity> DeferredHolder<EntityType<?>, EntityType<E>> registerEntityType(String name,
                EntityType.EntityFactory<E> factory, MobCategory category, UnaryOperator<EntityType.Builder<E>> builder) {
            return register(name, () -> builder.apply(EntityType.Builder.of(factory, category)).build());
        }
    }
}
