// Stands in for the device's LocalSocket: real Unix sockets of the file system.
package com.orgvpn.device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's LocalSocket (Robolectric's throws "socket not created"): a stream
 * socket on a real Unix socket of the file system (JDK's UnixDomainSocketAddress), so the app talks
 * to the program stand-ins for real. Only the FILESYSTEM namespace is served.
 * <p>
 * bind() makes a listening socket; getFileDescriptor() then answers a token that
 * LocalServerSocket(FileDescriptor) turns back into it.
 * <p>
 * Descriptors (setFileDescriptorsForSend / getAncillaryFileDescriptors) pass only when both ends
 * are in this JVM: the client binds its end to a path of its own, and the descriptors go through a
 * map keyed by that path, which the server side reads as the peer's address. No descriptor ever
 * passes to or from another process: the bytes go, the descriptors are dropped.
 * <p>
 * The receiver gets the sender's own FileDescriptor objects, not duplicates: under Robolectric
 * neither Os.dup nor ParcelFileDescriptor.dup duplicates a socket, and closing by number
 * (ParcelFileDescriptor.adoptFd(fd).close()) leaves the real descriptor open, so the sender's
 * descriptor survives the receiver's close, as on the device.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    /** Bound sockets not yet listening through a LocalServerSocket, by token. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();

    /** Paths that a server socket of this JVM listens on. */
    static final Set<String> SERVED = ConcurrentHashMap.newKeySet();

    /** Descriptors in flight, by the sending client's own path. */
    private static final Map<String, FileDescriptor[]> IN_FLIGHT = new ConcurrentHashMap<>();

    private static final AtomicInteger NEXT = new AtomicInteger();

    private volatile SocketChannel channel;
    private FileDescriptor token;
    private Path ownPath;
    private volatile FileDescriptor[] fdsForSend;
    private InputStream in;
    private OutputStream out;

    static String pathOf(String name) {
        return Path.of(name).toAbsolutePath().normalize().toString();
    }

    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        String path = pathOf(endpoint.getName());
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // Known as served before the file appears, so a client that sees the file sends descriptors.
        boolean added = SERVED.add(path);
        try {
            server.bind(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            if (added) {
                SERVED.remove(path);
            }
            server.close();
            throw e;
        }
        token = new FileDescriptor();
        BOUND.put(token, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return token;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        String path = pathOf(endpoint.getName());
        SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            if (SERVED.contains(path)) {
                // The server is in this JVM: a path of our own lets it find the descriptors we
                // send.
                ownPath = Path.of(System.getProperty("java.io.tmpdir"),
                    "ls-" + ProcessHandle.current().pid() + "-" + NEXT.incrementAndGet());
                Files.deleteIfExists(ownPath);
                c.bind(UnixDomainSocketAddress.of(ownPath));
            }
            c.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            c.close();
            deleteOwnPath();
            throw e;
        }
        channel = c;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        fdsForSend = fds;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        // Descriptors are available as soon as the peer's write has put them in IN_FLIGHT, whether
        // or not this side has read those bytes yet, and reading them removes them. On Android
        // they arrive with the read that receives them.
        SocketAddress peer = connected().getRemoteAddress();
        if (peer instanceof UnixDomainSocketAddress) {
            return IN_FLIGHT.remove(((UnixDomainSocketAddress) peer).getPath().toString());
        }
        return null;
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        final SocketChannel c = connected();
        if (in == null) {
            in = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) {
                        return 0;
                    }
                    return c.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }
        return in;
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        final SocketChannel c = connected();
        if (out == null) {
            out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // The descriptors go with the next write, as on the device.
                    FileDescriptor[] fds = fdsForSend;
                    fdsForSend = null;
                    if (fds != null && ownPath != null) {
                        IN_FLIGHT.put(ownPath.toString(), fds);
                    }
                    ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                    while (buf.hasRemaining()) {
                        c.write(buf);
                    }
                }
            };
        }
        return out;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        deleteOwnPath();
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }

    private void deleteOwnPath() throws IOException {
        if (ownPath != null) {
            IN_FLIGHT.remove(ownPath.toString());
            Files.deleteIfExists(ownPath);
            ownPath = null;
        }
    }
}
