/*
 * Builds the runtime copy of every module and then initializes the modules. start copies each main
 * and extend module file into the runtime directory, or merges the two when both modules have a
 * file at the same path. It then publishes both maps to ModuleConfig and reads each runtime
 * module's config XML. Finally it initializes the modules, each after its dependencies, and loads
 * the data source mappings from the runtime directory.
 */
package com.renletro.module.sign;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.Module;
import com.renletro.module.bean.SignFile;
import com.renletro.module.file.ModuleDataSourceMapping;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleHandle {

	private static Log log = LogFactory.getLog(ModuleHandle.class);

	/**
	 * Assigned only in the constructor, yet read by the static createRuntimeFile and mergeFile, so
	 * an instance must exist before they are called.
	 */
	private static ModuleConfig moduleConfig = null;

	private Map<String, Module> mainModules = null;

	private Map<String, Module> extendModules = null;

	/**
	 * Names of modules whose initialization has begun; dependLoad marks a name true before loading
	 * its dependencies and never clears it.
	 */
	private Map<String, Boolean> dependCycle = new HashMap<String, Boolean>();

	public ModuleHandle(Map<String, Module> mainModules, Map<String, Module> extendModules) throws Exception {
		moduleConfig = ModuleConfig.getInstance();
		this.mainModules = mainModules;
		this.extendModules = extendModules;
	}

	public void start() throws Exception {
		
		// 循环模块，进行合并处理
		Set<String> moduleFileKeySet = this.mainModules.keySet();

		for (String moduleFileKey : moduleFileKeySet) {
			
			// 模块依赖循环标志，防止模块循环依赖出现
			dependCycle = new HashMap<String, Boolean>();
			
			Module module = this.mainModules.get(moduleFileKey);

			// Main and extend maps are keyed by module name, so this finds the extend module for
			// this main module, if there is one.
			Module extendModule = this.extendModules.get(moduleFileKey);
			log.debug("正在处理["+module.getModuleName()+"]模块文件");
			if (extendModule == null) {
				// 主模块独立存在
				for (Map.Entry<String, SignFile> moduleEntry : module.getChildFiles().entrySet()) {
					ModuleHandle.createRuntimeFile(moduleEntry.getValue());
				}
			} else {
				// 主模块包含扩展模块
				// 主模块遍历合并处理
				for (Map.Entry<String, SignFile> moduleEntry : module.getChildFiles().entrySet()) {
					// Child files are keyed by their path in the module, so a hit means both sides
					// have the same file, and it is merged instead of copied.
					SignFile extendSignFile = extendModule.getChildFileAtPath(moduleEntry.getKey());
					if (extendSignFile != null) {
						mergeFile(moduleEntry.getValue(), extendSignFile);
					} else {
						createRuntimeFile(moduleEntry.getValue());
					}
				}

				// Files that exist only in the extend module are copied unchanged; files on both
				// sides were handled above.
				for (Map.Entry<String, SignFile> extendEntry : extendModule.getChildFiles().entrySet()) {
					SignFile moduleSignFile = module.getChildFileAtPath(extendEntry.getKey());
					if (moduleSignFile == null) {
						createRuntimeFile(extendEntry.getValue());
					}
				}

			}

		}

		// 扩展模块遍历处理
		for (Map.Entry<String, Module> extendModuleEntry : extendModules.entrySet()) {
			if (mainModules.get(extendModuleEntry.getKey()) == null) {
				Module extendModule = extendModuleEntry.getValue();
				log.debug("正在处理["+extendModule.getModuleName()+"]模块文件");
				for (Map.Entry<String, SignFile> extendFileEntry : extendModule.getChildFiles()
						.entrySet()) {
					createRuntimeFile(extendFileEntry.getValue());
				}
			}
		}

		// Published only once every runtime file has been written.
		ModuleConfig.mainModules = mainModules;
		ModuleConfig.extendModules = extendModules;
		
		// 加在子模块配置数据
		loadSubModuleConfig();
		
		// 调用子模块处理类
		for (Map.Entry<String, Module> moduleEntry : ModuleConfig.runtimeModules.entrySet()) {
			// Modules already reached as another module's dependency are skipped by their init
			// flag.
			dependLoad(moduleEntry.getValue());
		}
		
		ModuleDataSourceMapping.loadMapping(moduleConfig.getRuntimeDir());
	}

	private void loadSubModuleConfig() throws Exception {
		File runtimeFile = new File(moduleConfig.getRuntimeDir());
		// Created when missing so the loop below has a directory to list.
		if(!runtimeFile.exists()) {
			runtimeFile.mkdirs();
		}
		for (final File moduleFile : runtimeFile.listFiles()) {
			// 无用数据不处理
			if (moduleFile.isHidden())
				continue;
			if (moduleFile.isFile())
				continue;
			File[] subModuleConfigFile = moduleFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().equals(moduleFile.getName() + ".cfg.xml");
				}
			});
			// Every visible runtime subdirectory must contain <name>.cfg.xml, e.g. a folder "user"
			// needs user.cfg.xml, or loading stops.
			if (subModuleConfigFile == null || subModuleConfigFile.length == 0) {
				throw new Exception("["+moduleFile.getName()+"]模块不存在相应的配置文件");
			}
			Module runtimeModule = new Module(moduleFile);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The handler fills runtimeModule, from which dependLoad later reads the dependency
			// names, processor and init parameters.
			factory.newSAXParser().parse(subModuleConfigFile[0], new SubModuleXmlHandler(runtimeModule));
			ModuleConfig.runtimeModules.put(moduleFile.getName(), runtimeModule);
		}
	}

	private void dependLoad(Module module) throws Exception {
		// An initialized module returns at once, so a dependency shared by several modules is
		// initialized only once.
		if(module.isInit()){
			return;
		}
		// A name that is marked but not yet initialized means the walk came back to it through its
		// own dependencies, e.g. A needs B and B needs A.
		if(dependCycle.get(module.getModuleName())!=null&&dependCycle.get(module.getModuleName())){
			throw new Exception("["+module.getModuleName()+"]模块出现依赖循环，请检查");
		}
		dependCycle.put(module.getModuleName(), true);
		List<String> dependModuleNames = module.getDependModule();
		for (String dependModuleName : dependModuleNames) {
			if(ModuleConfig.runtimeModules.get(dependModuleName) == null) {
				throw new Exception("模块["+module.getModuleName()+"]初始化失败，所依赖的["+dependModuleName+"]模块不存在，请检查");
			}
			dependLoad(ModuleConfig.runtimeModules.get(dependModuleName));
		}
		log.debug("初始化["+module.getModuleName()+"]模块");
		// Init runs only after every dependency has finished, and the flag is set only after init
		// returns.
		if (module.getModuleProcessor() != null) {
			module.getModuleProcessor().init(module.getInitParam());
		}
		module.setInit(true);
	}

	public static void mergeFile(SignFile moduleSignFile, SignFile extendSignFile) {

		// The text after the last dot selects the marker pair; a type without an entry in
		// fileTypeMap is not merged, and the extend file replaces the main one.
		String fileType = moduleSignFile.getName().substring(
				moduleSignFile.getName().lastIndexOf(".") + 1);

		String[] exp = SignFileHandle.fileTypeMap.get(fileType);

		if (exp == null) {
			createRuntimeFile(extendSignFile);
			return;
		}
		
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			// 扫描扩展模块SignFile
			extendSignFile = SignFileHandle.analysisFile(extendSignFile);
			
			// 扫描主模块SignFile
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					moduleSignFile.getFile()), "utf-8"));
			// Same target as createRuntimeFile: <webroot>/module_runtime_dir (default
			// WEB-INF/runtime)/moduleName/fileURI.
			String runtimeDir = moduleConfig.getRuntimeDir() + File.separator + moduleSignFile.getModuleName();
			File runtimeFile = new File(runtimeDir, moduleSignFile.getFileURI());
			if (!runtimeFile.getParentFile().exists())
				runtimeFile.getParentFile().mkdirs();
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					runtimeFile), "utf-8"));
			while (br.ready()) {
				String lineStr = br.readLine();
				bw.write(lineStr + "\n");
				// Start and end marker lines from the main file are always written; only the body
				// between them may be replaced.
				if (StringUtil.matchPattern(lineStr.trim(), exp[0])) {
					String signId = SignFileHandle.getParam(lineStr.trim(),
							SignFileHandle.PARAM_ID);
					String signStr = extendSignFile.getContents(signId);
					// A missing or blank extend block keeps the main body; otherwise that body is
					// dropped for the extend text, which analysisFile already ends per line with
					// "\n", so block "Y\n" is written as "Y\n\n".
					boolean keepMain = signStr == null || signStr.trim().equals("");
					while (br.ready()) {
						lineStr = br.readLine();
						if (StringUtil.matchPattern(lineStr.trim(), exp[1])) {
							if (!keepMain) {
								bw.write(signStr + "\n");
							}
							bw.write(lineStr + "\n");
							break;
						}
						if (keepMain) {
							bw.write(lineStr + "\n");
						}
					}
				}
			}
			bw.flush();
		} catch (Exception e) {
			// Errors are logged, not thrown, so start goes on with the next file even if this
			// runtime file is incomplete.
			log.error(e);
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException ex) {
				log.error(ex);
			}
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				log.error(ex);
			}
		}

	}

	/**
	 * Copies one file byte for byte to <runtimeDir>/<moduleName>/<fileURI>, creating parent
	 * folders as needed.
	 */
	public static void createRuntimeFile(SignFile runtimeSignFile) {
		String runtimeDir = moduleConfig.getRuntimeDir() + File.separator + runtimeSignFile.getModuleName();
		File runtimeFile = new File(runtimeDir, runtimeSignFile.getFileURI());
		if (!runtimeFile.getParentFile().exists())
			runtimeFile.getParentFile().mkdirs();
		copyFile(runtimeSignFile.getFile(),runtimeFile);
	}
	
	private static void copyFile(File source, File target){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			int length = -1;
			// 打开一个字节流
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			// Each write uses only the count the last read returned, so the final partial chunk is
			// not padded.
			byte[] bytes = new byte[1024];
			// 读完返回-1
			while((length = fis.read(bytes)) != -1){
				fos.write(bytes, 0, length);
			}
		}catch(IOException e){
			// Copy failures are only logged; the caller is not told.
			log.error(e);
		}finally{
			try{
				if(fis != null)
					fis.close();
				if(fos != null){
					fos.flush();
					fos.close();
				}
			}catch(IOException ex){
				log.error(ex);
			}
		}
	}
}
