/*
 * Loads a list of RDCCfgData records from a serialized file under the install root and runs the
 * SQL of each record with its parameters. The file name comes from the configDataFile entry of the
 * data map. Objects are read through an ObjectInputStream whose resolveClass lets through only
 * classes that isPermittedClass accepts. Errors are written into the returned AppInstallResult
 * rather than thrown.
 */
package com.renletro.rdcp.install.installHandler;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.rdcp.entity.RDCCfgData;
import com.renletro.rdcp.install.IAppInstallHandler;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigDataInstallHandler implements IAppInstallHandler{


	public String getHandlerName() {
		return "配置数据安装";
	}

	public AppInstallResult install(String root,DetailListItemContent item,Map data){
		AppInstallResult result = new AppInstallResult();
		FileInputStream in =null;
		try{
			in = new FileInputStream(root+"/"+data.get("configDataFile"));
		}catch(Exception ex){
			result.setException("[配置数据安装时,创建文件输入流时报错:]"+ex.toString());
		}
		ObjectInputStream ois=null;
		try 
		{
			ois = new ObjectInputStream(in){
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cls = super.resolveClass(desc);
					if(!isPermittedClass(cls)){
						throw new InvalidClassException(desc.getName(), "unexpected class in config data");
					}
					return cls;
				}
			};
			// Statements run in list order. The first statement that throws ends the loop, and the
			// updates already run stay applied unless a caller's transaction rolls them back.
			List<RDCCfgData> datas = (ArrayList<RDCCfgData>) ois.readObject();
			for(RDCCfgData _data : datas)
			{
				QueryRunner.update(_data.getSql(),_data.getParams());
			}
         }catch(Exception ex){
        	 result.setResult(AppInstallResult.FAIL);
        	 result.setException("[配置数据安装时,处理出错:]"+ex.toString());
         }finally{
        	 try 
        	 {
        		 // Closing the object stream also closes the file stream beneath it, so the file
        		 // stream is closed directly only when the object stream was never built.
        		 if(ois!=null){
        			 ois.close();
        		 }else if(in!=null){
        			 in.close();
        		 }
        	 } catch (IOException e) {
        		 result.setException("[配置数据安装时,处理出错:]"+e.toString());
        	 }
         }
		return result;
	}

	/**
	 * Array types are reduced to their element type first; primitives, classes whose names start
	 * with "java.", and RDCCfgData or any supertype of it pass.
	 */
	private static boolean isPermittedClass(Class<?> cls) {
		while(cls.isArray()){
			cls = cls.getComponentType();
		}
		return cls.isPrimitive() || cls.getName().startsWith("java.") || cls.isAssignableFrom(RDCCfgData.class);
	}
}
