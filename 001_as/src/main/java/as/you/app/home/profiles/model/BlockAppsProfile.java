/*
 * Holds a named profile with an on/off flag and a list of app keys, and converts it both to the
 * binary object stream and to a plist-style map. Every conversion walks the keys by blockAppsCount
 * rather than by the list size, so the count and the list have to be kept in step by whoever edits
 * them.
 */
package as.you.app.home.profiles.model;

import as.you.wish.h.b.ObjectReader;
import as.you.wish.h.b.ObjectWriter;
import as.you.wish.words.LineList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockAppsProfile extends NamedItem {
	public static final int MODE_DISABLED = 0;
	public static final int MODE_ENABLED = 1;

	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String BLOCK_APPS_KEYS_KEY = "blockAppsKeys";
	private static final String BLOCK_APPS_COUNT_KEY = "blockAppsCount";
	private static final String BLOCK_APPS_USE_KEY = "blockAppsUse";

	public boolean blockAppsUse;
	/**
	 * Number of leading keys that get written; readFrom and fromMap rebuild the list from scratch.
	 */
	public int blockAppsCount;
	public LineList blockAppsKeys;

	public BlockAppsProfile() {
	}

	public BlockAppsProfile(String name, boolean blockAppsUse,
			LineList blockAppsKeys, int blockAppsCount) {
		super(name);
		this.blockAppsUse = blockAppsUse;
		this.blockAppsCount = blockAppsCount;
		this.blockAppsKeys = blockAppsKeys;
	}

	public void readFrom(ObjectReader oin) throws IOException {
		setName(oin.readString());
		this.blockAppsUse = oin.readBoolean();
		this.blockAppsCount = oin.readInt();
		this.blockAppsKeys = new LineList();

		// Reads exactly blockAppsCount strings, in the same order writeTo emits them: name, flag,
		// count, keys.
		for (int i = 0; i < this.blockAppsCount; i++) {
			this.blockAppsKeys.add(oin.readString());
		}
	}

	public void writeTo(ObjectWriter out) throws IOException {
		out.writeString(getName());
		out.writeBoolean(this.blockAppsUse);
		out.writeInt(this.blockAppsCount);

		// Only the first blockAppsCount keys are written, so keys added to the list without
		// raising the count are dropped; for example, 3 keys with a count of 2 write 2.
		for (int i = 0; i < this.blockAppsCount; i++)
			out.writeString(this.blockAppsKeys.get(i));
	}

	public int getBlockAppsCount() {
		return this.blockAppsCount;
	}

	public void setBlockAppsCount(int blockAppsCount) {
		this.blockAppsCount = blockAppsCount;
	}

	public Map<String, Object> toMap() {
		Map map = new HashMap();
		map.put(DISPLAY_NAME_KEY, getName());
		map.put(BLOCK_APPS_USE_KEY, this.blockAppsUse);

		ArrayList blockAppsKeysList = new ArrayList();
		// Same rule as writeTo: the map's key list has blockAppsCount entries, not the size of the
		// list.
		for (int i = 0; i < this.blockAppsCount; i++)
			blockAppsKeysList.add(this.blockAppsKeys.get(i));

		map.put(BLOCK_APPS_KEYS_KEY, blockAppsKeysList);
		map.put(BLOCK_APPS_COUNT_KEY, this.blockAppsCount);
		return map;
	}

	@SuppressWarnings("unchecked")
	public static BlockAppsProfile fromMap(Map<?, ?> map) {
		BlockAppsProfile profile = new BlockAppsProfile();
		profile.setName((String) map.get(DISPLAY_NAME_KEY));
		// A missing entry gives null, and unboxing it throws NullPointerException; the same
		// applies to the count below.
		profile.blockAppsUse = ((Boolean) map.get(BLOCK_APPS_USE_KEY))
				.booleanValue();

		profile.blockAppsKeys = new LineList();

		List<String> stringList = (List<String>) map.get(BLOCK_APPS_KEYS_KEY);
		// All stored keys are taken, while the count is read separately, so a map whose list and
		// count disagree produces a profile that is out of step.
		for (String str : stringList) {
			profile.blockAppsKeys.add(str);
		}

		profile.blockAppsCount = ((Number) map.get(BLOCK_APPS_COUNT_KEY))
				.intValue();
		return profile;
	}

	public String toString() {
		return toMap().toString();
	}

	@Override
	public BlockAppsProfile copy() {

		BlockAppsProfile copy = (BlockAppsProfile) super.copy();

		// Gives the copy its own LineList built from this profile's keys, so adding keys to the
		// copy does not change this list object.
		copy.blockAppsKeys = new LineList(this.blockAppsKeys);

		return copy;
	}
}
