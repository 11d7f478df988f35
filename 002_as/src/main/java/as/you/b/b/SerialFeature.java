package as.you.b.b;

import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.SerialInfo;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Base for features that fetch one SerialInfo from the server and send changes back. Every reply
 * comes in through onResponse.
 */
public abstract class SerialFeature extends Feature implements TransactionChannel.ResponseHandler {
    @Override
    public String getTitle() {
        return Strings.getLocalized("NGSerialFeature.title");
    }

    @Override
    public String getDescription() {
        return Strings.getLocalized("NGSerialFeature.description");
    }

    @Override
    public void start() {
        requestData();
    }

    protected void requestData() {
        // Message type 4 with sub-type 0 and no payload asks for the current value. A reply with
        // return code 0 is handled by storeResult.
        sendMessage(new AdminMessage(4, 0, 0, null), this);
    }


    protected void sendRequest(SerialInfo info) {
        assert info != null;

        try {
            // Sub-type 2 carries the serialized info. If serialization fails, the error is shown
            // and nothing is sent.
            sendMessage(new AdminMessage(4, 2, 0, ObjectWriter.toBytes(info)), this);
        } catch (IOException e) {
            showError(e);
        }
    }

    protected abstract void onLoaded();

    protected abstract void handleMessage(SerialInfo info, int type);

    public void onResponse(TransactionChannel transactionChannel, AdminMessage adminMessage) {
        // Navigation is unlocked on the Swing event thread for every reply, unsupported ones
        // included, before the reply is processed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getWindow().unlockNavigation();
            }
        });
        switch (adminMessage.getReturnCode()) {
            case 0:
                storeResult(adminMessage);
                break;

            case 2:
                handleReply(adminMessage);
                break;

            default:
                Logger.warning("Unsupported message sub-type=" + adminMessage.getReturnCode());
                break;
        }
    }

    protected void handleReply(AdminMessage adminMessage) {
        try {
            SerialInfo info = (SerialInfo) ObjectReader.readObject(adminMessage.getPayload());
            // Argument 2 replaces the stored result, sets status 2 and calls onLoaded. Any other
            // argument goes to handleMessage and leaves the stored result as it was. onResult gets
            // the stored values in both cases.
            if (adminMessage.getArgument() == 2) {
                status = 2;
                result = info;
                onLoaded();
            } else {
                handleMessage(info, adminMessage.getArgument());
            }
            onResult(result, status);
        } catch (IOException e) {
            showError(e);
        }
    }

    private void storeResult(AdminMessage adminMessage) {
        // Status is taken before decoding. If decoding fails, status and result are reset to 0 and
        // null, and onResult is still called.
        this.status = adminMessage.getArgument();
        try {
            result = (SerialInfo) ObjectReader.readObject(adminMessage.getPayload());
            Logger.debug("Did receive " + result);
        } catch (IOException e) {
            this.status = 0;
            this.result = null;
            Logger.logException(e);
        }
        onResult(result, status);
    }

    private int status = 0;
    private SerialInfo result;

    /**
     * Event replies only unlock navigation; errorInfo is not read.
     */
    public void onEventResponse(TransactionChannel transactionChannel, int eventId, int id, ErrorInfo errorInfo) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getWindow().unlockNavigation();
            }
        });
    }

    protected int getStatus() {
        return status;
    }

    protected SerialInfo getResult() {
        return result;
    }

    protected abstract void onResult(SerialInfo serialInfo, int state);
}
