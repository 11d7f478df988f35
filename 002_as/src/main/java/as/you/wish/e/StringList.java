/*
 * Wraps a growable list of strings; getItems and setItems pass the backing list itself, so changes
 * made through either side show in both.
 */
package as.you.wish.e;

import java.util.ArrayList;
import java.util.List;

public class StringList {

    private List<String> items = new ArrayList<String>();

    public StringList() {
    }

    /**
     * Copies the other list's items into this instance's own new list, so later adds to one do not
     * reach the other.
     */
    public StringList(StringList data) {
        this();
        items.addAll(data.getItems());
    }

    public List<String> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(String arg) {
        items.add(arg);
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public String get(int i) {
        return items.get(i);
    }

    @Override
    public String toString() {
        // Every item, the last included, is followed by CRLF; an empty list gives "".
        String list = "";
        for (String item : items) {
            list += item + "\r\n";
        }
        return list;
    }

    public boolean contains(String item) {
        return items.contains(item);
    }
}
