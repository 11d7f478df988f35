package as.you.wish.admin;

import as.you.wish.f.f.ServerClock;
import as.you.wish.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AdminMessage {
    private int type;
    private int returnCode;
    private int argument;
    private byte[] payload;
    private int sequence;

    private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
    public static final int HEADER_LENGTH = 4 + INT_SIZE * 5;
    private static final int BODY_LENGTH_OFFSET = 4 + INT_SIZE * 4;

    private static int readInt(byte[] data, int offset) {
        if (data.length < INT_SIZE + offset) {
            throw new IllegalArgumentException("Invalid header data");
        }
        return ((data[0 + offset] & 0xff) << 24) + ((data[1 + offset] & 0xff) << 16) + ((data[2 + offset] & 0xff) << 8)
                + ((data[3 + offset] & 0xff) << 0);
    }

    public static int readBodyLength(byte[] data) {
        if (data.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("Invalid header data");
        }
        return readInt(data, BODY_LENGTH_OFFSET);
    }

    public AdminMessage(int type, int returnCode, int transId, byte[] data) {
        super();
        setType(type);
        setReturnCode(returnCode);
        setArgument(transId);
        setPayload(data);
    }

    public AdminMessage(byte[] data, int offset, int length) {
        super();
        assert offset + length <= data.length : "Out of bound";
        
        if (length < HEADER_LENGTH) { 
            throw new IllegalArgumentException("Not enough data (header)");
        }
        // sync marker
        if (readInt(data, offset) != 1282228580) {
            throw new IllegalArgumentException("Invalid stream content (sync)");
        }
        setSequence(readInt(data, offset + INT_SIZE));
        setType(readInt(data, offset + INT_SIZE * 2));
        setReturnCode(readInt(data, offset + INT_SIZE * 3));
        setArgument(readInt(data, offset + INT_SIZE * 4));
        int bodyLen = readInt(data, offset + INT_SIZE * 5);
        if (bodyLen < 0) {
            throw new IllegalArgumentException("Invalid body length");
        }
        if (bodyLen > 0) {
            if (length - HEADER_LENGTH < bodyLen) {
                throw new IllegalArgumentException("Not enough data (body)");
            }
            byte[] payload = new byte[bodyLen];
            System.arraycopy(data, HEADER_LENGTH + offset, payload, 0, bodyLen);
            setPayload(payload);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("NGAdminMessage").append(" { ");
        out.append(AdminProtocol.describeMessage(this));
        out.append(", data=").append(getPayload() == null ? null : ServerClock.toPrintable(getPayload()));
        out.append(", tx=").append(getSequence());
        out.append(" } ");
        return out.toString();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException cause) {
            Logger.logException(cause);
        }
        return out.toByteArray();
    }

    public void writeTo(OutputStream out) throws IOException{
        DataOutputStream dos = new DataOutputStream(out);
        // sync marker
        dos.writeInt(1282228580);
        dos.writeInt(getSequence());
        dos.writeInt(getType());
        dos.writeInt(getReturnCode());
        dos.writeInt(getArgument());
        byte[] data = getPayload();
        if (null != data) {
            dos.writeInt(data.length);
            dos.write(data);
            dos.flush();
        } else {
            dos.writeInt(0);
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        assert this.returnCode < 0xffff;
        this.returnCode = returnCode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getArgument() {
        return argument;
    }

    public void setArgument(int transId) {
        this.argument = transId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
