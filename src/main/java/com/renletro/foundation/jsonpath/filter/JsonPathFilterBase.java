/*
 * Each path step maps one FilterOutput to the next, so steps can be chained.
 */
package com.renletro.foundation.jsonpath.filter;

public abstract class JsonPathFilterBase {

	public abstract FilterOutput apply(FilterOutput filterOutput);
	
}
