/*
 * Renders a property's value as a FreeMarker template against the current context. Before
 * processing it resets FreeMarkerUtil with the context and registers the property, sector and
 * invoke template methods. It then builds a root model holding the context, its page and the
 * current config, and wraps any failure with the property's name.
 */
package com.renletro.rdcp.property;

import com.renletro.foundation.utils.StringHashMap;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.freemarker.ElementFunctionInvokeTemplateMethod;
import com.renletro.rdcp.freemarker.PropertyTemplateMethod;
import com.renletro.rdcp.freemarker.SectorProcessTemplateMethod;

import java.util.Map;

public class FreeMarkerPropertyType implements IPropertyType<String> {

    @Override
    public String getDescription() {
        return "支持FreeMarker语法的参数";
    }

    @Override
    public String getName() {
        return "FreeMarker属性";
    }

    @Override
    public String getCode() {
        return "freemarker";
    }

    @Override
    public String processValue(Property property, Context cxt) {
        // The reset comes before the registrations, so the methods registered below are added
        // after it.
        FreeMarkerUtil.reset(cxt);
        FreeMarkerUtil.registerMethod("property", PropertyTemplateMethod.getInstance());
        FreeMarkerUtil.registerMethod("sector", SectorProcessTemplateMethod.getInstance());
        // Unlike the shared property and sector instances, a fresh invoke method is made on every
        // call. Only invoke is unregistered in the finally block, which runs on failure too.
        FreeMarkerUtil.registerMethod("invoke", new ElementFunctionInvokeTemplateMethod());
        try {
            Map root = new StringHashMap<Object>(true);
            // Templates reach these objects through the underscored keys _cxt, _page and _config.
            root.put("_cxt", cxt);
            root.put("_page", cxt.getPage());
            root.put("_config", PropertyTemplateMethod.getCurrent());
            return FreeMarkerUtil.process(property.getValue(), root);
        } catch (Exception ex) {
            // Every exception, checked or not, leaves as an unchecked one that names the property.
            throw new RuntimeException("处理属性 [" + property.getName() + "] 失败", ex);
        } finally {
            FreeMarkerUtil.unRegisterMethod("invoke");
        }
    }

    @Override
    public boolean validate(Property property) {
        // Every value passes here, so template errors appear only when processValue runs.
        return true;
    }

}
