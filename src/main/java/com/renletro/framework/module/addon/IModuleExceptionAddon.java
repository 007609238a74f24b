/*
 * Declares no methods and only marks an add-on by its type.
 */
package com.renletro.framework.module.addon;

public interface IModuleExceptionAddon extends IModuleAddon {

}
