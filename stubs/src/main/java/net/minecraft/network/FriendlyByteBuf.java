// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the game's encodings
// (VarInt, capped UTF-8 strings and byte arrays, positions, names, UUIDs, item stacks).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private byte[] data;
    private int writer;
    private int reader;

    public FriendlyByteBuf() {
        data = new byte[64];
    }

    public FriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writer = bytes.length;
    }

    /** The bytes written so far. */
    public byte[] array() {
        return Arrays.copyOf(data, writer);
    }

    public int readableBytes() {
        return writer - reader;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writer == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writer++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        return data[reader++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public byte[] readBytes(int length) {
        if (length < 0 || length > readableBytes()) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        byte[] out = Arrays.copyOfRange(data, reader, reader + length);
        reader += length;
        return out;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) writeByte(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = value << 8 | (readByte() & 0xFF);
        return value;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** VarInt: seven bits a byte, low bits first. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) {
        return m_130072_(value, 32767);
    }

    /** A UTF-8 string of at most max characters. */
    public FriendlyByteBuf m_130072_(String value, int max) {
        if (value.length() > max) throw new IllegalArgumentException("String too big (" + value.length() + " > " + max + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }

    public String readUtf() {
        return m_130136_(32767);
    }

    public String m_130136_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max * 3) throw new IllegalArgumentException("String too long: " + length + " bytes");
        String value = new String(readBytes(length), StandardCharsets.UTF_8);
        if (value.length() > max) throw new IllegalArgumentException("String too long: " + value.length() + " > " + max);
        return value;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] m_130101_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + max);
        return readBytes(length);
    }

    /**
     * Writes the position as three VarInts, so a negative coordinate takes five bytes; the real
     * buffer packs the whole position into a single long.
     */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        m_130130_(pos.m_123341_());
        m_130130_(pos.m_123342_());
        return m_130130_(pos.m_123343_());
    }

    public BlockPos m_130135_() {
        return new BlockPos(m_130242_(), m_130242_(), m_130242_());
    }

    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        return writeUtf(location.toString());
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(readUtf());
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /**
     * Writes a presence flag and then the tag's text as a capped string, whereas the real buffer
     * writes binary NBT, with a single end-tag byte for a null tag.
     */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        writeBoolean(tag != null);
        return tag == null ? this : writeUtf(tag.toString());
    }

    public CompoundTag readNbt() {
        return readBoolean() ? CompoundTag.parse(readUtf()) : null;
    }

    /**
     * Writes only the saved tag, without the present flag, item id and count that the real buffer
     * writes; on reading, a null tag becomes the empty stack.
     */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        return writeNbt(stack.save());
    }

    public ItemStack m_130267_() {
        CompoundTag tag = readNbt();
        return tag == null ? ItemStack.f_41583_ : ItemStack.of(tag);
    }
}
