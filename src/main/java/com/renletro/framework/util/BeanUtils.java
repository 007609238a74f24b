/*
 * Reflectively invokes a method by name, including private and inherited ones. It walks the
 * object's class and then each superclass for a declared method whose parameter count and types
 * fit the arguments, then unwraps exceptions the target throws.
 */
package com.renletro.framework.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.ClassUtils;

/**
 * Bean 反射工具类
 */
public class BeanUtils {

	/**
	 * 调用对象的方法（可以是私有方法或父类中的方法）。
	 * 按方法名、参数个数和参数类型（可自动拆装箱，null 参数匹配任何非基本类型）查找方法
	 * 
	 * @param obj 对象
	 * @param methodName 方法名
	 * @param args 参数，可以为 null
	 * @return 方法的返回值
	 * @throws NoSuchMethodException 找不到匹配的方法
	 * @throws IllegalStateException 调用失败；方法本身抛出的非受检异常原样抛出
	 */
	public static Object invokePrivateMethod(Object obj, String methodName, Object[] args)
			throws NoSuchMethodException {
		if (obj == null)
			throw new IllegalArgumentException("对象不能为空");
		// A null argument array is treated as a zero-argument call, so only parameterless methods
		// can match.
		Object[] params = args == null ? new Object[0] : args;
		Method m = findMethod(obj.getClass(), methodName, params);
		if (m == null)
			throw new NoSuchMethodException(obj.getClass().getName() + "." + methodName);
		try {
			// Needed so private and protected methods can be invoked from outside their class.
			m.setAccessible(true);
			return m.invoke(obj, params);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException("调用方法失败: " + methodName, ex);
		} catch (InvocationTargetException ex) {
			// Unchecked exceptions and errors from the target pass through unchanged; checked ones
			// are wrapped in IllegalStateException with the original cause.
			Throwable t = ex.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new IllegalStateException("调用方法失败: " + methodName, t);
		}
	}

	private static Method findMethod(Class<?> cls, String methodName, Object[] args) {
		// The subclass is searched before its superclasses, so an overriding or hiding declaration
		// in the most derived class wins; among overloads in one class, the first match in
		// getDeclaredMethods order is used.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(methodName) || m.getParameterTypes().length != args.length)
					continue;
				if (matches(m.getParameterTypes(), args))
					return m;
			}
		}
		return null;
	}

	private static boolean matches(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any reference parameter but never a primitive one.
			if (args[i] == null) {
				if (types[i].isPrimitive())
					return false;
			} else if (!ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
				return false;
			}
		}
		return true;
	}
}
