/*
 * Stand-in for the database server, used only for development and tests.
 * Plain text rules over SQL: splitting a query into statements, first keywords, a small lexer
 * for the commands the stand-in handles itself, and SQL literals given to EXECUTE / OPEN.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class SqlText {
    private SqlText() {
    }

    /**
     * Splits on top-level ';'. A statement starting with DO, or with PREPARE name AS DO, takes the rest
     * of the text as one block.
     */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        int n = sql.length();
        int start = 0;
        int i = 0;
        boolean atStart = true;
        while (i < n) {
            if (atStart) {
                atStart = false;
                int k = skipSpaceAndComments(sql, i);
                if (startsWithWord(sql, k, "DO")) {
                    int b = skipSpaceAndComments(sql, k + 2);
                    char c = b < n ? sql.charAt(b) : 0;
                    if (!(c == '$' || c == '\'' || startsWithWord(sql, b, "LANGUAGE"))) {
                        out.add(wrapDo(sql.substring(b).strip()));
                        return out;
                    }
                }
                if (PREPARE_DO.matcher(sql).region(k, n).lookingAt()) {
                    out.add(sql.substring(k).strip());
                    return out;
                }
            }
            char c = sql.charAt(i);
            if (c == '\'') {
                boolean esc = i > 0 && (sql.charAt(i - 1) == 'E' || sql.charAt(i - 1) == 'e')
                        && (i < 2 || !isIdentChar(sql.charAt(i - 2)));
                i = skipQuoted(sql, i, '\'', esc);
            } else if (c == '"') {
                i = skipQuoted(sql, i, '"', false);
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                i = skipLineComment(sql, i);
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                i = skipBlockComment(sql, i);
            } else if (c == '$' && dollarTag(sql, i) != null) {
                String tag = dollarTag(sql, i);
                int e = sql.indexOf(tag, i + tag.length());
                i = e < 0 ? n : e + tag.length();
            } else if (c == ';') {
                addStatement(out, sql.substring(start, i));
                start = i + 1;
                i++;
                atStart = true;
            } else {
                i++;
            }
        }
        addStatement(out, sql.substring(Math.min(start, n)));
        return out;
    }

    private static void addStatement(List<String> out, String s) {
        if (skipSpaceAndComments(s, 0) < s.length()) {
            out.add(s.strip());
        }
    }

    private static final Pattern PREPARE_DO = Pattern.compile(
            "(?is)prepare\\s+(?:\"(?:[^\"]|\"\")*\"|[\\w$]+)\\s+as\\s+do\\b");

    static String wrapDo(String block) {
        if (block.isEmpty()) {
            return "DO";
        }
        return "DO " + dollarQuote(block);
    }

    /** The text as a dollar-quoted string ($fen$...$fen$, with a tag the text does not hold). */
    static String dollarQuote(String text) {
        String tag = "$fen$";
        for (int k = 1; text.contains(tag); k++) {
            tag = "$fen" + k + "$";
        }
        return tag + "\n" + text + "\n" + tag;
    }

    static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    static boolean startsWithWord(String s, int k, String word) {
        int e = k + word.length();
        return e <= s.length() && s.regionMatches(true, k, word, 0, word.length())
                && (e == s.length() || !isIdentChar(s.charAt(e)));
    }

    static int skipSpaceAndComments(String s, int i) {
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                i = skipLineComment(s, i);
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                i = skipBlockComment(s, i);
            } else {
                break;
            }
        }
        return i;
    }

    private static int skipLineComment(String s, int i) {
        int e = s.indexOf('\n', i);
        return e < 0 ? s.length() : e + 1;
    }

    private static int skipBlockComment(String s, int i) {
        int depth = 0;
        int n = s.length();
        while (i < n) {
            if (s.startsWith("/*", i)) {
                depth++;
                i += 2;
            } else if (s.startsWith("*/", i)) {
                depth--;
                i += 2;
                if (depth == 0) {
                    return i;
                }
            } else {
                i++;
            }
        }
        return n;
    }

    /** Index just past the closing quote (doubled quotes and, if esc, backslash escapes stay inside). */
    private static int skipQuoted(String s, int i, char q, boolean esc) {
        int n = s.length();
        i++;
        while (i < n) {
            char c = s.charAt(i);
            if (esc && c == '\\') {
                i += 2;
            } else if (c == q) {
                if (i + 1 < n && s.charAt(i + 1) == q) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        return n;
    }

    /** The dollar-quote tag starting at i ("$$" or "$name$"), or null. */
    static String dollarTag(String s, int i) {
        if (i > 0 && isIdentChar(s.charAt(i - 1))) {
            return null;
        }
        int j = i + 1;
        int n = s.length();
        if (j < n && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_')) {
            while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                j++;
            }
        }
        return j < n && s.charAt(j) == '$' ? s.substring(i, j + 1) : null;
    }

    /** First keyword of a statement, upper case (leading comments and '(' skipped); "" if none. */
    static String firstKeyword(String s) {
        int i = skipSpaceAndComments(s, 0);
        while (i < s.length() && s.charAt(i) == '(') {
            i = skipSpaceAndComments(s, i + 1);
        }
        int j = i;
        while (j < s.length() && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_')) {
            j++;
        }
        return s.substring(i, j).toUpperCase(Locale.ROOT);
    }

    // ---- lexer for the stand-in's own commands ----

    enum Kind { WORD, QIDENT, STRING, NUMBER, PUNCT }

    static final class Tok {
        final Kind kind;
        final String text;   // WORD: as written; QIDENT/STRING: unquoted value; NUMBER/PUNCT: as written
        final int start;
        final int end;

        Tok(Kind kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        boolean is(String word) {
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }

        boolean punct(char c) {
            return kind == Kind.PUNCT && text.charAt(0) == c;
        }

        boolean isName() {
            return kind == Kind.WORD || kind == Kind.QIDENT;
        }

        /** Name as PostgreSQL folds it: unquoted words in lower case. */
        String name() {
            return kind == Kind.WORD ? text.toLowerCase(Locale.ROOT) : text;
        }
    }

    static List<Tok> lex(String s) {
        List<Tok> toks = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (true) {
            i = skipSpaceAndComments(s, i);
            if (i >= n) {
                return toks;
            }
            char c = s.charAt(i);
            int st = i;
            if (c == '\'' || ((c == 'E' || c == 'e') && i + 1 < n && s.charAt(i + 1) == '\'')) {
                boolean esc = c != '\'';
                int q = esc ? i + 1 : i;
                int e = skipQuoted(s, q, '\'', esc);
                String body = s.substring(q + 1, Math.max(q + 1, e - 1)).replace("''", "'");
                if (esc) {
                    body = unescapeBackslashes(body);
                }
                toks.add(new Tok(Kind.STRING, body, st, e));
                i = e;
            } else if (c == '"') {
                int e = skipQuoted(s, i, '"', false);
                toks.add(new Tok(Kind.QIDENT, s.substring(i + 1, Math.max(i + 1, e - 1)).replace("\"\"", "\""), st, e));
                i = e;
            } else if (c == '$' && dollarTag(s, i) != null) {
                String tag = dollarTag(s, i);
                int e = s.indexOf(tag, i + tag.length());
                int end = e < 0 ? n : e + tag.length();
                toks.add(new Tok(Kind.STRING, s.substring(i + tag.length(), e < 0 ? n : e), st, end));
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && isIdentChar(s.charAt(i))) {
                    i++;
                }
                toks.add(new Tok(Kind.WORD, s.substring(st, i), st, i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'
                        || ((s.charAt(i) == '+' || s.charAt(i) == '-')
                            && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) {
                    i++;
                }
                toks.add(new Tok(Kind.NUMBER, s.substring(st, i), st, i));
            } else {
                toks.add(new Tok(Kind.PUNCT, String.valueOf(c), st, i + 1));
                i++;
            }
        }
    }

    private static String unescapeBackslashes(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                switch (d) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    default: b.append(d);
                }
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A literal argument: its text value (null = SQL NULL), sent untyped so PostgreSQL infers its type. */
    static final class Arg {
        final String value;
        /** value is an expression's text (e.g. a function call), to be evaluated. */
        final boolean expression;

        Arg(String value) {
            this(value, false);
        }

        Arg(String value, boolean expression) {
            this.value = value;
            this.expression = expression;
        }
    }

    /**
     * Parses "( lit, lit, ... )" starting at token index from (or nothing). Literals: 'str' (quote doubled),
     * numbers with an optional sign, NULL, TRUE/FALSE, a typed literal such as DATE '2020-01-01', or 'x'::type;
     * anything else is an expression, evaluated when bound.
     */
    static List<Arg> parseArgs(String s, List<Tok> toks, int from) {
        List<Arg> args = new ArrayList<>();
        if (from >= toks.size() || !toks.get(from).punct('(')) {
            return args;
        }
        int depth = 0;
        List<Tok> cur = new ArrayList<>();
        for (int i = from; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.punct('(')) {
                if (depth++ == 0) {
                    continue;
                }
            } else if (t.punct(')')) {
                if (--depth == 0) {
                    if (!cur.isEmpty()) {
                        args.add(literal(s, cur));
                    }
                    break;
                }
            } else if (t.punct(',') && depth == 1) {
                args.add(literal(s, cur));
                cur = new ArrayList<>();
                continue;
            }
            cur.add(t);
        }
        return args;
    }

    /** The tokens of each top-level argument of "( ... )" starting at token index from (none without it). */
    static List<List<Tok>> argTokens(List<Tok> toks, int from) {
        List<List<Tok>> args = new ArrayList<>();
        if (from >= toks.size() || !toks.get(from).punct('(')) {
            return args;
        }
        int depth = 0;
        List<Tok> cur = new ArrayList<>();
        for (int i = from; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.punct('(') && depth++ == 0) {
                continue;
            }
            if (t.punct(')') && --depth == 0) {
                if (!cur.isEmpty() || !args.isEmpty()) {
                    args.add(cur);
                }
                break;
            }
            if (t.punct(',') && depth == 1) {
                args.add(cur);
                cur = new ArrayList<>();
                continue;
            }
            cur.add(t);
        }
        return args;
    }

    /** The text of the tokens as written ("NULL" for none). */
    static String text(String s, List<Tok> t) {
        return t.isEmpty() ? "NULL" : s.substring(t.get(0).start, t.get(t.size() - 1).end);
    }

    private static Arg literal(String s, List<Tok> t) {
        if (t.isEmpty()) {
            return new Arg(null);
        }
        Tok a = t.get(0);
        if (t.size() == 1) {
            if (a.kind == Kind.STRING || a.kind == Kind.NUMBER) {
                return new Arg(a.text);
            }
            if (a.is("NULL")) {
                return new Arg(null);
            }
            if (a.is("TRUE") || a.is("FALSE")) {
                return new Arg(a.text.toLowerCase(Locale.ROOT));
            }
        }
        if (t.size() == 2 && (a.punct('-') || a.punct('+')) && t.get(1).kind == Kind.NUMBER) {
            return new Arg(a.punct('-') ? "-" + t.get(1).text : t.get(1).text);
        }
        if (a.kind == Kind.WORD && t.get(t.size() - 1).kind == Kind.STRING) {
            return new Arg(t.get(t.size() - 1).text);          // DATE '...', TIMESTAMP '...'
        }
        if (a.kind == Kind.STRING && t.size() >= 3 && t.get(1).punct(':') && t.get(2).punct(':')) {
            return new Arg(a.text);                          // '...'::type
        }
        return new Arg(s.substring(a.start, t.get(t.size() - 1).end), true);
    }
}
