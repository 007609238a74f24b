/*
 * Renders FreeMarker templates from strings, classpath resources or files against a data model,
 * writing to a Writer or returning a string. Each thread gets its own Configuration, held in a
 * ThreadLocal ConfigContext and lazily copied from a shared default. That default takes its
 * formats from FrameworkConfig and its shared variables from a static method registry. Default
 * methods registered after a thread's copy exists reach that thread only once reset() clears the
 * copy, while registerMethod changes only the current thread's copy. The public process and
 * processWith methods funnel into the private process, which parses a Template with the current
 * thread's configuration.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.freemarker.QFunctionTemplateMethod;
import com.renletro.framework.core.FrameworkConfig;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * freemarker模板文件解析工具类
 *
 */
public final class FreeMarkerUtil {

    /**
     * Logger for this class
     */
    private static Log log = LogFactory.getLog(FreeMarkerUtil.class);

    /** 默认模板解析上下文 **/
    private static Configuration DEFAULT_CONFIG = new Configuration();

    /** 模板文件的根目录，支持绝对路径和相对路径，默认为空 **/
    private static String TEMPLATE_ROOT = null;

    /** 当前线程模板根目录 **/
    private static ThreadLocal<String> CURRENT_DIR = new ThreadLocal<String>();

    /** 当前线程解析上下文及相关配置 **/
    private static ThreadLocal<ConfigContext> CURRENT_CONFIG = new ThreadLocal<ConfigContext>();

    /** 默认的自定义方法 **/
    private static Map<String, TemplateModel> METHODS_MAP = new HashMap<String, TemplateModel>();

    /**
     * 默认模板解析配置
     */
    static {
        //注册默认自定方法
        log.debug("初始化FreeMarker工具");
        // These calls fill METHODS_MAP, not DEFAULT_CONFIG, so the methods reach each thread's
        // configuration only through copy. This works because METHODS_MAP is declared above this
        // block, and static initializers run in textual order.
        FreeMarkerUtil.registerDefaultMethod("escape", new EscapeTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("unescape", new UnEscapeTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("unicode", new UnicodeTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("encrypt", new EncryptTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("decrypt", new DecryptTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("aslist", new SmartListTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("array", new ArraytemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("json", new JSonTemplateMethod()) ;
        FreeMarkerUtil.registerDefaultMethod("func", new QFunctionTemplateMethod()) ;
        try{
            log.debug("设置FreeMarker参数");
            // The pattern prints at least one integer digit, many fraction digits and no grouping,
            // so 1123.123 renders as 1123.123, not 1,123.123.
            DEFAULT_CONFIG.setNumberFormat(FrameworkConfig.getInstance().getParam("number-format",
                    "#0.###################################"));
            DEFAULT_CONFIG.setDateFormat(FrameworkConfig.getInstance().getParam("date-format", "yyyy-MM-dd"));
            // HH is the 0-23 hour field, so midnight renders as 00:00:00.
            DEFAULT_CONFIG.setDateTimeFormat(FrameworkConfig.getInstance().getParam("datetime-format",
                    "yyyy-MM-dd HH:mm:ss"));
            DEFAULT_CONFIG.setDefaultEncoding(FrameworkConfig.getInstance().getParam("encoding", "UTF-8"));
        }catch(Exception e){
            // Any failure while reading FrameworkConfig falls back to the same literal formats and
            // UTF-8.
            log.debug("设置FreeMarker参数失败，将使用默认配置");
            DEFAULT_CONFIG.setNumberFormat("#0.###################################");
            DEFAULT_CONFIG.setDateFormat("yyyy-MM-dd");
            DEFAULT_CONFIG.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
            DEFAULT_CONFIG.setDefaultEncoding("UTF-8");
        }
    }

    /**
     * 默认构造方法
     */
    private FreeMarkerUtil() {

    }

    /**
     * 复制Configuration
     * @param src
     * @return
     */
    private static Configuration copy(Configuration src){
        // Only the four format settings and the current METHODS_MAP entries are carried over;
        // every other setting stays at the library default.
        Configuration cfg = new Configuration();

        cfg.setNumberFormat(src.getNumberFormat());
        cfg.setDateFormat(src.getDateFormat());
        cfg.setDateTimeFormat(src.getDateTimeFormat());
        cfg.setDefaultEncoding(src.getDefaultEncoding());
        for(Map.Entry<String, TemplateModel> e : METHODS_MAP.entrySet()){
            cfg.setSharedVariable(e.getKey(), e.getValue());
        }
        return cfg;
    }

    /**
     * Creates the thread's context on first use and its Configuration when first needed, so
     * repeated calls in one thread return the same object until reset().
     */
    public static Configuration currentConfig(){
        ConfigContext cxt = CURRENT_CONFIG.get();
        if(cxt == null){
            cxt = new ConfigContext();
            CURRENT_CONFIG.set(cxt);
        }

        // config is also null after reset(), so the next call builds a fresh copy that picks up
        // METHODS_MAP changes.
        if(cxt.config == null){
            cxt.config = copy(DEFAULT_CONFIG);
        }
        return cxt.config;
    }

    /**
     * 注册默认的自定义方法
     * @param name
     * @param method
     *
     */
    public static void registerDefaultMethod(String name, TemplateModel method) {
        if (method == null) {
            return;
        }
        // Registering an existing name replaces the earlier method; a null method is ignored
        // silently.
        METHODS_MAP.put(name, method);
    }

    /**
     * 注册自定义方法
     * @param name
     * @param method
     *
     */
    public static void registerMethod(String name, TemplateModel method) {
        if (method == null) {
            return;
        }
        // Changes only the current thread's configuration, and reset() discards it.
        currentConfig().setSharedVariable(name, method);
    }

    /**
     * 解除注册默认的自定义方法
     * @param name
     *
     */
    public static void unRegisterDefaultMethod(String name) {
        METHODS_MAP.remove(name);
    }

    /**
     * 解除注册自定义方法
     * @param name
     *
     */
    public static void unRegisterMethod(String name) {
        // Affects only this thread's copy; after reset(), copy adds back a default method of the
        // same name.
        currentConfig().setSharedVariable(name, null);
    }

    public static void reset(Object context) {
    }

    /**
     * 重置上下文对象
     */
    public static void reset() {
        // Creates the context if missing, then drops its configuration so the next currentConfig
        // call copies the defaults again.
        ConfigContext cxt = CURRENT_CONFIG.get();
        if(cxt == null){
            cxt = new ConfigContext();
            CURRENT_CONFIG.set(cxt);
        }
        cxt.config = null;
    }

    /**
     * 解析FreeMarker模板文件
     *
     * @param tempRes 系统配置文件，基于calsspath路径
     * @param rootMap freemarker解析数据
     * @param out 结果输出流
     * @throws Exception
     */
    public static void processWithResource(String tempRes, Object rootMap, Writer out) throws Exception {
        // Class.getResourceAsStream resolves the path relative to this class's package unless it
        // starts with "/", and reads it in the thread's default encoding.
        InputStreamReader in = new InputStreamReader(FreeMarkerUtil.class.getResourceAsStream(tempRes), currentConfig()
                .getDefaultEncoding());
        try {
            process(tempRes, in, rootMap, out);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }


    /**
     * 解析FreeMarker模板文件
     *
     * @param file 模板文件
     * @param rootMap freemarker解析数据
     * @param out 结果输出流
     * @throws Exception
     */
    public static void processWithFile(File file, Object rootMap, Writer out) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), currentConfig()
                .getDefaultEncoding()));
        try {
            // Only the file's base name becomes the template name.
            process(file.getName(), in, rootMap, out);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }


    /**
     * 解析FreeMarker模板文件，支持template文件的加载路径配置
     *
     * @param tempFile 模板文件，如果为相对路径，则将基于当前目录寻找
     * @param rootMap freemarker解析数据
     * @param out 结果输出流
     * @throws Exception
     */
    public static void processWithFile(String tempFile, Object rootMap, Writer out) throws Exception {

        // The directory is cleared at once, so setCurrentDir applies to exactly one following call
        // in this thread, even if the file is not found.
        String currentDir = CURRENT_DIR.get();
        CURRENT_DIR.set(null) ;

        File file = null;
        // With a current directory, the file is resolved against it alone. Otherwise the path as
        // given is used if it is an existing file, else it is resolved against TEMPLATE_ROOT when
        // that is set. For example, "a.ftl" with no ./a.ftl and root "/tpl" becomes "/tpl/a.ftl".
        if (!StringUtil.isNull(currentDir)) {
            file = new File(currentDir, tempFile);
        } else {
            file = new File(tempFile);
            if (file.exists() && file.isFile()) {
            } else if (null == TEMPLATE_ROOT) {
                file = new File(tempFile);
            } else {
                file = new File(TEMPLATE_ROOT, tempFile);
            }
        }
        if (file.exists() && file.isFile()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), currentConfig()
                    .getDefaultEncoding()));
            try {
                process(tempFile, in, rootMap, out);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } else {
            // The message shows the absolute path of the last candidate tried.
            throw new Exception("无法找到模板文件 [" + file.getAbsolutePath() + "]");
        }
    }

    /**
     * 解析FreeMarker模板
     * @param template 模板文件
     * @param rootMap freemarker解析数据
     * @return 模板的解析结果
     * @throws Exception
     */
    public static String process(String template, Object rootMap) throws Exception {
        StringWriter out = new StringWriter();
        // A null template renders as empty output, and every string template shares the name
        // RAM_TEMPLATE.
        process("RAM_TEMPLATE", new StringReader(template == null ? "" : template), rootMap, out);
        return out.toString();
    }

    /**
     * 解析FreeMarker模板
     * @param template 模板文件
     * @param rootMap freemarker解析数据
     * @param out 结果输出流
     * @throws Exception
     */
    public static void process(String template, Object rootMap, Writer out) throws Exception {
        process("RAM_TEMPLATE", new StringReader(template == null ? "" : template), rootMap, out);
    }

    /**
     * 设置模板文件的根目录
     *
     * @param root
     */
    public static void setTemplateRoot(String root) {
        // Unlike CURRENT_DIR, this root is static and shared by all threads.
        FreeMarkerUtil.TEMPLATE_ROOT = root;
    }

    /**
     * 当前Thread模板文件相应的根目录设置
     *
     * @param dir
     */
    public static void setCurrentDir(String dir) {
        CURRENT_DIR.set(dir);
    }


    /**
     * 解析Freemarker模板文件/模板，由Reader传入
     * @param tempName
     * @param in
     * @param rootMap
     * @param out
     * @throws Exception
     */
    private static void process(String tempName, Reader in, Object rootMap, Writer out) throws Exception {
        // The text is parsed anew on every call with the thread's configuration, which makes its
        // shared variables visible to the template.
        Template template = new Template(tempName, in, currentConfig());
        template.setEncoding(currentConfig().getDefaultEncoding());
        template.process(rootMap, out);
    }


    private static class ConfigContext{
        /**
         * Null until currentConfig builds it, and null again after reset().
         */
        Configuration config;
        Object context;
    }

    public static void main(String[] args) throws Exception {
        // ${a!} prints nothing if a is missing, and ${date?date} applies the configured date
        // format.
        String ftl = "格式测试：${a!}  ${b} ${date?date}";

        PrintWriter pw = new PrintWriter(System.out);
        FreeMarkerUtil.process(ftl, ParamHelper.create(new String[]{"a", "b", "date"}, new Object[]{new Double(1123.123), "hello", new java.util.Date()}), pw);
        pw.flush();
    }
}
