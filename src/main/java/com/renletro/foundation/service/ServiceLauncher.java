/*
 * Starts services described in config resources. For each resource it reads service.class and
 * creates a SchedulerTask from it. It then builds a ScheduleIterator from run.mode and its
 * settings and passes both to Scheduler.schedule. Every public entry point catches and logs its
 * own failures, so one bad service config does not stop the others. initScheduleIterator and
 * getScheduleIteratorDes read the same keys with the same defaults and must be changed together.
 */
package com.renletro.foundation.service;

import com.renletro.foundation.schedule.ScheduleIterator;
import com.renletro.foundation.schedule.Scheduler;
import com.renletro.foundation.schedule.SchedulerTask;
import com.renletro.foundation.schedule.iterators.DailyIterator;
import com.renletro.foundation.schedule.iterators.IntervalIterator;
import com.renletro.foundation.schedule.iterators.MonthlyIterator;
import com.renletro.foundation.schedule.iterators.WeeklyIterator;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.foundation.utils.StringUtil;

import java.io.File;
import java.net.URL;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务装载启动器
 * <p>
 * 负责读取配置资源信息，启动服务
 *
 */
public class ServiceLauncher {
    private Log log
            = LogFactory.getLog(getClass());

    /**
     * 根据指定的服务配置文件的配置列表，装载所有服务
     * 
     * @param config 含有 service.task 配置列表的配置资源
     */
    public void launchServices(ResourceConfig config) {
        // Each entry of the service.task group is the name of another config resource that
        // describes one service.
        String[] services = config.getStringGroupConfig("service.task");

        if (services == null || services.length == 0) {
        	log.debug("配置文件中没有指定要装载的服务程序");
            return;
        }

        for (String serviceConfig : services) {
            // The try sits inside the loop, so a failing entry is logged and the loop goes on with
            // the next one.
            try {
                ResourceConfig serviceResconfig = ResourceConfig.getConfig(StringUtil.trim(serviceConfig));
                log.debug("根据配置资源文件 [" + serviceConfig + "] 装载服务程序");
                launchService(serviceResconfig);
            } catch (Exception ex) {
            	log.error("装载服务程序失败，配置文件 [" + serviceConfig + "]", ex);
            }
        }
    }

    /**
     * 根据指定的服务配置文件的配置文件，启动服务
     * 
     * @param serviceConfig 配置资源文件名
     */
    public void launchService(String serviceConfig) {
        try {
            ResourceConfig serviceResconfig = ResourceConfig.getConfig(StringUtil.trim(serviceConfig));
            log.debug("根据配置资源文件 [" + serviceConfig + "] 装载服务程序");
            launchService(serviceResconfig);
        } catch (Exception ex) {
        	log.error("装载服务程序失败，配置文件 [" + serviceConfig + "]", ex);
        }
    }

    /**
     * 根据指定服务的配置文件的URL来装载服务
     * 
     * @param resourceURL 配置文件的URL
     */
    public void launchService(URL resourceURL) {
        try {
            ResourceConfig serviceResconfig = ResourceConfig.getConfig(resourceURL);
            log.debug("根据配置文件 [" + resourceURL + "] 装载服务程序");
            launchService(serviceResconfig);
        } catch (Exception ex) {
        	log.error("装载服务程序失败，配置文件 [" + resourceURL + "]", ex);
        }
    }

    /**
     * 通过指定的配置文件，启动服务
     * 
     * @param conFile
     */
    public void launchService(File conFile) {
        try {
            ResourceConfig serviceResconfig = ResourceConfig.getConfig(conFile);
            log.debug("根据配置文件 [" + conFile.getAbsolutePath() + "] 装载服务程序");
            launchService(serviceResconfig);
        } catch (Exception ex) {
        	log.error("装载服务程序失败，配置文件 [" + conFile + "]", ex);
        }
    }

    /**
     * 通过指定的配置资源，启动服务
     * 
     * @param config
     * @throws Exception
     */
    private void launchService(ResourceConfig config) throws Exception {
    	// service.class is the only required key. Without it, loading fails before any object is
    	// created.
    	String serviceClass = config.getStringConfig("service.class", null);
    	if (StringUtil.isNull(serviceClass)) {
    		throw new Exception("必需指定 [service.class] 参数");
    	}

    	SchedulerTask task = ClassUtils.instanceObj(SchedulerTask.class, StringUtil.trim(serviceClass));
        // If creating the task or reading the schedule settings throws, the method stops before
        // Scheduler.schedule is called, so nothing is scheduled.
        ScheduleIterator it = initScheduleIterator(config);

        Scheduler.schedule(task, it, true);

        log.debug("服务程序 [" + config.getStringConfig("service.name", "未知名称") + "] 已经成功装载");
        // This runs after scheduling. If it throws, for example on an unknown weekday, the caller
        // logs a load failure even though the task was already scheduled.
        log.debug("运行模式：" + getScheduleIteratorDes(config));
    }

    /**
     * 根据配置资源的信息，建立运行调度器
     * 
     * @param config
     * @return
     * @throws Exception
     */
    private ScheduleIterator initScheduleIterator(ResourceConfig config) throws Exception {
        // A missing run.mode defaults to 1, the interval mode.
        final int mode = config.getIntConfig("run.mode", 1);

        /* 如果是设置循环运行间隔时间 */
        if (mode == 1) {
            // The defaults are HOUR (3) and 24, giving a run every 24 hours. IntervalIterator
            // starts one interval back, so its first next() returns the construction time.
            return new IntervalIterator(
            		config.getIntConfig("run.gap.mode", IntervalIterator.HOUR),
            		config.getIntConfig("run.gap", 24));
        }

        // run.time must have three colon-separated numbers, for example "08:30:00" gives 8, 30 and
        // 0. Fewer parts or non-numeric parts throw, for any mode other than 1.
        final String[] runTimes = config.getStringConfig("run.time", "00:00:00").split(":");
        final int hour = Integer.parseInt(runTimes[0]);
        final int minute = Integer.parseInt(runTimes[1]);
        final int second = Integer.parseInt(runTimes[2]);

        /* 按星期运行 */
        if (mode == 2) {
        	return new WeeklyIterator(config.getIntConfig("run.weekday", Calendar.SUNDAY), hour, minute, second);
        }

        /* 按每天的时间点运行 */
        if (mode == 3) {
            return new DailyIterator(hour, minute, second);
        }

        /* 按每月的日期来运行 */
        if (mode == 4) {
        	// run.date values of 1 or less mean the first day and values of 31 or more mean the
        	// last day, as handled in MonthlyIterator.next().
        	int date = config.getIntConfig("run.date", 1);
        	return new MonthlyIterator(date, hour, minute, second);
        }

        // This is reached only for run.mode values outside 1 to 4.
        throw new Exception("没有指定 [run.mode] 参数，不能启动服务程序");
    }

    /**
     * 服务时间表说明
     * 
     * @param config
     * @return
     * @throws Exception
     */
    private String getScheduleIteratorDes(ResourceConfig config) throws Exception {
        // This must use the same keys and defaults as initScheduleIterator, or the logged
        // description will not match the real schedule.
        final int mode = config.getIntConfig("run.mode", 1);

        if (mode == 1) {
            String tmp = "每隔 [" + config.getIntConfig("run.gap", 24) + "] ";
            final int gapMode = config.getIntConfig("run.gap.mode", IntervalIterator.HOUR);
            switch (gapMode) {

                case IntervalIterator.YEAR:
                    tmp += "年";
                    break;
                case IntervalIterator.MONTH:
                    tmp += "月";
                    break;
                case IntervalIterator.DAY:
                    tmp += "天";
                    break;
                case IntervalIterator.HOUR:
                    tmp += "小时";
                    break;
                case IntervalIterator.MINUTE:
                    tmp += "分钟";
                    break;
                case IntervalIterator.SECOND:
                    tmp += "秒";
                    break;
                case IntervalIterator.WEEK:
                    tmp += "星期";
                    break;
                case IntervalIterator.MILLISECOND:
                    tmp += "毫秒";
                    break;
                default:
                    // An unknown gap mode throws here, while IntervalIterator accepts it and
                    // returns null from next().
                    throw new Exception("不能识别的 [run.gap.mode] 参数 [" + gapMode + "] ");
            }

            tmp += " 运行一次";
            return tmp;
        }

        String runTimes = config.getStringConfig("run.time", "00:00:00");

        /* 按星期运行 */
        if (mode == 2) {
        	int weekday = config.getIntConfig("run.weekday", Calendar.SUNDAY);
        	String tmp = "每个星期 [";

            switch(weekday) {
            	case Calendar.SUNDAY:
            		tmp += "日";
					break;
				case Calendar.MONDAY:
					tmp += "一";
					break;
				case Calendar.TUESDAY:
					tmp += "二";
					break;
				case Calendar.WEDNESDAY:
					tmp += "三";
					break;
				case Calendar.THURSDAY:
					tmp += "四";
					break;
				case Calendar.FRIDAY:
					tmp += "五";
					break;
				case Calendar.SATURDAY:
					tmp += "六";
					break;
				default:
					// Weekday values outside Calendar's range of 1 to 7 throw here.
					throw new Exception("不能识别的 [run.weekday] 参数 [" + weekday + "]");
            }

            tmp += "] 的 [" + runTimes + "] 运行一次";
            return tmp;
        }

        /* 按每天的时间点运行 */
        if (mode == 3) {
            return "每天的 [" + runTimes + "] 运行一次";
        }

        /* 按每月的日期来运行 */
        if (mode == 4) {
            int date = config.getIntConfig("run.date", 1);

            // Clamping to the range 1 to 31 gives the same reading as MonthlyIterator.next(): 0 is
            // shown as the first day, 40 as the last day, and 15 as the 15th.
            if (date <= 0) {
                date = 1;
            }

            if (date > 31) {
                date = 31;
            }

            String tmp = "每月的 [";

            if (date == 1) {
                tmp += "第一天";
            } else if (date == 31) {
                tmp += "最后一天";
            } else {
                tmp += date + "日";
            }

            tmp += "] 的 [" + runTimes + "] 运行一次";
            return tmp;
        }

        throw new Exception("没有指定 [run.mode] 参数，不能启动服务程序");
    }
}
