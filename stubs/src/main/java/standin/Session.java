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
    private final Map<String, Prepared> prepared = new HashMap<>();
    private final Map<String, Cursor> cursors = new HashMap<>();

    private static final class Prepared {
        final PreparedStatement ps;
        final String keyword;

        Prepared(PreparedStatement ps, String keyword) {
            this.ps = ps;
            this.keyword = keyword;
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
                query(new String(body, 0, z, StandardCharsets.UTF_8));
            } else {
                sendError("08P01", "unsupported message type '" + (char) t + "'");
                sendReady();
            }
            out.flush();
        }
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
            default: handled = false;
        }
        if (!handled) {
            plain(s, kw);
        }
    }

    /** Anything PostgreSQL takes as it is. */
    private void plain(String s, String kw) throws SQLException, IOException {
        Statement st = pg.createStatement();
        current = st;
        try {
            results(st, st.execute(s), kw, rowsCode(kw));
        } finally {
            current = null;
            sendWarnings(st);
            closeQuietly(st);
        }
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
                        send('D', dataRow(rs, cols));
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
        PreparedStatement ps = pg.prepareStatement(sql);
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
        Prepared old = prepared.put(name, new Prepared(ps, SqlText.firstKeyword(sql)));
        if (old != null) {
            closeQuietly(old.ps);
        }
        Buf p = new Buf();
        int n = pmd.getParameterCount();
        p.i2(n);
        for (int i = 1; i <= n; i++) {
            String typeName = pmd.getParameterTypeName(i);
            p.i4(typeName == null ? 0 : pgBase.getTypeInfo().getPGType(typeName));
            p.cstr(typeName == null ? "" : typeName);
            p.i4(0);
            p.i2(0);
            p.i4(pmd.getParameterMode(i) == ParameterMetaData.parameterModeOut ? 4 : 1);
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

    private static void bind(PreparedStatement ps, List<SqlText.Arg> args) throws SQLException {
        ps.clearParameters();
        for (int i = 0; i < args.size(); i++) {
            String v = args.get(i).value;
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
        bind(p.ps, SqlText.parseArgs(s, t, 2));
        current = p.ps;
        try {
            results(p.ps, p.ps.execute(), p.keyword, "5D");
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
            st = pg.createStatement();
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
                c.rows.add(dataRow(rs, cols).toByteArray());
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

    private boolean close(String s) throws IOException {
        List<SqlText.Tok> t = SqlText.lex(s);
        if (t.size() != 2 || !t.get(1).isName()) {
            return false;
        }
        if (t.get(1).is("ALL")) {
            cursors.clear();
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
            send('T', rowDescription(p.ps.getMetaData()));
        }
        sendStatus("01 0");
        return true;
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
        Buf b = new Buf();
        b.i2(cols);
        for (int i = 1; i <= cols; i++) {
            String v = rs.getString(i);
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

    private static void closeQuietly(Statement st) {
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
