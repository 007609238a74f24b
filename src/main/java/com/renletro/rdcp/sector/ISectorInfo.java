/*
 * Sector info type; it adds nothing to the element info it extends.
 */
package com.renletro.rdcp.sector;

import com.renletro.rdcp.IElementInfo;

public interface ISectorInfo extends IElementInfo {
	
}
