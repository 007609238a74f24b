/*
 * Turns the SAX event stream of a PDM model into model, diagram, table, column and key objects.
 * startElement pushes the tag, sets parse_status for container tags and creates the current
 * object. characters routes a:Name, a:Code and column property text to whichever object
 * parse_status names. endElement pops the tag and sets LOCK so that text after a container closes
 * is ignored. Key and primary-key references are resolved only against columns and keys of the
 * current table that have already been read, and a reference that matches nothing adds nothing.
 */
package com.renletro.rdcp.dbdesign.parseHandler;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.dbdesign.entity.PDM;
import com.renletro.rdcp.dbdesign.entity.PDMColumn;
import com.renletro.rdcp.dbdesign.entity.PDMKey;
import com.renletro.rdcp.dbdesign.entity.PDMPhysicalDiagram;
import com.renletro.rdcp.dbdesign.entity.PDMTable;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a PDM from SAX events. parse_status records which object the next a:Name or a:Code text
 * belongs to, and the stack holds open element names so characters() can see the enclosing tag.
 */
public class PDMHandler extends DefaultHandler{
	private PDM pdm;
	private Stack<String> stack=new Stack<String>();
	/**
	 * Holds the text of the current element and is cleared on every start and end tag.
	 */
	private StringBuilder text=new StringBuilder();
	private PDMPhysicalDiagram currPDMPhysicalDiagram=null;
	private PDMTable currTable=null;
	private PDMColumn currPDMColumn=null;
	
	/**
	 * The status names the owner of the next text. LOCK matches no branch in characters, so text
	 * is dropped until a new container starts.
	 */
	private int parse_status = 0;//解析状态
	private final int PDM_INIT = 0;
	private final int LOCK = -1;
	private final int DBMS = 1;
	private final int PHYSICALDIAGRAMS = 2;
	private final int TABLE =3;
	private final int COLUMN =4;
	private final int KEY =5;
	private final int PRIMARYKEY =6;
	
	public PDMHandler(PDM pdm) {
		this.pdm=pdm;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		stack.push(qName);
		text.setLength(0);
		if(qName == "o:Model"){
			parse_status=PDM_INIT;
			// The model id is taken from the element's first attribute.
			pdm.setId(attributes.getValue(0));
		}else if(qName == "c:DBMS"){
			parse_status=DBMS;
		}else if(qName == "o:PhysicalDiagram"){
			parse_status=PHYSICALDIAGRAMS;
			PDMPhysicalDiagram temp=new PDMPhysicalDiagram();
			temp.setId(attributes.getValue(0));
			currPDMPhysicalDiagram=temp;
			pdm.setPhysicalDiagrams(temp);
		}else if(qName == "o:Table" && "Id".equals(attributes.getQName(0))){
			//只处理第一个属性为Id的表定义元素
			parse_status=TABLE;
			PDMTable temp=new PDMTable();
			temp.setId(attributes.getValue(0));
			currTable=temp;
			pdm.setTables(temp);
			
		}else if(qName == "o:Column"){
			// Inside c:Keys an o:Column is a reference: its first attribute is matched against the
			// ids of the current table's columns, and the match is added to the most recent key.
			if(parse_status==KEY){
				//此下为key和column的关联
				String refColumnId=attributes.getValue(0);
				List<PDMKey> keys=currTable.getKeys();
				PDMKey key=keys.get(keys.size()-1);
				List<PDMColumn> columns=currTable.getColumns();
				for(PDMColumn column:columns){
					if(column.getId().equals(refColumnId)){
						key.setColumns(column);
						break;
					}
				}
			}else if("Id".equals(attributes.getQName(0))){
				// An o:Column outside c:Keys whose first attribute is Id defines a new column
				// owned by currTable; other o:Column elements are ignored.
				parse_status=COLUMN;
				PDMColumn temp=new PDMColumn();
				temp.setId(attributes.getValue(0));
				temp.setTable(currTable);
				currPDMColumn=temp;
				currTable.setColumns(temp);
			}
			
		}else if(qName == "c:Keys"){
			// Each c:Keys adds one PDMKey, and each further o:Key in it adds another. The last key
			// in the list is the one that later o:Key,
			// a:Name, a:Code and o:Column events fill in.
			parse_status=KEY;
			PDMKey temp=new PDMKey();
			currTable.setKeys(temp);
			
		}else if(qName == "o:Key"){
			if(parse_status==KEY){
				List<PDMKey> keys=currTable.getKeys();
				PDMKey key=keys.get(keys.size()-1);
				// A null id marks the key just created by c:Keys as still unfilled, so it is
				// reused instead of leaving an empty key in the list.
				if(key.getId()!=null){
					key=new PDMKey();
					currTable.setKeys(key);
				}
				key.setId(attributes.getValue(0));
			}else if(parse_status==PRIMARYKEY){
				//此下为key和primarykey的关联
				String refKeyId=attributes.getValue(0);
				// Under c:PrimaryKey the first attribute of o:Key is a key id. The matching key
				// becomes the table's primary key, and each of its columns gets key_flag 0.
				List<PDMKey> keys=currTable.getKeys();
				for(PDMKey key:keys){
					if(key.getId().equals(refKeyId)){
						currTable.setPrimaryKey(key);
						List<PDMColumn> columns = key.getColumns();
						for(PDMColumn column : columns){
							column.setKey_flag(0);
						}
						break;
					}
				}
			}
		}else if(qName == "c:PrimaryKey"){
			parse_status=PRIMARYKEY;
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		stack.pop();
		text.setLength(0);
		// Closing any container sets LOCK, so an a:Name that follows </o:Table> before the next
		// o:Column is not written onto the table.
		if(	qName == "o:Model" ||
			qName == "c:DBMS"  || 
			qName == "o:PhysicalDiagram" || 
			qName == "o:Table" || 
			qName == "c:Keys"  ||
			qName == "c:PrimaryKey"  )
			parse_status=LOCK;
		// An o:Column closing inside c:Keys keeps the KEY status, because it is a reference and
		// later o:Column or o:Key elements in the same c:Keys still need that status.
		if(qName == "o:Column"){
			if(parse_status!=KEY){
				parse_status=LOCK;
			}
		}
	}



	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several calls. Because text accumulates until the
		// next tag, each call sets the field again with the longer value. For example, "ORDER"
		// arriving as "ORD" then "ER" sets the name to "ORD" and then "ORDER".
		text.append(ch, start, length);
		String value=text.toString();
		if(StringUtil.isNull(value)) return;
		String curr=stack.peek();
		if(curr.equals("a:Name")){
			System.out.println("Name标签内容为:"+value);
			if(parse_status==PDM_INIT)
				pdm.setName(value);
			else if(parse_status==DBMS)
				pdm.setDBMSName(value);
			else if(parse_status==PHYSICALDIAGRAMS)
				currPDMPhysicalDiagram.setName(value);
			else if(parse_status==TABLE)
				currTable.setName(value);
			else if(parse_status==COLUMN)
				currPDMColumn.setName(value);
			else if(parse_status==KEY)
			{
				List<PDMKey> keys=currTable.getKeys();
				PDMKey key=keys.get(keys.size()-1);
				key.setName(value);
			}
		}else if(curr.equals("a:Code")){
			System.out.println("Code标签内容为:"+value);
			if(parse_status==PDM_INIT)
				pdm.setCode(value);
			else if(parse_status==DBMS)
				pdm.setDBMSCode(value);
			else if(parse_status==PHYSICALDIAGRAMS)
				currPDMPhysicalDiagram.setCode(value);
			else if(parse_status==TABLE)
				currTable.setCode(value);
			else if(parse_status==COLUMN)
				currPDMColumn.setCode(value);
			else if(parse_status==KEY)
			{
				List<PDMKey> keys=currTable.getKeys();
				PDMKey key=keys.get(keys.size()-1);
				key.setCode(value);
			}
		}else if(curr.equals("a:DataType")){
			System.out.println("Code标签内容为:"+value);
			if(parse_status==COLUMN)
				currPDMColumn.setDataType(value);
		}else if(curr.equals("a:Length")){
			System.out.println("Code标签内容为:"+value);
			if(parse_status==COLUMN)
				currPDMColumn.setLength(value);
		}else if(curr.equals("a:Precision")){
			System.out.println("Code标签内容为:"+value);
			if(parse_status==COLUMN)
				currPDMColumn.setPrecision(value);
		}else if(curr.equals("a:DefaultValue")){
			System.out.println("Code标签内容为:"+value);
			if(parse_status==COLUMN)
				currPDMColumn.setDefaultValue(value);
		}else if(curr.equals("a:Comment")){
			System.out.println("Code标签内容为:"+value);
			if(parse_status==COLUMN)
				currPDMColumn.setComment(value);
		}else if(curr.equals("a:Mandatory")){
			// Only an a:Mandatory of exactly "1" changes the column, setting null_flag 0; any
			// other value leaves null_flag as the column already holds it.
			if(value.equals("1")){
				if(parse_status==COLUMN)
					currPDMColumn.setNull_flag(0);
			}
		}

	}

	
}
