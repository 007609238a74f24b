/*
 * Copies an Excel template to a working file when that file is missing, then opens the ODBC data
 * source named ExcelDS_GF through the JDK's ODBC bridge DataSource. It creates a two-column table,
 * inserts 10000 rows and renames the workbook to a timestamped name.
 */
package com.renletro.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import sun.jdbc.odbc.ee.DataSource;

public class ODBCTest {

	public static void main(String[] args) throws Exception {
		File template = new File("D:/DS_Template.xlsx");
		File f = new File("D:/DS.xlsx");
		if (!f.exists()) {
			
		InputStream in = new FileInputStream(template);
		OutputStream out = new FileOutputStream(f);
		byte[] buf = new byte[1024];
		int length = 0;
		// read returns -1 at end of stream, so the > 0 test ends the copy, and only the bytes read
		// in each pass are written.
		while ((length = in.read(buf)) > 0) {
			out.write(buf,0,length);
		}
		out.close();
		in.close();
		}
		DataSource ds = new DataSource();
		ds.setDatabaseName("ExcelDS_GF");
		  Connection con = ds.getConnection();
		  PreparedStatement ps = con.prepareStatement("create table 报表(列1 varchar(20),列2 varchar(100))");
		  ps.executeUpdate();
		  ps.close();
		  ps = con.prepareStatement("INSERT INTO 报表(列1,列2) values(?,?)");
		  // One prepared statement is reused with both parameters rebound per row, giving a0/b0
		  // through a9999/b9999.
		  for (int i = 0; i < 10000; i++) {
			  ps.setString(1,"a" + i);
			  ps.setString(2,"b" + i);
			  ps.executeUpdate();
			  System.out.println(i);
		  }
		  con.close();
		  
		  // A millisecond timestamp gives each run's result its own name; once D:/DS.xlsx is
		  // renamed away, the next run copies the template again.
		  f.renameTo(new File("D:/" + System.currentTimeMillis() + ".xlsx"));
	}

}
