package as.you.wish.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.net.AbstractSocketClient;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.NioServer;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.net.serial.TypeRegistry;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The admin protocol between a server session (AdminProtocol on an NioServer) and a client
 * (TransactionChannel on an AbstractSocketClient) over loopback, plain and over TLS.
 */
public class AdminExchangeTest {
	static {
		// The admin TLS context holds no key, so only anonymous suites can be negotiated; the JVM
		// disables those unless told otherwise before its TLS classes load.
		List<String> kept = new ArrayList<String>();
		for (String entry : Security.getProperty("jdk.tls.disabledAlgorithms").split(",")) {
			if (!entry.trim().equals("anon")) {
				kept.add(entry.trim());
			}
		}
		Security.setProperty("jdk.tls.disabledAlgorithms", String.join(", ", kept));
	}

	/** Server session: answers LICENSE with an ACK echoing the SerialInfo, anything else with ERROR. */
	static class Session extends AdminProtocol {
		private final boolean ssl;

		Session(boolean ssl) {
			this.ssl = ssl;
		}

		@Override
		protected DelegatingHandler createTransport(SelectorLoop loop, SocketChannel ch) {
			return ssl ? SslFactory.createSslTransport(ch, loop, false) : new DelegatingHandler(ch);
		}

		@Override
		protected void onConnected(AdminConnection conn) {
			try {
				conn.enqueue(new AdminMessage(253, 1, 0, ObjectWriter.toBytes(Collections.singletonMap("status", 2))));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void handleMessage(AdminConnection conn, AdminMessage msg) throws Exception {
			AdminMessage reply;
			if (msg.getType() == 4) {
				Object info = ObjectReader.readObject(msg.getPayload());
				reply = new AdminMessage(255, 4, msg.getReturnCode() << 16 | 1, ObjectWriter.toBytes(info));
			} else {
				ErrorInfo err = new ErrorInfo(msg.getType(), msg.getReturnCode(), -1, "unsupported gestalt");
				reply = new AdminMessage(254, err.type, err.subtype, ObjectWriter.toBytes(err));
			}
			reply.setSequence(msg.getSequence());
			conn.enqueue(reply);
			conn.requestRead();
		}
	}

	static class Server extends NioServer {
		private final boolean ssl;

		Server(boolean ssl) throws NioServer.ServerException {
			this.ssl = ssl;
		}

		int open() throws Exception {
			int port = bind("127.0.0.1", 0).socket().getLocalPort();
			start();
			return port;
		}

		// stop() waits up to 5 s when the loop ends before it starts waiting.
		void close() {
			selector.shutdown(false, 0);
		}

		@Override
		public ConnectionHandler findHandler(int port) {
			return new Session(ssl);
		}
	}

	static class Client extends TransactionChannel {
		final CountDownLatch connected = new CountDownLatch(1);

		Client(boolean ssl) {
			super(ssl);
		}

		@Override
		protected void onConnected(AdminConnection conn) {
			super.onConnected(conn);
			connected.countDown();
		}

		@Override
		protected void handleStatus(AdminConnection conn, AdminMessage msg) {
		}

		@Override
		protected void handleLicense(AdminConnection conn, AdminMessage msg) {
		}

		@Override
		protected void handleCategory(AdminConnection conn, AdminMessage msg) {
		}
	}

	static class Connector extends AbstractSocketClient {
		private final ConnectionHandler handler;

		Connector(SelectorLoop loop, ConnectionHandler handler) {
			super(loop);
			this.handler = handler;
		}

		@Override
		protected ConnectionHandler newHandler(SocketChannel channel, Object attached) {
			return handler;
		}

		@Override
		protected void handleData(Connection connection, Object attached, ConnectionHandler h) {
			connection.requestRead();
		}

		@Override
		protected void handleError(SelectableChannel channel, Object attached, IOException ex) {
		}
	}

	/** Collects what reaches a ResponseHandler: AdminMessages from ACKs, ErrorInfos from ERRORs. */
	static class Replies implements TransactionChannel.ResponseHandler {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final List<Integer> codes = new ArrayList<Integer>();

		public void onResponse(TransactionChannel channel, AdminMessage response) {
			received.add(response);
		}

		public void onEventResponse(TransactionChannel channel, int code, int arg, ErrorInfo err) {
			codes.add(code);
			received.add(err);
		}

		Object next() throws InterruptedException {
			Object reply = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no reply", reply);
			return reply;
		}
	}

	static class Observer implements NotificationCenter.Listener {
		final BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();

		public void onNotification(int priority, Notification notification) {
			received.add(notification);
		}
	}

	private Server server;
	private Connector connector;
	private SelectorLoop clientLoop;
	private Client client;
	private final Observer observer = new Observer();

	private void connect(boolean ssl) throws Exception {
		server = new Server(ssl);
		int port = server.open();
		client = new Client(ssl);
		client.getListeners().addObserver(observer, 0, EventChannel.EVENT_STATUS_CHANGED, null);
		clientLoop = new SelectorLoop();
		connector = new Connector(clientLoop, client);
		connector.start2();
		connector.connect("127.0.0.1", port);
		assertTrue("not connected", client.connected.await(10, TimeUnit.SECONDS));
	}

	@After
	public void tearDown() {
		if (connector != null) {
			connector.stop();
		}
		if (server != null) {
			server.close();
		}
	}

	private static SerialInfo serial(String serial) {
		SerialInfo info = new SerialInfo();
		info.serial = serial;
		info.client = "client";
		info.license = "license";
		info.expiration = new Date(1700000000000L);
		return info;
	}

	// Sends on the client's loop thread, as replies to earlier requests are written there too.
	private void send(final AdminMessage msg, final Replies handler) throws InterruptedException {
		clientLoop.invokeAndWait(new Runnable() {
			public void run() {
				client.sendRequest(msg, handler);
			}
		});
	}

	private void assertAck(Replies handler, String serial, int tx) throws Exception {
		AdminMessage ack = (AdminMessage) handler.next();
		assertEquals(4, ack.getType());
		assertEquals(2, ack.getReturnCode());
		assertEquals(1, ack.getArgument());
		assertEquals(tx, ack.getSequence());
		SerialInfo info = (SerialInfo) ObjectReader.readObject(ack.getPayload());
		assertEquals(serial, info.serial);
		assertEquals("client", info.client);
		assertEquals("license", info.license);
		assertEquals(new Date(1700000000000L), info.expiration);
	}

	private void assertError(Replies handler) throws Exception {
		ErrorInfo err = (ErrorInfo) handler.next();
		assertEquals("unsupported gestalt", err.message);
		assertEquals(-1, err.code);
		assertEquals(Integer.valueOf(3), handler.codes.get(0));
	}

	private void assertStatusNotified() throws Exception {
		Notification n = observer.received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no notification", n);
		assertEquals(2, n.getUserInfo().get("status"));
	}

	@Test
	public void ackReachesTheHandlerOfItsTransactionWithPayloadDecoded() throws Exception {
		connect(false);
		final Replies first = new Replies();
		final Replies second = new Replies();
		final AdminMessage a = new AdminMessage(4, 2, 0, ObjectWriter.toBytes(serial("A")));
		final AdminMessage b = new AdminMessage(4, 2, 0, ObjectWriter.toBytes(serial("B")));
		clientLoop.invokeAndWait(new Runnable() {
			public void run() {
				client.sendRequest(a, first);
				client.sendRequest(b, second);
			}
		});
		assertAck(first, "A", 1);
		assertAck(second, "B", 2);
	}

	@Test
	public void manyRequestsSentAtOnceAllGetTheirAck() throws Exception {
		connect(false);
		final List<Replies> handlers = new ArrayList<Replies>();
		final List<AdminMessage> requests = new ArrayList<AdminMessage>();
		for (int i = 0; i < 20; i++) {
			handlers.add(new Replies());
			requests.add(new AdminMessage(4, 2, 0, ObjectWriter.toBytes(serial("R" + i))));
		}
		clientLoop.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < requests.size(); i++) {
					client.sendRequest(requests.get(i), handlers.get(i));
				}
			}
		});
		for (int i = 0; i < handlers.size(); i++) {
			assertAck(handlers.get(i), "R" + i, i + 1);
		}
	}

	@Test
	public void errorReplyReachesOnEventResponse() throws Exception {
		connect(false);
		Replies handler = new Replies();
		send(new AdminMessage(3, 5, 0, null), handler);
		assertError(handler);
	}

	@Test
	public void serverNotifyIsPostedOnTheClientNotificationCenter() throws Exception {
		connect(false);
		assertStatusNotified();
	}

	@Test
	public void sameExchangeOverTls() throws Exception {
		connect(true);
		assertStatusNotified();
		Replies ack = new Replies();
		send(new AdminMessage(4, 2, 0, ObjectWriter.toBytes(serial("S"))), ack);
		assertAck(ack, "S", 1);
		Replies error = new Replies();
		send(new AdminMessage(3, 5, 0, null), error);
		assertError(error);
	}

	@Test
	public void invokeAndWaitReturnsWhenTheTaskThrows() throws Exception {
		final SelectorLoop loop = new SelectorLoop();
		new Thread(loop).start();
		Thread caller = new Thread(new Runnable() {
			public void run() {
				try {
					loop.invokeAndWait(new Runnable() {
						public void run() {
							throw new IllegalStateException("task failed");
						}
					});
				} catch (InterruptedException e) {
				}
			}
		});
		caller.setDaemon(true);
		caller.start();
		caller.join(10000);
		boolean waiting = caller.isAlive();
		loop.shutdown(false, 0);
		assertFalse("invokeAndWait never returned", waiting);
	}

	/** Server session that records what its connection frames; no loop runs. */
	static class Recorder extends Session {
		final List<AdminMessage> messages = new ArrayList<AdminMessage>();
		boolean closed;

		Recorder() {
			super(false);
		}

		@Override
		protected void handleMessage(AdminConnection conn, AdminMessage msg) {
			messages.add(msg);
		}

		@Override
		public void onClosed(Connection connection) {
			closed = true;
		}
	}

	private AdminConnection connection(Recorder recorder, SocketChannel[] ends) throws IOException {
		ServerSocketChannel listener = ServerSocketChannel.open();
		listener.bind(new InetSocketAddress("127.0.0.1", 0));
		ends[0] = SocketChannel.open(listener.getLocalAddress());
		ends[1] = listener.accept();
		listener.close();
		return new AdminConnection(new SelectorLoop(), new DelegatingHandler(ends[1]), recorder);
	}

	private static void feed(AdminConnection conn, byte[] data, int from, int to) {
		conn.onDataRead(null, null, ByteBuffer.wrap(data, from, to - from), to - from);
	}

	@Test
	public void messageSplitAcrossTwoReadsIsFramedOnce() throws Exception {
		Recorder recorder = new Recorder();
		SocketChannel[] ends = new SocketChannel[2];
		AdminConnection conn = connection(recorder, ends);
		AdminMessage sent = new AdminMessage(4, 2, 7, ObjectWriter.toBytes(serial("X")));
		sent.setSequence(9);
		byte[] frame = sent.toBytes();

		feed(conn, frame, 0, 30);
		assertTrue(recorder.messages.isEmpty());
		feed(conn, frame, 30, frame.length);

		assertEquals(1, recorder.messages.size());
		AdminMessage got = recorder.messages.get(0);
		assertEquals(9, got.getSequence());
		assertEquals(7, got.getArgument());
		assertEquals("X", ((SerialInfo) ObjectReader.readObject(got.getPayload())).serial);
		ends[0].close();
		conn.close();
	}

	@Test
	public void negativeFrameLengthClosesTheConnection() throws Exception {
		Recorder recorder = new Recorder();
		SocketChannel[] ends = new SocketChannel[2];
		AdminConnection conn = connection(recorder, ends);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : new int[] {MessageTypes.SIGNATURE, 1, 4, 2, 0, -1}) {
			out.writeInt(value);
		}
		byte[] frame = bytes.toByteArray();

		feed(conn, frame, 0, frame.length);

		assertTrue(recorder.closed);
		assertFalse(ends[1].isOpen());
		assertTrue(recorder.messages.isEmpty());
		ends[0].close();
	}

	/** Wire object with one double field, for the null tag in readDouble. */
	public static class Measure implements NetworkObject {
		public double value = -1;

		public void readFrom(ObjectReader reader) throws IOException {
			value = reader.readDouble();
		}

		public void writeTo(ObjectWriter writer) throws IOException {
			writer.writeNull();
		}
	}

	@Test
	public void nullTaggedNumbersReadAsZeroAndKeepTheStreamInStep() throws Exception {
		TypeRegistry.register(1, ErrorInfo.class);
		TypeRegistry.register(1000, Measure.class);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte('O');
		out.writeInt(1);
		out.writeByte('0');
		out.writeByte('I');
		out.writeInt(5);
		out.writeByte('I');
		out.writeInt(-1);
		out.writeByte('S');
		out.writeInt(1);
		out.writeByte('x');

		ErrorInfo err = (ErrorInfo) ObjectReader.readObject(bytes.toByteArray());

		assertEquals(0, err.type);
		assertEquals(5, err.subtype);
		assertEquals(-1, err.code);
		assertEquals("x", err.message);
		assertEquals(0.0, ((Measure) ObjectReader.readObject(ObjectWriter.toBytes(new Measure()))).value, 0.0);
	}
}
