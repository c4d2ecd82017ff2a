// Stands in for the device's LocalServerSocket: real Unix sockets of the file system.
package com.orgvpn.device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's LocalServerSocket, built from a LocalSocket bound on a real Unix socket
 * of the file system (see ShadowLocalSocket); accept() hands back LocalSockets on the accepted
 * connections. Only the LocalServerSocket(FileDescriptor) form is served.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private ServerSocketChannel channel;
    private String path;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        channel = ShadowLocalSocket.BOUND.remove(fd);
        if (channel == null) {
            throw new IOException("not a bound socket");
        }
        path = ((UnixDomainSocketAddress) channel.getLocalAddress()).getPath().toString();
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        SocketChannel accepted = channel.accept();
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).setChannel(accepted);
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        ShadowLocalSocket.SERVED.remove(path);
        channel.close();
    }
}
