package com.renletro.rdcp.template;

import com.renletro.rdcp.IElementInfo;

/**
 * 模板元素信息
 */
public interface ITemplateInfo extends IElementInfo {

}
