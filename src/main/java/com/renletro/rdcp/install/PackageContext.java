/*
 * Unpacks a zip file into a directory, and builds a zip archive one entry at a time. Unpacking
 * copies each entry's bytes into a file of the same name under the output directory. Packing keeps
 * one ZipOutputStream in zos and the stream that writes go through in out. Callers call setOut
 * first, then setToPackage with an entry name before that entry's write calls, and close at the
 * end. Errors are logged, not thrown, except that the stream form of unzip throws for a null
 * stream or a missing output directory.
 */
package com.renletro.rdcp.install;

import com.renletro.foundation.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PackageContext {
	private static Log log = LogFactory.getLog(PackageContext.class);
	
	/**
	 * The archive being written; it is created by setOut, and every other packing method needs it.
	 */
	private ZipOutputStream zos = null;
	/**
	 * Either a buffer over zos or, after write(Object), an ObjectOutputStream over zos.
	 */
	private OutputStream out=null;
	
	public PackageContext(){
	}
	
	
	public String unzip(String zipPath,String output,Map context){
		try {
			FileInputStream in=new FileInputStream(zipPath);
			
			// With no output directory, the zip's own directory is used, keeping the trailing
			// separator: "/data/pkg.zip" gives "/data/". The backslash search runs only if the
			// slash result still counts as null for StringUtil.isNull.
			if(StringUtil.isNull(output))
				output = zipPath.substring(0,zipPath.lastIndexOf('/')+1);
			if(StringUtil.isNull(output))
				output = zipPath.substring(0,zipPath.lastIndexOf('\\')+1);
			unzip(in,output,context);
		} catch (FileNotFoundException fe) {
			log.error("["+"压缩文件不存在,无法解压"+"]");
		}catch(Exception e){
			log.error("["+"调用压缩文件方法发生错误:"+"]"+e.toString());
		}
		
		// Returns the output directory even when unpacking failed, because failures are only
		// logged.
		return output;
	}
	
	public void unzip(FileInputStream in,String output,Map context) throws Exception{
		if((in == null) || StringUtil.isNull(output))
			throw new Exception("输入流参数为空或没有传递输出目录");
		
		BufferedInputStream buffereIn=new BufferedInputStream(in);
		ZipInputStream zis=new ZipInputStream(buffereIn);
		
		try {
			// Entries come in archive order, and read returns -1 at the end of the current entry,
			// which ends the copy loop.
			for(ZipEntry zipEntry=zis.getNextEntry();zipEntry!=null;zipEntry=zis.getNextEntry()){
				File target = new File(output, zipEntry.getName());
				// skip entries that would be written outside the output directory
				if(!target.getCanonicalPath().startsWith(new File(output).getCanonicalPath()+File.separator))
					continue;
				FileOutputStream out = new FileOutputStream(output+"/"+zipEntry.getName());
				try {
					byte[] buffer = new byte[1024];
					
					int len = 0 ;
					while((len=zis.read(buffer))>0){
						out.write(buffer,0,len);
					}
				} finally {
					// Closing here, even after a failed copy, keeps each entry's file handle from
					// staying open.
					out.close();
				}
			}
		} catch (IOException e) {
			log.error("["+"解压缩包数据时发生错误:"+"]"+e.toString());
		} finally {
			zis.close();
		}
	}
	
	
	public void setOut(String zipPath,Map context){
		try {
			setOut(new FileOutputStream(zipPath),context);
		} catch (Exception e) {
			log.error("["+"设置输出:"+"]"+e.toString());
		}
	}
	
	public void setOut(OutputStream out,Map context){
			// The buffer sits on top of the zip stream, so closing out also closes zos and
			// finishes the archive.
			this.zos = new ZipOutputStream(out);
			this.out = new BufferedOutputStream(zos);
	}
	

	public void write(byte[] bytes){
		try {
			// Rebuilds the buffer when an earlier write(Object) replaced out with an
			// ObjectOutputStream.
			if(!(this.out instanceof BufferedOutputStream))
				this.out = new BufferedOutputStream(this.zos);
			
			this.out.write(bytes);
		} catch (IOException e) {
			log.error(e.toString());
		}
	}
	
	public void write(Object obj){
		try {
			// Each call makes a new ObjectOutputStream over zos, which writes its own stream
			// header before the object.
			this.out = new ObjectOutputStream(this.zos);
			
			((ObjectOutputStream)out).writeObject(obj);
		} catch (IOException e) {
			log.error(e.toString());
		}
		
	}
	
	public void setToPackage(String fileName){
		try {
			// Flushing first pushes buffered bytes into the current entry before putNextEntry
			// closes it and opens the next.
			this.out.flush();
			this.zos.putNextEntry(new ZipEntry(fileName));
		} catch (IOException e) {
			log.error("["+"添加到包出错:"+"]"+e.toString());
		}
	}
	
	public void close(){
		try {
			// Closes the whole chain, including zos, so it must be the last call on this context.
			this.out.close();
		} catch (IOException e) {
			log.error("["+"关闭输出流出错:"+"]"+e.toString());
		}
	}
	
	public void flush(){
		try {
			this.out.flush();
		} catch (IOException e) {
			log.error("["+"打包保存出错:"+"]"+e.toString());
		}
	}
}
