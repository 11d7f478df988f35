/*
 * Base listener for admin connections. It builds an AdminConnection per channel through the
 * subclass's createChannel and forwards decoded messages to handleMessage except while closing. It
 * tracks a single lifecycle state (initial, connected, closing, closed) shared by every connection
 * it creates. Closing goes through sendCloseNotification, which queues a notify message; after a
 * write completes, onConnect sees the closing state and closes the socket. Static helpers turn
 * type, group and subtype into readable labels for logs.
 */
package as.you.wish.admin;

import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingKeyHandler;
import as.you.wish.net.NeoSelector;
import as.you.wish.h.b.TypeRegistry;
import as.you.wish.h.d.ConnectionControl;
import as.you.wish.admin.model.Authentication;
import as.you.wish.admin.model.ClientInfo;
import as.you.wish.admin.model.ResultInfo;
import as.you.wish.admin.model.SerialInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class AdminHandler
		implements AdminListener, ProtocolConstants
{

	protected static final int STATE_INITIAL = 0;
	protected static final int STATE_CONNECTED = 1;
	protected static final int STATE_CLOSING = 2;
	protected static final int STATE_CLOSED = 3;
	private int state = STATE_INITIAL;

	/**
	 * Registers four model classes under IDs 1 to 4 when this class is first initialised.
	 */
	static
	{
		TypeRegistry.register(1, ResultInfo.class);
		TypeRegistry.register(2, Authentication.class);
		TypeRegistry.register(3, ClientInfo.class);
		TypeRegistry.register(4, SerialInfo.class);
	}

	/**
	 * Picks a label family by type: type 5, group 2, subtype 7 gives CONFIG/SET/7, and an unlisted
	 * type 9 with group 1 and subtype 2 gives 9/1/2.
	 */
	public static String describe(AdminMessage msg)
	{
		String desc;
		switch (msg.getType())
		{
		case 3:
			desc = describeGestalt(msg.getGroup(), msg.getSubtype());
			break;
		case 1:
			desc = describeAuth(msg.getGroup(), msg.getSubtype());
			break;
		case 4:
			desc = describeLicense(msg.getGroup(), msg.getSubtype());
			break;
		case 2:
			desc = describeStatus(msg.getGroup(), msg.getSubtype());
			break;
		case 5:
			desc = describeConfig(msg.getGroup(), msg.getSubtype());
			break;
		case 253:
			desc = describeNotify(msg.getGroup(), msg.getSubtype());
			break;
		case 255:
			desc = describeAck(msg);
			break;
		case 254:
			desc = describeError(msg.getGroup(), msg.getSubtype());
			break;
		default:
			desc = String.valueOf(msg.getType());
			desc = desc + "/" + String.valueOf(msg.getGroup());
			desc = desc + "/" + String.valueOf(msg.getSubtype());
			break;
		}
		return desc;
	}

	private static String describeAck(AdminMessage msg)
	{
		// The copy's toString calls describe again, so the ACK label shows the rearranged fields.
		return "ACK(" + copyMessage(msg) + ")";
	}

	private static String describeError(int group, int subtype)
	{
		String desc = "ERROR/";
		desc = desc + String.valueOf(group);
		desc = desc + "/" + String.valueOf(subtype);
		return desc;
	}

	private static String describeGestalt(int group, int subtype)
	{
		String desc = "GESTALT/";
		desc = desc + String.valueOf(group);
		desc = desc + "/" + String.valueOf(subtype);
		return desc;
	}

	private static String describeConfig(int group, int subtype)
	{
		String desc = "CONFIG/";
		switch (group)
		{
		case 1:
			desc = desc + "GET";
			break;
		case 2:
			desc = desc + "SET";
			break;
		default:
			desc = desc + String.valueOf(group);
			break;
		}
		desc = desc + "/" + String.valueOf(subtype);
		return desc;
	}

	private static String describeNotify(int group, int subtype)
	{
		String desc = "NOTIFY/";
		switch (group)
		{
		case 4:
			desc = desc + "CONNECTION_WILL_CLOSE";
			break;
		default:
			desc = desc + String.valueOf(group);
			break;
		}
		desc = desc + "/" + String.valueOf(subtype);
		return desc;
	}

	private static String describeStatus(int group, int subtype)
	{
		String desc = "STATUS/";
		switch (group)
		{
		case 0:
			desc = desc + "GET";
			break;
		case 1:
			desc = desc + "SET";
			break;
		case 3:
			desc = desc + "CLOSED";
			break;
		default:
			desc = desc + String.valueOf(group);
			break;
		}
		desc = desc + "/" + String.valueOf(subtype);
		return desc;
	}

	private static String describeAuth(int group, int subtype)
	{
		String desc = "AUTH/";
		switch (group)
		{
		case 1:
			desc = desc + "OK";
			break;
		case 2:
			desc = desc + "ERROR";
			break;
		case 3:
			desc = desc + "REQUEST";
			break;
		default:
			desc = desc + String.valueOf(group);
			break;
		}
		desc = desc + "/" + String.valueOf(subtype);
		return desc;
	}

	/**
	 * For example, type 0 and srl 2 give LICENSE/GET_INFO/OK; unlisted values print as numbers.
	 */
	private static String describeLicense(int type, int srl)
	{
		String subtype;
		String desc = "LICENSE/";
		switch (type)
		{
		case 0:
			subtype = "GET_INFO";
			break;
		case 1:
			subtype = "GET_STATUS";
			break;
		case 2:
			subtype = "SET";
			break;
		default:
			subtype = String.valueOf(type);
			break;
		}
		desc = desc + subtype;
		desc = desc + "/";
		switch (srl)
		{
		case 1:
			subtype = "EXPIRED";
			break;
		case 3:
			subtype = "LOCKED";
			break;
		case 2:
			subtype = "OK";
			break;
		case -2:
			subtype = "HACKED";
			break;
		case -1:
			subtype = "ERROR";
			break;
		default:
			subtype = String.valueOf(srl);
			break;
		}
		desc = desc + subtype;
		return desc;
	}

	public static AdminMessage copyMessage(AdminMessage msg)
	{
		// In the copy, the type is the original group, the group is the upper 16 bits of the
		// subtype, and the subtype is the lower 16 bits. The upper bits use an arithmetic shift,
		// so the sign carries. For example, subtype 0x00030005 gives group 3 and subtype 5. The
		// data array is shared and tx is kept.
		int t = msg.getGroup();
		int subtype = (msg.getSubtype()
				& ~0xffff)
				>> 16;
		int g = msg.getSubtype() & 0xffff;
		byte[] d = msg.getData();
		AdminMessage ack = new AdminMessage(t, subtype, g, d);
		ack.setTx(msg.getTx());
		return ack;
	}

	
	@Override
	public final ConnectionControl newConnection(NeoSelector handler,
			SocketChannel key)
			throws IOException
	
	{
		AdminConnection connection = new AdminConnection(handler, createChannel(handler,key), this);
		state = STATE_CONNECTED;
		onConnected(connection);
		return connection;
	}

	/**
	 * Additional execution logic on initialization.
	 * The connection state changes to '{@link #STATE_CONNECTED}'
	 * just before this method is called.
	 */
	protected void onConnected(AdminConnection connection)
	{

	}

	// Message handling is done by implementation of handleMessage

	@Override
	public final void onData(ConnectionControl source, ByteBuffer data)
	{
		
	}

	/**
	 * AdminConnection overrides onWriteComplete without calling this, so completed admin writes
	 * arrive through onConnect instead.
	 */
	@Override
	public final void onWriteDone(ConnectionControl source)
	{

	}

	/**
	 * The subclass supplies the channel wrapper that the new AdminConnection registers with the
	 * selector.
	 */
	abstract protected DelegatingKeyHandler createChannel(NeoSelector selector, SocketChannel key);


	public void onDisconnect(ConnectionControl source)
	{
		Logger.warning("Socket disconnected: " + source);
	}

	public void onIoError(ConnectionControl source, IOException e)
	{
		Logger.logExceptionWithMessage(e, "Socket exception");
	}

	public void onTimeout(ConnectionControl source)
	{
		Logger.warning("Admin connection timeout, close connection."); 
		// Closing calls back onClose, which sets the state to CLOSED.
		closeConnection(source);
	}

	public void onClose(ConnectionControl source)
	{
		Logger.info("Close Admin connection");
		state = STATE_CLOSED;
	}

	protected int getState()
	{
		return this.state;
	}

	protected void sendCloseNotification(AdminConnection connection)
	{
		// Only a connected handler sends the notification; a second call while closing just logs.
		if (STATE_CONNECTED != state)
		{
			Logger.warning("Closing but not connected");
		}
		else
		{
			this.state = STATE_CLOSING;
			Logger.info("Send Close Notification");
			// Type 253 with group 4 is described as NOTIFY/CONNECTION_WILL_CLOSE; it has no body,
			// so the frame is just the 24 header bytes.
			AdminMessage msg = new AdminMessage(253,
					4, 0, null);
			connection.enqueue(msg);
		}
	}

	protected void closeConnection(ConnectionControl connection)
	{
		if (null != connection)
		{
			connection.close();
		}
	}

	protected abstract void handleMessage(AdminConnection connection,
			AdminMessage msg) throws Exception;

	@Override
	public final void onMessage(AdminConnection connection, AdminMessage msg)
	{
		// Incoming messages are dropped while closing.
		if (STATE_CLOSING == state)
		{
			Logger.warning("Receive message but closing connection.");
		}
		else
		{
			try
			{
				handleMessage(connection, msg);
			}
			catch (Exception e)
			{
				// Exceptions from handleMessage are logged and not rethrown, so parsing continues
				// with the next buffered message.
				Logger.logException(e);
			}
		}
	}

	protected void onReady(AdminConnection connection)
	{
	}

	@Override
	public final void onConnect(AdminConnection connection)
	{
		// Runs after each completed write; in the closing state it closes the socket, which is how
		// sendCloseNotification ends the connection.
		if (STATE_CLOSING == this.state)
		{
			closeConnection(connection);
		}
		else
		{
			onReady(connection);
		}
	}	

}
