import java.lang.reflect.Method;

/** The menus of the modules under /Try/, read from the module system's menu tree. */
public class Menus {

	public Object list() throws Exception {
		Class<?> c = Class.forName("com.renletro.framework.module.addon.impl.ModuleMenuInitAddon");
		Method num = c.getMethod("getNum", String.class);
		return c.getMethod("getSubMenu", String.class).invoke(null, num.invoke(null, "/Try/"));
	}
}
