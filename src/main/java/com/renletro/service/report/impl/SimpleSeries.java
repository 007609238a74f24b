/*
 * Orders a series by its value.
 */
package com.renletro.service.report.impl;

import com.renletro.service.report.engine.Series;

class SimpleSeries extends Series {

	@Override
	public String getOrderKey() {
		return getValue();
	}

}
