/*
 * Parses a PDM XML file with SAX into a PDM object. parse creates an empty PDM and hands it to a
 * PDMHandler, which fills it in place while the parser streams events; parse then returns that
 * same object. main is a console entry that runs parse on a fixed path and discards the result.
 */
package com.renletro.rdcp.dbdesign;

import com.renletro.rdcp.dbdesign.entity.PDM;
import com.renletro.rdcp.dbdesign.parseHandler.PDMHandler;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PdmParser {
	private static Log log=LogFactory.getLog(PdmParser.class);
	
	public static PDM parse(File pdmfile) throws Exception{
		PDM pdm=new PDM();
		SAXParserFactory fac=SAXParserFactory.newInstance();
		//禁止加载外部实体和外部DTD
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser=fac.newSAXParser();
		PDMHandler handler=new PDMHandler(pdm);
		parser.parse(pdmfile, handler);
		return pdm;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("This is the pdm parse engine!");
		parse(new File("D:\\test.pdm"));

	}

}
