/*
 * Holds one public, static DBHelper reference that other code can read or assign.
 */
package com.renletro.rdcp.helper;

import com.renletro.rdcp.helper.db.DBHelper;

public class RDCPHelper {
	public static DBHelper dbHelper;
}
