/*
 * Reads and writes one field of a wrapped class, preferring the class's getter and setter methods
 * and otherwise falling back to reflective field access. getGetter and getSetter resolve the
 * accessor once and cache it in the public getter and setter fields. get, set and safeSet then
 * call through those MethodWrapper objects, and safeSet also converts values with Commons
 * BeanUtils when the type does not fit.
 */
package com.dorsatec.utils.reflection;

import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.text.Text;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldWrapper<T> extends Base {
	public MethodWrapper setter;
	public MethodWrapper getter;
	public ClassWrapper clazz;
	public Field field;
	public Class type;
	/**
	 * Declaring class simple name plus field name, such as Person.age; used by toString and as the
	 * name of the generic accessors.
	 */
	public String name;

	private static final Logger log = LoggerFactory.getLogger(FieldWrapper.class);


	public FieldWrapper(ClassWrapper clazz, java.lang.reflect.Field field) {
		super(field);
		this.clazz = clazz;
		this.field = field;

		this.type = field.getType();
		if (field != null) {
			this.name = field.getDeclaringClass().getSimpleName() + "." + field.getName();
		}
	}

	/**
	 * Wraps no field: annotations come from the class element, and field, type and name stay null.
	 */
	public FieldWrapper(ClassWrapper clazz) {
		super(clazz.type);
		this.clazz = clazz;
	}

	/**
	 * Returns the field's type arguments, such as String for a List<String> field. Each argument
	 * must itself be a Class, and a field without type arguments throws.
	 */
	public Class[] getGenericType() {
		Type genericType = field.getGenericType();
		if (genericType instanceof ParameterizedType) {
			ParameterizedType generic = (ParameterizedType) genericType;
			Class[] clz = new Class[generic.getActualTypeArguments().length];
			for (int i = 0; i < clz.length; i++) {
				clz[i] = (Class) generic.getActualTypeArguments()[i];
			}
			return clz;
		} else {
			throw new IllegalArgumentException(field + " is not generified");
		}
	}

	public Class getType() {
		return field.getType();
	}
	
	public boolean isPrimitive() {
		return Is.primitive(getType());
	}
	
	public boolean isAssignableFrom(Class clz) {
		return getType().isAssignableFrom(clz);
	}

	/**
	 * A null target gives null; anything the getter throws goes through Utils.wrapIfNecessary and
	 * is rethrown.
	 */
	public T get(Object o) {
		if (o == null) {
			return null;
		}
		try {
			return (T) getGetter().invoke(o);
		} catch (Throwable e) {
			throw Utils.wrapIfNecessary(e);
		}
	}

	public void set(Object o, Object val) {
		getSetter().invoke(o, val);
	}

	/**
	 * Null and assignable values are set directly. Otherwise the value is converted to the field
	 * type, or passed to a setX overload that takes the value's own class, or left unset with a
	 * warning.
	 */
	public void safeSet(Object o, Object val) {
		if (val == null) {
			set(o, (Object) null);
		} else {
			Class type = getType();
			if (type.isAssignableFrom(val.getClass())) {
				set(o, val);
			} else {
				//force class load
				try {
					// Initialising the type's class runs its static initialisers before the
					// converter lookup; a missing class is ignored.
					Class.forName(type.getName(), true, type.getClassLoader());
				} catch (ClassNotFoundException e) {
				}

				// With BeanUtils' standard converters, a String "5" for an int field becomes 5.
				Converter converter = ConvertUtils.lookup(type);
				if (converter == null) {
					MethodWrapper method = clazz.getMethod("set" + _name(), val.getClass());
					if (method == null) {
						log.warn("Cannot set {} to {}", this, val);
						return;
					}
					method.invoke(o, val);
					return;
				}
				set(o, converter.convert(type, val));
			}
		}
	}

	/**
	 * Resolves the owning class from the field's declaring class when no ClassWrapper was given.
	 */
	public ClassWrapper getClazz() {
		if (clazz == null)
			this.clazz = Reflection.getClazz(field.getDeclaringClass());
		return clazz;
	}

	/**
	 * Cached after the first lookup. Looks for a "setX" that takes the field's type, then for any
	 * "setX", and otherwise falls back to writing the field directly.
	 */
	public MethodWrapper getSetter() {
		if (setter == null) {
			setter = field != null ? clazz.getMethod("set" + _name(), field.getType()) : null;
			if (setter == null)
				setter = clazz.getMethod("set" + _name());
			if (setter == null) {
				if (field != null)
					setter = new GenericFieldSetter();
			}
		}
		return setter;
	}

	/**
	 * Writes the field directly after making it accessible once, at construction. Only the first
	 * parameter is used, and matches always reports false, so this setter never satisfies a lookup
	 * by argument types.
	 */
	private class GenericFieldSetter implements MethodWrapper {
		@Override
		public String getName() {
			return name;
		}

		public GenericFieldSetter() {
			field.setAccessible(true);
		}

		@Override
		public Object invoke(Object object, Object... params) {
			try {
				field.set(object, params[0]);
				return null;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Could not set field value " + field + " to " + params[0]);
			}
		}

		@Override
		public Object invokeAsync(Object object, int timeout, Object... params) {
			// Runs synchronously; the timeout is ignored.
			return invoke(object, params);
		}

		@Override
		public boolean hasAnnotation(Class<? extends Annotation> annotation) {
			return FieldWrapper.this.hasAnnotation(annotation);
		}

		@Override
		public Method getMethod() {
			return null;
		}

		@Override
		public boolean matches(Class... args) {
			return false;
		}
	}

	/**
	 * Tries getX with any parameters, then isX when the field type is assignable from Boolean,
	 * then reads the field directly; the result is cached.
	 */
	public MethodWrapper getGetter() {
		if (getter == null) {
			getter = clazz.getMethod("get" + _name());
			if (getter == null) {
				if (getType().isAssignableFrom(Boolean.class)) {
					getter = clazz.getMethod("is" + _name());
				}
			}
			if (getter == null) {
				if (field != null)
					getter = new GenericFieldGetter();
			}
		}
		return getter;
	}

	/**
	 * Converts through the value's string form, so the value must not be null.
	 */
	public Object convertTo(Object value) {
		return ConvertUtils.convert(value.toString(), getType());
	}

	protected String _name() {
		return name(field.getName());
	}

	/**
	 * Upper-cases only the first character, so firstName becomes FirstName; the name must not be
	 * empty.
	 */
	public static String name(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
	}

	public String getName() {
		return field != null ? field.getName() : Text.lowercaseFirst(_name());
	}

	public Field getField() {
		return field;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Reads the field directly after making it accessible; like the generic setter, it never
	 * matches argument types.
	 */
	private class GenericFieldGetter implements MethodWrapper {
		@Override
		public String getName() {
			return name;
		}

		public GenericFieldGetter() {
			field.setAccessible(true);
		}

		@Override
		public Object invoke(Object object, Object... params) {
			try {
				return field.get(object);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Object invokeAsync(Object object, int timeout, Object... params) {
			return invoke(object, params);
		}

		@Override
		public boolean hasAnnotation(Class<? extends Annotation> annotation) {
			return FieldWrapper.this.hasAnnotation(annotation);
		}

		@Override
		public Method getMethod() {
			return null;
		}

		@Override
		public boolean matches(Class... args) {
			return false;
		}
	}
}
