package as.you.c.d;

import as.you.like.AdminUtil;
import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.net.conn.Connection;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.TransactionChannel;

import entrypoint.LMHelperMac;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class HelperConnection extends TransactionChannel {

    /**
     * Told when the socket disconnects.
     */
    private LMHelperMac helper;
    
    public HelperConnection(boolean compres,LMHelperMac helper) {
        super(compres);
        this.helper = helper;
    }

    // payload format: "<first>*<second>"
    private void handleKillerPayload(final byte[] paylod) {
        // Decoded with the platform default charset and split on a literal '*'. The payload needs
        // at least one '*', and fields past the second are ignored.
        final String[] message = new String(paylod).split("\\*"); //$NON-NLS-1$
        AdminUtil.registerKillerEntry(message[0], message[1]);
    }

    private void handleApplicationKillerMessage(
        final AdminMessage adminMessage)
    {
        // Only group 4 carries a killer entry; other groups are logged.
        switch (adminMessage.getReturnCode()) {
        case 4:
            this.handleKillerPayload(adminMessage.getPayload());
            break;
        default:
            Logger.debug("Unhandled application killer message subtype = " + adminMessage.getType());//$NON-NLS-1$
        }
    }

    void handleAdministrationMessage(final AdminMessage adminMessage)
    {
        // Group 3 is accepted with no action and no log line.
        switch (adminMessage.getReturnCode()) {
        case 3:
            break;
        default:
            Logger.debug("Unhandled administration message subtype = "
                + adminMessage.getType());
        }
    }

    @Override
    public void handleMessage(final AdminConnection connection,
        final AdminMessage adminMessage) throws Exception
    {
        // Types 27 and 29 are handled here, each followed by waitForData. Every other type goes to
        // the superclass.
        switch (adminMessage.getType()) {
        case 27:
            this.handleApplicationKillerMessage(adminMessage);
            connection.requestRead();
            break;
        case 29:
            this.handleAdministrationMessage(adminMessage);
            connection.requestRead();
            break;
        default:
            super.handleMessage(connection, adminMessage);
        }
    }

    @Override
    protected void onConnected(final AdminConnection connection) {
        super.onConnected(connection);
        
        Logger.verbose("LMHelperMac - DidOpenConnection()");//$NON-NLS-1$
        try {
            // Sends the current configuration once the link is up. If serializing fails, the error
            // is only logged and nothing is sent.
            final byte[] data =
                ObjectWriter.toBytes(AdminUtil.getConfiguration());
            this.sendRequest(new AdminMessage(
                27,
                3,
                0,
                data), helper);

        } catch (final IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onClosed(final Connection connection) {
        super.onClosed(connection);

        Logger.verbose("LMHelperMac - ConnectionDidClose()");//$NON-NLS-1$
    }

    @Override
    public void onDisconnected(final Connection connection) {
        super.onDisconnected(connection);

        Logger.verbose("LMHelperMac - SocketDisconnect()");//$NON-NLS-1$
        
        // After the superclass has processed the disconnect, the helper is told the link is gone.
        helper.onConnectionLost();
    }

    @Override
    public void onError(final Connection connection,
        final IOException exception)
    {
        super.onError(connection, exception);
        
        Logger.logExceptionWithMessage(
            exception,
            "LMHelperMac - SocketException()");//$NON-NLS-1$
    }

    @Override
    protected DelegatingHandler createTransport(final SelectorLoop selector,
        final SocketChannel channel)
    {
        Logger.verbose("LMHelperMac - OpenConnectionChannel()");//$NON-NLS-1$
        return new DelegatingHandler(channel);
    }

    @Override
    protected void handleCategory(final AdminConnection connection,
        final AdminMessage message)
    {
        // Not used
    }

    @Override
    protected void handleLicense(final AdminConnection connection,
        final AdminMessage message)
    {
        // Not used
    }
    @Override
    protected void handleStatus(final AdminConnection connection,
        final AdminMessage message)
    {
        // Not used
    }
    @Override
    protected void closeConnection(final AdminConnection connection)
    {
        // After the superclass handler runs, the connection is always closed.
        super.closeConnection(connection);
        
        connection.close();
    }
}
