/*
 * Generates source files from FreeMarker templates: getTemplates reads template entries from an
 * ini file, getRoot builds a fixed data model, and main renders each template into its target
 * folder. Both the output file name and its content are rendered against the same model, so a name
 * entry can hold template expressions.
 */
package com.renletro.test;

import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeGenerator {
	/**
	 * One template entry: template path, output file name pattern, overwrite flag and target
	 * folder.
	 */
	static class FileInfo{
		private String templateFile;
		private String fileName;
		private boolean replaceOnExists;
		private String folder;
	}
	/**
	 * Loaded once when the class initializes, before main runs.
	 */
	static ResourceConfig config = ResourceConfig.getConfig(new File("E:/gen.ini"));
	public static void main(String[] args) throws Exception {
		Map root = getRoot();
		FileInfo[] templates = getTemplates(); 
		
		for(FileInfo f : templates){
			File dist = new File(f.folder, FreeMarkerUtil.process(f.fileName, root));
			// An existing file is kept unless the entry's overwrite flag is true.
			if(dist.exists() && dist.isFile() && !f.replaceOnExists){
				continue;
			}
			FreeMarkerUtil.processWithFile(f.templateFile, root, new FileWriter(dist));
		}
	}
	
	static Map getRoot(){
		Map root = new HashMap();
		root.put("OBJECT_NAME", "USER");
		List<String> fields = new ArrayList<String>();
		fields.add("FIELD1");
		fields.add("FIELD2");
		fields.add("FIELD3");
		root.put("FIELDS", fields);
		return root;
	}
	static FileInfo[] getTemplates(){
		String[] configs = config.getStringGroupConfig("files");
		FileInfo[] infos = new FileInfo[configs.length];
		for(int i=0;i<infos.length;i++){
			infos[i] = new FileInfo();
			// Each entry is four space-separated tokens in the order template, file name, flag,
			// folder, e.g. "a.ftl ${OBJECT_NAME}Dao.java true out", which with OBJECT_NAME set to
			// USER writes out/USERDao.java; any flag other than true, ignoring case, keeps
			// existing files.
			String[] cfg = configs[i].split(" ");
			infos[i].templateFile = cfg[0];
			infos[i].fileName = cfg[1];
			infos[i].replaceOnExists = "true".equalsIgnoreCase(cfg[2]);
			infos[i].folder = cfg[3];
		}
		return infos;
	}
	
}
