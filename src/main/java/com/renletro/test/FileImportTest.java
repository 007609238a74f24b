/*
 * Manual checks for the file-import service. main only prints the source field of each column
 * mapping in one import definition; testImport runs a two-step import in which importFile loads a
 * spreadsheet and confirmImport is called with the returned import id only when the result code is
 * SUCCESS.
 */
package com.renletro.test;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.service.fileimport.FileImportHelper;
import com.renletro.service.fileimport.ImportResult;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;
import com.renletro.service.fileimport.config.ImportMappingConfig;

import java.io.File;
import java.util.List;

public class FileImportTest {
	public static void main(String[] args) throws Exception {
		testExportTemplate();
	}
	public static void testImport(String[] args) throws Exception{
		ImportResult result = importFile();
		// On failure every error message goes to standard error and the import is not confirmed.
		if(result.getCode() != ImportResult.SUCCESS){
			List<String> errors = result.getErrors();
			for(String e : errors){
				System.err.println(e);
			}
			return;
		}
		confirmImport(result.getImportId());
	}
	private static void testExportTemplate() throws Exception{
		ImportMappingConfig.initDefault("/Users/demo/Temp/2012/11");
		ImportMapping mapping = ImportMappingConfig.getDefault().getImportMapping("MANUAL_BASEDATA.xml", "MANUAL_DETAIL");
		for(ColumnMapping c : mapping.getColumnMappings()){
			System.out.println(c.getSrcField());
		}
	}
	private static ImportResult importFile() throws Exception{
		ImportMappingConfig.initDefault("3100_源代码/WebRoot/WEB-INF/imports");
		// The ParamHelper built from two empty arrays supplies no extra parameters.
		return FileImportHelper.importFile(-1L,
				"I_TEST.xml", "test",
				"Import_Test.xls", 1L,
				new File("E:/Import_Test.xls"),
				ParamHelper.create(new String[0], new Object[0]));
	}
	private static void confirmImport(Long importId) throws Exception{
		// Confirms the import that importFile created, identified by its import id.
		FileImportHelper.confirnImport(importId);
	}
}
