/*
 * Bean that carries one table's metadata into code generation: a scalar name, code and id, several
 * field lists filled one attribute at a time, and the column and search arrays supplied by the
 * request. The FIELD_* setters append to their list instead of replacing it, so each call adds one
 * entry and repeated calls on the same object keep growing the lists. getInfo fills FIELD_NAME,
 * FIELD_CODE, FIELD_LENGTH and FIELD_TYPE together, so entries at the same index describe the same
 * attribute. FIELD_KEY is filled separately.
 */
package com.renletro.framework.codegen.entity;

import java.util.ArrayList;
import java.util.List;

public class TableObj
{
	private long TABLE_ID;
	private String TABLE_NAME;
	private String TABLE_CODE;
	public String[] getSEARCH_NAME()
	{
		return SEARCH_NAME;
	}
	public void setSEARCH_NAME(String[] search_name)
	{
		SEARCH_NAME = search_name;
	}
	public String[] getSEARCH_CODE()
	{
		return SEARCH_CODE;
	}
	public void setSEARCH_CODE(String[] search_code)
	{
		SEARCH_CODE = search_code;
	}
	public String[] getSEARCH_TYPE()
	{
		return SEARCH_TYPE;
	}
	public void setSEARCH_TYPE(String[] search_type)
	{
		SEARCH_TYPE = search_type;
	}

	/**
	 * The lists start empty rather than null and are never reassigned, so the getters return a
	 * list even for a table with no attributes.
	 */
	private List<String> FIELD_CODE = new ArrayList<String>();
	private List<String> FIELD_NAME = new ArrayList<String>();
	private List<String>FIELD_TYPE = new ArrayList<String>();
	private List<Long> FIELD_LENGTH = new ArrayList<Long>();
	private List<String> FIELD_KEY = new ArrayList<String>();
	private String [] cols_name;
	private String [] cols_code;
	private String [] SEARCH_NAME;
	private String [] SEARCH_CODE;
	private String [] SEARCH_TYPE; 
	
	
	
	public long getTABLE_ID()
	{
		return TABLE_ID;
	}
	public void setTABLE_ID(long table_id)
	{
		TABLE_ID = table_id;
	}
	public String getTABLE_NAME()
	{
		return TABLE_NAME;
	}
	public void setTABLE_NAME(String table_name)
	{
		TABLE_NAME = table_name;
	}
	public String getTABLE_CODE()
	{
		return TABLE_CODE;
	}
	public void setTABLE_CODE(String table_code)
	{
		TABLE_CODE = table_code;
	}
	
	public List<String> getFIELD_CODE()
	{
		return FIELD_CODE;
	}
	/**
	 * This appends instead of assigning: after calls with codes A and then B, the list holds [A,
	 * B].
	 */
	public void setFIELD_CODE(String field_code)
	{
		FIELD_CODE.add(field_code);
	}
	public List<String> getFIELD_NAME()
	{
		return FIELD_NAME;
	}
	public void setFIELD_NAME(String field_name)
	{
		FIELD_NAME.add(field_name);
	}
	public List<String> getFIELD_TYPE()
	{
		return FIELD_TYPE;
	}
	public void setFIELD_TYPE(String field_type)
	{
		FIELD_TYPE.add( field_type);
	}
	public List<Long> getFIELD_LENGTH()
	{
		return FIELD_LENGTH;
	}
	public void setFIELD_LENGTH(Long field_length)
	{
		FIELD_LENGTH.add(field_length);
	}
	public List<String> getFIELD_KEY()
	{
		return FIELD_KEY;
	}
	public void setFIELD_KEY(String field_key)
	{
		FIELD_KEY.add(field_key);
	}

	public String[] getCols_name()
	{
		return cols_name;
	}

	public void setCols_name(String[] cols_name)
	{
		this.cols_name = cols_name;
	}

	public String[] getCols_code()
	{
		return cols_code;
	}

	public void setCols_code(String[] cols_code)
	{
		this.cols_code = cols_code;
	}
	
}
