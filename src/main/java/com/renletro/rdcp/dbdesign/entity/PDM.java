/*
 * Root of a parsed PowerDesigner physical model: its id, name and code, its DBMS name and code,
 * and two growing lists of physical diagrams and tables. Despite their names, setPhysicalDiagrams
 * and setTables add one element per call instead of replacing the list, so a parser can add items
 * as it meets them. Passing the same object twice adds it twice.
 */
package com.renletro.rdcp.dbdesign.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * PowerDesigner 物理模型（PDM文件）。setPhysicalDiagrams、setTables 为解析时逐个添加
 */
public class PDM {
	private String id;
	private String name;
	private String code;
	private String DBMSName;
	private String DBMSCode;
	/**
	 * Both lists start empty, and their getters return these same lists, so changes made through a
	 * getter land here.
	 */
	private List<PDMPhysicalDiagram> physicalDiagrams = new ArrayList<PDMPhysicalDiagram>();
	private List<PDMTable> tables = new ArrayList<PDMTable>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDBMSName() {
		return DBMSName;
	}

	public void setDBMSName(String dBMSName) {
		DBMSName = dBMSName;
	}

	public String getDBMSCode() {
		return DBMSCode;
	}

	public void setDBMSCode(String dBMSCode) {
		DBMSCode = dBMSCode;
	}

	public List<PDMPhysicalDiagram> getPhysicalDiagrams() {
		return physicalDiagrams;
	}

	/**
	 * 添加一个物理图
	 * @param physicalDiagram
	 */
	public void setPhysicalDiagrams(PDMPhysicalDiagram physicalDiagram) {
		this.physicalDiagrams.add(physicalDiagram);
	}

	public List<PDMTable> getTables() {
		return tables;
	}

	/**
	 * 添加一个表
	 * @param table
	 */
	public void setTables(PDMTable table) {
		this.tables.add(table);
	}
}
