package org.talend.maplang.el.interpreter.impl.function;

import java.lang.reflect.Method;

import org.talend.maplang.el.interpreter.impl.ExprValue;

/**
 * This class allows to execute Java methods when using the <tt>java:call</tt>
 * pseudo-function.
 */
public class JavaFunction {
	/**
	 * The pseudo-function name that isJavaFunction matches exactly; comparison is case-sensitive.
	 */
	public static final String JAVA_CALL = "java:call";
	private final String _className;
	private final String _methodName;
	private final ClassLoader _cl;
	
	public static boolean isJavaFunction(String name) {
		return JAVA_CALL.equals(name);
	}

	public JavaFunction(String className, String methodName, ClassLoader cl) {
		_className = className;
		_methodName = methodName;
		_cl = cl;
	}

	/**
	 * Executes a static method.
	 * @param arguments the set of arguments for the method call
	 * @return the result of the method call
	 * @throws ExprLangFunctionException if an errors occurs
	 */
	public ExprValue callStatic(ExprValue[] arguments) throws ExprLangFunctionException {
		// The class is looked up through the given loader on every call; nothing is cached between
		// calls.
		final Class<?> javaClass = getClass(_className, _cl);
        // Arguments are unwrapped to plain Java values first, so the method is matched against the
        // runtime values.
        final Object result = invokeStaticMethod(javaClass,_methodName,getParameterValues(arguments));
        return new ExprValue(result);
	}

	/**
	 * Execute a constructor and the selected method on the created instance.
	 * @param constructorArgs constructor arguments
	 * @param methodArgs method arguments
	 * @return the result of the method invocation
	 * @throws ExprLangFunctionException if an error occurs
	 */
	public ExprValue call(ExprValue[] constructorArgs, ExprValue[] methodArgs) throws ExprLangFunctionException {
		final Class<?> javaClass = getClass(_className, _cl);
        // A fresh instance is built on every call, and the method is looked up only after the
        // constructor succeeds.
        final Object object = invokeConstructor(javaClass,getParameterValues(constructorArgs));
        final Object result = invokeMethod(object,_methodName,getParameterValues(methodArgs));
        return new ExprValue(result);
	}

	/**
	 * An empty array yields an empty value array, which selects a no-argument constructor or
	 * method.
	 */
	private Object[] getParameterValues(ExprValue[] arguments) {
		Object[] values = new Object[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			values[i] = arguments[i].getValue();
		}
		return values;
	}

	private Class<?> getClass(String className, ClassLoader cl) {
		try {
			// Passing true runs the class's static initializers when it is first loaded through
			// this loader.
			return Class.forName(className, true, cl);
		} catch (ClassNotFoundException e) {
			throw new ExprLangFunctionException(e);
		}
	}
	
	
    private Object invokeStaticMethod(Class<?> javaClass, String methodName, Object[] parameterValues) {
        // Lookup and invocation failures alike surface as ExprLangFunctionException.
        try {
            Method m = JavaClassUtils.getMethod(javaClass,methodName,parameterValues);
            // The receiver is null because the method is static.
            return m.invoke(null,JavaClassUtils.toVarArgs(m,parameterValues));
        } catch(Exception e) {
            // TOFIX if e instance of InvocationTargetException --> unwrap the target exception
        	throw new ExprLangFunctionException(e);
        }
    }

    private Object invokeMethod(Object javaClass, String methodName, Object[] parameterValues) {
        try {
            // The method is looked up on the runtime class of the instance.
            Method m = JavaClassUtils.getMethod(javaClass.getClass(),methodName,parameterValues);
            return m.invoke(javaClass,JavaClassUtils.toVarArgs(m,parameterValues));
        } catch(Exception e) {
            // TOFIX if e instance of InvocationTargetException --> unwrap the target exception
        	throw new ExprLangFunctionException(e);
        }
    }

    private Object invokeConstructor(Class<?> javaClass, Object[] parameterValues) {
        try {
            return JavaClassUtils.getConstructor(javaClass,parameterValues).newInstance(parameterValues);
        } catch(Exception e) {
            // TOFIX if e instance of InvocationTargetException --> unwrap the target exception
        	throw new ExprLangFunctionException(e);
        }
    }

	
}
