package com.renletro.service.autocode;

public class SeqCodeInfo
{

    private String seqCode;

    private Integer seqCount;

    /**
     * @return the seqCode
     */
    public String getSeqCode()
    {
        return seqCode;
    }

    /**
     * @param seqCode
     *            the seqCode to set
     */
    public void setSeqCode(String seqCode)
    {
        this.seqCode = seqCode;
    }

    /**
     * @return the seqCount
     */
    public Integer getSeqCount()
    {
        return seqCount;
    }

    /**
     * @param seqCount
     *            the seqCount to set
     */
    public void setSeqCount(Integer seqCount)
    {
        this.seqCount = seqCount;
    }

}
