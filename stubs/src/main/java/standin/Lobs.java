/*
 * Stand-in for the database server, used only for development and tests.
 * LOBs of one session: the protocol's LOB calls ('L') on PostgreSQL large objects, and BLOB/CLOB values
 * of results sent as locators. A locator is a large object's oid in decimal. A CLOB's large object holds
 * its text in UTF-8; its positions count Java chars. Every large object the session makes is unlinked
 * when it ends (the rows hold their values, not large objects).
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

final class Lobs {
    static final int CREATE = 1;
    static final int READ = 2;
    static final int WRITE = 3;
    static final int LENGTH = 4;
    static final int TRUNCATE = 5;
    static final int FREE = 6;

    static final int BLOB = 1;
    static final int CLOB = 2;

    private static final int INV_WRITE = 0x20000;
    private static final int INV_READ = 0x40000;

    private final Connection pg;
    private final Set<Long> made = new LinkedHashSet<>();

    Lobs(Connection pg) {
        this.pg = pg;
    }

    /** One call: int2 call, int2 kind, its arguments. Returns the body of the 'l' answer. */
    byte[] call(byte[] body) throws SQLException {
        ByteBuffer b = ByteBuffer.wrap(body);
        int call = b.getShort();
        int kind = b.getShort();
        if (kind != BLOB && kind != CLOB) {
            throw new SQLException("unknown LOB kind " + kind, "22023");
        }
        if (call == CREATE) {
            return cstring(create(kind, b.getInt(), b.getShort()));
        }
        long oid = locator(cstring(b));
        switch (call) {
            case READ: {
                long offset = b.getLong();
                byte[] d = read(kind, oid, offset, b.getInt());
                return ByteBuffer.allocate(4 + d.length).putInt(d.length).put(d).array();
            }
            case WRITE: {
                long offset = b.getLong();
                byte[] d = new byte[b.getInt()];
                b.get(d);
                write(kind, oid, offset, d);
                return new byte[0];
            }
            case LENGTH:
                return ByteBuffer.allocate(8).putLong(length(kind, oid)).array();
            case TRUNCATE:
                truncate(kind, oid, b.getLong());
                return new byte[0];
            case FREE:
                query("SELECT lo_unlink(?)", oid);
                made.remove(oid);
                return new byte[0];
            default:
                throw new SQLException("unknown LOB call " + call, "08P01");
        }
    }

    /** A new empty LOB; for a table's column only when the column is of the kind's type. */
    private String create(int kind, int relOid, int column) throws SQLException {
        if (relOid != 0) {
            try (PreparedStatement ps = pg.prepareStatement("SELECT format_type(atttypid, NULL) FROM pg_attribute"
                    + " WHERE attrelid = ? AND attnum = ? AND NOT attisdropped")) {
                ps.setLong(1, relOid & 0xffffffffL);
                ps.setInt(2, column);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new SQLException("column " + column + " of relation " + relOid + " does not exist", "42703");
                    }
                    if (!rs.getString(1).equals(kind == BLOB ? "blob" : "clob")) {
                        throw new SQLException("column " + column + " of relation " + relOid + " is of type "
                                + rs.getString(1) + ", not " + (kind == BLOB ? "blob" : "clob"), "42804");
                    }
                }
            }
        }
        return String.valueOf(made((Long) query("SELECT lo_create(0)")));
    }

    private byte[] read(int kind, long oid, long offset, int count) throws SQLException {
        if (kind == BLOB) {
            return count < 0 ? slice(bytes(oid), offset) : (byte[]) query("SELECT lo_get(?, ?, ?)", oid, offset, count);
        }
        String s = text(oid);
        int from = (int) Math.min(offset, s.length());
        int to = count < 0 ? s.length() : (int) Math.min(s.length(), from + (long) count);
        return s.substring(from, to).getBytes(StandardCharsets.UTF_8);
    }

    /** Writes at offset; a gap before it fills with zero bytes (BLOB) or spaces (CLOB). */
    private void write(int kind, long oid, long offset, byte[] data) throws SQLException {
        if (kind == BLOB) {
            query("SELECT lo_put(?, ?, ?)", oid, offset, data);
            return;
        }
        String s = text(oid);
        String add = new String(data, StandardCharsets.UTF_8);
        StringBuilder tail = new StringBuilder();
        for (long i = s.length(); i < offset; i++) {
            tail.append(' ');
        }
        int from = (int) Math.min(offset, s.length());
        tail.append(add);
        if (from + add.length() < s.length()) {
            tail.append(s, from + add.length(), s.length());
        }
        int at = s.substring(0, from).getBytes(StandardCharsets.UTF_8).length;
        byte[] t = tail.toString().getBytes(StandardCharsets.UTF_8);
        query("SELECT lo_put(?, ?, ?)", oid, (long) at, t);
        query("SELECT lo_truncate64(lo_open(?, " + INV_WRITE + "), ?)", oid, (long) at + t.length);
    }

    private long length(int kind, long oid) throws SQLException {
        return kind == BLOB ? (Long) query("SELECT lo_lseek64(lo_open(?, " + INV_READ + "), 0, 2)", oid)
                : text(oid).length();
    }

    private void truncate(int kind, long oid, long len) throws SQLException {
        if (kind == CLOB) {
            String s = text(oid);
            len = s.substring(0, (int) Math.min(len, s.length())).getBytes(StandardCharsets.UTF_8).length;
        }
        query("SELECT lo_truncate64(lo_open(?, " + INV_WRITE + "), ?)", oid, len);
    }

    /** The column's value as sent in a data row: a BLOB or CLOB value as the locator of a copy. */
    String wireValue(ResultSet rs, int column) throws SQLException {
        String v = rs.getString(column);
        String type = rs.getMetaData().getColumnTypeName(column);
        if (v == null || !(type.equals("blob") || type.equals("clob"))) {
            return v;
        }
        byte[] data = type.equals("clob") ? v.getBytes(StandardCharsets.UTF_8) : hex(v);
        return String.valueOf(made((Long) query("SELECT lo_from_bytea(0, ?)", data)));
    }

    /** Unlinks what the session made and still exists; the session is ending. */
    void close() {
        try {
            if (!pg.getAutoCommit()) {
                pg.rollback();
                pg.setAutoCommit(true);
            }
            for (long oid : made) {
                query("SELECT lo_unlink(oid) FROM pg_largeobject_metadata WHERE oid = ?", oid);
            }
        } catch (SQLException e) {
            StandInServer.log("leaving large objects behind: " + e.getMessage());
        }
    }

    private long made(long oid) {
        made.add(oid);
        return oid;
    }

    private static long locator(String s) throws SQLException {
        try {
            long oid = Long.parseLong(s);
            if (oid > 0 && oid <= 0xffffffffL) {
                return oid;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new SQLException("invalid LOB locator \"" + s + "\"", "22023");
    }

    private byte[] bytes(long oid) throws SQLException {
        return (byte[]) query("SELECT lo_get(?)", oid);
    }

    private String text(long oid) throws SQLException {
        return new String(bytes(oid), StandardCharsets.UTF_8);
    }

    /** Runs a query of one value on the session's PostgreSQL connection; the values are its parameters. */
    private Object query(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = pg.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static byte[] slice(byte[] d, long offset) {
        int from = (int) Math.min(offset, d.length);
        byte[] out = new byte[d.length - from];
        System.arraycopy(d, from, out, 0, out.length);
        return out;
    }

    /** A bytea value in PostgreSQL's hex text form ("\x0102ff") as its bytes. */
    private static byte[] hex(String v) {
        byte[] out = new byte[(v.length() - 2) / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(v.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        return out;
    }

    private static byte[] cstring(String s) {
        byte[] d = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(d.length + 1).put(d).put((byte) 0).array();
    }

    private static String cstring(ByteBuffer b) {
        int z = b.position();
        while (b.get(z) != 0) {
            z++;
        }
        String s = new String(b.array(), b.position(), z - b.position(), StandardCharsets.UTF_8);
        b.position(z + 1);
        return s;
    }
}
