/*
 * Serves one admin console connection: it picks a plain or SSL channel, runs a credential
 * handshake when authentication is enabled, then dispatches status, gestalt, license and
 * notification requests by message type and group. Replies share envelopes built here: type 255
 * carries a status packed with the group into the subtype, 254 carries a serialized ResultInfo,
 * and 253 pushes license and product-connection changes observed through NotificationCenter. The
 * handshake and the command phase share the nonce, failedAttempts and authRequired fields.
 * onConnected must run before any push can go out, because it stores the connection that pushes
 * are enqueued on.
 */
package as.you.app.admin2;

import as.you.c.c.ProductRegistry;
import as.you.app.license.LicenseManager;
import as.you.app.admin.AdminServer;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.BaseAdminHandler;
import as.you.wish.admin.SslChannelFactory;
import as.you.wish.admin.model.Authentication;
import as.you.wish.admin.model.ResultInfo;
import as.you.wish.admin.model.SerialInfo;
import as.you.wish.net.DelegatingKeyHandler;
import as.you.wish.net.NeoSelector;
import as.you.wish.h.d.ConnectionControl;
import as.you.wish.h.b.ObjectReader;
import as.you.wish.h.b.ObjectWriter;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;
import as.you.wish.core.util.VersionUtils;
import as.you.wish.young.DateConfig;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;

/**
 * Authenticate the connected client and serve CPXooloo commands.
 * 
 */
public class AdminHandler extends BaseAdminHandler implements
		NotificationCenter.Listener {

	private AdminServer server;
	/**
	 * Last challenge nonce, sent in the upper 16 bits of the challenge flags and replaced by every
	 * new challenge.
	 */
	private int nonce;
	/**
	 * Count of failed credential checks on this handler; the third one rejects and disconnects the
	 * client.
	 */
	private int failedAttempts;
	/**
	 * True while the client may issue commands: it is set at construction when authentication is
	 * disabled, or after a successful credential check; while it is false, handleMessage only runs
	 * the handshake.
	 */
	private boolean authRequired;
	/**
	 * Connection stored by onConnected; while it is null, onNotification drops events.
	 */
	private AdminConnection outbound;
	private static final int LICENSE_SELECTOR = 2;
	private static final int CPX_SELECTOR = 3;

	public AdminHandler(AdminServer adminServer) {
		super();
		server = adminServer;
		// Inverted because the field means that commands are allowed: with authentication off, the
		// client starts in the command phase.
		authRequired = !AdminSettings.isAuthEnabled();
		Logger.debug("Created admin handler for " + adminServer);
		NotificationCenter.getInstance().addObserver(this, LICENSE_SELECTOR,
				"LicenseStatusDidChange", null);
		NotificationCenter.getInstance().addObserver(this, CPX_SELECTOR,
				"CPXoolooStatusDidChange", null);
	}

	protected AdminConnection getOutbound() {
		return outbound;
	}

	/**
	 * Turns a license or product-connection change into a type 253 push with group 2 or 1 and a
	 * serialized map whose 'status' entry holds the current value; events that arrive before a
	 * client connects, or that carry an unknown selector, are dropped.
	 */
	public void onNotification(int sel, Notification notice) {
		if (null != outbound) {
			AdminMessage msg;
			int group = 0;
			HashMap<String, Object> info = new HashMap<String, Object>();
			switch (sel) {
			case LICENSE_SELECTOR:
				group = 2;
				info.put("status", LicenseManager.getStatus());
				break;
			case CPX_SELECTOR:
				group = 1;
				info.put("status", ProductRegistry.isConnected());
				break;
			default:
				Logger.warning("Unhandled notification with sel=" + sel
						+ " and " + notice);
				return;
			}
			msg = new AdminMessage(253, group, 0, null);
			try {
				// If serialization fails, the exception is only logged and the message is still
				// enqueued without the status data.
				msg.setData(ObjectWriter.toBytes(info));
			} catch (IOException e) {
				Logger.logException(e);
			}
			getOutbound().enqueue(msg);
		}
	}

	@Override
	protected DelegatingKeyHandler createChannel(NeoSelector reactor,
			SocketChannel channel) {
		DelegatingKeyHandler channelHandler;
		// Read for each accepted socket, so a changed admin.ssl setting applies to later
		// connections.
		if (AdminSettings.isSslEnabled()) {
			if (Logger.isVerboseEnabled()) {
				Logger.verbose("Create SSL Channel:" + channel);
			}
			channelHandler = SslChannelFactory.createSslChannel(channel,
					reactor, false);
		} else {
			if (Logger.isVerboseEnabled()) {
				Logger.verbose("Open Connection Channel: " + channel);
			}
			channelHandler = new DelegatingKeyHandler(channel);
		}
		return channelHandler;
	}

	/**
	 * Send the first message to the newly connected client.
	 * 
	 */
	@Override
	protected void onConnected(AdminConnection conn) {
		// With authentication disabled, the client gets the (1,1) accepted message at once, the
		// same one sent after a successful login; otherwise it gets a challenge.
		if (!authRequired) {
			sendChallenge(conn, false);
		} else {
			conn.enqueue(new AdminMessage(1, 1, 0, null));
		}
		outbound = conn;
	}

	/**
	 * Send an authentication challenge. Bit 0 of the flags marks a failed
	 * previous attempt, bit 8 marks the challenge and the upper 16 bits carry
	 * a random nonce.
	 */
	private void sendChallenge(AdminConnection conn, boolean error) {
		int flags = 0;
		if (error) {
			flags |= 1;

		}
		flags |= 0x100;
		// 0xffff times a value in [0,1) truncates to 0..65534, and once shifted into the top half
		// it can set the sign bit. Example: error true and nonce 0x1234 give flags 0x12340101.
		nonce = ((int) (0xffff * Math.random())) & 0xFFFF;
		flags |= (nonce << 16);
		conn.enqueue(new AdminMessage(1, 3, flags, null));
	}

	private void rejectClient(AdminConnection conn) {
		// Sent as a ResultInfo with type 1, group 2 and status -1 before the connection is closed.
		sendErrorText(conn, 0, 1, 2, -1, "Authentification failed");
		disconnect(conn);
	}

	/**
	 * 
	 * @param msg
	 *            with optional credential
	 * @return true if user is authenticated and authorized
	 */
	private boolean verifyAuthentication(AdminMessage msg) {
		// A payload that fails to deserialize, or that decodes to null, counts as a failed
		// attempt; only IOException is caught here.
		try {
			Authentication auth = (Authentication) ObjectReader
					.readFromBytes(msg.getData());
			if (null != auth) {
				return UserStore.getInstance().verifyCredentials(auth);
			}
		} catch (IOException e) {
			Logger.logExceptionWithMessage(e,
					"Authentication serialization error.");
		}
		return false;
	}

	/**
	 * Simple reply with status code. Can be used with any message type.
	 */
	private void sendResponse(AdminConnection conn, AdminMessage msg, int status) {
		// Echoes the request's transaction id, type and group so the client can match the reply.
		sendStatus(conn, msg.getTx(), msg.getType(), msg.getGroup(), status);
	}

	/**
	 * Status reply without payload.
	 */
	protected void sendStatus(AdminConnection conn, int tx, int type,
			int group, int status) {
		sendStatusBytes(conn, tx, type, group, status, null);
	}

	/**
	 * Status reply (0..0xFFFF) with an optional payload.
	 */
	protected void sendStatusBytes(AdminConnection conn, int tx, int type,
			int group, int status, byte[] payload) {
		// The status has to fit in 16 bits because it shares the subtype with the group: group 4
		// and status 2 give subtype 0x00040002.
		assert status >= 0;
		assert status <= 0xFFFF;
		AdminMessage reply = buildMessage(type, payload);
		reply.setSubtype((group << 16) | status);
		reply.setTx(tx);
		conn.enqueue(reply);
	}

	protected AdminMessage buildMessage(int type, byte[] payload) {
		return new AdminMessage(255, type, 0, payload);
	}

	/**
	 * Type 254 carries a serialized ResultInfo and copies its type and subtype into the header; if
	 * serialization fails, the connection is closed instead of sending a reply.
	 */
	protected void sendPayload(AdminConnection conn, int tx, ResultInfo info) {
		try {
			AdminMessage reply = new AdminMessage(254,
					info.type, info.subtype, ObjectWriter.toBytes(info));
			reply.setTx(tx);
			conn.enqueue(reply);
		} catch (IOException e) {
			Logger.logException(e);
			// drop connection
			closeConnection((ConnectionControl) conn);
		}
	}

	protected void sendErrorText(AdminConnection conn, int tx, int type,
			int group, int status, String errorMessage) {
		// Used for failures whose status may be negative, such as -1, which the 16-bit status
		// reply cannot carry.
		ResultInfo result = new ResultInfo(type, group, status, errorMessage);
		sendPayload(conn, tx, result);
	}

	protected void sendErrorReply(AdminConnection conn, AdminMessage msg,
			int status, String errorMessage) {
		sendErrorText(conn, msg.getTx(), msg.getType(), msg.getGroup(), status,
				errorMessage);
	}

	protected void sendException(AdminConnection conn, AdminMessage incoming,
			Throwable x, String details) {
		Logger.logException(x);
		// Logs the full exception and sends its text with status -1, in the form '<details>,
		// because <exception>'.
		sendErrorReply(conn, incoming, -1, details + ", because " + x);
	}

	/**
	 * Process the message received from the client.
	 */
	@Override
	protected void handleMessage(AdminConnection conn, AdminMessage msg)
			throws Exception {
		// Only BackingStoreException is turned into an error reply; IOException from license
		// handling and the UnsupportedOperationException of type 5 propagate to the caller and
		// skip flushIfPending.
		try {
			if (authRequired) {
				// Command phase: the message type selects the handler and the group selects the
				// operation within it.
				switch (msg.getType()) {
				case 2:
					handleStatus(conn, msg);
					break;
				case 3:
					handleGestalt(conn, msg);
					break;
				case 4:
					handleLicense(conn, msg);
					break;
				case 5:
					handleUnsupported(conn, msg);
					break;
				case 253:
					handleNotification(conn, msg);
					break;
				default:
					Logger.warning("Unhandled message subtype "
							+ msg.getGroup() + " of " + msg);
					break;
				}
			} else {
				// Handshake phase: any message other than a type 1 login gets a fresh challenge
				// without the error bit and does not count as a failure.
				if (msg.getType() != 1) {
					sendChallenge(conn, false);
				} else {
					if (!verifyAuthentication(msg)) {
						failedAttempts++;
						// Failures 1 and 2 get a challenge with the error bit set; failure 3
						// rejects the client.
						if (failedAttempts > 2) {
							rejectClient(conn);
						} else {
							sendChallenge(conn, true);
						}
					} else {
						// Moves to the command phase and confirms with the same (1,1) message that
						// is sent when authentication is disabled.
						authRequired = true;
						conn.enqueue(new AdminMessage(1, 1, 0, null));
					}
				}
			}
		} catch (BackingStoreException e) {
			sendException(conn, msg, e, "Error while handling" + msg);
		}
		flushIfPending(conn);
	}

	protected void flushIfPending(AdminConnection conn) {
		if (1 == getState()) {
			conn.waitForData();
		}
	}

	protected void handleNotification(AdminConnection conn, AdminMessage msg)
			throws BackingStoreException {
		switch (msg.getGroup()) {
		case 4:
			closeConnection((ConnectionControl) conn);
			break;

		default:
			Logger.warning("Unhandled notification " + msg);
		}
	}

	protected void handleStatus(AdminConnection conn, AdminMessage msg) {
		switch (msg.getGroup()) {
		case 0:
			handleStatusQuery(conn, msg);
			break;
		case 1: {
			// Group 1 sets the product connection, where any non-zero flags value means connected;
			// the reply status is the state read back afterwards, 1 or 0.
			boolean active = msg.getFlags() != 0;
			if (active != ProductRegistry.isConnected()) {
				ProductRegistry.setConnected(active);
			}
			sendResponse(conn, msg, ProductRegistry.isConnected() ? 1 : 0);
		}
			break;
		default:
			Logger.warning("Unsupported status request subtype="
					+ msg.getGroup());
		}
	}

	/**
	 * Check then add version number.
	 */
	private void handleStatusQuery(AdminConnection conn, AdminMessage msg) {
		// Status is 1 when the product is connected; the version bytes are attached, and the
		// version stored, only when needsUpdate reports it for the current version.
		int status = ProductRegistry.isConnected() ? 1 : 0;
		byte[] extra = null;
		int currentVersion = ProductRegistry.getVersion();
		if (VersionUtils.needsUpdate(currentVersion)) {
			extra = VersionUtils.toBytes(currentVersion);
			VersionUtils.storeVersion(currentVersion);
		}
		sendStatusBytes(conn, msg.getTx(), msg.getType(), msg.getGroup(),
				status, extra);
	}

	/**
	 * Only subtype -1 is answered, with the product version; every other subtype yields -1, which
	 * handleGestalt treats as unsupported, so a version of -1 is reported as unsupported too.
	 */
	protected int getGestalt(int subtype) {
		switch (subtype) {
		case -1:
			return ProductRegistry.getVersion();
		default:
			Logger.warning("Unhandled gestalt subtype " + subtype);
			return -1;
		}

	}

	private void handleGestalt(AdminConnection conn, AdminMessage msg) {
		int gestalt = getGestalt(msg.getGroup());
		// A supported value goes back as the 16-bit status of a type 3 reply; otherwise a
		// ResultInfo with status 1 is sent.
		if (-1 != gestalt) {
			sendStatus(conn, msg.getTx(), 3, msg.getGroup(),
					gestalt);
		} else {
			sendErrorText(conn, msg.getTx(), 3,
					msg.getGroup(), 1,
					"unsupported gestalt");
		}
	}

	protected void handleLicense(AdminConnection conn, AdminMessage msg)
			throws IOException {
		DateConfig dateConfig = DateConfig.getInstance();
		// Group 0 checks the stored license, group 1 reports the current status, and group 2
		// activates a new serial; a null dateConfig leaves the signature unset.
		switch (msg.getGroup()) {
		case 0:
			handleLicenseCheck(conn, msg, dateConfig);
			break;
		case 1:
			sendStatus(conn, msg.getTx(), 4,
					1, LicenseManager.getStatus());
			break;
		case 2:
			handleLicenseUpdate(conn, msg, dateConfig);
			break;

		default:
			Logger.warning("Unsupported license message subType="
					+ msg.getGroup());
		}
	}

	private void handleLicenseUpdate(AdminConnection conn, AdminMessage msg,
			DateConfig dateConfig) throws IOException {
		// The response copies only serial and client from the request, is stamped with the current
		// time and, when dateConfig exists, gets a signature of the product id, '-' and the
		// identifier.
		SerialInfo info = (SerialInfo) ObjectReader
				.readFromBytes(msg.getData());
		if (null != info) {
			int currentStatus = 0;
			SerialInfo response = new SerialInfo();
			response.serial = info.serial;
			response.client = info.client;
			response.expiration = new Date();
			if (dateConfig != null) {
				response.signature = ProductRegistry.getProductId() + "-"
						+ dateConfig.getIdentifier();
			}
			int result = LicenseManager.activateLicense(response);
			// Results 0 to 3 become the reply status, and 0 and 3 also clear the expiration; any
			// other result leaves status 0 and keeps the timestamp.
			switch (result) {
			case 0:
				currentStatus = 0;
				response.expiration = null;
				break;
			case 1:
				currentStatus = 1;
				break;
			case 2:
				currentStatus = 2;
				break;
			case 3:
				currentStatus = 3;
				response.expiration = null;
				break;
			default:
				Logger.warning("Unsupported license update result=" + result);
			}
			sendStatusBytes(conn, msg.getTx(), 4,
					2, currentStatus,
					ObjectWriter.toBytes(response));

		} else {
			// A payload that deserializes to null is answered with status -1 in a ResultInfo.
			sendErrorText(conn, msg.getTx(), 4,
					2, -1, "Info MUST not be null");
		}
	}

	private void handleLicenseCheck(AdminConnection conn, AdminMessage msg,
			DateConfig dateConfig) throws IOException {
		// Describes the license currently held by LicenseManager, stamped and signed the same way
		// as an update.
		SerialInfo info = new SerialInfo();
		info.expiration = new Date();
		info.serial = LicenseManager.getLicense();
		info.client = LicenseManager.getClient();
		if (dateConfig != null) {
			info.signature = ProductRegistry.getProductId() + "-"
					+ dateConfig.getIdentifier();
		}
		int result = LicenseManager.checkLicense(info);
		int currentStatus = 0;
		switch (result) {
		case 0:
			currentStatus = 0;
			info.expiration = null;
			break;
		case 1:
			currentStatus = 1;
			break;
		case 2:
			currentStatus = 2;
			break;
		case 3:
			currentStatus = 3;
			info.expiration = null;
			break;
		default:
			currentStatus = 0;
			Logger.warning("Unsupported license check result=" + result);
		}
		sendStatusBytes(conn, msg.getTx(), 4,
				0, currentStatus,
				ObjectWriter.toBytes(info));
		// Applied after the reply is queued: status 3 is never stored, and an unchanged status is
		// not set again. Example: with stored status 1 and a check result of 2, the reply says 2
		// and the stored status becomes 2.
		if (currentStatus != 3
				&& currentStatus != LicenseManager.getStatus()) {
			LicenseManager.setStatus(currentStatus);
		}
	}

	/**
	 * Type 5 always throws, so handleMessage sends no reply for it.
	 */
	protected void handleUnsupported(AdminConnection conn, AdminMessage msg) {
		throw new UnsupportedOperationException();
	}

}
