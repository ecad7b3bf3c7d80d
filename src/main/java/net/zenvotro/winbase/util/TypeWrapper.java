/*
 * Wraps a reflective Type to test whether it is a generic List or ArrayList and to fetch its first
 * type argument, for example String from List<String>.
 */
package net.zenvotro.winbase.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TypeWrapper {

	public Type type;
	
	public TypeWrapper(Type type) {
		this.type = type;
	}
	
	public Type getTypeArgument() {
		ParameterizedType pt = asParameterized();
		// Throws ClassCastException for a non-parameterized type; Map<K,V> yields K.
		return pt.getActualTypeArguments()[0];
	}
	
	public boolean isParameterized() {
		return (type instanceof ParameterizedType);
	}
	
	public boolean isList() {
		if (isParameterized()) {
			ParameterizedType pt = asParameterized();
			Type rawType = pt.getRawType();
			// Exact match only: LinkedList<String> reports false.
			return (rawType == List.class || rawType == ArrayList.class);
		} else {
			return false;
		}
	}
	
	public ParameterizedType asParameterized() {
		return (ParameterizedType)type;
	}
}
