/*
 * Copies native libraries packaged as resources under /native/<platform> into the temp directory
 * so they can be loaded. loadResNativeLibrary first extracts SystemLibraryLoader.class into a
 * __sysclass temp tree and appends that tree to java.class.path. It then maps the library name,
 * finds its resource folder, extracts the file and System.loads it, recording the name in
 * extractedLib. extractResNativeLibrary instead extracts the file and appends the temp folder to
 * the system loader's sys_paths through reflection. Extraction skips rewriting a file whose MD5
 * already matches the resource.
 */
package net.contentobjects.jnotify;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResNativeLibraryLoader {
	
	/**
	 * Holds names after System.mapLibraryName; loadResNativeLibrary checks it so each library is
	 * extracted and loaded at most once.
	 */
	private static List<String> extractedLib = new ArrayList<String>();
	/**
	 * Set only after extraction and the classpath change succeed, so a failed attempt is retried
	 * on the next call.
	 */
	private static boolean loaderExtracted = false;

	/**
	 * Digests the whole stream and returns the digest as Arrays.toString text, a bracketed list of
	 * signed byte values; the input is closed on every path.
	 */
	static String md5sum(InputStream input) throws IOException {
	    BufferedInputStream in = new BufferedInputStream(input);

	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        DigestInputStream digestInputStream = new DigestInputStream(in, digest);
	        
	        while (digestInputStream.read() >= 0) ; // read all bytes

	        ByteArrayOutputStream md5out = new ByteArrayOutputStream();
	        md5out.write(digest.digest());
	        // The digest bytes are written out one number per byte; the string is only compared
	        // for equality.
	        return Arrays.toString(md5out.toByteArray());
	        
	    } catch (NoSuchAlgorithmException e) {
	        throw new IllegalStateException("MD5 algorithm is not available: " + e);
	    } finally {
	        in.close();
	    }
	}
	
	/**
	 * Extract class files for the tricky loading agent class
	 * */
	private static boolean extractLoaderClass(){
		
		if(loaderExtracted) return true;
		
		// For example <tmpdir>/__sysclass, the root that is added to the classpath.
		String clzPath = new File(System.getProperty("java.io.tmpdir"), "__sysclass").getAbsolutePath();
		
		// The leading "/" makes this an absolute resource folder for extractResFile; as a File
		// child it still resolves beneath clzPath, giving __sysclass/net/contentobjects/jnotify.
		String pkg = "/" + ResNativeLibraryLoader.class.getPackage().getName().replaceAll("\\.", "/");
		
		File tempFolder = new File(clzPath, pkg);
		if(!tempFolder.exists()) tempFolder.mkdirs();
		
		if(!extractResFile(pkg, "SystemLibraryLoader.class", tempFolder.getAbsolutePath())) return false;
		
		// The root is appended, not the package folder, so the package directories resolve beneath
		// it.
		clzPath = System.getProperty("java.class.path") + File.pathSeparator + clzPath;
		
		//Add the loading agent to classpath.
		System.setProperty("java.class.path",clzPath);
		
		loaderExtracted = true;
		return true;
	}
	
	/**
	 * Returns true when the target already matches the resource or has been copied fresh; on I/O
	 * errors it prints the message and returns false.
	 */
	private static boolean extractResFile(String resPath,String name,String targetFolder){
		//"/native/i386-Linux/libjnotify.so"
		String resFilePath = resPath + "/" + name;
		
		File extractedLibFile = new File(targetFolder,name);
		try {
			// A matching MD5 reuses the file. A mismatch deletes it, and a failed delete becomes
			// an IOException so it takes the same false path as read errors.
			if (extractedLibFile.exists()) {
                // test md5sum value
                String md5sum1 = md5sum(ResNativeLibraryLoader.class
                        .getResourceAsStream(resFilePath));
                String md5sum2 = md5sum(new FileInputStream(extractedLibFile));

                if (md5sum1.equals(md5sum2)) {
                    return true;
                } else {
                    // replace file with new file
                    boolean deletionSucceeded = extractedLibFile.delete();
                    if (!deletionSucceeded) {
                        throw new IOException(
                                "failed to remove existing native library file: "
                                        + extractedLibFile.getAbsolutePath());
                    }
                }
            }
		} 
		catch (IOException e) {
			System.err.println(e.getMessage());
        	return false;
		}
		
        // extract file into the target directory
        InputStream reader = ResNativeLibraryLoader.class.getResourceAsStream(resFilePath);
        FileOutputStream writer;
		try {
			// Opened only after any stale file is gone, which truncates or creates the target.
			writer = new FileOutputStream(extractedLibFile);
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
        	return false;
		}
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        
        try {
			while ((bytesRead = reader.read(buffer)) != -1) {
			    writer.write(buffer, 0, bytesRead);
			}
			 
			 writer.close();
			 reader.close();

		} catch (IOException e) {
			System.err.println(e.getMessage());
			// Both streams are closed after a copy error, and failures while closing are ignored.
			try { writer.close(); } catch (IOException ignored) {}
			try { reader.close(); } catch (IOException ignored) {}
        	return false;
		}
		 

        // Outside Windows the file is made mode 755 with chmod; any failure is ignored and
        // extraction still counts as successful.
        if (!System.getProperty("os.name").contains("Windows")) {
            try {
                Runtime.getRuntime().exec(new String[] { "chmod", "755",
                        extractedLibFile.getAbsolutePath() }).waitFor();
            } catch (Throwable e) {}
        }
        
        return true;
	}
	
	private static boolean extractAndLoadLibraryFile(String libFolderForCurrentOS, String libraryFileName, String targetFolder) {
        if(extractResFile(libFolderForCurrentOS, libraryFileName, targetFolder)){
        	return loadNativeLibrary(targetFolder, libraryFileName);
        }
        return false;
    }
	
	/**
	 * Returns false if the file is absent; an UnsatisfiedLinkError is printed and rethrown to the
	 * caller.
	 */
	private static synchronized boolean loadNativeLibrary(String path, String name) {
        File libPath = new File(path, name);
        if (libPath.exists()) {
        	try {
                System.load(new File(path, name).getAbsolutePath());
                return true;
        	} catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                throw e;
            } 
        } else {
            return false;
        }
    }
	
	/**
	 * Tries OSInfo.getNativeLibFolderPathForCurrentOS, then OSInfo.getOSName, as folders under
	 * /native. It returns the first folder containing the file, or null if neither does.
	 */
	private static String getLibraryPath(String library){	
		
		String nativeLibraryPath = "/native/" + OSInfo.getNativeLibFolderPathForCurrentOS();
	    if(ResNativeLibraryLoader.class.getResource(nativeLibraryPath + "/" + library)==null){
	    	nativeLibraryPath = "/native/" + OSInfo.getOSName();
	    	if(ResNativeLibraryLoader.class.getResource(nativeLibraryPath + "/" + library)==null) return null;
	    }
	    return nativeLibraryPath;
	}
	
	/**
	 * 从资源文件（jar）中加载动态库到系统库区
	 * <p>资源动态库放在native文件夹的平台目录中，如linux在/native/i386-Linux/下</p>
	 * */
	public static void extractResNativeLibrary(String library){
		try{
			// sys_paths is a static field, so the loader passed to get and set does not select the
			// value.
			Field field = ClassLoader.class.getDeclaredField("sys_paths");
			field.setAccessible(true);
			
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			
			String[] paths = (String[]) field.get(cl);
			// Turns a base name into a platform file name, e.g. "jnotify" into "libjnotify.so" on
			// Linux.
			library = System.mapLibraryName(library);
			
			//nativePath为活动路径名，"/native/平台目录"
			String nativePath = getLibraryPath(library);
			
			String tempFolder = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
			
			// The temp folder is registered below whether or not this extraction returned true.
			extractResFile(nativePath, library, tempFolder);
			
			// An existing entry equal to the temp folder ends the method unchanged. Otherwise the
			// array grows by one with the folder last, e.g. two paths become three.
			if (paths != null) {
                String[] tmp = paths;
                for (String p : tmp) 
                	if (p.equals(tempFolder)) return;
                paths = new String[tmp.length + 1];
                
                System.arraycopy(tmp, 0, paths, 0, tmp.length);
                paths[paths.length - 1] = tempFolder;
            } else {
                paths = new String[] {tempFolder};
            }
			
			field.set(cl, paths);
		}
		catch(Exception ex){
			// Reflection and other exceptions are printed here and not passed to the caller.
			ex.printStackTrace();
		}
	
	}
	public static void loadResNativeLibrary(String library){
			
			// The result of extractLoaderClass is not checked; loading continues either way.
			if(!loaderExtracted) extractLoaderClass();
			
			library = System.mapLibraryName(library);
			if(extractedLib.contains(library)) return;
			
			//nativeLibraryPath为活动路径名，"/native/平台目录"
			String nativeLibraryPath = getLibraryPath(library);
			// Thrown when no platform folder holds the mapped file name.
			if(nativeLibraryPath == null) throw new UnsatisfiedLinkError("no " + library + " in resources");
			
			String tempFolder = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
			// Only a successful load is recorded; a false result returns silently, so a later call
			// tries again.
			if(extractAndLoadLibraryFile(nativeLibraryPath, library, tempFolder)){
				extractedLib.add(library);
				return;
			}
	}
	
    public static void main(String[] args) throws Exception{
    	
    	// Prints every system property, including os.name, java.io.tmpdir and java.class.path used
    	// above.
    	System.getProperties().list(System.out);
    }
}
