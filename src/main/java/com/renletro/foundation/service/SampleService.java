/*
 * Example scheduled task that can be named in service.class. Each scheduled run only writes a
 * debug log line.
 */
package com.renletro.foundation.service;

import com.renletro.foundation.schedule.SchedulerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务程序使用示例
 *
 */
public class SampleService extends SchedulerTask {
    private Log log = LogFactory.getLog(getClass());

    /**
     * 获得任务的名字，必须指定，在启动和终止的时候给出
     */
    @Override
    protected String getTaskName() {
        return "样例服务程序";
    }

    /**
     * Service的定时调度动作，在这个方法里编程
     */
    @Override
    public void run() {
        /* 编写服务代码 */
    	log.debug("Doing Service...");
    }

}
