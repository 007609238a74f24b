/*
 * Plain holder describing a master table, a slave table, an id and an integer relation type, with
 * only getters and setters. The accessors keep the upper-case field names, for example
 * getMASTER_TABLE.
 */
package com.renletro.rdcp.entity;

public class RDCVersionObjRel {

    private Long ID;

    private String MASTER_TABLE;

    private String SLAVE_TABLE;

    /**
     * Primitive, so an unset relation type reads as 0.
     */
    private int REL_TYPE;

    public RDCVersionObjRel()
    {
    }

    public Long getID()
    {
        return ID;
    }

    public void setID(Long ID)
    {
        this.ID = ID;
    }

    public String getMASTER_TABLE()
    {
        return MASTER_TABLE;
    }

    public void setMASTER_TABLE(String MASTER_TABLE)
    {
        this.MASTER_TABLE = MASTER_TABLE;
    }

    public String getSLAVE_TABLE()
    {
        return SLAVE_TABLE;
    }

    public void setSLAVE_TABLE(String SLAVE_TABLE)
    {
        this.SLAVE_TABLE = SLAVE_TABLE;
    }

    public int getREL_TYPE()
    {
        return REL_TYPE;
    }

    public void setREL_TYPE(int REL_TYPE)
    {
        this.REL_TYPE = REL_TYPE;
    }
}
