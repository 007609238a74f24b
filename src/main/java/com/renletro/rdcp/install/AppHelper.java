/*
 * Registry and driver for packaging and installing applications. Handlers register by name in
 * static maps when the class loads. packageApp runs the chosen package handlers against one
 * PackageContext and gathers their items into a DetailList manifest. Unless the result is FAIL, it
 * writes the manifest as JSON into the package as InstallDetailList.txt. Installing reads that
 * manifest back from the unzipped package, rebuilds each item's content from its recorded class,
 * and calls the install handler each item names.
 */
package com.renletro.rdcp.install;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.AppPackageResult;
import com.renletro.rdcp.install.entry.DetailList;
import com.renletro.rdcp.install.entry.DetailListHeader;
import com.renletro.rdcp.install.entry.DetailListItem;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.DataSourceConfigInstallHandler;
import com.renletro.rdcp.install.installHandler.MenuConfigInstallHandler;
import com.renletro.rdcp.install.installHandler.PageConfigInstallHandler;
import com.renletro.rdcp.install.installHandler.QueryConfigInstallHandler;
import com.renletro.rdcp.install.packageHandler.DataSourceConfigPackageHandler;
import com.renletro.rdcp.install.packageHandler.MenuConfigPackageHandler;
import com.renletro.rdcp.install.packageHandler.PageConfigPackageHandler;
import com.renletro.rdcp.install.packageHandler.QueryConfigPackageHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RDCP设计器打包应用程序和安装应用程序助手
 */
public class AppHelper {
	private static final String INSTALL_DETAIL_LIST_NAME = "InstallDetailList.txt";

	/**
	 * Keyed by handler name; registering another handler with the same name replaces the earlier
	 * one.
	 */
	private static Map<String, IAppInstallHandler> InstallHandlers = new HashMap<String, IAppInstallHandler>(); //安装处理器
	private static Map<String, IAppPackageHandler> PackageHandlers = new HashMap<String, IAppPackageHandler>(); //打包处理器
	/**
	 * Keeps registration order, which becomes the default packaging order. A repeated name is
	 * listed twice but resolves to the latest handler.
	 */
	private static List<String> PackageHandlerNames = new ArrayList<String>(); //所有打包的处理器名称
	private static Log log = LogFactory.getLog(AppHelper.class);

	static {
		//注册内置的打包和安装处理器
		registerPackageHandler(new DataSourceConfigPackageHandler());
		registerPackageHandler(new QueryConfigPackageHandler());
		registerPackageHandler(new PageConfigPackageHandler());
		registerPackageHandler(new MenuConfigPackageHandler());

		// Install handlers are looked up by name, so this order does not decide install order;
		// that comes from the installers list or the manifest.
		registerInstallHandler(new DataSourceConfigInstallHandler());
		registerInstallHandler(new QueryConfigInstallHandler());
		registerInstallHandler(new PageConfigInstallHandler());
		registerInstallHandler(new MenuConfigInstallHandler());
	}

	public static void registerInstallHandler(IAppInstallHandler h) {
		InstallHandlers.put(h.getHandlerName(), h);
	}

	public static void registerPackageHandler(IAppPackageHandler h) {
		PackageHandlers.put(h.getHandlerName(), h);
		PackageHandlerNames.add(h.getHandlerName());
	}

	public static List<String> getPackageNames() {
		// Returns the live list, so a caller that changes it changes the default package set.
		return PackageHandlerNames;
	}

	public static AppPackageResult packageApp(List<String> packages, OutputStream out, Map<String, Object> params) throws IOException {
		AppPackageResult result = new AppPackageResult();
		PackageContext cxt = new PackageContext();
		cxt.setOut(out, params);

		DetailList detailList = new DetailList();
		DetailListHeader header = new DetailListHeader();
		header.setSyscode((String) params.get("syscode"));
		detailList.setHead(header);

		// Null or empty means every registered handler, in registration order.
		if (packages == null || packages.size() == 0) { //没有提供待打包的名称，打包全部
			packages = getPackageNames();
		}

		for (String p : packages) {
			// An unknown name records a message, and the remaining packages still run.
			if (PackageHandlers.get(p) == null) { //不存在该打包处理器
				result.setException("[打包的处理器不存在:]" + p);
				log.debug("[打包的处理器不存在:]" + p);
			} else {
				// Each registered package handler must be an AbstractPackageHandler, or this cast
				// throws ClassCastException.
				AppPackageResult temp = ((AbstractPackageHandler) PackageHandlers.get(p)).packageApplication(cxt, params);
				result.Reflesh(temp);
				for (DetailListItem item : result.getDetailItem()) {
					detailList.addItem(item);
				}
			}
		}

		// On FAIL the context is closed without writing a manifest.
		if (result.getResult() == AppPackageResult.FAIL) { //执行虽然没有异常，但是返回值是失败
			cxt.close();
			return result;
		} else {
			String detailListStr = JSON.toJSONString(detailList);//使用Json写清单。
			log.debug("[清单JSON:]" + detailListStr);
			// This entry name must match INSTALL_DETAIL_LIST_NAME, which getInstallDetailList
			// reads back.
			cxt.setToPackage("InstallDetailList.txt");
			cxt.write(detailListStr.getBytes());
			cxt.flush();
			cxt.close();
			return result;
		}
	}

	public static DetailList getInstallDetailList(String fileName, Map params) throws IOException {
		//解压缩文件
		String rootFolder = (new PackageContext().unzip(fileName, null, params));
		FileInputStream fs = new FileInputStream(rootFolder + "/" + AppHelper.INSTALL_DETAIL_LIST_NAME);
		return getInstallDetailList(fs, params);
	}

	public static DetailList getInstallDetailList(FileInputStream fs, Map params) {
		DetailList detailList = new DetailList();
		String json = "";
		try {
			//获取安装的清单文件
			BufferedReader bufRead = new BufferedReader(new InputStreamReader(fs));
			// Only the first line is read, so the manifest must be one line of JSON. A read
			// failure is only logged, leaving json empty, and the parse below then throws.
			json = bufRead.readLine();
			bufRead.close();
			log.debug("[读取的清单文件:]" + json);
		} catch (Exception e) {
			log.error("[读取清单文件时出错:]" + e.toString());
		}

		try {
			// $..head matches at any depth; the first match is used as the header.
			JSONArray temp = (JSONArray) JsonPath.read(json, "$..head");
			DetailListHeader head = JSON.parseObject(temp.get(0).toString(), DetailListHeader.class);

			// Class names are gathered in document order, and item i is paired with
			// $.item[i].content, so both queries must see the items in the same order.
			JSONArray temp2 = (JSONArray) JsonPath.read(json, "$..contentClass");
			List<DetailListItem> items = new ArrayList<DetailListItem>();

			for (Object contentClass : temp2) {
				DetailListItem item = new DetailListItem();
				item.setContentClass(contentClass.toString());
				items.add(item);
			}

			DetailListItemContent content;
			for (int i = 0; i < items.size(); i++) {
				DetailListItem temp1 = items.get(i);
				JSONObject itemContent = (JSONObject) JsonPath.read(json, "$.item[" + i + "].content");
				// The class is loaded without initialization and must be a DetailListItemContent
				// subtype before fastjson builds it, so the manifest cannot pick any other type.
				Class<?> contentType = Class.forName(temp1.getContentClass(), false, AppHelper.class.getClassLoader());
				if (!DetailListItemContent.class.isAssignableFrom(contentType)) {
					throw new IllegalArgumentException("[清单内容类型无效:]" + temp1.getContentClass());
				}
				content = (DetailListItemContent) JSON.parseObject(itemContent.toString(), contentType);
				temp1.setContent(content);
			}
			detailList.setHead(head);
			detailList.setItem(items);

		} catch (Exception e) {
			log.error("[反序列化清单出错:]" + e.toString());
			// Any parse failure aborts with an IllegalStateException carrying the cause; no
			// partial list is returned.
			throw new IllegalStateException("[反序列化清单出错:]" + e.toString(), e);
		}

		return detailList;
	}

	public static AppInstallResult installApp(List<String> installers, DetailList detailList, String filePath, Map params) {
		AppInstallResult result = new AppInstallResult();
		try {

			if (detailList == null) {
				detailList = getInstallDetailList(filePath, params);
			}

			// With no installers named, one name is taken from each manifest item, in manifest
			// order.
			if (installers == null || installers.size() == 0) {
				//从清单取得全部的处理器
				installers = new ArrayList<String>();
				for (DetailListItem item : detailList.getItem()) {
					DetailListItemContent content = item.getContent();
					installers.add(content.getInstallHandlerName());
				}
			}

			PackageContext cxt = new PackageContext();
			String folder = cxt.unzip(filePath, null, params);

			for (String installer : installers) {
				DetailListItemContent content = null;
				// Each pass uses only the first manifest item whose content names this installer.
				for (DetailListItem item : detailList.getItem()) {
					DetailListItemContent itemContent = item.getContent();
					if (installer.equals(itemContent.getInstallHandlerName())) {
						content = itemContent;
						break;
					}
				}
				// A name with no manifest item is skipped without a message.
				if (content == null) { //清单中没有该处理器的内容
					continue;
				}

				AppInstallResult temp = InstallHandlers.get(content.getInstallHandlerName()).install(folder, content, params);
				result.Reflesh(temp);
			}

		} catch (IOException e) {
			// Only IOException becomes a FAIL result. Other exceptions, including the
			// IllegalStateException from manifest parsing, reach the caller.
			log.error("[安装压缩包数据时发生错误:]" + e.toString());
			result.setResult(AppInstallResult.FAIL);
			result.setException("[安装压缩包数据时发生错误:]" + e.toString());
		}
		return result;

	}

}
