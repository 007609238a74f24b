/*
 * Holds one subsystem's database connection record: the owning subsystem code, a display name, the
 * database type and version, the JDBC driver class, the URL, user and password, and the default
 * flag. default_flag is a plain int, so a new instance starts at 0 and is not the default until it
 * is set to 1.
 */
package com.renletro.rdcp.entity;

/**
 * 子系统数据库配置（RDC_SYS_DBCONFIG），default_flag 为1的配置为子系统的默认数据库
 */
public class DBConfig {
	private Long id;
	private String sys_code;
	private String name;
	private String db_type;
	private String db_version;
	/**
	 * Fully qualified JDBC driver class name to use with db_url, kept as plain text with no check
	 * here.
	 */
	private String driver_class;
	private String db_url;
	private String db_user;
	private String db_password;
	private int default_flag;

	public DBConfig() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSys_code() {
		return sys_code;
	}

	public void setSys_code(String sys_code) {
		this.sys_code = sys_code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDb_type() {
		return db_type;
	}

	public void setDb_type(String db_type) {
		this.db_type = db_type;
	}

	public String getDb_version() {
		return db_version;
	}

	public void setDb_version(String db_version) {
		this.db_version = db_version;
	}

	public String getDriver_class() {
		return driver_class;
	}

	public void setDriver_class(String driver_class) {
		this.driver_class = driver_class;
	}

	public String getDb_url() {
		return db_url;
	}

	public void setDb_url(String db_url) {
		this.db_url = db_url;
	}

	public String getDb_user() {
		return db_user;
	}

	public void setDb_user(String db_user) {
		this.db_user = db_user;
	}

	public String getDb_password() {
		return db_password;
	}

	public void setDb_password(String db_password) {
		this.db_password = db_password;
	}

	public int getDefault_flag() {
		return default_flag;
	}

	public void setDefault_flag(int default_flag) {
		this.default_flag = default_flag;
	}
}
