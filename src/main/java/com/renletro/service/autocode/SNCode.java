package com.renletro.service.autocode;

/**
 * 装载生成的编号对象
 * 
 */
public class SNCode {
	/**
	 * 编号类型
	 */
	private String snType;
	/**
	 * 编号前缀
	 */
	private String snCode;
	/**
	 * 编号顺序号
	 */
	private String snNumber;
	/**
	 * 编号日期
	 */
	private String snDate;

	/**
	 * 获取编号类型
	 * 
	 * @return String
	 */
	public String getSnType() {
		return this.snType;
	}

	/**
	 * 设置编号类型
	 * 
	 * @param snType
	 */
	public void setSnType(String snType) {
		this.snType = snType;
	}

	/**
	 * 获取编号前缀
	 * 
	 * @return String
	 */
	public String getSnCode() {
		return this.snCode;
	}

	/**
	 * 设置编号前缀
	 * 
	 * @param snCode
	 */
	public void setSnCode(String snCode) {
		this.snCode = snCode;
	}

	/**
	 * 获取编号顺序号
	 * 
	 * @return String
	 */
	public String getSnNumber() {
		return this.snNumber;
	}

	/**
	 * 设置编号顺序号
	 * 
	 * @param snNumber
	 */
	public void setSnNumber(String snNumber) {
		this.snNumber = snNumber;
	}

	/**
	 * 获取编号日期
	 * 
	 * @return String
	 */
	public String getSnDate() {
		return this.snDate;
	}

	/**
	 * 设置编号日期
	 * 
	 * @param snDate
	 */
	public void setSnDate(String snDate) {
		this.snDate = snDate;
	}

	/**
	 * Joins prefix, date and number. getSnCode sets empty strings for an absent prefix or date.
	 * For example, "AB" + "" + "007" gives "AB007". A field never set is appended as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(snCode).append(snDate).append(snNumber);
		return sb.toString();
	}
}
