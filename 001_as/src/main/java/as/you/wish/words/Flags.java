/*
 * Keeps up to 32 on/off flags packed in one int: setFlag and isSet address a single bit by
 * position, whereas the int constructor, applyMask and merge combine whole masks into the bits.
 */
package as.you.wish.words;

public class Flags {
	
	private int bits;
	
	public Flags() {
	}

	public Flags(int flag) {
		applyMask(flag, true);
	}
	
	public Flags(Flags state) {
		this.bits = state.bits;
	}
	
	public boolean none() {
		return this.bits==0;
	}

	public void setFlag(int flag, boolean ok) {
		assert flag < 32;
		// Position 3 gives mask 8; clearing ANDs with its inverse so every other bit keeps its
		// value.
		int mask = 1 << flag;
		if (ok)
			bits |= mask;
		else
			bits &= ~mask;
	}
	
	public int getBits() {
		return bits;
	}
		
	void merge(Flags state) {
		bits |= state.bits;
	}
	
	void applyMask(int mask, boolean ok) {
		if (ok)
			bits |= mask;
		else
			bits &= ~mask;
	}
	
	public boolean isSet(int flag) {
		return (bits & (1 << flag)) != 0;
	}
	
	public boolean intersects(Flags flags) {
		return flags == null ? false : (bits & flags.bits) != 0;
	}

	@Override
	public String toString() {
		return "flags=" + Integer.toHexString(bits);
	}

	public boolean any() {
		return bits != 0;
	}

}
