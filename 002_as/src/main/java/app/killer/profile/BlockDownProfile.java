/*
 * Describes one user's download-blocking setting: an on/off flag, a FlagList of bits and a count
 * of bits in use. The bits are stored in two forms. The binary form of readFrom/writeTo writes one
 * boolean per bit. The map form of toMap/fromMap writes a list of Booleans. In both directions
 * blockDownCount decides how many bits are written, so the count must not exceed the number of
 * bits held. copy gives the clone its own FlagList.
 */
package app.killer.profile;

import as.you.app.home.profiles.model.NamedItem;
import as.you.wish.words.FlagList;
import as.you.wish.words.MimeTypes;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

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
    public boolean useBlockDown;
    /**
     * Only objects built with the no-arg constructor start with this default, the size of
     * MimeTypes.EXTENSION_GROUPS. readFrom, fromMap and the four-argument constructor all
     * overwrite it.
     */
    public int blockDownCount = MimeTypes.EXTENSION_GROUPS.size();
    public FlagList blockDownKeys;


    public BlockDownProfile() {
    }

    public BlockDownProfile(String name, boolean useBlock, FlagList numberKeys, int count) {
        super(name);
        useBlockDown = useBlock;
        blockDownCount = count;
        blockDownKeys = numberKeys;
    }

    public void readFrom(ObjectReader objectReader) throws IOException {
        setName(objectReader.readString());
        useBlockDown = objectReader.readBoolean();
        // The binary layout is name, flag, count, then count booleans. Each boolean is appended as
        // one bit, so the rebuilt FlagList holds exactly count bits.
        blockDownCount = objectReader.readInt();
        blockDownKeys = new FlagList();
        for (int i = 0; i < blockDownCount; i++) {
            blockDownKeys.appendBit(objectReader.readBoolean());
        }
    }

    public void writeTo(ObjectWriter objectWriter) throws IOException {
        objectWriter.writeString(getName());
        objectWriter.writeBoolean(useBlockDown);
        objectWriter.writeInt(blockDownCount);
        for (int i = 0; i < blockDownCount; i++) {
            // Writes bits 0 to count-1 through getBit, so the FlagList must hold at least count
            // bits.
            objectWriter.writeBoolean(blockDownKeys.getBit(i));
        }
    }

    public int getBlockDownCount() {
        return blockDownCount;
    }

    public void setBlockDownCount(int i) {
        // Changes only how many bits get serialized; the bits themselves are left as they are.
        blockDownCount = i;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(DISPLAY_NAME_KEY, getName());
        map.put(BLOCK_DOWN_USE_KEY, useBlockDown);
        List<Boolean> numbers = new ArrayList<Boolean>();
        // The entry order does not matter here, because a HashMap keeps no insertion order.
        map.put(BLOCK_DOWN_COUNT_KEY, blockDownCount);
        for (int i = 0; i < blockDownCount; i++) {
            // Each bit is boxed into a Boolean so the map carries a plain List for the plist
            // writer.
            numbers.add(blockDownKeys.getBit(i));
        }
        map.put(BLOCK_DOWN_KEYS_KEY, numbers);
        return map;
    }

    public static BlockDownProfile fromMap(Map<?, ?> map) {
        BlockDownProfile blockDownProfile = new BlockDownProfile();
        blockDownProfile.setName(((String) map.get(DISPLAY_NAME_KEY)));
        // A missing "blockDownUse" entry makes the unboxing throw a NullPointerException.
        blockDownProfile.useBlockDown = ((Boolean) map.get(BLOCK_DOWN_USE_KEY));
        blockDownProfile.blockDownCount = ((Number) map.get(BLOCK_DOWN_COUNT_KEY)).intValue();
        blockDownProfile.blockDownKeys = new FlagList();
        // All stored bits are appended whatever the count read just before, so the count and the
        // bit total can differ after loading.
        for (Boolean num : (List<Boolean>) map.get(BLOCK_DOWN_KEYS_KEY)) {
            blockDownProfile.blockDownKeys.appendBit(num);
        }
        return blockDownProfile;
    }

    public String toString() {
        return toMap().toString();
    }

    public BlockDownProfile copy() {
        BlockDownProfile blockDownProfile = (BlockDownProfile) super.copy();
        // The clone gets a new FlagList built from this one, so setting bits on the copy leaves
        // this profile's FlagList untouched.
        blockDownProfile.blockDownKeys = new FlagList(blockDownKeys);
        return blockDownProfile;
    }
}
