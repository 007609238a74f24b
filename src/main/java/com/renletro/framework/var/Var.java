/*
 * Splits "SCOPE.rest" at the first dot and resolves it through VariableFactory; a name without a
 * dot gives null.
 */
package com.renletro.framework.var;

public class Var {
	public static Object get(String name){		
		int idx=name.indexOf(".");
		if(idx<0){
			return null;
		}
		
        return VariableFactory
                .instance().getVariable(name.substring(0, idx),
                         name.substring(idx + 1));
    }
}
