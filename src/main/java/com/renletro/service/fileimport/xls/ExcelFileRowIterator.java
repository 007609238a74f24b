/*
 * Reads an xls or xlsx sheet row by row as maps from header title to cell value. The constructor
 * opens the workbook and picks the sheet. It then builds the column-index-to-title map from the
 * header rows, works out the starting row and preloads the first data row. hasNext reports whether
 * a row is preloaded, and nextRow hands out a copy of it and preloads the next one. Iteration
 * therefore ends at the first blank or missing row, or at the end row.
 */
package com.renletro.service.fileimport.xls;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.service.fileimport.IFileRowIterator;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * EXCEL文件解析
 * <br>用于解析xls 和 xlsx格式文件
 */
public class ExcelFileRowIterator implements IFileRowIterator{
	
	/**
	 * 当前解析到的sheet对象
	 */
	private Sheet sheet;
	
	/**
	 * 表头所在的行索引(从1开始)
	 */
	private Integer[] headerRows;
	
	/**
	 * 数据起始行索引(从1开始)
	 */
	private Integer dataStartRow=null;
	
	/**
	 * 数据结束行索引(从1开始), 包含此行数据
	 */
	private Integer dataEndRow=null;
	
	/**
	 * 最大列index
	 */
	private Integer maxCellIndex=0;
	
	/**
	 * 标题所在列与标题名字映射 (索引从0 开始)
	 */
	private Map<Integer, String> colMaps = new HashMap<Integer,String>();
	
	/**
	 * 标题所在列与标题名字映射 (索引从0 开始)
	 */
	private Set<Map.Entry<Integer, String>> colEntrys=null;
	
	/**
	 * 下一行数据的行索引
	 */
	private Integer nextDataRowIndex=null; 
	
	/**
	 * 下一行数据
	 */
	private Map<String, Object> nextRowData=new HashMap<String, Object>();
	
	/**
	 * 转为字符串时的格式化日期格式
	 */
	private SimpleDateFormat dateFmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 构造函数(参数说明如下:)
	 * <pre>
	 * 	header_rows   表头列标题所在的行号 可以多行，用,分隔, 默认为第1行
	 * 	sheet_index   要解析的sheet id，默认为0(第1个)
	 * 	data_start_row  数据起始行号，默认为header_end_row之后的第一行
	 * 	data_end_row  数据截至行号，默认为不限，可指定最后一行行号
	 * </pre>
	 * @param file
	 * @param params
	 * @throws Exception
	 */
	public ExcelFileRowIterator(File file, Map<String,Object> params) throws Exception{
		// The file is opened as xlsx first; if that throws, it is opened again as xls, with a new
		// stream for each attempt.
		Workbook book=null;
		try{
			book = new XSSFWorkbook(new FileInputStream(file));
		}catch(Exception e){
			try{
				book = new HSSFWorkbook(new FileInputStream(file));
			}catch(Exception e2){
				throw new Exception("未知文件类型:"+file.getAbsolutePath());
			}
		}
		// sheet_index is 0-based; when it is absent or not a number, the first sheet is used.
		Integer si = StringUtil.getInt(StringUtil.valueOf(params.get("sheet_index")));
		//读取要解析的sheet
		if (si!=null){
			sheet = book.getSheetAt(si);
		}else{
			sheet=book.getSheetAt(0);
		}
		//获取表头参数
		headerRows=StringUtil.getIntArray(String.valueOf(params.get("header_rows")),",");	
		//获取数据解析截止行
		dataStartRow=StringUtil.getInt(String.valueOf(params.get("data_start_row")));
		dataEndRow=StringUtil.getInt(String.valueOf(params.get("data_end_row")));
		//加载头信息
		loadHeaders();
		// Header rows are 1-based but sheet.getRow is 0-based, so the last header row number is
		// the index of the row after it. Example: header_rows "1,2" makes data start at index 2,
		// the third row; data_start_row 5 gives index 4. loadHeaders has already sorted
		// headerRows, so the last element is the highest row.
		if (dataStartRow==null || dataStartRow<=headerRows[headerRows.length-1]){  //如果没有指定，或者指定的起始行太小
			dataStartRow=headerRows[headerRows.length-1];
		}else{
			dataStartRow=dataStartRow-1;
		}
		// prepareNextRow stops at row >= dataEndRow against 0-based indexes, so the 1-based end
		// row itself is included. Example: 10 ends after index 9. An end row not after the start
		// means no limit.
		if (dataEndRow!=null && dataEndRow<=dataStartRow){
			dataEndRow=null;
		}
		//获取下一行数据
		prepareNextRow(dataStartRow);
	}

	@Override
	public Set<Map.Entry<Integer, String>> getColumnInfos() {
		return colEntrys;
	}

	@Override
	public int getRowNum() {
		// Gives the 0-based index of the row currently preloaded, which is the row the next
		// nextRow call returns.
		return nextDataRowIndex;
	}

	/**
	 * 是否还有数据
	 */
	@Override
	public boolean hasNext() {
		// An empty map marks the end: the row was blank, missing or past the end row.
		if (nextRowData.size()>0) return true;
		return false;
	}

	@Override
	public Map<String, Object> nextRow(){
		try{
			// A copy is returned because the finally block clears and refills the same map.
			return new HashMap<String,Object>(nextRowData);
		}finally{
			// The next row is preloaded only after the copy has been taken.
			prepareNextRow(nextDataRowIndex+1);
		}
	}
	
	/**
	 * 预加载下一行数据
	 * @param row
	 */
	@SuppressWarnings("deprecation")
	private void prepareNextRow(int row){
		// The map is cleared first, so an early return at the end row leaves hasNext false.
		nextRowData.clear();
		if (dataEndRow!=null){
			if (row >= dataEndRow) return;
		}
		this.nextDataRowIndex=row; //设置读取的物理行号
		// A missing physical row is treated as blank and ends iteration, even if later rows hold
		// data.
		Row r =sheet.getRow(nextDataRowIndex); //获取物理行对象
		boolean isBlankRow=true;
		if (r!=null){
			for(Map.Entry<Integer, String> e: colEntrys){
				Cell cell = r.getCell(e.getKey());
				Object cellVal=null;
				if (cell==null){
					cellVal=null;
					nextRowData.put(e.getValue(), "");
				}else if(cell.getCellType() ==Cell.CELL_TYPE_NUMERIC){
				   if (HSSFDateUtil.isCellDateFormatted(cell)) {
					   Date date = cell.getDateCellValue();
					   if (date!=null){
						   cellVal=dateFmt.format(date);
					   }
				   } else {
					   // Plain numbers are formatted without grouping and with at most 10 fraction
					   // digits. Example: 3.0 becomes "3" and 1234.5 becomes "1234.5". The decimal
					   // separator follows the default locale.
					   DecimalFormat df =(DecimalFormat)DecimalFormat.getInstance();
					   df.setMaximumFractionDigits(10);
					   df.setGroupingUsed(false);
					   cellVal = df.format(cell.getNumericCellValue());
				   }
				}else if(cell.getCellType()==Cell.CELL_TYPE_STRING){
					cellVal = StringUtil.trim(cell.getStringCellValue());
				}else if (cell.getCellType()==Cell.CELL_TYPE_FORMULA){
					switch (cell.getCachedFormulaResultType()) {
	                case Cell.CELL_TYPE_NUMERIC://数值型公式
	                   // Numeric formula results are stored as a Double, not as the formatted
	                   // string used for plain numeric cells.
	                   cellVal = cell.getNumericCellValue();
	                   break;
	                case Cell.CELL_TYPE_STRING://字符串型公式
	                   cellVal = StringUtil.trim(cell.getStringCellValue());
	                   break;
	                case Cell.CELL_TYPE_BOOLEAN://布尔型公式
	                	cellVal = cell.getBooleanCellValue();
	                	break;
	                default:
	                	cellVal=null;
					}
				}else if (cell.getCellType()==Cell.CELL_TYPE_BOOLEAN){
					cellVal = cell.getBooleanCellValue();
				}else if (cell.getCellType()==Cell.CELL_TYPE_ERROR){
					cellVal=null;
				}else{
					cellVal = StringUtil.trim(cell.getStringCellValue());
				}
				// Only a non-null, non-empty value marks the row as holding data.
				if (cellVal!=null && !"".equals(cellVal)) isBlankRow=false;
				nextRowData.put(e.getValue(), cellVal==null?"":cellVal);
			}
		}
		//如果整行都是空的，则数据为空
		if (isBlankRow){
			nextRowData.clear();
		}
		return;
	}
	
	/**
	 * 加载表头
	 */
	private void loadHeaders(){
		if (sheet==null) return;
		if (headerRows==null || headerRows.length==0){
			// With no header_rows given, the first row is the header.
			headerRows = new Integer[]{1};
		}
		// Sorting puts the highest header row last, which the constructor relies on.
		Arrays.sort(headerRows);
		/*
		 * 处理多行头问题
		 * */
		//根据用户指定的表头行，获取所有对应的标题列
		for (int r : headerRows){
			Row row = sheet.getRow(r-1);
			if (row==null) continue;
			// Each header row is scanned from column 0 up to its first missing cell. When several
			// header rows name the same column, the later row's title replaces the earlier one.
			for (int i=0;i<Integer.MAX_VALUE;i++){ //遇到第一个空单元格时结束
				Cell cell = row.getCell(i);//当前列
				if (cell!=null) {
					// Numeric header cells are taken as their displayed text.
					String value = cell.getCellType()==Cell.CELL_TYPE_NUMERIC ? new DataFormatter().formatCellValue(cell) : cell.getRichStringCellValue().getString(); //获取值	
					if (!StringUtil.isNull(value)){
						//如果不是空的，则存入
						colMaps.put(new Integer(i), StringUtil.trim(value));
					}
				}else{
					if (maxCellIndex<i) maxCellIndex=i; //更改最大列数
					break;
				}
			}
		}
		colEntrys=colMaps.entrySet();
	}
	
	/**
	 * Reads a sample file with two header rows and prints each data row.
	 */
	public static void main(String[] args) throws Exception{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("header_rows", "1,2");
		IFileRowIterator it = new ExcelFileRowIterator(new File("D:\\2ts.tmp.xlsx2"), params);
		while(it.hasNext()){
			System.out.println(ToString.map(it.nextRow()));
		}
	}
	
	
}
