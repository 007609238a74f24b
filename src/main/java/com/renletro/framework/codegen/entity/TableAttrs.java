/*
 * Bean for one attribute row read from core_b_obj_attr_info: its code, name, type, length, key
 * value and precision.
 */
package com.renletro.framework.codegen.entity;

public class TableAttrs
{
	private String CODE;
	private String NAME;
	private String TYPE;
	private long LENGTH;
	/**
	 * For rows written by ObjInfoServiceImpl.prepare this holds 0 or 1. CodeGenServiceImpl.getInfo
	 * sorts attributes by whether it is 0.
	 */
	private long KEY;
	private int precision;
	public String getCODE()
	{
		return CODE;
	}
	public void setCODE(String code)
	{
		CODE = code;
	}
	public String getNAME()
	{
		return NAME;
	}
	public void setNAME(String name)
	{
		NAME = name;
	}
	public String getTYPE()
	{
		return TYPE;
	}
	public void setTYPE(String type)
	{
		TYPE = type;
	}
	public long getLENGTH()
	{
		return LENGTH;
	}
	public void setLENGTH(long length)
	{
		LENGTH = length;
	}
	public long getKEY()
	{
		return KEY;
	}
	public void setKEY(long key)
	{
		KEY = key;
	}
	public int getPrecision()
	{
		return precision;
	}
	public void setPrecision(int precision)
	{
		this.precision = precision;
	}
}
