package com.fenvevo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small hand-written SQL lexer that splits SQL into tokens and classifies the statement.
 * Quoted strings ('...' with '' doubling, E'...' with backslash escapes), quoted identifiers
 * ("..."), dollar quotes ($tag$...$tag$), line comments (--) and nested block comments are
 * honoured, so nothing inside them counts as a keyword, a placeholder or a separator.
 */
public class OscarSqlProcessor {

	/** Aggregate functions looked for in a select list. */
	private static final Set<String> AGG_FUNCTIONS = new HashSet<String>(Arrays.asList(
			"COUNT", "SUM", "AVG", "MIN", "MAX", "STDDEV", "STDDEV_POP", "STDDEV_SAMP",
			"VARIANCE", "VAR_POP", "VAR_SAMP", "ARRAY_AGG", "STRING_AGG", "LISTAGG",
			"GROUP_CONCAT", "WM_CONCAT", "BOOL_AND", "BOOL_OR", "EVERY", "BIT_AND", "BIT_OR",
			"JSON_AGG", "JSONB_AGG", "JSON_OBJECT_AGG", "JSONB_OBJECT_AGG", "XMLAGG", "MEDIAN",
			"CORR", "COVAR_POP", "COVAR_SAMP", "PERCENTILE_CONT", "PERCENTILE_DISC", "MODE",
			"REGR_AVGX", "REGR_AVGY", "REGR_COUNT", "REGR_INTERCEPT", "REGR_R2", "REGR_SLOPE",
			"REGR_SXX", "REGR_SXY", "REGR_SYY"));

	/** First keywords of definition statements. */
	private static final Set<String> DDL_KEYWORDS = new HashSet<String>(Arrays.asList(
			"CREATE", "ALTER", "DROP", "TRUNCATE", "COMMENT", "GRANT", "REVOKE", "RENAME"));

	/** First keywords of data changing statements. */
	private static final Set<String> DML_KEYWORDS = new HashSet<String>(Arrays.asList(
			"INSERT", "UPDATE", "DELETE", "MERGE"));

	/** First keywords of statements that return rows without starting with SELECT or WITH. */
	private static final Set<String> ROW_KEYWORDS = new HashSet<String>(Arrays.asList(
			"VALUES", "TABLE", "SHOW", "EXPLAIN", "FETCH"));

	/** Keywords that may stand right after BEGIN when it starts a transaction. */
	private static final Set<String> TRANSACTION_WORDS = new HashSet<String>(Arrays.asList(
			"TRANSACTION", "WORK", "ISOLATION", "READ", "NOT", "DEFERRABLE"));

	/** Keywords that end a select list. */
	private static final Set<String> SELECT_LIST_END = new HashSet<String>(Arrays.asList(
			"FROM", "INTO", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH",
			"UNION", "INTERSECT", "EXCEPT", "MINUS", "WINDOW", "FOR"));

	/** Objects whose CREATE statement carries a PL body that may hold ';'. */
	private static final Set<String> PL_OBJECTS = new HashSet<String>(Arrays.asList(
			"FUNCTION", "PROCEDURE", "PACKAGE", "TRIGGER", "TYPE"));

	private OscarSqlProcessor() {
	}

	/**
	 * The tokens of an SQL text and what kind of statement it is. A result made with the no-arg
	 * constructor describes an empty text: no tokens and every flag false.
	 */
	public static class ParseResult {

		private List<Word> allWords = new ArrayList<Word>();

		private List<Word> questionMarks = new ArrayList<Word>();

		private int sqlCounts;

		private String transSql = "";

		private boolean aggFunctionInSelect;

		private boolean anonymous;

		private boolean ddlSql;

		private boolean dmlSql;

		private boolean rowReturningNonSelect;

		private boolean insertSql;

		private boolean selectForUpdate;

		private boolean selectSql;

		public ParseResult() {
		}

		/**
		 * Returns every token in order, comments and whitespace left out. Positions are indexes
		 * into {@link #getTransSql()}.
		 */
		public List<Word> getAllWords() {
			return allWords;
		}

		/**
		 * Returns the '?' placeholders outside quotes and comments, in order, as {@link Word}s.
		 */
		@SuppressWarnings("rawtypes")
		public List getQuestionMarks() {
			return questionMarks;
		}

		/**
		 * Returns the number of non-empty statements separated by ';'. An anonymous block counts
		 * as one.
		 */
		public int getSqlCounts() {
			return sqlCounts;
		}

		/**
		 * Returns the SQL to send: the text trimmed, and for a single statement that is not a
		 * block, without its trailing ';'.
		 */
		public String getTransSql() {
			return transSql;
		}

		/**
		 * Tells whether a select list calls an aggregate function such as count or max.
		 */
		public boolean hasAggFunctionInSelect() {
			return aggFunctionInSelect;
		}

		/**
		 * Tells whether the text is an anonymous block: DECLARE ... BEGIN, BEGIN ... END or DO.
		 */
		public boolean isAnonymous() {
			return anonymous;
		}

		/**
		 * Tells whether the first statement is CREATE, ALTER, DROP, TRUNCATE, COMMENT, GRANT,
		 * REVOKE or RENAME.
		 */
		public boolean isDdlSql() {
			return ddlSql;
		}

		/**
		 * Tells whether the first statement is INSERT, UPDATE, DELETE or MERGE, also after WITH.
		 */
		public boolean isDmlSql() {
			return dmlSql;
		}

		/**
		 * Tells whether the first statement returns rows without being a SELECT: VALUES, TABLE,
		 * SHOW, EXPLAIN, FETCH, or INSERT/UPDATE/DELETE/MERGE with a RETURNING clause.
		 */
		public boolean isRowReturningNonSelect() {
			return rowReturningNonSelect;
		}

		/**
		 * Tells whether the first statement is an INSERT, also after WITH.
		 */
		public boolean isInsertSql() {
			return insertSql;
		}

		/**
		 * Tells whether the first statement is a select with a locking clause such as FOR UPDATE.
		 */
		public boolean isSelectForUpdate() {
			return selectForUpdate;
		}

		/**
		 * Tells whether the first statement is a query: SELECT, WITH ... SELECT or ( SELECT, but
		 * not SELECT ... INTO a table.
		 */
		public boolean isSelectSql() {
			return selectSql;
		}
	}

	/**
	 * Same as {@code parsing(sql, true)}.
	 */
	public static ParseResult parsingWithCheck(String sql) throws OSQLException {
		return parsing(sql, true);
	}

	/**
	 * Tokenizes and classifies an SQL text. The text is trimmed first, and token positions refer
	 * to the trimmed text.
	 *
	 * @param sql the SQL text
	 * @param check when true, an unterminated quote or comment raises OSCAR-00436; when false it
	 *              simply runs to the end of the text
	 */
	public static ParseResult parsing(String sql, boolean check) throws OSQLException {
		ParseResult pr = new ParseResult();
		if (sql == null) {
			return pr;
		}
		String text = sql.trim();
		List<Word> words = tokenize(text, check);
		pr.allWords = words;
		pr.transSql = text;
		for (Word w : words) {
			if ("?".equals(w.getTokentext())) {
				pr.questionMarks.add(w);
			}
		}
		if (words.isEmpty()) {
			return pr;
		}

		int[] depths = depths(words);
		pr.anonymous = isAnonymousBlock(words);
		boolean block = pr.anonymous || isPlCreate(words);

		// The first statement runs to the first top-level ';' unless the text is a block.
		int firstEnd = words.size();
		if (block) {
			pr.sqlCounts = 1;
		} else {
			int counts = 0;
			boolean inStatement = false;
			for (int i = 0; i < words.size(); i++) {
				if (";".equals(words.get(i).getTokentext())) {
					if (inStatement) {
						counts++;
						if (counts == 1) {
							firstEnd = i;
						}
					}
					inStatement = false;
				} else {
					inStatement = true;
				}
			}
			if (inStatement) {
				counts++;
			}
			pr.sqlCounts = counts;
		}

		// A single plain statement is sent without its trailing ';', cut just after its last token
		// so that no comment is left at the end.
		if (!block && pr.sqlCounts <= 1) {
			int last = words.size() - 1;
			while (last >= 0 && ";".equals(words.get(last).getTokentext())) {
				last--;
			}
			if (last >= 0 && last < words.size() - 1) {
				pr.transSql = text.substring(0, words.get(last).getTokenEnd());
			}
		}

		classify(pr, words, depths, firstStatementBegin(words), firstEnd);
		return pr;
	}

	/**
	 * Ends an INSERT/UPDATE/DELETE so that the server returns the generated keys: trailing
	 * whitespace, ';' and comments are cut off and " RETURNING *" is appended unless the statement
	 * already has a RETURNING clause. A caller that wants particular columns appends them after
	 * this ending (" id,name", or " NULL" for none), which the server reads as the key columns.
	 */
	public static String makeSqlEndWithReturnGeneratedKeys(String sql) {
		if (sql == null) {
			return null;
		}
		List<Word> words;
		try {
			words = tokenize(sql, false);
		} catch (OSQLException e) {
			// Not raised when check is false.
			return sql;
		}
		int last = words.size() - 1;
		while (last >= 0 && ";".equals(words.get(last).getTokentext())) {
			last--;
		}
		if (last < 0) {
			return sql.trim();
		}
		String body = sql.substring(0, words.get(last).getTokenEnd());
		// Only the last statement gets the ending, so only its RETURNING counts.
		int begin = last;
		while (begin > 0 && !";".equals(words.get(begin - 1).getTokentext())) {
			begin--;
		}
		int depth = 0;
		for (int i = begin; i <= last; i++) {
			String t = words.get(i).getTokentext();
			if ("(".equals(t)) {
				depth++;
			} else if (")".equals(t)) {
				depth--;
			} else if (depth == 0 && "RETURNING".equalsIgnoreCase(t)) {
				return body;
			}
		}
		return body + " RETURNING *";
	}

	/**
	 * Sets the statement flags from the tokens of the first statement, words[begin, end).
	 */
	private static void classify(ParseResult pr, List<Word> words, int[] depths, int begin, int end) {
		if (begin >= end) {
			return;
		}
		String first = upper(words.get(begin));
		int mainIndex = begin;
		if ("WITH".equals(first)) {
			mainIndex = mainAfterWith(words, depths, begin, end);
		}
		if (mainIndex < 0) {
			return;
		}
		String main = upper(words.get(mainIndex));

		pr.ddlSql = DDL_KEYWORDS.contains(first);
		pr.dmlSql = DML_KEYWORDS.contains(main);
		pr.insertSql = "INSERT".equals(main);

		if (!pr.anonymous && "SELECT".equals(main)) {
			pr.selectSql = !hasTokenAtDepth(words, depths, mainIndex, end, "INTO", depths[mainIndex]);
		}
		if (pr.selectSql) {
			pr.selectForUpdate = hasLockingClause(words, begin, end);
		}
		if ("WITH".equals(first) ? "VALUES".equals(main) || "TABLE".equals(main) : ROW_KEYWORDS.contains(first)) {
			pr.rowReturningNonSelect = true;
		} else if (pr.dmlSql) {
			pr.rowReturningNonSelect = hasTokenAtDepth(words, depths, begin, end, "RETURNING", depths[mainIndex]);
		}
		pr.aggFunctionInSelect = hasAggInSelectList(words, depths, begin, end);
	}

	/**
	 * Returns the index of the first statement's first token, passing over leading '(' and empty
	 * statements.
	 */
	private static int firstStatementBegin(List<Word> words) {
		int i = 0;
		while (i < words.size() && ("(".equals(words.get(i).getTokentext()) || ";".equals(words.get(i).getTokentext()))) {
			i++;
		}
		return i;
	}

	/**
	 * Finds the statement keyword that follows the common table expressions of a WITH, or -1.
	 */
	private static int mainAfterWith(List<Word> words, int[] depths, int withIndex, int end) {
		int level = depths[withIndex];
		for (int i = withIndex + 1; i < end; i++) {
			if (depths[i] != level) {
				continue;
			}
			String t = upper(words.get(i));
			if ("SELECT".equals(t) || "VALUES".equals(t) || "TABLE".equals(t) || DML_KEYWORDS.contains(t)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tells whether a bare keyword stands at the given nesting depth in words[begin, end).
	 */
	private static boolean hasTokenAtDepth(List<Word> words, int[] depths, int begin, int end, String keyword, int depth) {
		for (int i = begin; i < end; i++) {
			if (depths[i] == depth && keyword.equalsIgnoreCase(words.get(i).getTokentext())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for FOR UPDATE, FOR NO KEY UPDATE, FOR SHARE or FOR KEY SHARE.
	 */
	private static boolean hasLockingClause(List<Word> words, int begin, int end) {
		for (int i = begin; i + 1 < end; i++) {
			if (!"FOR".equalsIgnoreCase(words.get(i).getTokentext())) {
				continue;
			}
			String next = upper(words.get(i + 1));
			if ("UPDATE".equals(next) || "SHARE".equals(next)) {
				return true;
			}
			if (i + 2 < end && ("NO".equals(next) || "KEY".equals(next))) {
				String third = upper(words.get(i + 2));
				if ("KEY".equals(third) || "SHARE".equals(third)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether the select list of any SELECT in words[begin, end) calls an aggregate
	 * function.
	 */
	private static boolean hasAggInSelectList(List<Word> words, int[] depths, int begin, int end) {
		for (int i = begin; i < end; i++) {
			if (!"SELECT".equalsIgnoreCase(words.get(i).getTokentext())) {
				continue;
			}
			int level = depths[i];
			for (int j = i + 1; j < end; j++) {
				String t = words.get(j).getTokentext();
				if (depths[j] < level || ";".equals(t)
						|| depths[j] == level && SELECT_LIST_END.contains(t.toUpperCase())) {
					break;
				}
				if (j + 1 < end && "(".equals(words.get(j + 1).getTokentext())
						&& AGG_FUNCTIONS.contains(t.toUpperCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether the text starts an anonymous block: DO, DECLARE ... BEGIN (but not a cursor
	 * declaration), or BEGIN followed by more than a transaction start.
	 */
	private static boolean isAnonymousBlock(List<Word> words) {
		String first = upper(words.get(0));
		if ("DO".equals(first)) {
			return true;
		}
		if ("DECLARE".equals(first)) {
			if (isCursorDeclaration(words)) {
				return false;
			}
			for (int i = 1; i < words.size(); i++) {
				if ("BEGIN".equalsIgnoreCase(words.get(i).getTokentext())) {
					return true;
				}
			}
			return false;
		}
		if ("BEGIN".equals(first)) {
			if (words.size() == 1) {
				return false;
			}
			String next = upper(words.get(1));
			return !";".equals(next) && !TRANSACTION_WORDS.contains(next);
		}
		return false;
	}

	/**
	 * Tells whether a DECLARE statement declares a cursor: DECLARE name [options] CURSOR ... FOR.
	 */
	private static boolean isCursorDeclaration(List<Word> words) {
		for (int i = 2; i < words.size() && i < 8; i++) {
			String t = upper(words.get(i));
			if ("CURSOR".equals(t)) {
				return true;
			}
			if (!"BINARY".equals(t) && !"INSENSITIVE".equals(t) && !"ASENSITIVE".equals(t)
					&& !"SENSITIVE".equals(t) && !"NO".equals(t) && !"SCROLL".equals(t)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Tells whether the text creates a function, procedure, package, trigger or type whose body is
	 * written in place (a bare BEGIN or END token), so its ';' do not separate statements.
	 */
	private static boolean isPlCreate(List<Word> words) {
		if (!"CREATE".equalsIgnoreCase(words.get(0).getTokentext())) {
			return false;
		}
		boolean plObject = false;
		for (int i = 1; i < words.size() && i < 8; i++) {
			if (PL_OBJECTS.contains(upper(words.get(i)))) {
				plObject = true;
				break;
			}
		}
		if (!plObject) {
			return false;
		}
		for (Word w : words) {
			String t = w.getTokentext();
			if ("BEGIN".equalsIgnoreCase(t) || "END".equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns each token's parenthesis depth; a '(' has the depth outside it, as has its ')'.
	 */
	private static int[] depths(List<Word> words) {
		int[] depths = new int[words.size()];
		int depth = 0;
		for (int i = 0; i < words.size(); i++) {
			String t = words.get(i).getTokentext();
			if (")".equals(t) && depth > 0) {
				depth--;
			}
			depths[i] = depth;
			if ("(".equals(t)) {
				depth++;
			}
		}
		return depths;
	}

	private static String upper(Word w) {
		return w.getTokentext().toUpperCase();
	}

	/**
	 * Splits a text into tokens: words, numbers, quoted strings and identifiers, dollar-quoted
	 * strings, '?' and other punctuation one character each, and runs of operator characters.
	 */
	private static List<Word> tokenize(String s, boolean check) throws OSQLException {
		List<Word> words = new ArrayList<Word>();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			char next = i + 1 < n ? s.charAt(i + 1) : '\0';
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				i++;
				continue;
			}
			if (c == '-' && next == '-') {
				int nl = s.indexOf('\n', i);
				i = nl < 0 ? n : nl + 1;
				continue;
			}
			if (c == '/' && next == '*') {
				i = skipBlockComment(s, i, check);
				continue;
			}
			int start = i;
			if (c == '\'') {
				i = skipQuoted(s, i, '\'', false, check);
			} else if ((c == 'E' || c == 'e') && next == '\'') {
				i = skipQuoted(s, i + 1, '\'', true, check);
			} else if (c == '"') {
				i = skipQuoted(s, i, '"', false, check);
			} else if (c == '$') {
				i = skipDollar(s, i, check);
			} else if (isIdentifierStart(c)) {
				i++;
				while (i < n && isIdentifierPart(s.charAt(i))) {
					i++;
				}
			} else if (Character.isDigit(c) || c == '.' && Character.isDigit(next)) {
				i = skipNumber(s, i);
			} else if (isOperatorChar(c)) {
				i++;
				while (i < n && isOperatorChar(s.charAt(i)) && !startsComment(s, i)) {
					i++;
				}
			} else {
				i++;
			}
			words.add(new Word(start, i, s.substring(start, i)));
		}
		return Collections.unmodifiableList(words);
	}

	/**
	 * Returns the index just past a quoted token whose opening quote is at {@code i}. A doubled
	 * quote stands for one; with {@code backslash}, a backslash escapes the next character.
	 */
	private static int skipQuoted(String s, int i, char quote, boolean backslash, boolean check) throws OSQLException {
		int n = s.length();
		int j = i + 1;
		while (j < n) {
			char c = s.charAt(j);
			if (backslash && c == '\\') {
				j += 2;
			} else if (c == quote) {
				if (j + 1 < n && s.charAt(j + 1) == quote) {
					j += 2;
				} else {
					return j + 1;
				}
			} else {
				j++;
			}
		}
		return unterminated(n, check);
	}

	/**
	 * Returns the index just past a block comment starting at {@code i}; such comments nest.
	 */
	private static int skipBlockComment(String s, int i, boolean check) throws OSQLException {
		int n = s.length();
		int level = 0;
		int j = i;
		while (j < n) {
			if (s.startsWith("/*", j)) {
				level++;
				j += 2;
			} else if (s.startsWith("*/", j)) {
				level--;
				j += 2;
				if (level == 0) {
					return j;
				}
			} else {
				j++;
			}
		}
		return unterminated(n, check);
	}

	/**
	 * Returns the index just past a token starting with '$': a dollar-quoted string $tag$...$tag$,
	 * a positional parameter such as $1, or a lone '$'.
	 */
	private static int skipDollar(String s, int i, boolean check) throws OSQLException {
		int n = s.length();
		int j = i + 1;
		if (j < n && Character.isDigit(s.charAt(j))) {
			while (j < n && Character.isDigit(s.charAt(j))) {
				j++;
			}
			return j;
		}
		while (j < n && (isIdentifierStart(s.charAt(j)) || j > i + 1 && Character.isDigit(s.charAt(j)))) {
			j++;
		}
		if (j < n && s.charAt(j) == '$') {
			String tag = s.substring(i, j + 1);
			int close = s.indexOf(tag, j + 1);
			if (close < 0) {
				return unterminated(n, check);
			}
			return close + tag.length();
		}
		return i + 1;
	}

	private static int skipNumber(String s, int i) {
		int n = s.length();
		int j = i;
		while (j < n && Character.isDigit(s.charAt(j))) {
			j++;
		}
		if (j < n && s.charAt(j) == '.' && !(j + 1 < n && s.charAt(j + 1) == '.')) {
			j++;
			while (j < n && Character.isDigit(s.charAt(j))) {
				j++;
			}
		}
		if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
			int k = j + 1;
			if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
				k++;
			}
			if (k < n && Character.isDigit(s.charAt(k))) {
				j = k;
				while (j < n && Character.isDigit(s.charAt(j))) {
					j++;
				}
			}
		}
		return j;
	}

	/**
	 * Handles a quote or comment that runs to the end of the text.
	 */
	private static int unterminated(int n, boolean check) throws OSQLException {
		if (check) {
			throw new OSQLException("OSCAR-00436", "88888", 436);
		}
		return n;
	}

	private static boolean startsComment(String s, int i) {
		return s.startsWith("--", i) || s.startsWith("/*", i);
	}

	private static boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || c == '_' || c > 127 && !Character.isSpaceChar(c) && !Character.isWhitespace(c);
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c > 127 && !Character.isSpaceChar(c) && !Character.isWhitespace(c);
	}

	private static boolean isOperatorChar(char c) {
		return "+-*/<>=~!@#%^&|`:".indexOf(c) >= 0;
	}
}
