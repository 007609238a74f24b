/*
 * Query processor that reports the name "file-upload" through getName and implements the process
 * hook that receives the query context and processor configuration.
 */
package com.renletro.framework.commonquery.proc;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;

public class UploadProcessor implements IQueryProcessor {

	@Override
	public String getName() {
		return "file-upload";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
	}
}
