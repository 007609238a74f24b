/*
 * Orders an x-axis entry by its value.
 */
package com.renletro.service.report.impl;

import com.renletro.service.report.engine.XAxis;

class SimpleXAxis extends XAxis {

	@Override
	public String getOrderKey() {
		return getValue();
	}

}
