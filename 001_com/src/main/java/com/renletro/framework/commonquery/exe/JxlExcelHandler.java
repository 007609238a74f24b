/*
 * Adds nothing to POIExcelHandler; it inherits its behaviour unchanged.
 */
package com.renletro.framework.commonquery.exe;

class JxlExcelHandler extends POIExcelHandler {
}
