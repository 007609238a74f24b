/*
 * Empty base joining the generic element info with the template info contract.
 */
package com.renletro.rdcp.template;

import com.renletro.rdcp.AbstractElementInfo;

public abstract class AbstractTemplateInfo extends AbstractElementInfo implements ITemplateInfo {

	
}
