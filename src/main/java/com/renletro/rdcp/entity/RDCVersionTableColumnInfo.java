/*
 * Extends the library column metadata with one date flag, which is read through getIsDate and
 * written through setDate.
 */
package com.renletro.rdcp.entity;

import com.renletro.foundation.dbutil.meta.ColumnInfo;

public class RDCVersionTableColumnInfo extends ColumnInfo {

    private boolean isDate;

    public RDCVersionTableColumnInfo()
    {
        super();
    }

    public boolean getIsDate()
    {
        return isDate;
    }

    public void setDate(boolean isDate)
    {
        this.isDate = isDate;
    }
}
