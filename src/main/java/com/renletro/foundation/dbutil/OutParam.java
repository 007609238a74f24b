/*
 * Holder for an output parameter: the SQL type is fixed at creation and the value can be set only
 * from inside this package.
 */
package com.renletro.foundation.dbutil;

public class OutParam {
	private int type;
	private Object value;
	
	private OutParam(int type){
		this.type=type;
	}
	
	public static OutParam get(int type){
		return new OutParam(type);
	}
	
	public int getType() {
		return type;
	}

	void setValue(Object value) {
		this.value = value;
	}

	public Object getValue(){
		return this.value;
	}
}
