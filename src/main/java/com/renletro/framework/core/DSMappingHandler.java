package com.renletro.framework.core;

import com.renletro.foundation.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DSMappingHandler extends DefaultHandler {
	private DataSourceMapping dsm = null;

	private String tmpContent = null;

	private Map<String,DataSourceMapping> cache=null;
	

	public DSMappingHandler(Map<String, DataSourceMapping> cache) {
		this.cache = cache;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing on every start tag keeps text that a parent holds before a child from leaking
		// into the child.
		tmpContent = null;
		if ("ds".equalsIgnoreCase(qName)) {
			dsm = new DataSourceMapping();
			dsm.setCode(attributes.getValue("name"));
			dsm.setType(attributes.getValue("type"));
			dsm.setNote(attributes.getValue("note"));
			String func = attributes.getValue("func");
			if (!StringUtil.isNull(func)) {
				// Entries that are blank or that StringUtil.getLong turns into null are dropped;
				// for example, "12,,34" gives {12, 34}.
				String[] funcs = func.trim().split(",");
				List<Long> funcIdList=new ArrayList<Long>();
				for (int i = 0; i < funcs.length; i++) {
					if(StringUtil.isNull(funcs[i])){
						continue;
					}
					Long l=StringUtil.getLong(funcs[i]);
					if(l!=null){
						funcIdList.add(l);
					}
				}			
				long[] funcIds=new long[funcIdList.size()];
				for(int i=0;i<funcIds.length;i++){
					funcIds[i]=funcIdList.get(i);
				}				
				dsm.setFuncIds(funcIds);
			}		
			
			// The mapping is stored before its children are parsed, so the url and file values set
			// later update the entry already in the map; a repeated name replaces the earlier
			// entry.
			cache.put(dsm.getCode(), dsm);
		} else if ("url".equalsIgnoreCase(qName)) {
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Elements before the first ds are ignored; dsm is never reset, so url or file elements
		// after a closing ds still update the last mapping.
		if (dsm == null) {
			return;
		}		
		
		// An element with no text sets an empty string rather than null.
		tmpContent = tmpContent == null ? "" : tmpContent.trim();
		if ("url".equalsIgnoreCase(qName)) {
			dsm.setSource(tmpContent);			
		}else if("file".equalsIgnoreCase(qName)){
			dsm.setFile(tmpContent);
		}
		tmpContent = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String str = new String(ch, start, length);
		if (!StringUtil.isNull(str)) {
			// the parser may deliver one text node in several chunks (e.g. around entities)
			tmpContent = tmpContent == null ? str : tmpContent + str;
		}
	}
}
