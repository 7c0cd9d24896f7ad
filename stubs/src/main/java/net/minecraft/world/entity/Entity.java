// Stand-in for Minecraft's Entity, with Forge's capabilities: an id, a UUID, a place and a look.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private int id;
    protected UUID uuid;
    protected Level level;
    protected double x, y, z;
    protected float yRot, xRot;
    private boolean invisible;
    private boolean removed;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private boolean capabilitiesValid = true;

    protected Entity(Level level, UUID uuid) {
        this.id = NEXT_ID.getAndIncrement();
        this.level = level;
        this.uuid = uuid;
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        standin.ModLoader.FORGE_BUS.post(event);
        capabilities.putAll(event.getCapabilities());
    }

    public int m_19879_() {
        return id;
    }

    /** The client takes the id the server gave. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** A sound made by the entity, heard around it. */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Logs on the client and ignores silence, unlike Minecraft, which plays through the level
        // unless the entity is silent.
        if (level.f_46443_) standin.Log.line("sound", "play " + sound.getLocation() + " volume " + volume + " pitch " + pitch);
        else level.m_6263_(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public net.minecraft.core.Direction m_6350_() {
        return net.minecraft.core.Direction.fromYaw(yRot);
    }

    public boolean m_6144_() {
        return this instanceof net.minecraft.world.entity.player.Player player && player.sneaking;
    }

    public net.minecraft.world.phys.Vec3 m_146892_() {
        // Eye height is 1.62 for every entity, unlike Minecraft, which uses each entity's own eye
        // height.
        return new net.minecraft.world.phys.Vec3(x, y + 1.62, z);
    }

    /** The unit vector the entity looks along (yaw 0 is south, +z). */
    public net.minecraft.world.phys.Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new net.minecraft.world.phys.Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public net.minecraft.world.phys.Vec3 m_20184_() {
        // Motion is not tracked; this always returns the same constant.
        return net.minecraft.world.phys.Vec3.f_82478_;
    }

    /** What the entity looks at, up to distance blocks away. */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        var eye = m_146892_();
        // Ignores partialTick and fluids, always clipping with Fluid.NONE, unlike Minecraft, which
        // clips fluids when fluids is true.
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, eye.m_82549_(m_20154_().m_82490_(distance)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public net.minecraft.world.phys.AABB m_20191_() {
        // Every entity gets one 0.6 by 1.8 box, unlike Minecraft, which sizes it per entity.
        return new net.minecraft.world.phys.AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag, unlike Minecraft, which also takes the entity out of its level.
        removed = true;
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> found = provider.getCapability(capability, null);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    public void reviveCaps() {
        capabilitiesValid = true;
    }

    public void invalidateCaps() {
        capabilitiesValid = false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag saveCaps() {
        CompoundTag out = new CompoundTag();
        capabilities.forEach((name, provider) -> {
            if (provider instanceof ICapabilitySerializable serializable && serializable.serializeNBT() instanceof CompoundTag tag) {
                out.put(name.toString(), tag);
            }
        });
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadCaps(CompoundTag saved) {
        capabilities.forEach((name, provider) -> {
            if (provider instanceof ICapabilitySerializable serializable && saved.m_128441_(name.toString())) {
                serializable.deserializeNBT(saved.getCompound(name.toString()));
            }
        });
    }
}
