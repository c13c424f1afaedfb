/*
 * Lazily created singleton that forwards Message objects to the one registered Handler. Messages
 * sent while no handler is set are silently dropped.
 */
package jp.co.bririnix.android.connect.net;

import android.os.Handler;
import android.os.Message;

public class ReceiveController
{
    static ReceiveController instance = null;
    Handler responseHandler = null;

    private ReceiveController() {
    }

    public static ReceiveController getInstance() {
        if (instance == null) {
            instance = new ReceiveController();
        }

        return instance;
    }

    /**
     * Replaces any earlier handler; passing null turns forwarding off.
     */
    public void setHandler(Handler handler) {
        responseHandler = handler;
    }

    public void sendMessage(Message msg) {
        if (responseHandler != null) {
            responseHandler.sendMessage(msg);
        }
    }
}
