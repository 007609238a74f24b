/*
 * Converts each result-set row into a Combo for an EasyUI combobox. The configured id and text
 * columns fill the combo's id and text, and an optional checked column sets its checked flag.
 * Every other column is attached as an extra attribute. The attribute column names are collected
 * from the metadata once, before any row is read.
 */
package com.renletro.foundation.combo.easyui;

import com.renletro.foundation.combo.Combo;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * easyui的combobox控件返回数据结构
 */
public class EasyUIComboboxResultSetHandler  implements ResultSetHandler<List<Combo>>{

    /**
     * id列名
     */
    @Getter @Setter
    protected String idCol;
    
    /**
     * text列名
     */
    @Getter @Setter
    protected String textCol;
    
    /**
     * checked列名
     */
    @Getter @Setter
    protected String checkedCol;
    
    public  EasyUIComboboxResultSetHandler(String idCol,String textCol,String checkedCol){
        this.idCol = idCol;
        this.textCol = textCol;
        this.checkedCol = checkedCol;
        
    }

    @Override
    public List<Combo> handle(ResultSet rs) throws Exception {
        List<Combo> comboList = new ArrayList<Combo>();
        ResultSetMetaData rsmd = rs.getMetaData();
        List<String> attributesCols = new ArrayList<String>();
        
        // Column names that match the id, text or checked names, ignoring case, are excluded and
        // all remaining columns become per-row attributes; a null checkedCol matches nothing here,
        // since equalsIgnoreCase(null) is false.
        for(int i=1;i<=rsmd.getColumnCount();i++){
            String colName = rsmd.getColumnName(i);
            if(colName.equalsIgnoreCase(this.getIdCol())
                    || colName.equalsIgnoreCase(this.getTextCol())
                    || colName.equalsIgnoreCase(this.getCheckedCol())){
                continue;
            }
            attributesCols.add(colName);
        }
        
        while(rs.next()){
            Combo combo = new Combo();
            combo.setId(rs.getString(this.getIdCol()));
            combo.setText(rs.getString(this.getTextCol()));
            
            // The flag is set only when a checked column is configured and the row value is
            // non-empty; it becomes true only for the exact lowercase string true, so values such
            // as TRUE or 1 give false.
            if(!StringUtil.isNull(this.getCheckedCol())){
                String checked = rs.getString(this.getCheckedCol());
                if(!StringUtil.isNull(checked)){
                    if("true".equals(checked)){
                        combo.setChecked(true);
                    }else{
                        combo.setChecked(false);
                    }
                }
            }
            
            
            for(String colName : attributesCols){
                String val = rs.getString(colName);
                // SQL NULL attribute values are stored as an empty string rather than null.
                combo.addAttribute(colName,val==null?"":val);
            }
            
            comboList.add(combo);
        }
        return comboList;
    }

}
