/*
 * Compiles a module's Java sources with the platform compiler into a shared output directory under
 * the system temp directory. Each source is first copied into a temp folder with a "package
 * sr_module.<module path>;" header, and the copies are compiled against a class path built from
 * the web app's libraries, the running class loaders, the module libs and earlier module output.
 * compile returns null on success or a newline-joined list of error messages, which
 * ModuleJavaClassLoader raises as ClassNotFoundException. The header shifts line numbers by two,
 * which the diagnostic listener corrects before reporting.
 */
package com.renletro.framework.module.res.java;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Constants;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 负责编译模块下的java文件
 * 
 */
class ModuleJavaCompiler implements DiagnosticListener<JavaFileObject>, FilenameFilter {
 
	private Log log = LogFactory.getLog(getClass());
	
    /**
     * ToolProvider returns null when the runtime ships no compiler, such as on a bare JRE.
     */
    private JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();  
  
    /**
     * Sources are read as UTF-8 whatever the platform default encoding is.
     */
    private StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, Charset.forName("UTF-8"));  
  
    private File srcDir;  
    
    private File targetDir;  
    
    private String modulePath;

    ModuleJavaCompiler(Module module) {
    	this.modulePath = module.getPath();
		this.srcDir = new File(module.getLocation(), "java");
		// The output root is shared by all modules of the system; the package header puts each
		// module's classes in its own sr_module subfolder.
		this.targetDir = new File(FileUtils.getTempDirectory(), "_moduleout/" + ApplicationManager.getSystemCode() + "/");
	}

    ModuleJavaCompiler(ModuleURL url) {
    	this.modulePath = url.getModulePath();
		this.srcDir = new File(ModuleManager.instance().getRuntimeDir(), url.getModulePath() + "/java");
		this.targetDir = new File(FileUtils.getTempDirectory(), "_moduleout/" + ApplicationManager.getSystemCode() + "/");
	}

    /**
     * A missing source directory, or a file in its place, counts as success and yields null.
     */
    public String compile() {  
    	if(!srcDir.exists() || srcDir.isFile()) {
    		return null;
    	}
        File[] javaFiles = srcDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".java");
			}
		});
		return compile(javaFiles);
    }

    /**
     * Returns null for an empty file list, or when javac reports no errors.
     */
    public String compile(File... javaFiles) {
    	if(javaFiles.length == 0) {
    		return null;
    	}
    	if(!targetDir.exists() || targetDir.isFile()) {
    		targetDir.mkdirs();
    	}
    	// 获取平台库搜索路径列表
        File[] libFiles = new File(Constants.getWebRoot(), "WEB-INF/lib").listFiles(this);
        
        // Class path order is WEB-INF/classes, the WEB-INF jars, the URLs of each URLClassLoader
        // up the chain until a loader that is not one, the module runtime "libs" jars, and finally
        // the output root.
        String classPath = new File(Constants.getWebRoot(), "WEB-INF/classes").getAbsolutePath();;   
        if(libFiles != null) {
	        for(File l : libFiles) {
	        	classPath += File.pathSeparator + l.getAbsolutePath();
	        }
        }
        // 程序运行时的类路径（其类加载器所见），如 jetty:run 下的 target/classes 和依赖包
        for (ClassLoader cl = getClass().getClassLoader(); cl instanceof URLClassLoader; cl = cl.getParent()) {
        	for (URL u : ((URLClassLoader) cl).getURLs()) {
        		classPath += File.pathSeparator + FileUtils.toFile(u).getAbsolutePath();
        	}
        }
        // 获取模块运行环境下lib目录
    	File[] moduleLibs = new File(ModuleManager.instance().getRuntimeDir(), "libs").listFiles(this);
        if(moduleLibs != null) {
	    	for(File l : moduleLibs) {
	    		classPath += File.pathSeparator + l.getAbsolutePath();
	    	}
        }
        // 解决在当前模块中引用另一模块输出的类
    	classPath += File.pathSeparator + targetDir.getAbsolutePath();
    	// 1. 将源文件拷贝进临时目录并在开头加上包声明
    	File moduleJavaTemp = new File(FileUtils.getTempDirectory(), "javatmp/" + ApplicationManager.getSystemCode() + "/" + modulePath);
    	File[] tmpJavas = new File[javaFiles.length];
    	try {
    		if(!moduleJavaTemp.exists() || moduleJavaTemp.isFile()) {
    			moduleJavaTemp.mkdirs();
    		}
    		for(int i = 0; i < javaFiles.length; i++) {
    			File f = javaFiles[i];
        		File df = new File(moduleJavaTemp, f.getName());
        		OutputStream out = new FileOutputStream(df);
        		try {
        			out.write(("package sr_module." + modulePath.replaceAll("/", ".") + ";\r\r").getBytes());
        			tmpJavas[i] = df;
        			FileUtils.copyFile(f, out);
        		} finally {
        			out.close();
        		}
        	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return "源文件拷贝失败：" + ex;
    	}
        
        // 2. 得到一组编译所用的java文件  
        Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(tmpJavas));  
        // 3. 设定一些选项,classpath中设置已经编译过，需要链接的类文件所在路径.路径与路径之间使用;或:隔开,根据平台自定。  
        Iterable<String> options = Arrays.asList("-d", targetDir.getAbsolutePath(),   
        		"-sourcepath", srcDir.getAbsolutePath(), "-classpath", classPath);  
        // 4. 得到一个编译任务，listener用于收集编译错误信息
        JavaDiagnosticListener listener = new JavaDiagnosticListener();  
        // Diagnostics go to the new listener, not to this class's own report method.
        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, listener, options, null, compilationUnits);  
        // 5. 运行编译任务
        task.call();
        
        // 6. 返回编译失败信息
		return listener.getMesage();  
    }  
  
	/**
	 * Logs each message at warn level, without line or column numbers.
	 */
	@Override
    public void report(Diagnostic<? extends JavaFileObject> diagnostic) {  
        log.warn("模块编译信息：" + diagnostic.getMessage(null));
    }
    
    /**
     * Splits the JVM class path on the platform separator, so "a.jar:b" on Unix gives ["a.jar",
     * "b"] and an empty property gives one empty entry.
     */
    String[] getClassPaths() {  
        String[] classpaths = null;  
        String path = System.getProperty("java.class.path");  
        Vector<String> p = new Vector<String>();  
        int beginIndex = 0;  
        int endIndex = path.indexOf(File.pathSeparator);  
        while (true) {  
            if(endIndex == -1) {  
                p.addElement(path.substring(beginIndex));  
            } else {  
                p.addElement(path.substring(beginIndex, endIndex));  
            }  
  
            if(endIndex == -1) {  
                break;  
            }  
  
            beginIndex = endIndex + 1;  
            endIndex = path.indexOf(File.pathSeparator, beginIndex);  
        }  
  
        classpaths = new String[p.size()];  
  
        for (int i = 0; i < classpaths.length; i ++) {  
            classpaths[i] = p.elementAt(i);  
        }  
  
        return classpaths;  
    }

	/**
	 * Filter used when listing library directories, so only ".jar" files join the class path.
	 */
	public boolean accept(File dir, String name) {
		return name.endsWith(".jar");
	}
	
	/**
	 * Every diagnostic is logged, but only those of kind ERROR are collected, so warnings alone
	 * still count as success.
	 */
	class JavaDiagnosticListener implements DiagnosticListener<JavaFileObject> {

		private List<String> messages = new ArrayList<String>();
		
		public void report(Diagnostic<? extends JavaFileObject> diagnostic) {
			// 行号减2是因为临时文件开头多加了包声明
			log.warn("模块编译信息：" + (diagnostic.getLineNumber() - 2) + "行" + diagnostic.getColumnNumber() + "列错误：" + diagnostic.getMessage(null));
			if(Diagnostic.Kind.ERROR == diagnostic.getKind()) {
				messages.add((diagnostic.getLineNumber() - 2) + "行" + diagnostic.getColumnNumber() + "列错误：" + diagnostic.getMessage(null));
			}
	    }

		public String getMesage() {
			// Returns null when no errors were collected, otherwise the messages joined by
			// newlines.
			return messages.size() == 0 ? null : StringUtil.join(messages.toArray(new String[messages.size()]), "\n");
		}
		
	}

    /**
     * Compiles every source of module "sys/user" and prints its location along with the system
     * properties.
     */
    public static void main(String[] args) throws Exception {
    	System.out.println(System.getProperty(""));
        Module m = ModuleManager.instance().getModule("sys/user");
        System.out.println(m.getLocation());
        ModuleJavaCompiler compiler = new ModuleJavaCompiler(m);  
        compiler.compile();  
        System.getProperties().list(System.out);
    }  
  
}
