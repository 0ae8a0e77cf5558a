package ru.talvovan.app_288000059642.utils;

/**
 * Stateful holder for one packed int, plus static helpers for building and editing such ints by
 * bit index.
 */
public class BitFlags {

    private int flags = 0;

    /**
     * упаковываем массив значений в битовый набор
     * @param bits значения
     */
    public static int packBits(boolean... bits) {
        int curBit = 0;
        // A null array packs to 0, the same as an empty one.
        if (bits == null) return curBit;
        int ret = 0;
        // Only the first 32 values fit; value i becomes bit i, so (true, false, true) packs to
        // 0b101 = 5.
        for (int i = 0; i < bits.length && i < 32; i++) {
            if (bits[i]) {
                ret = ret | (1 << i);
            }
        }
        return ret;
    }

    /**
     * Returns true if bit {@code bit} is set in {@code flags}.
     */
    public static boolean isBitSet(int flags, int bit) {
        // Java takes int shift counts mod 32, so bit 33 tests bit 1; use 0..31.
        return (flags & (1 << bit)) == (1 << bit);
    }

    /**
     * Set or clear a bit in a bitwise flags data.
     * <p> If {@code value} is true, bit {@code bit} is set in
     * {@code flags} and the new flag is returned.
     * <p> If {@code value} is false, bit {@code bit} is cleared in
     * {@code flags} and the new flag is returned.
     */
    public static int setBit(int flags, int bit, boolean value) {
        int rc = 0;
        if (value) {
            rc = flags | (1 << bit);
        } else {
            rc = flags & ~(1 << bit);
        }
        return rc;
    }

    public int getFlags(){
        return flags;
    }

    public void setFlags(boolean... bits){
        flags = packBits(bits);
    }
}
