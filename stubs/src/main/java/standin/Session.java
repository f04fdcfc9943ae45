/*
 * Stand-in for the database server, used only for development and tests.
 * One client session: start-up, SCRAM-SHA-256 sign-in, queries run on its own PostgreSQL connection,
 * and the commands the stand-in handles itself.
 */
package standin;

import com.ongres.scram.common.ScramFunctions;
import com.ongres.scram.common.ScramMechanisms;
import com.ongres.scram.common.ScramStringFormatting;
import com.ongres.scram.common.stringprep.StringPreparations;
import com.ongres.scram.common.util.CryptoUtil;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.Field;
import org.postgresql.core.Oid;
import org.postgresql.core.TransactionState;
import org.postgresql.jdbc.PgResultSetMetaData;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the message loop for one accepted socket: each client message is a type byte and a
 * length-prefixed body, and each reply goes through a buffered stream that is flushed once that
 * message is handled, with every message of the query loop answered last by a 'Z' ready message
 * carrying the PostgreSQL connection's transaction state. After the start-up packet and sign-in,
 * each 'Q' text is split into statements and handed to runStatement, which tries the session's own
 * handlers by first keyword and falls back to running the text on PostgreSQL when a handler
 * returns false. Prepared statements, cursors and the last kstore backup live in per-session maps
 * and fields that later EXECUTE, FETCH and kstore calls read. When run ends, the prepared
 * statements, the LOB helper, the PostgreSQL connection and the socket are closed.
 */
final class Session implements Runnable {
    static final int STARTUP = 196608;
    static final int CANCEL = 80877102;
    static final String MECHANISM = "SCRAM-SHA-256";
    static final int ITERATIONS = 4096;
    static final String VERSION = "1.0 stand-in";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Method GET_FIELD;

    static {
        Method m = null;
        try {
            m = PgResultSetMetaData.class.getDeclaredMethod("getField", int.class);
            m.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            StandInServer.log("no field details from the PostgreSQL driver: " + e);
        }
        GET_FIELD = m;
    }

    private final StandInServer server;
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private int sessionId;
    volatile int planId;
    /** The PostgreSQL statement running now, for cancel. */
    volatile Statement current;
    private Connection pg;
    private BaseConnection pgBase;
    private Lobs lobs;
    private final Map<String, Prepared> prepared = new HashMap<>();
    /** The SQL of each prepared statement, for a second form that returns the rowid. */
    private final Map<String, String> preparedSql = new HashMap<>();
    /** The query's flag: an INSERT answers the rowid of its last row (status "21 count rowid") with a row description. */
    private boolean wantRowid;
    private final Map<String, Cursor> cursors = new HashMap<>();

    private static final class Prepared {
        final PreparedStatement ps;
        final String keyword;
        /** For an EXEC: the ? (by position) that the call passes on to PostgreSQL; null for all. */
        final int[] keep;
        /** An anonymous block, which the stand-in runs itself (ps is null); null for other SQL. */
        final Block block;

        Prepared(PreparedStatement ps, String keyword) {
            this(ps, keyword, null, null);
        }

        Prepared(PreparedStatement ps, String keyword, int[] keep, Block block) {
            this.ps = ps;
            this.keyword = keyword;
            this.keep = keep;
            this.block = block;
        }
    }

    private static final class Cursor {
        final String sql;            // or null when declared over a prepared statement
        final String preparedName;
        byte[] header;               // body of 'T', once open
        List<byte[]> rows;           // bodies of 'D', once run
        List<SqlText.Arg> args;      // values given to OPEN for a prepared statement
        boolean opened;
        int pos;

        Cursor(String sql, String preparedName) {
            this.sql = sql;
            this.preparedName = preparedName;
        }
    }

    Session(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 16));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1 << 16));
            if (startUp()) {
                serveQueries();
            }
        } catch (EOFException e) {
            // client went away
        } catch (IOException e) {
            StandInServer.log("session " + sessionId + ": " + e);
        } catch (RuntimeException e) {
            StandInServer.log("session " + sessionId + " failed: " + e);
            e.printStackTrace();
        } finally {
            if (sessionId != 0) {
                server.unregister(sessionId);
            }
            for (Prepared p : prepared.values()) {
                closeQuietly(p.ps);
            }
            if (lobs != null) {
                lobs.close();
            }
            if (pg != null) {
                try {
                    pg.close();
                } catch (SQLException ignored) {
                    // closing anyway
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    // ---------------------------------------------------------------- start-up and sign-in

    private boolean startUp() throws IOException {
        int len = in.readInt();
        if (len < 8 || len > (1 << 20)) {
            return false;
        }
        int code = in.readInt();
        byte[] body = new byte[len - 8];
        in.readFully(body);
        if (code == CANCEL) {
            if (body.length >= 8) {
                ByteBuffer b = ByteBuffer.wrap(body);
                server.cancel(b.getInt(), b.getInt());
            }
            return false;
        }
        if (code != STARTUP) {
            sendError("08P01", "unsupported start-up code " + code);
            out.flush();
            return false;
        }
        Map<String, String> params = new HashMap<>();
        int p = 0;
        while (p < body.length && body[p] != 0) {
            int k = indexOfZero(body, p);
            int v = indexOfZero(body, k + 1);
            params.put(new String(body, p, k - p, StandardCharsets.UTF_8),
                    new String(body, k + 1, Math.max(0, v - k - 1), StandardCharsets.UTF_8));
            p = v + 1;
        }
        String user = params.getOrDefault("user", "");
        if (!signIn(user)) {
            return false;
        }
        try {
            pg = server.openPostgres();
            pgBase = pg.unwrap(BaseConnection.class);
            lobs = new Lobs(pg);
        } catch (SQLException e) {
            sendError(e);
            out.flush();
            return false;
        }
        planId = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        sessionId = server.register(this);
        Buf k = new Buf();
        k.i4(sessionId);
        k.i4(planId);
        send('K', k);
        Buf v = new Buf();
        v.i4(1);
        v.i4(2);
        v.cstr(VERSION + " (PostgreSQL " + safeVersion() + ")");
        send('V', v);
        sendReady();
        out.flush();
        StandInServer.log("session " + sessionId + " signed in as " + user + " ("
                + params.getOrDefault("application_name", "") + ")");
        return true;
    }

    private String safeVersion() {
        try {
            return pg.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            return "?";
        }
    }

    private static int indexOfZero(byte[] b, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == 0) {
                return i;
            }
        }
        return b.length;
    }

    private boolean signIn(String user) throws IOException {
        Buf r = new Buf();
        r.i4(10);
        byte[] mech = MECHANISM.getBytes(StandardCharsets.UTF_8);
        r.i4(mech.length);
        r.write(mech);
        send('R', r);
        out.flush();

        byte[] first = readMessage('p');
        if (first == null) {
            return false;
        }
        int z = indexOfZero(first, 0);
        String mechName = new String(first, 0, z, StandardCharsets.UTF_8);
        if (!MECHANISM.equals(mechName) || z + 5 > first.length) {
            return refuse("28000", "unsupported SASL mechanism \"" + mechName + "\"");
        }
        int n = ByteBuffer.wrap(first, z + 1, 4).getInt();
        String clientFirst = new String(first, z + 5, Math.min(n, first.length - z - 5), StandardCharsets.UTF_8);
        int c1 = clientFirst.indexOf(',');
        int c2 = c1 < 0 ? -1 : clientFirst.indexOf(',', c1 + 1);
        if (c2 < 0 || clientFirst.startsWith("p")) {
            return refuse("08P01", "malformed or channel-binding SCRAM client-first-message");
        }
        String bare = clientFirst.substring(c2 + 1);
        String clientNonce = attribute(bare, 'r');
        if (clientNonce == null) {
            return refuse("08P01", "SCRAM client-first-message without nonce");
        }
        String nonce = clientNonce + CryptoUtil.nonce(24, RANDOM);
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String serverFirst = "r=" + nonce + ",s=" + ScramStringFormatting.base64Encode(salt) + ",i=" + ITERATIONS;
        sendSasl(11, serverFirst);

        byte[] fin = readMessage('p');
        if (fin == null) {
            return false;
        }
        String clientFinal = new String(fin, StandardCharsets.UTF_8);
        int pi = clientFinal.lastIndexOf(",p=");
        if (pi < 0) {
            return refuse("08P01", "SCRAM client-final-message without proof");
        }
        String withoutProof = clientFinal.substring(0, pi);
        String authMessage = bare + "," + serverFirst + "," + withoutProof;
        ScramMechanisms m = ScramMechanisms.SCRAM_SHA_256;
        byte[] salted = ScramFunctions.saltedPassword(m, StringPreparations.NO_PREPARATION,
                server.password, salt, ITERATIONS);
        byte[] storedKey = ScramFunctions.storedKey(m, ScramFunctions.clientKey(m, salted));
        boolean ok;
        try {
            byte[] proof = ScramStringFormatting.base64Decode(clientFinal.substring(pi + 3));
            ok = user.equals(server.user) && nonce.equals(attribute(withoutProof, 'r'))
                    && ScramFunctions.verifyClientProof(m, proof, storedKey, authMessage);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            StandInServer.log("sign-in refused for user " + user);
            return refuse("28P01", "password authentication failed for user \"" + user + "\"");
        }
        byte[] serverKey = ScramFunctions.serverKey(m, salted);
        sendSasl(12, "v=" + ScramStringFormatting.base64Encode(ScramFunctions.serverSignature(m, serverKey, authMessage)));
        Buf done = new Buf();
        done.i4(0);
        send('R', done);
        return true;
    }

    private static String attribute(String msg, char name) {
        for (String part : msg.split(",")) {
            if (part.length() >= 2 && part.charAt(0) == name && part.charAt(1) == '=') {
                return part.substring(2);
            }
        }
        return null;
    }

    private void sendSasl(int code, String data) throws IOException {
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        Buf b = new Buf();
        b.i4(code);
        b.i4(d.length);
        b.write(d);
        send('R', b);
        out.flush();
    }

    private boolean refuse(String state, String message) throws IOException {
        sendError(state, message);
        out.flush();
        return false;
    }

    /** Reads one message of the given type; on another type answers 08P01 and returns null. */
    private byte[] readMessage(char type) throws IOException {
        int t = in.read();
        if (t < 0) {
            throw new EOFException();
        }
        byte[] body = readBody();
        if (t != type) {
            refuse("08P01", "expected message '" + type + "', got '" + (char) t + "'");
            return null;
        }
        return body;
    }

    private byte[] readBody() throws IOException {
        int len = in.readInt();
        if (len < 4) {
            throw new IOException("bad message length " + len);
        }
        byte[] body = new byte[len - 4];
        in.readFully(body);
        return body;
    }

    // ---------------------------------------------------------------- queries

    private void serveQueries() throws IOException {
        while (true) {
            int t = in.read();
            if (t < 0) {
                return;
            }
            byte[] body = readBody();
            if (t == 'X') {
                return;
            }
            if (t == 'Q') {
                int z = indexOfZero(body, 0);
                wantRowid = z + 1 < body.length && (body[z + 1] & 1) != 0;
                query(new String(body, 0, z, StandardCharsets.UTF_8));
            } else if (t == 'B') {
                batch(body);
            } else if (t == 'k') {
                kstore(body);
            } else if (t == 'L') {
                lob(body);
            } else {
                sendError("08P01", "unsupported message type '" + (char) t + "'");
                sendReady();
            }
            out.flush();
        }
    }

    /**
     * A batch of a prepared statement: name, the PREPARE to run first ('' for none), row and
     * parameter counts, then each value as an SQL literal (-1 for NULL). Each row runs as an
     * EXECUTE and answers with its status; the first error ends the batch.
     */
    private void batch(byte[] body) throws IOException {
        int z = indexOfZero(body, 0);
        String name = new String(body, 0, z, StandardCharsets.UTF_8);
        int z2 = indexOfZero(body, z + 1);
        String prepare = new String(body, z + 1, z2 - z - 1, StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.wrap(body, z2 + 1, body.length - z2 - 1);
        int rows = b.getInt();
        int params = b.getShort();
        try {
            if (!prepare.isEmpty()) {
                runStatement(prepare);
            }
            for (int r = 0; r < rows; r++) {
                StringBuilder ex = new StringBuilder("EXECUTE ").append(name);
                for (int i = 0; i < params; i++) {
                    int len = b.getInt();
                    ex.append(i == 0 ? "(" : ", ");
                    ex.append(len < 0 ? "NULL" : new String(body, b.position(), len, StandardCharsets.UTF_8));
                    b.position(b.position() + Math.max(len, 0));
                }
                runStatement(params > 0 ? ex.append(')').toString() : ex.toString());
            }
        } catch (SQLException e) {
            sendError(e);
        }
        sendReady();
    }

    /** One LOB call ('L', see Lobs): answers 'l' (or 'E'), then 'Z'. */
    private void lob(byte[] body) throws IOException {
        try {
            send('l', lobs.call(body));
        } catch (SQLException e) {
            sendError(e);
        } catch (RuntimeException e) {   // a body shorter than its layout
            sendError("08P01", "malformed LOB call");
        }
        sendReady();
    }

    private void query(String sql) throws IOException {
        for (String stmt : SqlText.split(sql)) {
            try {
                runStatement(stmt);
            } catch (SQLException e) {
                sendError(e);
                break;
            }
        }
        sendReady();
    }

    private void runStatement(String s) throws SQLException, IOException {
        String kw = SqlText.firstKeyword(s);
        boolean handled;
        switch (kw) {
            case "PREPARE": handled = prepare(s); break;
            case "EXECUTE": handled = execute(s); break;
            case "DEALLOCATE": handled = deallocate(s); break;
            case "DECLARE": handled = declare(s); break;
            case "OPEN": handled = open(s); break;
            case "FETCH": handled = fetch(s); break;
            case "CLOSE": handled = close(s); break;
            case "GET": handled = getRowDescription(s); break;
            case "SET": handled = setAutocommit(s); break;
            case "EXEC": handled = exec(s); break;
            default: handled = false;
        }
        if (!handled) {
            plain(s, kw);
        }
    }

    /** Anything PostgreSQL takes as it is. */
    private void plain(String s, String kw) throws SQLException, IOException {
        if (kw.equals("SELECT") && ROWID.matcher(s).find()) {
            Matcher m = SELECT_ROWID.matcher(s);
            String head = m.find() ? m.group(1) + ROWID_EXPR + " AS rowid" : "";
            s = head + ROWID.matcher(s.substring(head.isEmpty() ? 0 : m.end())).replaceAll("(" + ROWID_EXPR + ")");
        } else if (insertWithRowid(kw, s)) {
            try (PreparedStatement ps = pg.prepareStatement(s + " RETURNING " + ROWID_EXPR)) {
                rowidInsert(ps, s);
            }
            return;
        }
        Statement st = plain();
        current = st;
        try {
            results(st, st.execute(generatedKeys(s)), kw, rowsCode(kw));
        } finally {
            current = null;
            sendWarnings(st);
            closeQuietly(st);
        }
    }

    /**
     * PostgreSQL has no ROWID; the stand-in numbers a row by its place, page * 65536 + item, and
     * the driver's ROWID in a SELECT means that number.
     */
    private static final String ROWID_EXPR =
            "((ctid::text::point)[0]::bigint * 65536 + (ctid::text::point)[1]::bigint)";
    private static final Pattern ROWID = Pattern.compile("(?i)(?<![\\w$\".])rowid(?![\\w$\"])");
    private static final Pattern SELECT_ROWID = Pattern.compile("(?is)^(\\s*select\\s+)rowid(?![\\w$\"])");
    private static final Pattern HAS_RETURNING = Pattern.compile("(?i)\\breturning\\b");

    private boolean insertWithRowid(String kw, String sql) {
        return wantRowid && kw.equals("INSERT") && sql != null && !HAS_RETURNING.matcher(sql).find();
    }

    /** Runs an INSERT ... RETURNING the rowid; answers a row description of the rowid and "21 count rowid". */
    private void rowidInsert(PreparedStatement ps, String sql) throws SQLException, IOException {
        long rowid = 0;
        int count = 0;
        current = ps;
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rowid = rs.getLong(1);
                count++;
            }
        } finally {
            current = null;
            sendWarnings(ps);
        }
        Matcher t = INSERT_TARGET.matcher(sql);
        Buf f = new Buf();
        f.i2(1);
        f.cstr("rowid");
        try (PreparedStatement q = pg.prepareStatement("select n.nspname, c.relname, c.oid::int from pg_class c"
                + " join pg_namespace n on n.oid = c.relnamespace where c.oid = ?::regclass")) {
            q.setString(1, t.matches() ? t.group(1) : "");
            try (ResultSet rs = q.executeQuery()) {
                rs.next();
                f.cstr(rs.getString(1));
                f.cstr(rs.getString(2));
                f.i4(rs.getInt(3));
            }
        }
        f.i2(0);
        f.i4(20);
        f.cstr("int8");
        f.i4(19);
        f.i4(0);
        f.i4(0);
        send('T', f);
        sendStatus("21 " + count + " " + rowid);
    }

    private static final Pattern KEYS_ENDING = Pattern.compile(
            "(?is)(.*\\breturning\\s+\\*)\\s+(null|[^;()']+?)\\s*;?\\s*");
    private static final Pattern INSERT_TARGET = Pattern.compile(
            "(?is)\\s*insert\\s+into\\s+((?:\"(?:[^\"]|\"\")*\"|[\\w$]+)(?:\\s*\\.\\s*(?:\"(?:[^\"]|\"\")*\"|[\\w$]+))?).*");

    /**
     * The driver asks for generated keys with "RETURNING *" followed by the key columns: their
     * names, their positions in the table, or NULL for all columns. PostgreSQL takes a list of names.
     */
    private String generatedKeys(String sql) throws SQLException {
        Matcher m = KEYS_ENDING.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        String head = m.group(1).substring(0, m.group(1).length() - 1);
        String list = m.group(2).trim();
        if (list.equalsIgnoreCase("null")) {
            return m.group(1);
        }
        if (!list.matches("[\\d\\s,]+")) {
            return head + list;
        }
        Matcher t = INSERT_TARGET.matcher(head);
        if (!t.matches()) {
            throw new SQLException("column positions of generated keys need an INSERT INTO table", "42601");
        }
        StringBuilder names = new StringBuilder();
        try (PreparedStatement ps = pg.prepareStatement("select quote_ident(attname) from pg_attribute"
                + " where attrelid = ?::regclass and attnum > 0 and not attisdropped order by attnum")) {
            ps.setString(1, t.group(1));
            List<String> cols = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    cols.add(rs.getString(1));
                }
            }
            for (String pos : list.split(",")) {
                int k = Integer.parseInt(pos.trim());
                if (k < 1 || k > cols.size()) {
                    throw new SQLException("generated key column " + k + " does not exist", "42703");
                }
                names.append(names.length() == 0 ? "" : ", ").append(cols.get(k - 1));
            }
        }
        return head + names;
    }

    /** Sends every result of an executed statement: 'T'/'D'.../'C' for rows, 'C' for counts. */
    private void results(Statement st, boolean isRs, String kw, String rowsCode) throws SQLException, IOException {
        while (true) {
            if (isRs) {
                try (ResultSet rs = st.getResultSet()) {
                    send('T', rowDescription(rs.getMetaData()));
                    int cols = rs.getMetaData().getColumnCount();
                    int n = 0;
                    while (rs.next()) {
                        send('D', dataRow(rs, cols, lobs));
                        n++;
                    }
                    sendStatus(rowsCode + " " + n);
                }
            } else {
                int uc = st.getUpdateCount();
                if (uc == -1) {
                    return;
                }
                sendStatus(countStatus(kw, uc));
            }
            isRs = st.getMoreResults();
        }
    }

    static String rowsCode(String kw) {
        switch (kw) {
            case "SHOW": return "10";
            case "CALL": case "DO": return "48";
            case "INSERT": return "21";
            case "UPDATE": return "22";
            case "DELETE": return "24";
            case "FETCH": return "45";
            default: return "23";
        }
    }

    static String countStatus(String kw, int count) {
        switch (kw) {
            case "INSERT": return "21 " + count;
            case "UPDATE": return "22 " + count;
            case "DELETE": return "24 " + count;
            default: return "01 0";
        }
    }

    // ---------------------------------------------------------------- the stand-in's own commands

    private boolean prepare(String s) throws SQLException, IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() < 4 || !t.get(1).isName() || !t.get(2).is("AS")) {
            return false;   // PostgreSQL's own PREPARE name (types) AS ...
        }
        String name = t.get(1).name();
        String sql = s.substring(t.get(2).end).strip();
        String kw = SqlText.firstKeyword(sql);
        if (kw.equals("EXEC") || kw.equals("DO")) {
            prepareCall(name, sql, kw);
            return true;
        }
        PreparedStatement ps = pg.prepareStatement(generatedKeys(sql));
        ParameterMetaData pmd;
        current = ps;
        try {
            pmd = ps.getParameterMetaData();
        } catch (SQLException e) {
            closeQuietly(ps);
            throw e;
        } finally {
            current = null;
        }
        preparedSql.put(name, generatedKeys(sql));
        Prepared old = prepared.put(name, new Prepared(ps, SqlText.firstKeyword(sql)));
        if (old != null) {
            closeQuietly(old.ps);
        }
        Buf p = new Buf();
        int n = pmd.getParameterCount();
        int[][] columns = ParamColumns.of(pg, sql, n);
        p.i2(n);
        for (int i = 1; i <= n; i++) {
            String typeName = pmd.getParameterTypeName(i);
            p.i4(typeName == null ? 0 : pgBase.getTypeInfo().getPGType(typeName));
            p.cstr(typeName == null ? "" : typeName);
            p.i4(columns[i - 1][0]);
            p.i2(columns[i - 1][1]);
            p.i4(pmd.getParameterMode(i) == ParameterMetaData.parameterModeOut ? 4 : 1);
            p.cstr("");
        }
        send('P', p);
        sendStatus("01 0");
        return true;
    }

    private Prepared lookupPrepared(String name) throws SQLException {
        Prepared p = prepared.get(name);
        if (p == null) {
            throw new SQLException("prepared statement \"" + name + "\" does not exist", "26000");
        }
        return p;
    }

    /** Binds the values; an argument that is an expression (e.g. a locator function's call) is evaluated first. */
    private void bind(PreparedStatement ps, List<SqlText.Arg> args) throws SQLException {
        ps.clearParameters();
        for (int i = 0; i < args.size(); i++) {
            String v = args.get(i).value;
            if (args.get(i).expression) {
                try (Statement st = plain(); ResultSet rs = st.executeQuery("SELECT " + v)) {
                    v = rs.next() ? rs.getString(1) : null;
                }
            }
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, v, Types.OTHER);
            }
        }
    }

    private boolean execute(String s) throws SQLException, IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() < 2 || !t.get(1).isName()) {
            return false;
        }
        Prepared p = lookupPrepared(t.get(1).name());
        if (p.block != null) {
            runBlock(t.get(1).name(), p.block, SqlText.argTokens(t, 2), s);
            return true;
        }
        List<SqlText.Arg> args = kept(SqlText.parseArgs(s, t, 2), p.keep);
        String sql = preparedSql.get(t.get(1).name());
        if (insertWithRowid(p.keyword, sql)) {
            try (PreparedStatement ps = pg.prepareStatement(sql + " RETURNING " + ROWID_EXPR)) {
                bind(ps, args);
                rowidInsert(ps, sql);
            }
            return true;
        }
        bind(p.ps, args);
        current = p.ps;
        try {
            String code = rowsCode(p.keyword);
            results(p.ps, p.ps.execute(), p.keyword, code.equals("21") || code.equals("22") || code.equals("24") ? code : "5D");
        } finally {
            current = null;
            sendWarnings(p.ps);
        }
        return true;
    }

    private boolean deallocate(String s) throws IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        int i = t.size() > 1 && t.get(1).is("PREPARE") ? 2 : 1;
        if (i >= t.size() || !t.get(i).isName()) {
            return false;
        }
        if (t.get(i).is("ALL")) {
            prepared.values().forEach(p -> closeQuietly(p.ps));
            prepared.clear();
        } else {
            Prepared p = prepared.remove(t.get(i).name());
            if (p != null) {
                closeQuietly(p.ps);
            }
        }
        sendStatus("01 0");
        return true;
    }

    private static final Pattern READ_ONLY = Pattern.compile("(?is)\\s+for\\s+read\\s+only\\s*$");

    private boolean declare(String s) throws IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() < 4 || !t.get(1).isName()) {
            return false;
        }
        int i = 2;
        while (i < t.size() && !t.get(i).is("CURSOR")) {
            if (!(t.get(i).is("INSENSITIVE") || t.get(i).is("SCROLL") || t.get(i).is("NO")
                    || t.get(i).is("BINARY") || t.get(i).is("ASENSITIVE"))) {
                return false;
            }
            i++;
        }
        while (i < t.size() && !t.get(i).is("FOR")) {
            i++;   // CURSOR [WITH HOLD | WITHOUT HOLD]
        }
        if (i + 1 >= t.size()) {
            return false;
        }
        String body = READ_ONLY.matcher(s.substring(t.get(i).end)).replaceFirst("").strip();
        List<SqlText.Tok> bt = SqlText.lex(body);
        String preparedName = bt.size() == 1 && bt.get(0).isName() && prepared.containsKey(bt.get(0).name())
                ? bt.get(0).name() : null;
        cursors.put(t.get(1).name(), new Cursor(preparedName == null ? body : null, preparedName));
        sendStatus("01 0");
        return true;
    }

    private Cursor lookupCursor(String name) throws SQLException {
        Cursor c = cursors.get(name);
        if (c == null) {
            throw new SQLException("cursor \"" + name + "\" does not exist", "34000");
        }
        return c;
    }

    /** OPEN only binds the values; the query runs at the first FETCH, as a server cursor does. */
    private boolean open(String s) throws SQLException, IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() < 2 || !t.get(1).isName()) {
            return false;
        }
        Cursor c = lookupCursor(t.get(1).name());
        int argsAt = t.size() > 2 && t.get(2).is("USING") ? 3 : 2;
        c.args = c.preparedName != null ? SqlText.parseArgs(s, t, argsAt) : null;
        c.opened = true;
        c.rows = null;
        sendStatus("01 0");
        return true;
    }

    private void run(Cursor c) throws SQLException, IOException {
        Statement st;
        boolean own;
        if (c.preparedName != null) {
            PreparedStatement ps = lookupPrepared(c.preparedName).ps;
            bind(ps, c.args);
            st = ps;
            own = false;
        } else {
            st = plain();
            own = true;
        }
        current = st;
        try (ResultSet rs = own ? st.executeQuery(c.sql) : ((PreparedStatement) st).executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int cols = md.getColumnCount();
            c.header = rowDescription(md).toByteArray();
            c.rows = new ArrayList<>();
            c.pos = 0;
            while (rs.next()) {
                c.rows.add(dataRow(rs, cols, lobs).toByteArray());
            }
        } finally {
            current = null;
            sendWarnings(st);
            if (own) {
                closeQuietly(st);
            }
        }
    }

    private static final Pattern FETCH = Pattern.compile(
            "(?is)fetch\\s+(?:(?:forward|next)\\s+)?(?:(all|\\d+)\\s+)?(?:(?:from|in)\\s+)?(\"(?:[^\"]|\"\")*\"|[\\w$]+)\\s*");

    private boolean fetch(String s) throws SQLException, IOException {
        Matcher m = FETCH.matcher(s);
        if (!m.matches()) {
            throw new SQLException("only FETCH [FORWARD|NEXT] [n|ALL] FROM cursor is supported", "0A000");
        }
        List<SqlText.Tok> nt = SqlText.lex(m.group(2));
        String name = nt.get(0).name();
        if (!cursors.containsKey(name) && pgCursor(name)) {
            plain("FETCH FORWARD " + (m.group(1) == null ? "1" : m.group(1)) + " FROM " + quoteIdent(pgCursorName(name)), "FETCH");
            return true;
        }
        Cursor c = lookupCursor(name);
        if (!c.opened) {
            throw new SQLException("cursor \"" + name + "\" is not open", "24000");
        }
        if (c.rows == null) {
            run(c);
        }
        String count = m.group(1);
        long want = count == null ? 1 : count.equalsIgnoreCase("all") ? Long.MAX_VALUE : Long.parseLong(count);
        send('T', c.header);
        int k = 0;
        while (k < want && c.pos < c.rows.size()) {
            send('D', c.rows.get(c.pos++));
            k++;
        }
        sendStatus("45 " + k);
        return true;
    }

    private boolean close(String s) throws SQLException, IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() != 2 || !t.get(1).isName()) {
            return false;
        }
        if (t.get(1).is("ALL")) {
            cursors.clear();
        } else if (!cursors.containsKey(t.get(1).name()) && pgCursor(t.get(1).name())) {
            plain("CLOSE " + quoteIdent(pgCursorName(t.get(1).name())), "CLOSE");
            return true;
        } else {
            cursors.remove(t.get(1).name());
        }
        sendStatus("01 0");
        return true;
    }

    private boolean getRowDescription(String s) throws SQLException, IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() != 4 || !t.get(1).is("ROWDESCRIPTION") || !t.get(2).is("FOR") || !t.get(3).isName()) {
            return false;
        }
        String name = t.get(3).name();
        Cursor c = prepared.containsKey(name) ? null : cursors.get(name);
        if (c != null && c.header != null) {
            send('T', c.header);
        } else if (c != null && c.sql != null) {
            try (PreparedStatement ps = pg.prepareStatement(c.sql)) {
                send('T', rowDescription(ps.getMetaData()));
            }
        } else {
            Prepared p = lookupPrepared(c != null ? c.preparedName : name);
            send('T', rowDescription(p.ps == null ? null : p.ps.getMetaData()));
        }
        sendStatus("01 0");
        return true;
    }

    // ---------------------------------------------------------------- EXEC and anonymous blocks

    /**
     * EXEC name(args): a procedure runs as CALL name(args), a function as SELECT * FROM name(args),
     * where the arguments of its OUT parameters are left out: the row holds the function's value
     * (when it has no OUT parameters) or its OUT values.
     */
    private boolean exec(String s) throws SQLException, IOException {
        Exec e = parseExec(s);
        if (e == null) {
            return false;
        }
        plain(e.sql, e.routine == null || e.routine.procedure ? "CALL" : "SELECT");
        return true;
    }

    private static final String ROUTINES = "select p.prokind::text, p.prorettype,"
            + " coalesce(p.proallargtypes, p.proargtypes::oid[]), p.proargmodes::text[], p.proargnames"
            + " from pg_proc p join pg_namespace n on n.oid = p.pronamespace where p.proname = ?"
            + " and case when ?::text is null then pg_function_is_visible(p.oid) else n.nspname = ? end";

    /** A routine as pg_proc describes it; per argument that a call gives (not a TABLE column): type, mode, name. */
    private static final class Routine {
        final boolean procedure;
        /** A function's own value type; 0 for a procedure or a function whose value is its OUT parameters. */
        final int returnType;
        final List<Integer> types = new ArrayList<>();
        final List<String> modes = new ArrayList<>();
        final List<String> names = new ArrayList<>();

        Routine(ResultSet rs) throws SQLException {
            procedure = "p".equals(rs.getString(1));
            Object[] all = (Object[]) rs.getArray(3).getArray();
            String[] m = rs.getArray(4) == null ? null : (String[]) rs.getArray(4).getArray();
            String[] n = rs.getArray(5) == null ? null : (String[]) rs.getArray(5).getArray();
            boolean outs = false;
            for (int i = 0; i < all.length; i++) {
                String mode = m == null ? "i" : m[i];
                outs |= !mode.equals("i") && !mode.equals("v");
                if (!mode.equals("t")) {
                    types.add(((Number) all[i]).intValue());
                    modes.add(mode);
                    names.add(n == null || i >= n.length ? "" : n[i]);
                }
            }
            returnType = procedure || outs ? 0 : (int) rs.getLong(2);
        }

        /** The mode in a parameter description: 1 in, 2 inout, 4 out. */
        int mode(int i) {
            return modes.get(i).equals("b") ? 2 : modes.get(i).equals("o") ? 4 : 1;
        }
    }

    /** An EXEC as PostgreSQL's call. */
    private static final class Exec {
        final Routine routine;                 // null when PostgreSQL has no such routine (its CALL says so)
        final List<List<SqlText.Tok>> args;
        final String sql;
        final int[] keep;                      // the ? (by position) that the call passes on

        Exec(Routine routine, List<List<SqlText.Tok>> args, String sql, int[] keep) {
            this.routine = routine;
            this.args = args;
            this.sql = sql;
            this.keep = keep;
        }
    }

    private Exec parseExec(String s) throws SQLException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() < 2 || !t.get(1).isName()) {
            return null;
        }
        boolean qualified = t.size() > 3 && t.get(2).punct('.') && t.get(3).isName();
        int after = qualified ? 4 : 2;
        List<List<SqlText.Tok>> args = SqlText.argTokens(t, after);
        Routine r = routine(qualified ? t.get(1).name() : null, t.get(after - 1).name(), args.size());
        StringBuilder sql = new StringBuilder(r == null || r.procedure ? "CALL " : "SELECT * FROM ")
                .append(s, t.get(1).start, t.get(after - 1).end).append('(');
        List<Integer> keep = new ArrayList<>();
        int mark = 0;
        String sep = "";
        for (int i = 0; i < args.size(); i++) {
            boolean out = r != null && !r.procedure && i < r.modes.size() && r.modes.get(i).equals("o");
            for (SqlText.Tok x : args.get(i)) {
                if (x.punct('?')) {
                    if (!out) {
                        keep.add(mark);
                    }
                    mark++;
                }
            }
            if (!out) {
                sql.append(sep).append(SqlText.text(s, args.get(i)));
                sep = ", ";
            }
        }
        return new Exec(r, args, sql.append(')').toString(), keep.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The routine of that name with that many arguments, or the only one of that name; else null. */
    private Routine routine(String schema, String name, int given) throws SQLException {
        List<Routine> found = new ArrayList<>();
        try (PreparedStatement ps = pg.prepareStatement(ROUTINES)) {
            ps.setString(1, name);
            ps.setString(2, schema);
            ps.setString(3, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    found.add(new Routine(rs));
                }
            }
        }
        for (Routine r : found) {
            if (r.types.size() == given) {
                return r;
            }
        }
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * A prepared anonymous block: the text after DO and its ? marks, each an out parameter when it
     * is assigned (? := ...) or selected INTO; a quoted block (DO $$...$$) has none.
     */
    private static final class Block {
        final String body;
        final boolean quoted;
        final List<SqlText.Tok> marks = new ArrayList<>();
        final List<Boolean> out = new ArrayList<>();

        Block(String body) {
            this.body = body;
            List<SqlText.Tok> t = SqlText.lex(body);
            quoted = !t.isEmpty() && (t.get(0).kind == SqlText.Kind.STRING || t.get(0).is("LANGUAGE"));
            boolean into = false;
            for (int i = 0; i < t.size() && !quoted; i++) {
                SqlText.Tok x = t.get(i);
                if (x.punct('?')) {
                    marks.add(x);
                    out.add(into || (i + 2 < t.size() && t.get(i + 1).punct(':') && t.get(i + 2).punct('=')));
                } else if (!(into && x.punct(','))) {
                    into = x.is("INTO");
                }
            }
        }
    }

    /**
     * PREPARE name AS EXEC ... / DO ...: answers each ? with its routine argument's type, mode and
     * name; a called function's own value comes first, with mode 5. A block's ? are text.
     */
    private void prepareCall(String name, String sql, String kw) throws SQLException, IOException {
        Buf p = new Buf();
        Prepared entry;
        if (kw.equals("DO")) {
            Block b = new Block(sql.substring(SqlText.lex(sql).get(0).end).strip());
            entry = new Prepared(null, "DO", null, b);
            p.i2(b.marks.size());
            for (boolean out : b.out) {
                param(p, Oid.TEXT, out ? 4 : 1, "");
            }
        } else {
            Exec e = parseExec(sql);
            PreparedStatement ps = pg.prepareStatement(e.sql);
            current = ps;
            try {
                ps.getParameterMetaData();   // PostgreSQL checks the call
            } catch (SQLException x) {
                closeQuietly(ps);
                throw x;
            } finally {
                current = null;
            }
            Routine r = e.routine;
            entry = new Prepared(ps, r == null || r.procedure ? "CALL" : "SELECT", e.keep, null);
            boolean value = r != null && r.returnType != 0;
            int marks = 0;
            for (List<SqlText.Tok> a : e.args) {
                marks += (int) a.stream().filter(x -> x.punct('?')).count();
            }
            p.i2(marks + (value ? 1 : 0));
            if (value) {
                param(p, r.returnType, 5, "");
            }
            for (int i = 0; i < e.args.size(); i++) {
                boolean known = r != null && i < r.types.size();
                boolean bare = known && e.args.get(i).size() == 1;
                for (SqlText.Tok x : e.args.get(i)) {
                    if (x.punct('?')) {
                        param(p, known ? r.types.get(i) : 0, bare ? r.mode(i) : 1, bare ? r.names.get(i) : "");
                    }
                }
            }
        }
        Prepared old = prepared.put(name, entry);
        if (old != null) {
            closeQuietly(old.ps);
        }
        send('P', p);
        sendStatus("01 0");
    }

    private void param(Buf p, int type, int mode, String name) throws SQLException {
        String typeName = type == 0 ? null : pgBase.getTypeInfo().getPGType(type);
        p.i4(type);
        p.cstr(typeName);
        p.i4(0);
        p.i2(0);
        p.i4(mode);
        p.cstr(name);
    }

    private static List<SqlText.Arg> kept(List<SqlText.Arg> args, int[] keep) {
        if (keep == null) {
            return args;
        }
        List<SqlText.Arg> k = new ArrayList<>();
        for (int i : keep) {
            if (i < args.size()) {
                k.add(args.get(i));
            }
        }
        return k;
    }

    /**
     * Runs a prepared block with the values put in place of its in marks; with out marks it runs
     * as a temporary procedure whose INOUT text parameters stand for them, so its CALL returns them
     * as one row.
     */
    private void runBlock(String name, Block b, List<List<SqlText.Tok>> args, String s) throws SQLException, IOException {
        if (b.quoted) {
            plain("DO " + b.body, "DO");
            return;
        }
        StringBuilder body = new StringBuilder();
        StringBuilder params = new StringBuilder();
        StringBuilder nulls = new StringBuilder();
        int copied = 0;
        int outs = 0;
        for (int j = 0; j < b.marks.size(); j++) {
            body.append(b.body, copied, b.marks.get(j).start);
            if (b.out.get(j)) {
                outs++;
                body.append("fen_out").append(outs);
                params.append(outs == 1 ? "" : ", ").append("INOUT fen_out").append(outs).append(" text");
                nulls.append(outs == 1 ? "NULL" : ", NULL");
            } else {
                body.append(j < args.size() ? SqlText.text(s, args.get(j)) : "NULL");
            }
            copied = b.marks.get(j).end;
        }
        body.append(b.body.substring(copied));
        if (outs == 0) {
            plain(SqlText.wrapDo(body.toString()), "DO");
            return;
        }
        String proc = "pg_temp." + quoteIdent("fen_block_" + name);
        try (Statement st = plain()) {
            current = st;
            st.execute("CREATE OR REPLACE PROCEDURE " + proc + "(" + params + ") LANGUAGE plpgsql AS "
                    + SqlText.dollarQuote(body.toString()));
        } finally {
            current = null;
        }
        plain("CALL " + proc + "(" + nulls + ")", "CALL");
    }

    /** PostgreSQL names a cursor opened without a name "<unnamed portal n>", the server "<UNNAMED CURSOR n>". */
    private static final String PG_UNNAMED = "<unnamed portal ";
    private static final String UNNAMED = "<UNNAMED CURSOR ";

    private static String pgCursorName(String name) {
        return name.startsWith(UNNAMED) ? PG_UNNAMED + name.substring(UNNAMED.length()) : name;
    }

    /** A cursor of PostgreSQL (e.g. a refcursor a routine returned), open in its transaction. */
    private boolean pgCursor(String name) throws SQLException {
        try (PreparedStatement ps = pg.prepareStatement("select 1 from pg_cursors where name = ?")) {
            ps.setString(1, pgCursorName(name));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static String quoteIdent(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static final Pattern AUTOCOMMIT = Pattern.compile(
            "(?is)set\\s+autocommit\\s*(?:=|to)?\\s*'?(on|off|true|false|1|0)'?\\s*");

    /** PostgreSQL has no SET AUTOCOMMIT: it switches the PostgreSQL connection's autocommit. */
    private boolean setAutocommit(String s) throws SQLException, IOException {
        Matcher m = AUTOCOMMIT.matcher(s);
        if (!m.matches()) {
            return false;
        }
        String v = m.group(1).toLowerCase();
        pg.setAutoCommit(v.equals("on") || v.equals("true") || v.equals("1"));
        sendStatus("01 0");
        return true;
    }

    // ---------------------------------------------------------------- kstore backup and restore

    /** Rows ('D' bodies) of the last kstore backup, and the next one to hand out. */
    private List<byte[]> backupRows;
    private int backupPos;

    /** One kstore call: sub-code and arguments; answers 'k' (or 'E'), then 'Z'. */
    private void kstore(byte[] body) throws IOException {
        try {
            ByteBuffer b = ByteBuffer.wrap(body);
            switch (b.get()) {
                case 'b': send('k', backup(cstring(b))); break;
                case 'n': send('k', nextBackupRow()); break;
                case 'r': restore(cstring(b), sized(b), sized(b)); send('k', new byte[0]); break;
                default: throw new SQLException("unknown kstore call", "08P01");
            }
        } catch (SQLException e) {
            sendError(e);
        } catch (RuntimeException e) {   // a body shorter than its layout
            sendError("08P01", "malformed kstore call");
        }
        sendReady();
    }

    private static String cstring(ByteBuffer b) {
        int z = indexOfZero(b.array(), b.position());
        String s = new String(b.array(), b.position(), z - b.position(), StandardCharsets.UTF_8);
        b.position(z + 1);
        return s;
    }

    private static byte[] sized(ByteBuffer b) {
        byte[] d = new byte[b.getInt()];
        b.get(d);
        return d;
    }

    /** Runs the query, keeps its rows and answers their row description. */
    private byte[] backup(String sql) throws SQLException, IOException {
        Statement st = plain();
        current = st;
        try (ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            int cols = md.getColumnCount();
            List<byte[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(dataRow(rs, cols).toByteArray());
            }
            backupRows = rows;
            backupPos = 0;
            return rowDescription(md).toByteArray();
        } finally {
            current = null;
            sendWarnings(st);
            closeQuietly(st);
        }
    }

    private byte[] nextBackupRow() throws SQLException {
        if (backupRows == null) {
            throw new SQLException("no kstore backup is open", "24000");
        }
        return backupPos < backupRows.size() ? backupRows.get(backupPos++) : new byte[0];
    }

    /** Inserts the rows (data rows one after another) with "INSERT INTO t [(columns)]" + VALUES (?, ...). */
    private void restore(String sql, byte[] metaData, byte[] data) throws SQLException, IOException {
        if (!"INSERT".equals(SqlText.firstKeyword(sql))) {
            throw new SQLException("a kstore restore takes INSERT INTO table [(columns)]", "42601");
        }
        int cols = ByteBuffer.wrap(metaData).getShort() & 0xFFFF;   // a row description starts with its field count
        StringBuilder values = new StringBuilder(" VALUES (");
        for (int i = 0; i < cols; i++) {
            values.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = pg.prepareStatement(sql + values + ")")) {
            ByteBuffer b = ByteBuffer.wrap(data);
            while (b.hasRemaining()) {
                int n = b.getShort() & 0xFFFF;
                if (n != cols) {
                    throw new SQLException("a row of " + n + " columns for metadata of " + cols, "22023");
                }
                for (int i = 1; i <= n; i++) {
                    int len = b.getInt();
                    if (len < 0) {
                        ps.setNull(i, Types.NULL);
                    } else {
                        byte[] v = new byte[len];
                        b.get(v);
                        ps.setObject(i, new String(v, StandardCharsets.UTF_8), Types.OTHER);
                    }
                }
                ps.addBatch();
            }
            current = ps;
            try {
                ps.executeBatch();
            } catch (BatchUpdateException e) {
                throw e.getNextException() != null ? e.getNextException() : e;   // PostgreSQL's own error
            } finally {
                current = null;
                sendWarnings(ps);
            }
        }
    }

    // ---------------------------------------------------------------- messages

    private Buf rowDescription(ResultSetMetaData md) throws SQLException {
        Buf b = new Buf();
        if (md == null) {
            b.i2(0);
            return b;
        }
        int n = md.getColumnCount();
        PgResultSetMetaData pmd = md.isWrapperFor(PgResultSetMetaData.class) ? md.unwrap(PgResultSetMetaData.class) : null;
        b.i2(n);
        for (int i = 1; i <= n; i++) {
            Field f = null;
            if (pmd != null && GET_FIELD != null) {
                try {
                    f = (Field) GET_FIELD.invoke(pmd, i);
                } catch (ReflectiveOperationException e) {
                    f = null;
                }
            }
            String typeName = f != null ? pgBase.getTypeInfo().getPGType(f.getOID()) : md.getColumnTypeName(i);
            b.cstr(md.getColumnLabel(i));
            b.cstr(pmd != null ? pmd.getBaseSchemaName(i) : md.getSchemaName(i));
            b.cstr(pmd != null ? pmd.getBaseTableName(i) : md.getTableName(i));
            b.i4(f != null ? f.getTableOid() : 0);
            b.i2(f != null ? f.getPositionInTable() : 0);
            b.i4(f != null ? f.getOID() : 0);
            b.cstr(typeName == null ? md.getColumnTypeName(i) : typeName);
            b.i4(md.getPrecision(i));
            b.i4(md.getScale(i));
            b.i4(md.isNullable(i));
        }
        return b;
    }

    private static Buf dataRow(ResultSet rs, int cols) throws SQLException {
        return dataRow(rs, cols, null);
    }

    /** With lobs, BLOB and CLOB values go as locators (see Lobs). */
    private static Buf dataRow(ResultSet rs, int cols, Lobs lobs) throws SQLException {
        Buf b = new Buf();
        b.i2(cols);
        for (int i = 1; i <= cols; i++) {
            String v = lobs == null ? rs.getString(i) : lobs.wireValue(rs, i);
            if (v != null && v.startsWith(PG_UNNAMED) && "refcursor".equals(rs.getMetaData().getColumnTypeName(i))) {
                v = UNNAMED + v.substring(PG_UNNAMED.length());
            }
            if (v == null) {
                b.i4(-1);
            } else {
                byte[] d = v.getBytes(StandardCharsets.UTF_8);
                b.i4(d.length);
                b.write(d, 0, d.length);
            }
        }
        return b;
    }

    private void sendWarnings(Statement st) throws IOException {
        try {
            for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning()) {
                Buf b = new Buf();
                b.cstr(w.getSQLState() == null ? "01000" : w.getSQLState());
                b.cstr(w.getMessage() == null ? "" : w.getMessage());
                send('N', b);
            }
            st.clearWarnings();
            pg.clearWarnings();
        } catch (SQLException e) {
            // statement already closed: no warnings to give
        }
    }

    private void sendStatus(String status) throws IOException {
        Buf b = new Buf();
        b.cstr(status);
        send('C', b);
    }

    private void sendError(SQLException e) throws IOException {
        String msg = e.getMessage();
        if (e instanceof PSQLException) {
            ServerErrorMessage sem = ((PSQLException) e).getServerErrorMessage();
            if (sem != null && sem.getMessage() != null) {
                msg = sem.getMessage();
            }
        }
        sendError(e.getSQLState() == null ? "XX000" : e.getSQLState(), msg == null ? e.toString() : msg);
    }

    private void sendError(String state, String message) throws IOException {
        Buf b = new Buf();
        b.cstr(state);
        b.cstr(message);
        send('E', b);
    }

    private void sendReady() throws IOException {
        char status = 'I';
        if (pgBase != null) {
            TransactionState ts = pgBase.getTransactionState();
            status = ts == TransactionState.OPEN ? 'T' : ts == TransactionState.FAILED ? 'E' : 'I';
        }
        Buf b = new Buf();
        b.write(status);
        send('Z', b);
    }

    private void send(char type, Buf body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.size() + 4);
        body.writeTo(out);
    }

    private void send(char type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.length + 4);
        out.write(body);
    }

    /** A PostgreSQL Statement that runs the SQL text as it is sent: JDBC escapes are the driver's to rewrite. */
    private Statement plain() throws SQLException {
        Statement st = pg.createStatement();
        st.setEscapeProcessing(false);
        return st;
    }

    private static void closeQuietly(Statement st) {
        if (st == null) {
            return;   // a prepared anonymous block has no PostgreSQL statement
        }
        try {
            st.close();
        } catch (SQLException ignored) {
            // nothing to do
        }
    }

    /** Message body under construction. */
    static final class Buf extends ByteArrayOutputStream {
        void i4(int v) {
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
        }

        void i2(int v) {
            write(v >>> 8);
            write(v);
        }

        void cstr(String s) {
            byte[] d = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            write(d, 0, d.length);
            write(0);
        }
    }
}
