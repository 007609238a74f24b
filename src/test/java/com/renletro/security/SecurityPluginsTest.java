package com.renletro.security;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.config.Configuration;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.ProcessorHelper;
import com.renletro.service.log.OpLogProcessor;
import com.renletro.service.security.exe.AccessTreeExecutor;
import com.renletro.service.security.func.SysUserPermission;

/**
 * Job 5: the area's plug-ins are registered where the common query registers its others, under their names.
 */
public class SecurityPluginsTest {

	@Test
	public void executorFunctionAndProcessorAreRegistered() throws Exception {
		assertTrue(CommonQueryHelper.getExecutor("_access_tree") instanceof AccessTreeExecutor);
		ProcessorInfo log = new ProcessorInfo();
		log.setName("log-op");
		assertTrue(ProcessorHelper.getProcessor(log) instanceof OpLogProcessor);
		assertTrue(Arrays.stream(Configuration.defaultConfiguration().getFunctions())
				.anyMatch(f -> f instanceof SysUserPermission && "SUPermission".equals(f.getName())));
	}
}
