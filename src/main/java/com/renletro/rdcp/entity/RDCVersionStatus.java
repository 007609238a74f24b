/*
 * Holds one change: a table name, key column, object id, version number, action code and a list of
 * parameters. It also defines the constants CREATE = 1, UPDATE = 2 and DELETE = 3. There is no
 * logic beyond getters and setters.
 */
package com.renletro.rdcp.entity;

import java.util.ArrayList;
import java.util.List;

public class RDCVersionStatus {

    public static final int UPDATE = 2; // 更新

    public static final int CREATE = 1; // 插入

    public static final int DELETE = 3; // 删除

    private String table_name;

    private String key_col;

    private String obj_id;

    /**
     * Defaults to 0, which matches none of the three constants above.
     */
    private int action;

    private int version_no;

    /**
     * Starts as an empty list. getParams returns this same list, so callers add to it directly.
     * setParams replaces it outright and may leave it null.
     */
    private List<Object> params = new ArrayList<Object>();

    public RDCVersionStatus()
    {
    }

    public String getTable_name()
    {
        return table_name;
    }

    public void setTable_name(String table_name)
    {
        this.table_name = table_name;
    }

    public String getKey_col()
    {
        return key_col;
    }

    public void setKey_col(String key_col)
    {
        this.key_col = key_col;
    }

    public String getObj_id()
    {
        return obj_id;
    }

    public void setObj_id(String obj_id)
    {
        this.obj_id = obj_id;
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public int getVersion_no()
    {
        return version_no;
    }

    public void setVersion_no(int version_no)
    {
        this.version_no = version_no;
    }

    public List<Object> getParams()
    {
        return params;
    }

    public void setParams(List<Object> params)
    {
        this.params = params;
    }

}
