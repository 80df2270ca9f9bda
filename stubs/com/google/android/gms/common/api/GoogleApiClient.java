// Stand-in for Google Play services' client connection to the games server. GameHelper connects
// it on sign-in; the games stand-ins refuse calls on it while it is not connected.
package com.google.android.gms.common.api;

public class GoogleApiClient {

    private volatile boolean connected;

    public void connect() {
        // Connects at once; the real client connects asynchronously and reports through callbacks.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
