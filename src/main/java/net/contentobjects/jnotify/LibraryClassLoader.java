/*
 * Passes every class request to the given parent loader, except SystemLibraryLoader. For that
 * class it reads the .class bytes through the parent's resources and defines a new copy whose
 * defining loader is this one rather than the parent.
 */
package net.contentobjects.jnotify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Create the reflection agent class when desired</p>
 * */
public class LibraryClassLoader extends ClassLoader {
	
	ClassLoader parent;
	
	LibraryClassLoader(ClassLoader parentLoader){
		parent = parentLoader;
		
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		
		// The parent is asked first, so a name it cannot resolve throws ClassNotFoundException
		// here.
		Class<?> clz = parent.loadClass(name);
		
		if(!"net.contentobjects.jnotify.SystemLibraryLoader".equals(name)) return clz;
		
		try{
			
			// E.g. "net/contentobjects/jnotify/SystemLibraryLoader.class".
			InputStream in = parent.getResourceAsStream(clz.getPackage().getName().replaceAll("\\.", "/") + "/" + clz.getSimpleName() + ".class");
			
			byte[] buf = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			int bytesRead = 0;
			while((bytesRead = in.read(buf)) != -1){
				out.write(buf, 0, bytesRead);
			}
			
			in.close();
			
			buf = out.toByteArray();
			
			// A null name makes defineClass take the class name from the bytes themselves.
			clz = defineClass(null,buf, 0, buf.length);
			
		}
		catch(IOException e){
			//Library class could not be read
			throw new ClassNotFoundException(name);
		}
		
		return clz;
	}
	
	

}
