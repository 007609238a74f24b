/*
 * Sector contract that exposes its sector info and its sector configuration.
 */
package com.renletro.rdcp.sector;

import com.renletro.rdcp.IElement;
import com.renletro.rdcp.config.SectorConfig;

public interface ISector extends IElement{
	
	ISectorInfo getInfo();
	
	SectorConfig getConfig();
}
