/**
 * Static helpers that read values out of raw byte buffers and write one back. readBits and
 * readBitsShort read a bit field most-significant bit first, and treat fields wider than nine bits
 * as sign and magnitude. readInt reads 32 bits in either byte order, and readShort reads 16 bits
 * little-endian. intToBytes writes the big-endian form that readInt reads when moto is true.
 */
public final class ByteUtil {

    /**
     * Читает битовую последовательность из массива байтов.
     * @param nBits Количество читаемых битов
     * @param data Данные для чтения
     * @param offset Смещение в данных
     * @return Десятичное значение прочитанной части
     */
    public static int readBits(int nBits, byte[] data, int offset) {
                    int result = 0;
                    boolean bitSet;
                    int byteIndex;
                    for (int i = offset; i < offset + nBits; i++)  {
                                    byteIndex = i >> 3;   // equivalent to i / 8
                                    // Bit 0 of the stream is the top bit of byte 0. For i = 10 it
                                    // reads byte 1 and tests mask 1 << 5.
                                    bitSet = (data[byteIndex] & (1 << (7 - (i & 0x7)))) != 0;
                                    if (bitSet) result |= 1 << (nBits - 1 - (i - offset));
                    }
                    // Example with 10 bits 1000000101: result is 517, the top bit is set, so 5
                    // becomes -5. Fields of nine bits or fewer stay unsigned.
                    if (nBits > 9 && (result & (1 << (nBits - 1))) != 0) { result &= ~(1 << (nBits - 1)); result = -result; }   // старший бит - знак
                    return result;
    }

    /**
     * Same walk as readBits over a short array: i >> 3 picks the element, and only its low eight
     * bits are read, bit 7 first.
     */
    public static int readBitsShort(int nBits, short[] data, int offset) {
                    int result = 0;
                    boolean bitSet;
                    int byteIndex;
                    for (int i = offset; i < offset + nBits; i++)  {
                                    byteIndex = i >> 3;   // equivalent to i / 8
                                    bitSet = (data[byteIndex] & (1 << (7 - (i & 0x7)))) != 0;
                                    if (bitSet) result |= 1 << (nBits - 1 - (i - offset));
                    }
                    if (nBits > 9 && (result & (1 << (nBits - 1))) != 0) { result &= ~(1 << (nBits - 1)); result = -result; }   // старший бит - знак
                    return result;
    }

    public static int readInt(byte[] b, int offset, boolean moto) {
                    int result = 0;
                    for (int i = offset; i < offset + 4; i++) {
                                    // With moto set, the byte at offset is the most significant,
                                    // so 12 34 56 78 gives 0x12345678; otherwise it gives
                                    // 0x78563412.
                                    if (moto) result += (b[i] & 0xFF) << ((offset + 3 - i) * 8);
                                    else result += (b[i] & 0xFF) << ((i - offset) * 8);
                    }
                    return result;
    }

    public static byte[] intToBytes(int v) {
                    byte[] result = new byte[4];
                    // Fills from the end, so the result is big-endian and readInt with moto true
                    // turns it back into v.
                    for (int i = 3; i >= 0; i--) {
                                    result[i] = (byte)(v & 0xFF);
                                    v >>= 8;
                    }
                    return result;
    }

    public static short readShort(byte[] b, int offset) {
                    // Little-endian: the byte at offset + 1 is the high byte.
                    return (short)(((b[offset + 1] & 0xFF) << 8) + (b[offset] & 0xFF));
    }
};
