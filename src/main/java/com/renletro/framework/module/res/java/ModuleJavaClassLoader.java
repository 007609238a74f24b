/*
 * Compiles and loads the Java sources of one module, caching each class until its source or class
 * file changes. getLoader keeps a single instance per module path, load compiles through
 * ModuleJavaCompiler into classDir, and ModuleClassLoader defines the compiled bytes under the
 * module's package prefix. Each (re)load uses a fresh ModuleClassLoader, so a changed class can be
 * defined again under the same name. load is synchronized per instance and getLoader is
 * synchronized on the class, so concurrent requests for one module share a single cache.
 */
package com.renletro.framework.module.res.java;

import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleJavaClassLoader {
	
	private Log log = LogFactory.getLog(getClass());
	
	private File srcDir;
	private File classDir;
	
	/**
	 * Keyed by the bare class name, such as "Test", without the package prefix.
	 */
	private Map<String, ClassInfo> CLASS_INFOS = new HashMap<String, ClassInfo>();
	
	private ClassLoader parentLoader = this.getClass().getClassLoader();
	private ModuleJavaCompiler compiler;

	private String modulePath;
	/**
	 * For module path "sys/user" this is "sr_module.sys.user.", the package that
	 * ModuleJavaCompiler writes into every copied source.
	 */
	private String packagePre;
	
	/**
	 * Both getLoader overloads share this map, keyed by module path, so a Module and a ModuleURL
	 * for the same path get the same loader.
	 */
	private static final Map<String, ModuleJavaClassLoader> MODULE_CLASSLOADERS = new HashMap<String, ModuleJavaClassLoader>();

	public static synchronized ModuleJavaClassLoader getLoader(Module module) {
		ModuleJavaClassLoader loader = MODULE_CLASSLOADERS.get(module.getPath());
		if(loader == null) {
			loader = new ModuleJavaClassLoader(module);
			MODULE_CLASSLOADERS.put(module.getPath(), loader);
		}
		return loader;
	}

	public static synchronized ModuleJavaClassLoader getLoader(ModuleURL url) {
		ModuleJavaClassLoader loader = MODULE_CLASSLOADERS.get(url.getModulePath());
		if(loader == null) {
			loader = new ModuleJavaClassLoader(url);
			MODULE_CLASSLOADERS.put(url.getModulePath(), loader);
		}
		return loader;
	}

	/**
	 * A null URL raises ClassNotFoundException, and a non-module URL is loaded by its full text
	 * through the ordinary class loader.
	 */
	public static Class load(ModuleURL url) throws ClassNotFoundException {
		if(url == null) {
			throw new ClassNotFoundException("null");
		} else if(!url.isModuleUrl()) {
			return Class.forName(url.getUrl());
		}
		
		ModuleJavaClassLoader loader = getLoader(url);
		if(loader != null) {
			return loader.load(url.getResourcePath(), true);
		} else {
			return Class.forName(url.getResourcePath());
		}
	}

	private ModuleJavaClassLoader(ModuleURL url) {
		this.modulePath = url.getModulePath();
		this.packagePre = "sr_module." + modulePath.replaceAll("/", ".") + ".";
		this.srcDir = new File(ModuleManager.instance().getRuntimeDir(), url.getModulePath() + "/java");
		// This matches the compiler's output root plus the package directories "sr_module/<module
		// path>", so class files land here.
		this.classDir = new File(FileUtils.getTempDirectory(), "_moduleout/" + ApplicationManager.getSystemCode() + "/sr_module/" + url.getModulePath());
		this.compiler = new ModuleJavaCompiler(url);
	}
	
	private ModuleJavaClassLoader(Module module) {
		this.modulePath = module.getPath();
		this.packagePre = "sr_module." + modulePath.replaceAll("/", ".") + ".";
		this.srcDir = new File(module.getLocation(), "java");
		this.classDir = new File(FileUtils.getTempDirectory(), "_moduleout/" + ApplicationManager.getSystemCode() + "/sr_module/" + module.getPath());
		this.compiler = new ModuleJavaCompiler(module);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	class ModuleClassLoader extends ClassLoader {

		private ClassLoader parentLoader;
		private File javaFile;

		ModuleClassLoader(ClassLoader parentLoader, File javaFile) {
			this.parentLoader = parentLoader;
			this.javaFile = javaFile;
		}

		@Override
		public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
			// References between module classes arrive fully qualified; stripping the prefix maps
			// them back to file names in classDir.
			if(name.startsWith(packagePre)) {
				name = name.substring(packagePre.length());
			}
			File clzFile = new File(classDir, name + ".class");
			// A name whose canonical path falls outside classDir, such as one containing "..", is
			// not read from disk and goes to the parent instead.
			if (isWithin(classDir, clzFile) && clzFile.exists() && !clzFile.isDirectory()) {
				log.debug("加载类：" + name);
				byte[] bytes = loadClassFile(clzFile);
				if (bytes != null && bytes.length > 0) {
					Class c = defineClass(packagePre + name, bytes, 0, bytes.length);
					return c;
				}
				// An unreadable or empty class file is reported as a missing class.
				throw new ClassNotFoundException(name);
			} else {
				return parentLoader.loadClass(name);
			}
		}

	}

	/**
	 * Returns the cached class when the timestamp it was recorded with still matches: the source
	 * file's if it exists, otherwise the class file's. For example, a source cached at time 1000
	 * and now modified at 1500 gives a nonzero difference and is recompiled.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized Class load(String name, boolean resolve) throws ClassNotFoundException {
		File javaFile = new File(srcDir, name + ".java");
		File clzFile = new File(classDir, name + ".class");
		// Names that would leave the source or class directory are refused before any file is
		// touched.
		if(!isWithin(srcDir, javaFile) || !isWithin(classDir, clzFile)) {
			throw new ClassNotFoundException(name);
		}
		ClassInfo info = CLASS_INFOS.get(name);
		boolean recompile = false;
		if (info != null) {
			if(javaFile.exists() && !javaFile.isDirectory()) {
				if(info.srcLastModified - javaFile.lastModified() == 0) {
					return info.clz;
				} else {
					recompile = true;
				}
			} else {
				if(info.clzLastModified - clzFile.lastModified() == 0) {
					return info.clz;
				}
			}
			log.debug("类 " + name + " 已经加载，但" + (recompile ? "源文件" : "类文件")
					+ "已经发生改变，所以重新" + (recompile ? "编译并加载" : "加载"));
		} else {
			info = new ClassInfo();
			log.debug("编译类：" + name);
			recompile = true;
		}
		// Compiler errors come back as one message string and are raised as
		// ClassNotFoundException. With no source file, the existing class file is loaded as it is.
		if(recompile && javaFile.exists() && javaFile.isFile()) {
			String msg = compiler.compile(javaFile);
			if(msg != null && !msg.isEmpty()) {
				throw new ClassNotFoundException(msg);
			}
			info.srcFile = javaFile;
			info.srcLastModified = javaFile.lastModified();
		}
		log.debug("加载类：" + name);
		// A new loader each time is needed because a single ClassLoader cannot define the same
		// class name twice.
		Class c = new ModuleClassLoader(parentLoader, javaFile).loadClass(name);
		info.clz = c;
		info.clzLastModified = clzFile.lastModified();
		CLASS_INFOS.put(name, info);
		return c;
	}

	/**
	 * Compares canonical paths and requires the base path plus a separator as prefix, so neither
	 * the base itself nor a sibling such as "classes2" counts as inside. Any IOException counts as
	 * outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	class ClassInfo {
		private Class clz;
		private File srcFile;
		private long srcLastModified;
		private long clzLastModified;        
	}
	
	/**
	 * Reads the whole file into memory. On any read error it prints the stack trace and returns
	 * null, which the caller turns into ClassNotFoundException.
	 */
	private byte[] loadClassFile(File clzFile) {
        InputStream in = null;
        try {
            in = new FileInputStream(clzFile);
            byte[] buf = new byte[1024]; 
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) clzFile.length());
            int length = -1; 
            while ((length = in.read(buf)) > 0) { 
                bos.write(buf, 0, length);
            }
            return bos.toByteArray();
        } catch (FileNotFoundException ffe) {
        	ffe.printStackTrace();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        } finally {
            if(in != null) {
                try {in.close();} catch (Exception e) {}
            }
        }
		return null;
    }

	
	/**
	 * Compiles and loads class "Test" of module "sys/user" and prints its fully qualified name.
	 */
	public static void main(String[] args) throws Exception {
		Module m = ModuleManager.instance().getModule("sys/user");
		ModuleJavaClassLoader classLoader = new ModuleJavaClassLoader(m);
		Class c = classLoader.load("Test", true);
		System.out.println(c.getName());
	}
	
}
