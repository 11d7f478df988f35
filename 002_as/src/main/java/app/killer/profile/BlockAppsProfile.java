/*
 * Describes one user's application-blocking setting: an on/off flag, a list of app keys and a
 * count of keys in use. The profile has two serialized forms. readFrom/writeTo give the binary
 * form, and toMap/fromMap give the map form that AppKillerManager writes as a plist. In both,
 * blockAppsCount rather than the list size decides how many keys are written, so the count must
 * not exceed the list length. copy gives the clone its own key list.
 */
package app.killer.profile;

import as.you.app.home.profiles.model.NamedItem;
import as.you.wish.words.LineList;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockAppsProfile extends NamedItem {
    public static final int BLOCK_MODE_OFF = 0;
    public static final int BLOCK_MODE_ON = 1;
    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String BLOCK_APPS_KEYS_KEY = "blockAppsKeys";
    private static final String BLOCK_APPS_COUNT_KEY = "blockAppsCount";
    private static final String BLOCK_APPS_USE_KEY = "blockAppsUse";
    public boolean useBlockApps;
    /**
     * The number of keys that the serializers emit. It is kept separately from the list and is not
     * updated when keys are added.
     */
    public int blockAppsCount;
    public LineList blockAppsKeys;

    public BlockAppsProfile() {
    }

    public BlockAppsProfile(String name, boolean useBlock, LineList keys, int count) {
        super(name);
        useBlockApps = useBlock;
        blockAppsCount = count;
        blockAppsKeys = keys;
    }

    public void readFrom(ObjectReader objectReader) throws IOException {
        setName(objectReader.readString());
        useBlockApps = objectReader.readBoolean();
        blockAppsCount = objectReader.readInt();
        // The binary layout is name, flag, count, then exactly count strings. The list is rebuilt
        // fresh, so after reading its size equals the count.
        blockAppsKeys = new LineList();
        for (int i = 0; i < blockAppsCount; i++) {
            blockAppsKeys.add(objectReader.readString());
        }
    }

    public void writeTo(ObjectWriter objectWriter) throws IOException {
        objectWriter.writeString(getName());
        objectWriter.writeBoolean(useBlockApps);
        objectWriter.writeInt(blockAppsCount);
        for (int i = 0; i < blockAppsCount; i++) {
            // Reads positions 0 to count-1 only. With count 3 and a list of 5, the last two keys
            // are dropped from the output.
            objectWriter.writeString(blockAppsKeys.get(i));
        }
    }

    public int getBlockAppsCount() {
        return blockAppsCount;
    }

    /**
     * Changes only how many keys get serialized; the list itself is left unchanged.
     */
    public void setBlockAppsCount(int numAppsToCheck) {
        blockAppsCount = numAppsToCheck;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(DISPLAY_NAME_KEY, getName());
        map.put(BLOCK_APPS_USE_KEY, useBlockApps);
        List<String> appList = new ArrayList<String>();
        // The first count keys are copied into a plain ArrayList, so the map holds a standard List
        // for the plist writer.
        for (int i = 0; i < blockAppsCount; i++) {
            appList.add(blockAppsKeys.get(i));
        }
        map.put(BLOCK_APPS_KEYS_KEY, appList);
        map.put(BLOCK_APPS_COUNT_KEY, blockAppsCount);
        return map;
    }

    public static BlockAppsProfile fromMap(Map<?, ?> map) {
        BlockAppsProfile appsProfile = new BlockAppsProfile();
        appsProfile.setName(((String) map.get(DISPLAY_NAME_KEY)));
        appsProfile.useBlockApps = ((Boolean) map.get(BLOCK_APPS_USE_KEY)).booleanValue();
        appsProfile.blockAppsKeys = new LineList();
        // Every key in the stored list is added, and the count is read separately afterwards, so
        // the two can differ after loading. If the keys entry is missing, the for-each throws a
        // NullPointerException.
        for (String key : (List<String>) map.get(BLOCK_APPS_KEYS_KEY)) {
            appsProfile.blockAppsKeys.add(key);
        }
        appsProfile.blockAppsCount = ((Number) map.get(BLOCK_APPS_COUNT_KEY)).intValue();
        return appsProfile;
    }

    public String toString() {
        return toMap().toString();
    }

    public BlockAppsProfile copy() {
        BlockAppsProfile appsProfile = (BlockAppsProfile) super.copy();
        // super.copy supplies the clone, and its key list is then replaced by a new LineList.
        // Adding keys to the copy therefore does not touch this profile's list.
        appsProfile.blockAppsKeys = new LineList(this.blockAppsKeys);
        return appsProfile;
    }
}
