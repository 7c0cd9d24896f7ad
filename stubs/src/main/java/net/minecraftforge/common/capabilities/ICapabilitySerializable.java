// Stand-in for Forge's ICapabilitySerializable: a capability provider saved with its owner.
package net.minecraftforge.common.capabilities;

public interface ICapabilitySerializable<T> extends ICapabilityProvider {
    T serializeNBT();

    void deserializeNBT(T tag);
}
