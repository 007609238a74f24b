/*
 * Reads three report parameters from the context's config, "series", "xaxis" and "series-group",
 * and builds engine objects from them. Each parameter may be a JSON string, which is parsed first,
 * or an already-parsed JSON object. For series and x-axes the object must hold a "values" array
 * and may hold a "labels" array matched by index. When the parameter is absent the result is null,
 * and a value of the wrong shape raises ReportException.
 */
package com.renletro.service.report.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.report.engine.ISeriesGroupProvider;
import com.renletro.service.report.engine.ISeriesProvider;
import com.renletro.service.report.engine.IXAxisProvider;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportException;
import com.renletro.service.report.engine.Series;
import com.renletro.service.report.engine.XAxis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleProvider implements IXAxisProvider, ISeriesProvider, ISeriesGroupProvider {

	@Override
	public List<Series> getSerieses(ReportContext context) throws ReportException {
		Object seriesParam = context.getConfig().getParam("series");
		if (seriesParam == null) {
			return null;
		}
		if (seriesParam instanceof String) {
			seriesParam = JSON.parse((String)seriesParam);
		}
		List<Series> series = new ArrayList<Series>();
		if (seriesParam instanceof JSONObject) {
			JSONObject jo = (JSONObject) seriesParam;
			if (!(jo.get("values") instanceof JSONArray)) {
				throw new ReportException("series参数配置不正确");
			}
			JSONArray values = (JSONArray)jo.get("values");
			JSONArray labels = (JSONArray)jo.get("labels");
			for (int i = 0; i < values.size(); i++) {
				Series s = new SimpleSeries();
				s.setValue(StringUtil.valueOf(values.get(i)));
				// Labels are optional per entry: with values [x, y] and labels [X], only x gets a
				// label.
				if (labels != null && labels.size() > i) {
					s.setLabel(StringUtil.valueOf(labels.get(i)));
				}
				series.add(s);
			}
			return series;
		} else {
			throw new ReportException("series参数配置不正确");
		}
		
	}

	@Override
	public List<XAxis> getXAxises(ReportContext context) throws ReportException {
		Object seriesParam = context.getConfig().getParam("xaxis");
		if (seriesParam == null) {
			return null;
		}
		if (seriesParam instanceof String) {
			seriesParam = JSON.parse((String)seriesParam);
		}
		List<XAxis> xAxises = new ArrayList<XAxis>();
		if (seriesParam instanceof JSONObject) {
			JSONObject jo = (JSONObject) seriesParam;
			if (!(jo.get("values") instanceof JSONArray)) {
				throw new ReportException("xaxis参数配置不正确");
			}
			JSONArray values = (JSONArray)jo.get("values");
			JSONArray labels = (JSONArray)jo.get("labels");
			for (int i = 0; i < values.size(); i++) {
				XAxis x = new SimpleXAxis();
				x.setValue(StringUtil.valueOf(values.get(i)));
				if (labels != null && labels.size() > i) {
					x.setLabel(StringUtil.valueOf(labels.get(i)));
				}
				xAxises.add(x);
			}
			return xAxises;
		} else {
			throw new ReportException("xaxis参数配置不正确");
		}
	}

	@Override
	public Map<String, String[]> getGroupStruct(ReportContext context) throws ReportException {
		String groupJsonStr = StringUtil.valueOf(context.getConfig().getParam("series-group"));
		// If parsing yields null, the loop is skipped and an empty map is returned.
		JSONObject json = JSON.parseObject(groupJsonStr);
		Map<String, String[]> map = new HashMap<String, String[]>();
		if (json != null) {
			for (Map.Entry<String, Object> e : json.entrySet()) {
				if (e.getValue() == null || !(e.getValue() instanceof JSONArray)) {
					throw new ReportException("无法生成多级系列数据，series-group定义不正确");
				}
				// Elements must be JSON strings, since toArray into a String array throws
				// ArrayStoreException for numbers or other types.
				String[] vals = ((JSONArray) e.getValue()).toArray(new String[((JSONArray) e.getValue()).size()]);
				map.put(e.getKey(), vals);
			}
		}
		return map;
	}

}
