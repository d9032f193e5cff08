/*
 * Stand-in for de.tavendo.autobahn.WebSocketConnection (not served by any registry), handing on
 * to the client of org.java-websocket:Java-WebSocket. connect() opens the socket in the
 * background; the handler's onOpen, onTextMessage and onClose run on the main thread, onClose
 * also when the socket fails to open. The close code and reason passed on are Java-WebSocket's
 * (e.g. -1 never connected, 1000 normal, 1006 lost), not autobahn's own numbering. Text
 * messages only; no reconnecting, options or binary messages.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {
    private WebSocketClient mClient;

    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            mClient = new WebSocketClient(new URI(wsUri)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onOpen();
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTextMessage(message);
                        }
                    });
                }

                @Override
                public void onClose(final int code, final String reason, boolean remote) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onClose(code, reason);
                        }
                    });
                }

                @Override
                public void onError(Exception ex) {
                }
            };
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSockets URI");
        }
        mClient.connect();
    }

    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public void sendTextMessage(String payload) {
        if (isConnected()) {
            mClient.send(payload);
        }
    }
}
