/*
 * Base class for package handlers. It wraps each content object returned by packageApp in a
 * DetailListItem that records the content's class name, and collects these items into an
 * AppPackageResult. The result lives in a field replaced on every call; the method is synchronized
 * so concurrent calls on one handler do not interleave on it.
 */
package com.renletro.rdcp.install;

import com.renletro.rdcp.install.entry.AppPackageResult;
import com.renletro.rdcp.install.entry.DetailListItem;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractPackageHandler implements IAppPackageHandler {
    public AppPackageResult result = new AppPackageResult();

    public synchronized AppPackageResult packageApplication(PackageContext zip, Map params) {
        result = new AppPackageResult();
        try {
            List<DetailListItemContent> temp = packageApp(zip, params);
            List<DetailListItem> resultDetailItems = new ArrayList<DetailListItem>();
            for (DetailListItemContent t : temp) {
                DetailListItem item = new DetailListItem();
                // The recorded class name is what AppHelper later loads to deserialize the content
                // back into its own type.
                item.setContentClass(t.detailItemContentClass());
                item.setContent(t);
                resultDetailItems.add(item);
            }
            result.setDetailItem(resultDetailItems);
        } catch (Exception e) {
            // Any exception from packageApp or the wrapping marks the result FAIL and stores the
            // message instead of propagating. Items built before the failure are not attached,
            // since setDetailItem runs only after the loop.
            System.out.println("[执行打包方法后,组装打包清单出错]:" + e.toString());
            result.setResult(AppPackageResult.FAIL);
            result.setException("[执行打包方法后,组装打包清单出错]:" + e.toString());
        }
        return result;
    }

}
