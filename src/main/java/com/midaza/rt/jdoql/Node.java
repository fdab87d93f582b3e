package com.midaza.rt.jdoql;

import java.util.Iterator;

/**
 * A node of the expression tree of a filter or an ordering, as the Parser builds it.
 * <p>
 * {@link #eval(Env)} gives the value of the node for the candidate and the variables of the Env.
 * {@link #test(Env, Cont)} is how a filter is evaluated: it tells whether the node is true for
 * some binding of the variables that are not bound yet, and for each binding that makes it true
 * it asks the continuation whether the rest of the filter is true as well. So
 * <code>employees.contains(e) &amp;&amp; e.salary &gt; 1000</code> binds e to each element of
 * employees in turn, until e.salary &gt; 1000 is true for one of them.
 * <p>
 * Where Java would throw a NullPointerException or a ClassCastException (navigation through
 * null, a failing cast), evaluation throws Unsatisfied: as the JDO API says of navigation through
 * a null-valued field, the filter is false for the binding of the variables being tried, and
 * other bindings may still qualify the candidate (see Contains). So both
 * <code>address.city == "Rome"</code> and <code>!(address.city == "Rome")</code> are false when
 * address is null.
 */
abstract class Node {

    /** Where the node starts in the text. */
    final int pos;
    /** The static type of the node, or null when it is not known before evaluation. */
    Class type;

    Node(int pos, Class type) {
        this.pos = pos;
        this.type = type;
    }

    /**
     * The rest of a filter, evaluated once the variables of a node are bound.
     */
    interface Cont {
        boolean proceed(Env env);
    }

    /** The continuation of a whole filter: nothing is left to test. */
    static final Cont TRUE = new Cont() {
        public boolean proceed(Env env) {
            return true;
        }
    };

    /**
     * The value of the node.
     */
    abstract Object eval(Env env);

    /**
     * Whether the node is true, together with the continuation, for some binding of the unbound
     * variables; the variables are unbound again when this returns.
     */
    boolean test(Env env, Cont k) {
        return Values.isTrue(eval(env), env.errors) && k.proceed(env);
    }

    /**
     * The value of the node, or null where the evaluation is Unsatisfied; used for orderings.
     */
    final Object evalOrNull(Env env) {
        try {
            return eval(env);
        }
        catch (Unsatisfied u) {
            return null;
        }
    }

    /** A literal: a number, character, String, boolean or null. */
    static final class Literal extends Node {
        final Object value;

        Literal(int pos, Object value) {
            super(pos, value == null ? null : value.getClass());
            this.value = value;
        }

        Object eval(Env env) {
            return value;
        }
    }

    /** this: the candidate. */
    static final class This extends Node {
        This(int pos, Class candidateClass) {
            super(pos, candidateClass);
        }

        Object eval(Env env) {
            return env.candidate;
        }
    }

    /** A declared parameter. */
    static final class Parameter extends Node {
        final int index;

        Parameter(int pos, int index, Class type) {
            super(pos, type);
            this.index = index;
        }

        Object eval(Env env) {
            return env.parameters[index];
        }
    }

    /** A declared variable; it is bound by contains. */
    static final class Variable extends Node {
        final int index;
        final String name;

        Variable(int pos, int index, String name, Class type) {
            super(pos, type);
            this.index = index;
            this.name = name;
        }

        Object eval(Env env) {
            if (!env.bound[index])
                throw env.errors.query("Variable " + name + " is used before a contains() binds it");
            return env.variables[index];
        }
    }

    /** A field of the value of target. */
    static final class FieldAccess extends Node {
        final Node target;
        final String name;
        /** The reader for the class of the last object read. */
        private FieldReader reader;

        FieldAccess(int pos, Node target, String name, Class type) {
            super(pos, type);
            this.target = target;
            this.name = name;
        }

        Object eval(Env env) {
            Object obj = target.eval(env);
            if (obj == null)
                throw Unsatisfied.INSTANCE;
            FieldReader r = reader;
            if (r == null || r.getType() != obj.getClass()) {
                r = FieldReader.make(obj.getClass(), name, env.errors);
                if (r == null)
                    throw env.errors.query("Class " + obj.getClass().getName() + " has no field " + name);
                reader = r;
            }
            return r.read(obj, env.errors);
        }
    }

    /** Unary -, + and ~. */
    static final class Unary extends Node {
        final String op;
        final Node operand;

        Unary(int pos, String op, Node operand, Class type) {
            super(pos, type);
            this.op = op;
            this.operand = operand;
        }

        Object eval(Env env) {
            Object v = operand.eval(env);
            if (op.equals("~"))
                return Values.complement(v, env.errors);
            return Values.negate(op.equals("-"), v, env.errors);
        }
    }

    /** The arithmetic operators +, -, *, / and %; + also concatenates Strings. */
    static final class Arithmetic extends Node {
        final String op;
        final Node left;
        final Node right;

        Arithmetic(int pos, String op, Node left, Node right, Class type) {
            super(pos, type);
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(Env env) {
            Object a = left.eval(env);
            Object b = right.eval(env);
            return Values.arithmetic(op, a, b, env.errors);
        }
    }

    /** == and !=. */
    static final class Equality extends Node {
        final boolean negated;
        final Node left;
        final Node right;

        Equality(int pos, boolean negated, Node left, Node right) {
            super(pos, Boolean.class);
            this.negated = negated;
            this.left = left;
            this.right = right;
        }

        Object eval(Env env) {
            Object a = left.eval(env);
            Object b = right.eval(env);
            return Boolean.valueOf(Values.equal(a, b) != negated);
        }
    }

    /** &lt;, &lt;=, &gt; and &gt;=. */
    static final class Relation extends Node {
        final String op;
        final Node left;
        final Node right;

        Relation(int pos, String op, Node left, Node right) {
            super(pos, Boolean.class);
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(Env env) {
            Object a = left.eval(env);
            Object b = right.eval(env);
            return Boolean.valueOf(Values.relation(op, a, b, env.errors));
        }
    }

    /** &amp;&amp; and &amp;: both operands are true for the same binding of the variables. */
    static final class And extends Node {
        final Node left;
        final Node right;

        And(int pos, Node left, Node right) {
            super(pos, Boolean.class);
            this.left = left;
            this.right = right;
        }

        Object eval(Env env) {
            return Boolean.valueOf(test(env, TRUE));
        }

        boolean test(Env env, final Cont k) {
            return left.test(env, new Cont() {
                public boolean proceed(Env e) {
                    return right.test(e, k);
                }
            });
        }
    }

    /** || and |. */
    static final class Or extends Node {
        final Node left;
        final Node right;

        Or(int pos, Node left, Node right) {
            super(pos, Boolean.class);
            this.left = left;
            this.right = right;
        }

        Object eval(Env env) {
            return Boolean.valueOf(test(env, TRUE));
        }

        boolean test(Env env, Cont k) {
            return left.test(env, k) || right.test(env, k);
        }
    }

    /** !: true when the operand is true for no binding of its unbound variables. */
    static final class Not extends Node {
        final Node operand;

        Not(int pos, Node operand) {
            super(pos, Boolean.class);
            this.operand = operand;
        }

        Object eval(Env env) {
            return Boolean.valueOf(test(env, TRUE));
        }

        boolean test(Env env, Cont k) {
            return !operand.test(env, TRUE) && k.proceed(env);
        }
    }

    /** A cast to a class or a primitive type. */
    static final class Cast extends Node {
        final Node operand;

        Cast(int pos, Class type, Node operand) {
            super(pos, type);
            this.operand = operand;
        }

        Object eval(Env env) {
            Object v = operand.eval(env);
            if (type.isPrimitive())
                return Values.castPrimitive(type, v, env.errors);
            if (v != null && !type.isInstance(v))
                throw Unsatisfied.INSTANCE;
            return v;
        }
    }

    /**
     * Collection.contains(Object). With an unbound variable as argument it binds the variable to
     * each element that is an instance of the variable's type. A null collection contains
     * nothing.
     */
    static final class Contains extends Node {
        final Node target;
        final Node argument;

        Contains(int pos, Node target, Node argument) {
            super(pos, Boolean.class);
            this.target = target;
            this.argument = argument;
        }

        Object eval(Env env) {
            return Boolean.valueOf(test(env, TRUE));
        }

        boolean test(Env env, Cont k) {
            Object c = target.eval(env);
            if (c == null)
                return false;
            if (argument instanceof Variable && !env.bound[((Variable) argument).index]) {
                Variable v = (Variable) argument;
                Class type = v.type == null ? null : Values.wrapper(v.type);
                for (Iterator it = Values.elements(c, env.errors); it.hasNext();) {
                    Object element = it.next();
                    if (element != null && type != null && !type.isInstance(element))
                        continue;
                    env.variables[v.index] = element;
                    env.bound[v.index] = true;
                    try {
                        if (k.proceed(env))
                            return true;
                    }
                    catch (Unsatisfied u) {
                        // the filter is false for this element; the next one may qualify
                    }
                    finally {
                        env.variables[v.index] = null;
                        env.bound[v.index] = false;
                    }
                }
                return false;
            }
            return Values.contains(c, argument.eval(env), env.errors) && k.proceed(env);
        }
    }

    /** Collection.isEmpty(); a null collection is empty. */
    static final class IsEmpty extends Node {
        final Node target;

        IsEmpty(int pos, Node target) {
            super(pos, Boolean.class);
            this.target = target;
        }

        Object eval(Env env) {
            return Boolean.valueOf(Values.isEmpty(target.eval(env), env.errors));
        }
    }

    /** String.startsWith(String) and String.endsWith(String). */
    static final class StartsOrEndsWith extends Node {
        final boolean starts;
        final Node target;
        final Node argument;

        StartsOrEndsWith(int pos, boolean starts, Node target, Node argument) {
            super(pos, Boolean.class);
            this.starts = starts;
            this.target = target;
            this.argument = argument;
        }

        Object eval(Env env) {
            Object s = target.eval(env);
            Object a = argument.eval(env);
            if (s == null || a == null)
                throw Unsatisfied.INSTANCE;
            if (!(s instanceof String) || !(a instanceof String))
                throw env.errors.query((starts ? "startsWith" : "endsWith")
                                       + "() needs Strings, found " + s.getClass().getName()
                                       + " and " + a.getClass().getName());
            String str = (String) s;
            return Boolean.valueOf(starts ? str.startsWith((String) a) : str.endsWith((String) a));
        }
    }
}
