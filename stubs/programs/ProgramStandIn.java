// Stands in for the native programs libovs.so, libovo.so and libovt.so.
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Stand-in for the three native programs SockService starts from nativeLibraryDir: libovs.so
 * (ss-local), libovo.so (the DNS forwarder) and libovt.so (tun2socks). Run by the scripts of the same
 * names with the program's name first, in the app's files folder. Each one prints its arguments,
 * writes them one a line to NAME.args, appends what it does to NAME.log and stays up until stopped.
 * The tun2socks one also answers the tun fd hand-off on its --sock-path (one byte in, 0 back; the
 * descriptor itself can't pass between processes) and, every second, sends the cumulative tx and rx
 * counters written as "tx rx" in traffic_input (the input the run gives it) to stat_path, as two
 * little-endian longs, whenever they changed since the last send. Each one ends when the process
 * that started it ends.
 */
public class ProgramStandIn {

    private static String name;

    public static void main(String[] args) throws Exception {
        name = args[0];
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        System.out.println(name + " stand-in, pid " + ProcessHandle.current().pid() + ", args: "
            + String.join(" ", rest));
        Files.write(Path.of(name + ".args"), Arrays.asList(rest));
        log("start pid " + ProcessHandle.current().pid());
        // Like the app's child processes on the device, it ends with the app's process.
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        if (name.equals("libovt.so")) {
            answerHandOffs(valueOf(rest, "--sock-path"));
            sendCounters();
        }
        // Only waits here. Unlike ss-local, the DNS forwarder and tun2socks, it opens no proxy or
        // DNS ports and moves no traffic, and every option but --sock-path is only recorded.
        Thread.sleep(Long.MAX_VALUE);
    }

    private static String valueOf(String[] args, String option) {
        int i = Arrays.asList(args).indexOf(option);
        return i >= 0 && i + 1 < args.length ? args[i + 1] : null;
    }

    private static synchronized void log(String line) throws IOException {
        Files.writeString(Path.of(name + ".log"), line + "\n", StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    private static void answerHandOffs(String sockPath) throws IOException {
        Path path = Path.of(sockPath);
        Files.deleteIfExists(path);
        final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try (SocketChannel c = server.accept()) {
                        ByteBuffer b = ByteBuffer.allocate(1);
                        if (c.read(b) == 1) {
                            c.write(ByteBuffer.wrap(new byte[]{0}));
                            System.out.println(name + ": tun fd hand-off answered");
                            log("handoff");
                        }
                    } catch (IOException e) {
                        System.out.println(name + ": hand-off failed: " + e);
                    }
                }
            }
        });
    }

    private static void sendCounters() {
        daemon(new Runnable() {
            @Override
            public void run() {
                String sent = null;
                while (true) {
                    try {
                        Thread.sleep(1000);
                        Path input = Path.of("traffic_input");
                        if (!Files.exists(input)) {
                            continue;
                        }
                        String line = Files.readString(input, StandardCharsets.UTF_8).trim();
                        if (line.isEmpty() || line.equals(sent)) {
                            continue;
                        }
                        String[] parts = line.split("\\s+");
                        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                        b.putLong(Long.parseLong(parts[0])).putLong(Long.parseLong(parts[1]));
                        b.flip();
                        UnixDomainSocketAddress stat = UnixDomainSocketAddress.of("stat_path");
                        try (SocketChannel c = SocketChannel.open(stat)) {
                            while (b.hasRemaining()) {
                                c.write(b);
                            }
                            c.read(ByteBuffer.allocate(1));
                        }
                        sent = line;
                        System.out.println(name + ": sent counters " + line);
                        log("stat " + line);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        System.out.println(name + ": sending counters failed: " + e);
                    }
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
