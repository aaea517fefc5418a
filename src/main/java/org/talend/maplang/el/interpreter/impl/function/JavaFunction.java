/*
 * Runs a Java method named in an expression. The class is loaded by name through the given class
 * loader, the expression argument values are unwrapped to plain objects, and JavaClassUtils
 * locates and invokes the member. callStatic invokes a static method directly, while call first
 * constructs an instance with one argument list and then invokes the method on it with another.
 * The factory wraps the Java result back into an expression value, and every reflection failure
 * surfaces as an ExprLangFunctionException.
 */
package org.talend.maplang.el.interpreter.impl.function;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;

public class JavaFunction {

    public static final String JAVA_CALL = "java:call";

    public static final String JAVA_NEW = "java:new";

    private final String _className;

    private final String _methodName;

    private final ClassLoader _cl;

    private ExprValueFactory _exprValueFactory;

    /**
     * Function names for a Java call and for a Java instantiation; the comparison is exact and
     * case-sensitive.
     */
    public static boolean isJavaCall(String name) {
        return JAVA_CALL.equals(name);
    }

    public static boolean isJavaNew(String name) {
        return JAVA_NEW.equals(name);
    }

    public JavaFunction(String className, String methodName, ClassLoader cl, ExprValueFactory exprValueFactory) {
        this._className = className;
        this._methodName = methodName;
        this._cl = cl;
        this._exprValueFactory = exprValueFactory;
    }

    public ExprValue callStatic(ExprValue[] arguments) throws ExprLangFunctionException {
        Class<?> javaClass = getClass(_className, _cl);
        Object result = invokeStaticMethod(javaClass, _methodName, getParameterValues(arguments));
        return _exprValueFactory.create(result);
    }

    public ExprValue call(ExprValue[] constructorArgs, ExprValue[] methodArgs) throws ExprLangFunctionException {
        Class<?> javaClass = getClass(_className, _cl);
        Object object = invokeConstructor(javaClass, getParameterValues(constructorArgs));
        // The constructed object exists only for this one invocation.
        Object result = invokeMethod(object, _methodName, getParameterValues(methodArgs));
        return _exprValueFactory.create(result);
    }

    private Object[] getParameterValues(ExprValue[] arguments) {
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = arguments[i].getValue();
        }
        return values;
    }

    private Class<?> getClass(String className, ClassLoader cl) {
        try {
            // Loading with initialize set to true runs the class's static initializers on first
            // use.
            return Class.forName(className, true, cl);
        } catch (ClassNotFoundException e) {
            // ExprLangFunctionException is unchecked, since getClass declares no throws clause.
            throw new ExprLangFunctionException(e);
        }
    }

    private Object invokeStaticMethod(Class<?> javaClass, String methodName, Object[] parameterValues) {
        try {
            Method m = JavaClassUtils.getMethod(javaClass, methodName, parameterValues);
            // A null target is what Method.invoke takes for a static method.
            return m.invoke(null, JavaClassUtils.toVarArgs(m, parameterValues));
        } catch (Exception e) {
            // Wraps everything reflection can raise, including NoSuchMethodException when no
            // method fits and InvocationTargetException when the called method itself throws.
            throw new ExprLangFunctionException(e);
        }
    }

    private Object invokeMethod(Object target, String methodName, Object[] parameterValues) {
        try {
            // The method is looked up on the runtime class of the constructed object, not on the
            // class loaded by name.
            Method m = JavaClassUtils.getMethod(target.getClass(), methodName, parameterValues);
            return m.invoke(target, JavaClassUtils.toVarArgs(m, parameterValues));
        } catch (Exception e) {
            throw new ExprLangFunctionException(e);
        }
    }

    private Object invokeConstructor(Class<?> javaClass, Object[] parameterValues) {
        try {
            Constructor<?> c = JavaClassUtils.getConstructor(javaClass, parameterValues);
            return c.newInstance(JavaClassUtils.toVarArgs(c, parameterValues));
        } catch (Exception e) {
            throw new ExprLangFunctionException(e);
        }
    }
}
