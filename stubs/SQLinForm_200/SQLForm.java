/*
 * Replacement for SQLinForm_200.SQLForm, a commercial SQL formatter (not served by any
 * repository). Written for this project with only the members the desktop helper calls. The
 * formatting is handed on to the served formatter com.github.vertical-blank:sql-formatter (its
 * Oracle PL/SQL dialect), with "[name]" placeholders kept whole. That formatter puts each clause
 * keyword on its own line and the clause's items indented below it; it has no column alignment, so
 * the alignment settings are taken and change nothing.
 */
package SQLinForm_200;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.core.FormatConfig;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

public class SQLForm {

	private static final SqlFormatter.Formatter FORMATTER = SqlFormatter.of(Dialect.PlSql).extend(
			d -> d.plusStringTypes("[]"));

	private int pageWidth = 100;

	public void setAlignmentKeyword(boolean alignmentKeyword) {
	}

	public void setAlignmentOperator(boolean alignmentOperator) {
	}

	public void setAlignmentEqual(boolean alignmentEqual) {
	}

	public void setAlignmentComma(boolean alignmentComma) {
	}

	/** parenthesised lists longer than this are broken over several lines */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	/**
	 * 格式化 SQL 语句
	 * 
	 * @param sql SQL 文本
	 * @return 格式化后的文本，行之间以 "\n" 分隔
	 */
	public String formatSQLAsString(String sql) {
		if (sql == null) {
			return null;
		}
		return FORMATTER.format(sql, FormatConfig.builder().indent("  ").maxColumnLength(pageWidth).build());
	}
}
