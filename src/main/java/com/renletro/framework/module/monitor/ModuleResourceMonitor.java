/*
 * Declares an empty public class that holds no state and defines no methods.
 */
package com.renletro.framework.module.monitor;

public class ModuleResourceMonitor {
}
