package as.you.wish.e;

/**
 * Utility class for tracking flags in an integer bits.
 */
public class BitFlags {

    private int bits;

    public BitFlags() {
    }

    public BitFlags(int withFlags) {
        // withFlags is a bit mask, not a bit index as in setFlag.
        setMask(withFlags, true);
    }

    public BitFlags(BitFlags flags) {
        bits = flags.bits;
    }

    public boolean isEmpty() {
        return bits == 0;
    }

    public void setFlag(int flag, boolean value) {
        // flag is a bit index from 0 to 31; flag 3 gives mask 0x8. Java keeps only the low five
        // bits of a shift count, so 33 would act as 1.
        assert (flag < 32);
        int mask = (1 << flag);
        if (value) {
            bits |= mask;
        } else {
            bits &= (~mask);
        }
    }

    public int getBits() {
        return bits;
    }

    void orWith(BitFlags flags) {
        bits |= flags.bits;
    }

    /**
     * Sets or clears all bits of the given mask.
     *
     * @param aFlag bit mask to change
     * @param isSet true to set the bits, false to clear them
     */
    void setMask(int aFlag, boolean isSet) {
        if (isSet) {
            bits |= aFlag;
        } else {
            bits &= ~aFlag;
        }
    }

    public boolean hasFlag(int flag) {
        return 0 != (bits & (1 << flag));
    }

    public boolean intersects(BitFlags with) {
        // A null argument intersects nothing.
        return with != null && 0 != (bits & with.bits);
    }

    @Override
    public String toString() {
        return "flags=" + Integer.toHexString(bits);
    }

    public boolean hasAnySet() {
        return 0 != bits;
    }
}
