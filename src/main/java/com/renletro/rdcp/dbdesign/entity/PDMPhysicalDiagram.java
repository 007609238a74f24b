/*
 * A plain holder for one physical diagram of the model: its id, name and code, with only getters
 * and setters.
 */
package com.renletro.rdcp.dbdesign.entity;

/**
 * PDM中的物理图
 */
public class PDMPhysicalDiagram {
	private String id;
	private String name;
	private String code;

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
}
