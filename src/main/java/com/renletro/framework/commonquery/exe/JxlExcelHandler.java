/*
 * Streams a JDBC result set into an .xls workbook with the jxl library, sending it either as an
 * HTTP download or to an output stream stored in the query context. handle takes export settings
 * (columns, header names, template, totals row, rows per sheet) from request parameters first and
 * query configuration second, and values taken from the configuration go through FreeMarker
 * against the request parameters. Export columns are matched to result set columns by name, and
 * each row is then written cell by cell as a number or a text label. When the row index reaches
 * the limit, the next row starts a new sheet. With a template, sheet 0 is the template's first
 * sheet with its placeholders filled, later sheets repeat the template's rows, and resolveTemplate
 * keeps the template path under WEB-INF.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ParamInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * JxlExcelHandler，利用jxl方式导出报表.
 */
class JxlExcelHandler implements ResultSetHandler {

    /**
     * Writes the whole export to the stream and always returns null. It returns early without
     * writing anything when neither a response nor a context stream is available.
     */
    @Override
    public Object handle(ResultSet rs) throws Exception {
        // 一些预备参数
        QueryContext cxt = PageListExecutor.getContext();

        OutputStream out = null;
        HttpServletResponse resp = (HttpServletResponse) cxt
                .get("_Sunrise_Response");
        if (resp != null) { // resp不为空,则从标准拿响应流和一些业务参数,否则从自给的cxt中拿响应流和这些参数
            // 设置文件名和下载属性单
            String expFileName = (String) cxt.getParams().get("fileName");
            // The file name comes from the request parameter fileName, then from the query
            // parameter exp-file, then defaults to EXPORT_ followed by today's date as yyyyMMdd.
            // The extension check ignores case, so "report" becomes "report.xls" while
            // "Report.XLS" is kept as it is.
            if (StringUtil.isNull(expFileName)) {
                expFileName = cxt.getQueryParam("exp-file");
            }
            if (StringUtil.isNull(expFileName)) {
                expFileName = "EXPORT_"
                        + ToString.date(new Date(), "yyyyMMdd");
            }
            if (!expFileName.toLowerCase().endsWith(".xls")) {
                expFileName += ".xls";
            }

            // reset clears any headers and buffered content already on the response before the
            // download headers are set and the stream is obtained.
            resp.reset();
            resp.setCharacterEncoding(Constants.getEncoding());
            resp.setContentType("application/x");
            resp.setHeader("Content-disposition", "attachment; filename=" + StringUtil.toUtf8String(expFileName));
            out = resp.getOutputStream();
        } else {
            // Without a servlet response, the caller must have put the target stream into the
            // context under "_Sunrise_OutputStream".
            out = (OutputStream) cxt.get("_Sunrise_OutputStream");
        }
        if (out == null) {
            return null;
        }
        // 是否需要末尾汇总
        boolean totalNeed = false;
        String totalCols = "";
        String[] total_cols = (String[]) null;
        Query query = cxt.getQuery();
        // total-cols is read only from the query configuration. It is a comma-separated list, and
        // each entry becomes one cell of a totals row written after a sheet's data.
        ParamInfo param_info = query.getParam("total-cols");
        if (param_info != null) {
            totalCols = param_info.getValue();
        }
        if (!StringUtil.isNull(totalCols)) {
            totalNeed = true;
        }
        if (totalNeed) {
            //参数混合e-sql支持
            total_cols = totalCols.split(",");
            for (int ti = 0; ti < total_cols.length; ti++) {
                if (!StringUtil.isNull(total_cols[ti]))
                    if (total_cols[ti].substring(0, 1).equals("$")) {
                        total_cols[ti] = FreeMarkerUtil.process(total_cols[ti], cxt.getParams());
                    }
            }
        }
        // 导出模板
        String template = (String) cxt.getParams().get("exp-template-path");
        boolean isHaveTemplate = false;
        // A non-empty template path from either the request or the query configuration switches on
        // template mode.
        if (StringUtil.isNull(template)) {
            template = cxt.getQueryParam("exp-template-path");
            if (!StringUtil.isNull(template)) {
                isHaveTemplate = true;
            }
        } else {
            isHaveTemplate = true;
        }
        // 导出列
        String expCols = (String) cxt.getParams().get("exp-cols");
        boolean expColsFromQuery = false;
        // Only exp-cols taken from the query configuration goes through FreeMarker; a value from
        // the request is used verbatim. If neither source has it, the export fails.
        if (StringUtil.isNull(expCols)) {
            expCols = cxt.getQueryParam("exp-cols");
            expColsFromQuery = true;
        }
        if (StringUtil.isNull(expCols)) {
            throw new Exception("使用导出功能必须为Query配置exp-cols参数");
        }
        //参数混合e-sql支持
        if (expColsFromQuery) {
            expCols = FreeMarkerUtil.process(expCols, cxt.getParams());
        }
        // 导出列名
        String expNames = (String) cxt.getParams().get("exp-names");
        boolean expNamesFromQuery = false;
        if (StringUtil.isNull(expNames)) {
            expNames = cxt.getQueryParam("exp-names");
            expNamesFromQuery = true;
        }
        // Without exp-names, the export column names double as header labels.
        if (StringUtil.isNull(expNames)) {
            expNames = expCols;
        } else if (expNamesFromQuery) {
            //参数混合e-sql支持
            expNames = FreeMarkerUtil.process(expNames, cxt.getParams());
        }

        // Column names are trimmed but header names are not. The two lists may differ in length:
        // extra columns get no header and extra names are ignored.
        String[] cols = expCols.split(",");
        String[] names = expNames.split(",");
        for (int i = 0, size = cols.length; i < size; i++) {
            cols[i] = cols[i].trim();
        }
        WritableWorkbook book = null;
        Workbook source = null;
        // startRows is the first data row index. Without a template it is 1, below the header in
        // row 0; with a template it is the row count of the template's first sheet, so data starts
        // under the template content.
        int startRows = 1;
        if (isHaveTemplate) {
            File file = resolveTemplate(Constants.getWebRoot() + "/WEB-INF/", template);
            source = Workbook.getWorkbook(file);
            startRows = source.getSheet(0).getRows();
            WorkbookSettings settings = new WorkbookSettings();
            settings.setWriteAccess(null);
            // The template is copied into a writable workbook bound to out, and the source
            // workbook stays open until after book.write at the end.
            book = Workbook.createWorkbook(out, source, settings);
        } else {
            book = Workbook.createWorkbook(out);
        }


        ResultSetMetaData rsmd = rs.getMetaData();

        // 构造标头,标头数组:每个元素为:{第一个值为ResultSet列索引,第二个参数为列类型}
        int[][] colMap = new int[cols.length][2];
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String rsColName = rsmd.getColumnName(i);
            for (int j = 0; j < cols.length; j++) {
                if (rsColName.equalsIgnoreCase(cols[j])) {
                    colMap[j][0] = i;
                    colMap[j][1] = rsmd.getColumnType(i);
                }
            }
        }

        WritableSheet sheet = null;
        boolean newSheet = true;
        int sheetIdx = 0, rowIdx = startRows;
        // The per-sheet limit defaults to PageListExecutor.MAX_SHEET_ROW_COUNT. A maxrow request
        // parameter replaces it only when it parses as an integer; a missing or non-numeric value
        // silently keeps the default.
        int maxrow = PageListExecutor.MAX_SHEET_ROW_COUNT;
        int totalCount = 0;
        try {
            maxrow = Integer.parseInt((String) cxt.getParams().get("maxrow"));
        } catch (Exception e) {
        }
        while (rs.next()) {
            // 创建sheet
            if (newSheet) {
                if (isHaveTemplate) {
                    // The first sheet in template mode is the template's own sheet 0. Every cell
                    // is rendered in place through FreeMarker: numbers and dates are turned into
                    // text, processed, and parsed back, so the processed text must still parse as
                    // a double or a date.
                    if (sheetIdx == 0) {
                        sheet = book.getSheet(0);
                        //模板框架替换
                        for (int rowId = 0, rows = sheet.getRows(); rowId < rows; rowId++) {
                            for (int colId = 0, cols1 = sheet.getColumns(); colId < cols1; colId++) {
                                WritableCell fromCell = sheet.getWritableCell(colId, rowId);
                                if (fromCell instanceof jxl.write.Number) {
                                    jxl.write.Number num = (jxl.write.Number) fromCell;
                                    Double cellvalue = num.getValue();
                                    String check = String.valueOf(cellvalue);
                                    check = FreeMarkerUtil.process(check, cxt.getParams());
                                    cellvalue = Double.parseDouble(check);
                                    num.setValue(cellvalue);
                                } else if (fromCell instanceof DateTime) {
                                    DateTime dt = (DateTime) fromCell;
                                    Date cellvalue = dt.getDate();
                                    String check = cellvalue.toString();
                                    check = FreeMarkerUtil.process(check, cxt.getParams());
                                    cellvalue = new Date(check);
                                    dt.setDate(cellvalue);
                                } else if (fromCell instanceof Label) {
                                    Label lb = (Label) fromCell;
                                    String check = lb.getContents();
                                    check = FreeMarkerUtil.process(check, cxt.getParams());
                                    lb.setString(check);
                                }
                            }
                        }
                    } else {
                        // Later template sheets are inserted at position sheetIdx and named by
                        // page number. Each template cell is copied as a Label holding its
                        // displayed text, together with its format and features, so numeric or
                        // date cells become text on these sheets. They copy the already rendered
                        // values of sheet 0.
                        WritableSheet framesheet = book.getSheet(0);
                        sheet = book.createSheet("第 " + (sheetIdx + 1) + " 页", sheetIdx);
                        //模板框架替换
                        for (int rowId = 0, rows = framesheet.getRows(); rowId < rows; rowId++) {
                            for (int colId = 0, cols1 = framesheet.getColumns();
                                 colId < cols1; colId++) {
                                Label label = new Label(colId, rowId, framesheet.getCell(colId,
                                        rowId).getContents());
                                if (framesheet.getCell(colId, rowId).getCellFormat() != null) {
                                    WritableCellFormat formmat = new WritableCellFormat(framesheet.getCell(colId, rowId).getCellFormat());
                                    label.setCellFormat(formmat);
                                }
                                if (framesheet.getCell(colId, rowId).getCellFeatures() != null) {
                                    WritableCellFeatures feature = new WritableCellFeatures(framesheet.getCell(colId, rowId).getCellFeatures());
                                    label.setCellFeatures(feature);
                                }
                                // Only rows above startRows are copied, which are the template
                                // rows; data rows already written to sheet 0 are left out.
                                if (rowId < startRows) {
                                    sheet.addCell(label);
                                }
                            }
                        }
                    }
                } else {
                    sheet = book.createSheet("第 " + (sheetIdx + 1) + " 页", sheetIdx);
                }

                // 写sheet头部
                for (int i = 0; i < cols.length; i++) {
                    if (isHaveTemplate) {
                        String columnSize = (String) cxt.getParams().get("column-size");
                        if (StringUtil.isNull(columnSize)) {
                            sheet.setColumnView(i, 10);
                        } else {
                            sheet.setColumnView(i, Integer.parseInt(columnSize));
                        }

                    } else {
                        sheet.setColumnView(i, 30);
                    }
                    // Header labels in row 0 are written only without a template; in template mode
                    // the template's own rows serve as the header.
                    if (names.length > i) {
                        if (!isHaveTemplate) {
                            sheet.addCell(new Label(i, 0, names[i]));
                        } else if (!isHaveTemplate) {
                            sheet.addCell(new Label(i, 0, cols[i]));
                        }
                    }
                }
                // sheetIdx counts the sheets set up so far, and the next sheet's name and position
                // come from it.
                sheetIdx++;
                newSheet = false;
            }
            // 非数值类型的列,若内容为带小数点的数字,则按数值处理
            for (int i = 0; i < cols.length; i++) {
                switch (colMap[i][1]) {
                    case java.sql.Types.TINYINT:
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.REAL:
                    case java.sql.Types.DOUBLE:
                    case java.sql.Types.DATE:
                        break;
                    default:
                        // An export column with no matching result column always reaches this
                        // branch, so the export stops at the first data row.
                        if (colMap[i][0] == 0) {
                            throw new Exception("exp-cols中的列在查询结果中不存在: " + cols[i]);
                        }
                        String str = rs.getString(colMap[i][0]);
                        //对于整数格式的字符串,检验是否数据其中含有小数点.
                        if (!StringUtil.isNull(str) && str.contains(".")) {
                            // The pattern is an optional sign, digits, and an optional fraction:
                            // "-3.", ".5" and "12.50" match, but "1e5" and "1,200.5" do not.
                            Pattern pattern = Pattern.compile("^[-\\+]?\\d*(\\.\\d*)?$");
                            if (pattern.matcher(str).matches()) {
                                colMap[i][1] = java.sql.Types.NUMERIC;
                            }
                        }
                }
            }

            // 写入一行数据
            for (int i = 0; i < cols.length; i++) {
                switch (colMap[i][1]) {
                    case java.sql.Types.TINYINT:
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.DOUBLE:
                        // Numeric values are read as strings so they can be pattern-checked.
                        // "12.50" becomes a Number cell holding 12.5, a non-matching value is
                        // written as charset-converted text, and SQL NULL becomes the number 0
                        // rather than a blank.
                        Object d = rs.getString(colMap[i][0]);
                        Double v = 0.0;
                        if (d != null) {
                            String str = (String) d;
                            Pattern pattern = Pattern.compile("^[-\\+]?\\d*(\\.\\d*)?$");
                            if (pattern.matcher(str).matches()) {
                                v = Double.valueOf(str);
                                jxl.write.Number labelN = new jxl.write.Number(i, rowIdx, v);
                                sheet.addCell(labelN);
                            } else {
                                sheet.addCell(new Label(i, rowIdx, StringUtil.changeEncoding(str, DBManager.getDbCharset(), DBManager.getAppCharset())));
                            }
                        } else {
                            jxl.write.Number labelN = new jxl.write.Number(i, rowIdx, 0);
                            sheet.addCell(labelN);
                        }
                        break;
                    case java.sql.Types.REAL:
                        // 对小数的处理
                        Object d1 = rs.getObject(colMap[i][0]);
                        sheet.addCell(new Label(i, rowIdx, d1 == null ? "" : PageListExecutor.getNumFormat().format(
                                (Number) d1)));
                        break;
                    case java.sql.Types.DATE:
                        // Dates are written as text formatted by PageListExecutor's date format,
                        // and NULL gives an empty label.
                        Date d2 = rs.getDate(colMap[i][0]);
                        sheet.addCell(new Label(i, rowIdx, d2 == null ? "" : PageListExecutor.getDateFormat().format(
                                d2)));
                        break;
                    default:
                        // Other types are read as strings and converted from the database charset
                        // to the application charset; NULL gives an empty label.
                        String str = rs.getString(colMap[i][0]);
                        sheet.addCell(new Label(i, rowIdx,
                                str == null ? "" : StringUtil.changeEncoding(str, DBManager.getDbCharset(), DBManager.getAppCharset())));
                }
            }

            // The sheet rolls over after writing row index maxrow - startRows - 1. With no
            // template (startRows 1) and maxrow 100, data fills rows 1 to 98 and an optional
            // totals row lands at 99. With a 5-row template, the threshold is 94.
            if (rowIdx >= (maxrow - startRows - 1)) { // 重置
                if (totalNeed) { //判断要不要加末尾汇总,如果行位置刚好,则等于0,也加汇总
                    // 在行末尾添加
                    int total_x = 0;
                    // The totals row sits directly under the last data row, with one cell per
                    // total_cols entry starting at column 0; empty entries give empty labels.
                    rowIdx++;
                    for (String totalCol : total_cols) {
                        if (StringUtil.isNull(totalCol)) {
                            sheet.addCell(new Label(total_x, rowIdx, ""));
                        } else {
                            sheet.addCell(new Label(total_x, rowIdx, totalCol));
                        }
                        total_x++;
                    }
                }
                // The next sheet is created only when another row arrives, so a result that ends
                // exactly at the limit leaves no empty trailing sheet.
                rowIdx = startRows;
                newSheet = true;
            } else {
                rowIdx++; // 下一行
            }
            //计数器
            totalCount++;
        }
        // An empty result still produces a workbook with one sheet: either the rendered template
        // sheet or a blank sheet named "第 1 页" carrying the header labels.
        if (totalCount == 0) {
            if (isHaveTemplate) {
                sheet = book.getSheet(0);
                //模板框架替换
                for (int rowId = 0, rows = sheet.getRows(); rowId < rows; rowId++) {
                    for (int colId = 0, cols1 = sheet.getColumns(); colId < cols1; colId++) {
                        WritableCell fromCell = sheet.getWritableCell(colId, rowId);
                        if (fromCell instanceof jxl.write.Number) {
                            jxl.write.Number num = (jxl.write.Number) fromCell;
                            Double cellvalue = num.getValue();
                            String check = String.valueOf(cellvalue);
                            check = FreeMarkerUtil.process(check, cxt.getParams());
                            cellvalue = Double.parseDouble(check);
                            num.setValue(cellvalue);
                        } else if (fromCell instanceof DateTime) {
                            DateTime dt = (DateTime) fromCell;
                            Date cellvalue = dt.getDate();
                            String check = cellvalue.toString();
                            check = FreeMarkerUtil.process(check, cxt.getParams());
                            cellvalue = new Date(check);
                            dt.setDate(cellvalue);
                        } else if (fromCell instanceof Label) {
                            Label lb = (Label) fromCell;
                            String check = lb.getContents();
                            check = FreeMarkerUtil.process(check, cxt.getParams());
                            lb.setString(check);
                        }
                    }
                }
            } else {
                sheet = book.createSheet("第 " + (sheetIdx + 1) + " 页", sheetIdx);
            }
            // 写sheet头部
            for (int i = 0; i < cols.length; i++) {
                if (isHaveTemplate) {
                    String columnSize = (String) cxt.getParams().get("column-size");
                    if (StringUtil.isNull(columnSize)) {
                        sheet.setColumnView(i, 10);
                    } else {
                        sheet.setColumnView(i, Integer.parseInt(columnSize));
                    }

                } else {
                    sheet.setColumnView(i, 30);
                }
                if (names.length > i) {
                    if (!isHaveTemplate) {
                        sheet.addCell(new Label(i, 0, names[i]));
                    } else if (!isHaveTemplate) {
                        sheet.addCell(new Label(i, 0, cols[i]));
                    }
                }

            }
        } else {
            // Totals for the last, partly filled sheet; when newSheet is true, the rollover has
            // already written them on that sheet.
            if (totalNeed && !newSheet) { //判断要不要加末尾汇总,如果行位置刚好,则已在换页时加过汇总
                // 在行末尾添加
                int total_x = 0;
                rowIdx++;
                for (String totalCol : total_cols) {
                    if (StringUtil.isNull(totalCol)) {
                        sheet.addCell(new Label(total_x, rowIdx, ""));
                    } else {
                        sheet.addCell(new Label(total_x, rowIdx, totalCol));
                    }
                    total_x++;
                }
            }
        }

        // write must come before close. The template workbook is closed only after the copy has
        // been written, and out is flushed but left open for its owner.
        book.write();
        book.close();
        if (source != null) {
            source.close();
        }

        out.flush();
        return null;
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links, and the result must
     * lie under the base directory. "report/a.xls" resolves inside WEB-INF, while "../web.xml" is
     * rejected. Path.startsWith compares whole name elements, so a sibling directory such as
     * WEB-INF2 does not count as inside.
     */
    private static File resolveTemplate(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("导出模板路径无效: " + name);
        }
        return file;
    }
}
