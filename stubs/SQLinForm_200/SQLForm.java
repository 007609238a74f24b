/*
 * Replacement for SQLinForm_200.SQLForm, a commercial SQL formatter (not served by any
 * repository). Written for this project with only the members the desktop helper calls: a simple
 * real formatter that starts each SQL clause (SELECT, FROM, WHERE, AND, OR, SET, VALUES, JOIN,
 * ORDER BY ...) on a new line, optionally right-aligns the clause keywords, puts list items on
 * their own lines with leading commas, lines up comparison operators, and wraps long lines at the
 * page width. Sub-queries in parentheses are indented; other parenthesised text stays on its line.
 * The text of the statement is otherwise kept as given (case, spacing inside a clause).
 */
package SQLinForm_200;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLForm {

	private boolean alignmentKeyword = true;
	private boolean alignmentOperator = false;
	private boolean alignmentEqual = false;
	private boolean alignmentComma = false;
	private int pageWidth = 100;

	/** true: clause keywords are right-aligned so that the text after them starts in one column */
	public void setAlignmentKeyword(boolean alignmentKeyword) {
		this.alignmentKeyword = alignmentKeyword;
	}

	/** true: comparison operators (=, &lt;&gt;, &lt;=, LIKE ...) of consecutive lines are lined up */
	public void setAlignmentOperator(boolean alignmentOperator) {
		this.alignmentOperator = alignmentOperator;
	}

	/** true: the "=" of consecutive lines is lined up */
	public void setAlignmentEqual(boolean alignmentEqual) {
		this.alignmentEqual = alignmentEqual;
	}

	/** true: the items of SELECT, SET, GROUP BY and ORDER BY lists go on their own lines, led by the comma */
	public void setAlignmentComma(boolean alignmentComma) {
		this.alignmentComma = alignmentComma;
	}

	/** lines longer than this are wrapped between words */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	// ------------------------------------------------------------------ tokens

	private static final int WORD = 0, STRING = 1, OPEN = 2, CLOSE = 3, COMMA = 4, OP = 5, LINE_COMMENT = 6,
			SEMI = 7, OTHER = 8;

	private static class Token {
		final String text;
		final int type;
		final boolean spaceBefore;

		Token(String text, int type, boolean spaceBefore) {
			this.text = text;
			this.type = type;
			this.spaceBefore = spaceBefore;
		}
	}

	private static final String OPERATORS_2[] = { "<=", ">=", "<>", "!=", "||", "^=" };

	private static List<Token> tokenize(String sql) {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		int n = sql.length();
		boolean space = false;
		while (i < n) {
			char ch = sql.charAt(i);
			if (Character.isWhitespace(ch)) {
				space = true;
				i++;
				continue;
			}
			int start = i;
			int type;
			if (ch == '\'' || ch == '"' || ch == '`') {
				// quoted text; a doubled quote stands for the quote itself
				i++;
				while (i < n) {
					if (sql.charAt(i) == ch) {
						if (i + 1 < n && sql.charAt(i + 1) == ch) {
							i += 2;
							continue;
						}
						i++;
						break;
					}
					i++;
				}
				type = STRING;
			} else if (ch == '[') {
				// [name] placeholders are kept whole
				int end = sql.indexOf(']', i);
				i = end < 0 ? n : end + 1;
				type = WORD;
			} else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? n : end;
				type = LINE_COMMENT;
			} else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				type = OTHER;
			} else if (ch == '(') {
				i++;
				type = OPEN;
			} else if (ch == ')') {
				i++;
				type = CLOSE;
			} else if (ch == ',') {
				i++;
				type = COMMA;
			} else if (ch == ';') {
				i++;
				type = SEMI;
			} else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#' || ch == '.'
					|| ch == ':' || ch == '@' || ch == '?') {
				i++;
				while (i < n) {
					char c = sql.charAt(i);
					if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.' || c == '@') {
						i++;
					} else {
						break;
					}
				}
				type = WORD;
			} else {
				type = OTHER;
				i++;
				if (i < n) {
					String two = sql.substring(start, i + 1);
					for (String op : OPERATORS_2) {
						if (op.equals(two)) {
							i++;
							break;
						}
					}
				}
				String t = sql.substring(start, i);
				if (t.equals("=") || t.equals("<") || t.equals(">") || t.length() == 2) {
					type = OP;
				}
			}
			tokens.add(new Token(sql.substring(start, i), type, space));
			space = false;
		}
		return tokens;
	}

	// ------------------------------------------------------------------ clause keywords

	/** keywords (single or several words) that start a new line */
	private static final String[][] CLAUSES = {
			{ "INSERT", "INTO" }, { "DELETE", "FROM" }, { "GROUP", "BY" }, { "ORDER", "BY" },
			{ "UNION", "ALL" }, { "LEFT", "OUTER", "JOIN" }, { "RIGHT", "OUTER", "JOIN" },
			{ "FULL", "OUTER", "JOIN" }, { "LEFT", "JOIN" }, { "RIGHT", "JOIN" }, { "FULL", "JOIN" },
			{ "INNER", "JOIN" }, { "CROSS", "JOIN" }, { "START", "WITH" }, { "CONNECT", "BY" },
			{ "SELECT" }, { "FROM" }, { "WHERE" }, { "AND" }, { "OR" }, { "SET" }, { "VALUES" },
			{ "UPDATE" }, { "DELETE" }, { "INSERT" }, { "HAVING" }, { "UNION" }, { "MINUS" },
			{ "INTERSECT" }, { "EXCEPT" }, { "JOIN" }, { "ON" }, { "INTO" } };

	/** clauses whose comma separated items may go on their own lines */
	private static final Set<String> LIST_CLAUSES = new HashSet<String>(Arrays.asList("SELECT", "SET",
			"GROUP BY", "ORDER BY"));

	/** returns the number of tokens of the clause keyword starting at i, 0 if none */
	private static int clauseAt(List<Token> tokens, int i) {
		for (String[] clause : CLAUSES) {
			if (i + clause.length > tokens.size()) {
				continue;
			}
			boolean match = true;
			for (int k = 0; k < clause.length; k++) {
				Token t = tokens.get(i + k);
				if (t.type != WORD || !t.text.equalsIgnoreCase(clause[k])) {
					match = false;
					break;
				}
			}
			if (match) {
				return clause.length;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ lines

	private static class Line {
		final int depth;
		/** the clause keyword as written, "" for a continuation line, "," for a comma-led item */
		final String keyword;
		final List<Token> tokens = new ArrayList<Token>();

		Line(int depth, String keyword) {
			this.depth = depth;
			this.keyword = keyword;
		}
	}

	private List<Line> split(List<Token> tokens) {
		List<Line> lines = new ArrayList<Line>();
		// true for a sub-query parenthesis, false for an inline one
		List<Boolean> parens = new ArrayList<Boolean>();
		int depth = 0;
		String clause = "";
		Line line = new Line(0, "");
		lines.add(line);

		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			boolean breakable = parens.isEmpty() || parens.get(parens.size() - 1);

			if (t.type == WORD && breakable) {
				int len = clauseAt(tokens, i);
				// "AND" of "BETWEEN x AND y" stays on its line
				if (len == 1 && t.text.equalsIgnoreCase("AND") && betweenOpen(line)) {
					len = 0;
				}
				if (len > 0) {
					StringBuilder kw = new StringBuilder();
					for (int k = 0; k < len; k++) {
						if (k > 0) {
							kw.append(' ');
						}
						kw.append(tokens.get(i + k).text);
					}
					String upper = kw.toString().toUpperCase();
					// AND/OR lines stay in the list clause they belong to
					if (!upper.equals("AND") && !upper.equals("OR")) {
						clause = upper;
					}
					line = new Line(depth, kw.toString());
					lines.add(line);
					i += len - 1;
					continue;
				}
			}

			if (t.type == OPEN) {
				boolean sub = i + 1 < tokens.size() && tokens.get(i + 1).type == WORD
						&& tokens.get(i + 1).text.equalsIgnoreCase("SELECT");
				line.tokens.add(t);
				parens.add(sub);
				if (sub) {
					depth++;
				}
				continue;
			}

			if (t.type == CLOSE) {
				boolean sub = !parens.isEmpty() && parens.remove(parens.size() - 1);
				if (sub) {
					depth--;
					line = new Line(depth, "");
					lines.add(line);
					clause = "";
				}
				line.tokens.add(t);
				continue;
			}

			if (t.type == COMMA && breakable && alignmentComma && LIST_CLAUSES.contains(clause)) {
				line = new Line(depth, ",");
				lines.add(line);
				continue;
			}

			line.tokens.add(t);

			if (t.type == SEMI || t.type == LINE_COMMENT) {
				line = new Line(t.type == SEMI ? 0 : depth, "");
				lines.add(line);
				if (t.type == SEMI) {
					parens.clear();
					depth = 0;
				}
			}
		}

		List<Line> result = new ArrayList<Line>();
		for (Line l : lines) {
			if (!l.tokens.isEmpty() || l.keyword.length() > 0) {
				result.add(l);
			}
		}
		return result;
	}

	/** whether the line holds a BETWEEN still waiting for its AND */
	private static boolean betweenOpen(Line line) {
		int between = 0;
		for (Token t : line.tokens) {
			if (t.type == WORD && t.text.equalsIgnoreCase("BETWEEN")) {
				between++;
			} else if (t.type == WORD && t.text.equalsIgnoreCase("AND") && between > 0) {
				between--;
			}
		}
		return between > 0;
	}

	// ------------------------------------------------------------------ output

	private static final Set<String> WORD_OPERATORS = new HashSet<String>(Arrays.asList("LIKE", "IN", "IS"));

	/** the index of the first comparison operator outside parentheses, -1 if none or not aligned */
	private int operatorIndex(Line line) {
		int level = 0;
		for (int i = 0; i < line.tokens.size(); i++) {
			Token t = line.tokens.get(i);
			if (t.type == OPEN) {
				level++;
			} else if (t.type == CLOSE) {
				level--;
			} else if (level == 0 && i > 0) {
				if (t.text.equals("=") && (alignmentEqual || alignmentOperator)) {
					return i;
				}
				if (alignmentOperator && (t.type == OP || (t.type == WORD && WORD_OPERATORS.contains(t.text.toUpperCase())))) {
					return i;
				}
				if (alignmentOperator && t.type == WORD && t.text.equalsIgnoreCase("NOT")) {
					return i;
				}
			}
		}
		return -1;
	}

	private static String join(List<Token> tokens, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			Token t = tokens.get(i);
			if (i > from && needSpace(tokens.get(i - 1), t)) {
				sb.append(' ');
			}
			sb.append(t.text);
		}
		return sb.toString();
	}

	private static boolean needSpace(Token prev, Token t) {
		if (t.type == COMMA || t.type == SEMI) {
			return false;
		}
		if (prev.type == COMMA) {
			return true;
		}
		return t.spaceBefore;
	}

	private static String spaces(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * 格式化 SQL 语句
	 * 
	 * @param sql SQL 文本，可以包含多条以分号分隔的语句
	 * @return 格式化后的文本，行之间以 "\n" 分隔
	 */
	public String formatSQLAsString(String sql) {
		if (sql == null) {
			return null;
		}
		List<Line> lines = split(tokenize(sql));

		// the widest keyword of each depth
		Map<Integer, Integer> kwWidth = new HashMap<Integer, Integer>();
		for (Line l : lines) {
			Integer w = kwWidth.get(l.depth);
			int len = l.keyword.length();
			kwWidth.put(l.depth, w == null ? len : Math.max(w, len));
		}

		// the column where the text after the keyword starts, per depth
		Map<Integer, Integer> indent = new HashMap<Integer, Integer>();
		int maxDepth = 0;
		for (Integer d : kwWidth.keySet()) {
			maxDepth = Math.max(maxDepth, d);
		}
		int col = 0;
		for (int d = 0; d <= maxDepth; d++) {
			indent.put(d, col);
			Integer w = kwWidth.get(d);
			col += (w == null ? 0 : w) + 1 + 2;
		}

		// the line heads (indent and keyword) and the column where each line's text starts
		int count = lines.size();
		String[] heads = new String[count];
		int[] contentCol = new int[count];
		for (int i = 0; i < count; i++) {
			Line l = lines.get(i);
			int base = indent.get(l.depth);
			int width = kwWidth.get(l.depth) == null ? 0 : kwWidth.get(l.depth);
			StringBuilder head = new StringBuilder(spaces(base));
			if (alignmentKeyword) {
				head.append(spaces(width - l.keyword.length())).append(l.keyword);
				contentCol[i] = base + width + 1;
			} else if (l.keyword.equals(",")) {
				// list items: the comma is indented under the keyword
				head.append("  ,");
				contentCol[i] = base + 4;
			} else if (l.keyword.length() == 0) {
				contentCol[i] = base + 4;
			} else {
				head.append(l.keyword);
				contentCol[i] = base + l.keyword.length() + 1;
			}
			while (head.length() < contentCol[i]) {
				head.append(' ');
			}
			heads[i] = head.toString();
		}

		// the column of the operator, per line (for operator alignment)
		int[] opCol = new int[count];
		int[] opIndex = new int[count];
		for (int i = 0; i < count; i++) {
			opIndex[i] = operatorIndex(lines.get(i));
			opCol[i] = opIndex[i] < 0 ? 0 : contentCol[i] + join(lines.get(i).tokens, 0, opIndex[i]).length();
		}
		// runs of consecutive lines of one depth that have an operator put it in the same column
		for (int i = 0; i < count;) {
			int j = i;
			int max = 0;
			while (j < count && opIndex[j] >= 0 && lines.get(j).depth == lines.get(i).depth) {
				max = Math.max(max, opCol[j]);
				j++;
			}
			for (int k = i; k < j; k++) {
				opCol[k] = max;
			}
			i = j > i ? j : i + 1;
		}

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < count; i++) {
			Line l = lines.get(i);
			String text;
			if (opIndex[i] >= 0) {
				String left = join(l.tokens, 0, opIndex[i]);
				text = left + spaces(opCol[i] - contentCol[i] - left.length()) + " " + l.tokens.get(opIndex[i]).text;
				if (opIndex[i] + 1 < l.tokens.size()) {
					text += " " + join(l.tokens, opIndex[i] + 1, l.tokens.size());
				}
			} else {
				text = join(l.tokens, 0, l.tokens.size());
			}

			if (out.length() > 0) {
				out.append('\n');
			}
			wrap(out, heads[i], text, contentCol[i]);
		}
		return out.toString();
	}

	/** writes head + text, wrapping text between words when the line gets longer than the page */
	private void wrap(StringBuilder out, String head, String text, int contentCol) {
		int limit = Math.max(pageWidth, contentCol + 20);
		StringBuilder line = new StringBuilder(head);
		int i = 0;
		while (i < text.length()) {
			int next = nextBreak(text, i);
			String piece = text.substring(i, next);
			if (line.length() + piece.length() > limit && line.length() > contentCol) {
				out.append(rtrim(line)).append('\n');
				line = new StringBuilder(spaces(contentCol + 2));
				piece = piece.replaceFirst("^ +", "");
			}
			line.append(piece);
			i = next;
		}
		out.append(rtrim(line));
	}

	/** the end of the word starting at i (a quoted string counts as one word) */
	private static int nextBreak(String text, int i) {
		int n = text.length();
		int j = i;
		while (j < n && text.charAt(j) == ' ') {
			j++;
		}
		char quote = 0;
		while (j < n) {
			char c = text.charAt(j);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == ' ') {
				break;
			}
			j++;
		}
		return j;
	}

	private static String rtrim(CharSequence s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.subSequence(0, end).toString();
	}
}
