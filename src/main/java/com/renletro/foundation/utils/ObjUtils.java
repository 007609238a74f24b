/*
 * Wraps reflection around one target object. method() finds a public method, inherited ones
 * included, by name and parameter types, while field() finds only fields declared on the object's
 * own class. FieldInfo turns off access checks before every get or set, so private fields work.
 * Results are cast unchecked to the caller's type, and a null object or unset member throws
 * NullPointerException.
 */
package com.renletro.foundation.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObjUtils {
	
	public static class MethodInfo{
		/*
		 * 被反射的方法
		 */
		private Method method;
		
		/*
		 * 方法所属的对象
		 */
		private Object object;

		public MethodInfo() {
		}


		public <T> T call(Object ... args) throws Exception{
			if(this.method!=null&&this.object!=null){
				return (T)this.method.invoke(this.object, args);
			} else {
				throw new NullPointerException();
			}
		}

	}
	
	public static class FieldInfo{
		/*
		 * 被反射的属性
		 */
		private Field field;
		
		/*
		 * 属性所属的对象
		 */
		private Object object;

		public FieldInfo() {
		}

		public <T> void set(T value) throws Exception{
			if(this.field!=null&&this.object!=null){
				this.field.setAccessible(true);
				this.field.set(this.object, value);
			} else {
				throw new NullPointerException();
			}
		}
		
		public <T> T get() throws Exception{
			if(this.field!=null&&this.object!=null){
				this.field.setAccessible(true);
				return (T)this.field.get(this.object);
			} else {
				throw new NullPointerException();
			}
		}
	}
	
	public static MethodInfo method(Object obj,String method,Class ... types) throws Exception{
		if(obj==null) throw new NullPointerException();
		MethodInfo info = new MethodInfo();
		info.object = obj;
		info.method = obj.getClass().getMethod(method,types);
		return info;
	}
	
	public static FieldInfo field(Object obj,String field) throws Exception{
		if(obj==null) throw new NullPointerException();
		FieldInfo f = new FieldInfo();
		f.object = obj;
		f.field = obj.getClass().getDeclaredField(field);
		return f;
	}
}
