// Stand-in for the NTLS gateway; speaks a plain text line protocol, not NTLS.
package servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NtlsGateway {
    private final int requestedPort;
    private final Path linesFile;
    private final Set<Session> live = ConcurrentHashMap.newKeySet();
    private int nextHost = 2;
    private ServerSocket server;

    /** One client connection; writes are synchronized since a kicking login writes too. */
    private static final class Session {
        final Socket socket;
        volatile String user; // null until logged in

        Session(Socket socket) { this.socket = socket; }

        synchronized void send(String line) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    public NtlsGateway(int port, Path linesFile) {
        this.requestedPort = port;
        this.linesFile = linesFile;
    }

    public static void main(String[] args) throws IOException {
        NtlsGateway gw = new NtlsGateway(Integer.parseInt(args[0]), Path.of(args[1]));
        gw.start();
        say("NtlsGateway listening on " + gw.port());
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread t = new Thread(this::acceptLoop, "ntls-accept");
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Session s : live) s.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                live.add(s);
                if (server.isClosed()) s.close(); // raced with stop()
                Thread t = new Thread(() -> serve(s), "ntls-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) say("accept failed: " + e);
            }
        }
    }

    private void serve(Session me) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(me.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null || !(line.equals("LOGIN") || line.startsWith("LOGIN "))) return;
            String[] p = line.split(" ", 3);
            String user = p.length > 1 && !p[1].isEmpty() ? p[1] : "-";
            String auth = p.length > 2 ? p[2] : "-";
            String vip = "10.8.0." + nextHost() + "/24";
            me.user = user;
            say("login " + user + " vip " + vip + " auth " + auth);
            me.send("VIP " + vip);
            for (String l : fileLines()) me.send(l);
            if (!user.equals("-")) kickOthers(me, user);
            me.send("READY");
            while ((line = in.readLine()) != null) {
                String[] c = line.split(" ", 3);
                String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
                switch (c[0]) {
                    case "BYE" -> { return; }
                    case "DEVICEID" -> say("deviceid " + user + " " + arg);
                    case "POLICY" -> say("policy " + user + " " + arg);
                    case "CMD" -> say("cmd " + user + " " + (c.length > 1 ? c[1] : "") + " " + decoded(c.length > 2 ? c[2] : ""));
                    default -> say("ignored from " + user + ": " + line);
                }
            }
        } catch (IOException e) {
            // connection dropped, kicked or stopped: fall through to the cleanup
        } finally {
            live.remove(me);
            me.close();
            if (me.user != null) say("session end " + me.user);
        }
    }

    private void kickOthers(Session me, String user) {
        for (Session other : live) {
            if (other == me || !user.equals(other.user)) continue;
            try { other.send("KICKOFF " + user + " logged in elsewhere"); } catch (IOException ignored) { }
            say("kickoff " + user);
            other.close();
        }
    }

    private synchronized int nextHost() {
        int n = nextHost;
        nextHost = n >= 254 ? 2 : n + 1;
        return n;
    }

    private List<String> fileLines() throws IOException {
        List<String> out = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(linesFile, StandardCharsets.UTF_8)) {
                if (l.endsWith("\r")) l = l.substring(0, l.length() - 1);
                if (!l.isBlank() && !l.startsWith("#")) out.add(l);
            }
        } catch (NoSuchFileException e) {
            say("lines file missing: " + linesFile);
        }
        return out;
    }

    private static String decoded(String b64) {
        try {
            return Base64.getDecoder().decode(b64.strip()).length + " bytes";
        } catch (IllegalArgumentException e) {
            return "bad base64";
        }
    }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
