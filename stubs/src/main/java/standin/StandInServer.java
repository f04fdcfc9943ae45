/*
 * Stand-in for the database server, used only for development and tests.
 * It speaks the driver's wire protocol on this machine's loopback and runs the SQL on PostgreSQL.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Entry point: settings, schema loading, listener, and the registry of running sessions (for cancel). */
public final class StandInServer {
    final int port;
    final String user;
    final String password;
    final String pgUrl;
    final String pgUser;
    final String pgPassword;
    final String schemaPath;

    private final AtomicInteger nextSessionId = new AtomicInteger(1);
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    StandInServer(Map<String, String> opts) {
        this.port = Integer.parseInt(opts.getOrDefault("port", "2003"));
        this.user = opts.getOrDefault("user", "fenvevo");
        this.password = opts.getOrDefault("password", "fenvevo");
        this.pgUrl = opts.getOrDefault("pg-url", "jdbc:postgresql://127.0.0.1:5432/fenvevo");
        this.pgUser = opts.getOrDefault("pg-user", "fenvevo");
        this.pgPassword = opts.getOrDefault("pg-password", "fenvevo");
        this.schemaPath = opts.get("schema");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new ConcurrentHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("--")) {
                usage("unexpected argument: " + a);
            }
            String key = a.substring(2);
            String value;
            int eq = key.indexOf('=');
            if (eq >= 0) {
                value = key.substring(eq + 1);
                key = key.substring(0, eq);
            } else {
                if (i + 1 >= args.length) {
                    usage("missing value for " + a);
                }
                value = args[++i];
            }
            switch (key) {
                case "port": case "user": case "password": case "pg-url":
                case "pg-user": case "pg-password": case "schema":
                    opts.put(key, value);
                    break;
                default:
                    usage("unknown option --" + key);
            }
        }
        StandInServer server = new StandInServer(opts);
        server.loadSchema();
        server.serve();
    }

    private static void usage(String why) {
        System.err.println("stand-in server: " + why);
        System.err.println("usage: --port N --user U --password P --pg-url URL --pg-user U --pg-password P --schema FILE");
        System.exit(2);
    }

    Connection openPostgres() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", pgUser);
        p.setProperty("password", pgPassword);
        p.setProperty("ApplicationName", "fenvevo-stand-in");
        Connection c = DriverManager.getConnection(pgUrl, p);
        c.setAutoCommit(true);
        return c;
    }

    private void loadSchema() throws IOException {
        if (schemaPath == null) {
            return;
        }
        String text = Files.readString(Path.of(schemaPath), StandardCharsets.UTF_8);
        try (Connection c = openPostgres(); Statement st = c.createStatement()) {
            st.setEscapeProcessing(false);
            st.execute(text);
        } catch (SQLException e) {
            System.err.println("stand-in server: loading " + schemaPath + " failed: " + e.getMessage());
            System.exit(1);
        }
        log("schema loaded from " + schemaPath);
    }

    private void serve() throws IOException {
        try (ServerSocket ss = new ServerSocket()) {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
            log("listening on 127.0.0.1:" + port);
            while (true) {
                Socket s = ss.accept();
                Thread t = new Thread(() -> new Session(this, s).run(), "client-" + s.getPort());
                t.start();
            }
        }
    }

    int register(Session s) {
        int id = nextSessionId.getAndIncrement();
        sessions.put(id, s);
        return id;
    }

    void unregister(int id) {
        sessions.remove(id);
    }

    /** Cancel request: cancels what the session with this id and plan id is running, if any. */
    void cancel(int sessionId, int planId) {
        Session s = sessions.get(sessionId);
        if (s == null || s.planId != planId) {
            log("cancel: no session " + sessionId + "/" + planId);
            return;
        }
        Statement st = s.current;
        if (st == null) {
            return;
        }
        try {
            st.cancel();
            log("cancel: session " + sessionId);
        } catch (SQLException e) {
            log("cancel failed: " + e.getMessage());
        }
    }

    static void log(String msg) {
        System.err.println("[stand-in " + java.time.LocalTime.now() + "] " + msg);
    }
}
