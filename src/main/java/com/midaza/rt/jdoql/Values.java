package com.midaza.rt.jdoql;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * The value semantics of JDOQL: equality, comparison, arithmetic and conversions.
 * <p>
 * Numbers are promoted as in Java: Byte, Short and Character to int, then to long, float and
 * double. BigInteger and BigDecimal are wider than all of them: BigInteger with an integral
 * operand stays BigInteger, BigInteger with a floating point operand and BigDecimal with any
 * operand give BigDecimal. A float or double becomes a BigDecimal through its decimal text, so
 * 0.1 and new BigDecimal("0.1") are equal; BigDecimals compare with compareTo, so 1.0 and 1.00
 * are equal. Strings and other Comparables of the same kind compare with compareTo.
 * <p>
 * == and != take null on either side; a relational operator with a null operand is false. Two
 * persistent objects are equal only when they are the same instance; other objects are equal by
 * equals.
 */
final class Values {

    /** Ranks of numeric promotion. */
    private static final int INT = 0;
    private static final int LONG = 1;
    private static final int FLOAT = 2;
    private static final int DOUBLE = 3;
    private static final int BIGINTEGER = 4;
    private static final int BIGDECIMAL = 5;

    /** The result of comparing numbers of which one is NaN. */
    private static final int UNORDERED = Integer.MIN_VALUE;

    private Values() {
    }

    static boolean isNumeric(Object o) {
        return o instanceof Number || o instanceof Character;
    }

    /**
     * Whether values of the static type c are numeric; c may be primitive.
     */
    static boolean isNumericType(Class c) {
        c = wrapper(c);
        return Number.class.isAssignableFrom(c) || c == Character.class;
    }

    /**
     * The wrapper class of a primitive class, else the class itself.
     */
    static Class wrapper(Class c) {
        if (!c.isPrimitive())
            return c;
        if (c == Integer.TYPE) return Integer.class;
        if (c == Long.TYPE) return Long.class;
        if (c == Boolean.TYPE) return Boolean.class;
        if (c == Character.TYPE) return Character.class;
        if (c == Double.TYPE) return Double.class;
        if (c == Float.TYPE) return Float.class;
        if (c == Short.TYPE) return Short.class;
        if (c == Byte.TYPE) return Byte.class;
        return Void.class;
    }

    private static int rank(Object o) {
        if (o instanceof Integer || o instanceof Short || o instanceof Byte || o instanceof Character)
            return INT;
        if (o instanceof Long)
            return LONG;
        if (o instanceof Float)
            return FLOAT;
        if (o instanceof BigInteger)
            return BIGINTEGER;
        if (o instanceof BigDecimal)
            return BIGDECIMAL;
        // Double and other Numbers
        return DOUBLE;
    }

    /**
     * The rank both operands are promoted to.
     */
    private static int promote(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        int r = Math.max(ra, rb);
        if (r == BIGINTEGER && (ra == FLOAT || ra == DOUBLE || rb == FLOAT || rb == DOUBLE))
            return BIGDECIMAL;
        return r;
    }

    private static long longValue(Object o) {
        return o instanceof Character ? ((Character) o).charValue() : ((Number) o).longValue();
    }

    private static int intValue(Object o) {
        return o instanceof Character ? ((Character) o).charValue() : ((Number) o).intValue();
    }

    private static double doubleValue(Object o) {
        return o instanceof Character ? ((Character) o).charValue() : ((Number) o).doubleValue();
    }

    private static float floatValue(Object o) {
        return o instanceof Character ? ((Character) o).charValue() : ((Number) o).floatValue();
    }

    private static BigInteger bigInteger(Object o) {
        if (o instanceof BigInteger)
            return (BigInteger) o;
        return BigInteger.valueOf(longValue(o));
    }

    /**
     * The BigDecimal of a number, or null for a float or double that is NaN or infinite.
     */
    private static BigDecimal bigDecimal(Object o) {
        if (o instanceof BigDecimal)
            return (BigDecimal) o;
        if (o instanceof BigInteger)
            return new BigDecimal((BigInteger) o);
        if (o instanceof Float || o instanceof Double) {
            double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                return null;
            return new BigDecimal(o.toString());
        }
        return BigDecimal.valueOf(longValue(o));
    }

    /**
     * Compares two numbers after promotion: negative, zero or positive, or UNORDERED when one is
     * NaN.
     */
    private static int compareNumbers(Object a, Object b) {
        switch (promote(a, b)) {
            case INT:
            case LONG: {
                long x = longValue(a), y = longValue(b);
                return x < y ? -1 : (x == y ? 0 : 1);
            }
            case FLOAT:
            case DOUBLE:
                return compareDoubles(doubleValue(a), doubleValue(b));
            case BIGINTEGER:
                return bigInteger(a).compareTo(bigInteger(b));
            default: {
                BigDecimal x = bigDecimal(a), y = bigDecimal(b);
                if (x == null || y == null)
                    return compareDoubles(doubleValue(a), doubleValue(b));
                return x.compareTo(y);
            }
        }
    }

    private static int compareDoubles(double x, double y) {
        if (x < y)
            return -1;
        if (x > y)
            return 1;
        if (x == y)
            return 0;
        return UNORDERED;
    }

    /**
     * The == of JDOQL.
     */
    static boolean equal(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        if (isNumeric(a) && isNumeric(b))
            return compareNumbers(a, b) == 0;
        if (a == b)
            return true;
        if (a instanceof PersistenceCapable || b instanceof PersistenceCapable)
            return false;
        return a.equals(b);
    }

    /**
     * The relational operators of JDOQL: op is one of "<", "<=", ">", ">=".
     */
    static boolean relation(String op, Object a, Object b, Errors errors) {
        if (a == null || b == null)
            return false;
        int c;
        if (isNumeric(a) && isNumeric(b)) {
            c = compareNumbers(a, b);
            if (c == UNORDERED)
                return false;
        }
        else {
            c = compareObjects(a, b, errors);
        }
        if (op.equals("<"))
            return c < 0;
        if (op.equals("<="))
            return c <= 0;
        if (op.equals(">"))
            return c > 0;
        return c >= 0;
    }

    /**
     * Compares two non-numeric values with compareTo; they must be Comparables of the same kind.
     */
    private static int compareObjects(Object a, Object b, Errors errors) {
        if (a instanceof Comparable
            && (a.getClass().isInstance(b) || b.getClass().isInstance(a))) {
            try {
                return ((Comparable) a).compareTo(b);
            }
            catch (ClassCastException e) {
                // fall through to the error
            }
        }
        throw errors.query("Cannot compare " + a.getClass().getName() + " with "
                           + b.getClass().getName());
    }

    /**
     * The order of an ordering: null before any value, numbers promoted (NaN after all other
     * numbers), other values by compareTo.
     */
    static int order(Object a, Object b, Errors errors) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (isNumeric(a) && isNumeric(b)) {
            int c = compareNumbers(a, b);
            if (c != UNORDERED)
                return c;
            return Double.compare(doubleValue(a), doubleValue(b));
        }
        return compareObjects(a, b, errors);
    }

    /**
     * The binary arithmetic operators: op is one of "+", "-", "*", "/", "%". + with a String
     * operand concatenates. Arithmetic with null is Unsatisfied, as Java would throw a
     * NullPointerException when unboxing.
     */
    static Object arithmetic(String op, Object a, Object b, Errors errors) {
        if (op.equals("+") && (a instanceof String || b instanceof String))
            return String.valueOf(a) + String.valueOf(b);
        if (a == null || b == null)
            throw Unsatisfied.INSTANCE;
        if (!isNumeric(a) || !isNumeric(b))
            throw errors.query("Operator " + op + " cannot be applied to "
                               + a.getClass().getName() + " and " + b.getClass().getName());
        char o = op.charAt(0);
        try {
            switch (promote(a, b)) {
                case INT: {
                    int x = intValue(a), y = intValue(b);
                    switch (o) {
                        case '+': return Integer.valueOf(x + y);
                        case '-': return Integer.valueOf(x - y);
                        case '*': return Integer.valueOf(x * y);
                        case '/': return Integer.valueOf(x / y);
                        default: return Integer.valueOf(x % y);
                    }
                }
                case LONG: {
                    long x = longValue(a), y = longValue(b);
                    switch (o) {
                        case '+': return Long.valueOf(x + y);
                        case '-': return Long.valueOf(x - y);
                        case '*': return Long.valueOf(x * y);
                        case '/': return Long.valueOf(x / y);
                        default: return Long.valueOf(x % y);
                    }
                }
                case FLOAT: {
                    float x = floatValue(a), y = floatValue(b);
                    switch (o) {
                        case '+': return Float.valueOf(x + y);
                        case '-': return Float.valueOf(x - y);
                        case '*': return Float.valueOf(x * y);
                        case '/': return Float.valueOf(x / y);
                        default: return Float.valueOf(x % y);
                    }
                }
                case DOUBLE: {
                    double x = doubleValue(a), y = doubleValue(b);
                    switch (o) {
                        case '+': return Double.valueOf(x + y);
                        case '-': return Double.valueOf(x - y);
                        case '*': return Double.valueOf(x * y);
                        case '/': return Double.valueOf(x / y);
                        default: return Double.valueOf(x % y);
                    }
                }
                case BIGINTEGER: {
                    BigInteger x = bigInteger(a), y = bigInteger(b);
                    switch (o) {
                        case '+': return x.add(y);
                        case '-': return x.subtract(y);
                        case '*': return x.multiply(y);
                        case '/': return x.divide(y);
                        default: return x.remainder(y);
                    }
                }
                default: {
                    BigDecimal x = bigDecimal(a), y = bigDecimal(b);
                    if (x == null || y == null)
                        throw errors.query("Operator " + op + " cannot be applied to " + a + " and " + b);
                    switch (o) {
                        case '+': return x.add(y);
                        case '-': return x.subtract(y);
                        case '*': return x.multiply(y);
                        case '/':
                            try {
                                return x.divide(y);
                            }
                            catch (ArithmeticException e) {
                                if (y.signum() == 0)
                                    throw e;
                                // no exact quotient
                                return x.divide(y, MathContext.DECIMAL128);
                            }
                        default: return x.remainder(y);
                    }
                }
            }
        }
        catch (ArithmeticException e) {
            throw errors.query("Arithmetic error in " + a + " " + op + " " + b, e);
        }
    }

    /**
     * Unary minus and plus: the operand promoted, and negated for minus.
     */
    static Object negate(boolean minus, Object a, Errors errors) {
        if (a == null)
            throw Unsatisfied.INSTANCE;
        if (!isNumeric(a))
            throw errors.query("Unary " + (minus ? "-" : "+") + " cannot be applied to "
                               + a.getClass().getName());
        switch (rank(a)) {
            case INT: return Integer.valueOf(minus ? -intValue(a) : intValue(a));
            case LONG: return minus ? Long.valueOf(-longValue(a)) : a;
            case FLOAT: return minus ? Float.valueOf(-floatValue(a)) : a;
            case BIGINTEGER: return minus ? ((BigInteger) a).negate() : a;
            case BIGDECIMAL: return minus ? ((BigDecimal) a).negate() : a;
            default: return minus ? Double.valueOf(-doubleValue(a)) : a;
        }
    }

    /**
     * The bitwise complement ~ of an integral value.
     */
    static Object complement(Object a, Errors errors) {
        if (a == null)
            throw Unsatisfied.INSTANCE;
        if (a instanceof Long)
            return Long.valueOf(~((Long) a).longValue());
        if (a instanceof BigInteger)
            return ((BigInteger) a).not();
        if (a instanceof Integer || a instanceof Short || a instanceof Byte || a instanceof Character)
            return Integer.valueOf(~intValue(a));
        throw errors.query("Operator ~ cannot be applied to " + a.getClass().getName());
    }

    /**
     * The value of a boolean operand: a null Boolean is false.
     */
    static boolean isTrue(Object v, Errors errors) {
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        if (v == null)
            return false;
        throw errors.query("Boolean expected, found " + v.getClass().getName() + " " + v);
    }

    /**
     * The cast of a value to a primitive type, as in Java.
     */
    static Object castPrimitive(Class type, Object v, Errors errors) {
        if (v == null)
            throw Unsatisfied.INSTANCE;
        if (type == Boolean.TYPE) {
            if (v instanceof Boolean)
                return v;
        }
        else if (isNumeric(v)) {
            if (type == Integer.TYPE) return Integer.valueOf(intValue(v));
            if (type == Long.TYPE) return Long.valueOf(longValue(v));
            if (type == Double.TYPE) return Double.valueOf(doubleValue(v));
            if (type == Float.TYPE) return Float.valueOf(floatValue(v));
            if (type == Short.TYPE) return Short.valueOf((short) intValue(v));
            if (type == Byte.TYPE) return Byte.valueOf((byte) intValue(v));
            if (type == Character.TYPE) return Character.valueOf((char) intValue(v));
        }
        throw errors.query("Cannot cast " + v.getClass().getName() + " to " + type.getName());
    }

    /**
     * Whether the collection or array c holds an element equal to v.
     */
    static boolean contains(Object c, Object v, Errors errors) {
        for (Iterator it = elements(c, errors); it.hasNext();) {
            if (equal(it.next(), v))
                return true;
        }
        return false;
    }

    /**
     * Whether the collection, map or array c is empty; a null one is empty.
     */
    static boolean isEmpty(Object c, Errors errors) {
        if (c == null)
            return true;
        if (c instanceof Collection)
            return ((Collection) c).isEmpty();
        if (c instanceof Map)
            return ((Map) c).isEmpty();
        if (c.getClass().isArray())
            return Array.getLength(c) == 0;
        throw errors.query("isEmpty() cannot be applied to " + c.getClass().getName());
    }

    /**
     * The elements of a collection or an array.
     */
    static Iterator elements(final Object c, Errors errors) {
        if (c instanceof Collection)
            return ((Collection) c).iterator();
        if (c != null && c.getClass().isArray()) {
            return new Iterator() {
                private int i;
                private final int n = Array.getLength(c);

                public boolean hasNext() {
                    return i < n;
                }

                public Object next() {
                    return Array.get(c, i++);
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        throw errors.query("contains() cannot be applied to "
                           + (c == null ? "null" : c.getClass().getName()));
    }
}
