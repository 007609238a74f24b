/*
 * Wraps an HttpServletRequest so its parameters live in an editable map of String arrays,
 * newParams, chosen in the constructor. Every parameter getter, including the typed ones that
 * convert values through StringUtil, reads that map, and the setters and the add, remove and clear
 * methods change it, so later getParameter calls see the edits. The request URI and URL are
 * captured at construction and can be replaced afterwards. getQueryString is rebuilt from the map,
 * and getServletPath falls back to a path set from outside.
 */
package com.renletro.foundation.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 封装servlet对request对象的封装
 */
public class RequestWrapper extends HttpServletRequestWrapper
{
	public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Accepts years 1900-2099, a month with or without a leading zero and a two-digit day; for
	 * example 2020-3-05 matches but 2020-03-5 does not.
	 */
	public static final String DATE_INPUT_PATTERN = "(19[0-9][0-9]|20[0-9][0-9])-([1-9]|0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])";
	
	/**
	 * These fields are not final, but DATETIME_INPUT_FORMAT and DATETIME_INPUT_PATTERN are joined
	 * once at class load, so changing the time pieces later leaves the joined values as they were.
	 */
	public static String TIME_INPUT_FORMAT = "kk:mm:ss";
	
	public static String TIME_INPUT_PATTERN = "(0[0-9]|1[0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])";
	
	public static String DATETIME_INPUT_FORMAT = DATE_INPUT_FORMAT + " " + TIME_INPUT_FORMAT;
	
	public static String DATETIME_INPUT_PATTERN = DATE_INPUT_PATTERN + "\\s" + TIME_INPUT_PATTERN;
	
	private Log log = LogFactory.getLog(this.getClass());
	private Map<String, String[]> newParams = null;

	/**
	 * Returns the request itself when it is already a RequestWrapper, otherwise wraps it
	 */
	public static RequestWrapper build(HttpServletRequest request, boolean replace) {
		// A request that is already a RequestWrapper comes back unchanged and replace is ignored,
		// so its values are not trimmed again.
		return request instanceof RequestWrapper ? (RequestWrapper) request : new RequestWrapper(request, replace);
	}

	/**
	 * while the set contains blank elements, the blank elements will be trimmed when the replace parameter is true
	 */
	public RequestWrapper(HttpServletRequest request, boolean replace)
	{
		super(request);
		// The mutators below write into whichever map is chosen here. With replace false, that is
		// the map of a RequestWrapper underneath, shared, or else a copy of the container's map.
		if (replace)
		{
			newParams = new HashMap();
			Enumeration<String> keys = request.getParameterNames();
			String key;
			String[] vals;
			while (keys.hasMoreElements())
			{
				key = keys.nextElement();
				vals = request.getParameterValues(key);
				// Each value is trimmed by StringUtil.trim and written back into the array that
				// getParameterValues returned, and that same array is then stored.
				for (int i = 0; i < vals.length; i++)
				{
					vals[i] = StringUtil.trim(vals[i]);
				}
				newParams.put(key, vals);
			}
		}
		else
		{
			ServletRequest inner = request;
			while (inner instanceof ServletRequestWrapper && !(inner instanceof RequestWrapper))
			{
				inner = ((ServletRequestWrapper) inner).getRequest();
			}
			// The Servlet API specifies its parameter map as immutable, so it is copied into a
			// HashMap to let put and remove work.
			newParams = inner instanceof RequestWrapper ? request.getParameterMap()
					: new HashMap(request.getParameterMap());
		}
        
        // Java runs the null initializers of requestUri and requestUrl right after super(request)
        // and before this body, so these values are kept even though the fields are declared
        // further down.
        requestUri = super.getRequestURI();
        requestUrl = super.getRequestURL();
	}

	

	/**
	 * Appends value after the existing values by copying them into an array one longer, or stores
	 * a one-element array when the name is absent. Example: [a] plus b gives [a, b].
	 */
	public void addParameter(String name, String value)
	{
		String[] params = getParameterValues(name);
		if (params == null)
		{
			setParameter(name,value);
		}
		else
		{
			String[] newParams = new String[params.length + 1];
			System.arraycopy(params, 0, newParams, 0, params.length);
			newParams[params.length] = value;
			setParameter(name, newParams);
		}
	}

	/**
	 * 改变request中参数
	 */
	public void setParameter(String name, String[] values)
	{
		// The array is stored without copying, so later changes the caller makes to it show
		// through getParameterValues.
		newParams.put(name, values);
	}
	/**
	 * 改变request中参数
	 */
	public void setParameter(String name, String value)
	{
		newParams.put(name, new String[]{value});
	}
	
	/**
	 * 移除一个参数
	 */
	public String[] removeParameter(String name)
	{
		// Returns the removed array, or null when the name was absent.
		return newParams.remove(name);
	}
	
	/**
	 * 移除所有参数
	 */
	public void clearParameters()
	{
		newParams.clear();
	}
	
	/**
	 * 转换成set对象后的参数map
	 */
	public Map<String, Set<String>> getParameterSetMap()
	{
	    Map<String, Set<String>> tmp = new HashMap();
	    Set<java.util.Map.Entry<String, String[]>> entrys = newParams.entrySet();
	    for (java.util.Map.Entry<String, String[]> entry : entrys)
        {
	        // Duplicate values collapse and a null array becomes an empty set; for example [1, 1,
	        // 2] gives {1, 2}.
	        tmp.put(entry.getKey(), entry.getValue() == null ? new HashSet() : new HashSet(Arrays.asList(entry.getValue())));
        }
	    return tmp;
	}

	/**
	 * 返回参数的Map
	 */
	public Map<String, String[]> getParameterMap()
	{
		// The live map is returned, so changes made through it act on this wrapper directly.
		return newParams;
	}
	/**
	 * 返回包含参数的枚举
	 */
	public Enumeration<String> getParameterNames()
	{
		// Names are copied into a Vector, so the enumeration is unaffected by parameters added or
		// removed afterwards.
		Vector<String> l = new Vector(newParams.keySet());
		return l.elements();
	}
	/**
	 * 返回一参数的值列表
	 */
	public String[] getParameterValues(String name)
	{
		return newParams.get(name);
	}
	/**
	 * 按参数名取其串型值
	 */
	public String getParameter(String name)
	{
		String[] vals = newParams.get(name);
		// A missing name and an empty array both give null; otherwise only the first value is
		// returned.
		return (vals == null || vals.length == 0) ? null : vals[0];
	}
	/**
	 * 按参数名取其整型值
	 */
	public Integer getIntParameter(String name)
	{
		String strParam = this.getParameter(name);
		// A missing parameter reaches StringUtil.getInt as null, and the result for missing or
		// unparsable text is whatever that method returns. The other single-value typed getters
		// follow the same path with their own StringUtil call.
		return StringUtil.getInt(strParam);
	}
	
	/**
	 * 按参数名取其浮点型值
	 * 
	 */
	public Float getFloatParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getFloat(strParam);
	}
	
	/**
	 * 按参数名取其双精度型值
	 * 
	 */
	public Double getDoubleParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getDouble(strParam);
	}
	
	/**
	 * 按参数名取其长型值
	 * 
	 */
	public Long getLongParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getLong(strParam);
	}
	
	/**
	 * 按参数名取其布尔型值
	 * 
	 */
	public Boolean getBoolParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getBoolean(strParam);
	}
	
	/**
	 * 按参数名取得其日期值
	 * 
	 */
	public Date getDateParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getDate(strParam, DATE_INPUT_FORMAT);
	}
	
	/**
	 * 按参数名取得其日期值
	 * 
	 */
	public Date getDateTimeParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getDate(strParam, DATETIME_INPUT_FORMAT);
	}
	
	/**
	 * 按参数名取得其日期值
	 * 
	 */
	public Date getTimeParameter(String name)
	{
		String strParam = this.getParameter(name);
		return StringUtil.getDate(strParam, TIME_INPUT_FORMAT);
	}
	
	/**
	 * 按参数名取得整型数组值
	 * 
	 */
	public Integer[] getIntParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		// Without the parameter the result is an empty array, not null; otherwise each element is
		// converted on its own through StringUtil.getInt.
		Integer[] intParams = new Integer[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getInt(strParams[i]);
		}
		return intParams;
	}
	
	/**
	 * 按参数名取得浮点型数组值
	 * 
	 */
	public Float[] getFloatParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Float[] intParams = new Float[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getFloat(strParams[i]);
		}
		return intParams;
	}
	
	/**
	 * 按参数名取得双精度数组值
	 * 
	 */
	public Double[] getDoubleParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Double[] intParams = new Double[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getDouble(strParams[i]);
		}
		return intParams;
	}
	
	/**
	 * 按参数名取得长型数组值
	 * 
	 */
	public Long[] getLongParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Long[] intParams = new Long[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getLong(strParams[i]);
		}
		return intParams;
	}
		
	/**
	 * 按参数名取得布尔型数组值
	 * 
	 */
	public Boolean[] getBoolParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Boolean[] intParams = new Boolean[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getBoolean(strParams[i]);
		}
		return intParams;
	}
	
	/**
	 * 按参数名取得日期型数组值
	 * 
	 */
	public Date[] getDateParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Date[] intParams = new Date[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getDate(strParams[i], DATE_INPUT_FORMAT);
		}
		return intParams;
	}
	
	/**
	 * 按参数名取得日期型数组值
	 * 
	 */
	public Date[] getDateTimeParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Date[] intParams = new Date[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getDate(strParams[i], DATETIME_INPUT_FORMAT);
		}
		return intParams;
	}
	
	/**
	 * 按参数名取得日期型数组值
	 * 
	 */
	public Date[] getTimeParameterValues(String name)
	{
		String[] strParams = this.getParameterValues(name);
		Date[] intParams = new Date[strParams == null ? 0 : strParams.length];
		for (int i = 0;i<intParams.length;i++)
		{
			intParams[i] = StringUtil.getDate(strParams[i], TIME_INPUT_FORMAT);
		}
		return intParams;
	}
	
	
	////////////////////修改uri、url////////////////

    private String requestUri = null;
    private StringBuffer requestUrl = null;
    
    /**
     * 设置请求URI
     * 
     */
    public void setRequestUri(String uri) {
        this.requestUri = uri;
    }
    
    /**
     * 设置请求URL
     * 
     */
    public void setRequestUrl(String url) {
        // The buffer is cleared and refilled in place rather than replaced, so a StringBuffer
        // already returned by getRequestURL shows the new URL too.
        requestUrl.delete(0, requestUrl.length());
        this.requestUrl.append(url);
    }
    
    /**
     * 得到当前请求的URI地址
     * @return  string;
     */
    @Override
    public String  getRequestURI(){
        return this.requestUri;
    }
    
    
    /**
     * 得到当前请求的URL
     * @return  StringBuffer  
     */
    @Override
    public StringBuffer getRequestURL(){
        return this.requestUrl; 
    }
    
    /**
     * 得到浏览器向servlet提交的查询字符串
     * 
     * @return String
     */
    @Override
    public String getQueryString()
    {
        String paramStr = null;
        // Built from the current map in HashMap order, not from the query the client sent.
        // Example: x=["1","2"] gives "x=1&x=2"; with no parameters it gives null.
        for(String key : this.newParams.keySet())
        {
            Object obj = this.newParams.get(key);
            if (obj instanceof String) 
            {
                if (paramStr != null)
                {
                    paramStr += "&";
                }
                paramStr = (paramStr == null ? "" : paramStr) + encodeQueryPart(key) + "=" +  encodeQueryPart((String) obj);
            }
            else if (obj instanceof String[]) 
            {
                for(String v : (String[])obj)
                {
                    if (paramStr != null)
                    {
                        paramStr += "&";
                    }
                    paramStr = (paramStr == null ? "" : paramStr) + encodeQueryPart(key) + "=" +  encodeQueryPart(v);
                }
            }
                
        }
        return paramStr;
    }

    private String encodeQueryPart(String s)
    {
        if (s == null)
        {
            return null;
        }
        // Uses the request's character encoding, or UTF-8 when none is set, and URLEncoder turns a
        // space into +. An encoding name that Java does not support becomes an
        // IllegalStateException.
        String enc = getCharacterEncoding();
        try
        {
            return URLEncoder.encode(s, enc == null ? "UTF-8" : enc);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * 原servletPath为空时使用的servlet路径
     */
    private String dsServletPath = "";
    public void setServletPath(String path) {
        dsServletPath = path;
    }
    
    @Override
    public String getServletPath()
    {
        String superUrl = super.getServletPath();
        System.out.println("Struct跳转地址:" +  superUrl + ";DatasourceFilter跳转地址:" + dsServletPath + ";是否使用原路径:" + (!StringUtil.isNull(superUrl)));
        // The container's servlet path is used unless StringUtil.isNull reports it null; only then
        // is the path from setServletPath returned, which is empty by default. Every call also
        // prints both paths to standard output.
        if (StringUtil.isNull(superUrl)) {
        	return dsServletPath;
        }
        return superUrl;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Clears whichever map the constructor chose, which with replace false may be the map an
        // inner RequestWrapper also reads.
        this.newParams.clear();
    }
}
