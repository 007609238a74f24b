/*
 * Query processor named "version-lock" that either checks whether another user is editing a row or
 * records a version entry for it through VersionControl. Each parameter is a FreeMarker template
 * evaluated against the query parameters, and the key column name is upper-cased.
 */
package com.renletro.rdcp.version;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.service.security.entity.SysPUser;

@SuppressWarnings("unchecked")
public class VersionLockProcessor implements IQueryProcessor{

	@Override
	public String getName() {
		return "version-lock";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		
		String keyStr    = FreeMarkerUtil.process(info.getParam("key"),cxt.getParams()).toUpperCase();
		String keyValueStr = FreeMarkerUtil.process(info.getParam("key-value"),cxt.getParams());
		String objectNameStr = FreeMarkerUtil.process(info.getParam("object-name"),cxt.getParams());
		String tableNameStr = FreeMarkerUtil.process(info.getParam("table-name"),cxt.getParams());
		String typeStr = FreeMarkerUtil.process(info.getParam("type"),cxt.getParams());
		String sysCodeStr = FreeMarkerUtil.process(info.getParam("sys-code"),cxt.getParams());
		String versionNote = FreeMarkerUtil.process(info.getParam("note"),cxt.getParams());
		new VersionControl();
		// A blank note defaults to the type and object name, so type commit on object orders gives
		// commit:orders.
		if(versionNote.trim().equals("")){
			versionNote = new StringBuilder().append(typeStr).append(":").append(objectNameStr).toString();
		}
		
		if(typeStr.equals("check")){
			SysPUser editUser = VersionControl.checkEditorUser(keyStr, keyValueStr, tableNameStr);
			// The edit is refused only when an editor is found and that editor differs from the
			// user in _CurrUser.
			if(editUser != null && !editUser.equals(cxt.getParam("_CurrUser")))
				throw new Exception(new StringBuilder().append("[").append(editUser.getName()).append("] 正在编辑该数据，请稍后...").toString());
		}else{			
			if(typeStr.equals("commit")){
				// Only commit first sets the next version number for the system code before the
				// version is saved.
				VersionControl.setVersionNo(VersionControl.getNextVersionNo(sysCodeStr));
			}
			VersionControl.versionSave(keyStr, keyValueStr, tableNameStr, objectNameStr, typeStr, versionNote,sysCodeStr, ( SysPUser)cxt.getParam("_CurrUser"));
		}
		
	}
	
}
