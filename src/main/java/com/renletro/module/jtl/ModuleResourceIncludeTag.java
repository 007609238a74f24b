/*
 * JSP tag that includes a resource when the tag closes. A module URL whose resource type is known
 * is turned into a file location and then into a path relative to the web application root.
 * Anything else is included exactly as given. Include failures are logged rather than propagated,
 * so the page keeps rendering.
 */
package com.renletro.module.jtl;

import com.renletro.framework.core.Log;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.res.ResourceTypeFactory;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 资源导入 标签处理类
 *
 */
public class ModuleResourceIncludeTag extends TagSupport
{
    /**
     * A null or empty value makes doEndTag include nothing.
     */
    private String resource = "";
    //    JSP标签中是否主动刷新输出缓冲区; 说明: 为null时使用不带flush参数的导入
    private Boolean flush = null;

    /**
     * 结束
     */
    @Override
    public int doEndTag() throws JspException
    {
        try
        {
            if (resource == null || resource.isEmpty())
            {
                return super.doEndTag();
            }

            // The trimmed value is written back to the field, so it stays trimmed if the tag
            // instance is reused.
            resource = resource.trim();
            String path = null;
            ModuleURL url = new ModuleURL(resource);  //模块资源定位对象

            //URL为模块资源, 解析为路径, 否则直接导入
            if (url.isModuleUrl())
            {
                IResourceType type = ResourceTypeFactory.get(url.getResourceType());

                //没有找到资源类型, 直接导入
                if (type == null)
                {
                    path = resource;
                }
                //获取资源导入路径; 块 == 当前工程地址(含tomcat分配) 例如: d:\xxx\WebRoot2 模块 == 模块工程地址 (由模块配置地址确定) 例如:
                // d:\xxx\module\moduleA\main\sector1.jsp
                else
                {
                    path = type.getResourceLocation(url);
                    // replaceAll takes a regex, so the four-backslash literal matches a single
                    // backslash. Both paths are normalised to forward slashes so the prefix
                    // removal below compares like with like.
                    path = path.replaceAll("\\\\", "/");

                    //取得web Root 路径
                    String webRoot = pageContext.getServletContext().getRealPath("/");
                    webRoot = webRoot.replaceAll("\\\\", "/");

                    //去除当前工程路径, 统一为相对路径
                    path = path.replace(webRoot, "");

                    // Example: a web root of /srv/app/ and a location of /srv/app/modules/a/s.jsp
                    // give modules/a/s.jsp after the removal, then /modules/a/s.jsp here. A
                    // location outside the web root keeps its full path.
                    if (path.charAt(0) != '/')
                    {
                        path = "/" + path;
                    }
                }
            }
            //	将URL解析为其他路径直接导入
            else
            {
                path = resource;
            }

            Log.debug("导入模块资源: " + path);
            // A null flush uses the one-argument include; otherwise the flag is passed through.
            if (flush == null)
            {
                pageContext.include(path);
            }
            else
            {
                pageContext.include(path, flush);
            }
        }
        catch (ServletException se)
        {
            // The error is only logged; the tag still returns the normal end-tag result.
            Log.error("导入资源失败", se);
        }
        catch (IOException ioe)
        {
            Log.error("导入资源失败", ioe);
        }
        return super.doEndTag();
    }

    /**
     * 设置资源的值
     *
     * @param resource
     */
    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public void setFlush(Boolean flush)
    {
        this.flush = flush;
    }
}
