/*
 * Holds a weekly schedule: for each of seven days, a list of 17 boolean hour slots and a
 * connection-time quota in minutes, plus flags saying whether each list is in use. isAllowedNow
 * and isOverConnectTime test the current time against these lists. readFrom/writeTo, toMap/fromMap
 * and copy convert or duplicate the lists. fromMap also accepts an older map format that stored
 * begin and end minutes per day, and turns it into hour slots.
 */
package as.you.app.home.profiles.model;

import as.you.core.service.quota.TimeQuotaTask;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.util.SharedTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterTime extends NamedItem
{


    private static final int DAY_COUNT = 7;

    private static final String KEY_DISPLAY_NAME = "displayName";

    private static final String KEY_USE_FILTER_LIST = "useFilterList";

    private static final String KEY_USE_CONNECT_TIMER_LIST = "useConnectTimerList";

    private static final String KEY_BEGIN = "begin";

    private static final String KEY_END = "end";

    private static final String KEY_DAY_LIST = "dayList";

    private static final String KEY_CONNECT_TIME_LIST = "connectTimeList";

    private static final String KEY_VERSION = "version";

    public boolean useFilterList;

    public boolean useConnectTimerList;

    /**
     * Written to the map by toMap; fromMap uses its absence to detect the older begin/end format.
     * It is not part of the binary stream.
     */
    public String version = "1";

    /**
     * Indexed by day, then slot. Slot 0 covers hours up to 07 and slot n covers hour n+7, so 17
     * slots reach hour 23.
     */
    public List<List<Boolean>> dayList = new ArrayList<>();

    /**
     * Quota minutes per day; 0 means no limit in isOverConnectTime.
     */
    public List<Integer> connectTimeList = new ArrayList<>();

    public FilterTime() {
        super();
    }

    /**
     * Creates filter with a given name.
     *
     * @param _name
     */
    public FilterTime(String _name, boolean _useFilterList) {
        super(_name);
        useFilterList = _useFilterList;
        for(int i= 0; i<DAY_COUNT; i++ ){
            List<Boolean> hourList = new ArrayList<>();
            for(int j=0;j<17 ;j++){
               hourList.add(true);
            }
            dayList.add(hourList);
            connectTimeList.add(Integer.valueOf(0));
        }
    }


    /**
     * The read order must match writeTo; version is not stored, so objects read back keep the
     * default.
     */
    @Override
    public void readFrom(ObjectReader in) throws IOException {
        setName(in.readString());
        useFilterList = in.readBoolean();
        dayList = (List<List<Boolean>>)in.readList();
        useConnectTimerList = in.readBoolean();
        connectTimeList = (List<Integer>)in.readList();
    }

    @Override
    public void writeTo(ObjectWriter out) throws IOException {
        out.writeString(getName());
        out.writeBoolean(useFilterList);
        out.writeList(dayList);
        out.writeBoolean(useConnectTimerList);
        out.writeList(connectTimeList);
    }


    /**
     * Hours before 07 fall into slot 0; for example, 14:xx gives slot 7. Days map from Calendar's
     * Sunday=1 to index 0, so Saturday is index 6.
     */
    public boolean isAllowedNow(){
        Calendar cr = SharedTimer.getCalendar();
        int hour = cr.get(Calendar.HOUR_OF_DAY)-7;
        if(hour<0) hour=0;
        int dayOfWeek = cr.get(Calendar.DAY_OF_WEEK) - 1;
        boolean isAllowed =  dayList.get(dayOfWeek).get(hour);
        return isAllowed;
    }


    /**
     * Returns false when TimeQuotaTask reports no usage. Otherwise the day's quota, indexed by
     * getIsoDayOfWeek rather than the Calendar index, turns from minutes into milliseconds; for
     * example, 30 gives 1,800,000. Usage must exceed it, and a quota of 0 never triggers.
     */
    public boolean isOverConnectTime(){
        boolean overConnectTime = false;
        Long time   = TimeQuotaTask.getQuotaMillis();
        if(time != null){
            int limitTime = SharedTimer.getIsoDayOfWeek();
            int timeQuota = connectTimeList.get(limitTime) * 60000;
            overConnectTime = timeQuota > 0 && time > timeQuota;
            log("Browsing time " + time + " ms " + (timeQuota > 0 ? (overConnectTime? "> " : "< ") + "time quota of " + timeQuota + " ms" : ""));
        }

        return overConnectTime;
    }

    private void log(String msg) {
    }

    /**
     * Stores the live lists, not copies, so changes made through the map's lists alter this
     * object.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<>();
        data.put(KEY_DISPLAY_NAME, getName());
        data.put(KEY_USE_FILTER_LIST, useFilterList);
        data.put(KEY_USE_CONNECT_TIMER_LIST, useConnectTimerList);
        data.put(KEY_DAY_LIST, dayList);
        data.put(KEY_CONNECT_TIME_LIST, connectTimeList);
        data.put(KEY_VERSION, version);
        return data;
    }

    /**
     * Name and useFilterList go through the constructor, so a missing useFilterList throws on
     * unboxing. The connect-time entries are taken as stored, and useConnectTimerList must be
     * present.
     */
    public static FilterTime fromMap(Map<?, ?> data) {
        FilterTime schedule = new FilterTime((String) data.get(KEY_DISPLAY_NAME), (Boolean) data.get(KEY_USE_FILTER_LIST));
        String version = (String) data.get(KEY_VERSION);
        if(version == null){
            List<Number> begin = (List<Number>) data.get(KEY_BEGIN);
            List<Number> end = (List<Number>) data.get(KEY_END);
            for(int i= 0; i<DAY_COUNT; i++ ){
                // Turns begin minutes into a slot, rounding up from 30 minutes past the hour; for
                // example, 510 (08:30) gives 8-7=1, then 2, so slots 0 and 1 become false.
                int from = begin.get(i).intValue() / (60)-7;
                if(begin.get(i).intValue() % (60) > 29) {
                    from++;
                }
                if(from<0) from = 0;
                // End minutes convert the same way, and slots from there to 16 are blocked; for
                // example, 1080 (18:00) gives 11, so slots 11 to 16 become false while 2 to 10
                // stay allowed.
                int to = end.get(i).intValue() / (60)-7;
                if(end.get(i).intValue() % (60) > 29) {
                    to++;
                }
                if(to<0) to = 0 ;
                for(int j=0;j<from;j++){
                    schedule.dayList.get(i).set(j, false);
                }
                for(int j=to;j<17;j++){
                    schedule.dayList.get(i).set(j, false);
                }
            }
        }else{
            // Versioned maps supply the slot lists directly, replacing the constructor's defaults.
            schedule.dayList = (List<List<Boolean>>) data.get(KEY_DAY_LIST);
        }
        schedule.useConnectTimerList = (Boolean)data.get(KEY_USE_CONNECT_TIMER_LIST);
        schedule.connectTimeList = (List<Integer>) data.get(KEY_CONNECT_TIME_LIST);
        return schedule;
    }

    public String toString() {
        return "FilterTime " + getName() + "=" + toMap().toString();
    }

    public String describe() {
        return "Name:" + getName() + ", UseCTQ: " + useConnectTimerList + ", ListCTQ: " + connectTimeList;
    }


    @Override
    public FilterTime copy() {
        // After the shallow clone, each day's slot list and the quota list are rebuilt so the copy
        // can be edited without touching the original.
        FilterTime copy = (FilterTime) super.copy();
        copy.dayList = new ArrayList<>();
        for(List<Boolean> hourList : dayList){
            List<Boolean> newHourList = new ArrayList<>();
            for(Boolean hour : hourList){
                newHourList.add(hour);
            }
            copy.dayList.add(newHourList);
        }
        copy.connectTimeList = new ArrayList<>(connectTimeList);
        return copy;
    }

}
