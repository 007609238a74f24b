/*
 * Joins the element info base with ISectorInfo; AbstractSector subclasses it anonymously.
 */
package com.renletro.rdcp.sector;

import com.renletro.rdcp.AbstractElementInfo;

public abstract class AbstractSectorInfo extends AbstractElementInfo implements ISectorInfo {

}
