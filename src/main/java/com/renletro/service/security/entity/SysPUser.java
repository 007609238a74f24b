/*
 * Extends the framework login user with sp, city area, net and department ids and a note. It bases
 * equality on the inherited id.
 */
package com.renletro.service.security.entity;

import com.renletro.framework.core.LoginUser;

public class SysPUser extends LoginUser {
	
	private int sp_id;
	private int city_area_id;
	
	private String note;
	
	private int net_id;
	
	/**
	 * Unlike the int ids above, which default to 0, the department id stays null until it is set.
	 */
	private Long dept_id;
	

	public int getSp_id() {
		return sp_id;
	}

	public void setSp_id(int sp_id) {
		this.sp_id = sp_id;
	}

	public int getCity_area_id() {
		return city_area_id;
	}

	public void setCity_area_id(int city_area_id) {
		this.city_area_id = city_area_id;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getNet_id() {
		return net_id;
	}

	public void setNet_id(int net_id) {
		this.net_id = net_id;
	}

	public Long getDept_id() {
		return dept_id;
	}

	public void setDept_id(Long dept_id) {
		this.dept_id = dept_id;
	}

	/**
	 * Two users are equal only when both ids are non-null and equal. A user with a null id is
	 * therefore unequal to every object, itself included. Subclass instances also pass the
	 * instanceof check.
	 */
	@Override
	public boolean equals(Object user)
	{
		if(user!=null && user instanceof  SysPUser)
		{
			if(getId()!=null && ((SysPUser)user).getId()!=null && getId().equals(((SysPUser)user).getId()))
			{
				return true;
			}
		}
		return false;
	}
}
