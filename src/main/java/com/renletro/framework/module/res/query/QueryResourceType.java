/*
 * Defines the "query" resource type, which serves XML query definitions kept under each module's
 * querys folder in the runtime directory. Its manager checks that a requested file resolves inside
 * that folder before returning a QueryResource. Its HTTP dispatcher then runs the named query with
 * the request parameters and writes the result as JSON. One manager and one dispatcher are built
 * per type instance, and the dispatcher loads QueryConfig in its constructor. Only an HttpDispatch
 * gets a dispatcher.
 */
package com.renletro.framework.module.res.query;

import com.alibaba.fastjson.JSON;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatchFeature;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.res.IResourceDispatcher;
import com.renletro.framework.module.res.IResourceManager;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;
import com.renletro.utils.PageInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryResourceType implements IResourceType {
    private QueryResourceManager manager = new QueryResourceManager();
    /**
     * Built during field initialisation, so the query configuration is read when this type is
     * constructed; a failure there is only logged.
     */
    private IResourceDispatcher httpDispatcher = new QueryResourceHttpDispatcher();

    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public String getCode() {
        return "query";
    }

    @Override
    public String getName() {
        return "查询服务";
    }

    @Override
    public IResourceManager getManager() {
        return this.manager;
    }

    @Override
    public IResourceDispatcher getDispatcher(IDispatch dispatch) {
        // Any other dispatch kind yields null, which Module.dispatch turns into a ModuleException
        // with code M-00009.
        if (dispatch instanceof HttpDispatch) {
            return this.httpDispatcher;
        } else {
            return null;
        }
    }

    @Override
    public File getResourceFile(ModuleURL url) {
        // Example: module path "org/dept" and resource path "list/users" give
        // "org/dept/querys/list/users.xml" under the runtime directory; a path already ending in
        // ".xml" is left unchanged.
        String file = url.getModulePath() + "/querys/" + url.getResourcePath();
        if (!file.endsWith(".xml")) {
            file += ".xml";
        }
        return new File(ModuleManager.instance().getRuntimeDir(), file);
    }

    @Override
    public String getResourceLocation(ModuleURL url) {
        return this.getResourceFile(url).getAbsolutePath();
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first; adding the
     * separator to the prefix stops "/m/ab" from counting as inside base "/m/a". The base itself
     * counts as inside, and IOException goes to the caller.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Non-static so that getType can return the enclosing type; path and modulePath are filled in
     * by the manager after construction.
     */
    private class QueryResource implements IResource {
        private String path;
        private String modulePath;
        private ModuleURL url;

        QueryResource(ModuleURL url) {
            this.url = url;
        }

        @Override
        public IResourceType getType() {
            return QueryResourceType.this;
        }

        @Override
        public ModuleURL getUrl() {
            return this.url;
        }
    }

    private class QueryResourceManager implements IResourceManager<QueryResource> {

        @Override
        public QueryResource get(ModuleURL url) throws ModuleException {
            // Two checks: the querys folder must lie inside the runtime directory, which guards
            // the module path, and the resource file must lie inside that folder, which guards the
            // resource path. Either failure, or a canonicalisation IOException, raises M-00002, so
            // this method never returns null.
            File runtimeDir = ModuleManager.instance().getRuntimeDir();
            File queryDir = new File(runtimeDir, url.getModulePath() + "/querys");
            try {
                if (!isWithin(runtimeDir, queryDir) || !isWithin(queryDir, getResourceFile(url))) {
                    throw new ModuleException("M-00002", url.getUrl());
                }
            } catch (IOException ioe) {
                throw new ModuleException("M-00002", ioe, url.getUrl());
            }
            QueryResource resource = new QueryResource(url);
            resource.path = url.getResourcePath();
            resource.modulePath = url.getModulePath();
            return resource;
        }

        /**
         * Takes no settings; the parameters are ignored.
         */
        @Override
        public void init(Map<String, String> params) throws ModuleException {
        }
    }

    private class QueryResourceHttpDispatcher implements IResourceDispatcher<QueryResource, HttpDispatch> {
        /**
         * Stays null if QueryConfig creation failed, and is then passed as it is to
         * QueryContext.create.
         */
        private QueryConfig config = null;

        QueryResourceHttpDispatcher() {
            try {
                config = QueryConfig.createConfig(ModuleManager.instance().getRuntimeDir().getAbsolutePath());
            } catch (Exception ex) {
                log.error("初始化查询配置失败", ex);
            }
        }

        @Override
        public void dispatch(QueryResource resource, HttpDispatch dispatch) throws ModuleException {
            // The "default" feature must be present and is cast to HttpDispatchFeature to reach
            // the servlet request and response.
            HttpDispatchFeature feature = (HttpDispatchFeature) dispatch.getFeature("default");
            if (feature == null) {
                throw new ModuleException("M-00009", resource.modulePath + "/" + resource.path);
            }
            // The context carries the paging info parsed from the request, plus the raw request
            // and response, under fixed keys for the query engine.
            QueryContext cxt = QueryContext.create(this.config);
            PageInfo pageInfo = new PageInfo();
            pageInfo.getInfoFromRequest(feature.getRequest());
            cxt.set("_Sunrise_PageInfo", pageInfo);
            cxt.set("_Sunrise_Request", feature.getRequest());
            cxt.set("_Sunrise_Response", feature.getResponse());

            Map<String, Object> params = convertMap(feature.getRequest());
            // Added after the request parameters, so a request parameter named "_CurrUser" is
            // overwritten by the session user.
            params.put("_CurrUser", LoginUserSession.getLoginUserInfo());
            // The file is built as in getResourceFile but stays relative, and the query id is the
            // last path segment: "list/users" gives file "org/dept/querys/list/users.xml" and id
            // "users".
            String file = resource.modulePath + "/querys/" + resource.path;
            if (!file.endsWith(".xml")) {
                file += ".xml";
            }
            int idx = resource.path.lastIndexOf("/");
            String id = idx == -1 ? resource.path : resource.path.substring(idx + 1);
            feature.disableCache();
            try {
                Object obj = CommonQueryHelper.executeQuery(file, id, params, cxt);
                // A null result writes nothing. Otherwise the response is reset, clearing any
                // buffered content and headers, before the encoding is set and the JSON is
                // written.
                if (obj != null) {
                    feature.getResponse().reset();
                    feature.getResponse().setCharacterEncoding(Constants.getEncoding());
                    feature.getResponse().getWriter().write(JSON.toJSONString(obj));
                }
            } catch (DBException ex) {
                throw new ModuleException("M-00012", ex, resource.modulePath + "/" + resource.path);
            } catch (IOException ioe) {
                throw new ModuleException("M-00013", ioe, resource.modulePath + "/" + resource.path);
            }
        }

        /**
         * Each parameter with one value is kept as a String, but only if StringUtil.isNull accepts
         * it. Several values are kept as the whole String[] without filtering, and zero-length
         * arrays are skipped. Example: "?a=1&c=x&c=y" gives a -> "1" and c -> {"x","y"}.
         */
        protected Map<String, Object> convertMap(HttpServletRequest request) {
            Map<String, Object> newParam = new StringHashMap<>();
            Map<String, String[]> params = request.getParameterMap();
            for (Iterator<String> keys = params.keySet().iterator(); keys.hasNext();) {
                String key = keys.next();
                String[] values = params.get(key);
                if (values != null && values.length > 0) {
                    if (values.length == 1) {
                        if (!StringUtil.isNull(values[0])) {
                            newParam.put(key, values[0]);
                        }
                    } else {
                        newParam.put(key, values);
                    }
                }
            }
            return newParam;
        }
    }
}
