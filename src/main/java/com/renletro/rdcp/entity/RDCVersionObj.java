/*
 * Mutable bean for one versioned object record. It holds an id and a version number, a table name
 * with key column and object id, the object name, a status and an action code. It also holds the
 * editing user, edit start, end and last-save times, a note and a system code. It has no logic
 * beyond plain getters and setters.
 */
package com.renletro.rdcp.entity;

import java.util.Date;

public class RDCVersionObj {

    /**
     * Wrapper types (Long, Date, String) stay null until set.
     */
    private Long id;

    private Long version_no;

    private String table_name;

    private String key_col;

    private String obj_id;

    private String obj_name;

    /**
     * status and action are primitives, so an unset value reads as 0 and cannot be told apart from
     * an explicit 0.
     */
    private int status;

    private Long edit_user;

    private Date edit_start_time;

    private Date edit_end_time;

    private Date last_save_time;

    private String note;

    private int action;

    private String sys_code;

    public RDCVersionObj()
    {
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Long getVersion_no()
    {
        return version_no;
    }

    public void setVersion_no(Long version_no)
    {
        this.version_no = version_no;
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

    public String getObj_name()
    {
        return obj_name;
    }

    public void setObj_name(String obj_name)
    {
        this.obj_name = obj_name;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public Long getEdit_user()
    {
        return edit_user;
    }

    public void setEdit_user(Long edit_user)
    {
        this.edit_user = edit_user;
    }

    public Date getEdit_start_time()
    {
        return edit_start_time;
    }

    public void setEdit_start_time(Date edit_start_time)
    {
        this.edit_start_time = edit_start_time;
    }

    public Date getEdit_end_time()
    {
        return edit_end_time;
    }

    public void setEdit_end_time(Date edit_end_time)
    {
        this.edit_end_time = edit_end_time;
    }

    public Date getLast_save_time()
    {
        return last_save_time;
    }

    public void setLast_save_time(Date last_save_time)
    {
        this.last_save_time = last_save_time;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public String getSys_code()
    {
        return sys_code;
    }

    public void setSys_code(String sys_code)
    {
        this.sys_code = sys_code;
    }
}
