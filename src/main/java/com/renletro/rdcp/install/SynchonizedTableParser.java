/*
 * Reads the bundled synctables.xml from the class path with a SAX parser and turns it into a
 * SyncConfiguration, which holds a list of table maps and the break flag. The handler tracks
 * element nesting on a stack. A table start tag creates a map; param and break text is stored
 * while that element is on top of the stack; and the table end tag adds the map to the list. Each
 * table map holds name, code, optionally handler, and param, which maps parameter names to their
 * text.
 */
package com.renletro.rdcp.install;

import com.renletro.foundation.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SynchonizedTableParser {
	private static Log log = LogFactory.getLog(SynchonizedTableParser.class);
	
	/**
	 * isSynchTable decides whether each table map also carries the handler class name.
	 */
	public static SyncConfiguration parse(boolean isSynchTable) throws Exception{
		SynchTableHandler handler=new SynchTableHandler(isSynchTable);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		SAXParser parser = factory.newSAXParser();
		
		// Every call builds a new handler and parser, so each call rereads the file and returns
		// new maps.
		parser.parse(SynchonizedTableParser.class.getResourceAsStream("/com/renletro/rdcp/install/synctables.xml"),handler);
		
		SyncConfiguration configuration=new SyncConfiguration();
		configuration.setBreak(handler.isBreak);
		configuration.setTables(handler.getTables());
		
		return configuration;
	}
	
	private static class SynchTableHandler extends DefaultHandler {
		private boolean isSynchTable;
		
		private String tablename;
		
		private String paramname;
		
		private Map<String,Object> currTable=null;
		
		private boolean isBreak;
		
		/**
		 * Names of the open elements, innermost on top; characters uses it to tell which element
		 * the text belongs to.
		 */
		private Stack<String> stack=new Stack<String>();
		
		private List<Map<String,Object>> tables=new ArrayList<Map<String,Object>>();
		
		public SynchTableHandler(boolean isSynchTable){
			this.isSynchTable=isSynchTable;
		}
		
		public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException {
			stack.push(qName);
			
			if(qName.equals("table")){
				Map<String,Object> table=new HashMap<String,Object>();
				// Attributes are read by position, not by name, so the XML must list name, code
				// and then handler in that order.
				table.put("name", attributes.getValue(0));
				table.put("code", attributes.getValue(1));
				
				if(isSynchTable)
					table.put("handler", attributes.getValue(2));
				// Each table gets its own empty param map, which later param elements inside it
				// fill.
				table.put("param", new HashMap<String,String>());
				
				tablename=attributes.getValue(0);
				currTable=table;
			}else if(qName.equals("param")){
				// The param name is the first attribute, and it is kept until that element's text
				// arrives in characters.
				paramname=attributes.getValue(0);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			stack.pop();
			
			if(qName.equals("table")){
				// The map is added only when the table element closes, so the params inside it are
				// already in place.
				tables.add(currTable);
			}
		}
		
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String value=new String(ch,start,length);
			
			// Text that StringUtil.isNull rejects is skipped, so it never overwrites a stored
			// value.
			if(StringUtil.isNull(value))
				return;
			
			String curr=stack.peek();
			if(curr.equals("param")){
				Map<String,String> param=(Map<String,String>)currTable.get("param");
				param.put(paramname, value);
				currTable.put("param", param);
			}else if(curr.equals("break")){
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text sets false.
				isBreak=Boolean.parseBoolean(value);
			}
		}
		
		public List<Map<String,Object>> getTables(){
			return tables;
		}
		
		public boolean isBreak(){
			return this.isBreak;
		}
	}
	
	/**
	 * Result holder handed to SyncTableHelper; tables is the handler's own list, not a copy.
	 */
	public static class SyncConfiguration{
		private boolean isBreak;
		
		private List<Map<String,Object>> tables;

		public boolean isBreak() {
			return isBreak;
		}

		public void setBreak(boolean isBreak) {
			this.isBreak = isBreak;
		}

		public List<Map<String, Object>> getTables() {
			return tables;
		}

		public void setTables(List<Map<String, Object>> tables) {
			this.tables = tables;
		}
		
	}
}
