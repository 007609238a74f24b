/*
 * Adds a nullable city area id to the framework user group, with a plain getter and setter.
 */
package com.renletro.service.security.entity;

import com.renletro.framework.core.UserGroup;

public class SysPUserGroup extends UserGroup {

	private Long city_area_id;

	public Long getCity_area_id() {
		return city_area_id;
	}

	public void setCity_area_id(Long city_area_id) {
		this.city_area_id = city_area_id;
	}

}
