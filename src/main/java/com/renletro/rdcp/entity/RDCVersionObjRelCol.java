/*
 * Plain holder pairing a master column name with a slave column name under a relation id. There
 * are only getters and setters.
 */
package com.renletro.rdcp.entity;

public class RDCVersionObjRelCol {

    /**
     * A Long, so it is null until set.
     */
    private Long REL_ID;

    private String MASTER_COL;

    private String SLAVE_COL;

    public RDCVersionObjRelCol()
    {
    }

    public Long getREL_ID()
    {
        return REL_ID;
    }

    public void setREL_ID(Long REL_ID)
    {
        this.REL_ID = REL_ID;
    }

    public String getMASTER_COL()
    {
        return MASTER_COL;
    }

    public void setMASTER_COL(String MASTER_COL)
    {
        this.MASTER_COL = MASTER_COL;
    }

    public String getSLAVE_COL()
    {
        return SLAVE_COL;
    }

    public void setSLAVE_COL(String SLAVE_COL)
    {
        this.SLAVE_COL = SLAVE_COL;
    }

}
