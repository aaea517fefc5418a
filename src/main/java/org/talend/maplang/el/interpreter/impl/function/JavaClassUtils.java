/*
 * Resolves a constructor or method by reflection from the runtime values an expression passes,
 * then reshapes those values so that a varargs member can be invoked with them. The value arrays
 * become class arrays, where a null value keeps a null slot. The isAssignableFrom overloads match
 * each candidate's generic parameter types against those classes, and the first candidate that
 * fits is returned. After a match, toVarArgs packs the trailing values into the array the varargs
 * parameter expects, turning boxed arrays into primitive arrays when the component type is
 * primitive. The static blocks fill the box and unbox maps when the class loads.
 */
package org.talend.maplang.el.interpreter.impl.function;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class JavaClassUtils {

    /**
     * Derives the argument classes from the values and picks the first public constructor they
     * fit.
     */
    static Constructor<?> getConstructor(Class<?> javaClass, Object[] parameterValues)
            throws NoSuchMethodException {
        return getConstructor(javaClass, getParameterTypes(parameterValues));

    }

    static Method getMethod(Class<?> javaClass, String methodName, Object[] parameterValues)
            throws NoSuchMethodException {
        return getMethod(javaClass, methodName, getParameterTypes(parameterValues));
    }

    /**
     * A null element keeps a null slot, which later matches any non-primitive parameter; a null
     * array gives null.
     */
    static Class<?>[] getParameterTypes(Object[] values) {
        if (values == null) {
            return null;
        }
        Class<?>[] classes = new Class<?>[values.length];
        for (int i = 0; i < values.length; i++) {
            classes[i] = values[i] == null ? null : values[i].getClass();
        }
        return classes;
    }

    /**
     * Scans the public constructors in the order reflection returns them and returns the first
     * whose parameters accept the given classes, so when two overloads both fit, that order
     * decides. If none fits, it throws NoSuchMethodException naming the class and the classes
     * tried.
     */
    static Constructor<?> getConstructor(Class<?> javaClass, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        for (Constructor<?> ctor : javaClass.getConstructors()) {
            if (isAssignableFrom(ctor.getGenericParameterTypes(), ctor.isVarArgs(), parameterTypes)) {
                return ctor;
            }
        }
        throw new NoSuchMethodException(javaClass.getName() + "#init" + Arrays.toString(parameterTypes));
    }

    static Method getMethod(Class<?> javaClass, String methodName, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        // The methods the class declares, then the public ones it inherits.
        for (Method m : ArrayUtils.addAll(javaClass.getDeclaredMethods(), javaClass.getMethods())) {
            // Only the name and the argument fit count, and the first candidate in the combined
            // order wins, so a declared overload is chosen before an inherited one that also fits.
            if (m.getName().equals(methodName)
                    && isAssignableFrom(m.getGenericParameterTypes(), m.isVarArgs(), parameterTypes)) {
                // This lets a declared non-public method be invoked later.
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(javaClass.getName() + "#" + methodName + Arrays.toString(parameterTypes));
    }

    /**
     * Decides whether runtime argument classes can be passed to a parameter list. Example for
     * (String, int...): [String] fits because the only unfilled parameter is the varargs one, and
     * [String, Integer, Integer] fits because each trailing class boxes to the component type. For
     * a non-varargs (String, int), [String, Integer, Long] fails because a value is left over
     * after the last parameter.
     */
    static boolean isAssignableFrom(Type[] methodParms, boolean isVarArgs, Class<?>[] parameterTypes) {
        // A parameterless member accepts only an empty argument list.
        if (methodParms.length == 0 && parameterTypes.length > 0) {
            return false;
        }
        for (int i = 0; i < methodParms.length; i++) {
            if (i >= parameterTypes.length) {
                // Running out of values is allowed only when the unfilled parameter is the varargs
                // one.
                return isVarArgs && i == methodParms.length - 1;
            }
            if (i == methodParms.length - 1) {
                if (!isVarArgs) {
                    if (isAssignableFrom(methodParms[i], parameterTypes[i])) {
                        // The last fixed parameter fits only if no extra values follow it.
                        return i == parameterTypes.length - 1;
                    } else {
                        return false;
                    }
                } else {
                    // Every remaining value must fit the varargs component type; an array value is
                    // judged by its own component, so a ready-made String[] passed for String...
                    // also fits.
                    Class<?> c1 = getClass(methodParms[i]).getComponentType();
                    for (int j = i; j < parameterTypes.length; j++) {
                        Class<?> c2 = parameterTypes[j];
                        if (c2 != null && c2.isArray()) {
                            c2 = c2.getComponentType();
                        }
                        if (!isAssignableFrom(c1, c2)) {
                            return false;
                        }
                    }
                }
            } else {
                // Each leading parameter must accept the value at the same index.
                if (!isAssignableFrom(methodParms[i], parameterTypes[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When both sides are arrays, their component types are compared, so Integer[] fits a Number[]
     * parameter; otherwise the plain classes are compared.
     */
    static boolean isAssignableFrom(Type t, Class<?> c2) {
        Class<?> c1 = getClass(t);
        if (c1.isArray() && c2 != null && c2.isArray()) {
            return isAssignableFrom(getClass(c1.getComponentType()), c2.getComponentType());
        }
        return isAssignableFrom(c1, c2);
    }

    /**
     * A null value fits any reference parameter but no primitive one; otherwise both sides are
     * boxed first, so an Integer fits an int parameter. There is no primitive widening: an Integer
     * does not fit a long parameter, because Long is not assignable from Integer.
     */
    static boolean isAssignableFrom(Class<?> c1, Class<?> c2) {
        return c2 == null ? !c1.isPrimitive() : box(c1).isAssignableFrom(box(c2));
    }

    /**
     * Reduces a generic type to a class that can be matched: a parameterized type gives its raw
     * class, any generic array gives Object[], and a type variable or wildcard gives Object.
     */
    static Class<?> getClass(Type t) {
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        } else if (t instanceof GenericArrayType) {
            return Object[].class;

        } else if (t instanceof Class<?>) {
            return (Class<?>) t;
        }
        return Object.class;
    }

    /**
     * Only varargs members are reshaped; for any other member the values pass through unchanged.
     */
    static Object[] toVarArgs(Executable method, Object[] parameterValues) {
        if (method.isVarArgs()) {
            Class<?>[] methodParameterTypes = method.getParameterTypes();
            parameterValues = getVarArgs(parameterValues, methodParameterTypes);
        }
        return parameterValues;
    }

    /**
     * Builds the argument array that reflection expects for a varargs member: the fixed values are
     * copied as they are, and the rest go into one array in the last slot.
     */
    static Object[] getVarArgs(Object[] args, Class<?>[] methodParameterTypes) {
        // When the count already matches and the last value is null or exactly the varargs array
        // class, the values are treated as already packed and passed through.
        if (args.length == methodParameterTypes.length
                && (args[args.length - 1] == null
                        || args[args.length - 1].getClass().equals(methodParameterTypes[methodParameterTypes.length - 1]))) {
            // Already varargs
            return args;
        }

        Object[] newArgs = new Object[methodParameterTypes.length];
        System.arraycopy(args, 0, newArgs, 0, methodParameterTypes.length - 1);

        Class<?> varArgComponentType = methodParameterTypes[methodParameterTypes.length - 1].getComponentType();
        // Example: for (String, int...) and values ["a", 1, 2], varArgLength is 3 - 2 + 1 = 2 and
        // the result is ["a", int[]{1, 2}]; with values ["a"] it is 0, and an empty array is
        // passed.
        int varArgLength = args.length - methodParameterTypes.length + 1;

        // The array is created with the boxed component type because System.arraycopy cannot copy
        // from an Object[] into a primitive array and would throw ArrayStoreException.
        Object varArgsArray = Array.newInstance(box(varArgComponentType), varArgLength);
        System.arraycopy(args, methodParameterTypes.length - 1, varArgsArray, 0, varArgLength);

        // A primitive varargs parameter needs a primitive array, so the boxed array is converted
        // element by element.
        if (varArgComponentType.isPrimitive()) {
            if (varArgsArray instanceof Short[]) {
                varArgsArray = toPrimitive((Short[]) varArgsArray);
            } else if (varArgsArray instanceof Integer[]) {
                varArgsArray = toPrimitive((Integer[]) varArgsArray);
            } else if (varArgsArray instanceof Long[]) {
                varArgsArray = toPrimitive((Long[]) varArgsArray);
            } else if (varArgsArray instanceof Float[]) {
                varArgsArray = toPrimitive((Float[]) varArgsArray);
            } else if (varArgsArray instanceof Double[]) {
                varArgsArray = toPrimitive((Double[]) varArgsArray);
            } else if (varArgsArray instanceof Character[]) {
                varArgsArray = toPrimitive((Character[]) varArgsArray);
            } else if (varArgsArray instanceof Byte[]) {
                varArgsArray = toPrimitive((Byte[]) varArgsArray);
            } else if (varArgsArray instanceof Boolean[]) {
                varArgsArray = toPrimitive((Boolean[]) varArgsArray);
            }

        }
        newArgs[methodParameterTypes.length - 1] = varArgsArray;

        return newArgs;
    }

    /**
     * Returns the wrapper for a primitive and any other class unchanged; void is not a key in the
     * map, so box yields null for it.
     */
    public static Class<?> box(Class<?> c) {
        return c.isPrimitive() ? UNBOXED.get(c) : c;
    }

    /**
     * Maps each of the eight primitive types to its wrapper class; box reads it.
     */
    static Map<Class<?>, Class<?>> UNBOXED = new HashMap<>();

    static {
        UNBOXED.put(short.class, Short.class);
        UNBOXED.put(int.class, Integer.class);
        UNBOXED.put(long.class, Long.class);
        UNBOXED.put(float.class, Float.class);
        UNBOXED.put(double.class, Double.class);
        UNBOXED.put(char.class, Character.class);
        UNBOXED.put(byte.class, Byte.class);
        UNBOXED.put(boolean.class, Boolean.class);
    }

    /**
     * The inverse of box: a wrapper class gives its primitive, and anything else is returned
     * unchanged.
     */
    public static Class<?> unbox(Class<?> c) {
        return BOXED.containsKey(c) ? BOXED.get(c) : c;
    }

    /**
     * Holds the same eight pairs as UNBOXED, reversed, for unbox.
     */
    static Map<Class<?>, Class<?>> BOXED = new HashMap<>();

    static {
        BOXED.put(Short.class, short.class);
        BOXED.put(Integer.class, int.class);
        BOXED.put(Long.class, long.class);
        BOXED.put(Float.class, float.class);
        BOXED.put(Double.class, double.class);
        BOXED.put(Character.class, char.class);
        BOXED.put(Byte.class, byte.class);
        BOXED.put(Boolean.class, boolean.class);
    }

    /**
     * Unboxes element by element for getVarArgs; the other toPrimitive overloads do the same for
     * their own types.
     */
    private static short[] toPrimitive(final Short[] source) {
        short[] target = new short[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].shortValue();
        }
        return target;
    }

    private static int[] toPrimitive(final Integer[] source) {
        int[] target = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].intValue();
        }
        return target;
    }

    private static long[] toPrimitive(final Long[] source) {
        long[] target = new long[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].longValue();
        }
        return target;
    }

    private static float[] toPrimitive(final Float[] source) {
        float[] target = new float[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].floatValue();
        }
        return target;
    }

    private static double[] toPrimitive(final Double[] source) {
        double[] target = new double[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].doubleValue();
        }
        return target;
    }

    private static char[] toPrimitive(final Character[] source) {
        char[] target = new char[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].charValue();
        }
        return target;
    }

    private static byte[] toPrimitive(final Byte[] source) {
        byte[] target = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].byteValue();
        }
        return target;
    }

    private static boolean[] toPrimitive(final Boolean[] source) {
        boolean[] target = new boolean[source.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].booleanValue();
        }
        return target;
    }
}
