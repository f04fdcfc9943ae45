package com.fenvevo.jdbc;

import com.fenvevo.util.OSQLException;
import com.fenvevo.util.OscarSqlProcessor;
import com.fenvevo.util.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rewrites the JDBC escape syntax ({d ...}, {t ...}, {ts ...}, {fn ...}, {oj ...}, {escape ...},
 * {limit ...}, {call ...} and {? = call ...}) into the server's own SQL. Braces inside quotes,
 * quoted identifiers, dollar quotes and comments are left alone, and escapes may be nested.
 */
class EscapeProcessor {

    private EscapeProcessor() {
    }

    /**
     * Rewrites the escapes of an SQL text.
     *
     * @param sql the SQL text
     * @param convertCall when true, {call p(...)} and {? = call f(...)} become "EXEC p(...)" and
     *                    "EXEC f(...)" (the "? =" return slot is dropped, so only the argument
     *                    placeholders stay); when false they are kept as written
     * @return the rewritten SQL as a String, or an {@link EscapeProcessorResult} holding it when a
     *         call escape was rewritten
     */
    static Object escapeSQL(String sql, boolean convertCall) {
        if (sql == null || sql.indexOf('{') < 0) {
            return sql;
        }
        boolean[] callRewritten = new boolean[1];
        String escaped = rewrite(sql, convertCall, callRewritten);
        if (callRewritten[0]) {
            EscapeProcessorResult result = new EscapeProcessorResult();
            result.escapedSql = escaped;
            return result;
        }
        return escaped;
    }

    /**
     * Replaces each top-level {...} of the text, innermost escapes first.
     */
    private static String rewrite(String sql, boolean convertCall, boolean[] callRewritten) {
        List<Word> words = tokens(sql);
        StringBuilder out = new StringBuilder(sql.length());
        int copied = 0;
        for (int i = 0; i < words.size(); i++) {
            if (!"{".equals(words.get(i).getTokentext())) {
                continue;
            }
            int close = matchingBrace(words, i);
            if (close < 0) {
                break;
            }
            Word open = words.get(i);
            Word end = words.get(close);
            String body = rewrite(sql.substring(open.getTokenEnd(), end.getTokenBegin()), convertCall, callRewritten);
            String replacement = translate(body, convertCall, callRewritten);
            out.append(sql, copied, open.getTokenBegin());
            if (replacement == null) {
                out.append('{').append(body).append('}');
            } else {
                if (out.length() > 0 && isWordChar(out.charAt(out.length() - 1))
                        && replacement.length() > 0 && isWordChar(replacement.charAt(0))) {
                    out.append(' ');
                }
                out.append(replacement);
                if (end.getTokenEnd() < sql.length() && isWordChar(sql.charAt(end.getTokenEnd()))
                        && replacement.length() > 0 && isWordChar(replacement.charAt(replacement.length() - 1))) {
                    out.append(' ');
                }
            }
            copied = end.getTokenEnd();
            i = close;
        }
        out.append(sql, copied, sql.length());
        return out.toString();
    }

    /**
     * Returns the server text for the body of one escape, or null to keep the escape as written.
     */
    private static String translate(String body, boolean convertCall, boolean[] callRewritten) {
        List<Word> words = tokens(body);
        if (words.isEmpty()) {
            return null;
        }
        String keyword = words.get(0).getTokentext().toLowerCase(Locale.ROOT);
        String rest = body.substring(words.get(0).getTokenEnd()).trim();
        if ("d".equals(keyword)) {
            return "DATE " + rest;
        } else if ("t".equals(keyword)) {
            return "TIME " + rest;
        } else if ("ts".equals(keyword)) {
            return "TIMESTAMP " + rest;
        } else if ("fn".equals(keyword)) {
            return function(rest);
        } else if ("oj".equals(keyword)) {
            return rest;
        } else if ("escape".equals(keyword)) {
            return "ESCAPE " + rest;
        } else if ("limit".equals(keyword)) {
            return "LIMIT " + rest;
        } else if ("call".equals(keyword)) {
            if (!convertCall) {
                return null;
            }
            callRewritten[0] = true;
            return "EXEC " + rest;
        } else if ("?".equals(keyword) && words.size() > 2 && "=".equals(words.get(1).getTokentext())
                && "call".equalsIgnoreCase(words.get(2).getTokentext())) {
            if (!convertCall) {
                return null;
            }
            callRewritten[0] = true;
            return "EXEC " + body.substring(words.get(2).getTokenEnd()).trim();
        }
        return null;
    }

    /**
     * Maps a scalar function escape body, name(args), to the server's function.
     */
    private static String function(String call) {
        List<Word> words = tokens(call);
        if (words.isEmpty()) {
            return call;
        }
        String name = words.get(0).getTokentext();
        List<String> args = new ArrayList<String>();
        String tail = "";
        if (words.size() > 1 && "(".equals(words.get(1).getTokentext())) {
            int depth = 0;
            int argBegin = words.get(1).getTokenEnd();
            int close = -1;
            for (int i = 1; i < words.size() && close < 0; i++) {
                String t = words.get(i).getTokentext();
                if ("(".equals(t)) {
                    depth++;
                } else if (")".equals(t)) {
                    depth--;
                    if (depth == 0) {
                        close = i;
                    }
                } else if (",".equals(t) && depth == 1) {
                    args.add(call.substring(argBegin, words.get(i).getTokenBegin()).trim());
                    argBegin = words.get(i).getTokenEnd();
                }
            }
            if (close < 0) {
                return call;
            }
            String last = call.substring(argBegin, words.get(close).getTokenBegin()).trim();
            if (!last.isEmpty() || !args.isEmpty()) {
                args.add(last);
            }
            tail = call.substring(words.get(close).getTokenEnd());
        } else {
            tail = call.substring(words.get(0).getTokenEnd());
        }

        String lower = name.toLowerCase(Locale.ROOT);
        String mapped;
        if ("ucase".equals(lower)) {
            mapped = "upper(" + join(args, ", ") + ")";
        } else if ("lcase".equals(lower)) {
            mapped = "lower(" + join(args, ", ") + ")";
        } else if ("now".equals(lower)) {
            mapped = "now()";
        } else if ("curdate".equals(lower)) {
            mapped = "current_date";
        } else if ("curtime".equals(lower)) {
            mapped = "current_time";
        } else if ("concat".equals(lower) && !args.isEmpty()) {
            mapped = "(" + join(args, "||") + ")";
        } else if ("ifnull".equals(lower)) {
            mapped = "coalesce(" + join(args, ", ") + ")";
        } else if ("length".equals(lower)) {
            mapped = "length(" + join(args, ", ") + ")";
        } else {
            return call;
        }
        return mapped + tail;
    }

    /**
     * Returns the index of the '}' that closes the '{' at {@code open}, or -1.
     */
    private static int matchingBrace(List<Word> words, int open) {
        int depth = 0;
        for (int i = open; i < words.size(); i++) {
            String t = words.get(i).getTokentext();
            if ("{".equals(t)) {
                depth++;
            } else if ("}".equals(t)) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Tokenizes without checking, so an unterminated quote simply runs to the end of the text.
     * The parser works on the trimmed text, so positions are moved back onto the untrimmed one.
     */
    private static List<Word> tokens(String sql) {
        List<Word> parsed;
        try {
            parsed = OscarSqlProcessor.parsing(sql, false).getAllWords();
        } catch (OSQLException e) {
            // Not raised when check is false.
            return new ArrayList<Word>();
        }
        int offset = 0;
        while (offset < sql.length() && sql.charAt(offset) <= ' ') {
            offset++;
        }
        if (offset == 0) {
            return parsed;
        }
        List<Word> words = new ArrayList<Word>(parsed.size());
        for (Word w : parsed) {
            words.add(new Word(w.getTokenBegin() + offset, w.getTokenEnd() + offset, w.getTokentext()));
        }
        return words;
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '\'' || c == '"';
    }
}
