/*
 * Models one admin protocol frame and converts it to and from bytes. The frame is a 24-byte header
 * of six big-endian ints (sync value, transaction id, type, group, subtype, body length) followed
 * by the body. The byte-array constructor checks and parses a frame that AdminConnection has
 * already sized with readBodyLength, and toBytes and writeTo produce the same layout for sending.
 */
package as.you.wish.admin;

import as.you.wish.util.Logger;
import as.you.wish.f.f.ServerClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * AdminProtocol. This protocol is made of fixed-length and variable-length
 * messages.
 * The messages of this protocol share common header as shown below, followed by some binary data.
 * 
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                             SYNC                              |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                             TX_ID                             |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                             TYPE                              | 
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+     
 *  |                             GROUP                             | 	  
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
 *  |                             SUBTYPE                           |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
 *  |                             LENGTH                            |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
 *  |                             DATA                              |
 *  | -                        ( LENGTH )                           |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
*/

public class AdminMessage 
{

	private int tx;
	private int type;
	private int group;
	private int subtype;
	private byte[] data;

	private static final int INT_SIZE = 4;
	/**
	 * Six 4-byte ints make 24 bytes; LENGTH_OFFSET 20 is where the sixth int, the body length,
	 * begins.
	 */
	public static final int HEADER_SIZE = 6 * INT_SIZE;
	private static final int LENGTH_OFFSET = 5 * INT_SIZE;

	private static int readInt(byte[] data, int offset)
	{
		if (data.length < offset + INT_SIZE)
		{
			throw new IllegalArgumentException("Invalid header data");
		}
		// Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or above yields a
		// negative int.
		return (((data[0 + offset] & 0xFF) << 24)
				+ ((data[1 + offset] & 0xFF) << 16)
				+ ((data[2 + offset] & 0xFF) << 8)
				+ ((data[3 + offset] & 0xFF) << 0));
	}

	public static int readBodyLength(byte[] header)
	{
		// Requires the whole header in the array, not just the length field; AdminConnection's
		// buffer is never smaller than 1024 bytes.
		if (header.length < HEADER_SIZE)
		{
			throw new IllegalArgumentException("Invalid header data");
		}
		return readInt(header, LENGTH_OFFSET);
	}

	/**
	 * tx stays 0 until setTx is called.
	 */
	public AdminMessage(int type, int group, int subtype, byte[] data)
	{
		this.setType(type);
		this.setGroup(group);
		this.setSubtype(subtype);
		this.setData(data);
	}

	public AdminMessage(byte[] buffer, int offset, int len)
	{
		// Checked only when assertions are enabled; readInt still throws IllegalArgumentException
		// if the header runs past the array.
		assert (offset + len <= buffer.length): "Out of bound";
		if (len < HEADER_SIZE)
		{
			throw new IllegalArgumentException("Not enough data (header)");
		}
		// Every frame must start with this fixed sync value, which writeTo also writes.
		if (readInt(buffer, offset) != 1282228580)
		{
			throw new IllegalArgumentException("Invalid stream content (sync)");
		}
		this.setTx(readInt(buffer, offset + 1 * INT_SIZE));
		this.setType(readInt(buffer, offset + 2 * INT_SIZE));
		this.setGroup(readInt(buffer, offset + 3 * INT_SIZE));
		this.setSubtype(readInt(buffer, offset + 4 * INT_SIZE));
		int bodyLen = readInt(buffer, offset + 5 * INT_SIZE);
		// A length of 0 or less leaves data null; with len 34 and length 10, the 10 bytes after
		// the header are copied.
		if (bodyLen > 0)
		{
			if (len - HEADER_SIZE < bodyLen)
			{
				throw new IllegalArgumentException("Not enough data (body)");
			}
			byte[] tmp = new byte[bodyLen];
			System.arraycopy(buffer, HEADER_SIZE + offset, tmp, 0, bodyLen);
			this.setData(tmp);
		}
	}

	@Override
	public String toString()
	{
		// Uses AdminHandler.describe for the type label and ServerClock.toPrintable for the body.
		return "NGAdminMessage "
				+ "{ "
				+ AdminHandler.describe(this)
				+ ", data=" +
			(getData() == null ? null : ServerClock.toPrintable(getData()))
			       + ", tx=" + getTx() + " } ";
	}

	public byte[] toBytes()
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		try
		{
			writeTo(buff);
		}
		catch (IOException e)
		{
			// Should never happen :
			Logger.logException(e);
		}
		// The result is 24 bytes plus the body length, for example 34 for a 10-byte body.
		return buff.toByteArray();
	}

	public void writeTo(OutputStream stream) throws IOException
	{

		// Should be fine as DataOutputStream writes big-endian byte order.
		DataOutputStream ds = new DataOutputStream(stream);
		ds.writeInt(1282228580);
		ds.writeInt(getTx());
		ds.writeInt(getType());
		ds.writeInt(getGroup());
		ds.writeInt(getSubtype());

		byte[] data = getData();
		if (null != data)
		{
			// The length comes from the array itself, and a null body writes length 0 and no
			// bytes.
			ds.writeInt(data.length);
			ds.write(data);
			ds.flush();
		}
		else
		{
			ds.writeInt(0);
		}

	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getGroup()
	{
		return group;
	}

	public void setGroup(int group)
	{
		assert(this.group < 65535);
		this.group = group;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int getSubtype()
	{
		return subtype;
	}

	public void setSubtype(int subtype)
	{
		this.subtype = subtype;
	}

	public int getTx()
	{
		return tx;
	}

	public void setTx(int tx)
	{
		this.tx = tx;
	}
}
