/*
 * Stand-in for the database server, used only for development and tests.
 * The table column a parameter of a prepared statement goes to, for the parameter description of PREPARE:
 * by plain text rules, a parameter that stands alone as a value of INSERT INTO t [(cols)] VALUES (...)
 * or of UPDATE t SET col = ?. Any other parameter goes to no column.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ParamColumns {
    private ParamColumns() {
    }

    /** For each of the n parameters of sql: {table oid, column number}, both 0 when it goes to no column. */
    static int[][] of(Connection pg, String sql, int n) throws SQLException {
        int[][] out = new int[n][2];
        List<SqlText.Tok> t = SqlText.lex(sql);
        Map<Integer, Integer> paramAt = new HashMap<>();   // token index of a '?' -> parameter number - 1
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).punct('?')) {
                paramAt.put(i, paramAt.size());
            }
        }
        int i;
        boolean insert = t.size() > 2 && t.get(0).is("INSERT") && t.get(1).is("INTO");
        if (insert) {
            i = 2;
        } else if (t.size() > 1 && t.get(0).is("UPDATE")) {
            i = t.get(1).is("ONLY") ? 2 : 1;
        } else {
            return out;
        }
        int nameStart = i;
        while (i + 2 < t.size() && t.get(i + 1).punct('.') && t.get(i + 2).isName()) {
            i += 2;
        }
        if (i >= t.size() || !t.get(i).isName()) {
            return out;
        }
        String table = sql.substring(t.get(nameStart).start, t.get(i).end);
        i++;
        if (i < t.size() && t.get(i).is("AS")) {
            i += 2;
        } else if (!insert && i < t.size() && t.get(i).isName() && !t.get(i).is("SET")) {
            i++;
        }
        Map<Integer, String> columnOf = new HashMap<>();     // parameter number - 1 -> column name
        if (insert) {
            List<String> cols = new ArrayList<>();
            if (i < t.size() && t.get(i).punct('(')) {
                for (i++; i < t.size() && !t.get(i).punct(')'); i++) {
                    if (t.get(i).isName()) {
                        cols.add(t.get(i).name());
                    }
                }
                i++;
            }
            if (i >= t.size() || !t.get(i).is("VALUES")) {
                return out;
            }
            if (cols.isEmpty()) {
                cols = allColumns(pg, table);
            }
            // each row: ( item, item, ... ); an item that is a single '?' goes to its column
            int depth = 0;
            int item = 0;
            int itemStart = 0;
            for (i++; i < t.size(); i++) {
                SqlText.Tok k = t.get(i);
                if (k.punct('(') && depth++ == 0) {
                    item = 0;
                    itemStart = i + 1;
                } else if ((k.punct(',') && depth == 1) || (k.punct(')') && --depth == 0)) {
                    if (i == itemStart + 1 && paramAt.containsKey(itemStart) && item < cols.size()) {
                        columnOf.put(paramAt.get(itemStart), cols.get(item));
                    }
                    item++;
                    itemStart = i + 1;
                } else if (depth == 0 && !k.punct(',')) {
                    break;
                }
            }
        } else {
            if (i >= t.size() || !t.get(i).is("SET")) {
                return out;
            }
            // col = ? [, col = ?] up to WHERE / FROM / RETURNING
            int depth = 0;
            for (i++; i + 2 < t.size(); i++) {
                SqlText.Tok k = t.get(i);
                if (k.punct('(')) {
                    depth++;
                } else if (k.punct(')')) {
                    depth--;
                } else if (depth == 0 && (k.is("WHERE") || k.is("FROM") || k.is("RETURNING"))) {
                    break;
                } else if (depth == 0 && k.isName() && t.get(i + 1).punct('=') && paramAt.containsKey(i + 2)
                        && (i + 3 == t.size() || t.get(i + 3).punct(',') || t.get(i + 3).is("WHERE")
                            || t.get(i + 3).is("FROM") || t.get(i + 3).is("RETURNING"))) {
                    columnOf.put(paramAt.get(i + 2), k.name());
                }
            }
        }
        if (columnOf.isEmpty()) {
            return out;
        }
        try (PreparedStatement ps = pg.prepareStatement("SELECT a.attrelid::int4, a.attnum FROM pg_attribute a"
                + " WHERE a.attrelid = to_regclass(?) AND a.attname = ? AND NOT a.attisdropped")) {
            for (Map.Entry<Integer, String> e : columnOf.entrySet()) {
                if (e.getKey() >= n) {
                    continue;
                }
                ps.setString(1, table);
                ps.setString(2, e.getValue());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        out[e.getKey()][0] = rs.getInt(1);
                        out[e.getKey()][1] = rs.getInt(2);
                    }
                }
            }
        }
        return out;
    }

    private static List<String> allColumns(Connection pg, String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (PreparedStatement ps = pg.prepareStatement("SELECT attname FROM pg_attribute WHERE attrelid = to_regclass(?)"
                + " AND attnum > 0 AND NOT attisdropped ORDER BY attnum")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    cols.add(rs.getString(1));
                }
            }
        }
        return cols;
    }
}
