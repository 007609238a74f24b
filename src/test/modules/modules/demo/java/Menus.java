import com.renletro.framework.module.addon.impl.ModuleMenuInitAddon;

/** The menus of the modules under /Try/, read from the module system's menu tree (a class of the program). */
public class Menus {

	public Object list() throws Exception {
		return ModuleMenuInitAddon.getSubMenu(ModuleMenuInitAddon.getNum("/Try/"));
	}
}
