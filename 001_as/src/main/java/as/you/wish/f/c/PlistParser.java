package as.you.wish.f.c;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes Property Lists. A dictionary reads back as a HashMap, an array as a List,
 * and strings, numbers, booleans, dates and data as their Java types. Lists are written as XML.
 */
public class PlistParser {

    /**
     * Reads a Property List (XML, binary or ASCII) from a stream.
     *
     * @param in the stream to read
     * @return the root object, or null if the stream is empty
     * @throws IOException if the stream is not a valid Property List
     */
    public static Object read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            return null;
        }
        try {
            return toJava(PropertyListParser.parse(bytes));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid Property List: " + e.getMessage(), e);
        }
    }

    /**
     * Writes an object as an XML Property List.
     *
     * @param out the stream to write to
     * @param value a Map, List, array, String, Number, Boolean, Date or byte[]
     * @throws IOException if the stream fails
     */
    public static void write(OutputStream out, Object value) throws IOException {
        PropertyListParser.saveAsXML(NSObject.fromJavaObject(value), out);
    }

    private static Object toJava(NSObject object) {
        if (object instanceof NSDictionary) {
            HashMap<String, Object> map = new HashMap<>();
            for (String key : ((NSDictionary) object).allKeys()) {
                map.put(key, toJava(((NSDictionary) object).objectForKey(key)));
            }
            return map;
        }
        if (object instanceof NSArray) {
            List<Object> list = new ArrayList<>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        return object == null ? null : object.toJavaObject();
    }
}
