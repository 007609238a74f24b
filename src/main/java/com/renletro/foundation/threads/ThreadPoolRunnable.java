package com.renletro.foundation.threads;

/**
 * 需要线程池处理的类的基类
 * 
 *
 */
public interface ThreadPoolRunnable {

	/**
	 * 线程初始化参数
	 * @return Object[] 线程启动传入的参数
	 */
	public Object[] getInitData();

	/**
	 * 线程中要处理的方法
	 *
	 * @param args
	 */
	public abstract void runIt(Object[] args);

}
