/*
 * Reads an .xls sheet row by row and turns each data row into a map from header text to cell
 * value. The constructor loads the header columns first, then works out the data range, then reads
 * the first data row ahead of time. hasNext reports whether that read-ahead row holds data.
 * nextRow returns a copy of it and reads the following row. Iteration ends at the first missing or
 * all-blank row, or at the configured end row.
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

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Excel文件行迭代器，可以以一行一行的访问Excel表格文件
 * 
 */
public class ExcelFileRowIterator implements IFileRowIterator{
    /**
     * Taken from "sheet_index" when given, else the first sheet.
     */
    private HSSFSheet sheet ;
    /**
     * Header row numbers are 1-based and sorted ascending by loadHeaders; later rows override
     * earlier ones per column.
     */
    private Integer[] headerRows ;//表头行，有可能有多行
    /**
     * Given 1-based; the constructor turns it into the 0-based sheet row index.
     */
    private Integer dataStartRow=null ; //数据开始行
    /**
     * Kept 1-based, while prepareNextRow compares it with 0-based indexes, so the end row is
     * inclusive: a value of 10 stops after sheet index 9, which is row 10.
     */
    private Integer dataEndRow=null ; //数据结束行
    private Integer maxCellIndex=0 ;
    /**
     * Column index to field name; every row map uses these names as keys, so header text that
     * repeats across columns collapses into one key.
     */
    private Map<Integer,String> colMaps=new HashMap<Integer,String>() ;
    private Set<Map.Entry<Integer,String>> colEntrys=null ;
    /**
     * 0-based sheet index of the row held in nextRowData.
     */
    private Integer nextDataRowIndex=null ;
    /**
     * Reused for each row and cleared before each read, which is why nextRow hands out a copy.
     */
    private Map<String,Object> nextRowData=new HashMap<String,Object>();
    /**
     * One formatter instance serves every date cell read by this iterator.
     */
    private SimpleDateFormat dateFmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
    
    /**
     * @param file 文件实例
     * @param props 配置属性，包括表头、数据起始行等
     * @throws Exception
     */
    public ExcelFileRowIterator(File file,Map<String,Object> props)throws Exception{
        HSSFWorkbook book=new HSSFWorkbook(new POIFSFileSystem(new FileInputStream(file)));
        Integer sheetIndex=StringUtil.getInt(StringUtil.valueOf(props.get("sheet_index")));
        if(sheetIndex!=null){
            sheet = book.getSheetAt(sheetIndex);
        }else{
            sheet = book.getSheetAt(0);//默认取第一个sheet
        }
        
        // loadHeaders must run before the data start row is worked out, because it supplies the
        // default header row and sorts the array that check reads.
        headerRows=StringUtil.getIntArray(String.valueOf(props.get("header_rows")), ",");
        dataStartRow=StringUtil.getInt(String.valueOf(props.get("data_start_row"))) ;
        dataEndRow=StringUtil.getInt(String.valueOf(props.get("data_end_row"))) ;
        //装载Excel文件的表头，准备字段映射关系
        loadHeaders();
        //数据开始行不能在headerRows的行之前
        if(dataStartRow==null||dataStartRow<=headerRows[headerRows.length-1]){
            // The last header row number is 1-based, so as a 0-based index it points at the row
            // just below it: with header_rows "1,2", data starts at index 2, the third row.
            dataStartRow=headerRows[headerRows.length-1] ;
        }else{
            // Converts a 1-based start row to a 0-based index: data_start_row 5 gives index 4.
            dataStartRow=dataStartRow-1 ;
        }
        // An end at or before the start is discarded, so the first read can never be cut off by
        // it.
        if(dataEndRow!=null&&dataEndRow<=dataStartRow){//纠正错误
            dataEndRow=null;
        }
        prepareNextRow(dataStartRow) ;//准备第一行数据
    }

    /**
     * 返回字段列映射的字段信息。EntryKey为列索引，EntryValue为字段名称
     */
    @Override
    public Set<Map.Entry<Integer, String>> getColumnInfos() {
        return colEntrys;
    }

    @Override
    public int getRowNum() {
        return nextDataRowIndex;
    }

    /**
     * 返回是否还有下一行数据
     */
    @Override
    public boolean hasNext() {
        // A row counts as present only if it put at least one entry, so a sheet with no header
        // columns has no rows.
        if(nextRowData.size()>0)return true;
        return false ;
    }

    /**
     * 返回下一行数据的MAP对象，MAP的值为数据，键为字段名称（EXCEL)
     */
    @Override
    public Map<String, Object> nextRow() {
        try{
            return new HashMap<String,Object>(nextRowData);
        }finally{
            // Runs after the copy is made, so the caller gets the current row while the iterator
            // moves on.
            prepareNextRow(nextDataRowIndex+1);
        }
    }
    
    
    /**
     * 读取Excel数据行
     * @param row
     */
    private void prepareNextRow(int row){
        nextRowData.clear() ;
        //未在Excel范围内
        if(dataEndRow!=null&&row>=dataEndRow)return ;
        nextDataRowIndex=row ;
        HSSFRow nextDataRow=sheet.getRow(nextDataRowIndex) ;
        Object cellVal=null ;
        boolean isBlankRow=true ;
        if(nextDataRow!=null){
            for(Map.Entry<Integer,String> entry:colEntrys){
                HSSFCell cell=nextDataRow.getCell(entry.getKey()) ;
                cellVal=null ;
                if(cell==null){
                    cellVal=null ;
                    // A missing cell yields "" and does not count toward the row being non-blank.
                    nextRowData.put(entry.getValue(),"");
                }else{
                    if(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC){//数字
                        if(HSSFDateUtil.isCellDateFormatted(cell)){//日期型
                            Date date = cell.getDateCellValue();
                            if(date != null){
                                cellVal = dateFmt.format(date);
                            }else{
                                cellVal = null;
                            }                            
                        }else{//数值型
                            // No grouping and up to 10 fraction digits: 1234567.0 becomes
                            // "1234567" and 0.25 stays "0.25". The separator follows the default
                            // locale.
                            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
                            df.setMaximumFractionDigits(10);//有效数字
                            df.setGroupingUsed(false);
                            cellVal=df.format(cell.getNumericCellValue()) ;
                        }
                    }else if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING){//字符型
                        cellVal=StringUtil.trim(cell.getStringCellValue()) ;
                    }else if(cell.getCellType()==HSSFCell.CELL_TYPE_FORMULA){//公式类型
                        switch(cell.getCachedFormulaResultType()){
                        // Formula results stay as Double or Boolean objects, unlike plain numeric
                        // cells, which become strings.
                        case HSSFCell.CELL_TYPE_NUMERIC:cellVal = cell.getNumericCellValue();break;
                        case HSSFCell.CELL_TYPE_STRING:cellVal = StringUtil.trim(cell.getStringCellValue());break;
                        case HSSFCell.CELL_TYPE_BOOLEAN:cellVal = cell.getBooleanCellValue();break;
                        default: cellVal = null;
                        }
                    }else if(cell.getCellType()==HSSFCell.CELL_TYPE_BOOLEAN){//布尔型
                        cellVal = cell.getBooleanCellValue(); 
                    }else if(cell.getCellType()==HSSFCell.CELL_TYPE_ERROR){//错误值
                        cellVal=null ;
                    }else{
                        cellVal=null ;
                    }
                    // Only a non-null, non-empty value marks the row as holding data.
                    if(cellVal!=null&&!"".equals(cellVal))isBlankRow=false;
                    nextRowData.put(entry.getValue(), cellVal==null?"":cellVal);
                }
            }
           // A row whose cells are all empty is dropped, which ends the iteration.
           if(isBlankRow){
               nextRowData.clear();
           }
        }
    }
    
    /**
     * 装载Excel文件的表头数据，主要用来获取到所有字段的信息
     */
    private void loadHeaders(){
        if(sheet==null)return ;
        if(headerRows==null||headerRows.length==0){
            headerRows=new Integer[]{1} ;//默认用第一行
        }
        Arrays.sort(headerRows) ;  //行号排序
        for(int r:headerRows){
            HSSFRow row=sheet.getRow(r-1) ;
            if(row==null)continue ;
            // Scans left to right and stops at the first missing cell, so columns past a gap in
            // the header are never mapped.
            for(int i=0;i<Integer.MAX_VALUE;i++){
                HSSFCell cell=row.getCell(i) ;//定位单元格式
                if(cell!=null){
                    // Numeric headers are formatted as displayed, and other cells are read as rich
                    // text.
                    String value=cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC?new DataFormatter().formatCellValue(cell):cell.getRichStringCellValue().getString() ;
                    // Blank header cells get no field, but the scan goes on to the next cell.
                    if(!StringUtil.isNull(value)){
                        colMaps.put(new Integer(i), StringUtil.trim(value)) ;
                    }
                }else{
                    if(maxCellIndex<i)maxCellIndex=i ;
                    break ; //遇到空列即退出
                }
            }
        }
        // A live view of colMaps.
        colEntrys=colMaps.entrySet() ;
    }
    
    /**
     * Reads a sample file with header rows 1 and 2 and prints each row map.
     */
    public static void main(String[] args)throws Exception {
        Map<String,Object> params=new HashMap<String,Object>() ;
        params.put("header_rows", "1,2") ;
        
        IFileRowIterator it=new ExcelFileRowIterator(new File("F:/Temp/2013/05/电源板件清单模板.xls"),params) ;
        while(it.hasNext()){
            System.out.println(ToString.map(it.nextRow())) ;
        }
    }

}
