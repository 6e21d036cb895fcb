/*
 * Wraps Java reflection so that checked reflective exceptions become RuntimeExceptions, or null
 * where an enforce flag is false. Field, method and annotation lookups walk from the given class
 * up through its superclasses, stopping before Object. At each level they search the members
 * declared there, so a subclass's member is found before a parent's one. The constructor helpers
 * find a declared constructor by argument types, make it accessible and invoke it.
 */
package lib.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ReflectionUtils {
	
	public static Class<?> loadClass(ClassLoader classLoader, String className) {
		return loadClassOptional(classLoader, className, true);
	}
	
	public static Class<?> loadClassOptional(ClassLoader classLoader, String className, boolean enforce) {
		// A null loader means this class's own loader. With enforce false, a missing class gives
		// null instead of an exception.
		ClassLoader cl = (classLoader == null) ? ReflectionUtils.class.getClassLoader() : classLoader;
		try {
			return cl.loadClass(className); 
		} catch (ClassNotFoundException e) {
			if (enforce) throw new RuntimeException(e);
			else return null;
		}		
	}

	public static <C> Class<C> findClass(String className) {
		// The generic cast is unchecked, so a wrong type only fails where the result is used as C.
		return (Class<C>) loadClass(null, className);
	}

	public static <C> Class<C> findClassOptional(String className, boolean enforce) {
		return (Class<C>) loadClassOptional(null, className, enforce);
	}	
	
	public static <T> T newInstance(Class<T> clazz) {
		try {
			// Class.newInstance needs a no-argument constructor that can be reached. Exceptions
			// thrown by that constructor pass through as they are, not wrapped by these catches.
			return (T)clazz.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invokeMethod(Method m, Object target, Object...args) {
		try {
			// Access failures and exceptions thrown by the method are both wrapped; a thrown
			// exception is the cause of the InvocationTargetException inside.
			return m.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Field findField(Class<?> c, String fieldName) {
		return findFieldInHierarchy(c, fieldName, false);
	}

	public static Field findFieldInHierarchy(Class<?> c, String fieldName, boolean makeAccessible) {
		// Recursion stops at Object, so Object's own fields are never returned, and the first
		// match by name wins. c must be a class whose superclass chain reaches Object.
		if (c == Object.class) return null;
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(fieldName)) {
				if (makeAccessible) f.setAccessible(true);
				return f;
			}
		}
		return findFieldInHierarchy(c.getSuperclass(), fieldName, makeAccessible);
	}
	
	public static Field findFieldOf(Object target, String fieldName) {
		return findField(target.getClass(), fieldName);
	}
	
	public static Field findFieldOfAccessible(Object target, String fieldName, boolean makeAccessible) {
		return findFieldInHierarchy(target.getClass(), fieldName, makeAccessible);
	}	
	
	public static List<Annotation> getAnnotations(Class<?> cls, AnnotationFilter annotationFilter, boolean unique) {
		List<Annotation> alist = new ArrayList<Annotation>();
		return collectAnnotations(cls, annotationFilter, unique, alist);
	}
	
	/**
	 * Class.getAnnotations already includes inherited annotations, so without unique the same one
	 * can be added once per level. With unique, an annotation is skipped when one of the same type
	 * was already collected, so a subclass's annotation hides an inherited one.
	 */
	private static List<Annotation> collectAnnotations(Class<?> c, AnnotationFilter af, boolean unique, List<Annotation> alist) {
		if (c == Object.class) return alist; // done
		for (Annotation a : c.getAnnotations()) {
			if (af == null || af.accept(a)) {
				if (unique) {
					if (!containsAnnotationType(alist, a)) alist.add(a);
				} else {
					alist.add(a);
				}
			}
		}
		
		return collectAnnotations(c.getSuperclass(), af, unique, alist);
	}

	public static List<Field> getFields(Class<?> cls, FieldFilter fieldFilter, boolean unique) {
		List<Field> injectableFields = new ArrayList<Field>();
		return collectFields(cls, fieldFilter, unique, injectableFields);
	}
	
	/**
	 * Each class's fields are added before its superclass's. With unique, a superclass field is
	 * dropped when a collected field has the same name, e.g. a subclass "id" hides the parent's
	 * "id".
	 */
	private static List<Field> collectFields(Class<?> cls, FieldFilter fieldFilter, boolean unique, List<Field> fieldList) {
		if (cls == Object.class) return fieldList;
		for (Field f : cls.getDeclaredFields()) {
			if (fieldFilter == null || fieldFilter.accept(f)) {
				if (unique) {
					if (!containsFieldName(fieldList, f)) fieldList.add(f);					
				} else {
					fieldList.add(f);
				}
			}
		}
		return collectFields(cls.getSuperclass(), fieldFilter, unique, fieldList);
	}
	
	public static <T> T newInstanceFromArg(Class<T> clazz, Object arg) {
		try {
			Constructor<T> c;
			// The constructor is looked up by the exact runtime class of arg, so a constructor
			// declared with a supertype, interface or primitive parameter is not found and a
			// RuntimeException results. A null arg throws NullPointerException.
			c = (Constructor<T>) clazz.getDeclaredConstructor(arg.getClass());
			if (!c.isAccessible()) c.setAccessible(true);
			return c.newInstance(arg);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static <T> T newInstanceWithArg(Class<T> clazz, Object arg) {
		try {
			Constructor<T> c;
			c = (Constructor<T>) clazz.getDeclaredConstructor(arg.getClass());
			if (!c.isAccessible()) c.setAccessible(true);
			return c.newInstance(arg);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static <T> T newInstanceWithType(Class<T> clazz, Object arg, Class<?> argClass) {
		try {
			Constructor<T> c;
			// An explicit argClass lets a constructor that is declared with a supertype parameter
			// match a subtype argument.
			c = clazz.getDeclaredConstructor(argClass);
			if (!c.isAccessible()) c.setAccessible(true);
			return c.newInstance(arg);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}		
	}	
	
	public static <T> T newInstanceWithArgs(Class<T> clazz, Object arg, Object...args) {
		try {
			Constructor<T> c;
			// The parameter types are arg's class followed by each extra argument's class, and the
			// values keep the same order. So (a, b, c) looks up a constructor taking exactly the
			// classes of a, b and c.
			Class<?>[] cargs = new Class[args.length + 1];
			cargs[0] = arg.getClass();
			for (int i = 1; i < cargs.length; i++) cargs[i] = args[i-1].getClass();			
			c = (Constructor<T>) clazz.getDeclaredConstructor(cargs);
			if (!c.isAccessible()) c.setAccessible(true);
			Object[] initargs = new Object[args.length + 1];
			initargs[0] = arg;
			System.arraycopy(args, 0, initargs, 1, initargs.length-1);
			return c.newInstance(initargs);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static <T> T newInstanceVarargs(Class<T> clazz, Object...args) {
		try {
			Constructor<T> c;
			Class<?>[] cargs = new Class[args.length];
			// None of args may be null, since each one's runtime class selects the constructor.
			for (int i = 0; i < cargs.length; i++) cargs[i] = args[i].getClass();			
			c = (Constructor<T>) clazz.getDeclaredConstructor(cargs);
			if (!c.isAccessible()) c.setAccessible(true);
			return c.newInstance(args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}		
	}	
	
	public static <T> T newInstanceByName(String className, Object arg, Class<?> argClass) {
		Class<T> c = findClass(className);
		return newInstanceWithType(c, arg, argClass);		
	}	
	
	public static <T> T getFieldValue(Field field) {
		// A null target reads a static field.
		return getFieldValueOf(field, null);
	}
	
	public static <T> T getFieldValueOf(Field field, Object target) {
		try {
			return (T)field.get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}		
	}
	
	private static boolean containsAnnotationType(List<Annotation> list, Annotation a) {
		Class<? extends Annotation> anType = a.annotationType();
		for (Annotation annotation : list) {
			if (annotation.annotationType().equals(anType)) return true;
		}
		return false;
	}
	
	private static boolean containsFieldName(List<Field> list, Field field) {
		String name = field.getName();
		for (Field f : list) {
			if (f.getName().equals(name)) return true;
		}
		return false;
	}
	
	public static void setFieldValue(Field field, Object target, Object value) {
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Method findMethod(Class<?> c, String methodName) {
		return findMethodInHierarchy(c, methodName, false);
	}

	/**
	 * Only the name is compared, so when methods are overloaded the first one getDeclaredMethods
	 * returns wins, and that order is not specified.
	 */
	public static Method findMethodInHierarchy(Class<?> c, String methodName, boolean makeAccessible) {
		if (c == Object.class) return null;
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(methodName)) {
				if (makeAccessible) m.setAccessible(true);
				return m;
			}
		}
		return findMethodInHierarchy(c.getSuperclass(), methodName, makeAccessible);
	}	
	
	/**
	 * Unlike the hierarchy searches, getField sees only public fields, including inherited and
	 * interface ones.
	 */
	public static Field getPublicField(Class<?> clazz, String name, boolean enforce) {
		try {
			return clazz.getField(name);
		} catch (NoSuchFieldException e) {
			if (enforce) throw new RuntimeException(e);
			else return null;
		}
	}
	
	public interface AnnotationFilter {
		boolean accept(Annotation annotation);
	}
	
	public interface FieldFilter {
		boolean accept(Field field);
	}
}
