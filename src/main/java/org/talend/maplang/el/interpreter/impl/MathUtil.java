package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;

/**
 * Provide utility comparison methods for floating point types
 */
public class MathUtil {

    public static final float DEFAULT_FLOAT_RELATIVE_EPSILON = 1e-6f;
    public static final double DEFAULT_DOUBLE_RELATIVE_EPSILON = 1e-6;

    /**
     * NaN or infinite operands would make diff or largest * epsilon NaN or infinite, for example
     * Infinity - Infinity gives NaN. The comparison would then be meaningless, so these operands
     * are rejected up front.
     */
    private static void checkFloatOperands(float x, float y) {
        if (Float.isNaN(x) || Float.isNaN(y) || Float.isInfinite(x) || Float.isInfinite(y)) {
            throw new ExprInterpreterException(Messages.getMessage("MathUtil.invalidOperands"));
        }
    }

    private static void checkDoubleOperands(double x, double y) {
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
            throw new ExprInterpreterException(Messages.getMessage("MathUtil.invalidOperands"));
        }
    }


    /**
     * <p>
     * Compares two floats, testing that they are within a certain
     * distance of each other.
     * </p>
     * <p>
     * The epsilon is relative and hold a value equivalent of 6 decimal place of loss of precision.
     * </p>
     *
     * @param x The first float
     * @param y The second float
     * @return {@code true} if the values are equal or within the given epsilon, {@code false} otherwise.
     * @throws ExprInterpreterException when either x or y is NaN or Infinity
     */
    public static boolean equals(final float x, final float y) {
        return equals(x, y, DEFAULT_FLOAT_RELATIVE_EPSILON);
    }

    /**
     * <p>
     * Compares two floats, testing that they are within a certain
     * distance of each other.
     * </p>
     *
     * @param x               The first float
     * @param y               The second float
     * @param relativeEpsilon The relative epsilon
     * @return {@code true} if the values are equal or within the given epsilon, {@code false} otherwise.
     * @throws ExprInterpreterException when either x or y is NaN or Infinity
     */
    public static boolean equals(final float x,
                                 final float y,
                                 final float relativeEpsilon) {
        checkFloatOperands(x, y);

        final float absX = Math.abs(x);
        final float absY = Math.abs(y);
        // Scaling by the larger magnitude makes the result the same whichever operand comes first.
        final float largest = absX > absY ? absX : absY;
        // The sign of the given epsilon is ignored, so a negative value acts like its magnitude.
        final float epsilon = Math.abs(relativeEpsilon);
        final float diff = Math.abs(x - y);

        // With the default 1e-6, 0.5 and 0.5000005 differ by 5e-7 and are equal. 1000 and
        // 1000.0005 differ by 5e-4, under 1000 * 1e-6 = 1e-3, and are equal. 1000 and 1000.002 are
        // not.
        if (largest < 1 && diff < epsilon) {
            // Both values are small, so the epsilon is used as an absolute bound
            return true;
        } else {
            // Significant value so multiply by epsilon by the largest of x, y
            return diff < (largest * epsilon);
        }

    }

    /**
     * <p>
     * Compares two doubles, testing that they are within a certain
     * distance of each other.
     * </p>
     * <p>
     * The epsilon is relative and hold a value equivalent of 6 decimal place of loss of precision.
     * </p>
     *
     * @param x The first double
     * @param y The second double
     * @return {@code true} if the values are equal or within the given epsilon, {@code false} otherwise.
     * @throws ExprInterpreterException when either x or y is NaN or Infinity
     */
    public static boolean equals(final double x,
                                 final double y) {
        return equals(x, y, DEFAULT_DOUBLE_RELATIVE_EPSILON);
    }

    /**
     * <p>
     * Compares two doubles, testing that they are within a certain
     * distance of each other.
     * </p>
     *
     * @param x               The first double
     * @param y               The second double
     * @param relativeEpsilon The relative epsilon
     * @return {@code true} if the values are equal or within the given epsilon, {@code false} otherwise.
     * @throws ExprInterpreterException when either x or y is NaN or Infinity
     */
    public static boolean equals(final double x,
                                 final double y,
                                 final double relativeEpsilon) {
        // Same rules as the float version, applied in double precision.
        checkDoubleOperands(x, y);

        final double absX = Math.abs(x);
        final double absY = Math.abs(y);
        final double largest = absX > absY ? absX : absY;
        final double epsilon = Math.abs(relativeEpsilon);
        final double diff = Math.abs(x - y);

        if (largest < 1 && diff < epsilon) {
            // Both values are small, so the epsilon is used as an absolute bound
            return true;
        } else {
            // Significant value so multiply by epsilon by the largest of x, y
            return diff < (largest * epsilon);
        }
    }

}
