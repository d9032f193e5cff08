/*
 * Stand-in for de.tavendo.autobahn.WebSocketException (not served by any registry): the checked
 * exception WebSocketConnection.connect throws, here only for a malformed URI.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
