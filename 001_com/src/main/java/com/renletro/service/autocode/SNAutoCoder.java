/*
 * Builds serial-number parts (prefix, formatted date and sequence value) for a given type. It
 * keeps control rows from SYS_BI_SNCONTROL in a static per-type cache and draws numbers from a
 * database sequence named after the type. A single instance created at class load makes sure the
 * control table exists, and getSnCode then does the lookup, defaults, formatting and sequence read
 * under a class-level lock. calcSnNumber holds an in-table counter that can reset by day, week,
 * month or year and is persisted through updateSNControl. toFixedLength pads a number with a
 * DecimalFormat pattern.
 */
package com.renletro.service.autocode;

import com.renletro.foundation.dbutil.BeanHandler;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SNAutoCoder
{
    
    /**
     * Created eagerly, so the constructor's table check runs when the class is initialised. Errors
     * there are only logged.
     */
    private static SNAutoCoder coder = new SNAutoCoder();
    
    /**
     * Once a type is cached, its row is not read from the database again for the life of the
     * class. The defaults filled in below stay on the cached object.
     */
    private static Map<String, SysBiSNControl> snMap = new HashMap<String, SysBiSNControl>();
    
    private SNAutoCoder()
    {
        try
        {
            TableInfo info = MetaDataHelper.getTableInfo(null, null, "SYS_BI_SNCONTROL");
            // A null table description from the metadata lookup is taken to mean the table is
            // absent, so the create query runs.
            if (info == null)
            {
                CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_SN_CODE.xml", "Q_CREATE_CONTROL_TABLE",
                            null);
            }
        }
        catch (Exception ex)
        {
            Log.error("加载编码控制表信息失败", ex);
        }
    }

    public void createSNControl(SysBiSNControl sn) throws Exception
    {
        CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_SN_CODE.xml", "Q_CREATE_SNCONTROL",
                    ParamHelper.create(new String[]
                        {"sn"}, new Object[]
                        {sn}));
    }

    public void updateSNControl(Map<String, Object> params) throws Exception
    {
        CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_SN_CODE.xml", "Q_UPDATE_SNCONTROL", params);
    }

    public SysBiSNControl findByType(String type) throws Exception
    {
        return CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_SN_CODE.xml", "Q_FIND_SNCONTROL", ParamHelper
                    .create(new String[]
                        {"sn_type"}, new Object[]
                        {type}), new BeanHandler(SysBiSNControl.class));
    }

    /**
     * Returns null after logging if any step throws, so callers must handle a null result.
     */
    public static synchronized SNCode getSnCode(String type)
    {
        try
        {
            Calendar c = Calendar.getInstance();
            SNCode code = new SNCode();
            
            SysBiSNControl sn = snMap.get(type);
            if (sn == null)
            {
                sn = coder.findByType(type);
                // A null lookup result is cached as well. The next line then throws, and the outer
                // catch turns that into a null return.
                snMap.put(type, sn);
            }
            if (sn.getNewest_date() == null)
            {
                sn.setNewest_date(c.getTime());
            }
            if (StringUtil.isNull(sn.getSn_number_format()))
            {
                // With the "#" default the format length is 1, so the sequence maximum computed
                // below is 9.
                sn.setSn_number_format("#");
            }
            code.setSnCode(StringUtil.isNull(sn.getSn_code()) ? "" : sn.getSn_code());

            if (!StringUtil.isNull(sn.getSn_date_format()))
            {
                // Uppercase Y and D are lowered so that "YYYYMMDD" becomes "yyyyMMdd". In
                // SimpleDateFormat, Y means week year and D means day of year.
                SimpleDateFormat fmt = new SimpleDateFormat(sn.getSn_date_format().replaceAll("Y", "y").replaceAll("D", "d"));
                code.setSnDate(fmt.format(c.getTime()));
            }
            else
            {
                code.setSnDate("");
            }

            // For example, type "jd" gives sequence name KZCZ_JD_SEQ.
            String seqName = new StringBuilder("KZCZ_").append(type.toUpperCase()).append("_SEQ").toString();

            // 序列不存在时按编号格式长度创建
            try
            {
                // The maximum is 10^length − 1. For example, a format "0000" gives 9999. It is
                // passed as a double.
                double maxValue = Math.pow(10, sn.getSn_number_format().length()) - 1;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("seqName", seqName);
                params.put("maxValue", maxValue);
                BeanHandler<SeqCodeInfo> handler = new BeanHandler<SeqCodeInfo>(SeqCodeInfo.class);
                SeqCodeInfo seqCodeInfo = CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_AUTOCODE.xml",
                            "Q_GET_SEQ_FROM_NAME", params, handler);
                // A count of 0 means no sequence with that name was found, so one is created. Any
                // failure in this block is logged, and the method still goes on to read the
                // sequence.
                if (seqCodeInfo.getSeqCount() == 0)
                {
                    CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_AUTOCODE.xml", "Q_CREATE_CODE_SEQ", params);
                }
            }
            catch (Exception ex)
            {
                Log.error("加载序列信息失败", ex);
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("seqName", seqName);
            params.put("type", type);
            BeanHandler<SeqCodeInfo> handler = new BeanHandler<SeqCodeInfo>(SeqCodeInfo.class);
            SeqCodeInfo seqCodeInfo = CommonQueryHelper.executeResQuery("/com/renletro/service/autocode/Q_AUTOCODE.xml",
                        "Q_GET_CODE_SEQ", params, handler);
            // The sequence value is stored as returned, without applying the number format.
            code.setSnNumber(seqCodeInfo.getSeqCode());
            code.setSnType(type);

            return code;
        }
        catch (Exception ex)
        {
            Log.error("生成编码失败", ex);
        }
        return null;
    }

    private static long calcSnNumber(SysBiSNControl sn, Calendar current) throws Exception
    {
        Calendar c = Calendar.getInstance();
        // Requires newest_date to be non-null. It is the date the current counter belongs to.
        c.setTime(sn.getNewest_date());

        Map<String, Object> params = new HashMap<String, Object>();

        Date currDate = current.getTime();
        params.put("newest_date", currDate);

        // Rules are 1 day, 2 week, 3 month and 5 year. Any other value leaves the counter running
        // without a reset.
        switch (sn.getDate_rule())
        {
            case 1: // 按日
                if (c.get(Calendar.YEAR) != current.get(Calendar.YEAR) //
                            || c.get(Calendar.MONTH) != current.get(Calendar.MONTH) //
                            || c.get(Calendar.DAY_OF_MONTH) != current.get(Calendar.DAY_OF_MONTH))
                {
                    sn.setNewest_date(currDate);
                    sn.setSn_number(0L);
                }
                break;
            case 2: // 按周
                // Comparing week-year with week-of-year keeps late-December days that fall in week
                // 1 of the next year in that new week.
                if (c.getWeekYear() != current.getWeekYear() //
                            || c.get(Calendar.WEEK_OF_YEAR) != current.get(Calendar.WEEK_OF_YEAR))
                {
                    sn.setNewest_date(currDate);
                    sn.setSn_number(0L);
                }
                break;
            case 3: // 按月
                if (c.get(Calendar.YEAR) != current.get(Calendar.YEAR) //
                            || c.get(Calendar.MONTH) != current.get(Calendar.MONTH))
                {
                    sn.setNewest_date(currDate);
                    sn.setSn_number(0L);
                }
                break;
            case 5: // 按年
                if (c.get(Calendar.YEAR) != current.get(Calendar.YEAR))
                {
                    sn.setNewest_date(currDate);
                    sn.setSn_number(0L);
                }
                break;
        }

        params.put("sn_type", sn.getSn_type());
        // The database gets counter+1 with the current date before the in-memory value moves. For
        // example, 41 writes and returns 42, and after a reset the method returns 1.
        params.put("sn_number", sn.getSn_number() + 1L);

        coder.updateSNControl(params);
        sn.setSn_number(sn.getSn_number() + 1L);

        return sn.getSn_number();
    }

    private static String toFixedLength(long number, String numberFormat)
    {
        // The pattern decides padding. For example, "0000" turns 7 into "0007", while "#" gives
        // "7".
        String formatted = new DecimalFormat(numberFormat).format(number);
        return formatted;
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println(getSnCode("JD"));
    }
}
