/*
 * Renders FreeMarker templates from strings, classpath resources or files, all through one private
 * process method that always uses a configuration owned by the calling thread. At class load, a
 * static default configuration and a map of default template methods are built. Each thread lazily
 * copies both on first use and can add or remove methods on its copy without touching other
 * threads. reset drops the thread's copy, so the next call copies the defaults again. File lookup
 * tries a one-shot per-thread directory first and falls back to a global template root.
 */
package com.renletro.framework.freemarker;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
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
 * <p>用于项目中使用FreeMaker处理信息</p>
 *
 */
public final class FreeMarkerUtil {
    private static Log log = LogFactory.getLog(FreeMarkerUtil.class);    
    /**
     * Master settings that are only copied into per-thread configurations and are never handed out
     * or rendered with directly.
     */
    private static Configuration DEFAULT_CONFIG = new Configuration();
    /**
     * Shared by all threads. A null root means relative names resolve against the working
     * directory only.
     */
    private static String TEMPLATE_ROOT = null;
    /**
     * Set by setCurrentDir and cleared by the next processWithFile(String), whether or not that
     * call finds its file.
     */
    private static ThreadLocal<String> CURRENT_DIR = new ThreadLocal<String>();
    private static ThreadLocal<ConfigContext> CURRENT_CONFIG = new ThreadLocal<ConfigContext>();
    /**
     * Declared before the static block so the map already exists when the block registers the
     * built-in methods, since static initializers run in source order.
     */
    private static Map<String, TemplateModel> METHODS_MAP = new HashMap<>();
    
    private FreeMarkerUtil(){}

    static {
    	log.debug("初始化FreeMarker工具");

        //注册默认方法
        registerDefaultMethod("escape",new EscapeTemplateMethod());	//&转换
        registerDefaultMethod("unescape",new UnEscapeTemplateMethod());	//&Reverse转换
        registerDefaultMethod("unicode",new UnicodeTemplateMethod());	//转换成Unicode
        registerDefaultMethod("encrypt",new EncryptTemplateMethod());	//加密
        registerDefaultMethod("aslist",new SmartListTemplateMethod()); //将数组转换成list
        registerDefaultMethod("array",new ArraytemplateMethod()); //将数组中的元素转换成对象
        registerDefaultMethod("json", new JSonTemplateMethod());	//解析json
        //模板初始化
        try{
            log.debug("设置FreeMarker参数");
            // Each setting is read from FrameworkConfig, with the literal as fallback. The number
            // pattern has no grouping and drops trailing fraction zeros, so 1123.5 prints as
            // 1123.5 and 3.0 prints as 3.
            DEFAULT_CONFIG.setNumberFormat(FrameworkConfig.getInstance().getParam("number-format", "#0.###################################"));
            DEFAULT_CONFIG.setDateFormat(FrameworkConfig.getInstance().getParam("date-format", "yyyy-MM-dd"));
            // "HH" is the 0-23 hour, so half past midnight prints as 00:30.
            DEFAULT_CONFIG.setDateTimeFormat(FrameworkConfig.getInstance().getParam("datetime-format", "yyyy-MM-dd HH:mm:ss"));
            DEFAULT_CONFIG.setDefaultEncoding(FrameworkConfig.getInstance().getParam("encoding", "UTF-8"));
        }catch(Exception e){  
        	// Any exception resets all four settings to the same literals, including settings that
        	// were already read successfully.
        	log.debug("设置FreeMarker参数失败，将使用默认配置");
            DEFAULT_CONFIG.setNumberFormat("#0.###################################");
            DEFAULT_CONFIG.setDateFormat("yyyy-MM-dd");
            DEFAULT_CONFIG.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
            DEFAULT_CONFIG.setDefaultEncoding("UTF-8");
        }
    }

    /**
     * 拷贝配置和默认的方法集合
     * @param src 配置
     * @return 配置副本
     */
    private static Configuration copy(Configuration src){
    	// Only the number, date and datetime formats and the encoding carry over; other settings
    	// on src do not.
    	Configuration cfg = new Configuration();
        cfg.setNumberFormat(src.getNumberFormat());
        cfg.setDateFormat(src.getDateFormat());
        cfg.setDateTimeFormat(src.getDateTimeFormat());
        cfg.setDefaultEncoding(src.getDefaultEncoding());
        // Methods are taken as they stand at copy time, so a default registered later reaches only
        // threads that copy afterwards or call reset.
        for(Map.Entry<String, TemplateModel> e : METHODS_MAP.entrySet()){
        	cfg.setSharedVariable(e.getKey(),e.getValue());
        }

        return cfg;
    }
    
    /**
     * 获取当前线程的配置，该配置是线程隔离的
     * @return 配置
     */
    public static Configuration currentConfig(){
        ConfigContext cxt = CURRENT_CONFIG.get();
        if(cxt == null){
        	cxt = new ConfigContext();
            CURRENT_CONFIG.set(cxt);
        }
        // The config is null both on a thread's first call and after reset, so both cases copy the
        // defaults here.
        if(cxt.config == null){
        	cxt.config = copy(DEFAULT_CONFIG);
        }
        return cxt.config;
    }

    /**
     * 注册一个默认的方法，新建的配置都会包含该方法
     * @param name 方法名称
     * @param method 方法
     */
    public static void registerDefaultMethod(String name, TemplateModel method){
        if(method == null){
            return;
        }
        // A second registration under the same name replaces the first, and a null method is
        // ignored without error.
        METHODS_MAP.put(name,method);
    }

    /**
     * 在当前线程的配置中注册一个自定义的方法
     * @param name 方法名称
     * @param method 方法
     */
    public static void registerMethod(String name, TemplateModel method){
        if(method == null){
            return;
        }
        // Affects only the calling thread's copy, creating it first if needed, and lasts until
        // reset.
        currentConfig().setSharedVariable(name,method);
    }

    /**
     * 取消注册一个默认的方法
     * @param name 方法名称
     */
    public static void unRegisterDefaultMethod(String name){
    	METHODS_MAP.remove(name);
    }

    /**
     * 在当前线程的配置中取消注册一个自定义的方法
     * @param name 方法名称
     */
    public static void unRegisterMethod(String name){
    	// Works on this thread's copy only. METHODS_MAP is untouched, so a default method with
    	// this name comes back after reset.
    	currentConfig().setSharedVariable(name,null);
    }

    public static void reset(Object context) {
    }

    /**
     * 释放当前线程的配置，下次使用时重新从默认配置复制
     */
    public static void reset(){
        ConfigContext cxt = CURRENT_CONFIG.get();
        if(cxt == null){
        	cxt = new ConfigContext();
        	CURRENT_CONFIG.set(cxt);
        }
        // Keeps the holder in the thread local and clears only its configuration, so the next
        // currentConfig call builds a fresh copy.
        cxt.config = null;
    }

    /**
     * 处理一个模板文件
     * @param tempRes 模板资源路径(相对本类所在包加载,以/开头表示以classpath为根的路径)
     * @param rootMap 模板数据Map
     * @param out 输出流
     * @throws Exception 处理异常
     */
    public static void processWithResource(String tempRes, Object rootMap, Writer out) throws Exception {
        // Class.getResourceAsStream resolves the path relative to this package unless it starts
        // with a slash. A missing resource yields null, and the reader constructor then throws
        // before process runs.
        InputStreamReader in = new InputStreamReader(FreeMarkerUtil.class.getResourceAsStream(tempRes),currentConfig().getDefaultEncoding());
        try{
            process(tempRes, in, rootMap, out);
        }finally{
            if(in != null){
                in.close();
            }
        }
    }

    /**
     * 处理一个模板文件
     * @param file 文件
     * @param rootMap 模板数据Map
     * @param out 输出流
     * @throws Exception 处理异常
     */
    public static void processWithFile(File file, Object rootMap, Writer out) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), currentConfig().getDefaultEncoding()));
        try{
            process(file.getName(), in, rootMap, out);
        }finally{
            if(in != null){
                in.close();
            }
        }
    }

    /**
     * 处理一个模板文件
     * @param tempFile 模板文件名称,若设置了当前路径则相对当前路径,否则找不到时相对通过setTemplateRoot设置的根路径
     * @param rootMap 模板数据Map
     * @param out 输出流
     * @throws Exception 处理异常
     *
     * @see FreeMarkerUtil
     */
    public static void processWithFile(String tempFile, Object rootMap, Writer out) throws Exception {
    	
        String currentDir = CURRENT_DIR.get();
        // Cleared before the lookup so the directory applies to exactly one call, even when this
        // call later throws.
        CURRENT_DIR.set(null);
        File file = null;
        // With a current directory there is no fallback; only that directory plus the name is
        // tried.
        if(!StringUtil.isNull(currentDir)){
        	file = new File(currentDir, tempFile);
        }else{
        	file = new File(tempFile);
            if(file.exists() == false || file.isFile() == false){
                // For example, with root /tpl and name a.ftl, a.ftl in the working directory wins
                // if it exists; otherwise /tpl/a.ftl is tried.
                file = TEMPLATE_ROOT == null ? new File(tempFile) : new File(TEMPLATE_ROOT, tempFile);
            }
        }

        if(!(file.exists() && file.isFile())){
            throw new Exception(new StringBuilder("无法找到模板文件 [").append(file.getAbsolutePath()).append("]").toString());
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), currentConfig().getDefaultEncoding()));
        try{
            process(tempFile, in, rootMap, out);
        }finally{
            if(in != null){
                in.close();
            }
        }
    }

    /**
     * 直接处理一个模板内容
     * @param template 模板内容
     * @param rootMap 模板中除外部构造的其他数据
     * @return 处理之后的内容
     * @throws Exception 处理异常
     */
    public static String process(String template, Object rootMap) throws Exception {
        StringWriter out = new StringWriter();
        // A null template renders as empty text under the fixed name RAM_TEMPLATE.
        process("RAM_TEMPLATE", new StringReader(template == null ? "" : template), rootMap, out);
        return out.toString();
    }

    /**
     * 将模板和数据组装到输出流中
     * 如果多线程操作,请在外部自行构造rootMap,避免线程间数据相互干扰
     * @param template 模板内容
     * @param rootMap 模板中除外部构造的其他数据
     * @param out 输出流
     * @throws Exception 处理异常
     */
    public static void process(String template, Object rootMap, Writer out) throws Exception {
        process("RAM_TEMPLATE", new StringReader(template == null ? "" : template), rootMap, out);
    }

    /**
     * 设置模板根路径
     * 如果为空,则直接按模板文件名称查找
     * @param root 项目的绝对路径
     */
    public static void setTemplateRoot(String root) {
        TEMPLATE_ROOT = root;
    }

    /**
     * 设置当前模板的路径
     * 仅对当前线程的下一次processWithFile调用有效
     * 用来处理静态模板中包含子模板时，可以使用绝对路径
     * @param dir 当前绝对文件夹路径
     */
    public static void setCurrentDir(String dir){
        CURRENT_DIR.set(dir);
    }

    /**
     * 处理一个模板的所有内容
     * 如果多线程操作,请在外部自行构造rootMap,避免线程间数据相互干扰
     *
     * @param tempName 用户定义一个标示符标示该模板
     * @param in 输入流
     * @param rootMap 模板中除外部构造的其他数据
     * @param out 输出流
     * @throws Exception 处理异常
     */
    private static void process(String tempName, Reader in, Object rootMap, Writer out) throws Exception {
        // A new Template is parsed on every call from this thread's configuration, which makes its
        // shared variables callable as methods. Both currentConfig calls here return the same
        // instance.
        Template template = new Template(tempName, in, currentConfig());
        template.setEncoding(currentConfig().getDefaultEncoding());

        //模板格式化
        template.process(rootMap, out);
    }

    public static void main(String[] args) throws Exception {
        // a! prints nothing when a is missing, and date?date uses the date-format setting.
        String ftl = "格式测试：${a!}  ${b} ${date?date}";

        PrintWriter pw = new PrintWriter(System.out);
        process(ftl, ParamHelper.create(new String[]{"a","b","date"},new Object[]{new Double(1123.123),"hello",new java.util.Date()}), pw);
        pw.flush();

    }

    /**
     * Holder kept in CURRENT_CONFIG; currentConfig fills its config field and reset clears it.
     */
    private static class ConfigContext{
    	Configuration config;
    	Object context;
    }
}
