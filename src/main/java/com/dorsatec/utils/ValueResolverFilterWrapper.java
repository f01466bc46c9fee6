/*
 * Wraps another ValueResolver so that String values it returns pass through a TextFilter. Null and
 * non-String values come back unchanged.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.text.TextFilter;

public class ValueResolverFilterWrapper implements ValueResolver {

	private ValueResolver delegate;
	private TextFilter filter;

	public ValueResolverFilterWrapper(ValueResolver delegate, TextFilter filter){
		this.delegate = delegate;
		this.filter = filter;
	}

	@Override
	public Object resolveVariable(String key) {
		Object o = delegate.resolveVariable(key);
		if (o == null){
			return o;
		}else if (o instanceof String){
			return filter.filter((String) o);
		}else{
			return o;
		}
	}
}
