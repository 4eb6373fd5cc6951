/*
 * Stand-in for the phone's IrDA port (MicroEmulator serves no irdaobex:// connection).
 */
package org.microemu.cldc.irdaobex;

import java.io.IOException;

import javax.microedition.io.Connector;

import org.microemu.cldc.ClosedConnection;

/**
 * Answers irdaobex:// through MicroEmulator's protocol lookup. The device "in range" is an OBEX
 * receiver on this machine (stubs.ObexReceiver): the OBEX session is carried over bluecove's
 * tcpobex to the host:port in the system property irda-peer (default 127.0.0.1:8083). What is
 * returned is bluecove's OBEX client session.
 */
public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return Connector.open("tcpobex://" + System.getProperty("irda-peer", "127.0.0.1:8083"));
    }
}
