/*
 * Declares a DataService class that has no fields or methods.
 */
package com.renletro.framework.dataservice;

public class DataService {
}
