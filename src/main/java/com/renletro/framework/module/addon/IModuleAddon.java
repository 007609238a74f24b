/*
 * Empty marker interface that each add-on interface in this package extends.
 */
package com.renletro.framework.module.addon;

public interface IModuleAddon {

}
