/*
 * Single shared instance holding a socket retry count, a connection flag and an event listener.
 */
package socket;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

public enum SocketState {

    SINGLETON;
    public int retries;
    public boolean connected;
    public PayUSocketEventListener listener;
}
