/*
 * Holds a named profile with an on/off flag and a list of boolean flags, converting it to and from
 * the binary object stream and a plist-style map. As in the app profile, reading and writing walk
 * blockDownCount flags, so the count and the FlagList must agree.
 */
package as.you.app.home.profiles.model;

import as.you.wish.h.b.ObjectReader;
import as.you.wish.h.b.ObjectWriter;
import as.you.wish.words.FlagList;
import as.you.wish.words.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockDownProfile extends NamedItem {

	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String BLOCK_DOWN_USE_KEY = "blockDownUse";
	private static final String BLOCK_DOWN_KEYS_KEY = "blockDownKeys";
	private static final String BLOCK_DOWN_COUNT_KEY = "blockDownCount";

	public boolean blockDownUse;
	public FlagList blockDownKeys;
	/**
	 * A profile built with the no-argument constructor starts with one flag slot per entry of
	 * MimeTypes.TYPES, but it has no FlagList until one is read or assigned.
	 */
	public int blockDownCount = MimeTypes.TYPES.size();

	public BlockDownProfile() {
	}

	public BlockDownProfile(String name, boolean blockDownUse,
			FlagList blockDownKeys, int blockDownCount) {
		super(name);
		this.blockDownUse = blockDownUse;
		this.blockDownCount = blockDownCount;
		this.blockDownKeys = blockDownKeys;
	}

	public void readFrom(ObjectReader oin) throws IOException {
		setName(oin.readString());
		this.blockDownUse = oin.readBoolean();
		this.blockDownCount = oin.readInt();
		this.blockDownKeys = new FlagList();

		// Rebuilds the flags one bit at a time, in the order writeTo emits them after the name,
		// flag and count.
		for (int i = 0; i < this.blockDownCount; i++)
			this.blockDownKeys.appendBit(Boolean.valueOf(oin.readBoolean()));
	}

	public void writeTo(ObjectWriter out) throws IOException {
		out.writeString(getName());
		out.writeBoolean(this.blockDownUse);
		out.writeInt(this.blockDownCount);

		// Writes blockDownCount bits; flags past the count are not written.
		for (int i = 0; i < this.blockDownCount; i++)
			out
					.writeBoolean(this.blockDownKeys.getBit(i).booleanValue());
	}

	public int getBlockDownCount() {
		return this.blockDownCount;
	}

	public void setBlockDownCount(int blockDownCount) {
		this.blockDownCount = blockDownCount;
	}

	public Map<String, Object> toMap() {
		Map map = new HashMap();
		map.put(DISPLAY_NAME_KEY, getName());
		map.put(BLOCK_DOWN_USE_KEY, this.blockDownUse);

		ArrayList blockDownKeysList = new ArrayList();
		// Where the count goes in the map does not matter, since a HashMap has no order.
		map.put(BLOCK_DOWN_COUNT_KEY, this.blockDownCount);
		for (int i = 0; i < this.blockDownCount; i++)
			blockDownKeysList.add(this.blockDownKeys.getBit(i));

		map.put(BLOCK_DOWN_KEYS_KEY, blockDownKeysList);
		return map;
	}

	@SuppressWarnings("unchecked")
	public static BlockDownProfile fromMap(Map<?, ?> map) {
		BlockDownProfile profile = new BlockDownProfile();
		profile.setName((String) map.get(DISPLAY_NAME_KEY));
		profile.blockDownUse = ((Boolean) map.get(BLOCK_DOWN_USE_KEY))
				.booleanValue();
		// The count is read from its own key, while the flags below take every stored value, so
		// the two can disagree if the map was edited.
		profile.blockDownCount = ((Number) map.get(BLOCK_DOWN_COUNT_KEY))
				.intValue();
		profile.blockDownKeys = new FlagList();

		List<Boolean> boolList = (List<Boolean>) map.get(BLOCK_DOWN_KEYS_KEY);
		for (Boolean value : boolList) {
			profile.blockDownKeys.appendBit(value);
		}

		return profile;
	}

	public String toString() {
		return toMap().toString();
	}

	@Override
	public BlockDownProfile copy() {
		BlockDownProfile copy = (BlockDownProfile) super.copy();
		// The copy gets its own FlagList built from this one instead of sharing the list object.
		copy.blockDownKeys = new FlagList(this.blockDownKeys);
		return copy;
	}
}
