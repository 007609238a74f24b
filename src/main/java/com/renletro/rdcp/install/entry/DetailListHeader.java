/*
 * Holds the single header value of the install detail list: the code of the subsystem being
 * packaged.
 */
package com.renletro.rdcp.install.entry;

/**
 * 安装清单（InstallDetailList.txt）的头部：打包的子系统编码
 */
public class DetailListHeader {
	private String syscode;

	public String getSyscode() {
		return syscode;
	}

	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}
}
