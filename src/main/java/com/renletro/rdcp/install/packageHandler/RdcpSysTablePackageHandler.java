/*
 * Packages schema metadata for the platform's own tables into 平台系统表信息.bin. The table names come
 * from the classpath resource RdcSysTable.xml, parsed with SAX by TableInfoHandler, which collects
 * the text of each table element. RdcSysTableParser then looks up each name, upper-cased, through
 * MetaDataHelper on a connection from DBManager. packageApp writes the resulting TableInfo list as
 * one object, and the detail item binds the file to RdcpSysTableInstallHandler.
 */
package com.renletro.rdcp.install.packageHandler;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.rdcp.install.AbstractPackageHandler;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.entry.DetailListItemContent;
import com.renletro.rdcp.install.installHandler.RdcpSysTableInstallHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RdcpSysTablePackageHandler extends AbstractPackageHandler {

	public String getHandlerName(){
		return "平台系统表";
	}
	
	public List<DetailListItemContent> packageApp(PackageContext zip ,Map params) {
		zip.setToPackage("平台系统表信息" + ".bin");
		try{
			List<TableInfo> tables = new RdcSysTableParser().parse();
			zip.write(tables);
		}catch(Exception e){
			result.setException("[平台系统表打包时出错:]" + e.toString());
		}
		zip.flush();
		List<DetailListItemContent> contents = new ArrayList<DetailListItemContent>();
		DetailListItemContent content = new DetailListItemContent();
		content.addRef_file("平台系统表信息" + ".bin");
		content.putInstallHandlerInfo(new RdcpSysTableInstallHandler());
		contents.add(content);
		return contents;
	}
	
	private class RdcSysTableParser{
		
		private Log log = LogFactory.getLog(RdcSysTableParser.class);
		
		public List<TableInfo> parse() throws Exception{
			TableInfoHandler handler = new TableInfoHandler();
			SAXParserFactory.newInstance().newSAXParser().parse(RdcpSysTablePackageHandler.class.getResourceAsStream("/com/renletro/rdcp/install/packageHandler/RdcSysTable.xml"), handler);
			List<TableInfo> tableInfos = new ArrayList<TableInfo>();
			for(String name : handler.getTableNames()){
				// Names are upper-cased before the metadata lookup, so a table element holding
				// sys_user is looked up as SYS_USER. One TableInfo is added per collected name, in
				// document order.
				TableInfo info = MetaDataHelper.getTableInfo(DBManager.getConnection(), null,null, name.toUpperCase());
				tableInfos.add(info);
			}
			
			return tableInfos;
		}
	}
	
	private class TableInfoHandler extends DefaultHandler{
		
		private List<String> tableNames;
		/**
		 * True only while the parser is in a table element's own text. Starting any other element,
		 * or ending any element, clears it.
		 */
		private boolean isRead = false;
		
		public TableInfoHandler(){
			tableNames = new ArrayList<String>();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(qName.equals("table")){
				isRead = true;
			}else{
				isRead = false;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// 元素结束后不再读取文本，避免把元素间的空白当作表名
			isRead = false;
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(isRead){
				// Each characters callback made while isRead is set adds one entry.
				tableNames.add(new String(ch,start,length));
			}	
		}
		
		public List<String> getTableNames(){
			return tableNames;
		}
	}
	
}
