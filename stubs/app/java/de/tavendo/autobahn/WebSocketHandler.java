/*
 * Stand-in for de.tavendo.autobahn.WebSocketHandler (not served by any registry): the callbacks
 * WebSocketConnection calls on the main thread. Binary and raw messages are not handled.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {
    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
