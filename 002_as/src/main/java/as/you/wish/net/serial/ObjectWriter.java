/*
 * Encodes values into the tagged format that ObjectReader decodes. Each value is a one-byte tag
 * followed by a DataOutputStream payload. Strings and byte arrays carry an int byte length. Lists
 * and maps carry an int count followed by their elements, written recursively through writeValue.
 * A NetworkObject writes its TypeRegistry id and then whatever its writeTo writes. The static
 * writeTo and toBytes methods are the entry points, and null is written as the '0' tag.
 */
package as.you.wish.net.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ObjectWriter {
	private DataOutputStream out;
	
	/**
	 * Reuses a DataOutputStream it is given instead of wrapping it a second time.
	 */
	private ObjectWriter(OutputStream outputStream) {
		if (outputStream instanceof DataOutputStream)
			this.out = (DataOutputStream)outputStream;
		else
			this.out = new DataOutputStream(outputStream);
	}
	
	/**
	 * Flushes after the single value so buffered bytes reach the underlying stream. An unsupported
	 * type throws IllegalArgumentException instead of IOException.
	 */
	public static void writeTo(OutputStream outputStream, Object object) throws IOException {
		ObjectWriter writer = new ObjectWriter(outputStream);
		writer.writeValue(object);
		writer.flush();
	}


    /**
     * A null object gives a null array, not the encoded null tag.
     */
    public static byte[] toBytes(Object object) throws IOException {
        byte[] res = null;
        if (null != object) {
            ByteArrayOutputStream loByteOutputStream = new ByteArrayOutputStream();
            writeTo(loByteOutputStream, object);
            res = loByteOutputStream.toByteArray();
        }
        return res;
    }
	
	private void writeTag(int tag) throws IOException {
		// The assert only runs when assertions are enabled. writeByte always keeps just the low 8
		// bits.
		assert(tag < 256);
		out.writeByte(tag);
	}

	private void flush() throws IOException {
		out.flush();
	}

	public void writeNull() throws IOException {
		writeTag('0');
	}

	public void writeInt(int value) throws IOException {
		writeTag('I');
		out.writeInt(value);
	}

	public void writeDouble(double value) throws IOException {
		writeTag('D');
		out.writeDouble(value);
	}

	public void writeBoolean(boolean flag) throws IOException {
		writeTag(flag ? 'Y' : 'N');
	}

	private void writeNetworkObject(NetworkObject networkObject) throws IOException {
		if (null == networkObject)
			writeNull();
		else {
			int id = TypeRegistry.idOf(networkObject.getClass());
			// idOf returns 0 for an unregistered class, so a class registered under id 0 is also
			// refused here.
			if (id == 0)
				throw new IOException("Object " + networkObject.getClass() + " not found in NetworkRegistry");
			writeTag('O');
			out.writeInt(id);
			// The fields follow the id. The reader creates the object from that id and then calls
			// readFrom.
			networkObject.writeTo(this);
		}
	}

	public void writeString(String string) throws IOException {
		if (null == string)
			writeNull();
		else {
			writeTag('S');
			// The written length is the UTF-8 byte count, not the character count. For example,
			// "é" is one character but two bytes.
			byte[] stringB = string.getBytes("UTF-8");
			out.writeInt(stringB.length);
			if (stringB.length > 0)
				out.write(stringB);
		}
	}

	public void writeDate(java.util.Date date) throws IOException {
		if (null == date)
			writeNull();
		else {
			writeTag('T');
			out.writeLong(date.getTime());
		}
	}

	public void writeBytes(byte[] bytes) throws IOException {
		if (null == bytes)
			writeNull();
		else {
			writeTag('R');
			out.writeInt(bytes.length);
			if (bytes.length > 0)
				out.write(bytes);
		}
	}

	public void writeList(List<?> list) throws IOException {
		if (null == list)
			writeNull();
		else {
			writeTag('A');
			int len = list.size();
			out.writeInt(len);
			// Each element goes through writeValue, so elements may be any supported type,
			// including nested lists and maps.
			for (Object option : list)
				writeValue(option);
		}
	}

	public void writeMap(Map<?, ?> props) throws IOException {
		if (null == props)
			writeNull();
		else {
			writeTag('M');
			int len = props.size();
			out.writeInt(len);
			if (len > 0) {
				// Entries are written in the map's iteration order, each key followed by its
				// value.
				for (Map.Entry<?, ?> entry : props.entrySet()) {
					writeValue(entry.getKey());
					writeValue(entry.getValue());
				}
			}
		}
	}

	// Longs are written as 32-bit ints and floats as doubles.
	protected void writeValue(Object value) throws IOException {
		if (null == value)
			writeNull();
		else if ( value instanceof String)
			writeString((String)value);
		else if ( value instanceof Integer || value instanceof Long)
			writeInt(((Number) value).intValue());
		else if ( value instanceof Float || value instanceof Double)
			writeDouble(((Number) value).doubleValue());
		else if ( value instanceof Boolean)
			writeBoolean(((Boolean)(value)).booleanValue());
		else if ( value instanceof NetworkObject)
			writeNetworkObject((NetworkObject)value);
		else if ( value instanceof Date)
			writeDate((Date)value);
		else if ( value instanceof byte[])
			writeBytes((byte[])value);
		else if ( value instanceof List)
			writeList((List)value);
		else if ( value instanceof Map)
			writeMap((Map)value);
		else
			throw new IllegalArgumentException("Must be a serializable object: " + value);
	}

}
