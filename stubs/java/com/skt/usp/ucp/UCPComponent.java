package com.skt.usp.ucp;

import android.content.Context;

import com.skt.usp.SeioAgent;
import com.skt.usp.UCPManagerConnection;
import com.skt.usp.tools.common.UCPException;

/**
 * Stand-in (the USP library can't be had here): what both client components share, their
 * connection to the SEIO agent under a partner key.
 */
public abstract class UCPComponent {
    protected final Context context;
    protected UCPManagerConnection connection;
    private volatile boolean connected = false;

    protected UCPComponent(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Connects to the agent; the connection is told on the main thread. */
    public void initialize(final String stid, final String name, final UCPManagerConnection connection) {
        this.connection = connection;
        final boolean accepted = SeioAgent.accepts(stid);
        connected = accepted;
        SeioAgent.post(() -> {
            if (accepted) {
                connection.onServiceConnected(name);
            } else {
                connection.onServiceDisconnected(name, SeioAgent.DISCONNECT_UNAUTHORIZED);
            }
        });
    }

    protected void checkConnected() throws UCPException {
        if (!connected) {
            throw new UCPException("not connected to the SEIO agent");
        }
    }

    @Override
    public void finalize() {
        connected = false;
    }
}
