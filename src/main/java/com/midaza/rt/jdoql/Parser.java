/*
 * Turns query texts into checked expression trees in two stages: the static declaration parsers
 * run first and give the Declarations passed to the constructor, and only then can parseFilter or
 * parseOrdering run. Each of those two entry points installs a fresh Scanner and Errors in fields
 * that every descent method shares. The methods call each other from lowest to highest precedence,
 * each reading tokens from that one scanner and returning a Node with a static type, or a null
 * type when it is unknown. Type checks run as each node is built. parseFilter checks variable
 * binding only after the whole text has been read.
 */
package com.midaza.rt.jdoql;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * A recursive-descent parser of the texts of a query: the parameter and variable declarations,
 * the filter and the ordering. It builds the expression tree (Node) and checks the names in it:
 * an identifier is a parameter, a variable or a field of the candidate class, in this order, and
 * the fields navigated to must exist in the declared type of the field before them. A syntax
 * error is reported as the binding's runtimeParse exception, an undeclared name or a misused
 * type as its queryException (see Errors).
 * <p>
 * The grammar of the filter, with the operators in the precedence of Java:
 * <pre>
 * orExpr        := andExpr ( "||" andExpr )*
 * andExpr       := bitOrExpr ( "&amp;&amp;" bitOrExpr )*
 * bitOrExpr     := bitAndExpr ( "|" bitAndExpr )*              boolean OR
 * bitAndExpr    := equality ( "&amp;" equality )*                   boolean AND
 * equality      := relational ( ( "==" | "!=" ) relational )*
 * relational    := additive ( ( "&lt;" | "&lt;=" | "&gt;" | "&gt;=" ) additive )*
 * additive      := multiplicative ( ( "+" | "-" ) multiplicative )*
 * multiplicative := unary ( ( "*" | "/" | "%" ) unary )*
 * unary         := ( "+" | "-" ) unary | "~" unary | "!" unary | cast | postfix
 * cast          := "(" primitiveType ")" unary
 *                | "(" Name ( "[" "]" )* ")" unaryNotPlusMinus
 * postfix       := primary ( "." Identifier [ "(" [ orExpr ] ")" ] )*
 * primary       := literal | "this" | Identifier | "(" orExpr ")"
 * literal       := int, long, float, double, char or String literal | "true" | "false" | "null"
 * </pre>
 * The methods are contains(Object) and isEmpty() of a Collection, startsWith(String) and
 * endsWith(String) of a String. An ordering is <code>orExpr ( "ascending" | "descending" )</code>
 * items separated by commas ("asc" and "desc" are accepted too); parameters are
 * <code>Type name</code> items separated by commas, variables <code>Type name</code> items
 * separated by semicolons, where Type is <code>Name ( "[" "]" )*</code>.
 */
final class Parser {

    /**
     * Declared parameters or variables: names and types, by index of declaration.
     */
    static final class Declarations {
        /**
         * names[i] and types[i] describe the same declaration; parseDeclarations rejects
         * duplicates, so each name occurs once.
         */
        final String[] names;
        final Class[] types;

        Declarations(String[] names, Class[] types) {
            this.names = names;
            this.types = types;
        }

        /**
         * Linear search by exact, case-sensitive name, giving -1 when absent. primary() and cast()
         * use it, and the index found becomes the index stored in a Parameter or Variable node.
         */
        int indexOf(String name) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name))
                    return i;
            }
            return -1;
        }

        int size() {
            return names.length;
        }
    }

    /**
     * Shared result for blank declaration texts; with no names, indexOf gives -1 for every name.
     */
    static final Declarations NONE = new Declarations(new String[0], new Class[0]);

    /**
     * The ordering of a query: the expressions and whether each is ascending.
     */
    static final class Ordering {
        /**
         * keys[i] is sorted in the direction ascending[i]; both arrays have one entry per ordering
         * item.
         */
        final Node[] keys;
        final boolean[] ascending;

        Ordering(Node[] keys, boolean[] ascending) {
            this.keys = keys;
            this.ascending = ascending;
        }
    }

    private final Class candidateClass;
    private final TypeResolver resolver;
    private final Declarations parameters;
    private final Declarations variables;

    /**
     * Set by parseFilter and parseOrdering before any descent method runs; the expression methods
     * and the checks read them, so they work only when reached through those two entry points.
     */
    private Scanner s;
    private Errors errors;
    /** Whether variables may occur in the text being parsed (not in orderings). */
    private boolean variablesAllowed;
    /** The variables used in the filter, and those that are the argument of a contains(). */
    private final HashSet usedVariables = new HashSet();
    private final HashSet containedVariables = new HashSet();

    Parser(Class candidateClass, TypeResolver resolver, Declarations parameters,
           Declarations variables) {
        this.candidateClass = candidateClass;
        this.resolver = resolver;
        this.parameters = parameters;
        this.variables = variables;
    }

    /**
     * Null, "" and whitespace-only texts such as "  " count as blank, so the callers return NONE
     * or null.
     */
    private static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    // ------------------------------------------------------------------ declarations

    /**
     * Parses the parameter declarations: "Type name, Type name".
     */
    static Declarations parseParameters(String text, TypeResolver resolver, Errors errors) {
        return parseDeclarations(text, ",", "parameter", resolver, errors);
    }

    /**
     * Parses the variable declarations: "Type name; Type name", with an optional last ";".
     */
    static Declarations parseVariables(String text, TypeResolver resolver, Errors errors) {
        return parseDeclarations(text, ";", "variable", resolver, errors);
    }

    /**
     * Reads Type then name repeatedly. It stops at the end of the text right after a name, or, for
     * ";" only, right after a trailing separator. Example: "int a; String b;" gives two
     * declarations, but "int a, String b," fails, because after the last comma parseType asks for
     * an identifier at the end of the text.
     */
    private static Declarations parseDeclarations(String text, String separator, String what,
                                                  TypeResolver resolver, Errors errors) {
        if (isBlank(text))
            return NONE;
        Scanner s = new Scanner(text, errors);
        ArrayList names = new ArrayList();
        ArrayList types = new ArrayList();
        while (true) {
            Class type = parseType(s, resolver, errors);
            int pos = s.pos;
            String name = s.expectIdent();
            // The name is checked against earlier names before the keyword check, so "int a, int
            // a" is a semantic error.
            if (names.contains(name))
                throw errors.semantic(what + " " + name + " is declared twice");
            // The scanner returns this, true, false and null as plain identifiers, so they are
            // rejected here, at the position where the name starts.
            if (isKeyword(name))
                throw errors.syntax("identifier expected", pos);
            names.add(name);
            types.add(type);
            if (s.kind == Scanner.EOF)
                break;
            s.expect(separator);
            // Only the ";" separator may end the text; the loop otherwise needs another
            // declaration after a separator.
            if (s.kind == Scanner.EOF && separator.equals(";"))
                break;
        }
        return new Declarations((String[]) names.toArray(new String[names.size()]),
                                (Class[]) types.toArray(new Class[types.size()]));
    }

    private static boolean isKeyword(String name) {
        return name.equals("this") || name.equals("true") || name.equals("false")
            || name.equals("null");
    }

    /**
     * Type := Name ( "[" "]" )*
     */
    private static Class parseType(Scanner s, TypeResolver resolver, Errors errors) {
        // The dotted name is joined and resolved as a whole, e.g. "java.util.List". Each following
        // "[]" wraps the type once more, so "int[][]" takes two turns of the last loop.
        int pos = s.pos;
        StringBuffer name = new StringBuffer(s.expectIdent());
        while (s.is(".")) {
            s.next();
            name.append('.').append(s.expectIdent());
        }
        // Resolution happens before the brackets are read, so an unknown name is reported even
        // when brackets would also be malformed.
        Class type = resolver.resolve(name.toString());
        if (type == null)
            throw errors.semantic("type " + name + " not found");
        while (s.is("[")) {
            s.next();
            s.expect("]");
            type = Array.newInstance(type, 0).getClass();
        }
        return type;
    }

    // ------------------------------------------------------------------ filter and ordering

    /**
     * Parses a filter; null when the text is empty.
     */
    Node parseFilter(String text, Errors errors) {
        if (isBlank(text))
            return null;
        this.errors = errors;
        s = new Scanner(text, errors);
        variablesAllowed = true;
        Node filter = orExpr();
        // Tokens left over after a complete expression mean two operands with no operator between
        // them. For "a b", parsing stops at b, which is reported here at b's position.
        if (s.kind != Scanner.EOF)
            throw errors.syntax("operator expected", s.pos);
        // The whole filter must be boolean or of unknown type; "x + 1" with a numeric x fails
        // here.
        checkBoolean(filter, "the filter");
        // Runs after the whole filter is read, so the order of use does not matter.
        // "items.contains(v) && v.price > 3" passes, but "v.price > 3" alone fails for v.
        for (int i = 0; i < variables.size(); i++) {
            String name = variables.names[i];
            if (usedVariables.contains(name) && !containedVariables.contains(name))
                throw errors.semantic("variable " + name + " is not bound by a contains()");
        }
        return filter;
    }

    /**
     * Parses an ordering; null when the text is empty.
     */
    Ordering parseOrdering(String text, Errors errors) {
        if (isBlank(text))
            return null;
        this.errors = errors;
        s = new Scanner(text, errors);
        // With this false, primary() rejects any declared variable in an ordering.
        variablesAllowed = false;
        ArrayList keys = new ArrayList();
        ArrayList directions = new ArrayList();
        while (true) {
            keys.add(orExpr());
            // The direction words are identifiers, which no binary operator loop consumes, so
            // orExpr stops right before them.
            if (s.isIdent("ascending") || s.isIdent("asc"))
                directions.add(Boolean.TRUE);
            else if (s.isIdent("descending") || s.isIdent("desc"))
                directions.add(Boolean.FALSE);
            else
                throw errors.syntax("'ascending' or 'descending' expected", s.pos);
            s.next();
            if (s.kind == Scanner.EOF)
                break;
            // A trailing comma makes the next orExpr hit the end of the text, and primary reports
            // "unexpected end".
            s.expect(",");
        }
        // Copies the Boolean list into the boolean[] that Ordering holds.
        boolean[] ascending = new boolean[directions.size()];
        for (int i = 0; i < ascending.length; i++)
            ascending[i] = ((Boolean) directions.get(i)).booleanValue();
        return new Ordering((Node[]) keys.toArray(new Node[keys.size()]), ascending);
    }

    // ------------------------------------------------------------------ expressions

    private Node orExpr() {
        // Left-associative: "a || b || c" becomes Or(Or(a, b), c). Each node gets the position of
        // its operator, and both operands must be boolean or unknown.
        Node left = andExpr();
        while (s.is("||")) {
            int pos = s.pos;
            s.next();
            Node right = andExpr();
            left = new Node.Or(pos, checkBoolean(left, "||"), checkBoolean(right, "||"));
        }
        return left;
    }

    private Node andExpr() {
        Node left = bitOrExpr();
        while (s.is("&&")) {
            int pos = s.pos;
            s.next();
            Node right = bitOrExpr();
            left = new Node.And(pos, checkBoolean(left, "&&"), checkBoolean(right, "&&"));
        }
        return left;
    }

    /**
     * "|" on booleans builds the same Or node as "||"; its operands must be boolean or unknown, so
     * integer bitwise operands are rejected.
     */
    private Node bitOrExpr() {
        Node left = bitAndExpr();
        while (s.is("|")) {
            int pos = s.pos;
            s.next();
            Node right = bitAndExpr();
            left = new Node.Or(pos, checkBoolean(left, "|"), checkBoolean(right, "|"));
        }
        return left;
    }

    private Node bitAndExpr() {
        Node left = equality();
        while (s.is("&")) {
            int pos = s.pos;
            s.next();
            Node right = equality();
            left = new Node.And(pos, checkBoolean(left, "&"), checkBoolean(right, "&"));
        }
        return left;
    }

    /**
     * No type check is made on either side; "!=" only sets the negated flag. "a == b == c" becomes
     * Equality(Equality(a, b), c).
     */
    private Node equality() {
        Node left = relational();
        while (s.is("==") || s.is("!=")) {
            int pos = s.pos;
            boolean negated = s.is("!=");
            s.next();
            Node right = relational();
            left = new Node.Equality(pos, negated, left, right);
        }
        return left;
    }

    /**
     * The operator text is kept in the node, and the operand types are checked before the node is
     * built.
     */
    private Node relational() {
        Node left = additive();
        while (s.is("<") || s.is("<=") || s.is(">") || s.is(">=")) {
            int pos = s.pos;
            String op = s.token;
            s.next();
            Node right = additive();
            checkComparable(left, right, op);
            left = new Node.Relation(pos, op, left, right);
        }
        return left;
    }

    /**
     * The node's type comes from arithmeticType, so "name + 1" with a String name is a String
     * concatenation.
     */
    private Node additive() {
        Node left = multiplicative();
        while (s.is("+") || s.is("-")) {
            int pos = s.pos;
            String op = s.token;
            s.next();
            Node right = multiplicative();
            left = new Node.Arithmetic(pos, op, left, right, arithmeticType(left, right, op));
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while (s.is("*") || s.is("/") || s.is("%")) {
            int pos = s.pos;
            String op = s.token;
            s.next();
            Node right = unary();
            left = new Node.Arithmetic(pos, op, left, right, arithmeticType(left, right, op));
        }
        return left;
    }

    /**
     * Signs recurse, so "- -x" parses. The node's type is Values.wrapper of the operand's type, or
     * null when the operand's type is unknown.
     */
    private Node unary() {
        int pos = s.pos;
        if (s.is("-") || s.is("+")) {
            String op = s.token;
            s.next();
            Node operand = unary();
            checkNumeric(operand, op);
            return new Node.Unary(pos, op, operand, operand.type == null ? null
                                  : Values.wrapper(operand.type));
        }
        return unaryNotPlusMinus();
    }

    /**
     * "~" and "!" take their operand from unary(), so "!-x" parses as far as types allow. At "(",
     * a cast is tried first; when cast() rewinds, the parenthesis is read as a grouped expression
     * by primary().
     */
    private Node unaryNotPlusMinus() {
        int pos = s.pos;
        if (s.is("~")) {
            s.next();
            Node operand = unary();
            checkNumeric(operand, "~");
            return new Node.Unary(pos, "~", operand, operand.type == null ? null
                                  : Values.wrapper(operand.type));
        }
        if (s.is("!")) {
            s.next();
            Node operand = unary();
            return new Node.Not(pos, checkBoolean(operand, "!"));
        }
        if (s.is("(")) {
            Node cast = cast();
            if (cast != null)
                return cast;
        }
        return postfix(primary());
    }

    /**
     * A cast, if the scanner is at one; else null, with the scanner left where it was.
     */
    private Node cast() {
        // The mark is the position of "(", so reset(mark) scans that parenthesis again as the
        // current token.
        int mark = s.mark();
        int pos = s.pos;
        s.next();
        // A primitive cast needs the primitive name directly followed by ")", as in "(int) x".
        // peekIs looks past the name without moving, and the two next() calls then skip the name
        // and ")".
        if (s.kind == Scanner.IDENT && TypeResolver.isPrimitive(s.token) && s.peekIs(")")) {
            Class type = resolver.resolve(s.token);
            s.next();
            s.next();
            Node operand = unary();
            // A boolean cast needs a boolean-or-unknown operand, the others a numeric-or-unknown
            // one; when the check fails, the operand's type is known, so getName() has a value.
            if (type == Boolean.TYPE ? !isBooleanOrUnknown(operand) : !isNumericOrUnknown(operand))
                throw errors.semantic("cannot cast " + operand.type.getName() + " to " + type.getName());
            return new Node.Cast(pos, type, operand);
        }
        // For example, "(1 + 2)" or "((a))" is not a cast and is rewound to be parsed as a grouped
        // expression.
        if (s.kind != Scanner.IDENT) {
            s.reset(mark);
            return null;
        }
        int namePos = s.pos;
        StringBuffer name = new StringBuffer(s.token);
        s.next();
        while (s.is(".")) {
            s.next();
            if (s.kind != Scanner.IDENT) {
                s.reset(mark);
                return null;
            }
            name.append('.').append(s.token);
            s.next();
        }
        int dimensions = 0;
        // "[" counts only when "]" comes right after it; in "(a[0])" the loop stops at "[", the
        // next check finds no ")", and the text is rewound.
        while (s.is("[") && s.peekIs("]")) {
            s.next();
            s.next();
            dimensions++;
        }
        if (!s.is(")")) {
            s.reset(mark);
            return null;
        }
        s.next();
        // As in Java, (Name) is a cast when what follows cannot continue an expression; and
        // (name) is an expression when name is a parameter, variable or field, e.g. in the
        // ordering "(name) ascending".
        boolean isCast = s.kind == Scanner.IDENT || s.kind == Scanner.LITERAL
            || s.is("(") || s.is("!") || s.is("~");
        // Only the first segment of a dotted name, e.g. "p" in "p.x", is looked up as this,
        // parameter, variable or field.
        String first = name.toString();
        if (first.indexOf('.') >= 0)
            first = first.substring(0, first.indexOf('.'));
        // "(a) - b" is never a cast, because "-" is not among the tokens that allow one. "(price)
        // ascending" is followed by an identifier, but when price is a field it is rewound and
        // parsed as an expression.
        if (isCast && (first.equals("this") || parameters.indexOf(first) >= 0
                       || variables.indexOf(first) >= 0
                       || FieldReader.findField(candidateClass, first) != null))
            isCast = false;
        if (!isCast) {
            s.reset(mark);
            return null;
        }
        // Primitive names reach this point only when not followed directly by ")", e.g. "(int[])
        // x", and they end in this error.
        Class type = resolver.resolve(name.toString());
        if (type == null || type.isPrimitive())
            throw errors.semantic("type " + name + " not found (at position " + namePos + ")");
        for (int i = 0; i < dimensions; i++)
            type = Array.newInstance(type, 0).getClass();
        // A reference cast takes its operand from unaryNotPlusMinus, as in Java, and no check is
        // made on the operand's type.
        Node operand = unaryNotPlusMinus();
        return new Node.Cast(pos, type, operand);
    }

    /**
     * Lookup order for an identifier: the keyword literals, a rejected call without a target, then
     * parameter, variable and candidate field, so a parameter hides a variable or field of the
     * same name.
     */
    private Node primary() {
        int pos = s.pos;
        if (s.kind == Scanner.LITERAL) {
            Object value = s.value;
            s.next();
            return new Node.Literal(pos, value);
        }
        if (s.is("(")) {
            s.next();
            Node e = orExpr();
            s.expect(")");
            return e;
        }
        if (s.kind != Scanner.IDENT)
            throw errors.syntax(s.kind == Scanner.EOF ? "unexpected end" : "expression expected", pos);
        String name = s.token;
        s.next();
        if (name.equals("true"))
            return new Node.Literal(pos, Boolean.TRUE);
        if (name.equals("false"))
            return new Node.Literal(pos, Boolean.FALSE);
        if (name.equals("null"))
            return new Node.Literal(pos, null);
        if (name.equals("this"))
            return new Node.This(pos, candidateClass);
        // A bare name followed by "(" would be a method call without a target, which is rejected.
        if (s.is("("))
            throw errors.semantic("method " + name + "() is not supported");
        int i = parameters.indexOf(name);
        if (i >= 0)
            return new Node.Parameter(pos, i, parameters.types[i]);
        i = variables.indexOf(name);
        if (i >= 0) {
            if (!variablesAllowed)
                throw errors.semantic("variable " + name + " cannot be used here");
            // Recorded for the binding check at the end of parseFilter.
            usedVariables.add(name);
            return new Node.Variable(pos, i, name, variables.types[i]);
        }
        Field f = FieldReader.findField(candidateClass, name);
        if (f == null)
            throw errors.semantic("undeclared identifier " + name + ": not a parameter, variable"
                                  + " or field of " + candidateClass.getName());
        // An unqualified field is read from the candidate object, so "price" becomes the same tree
        // as "this.price".
        return new Node.FieldAccess(pos, new Node.This(pos, candidateClass), name, f.getType());
    }

    /**
     * Each ".name" becomes a field access, or a method call when "(" follows. Arguments are
     * comma-separated orExprs, so chains like "a.b.contains(x)" nest from left to right.
     */
    private Node postfix(Node target) {
        while (s.is(".")) {
            s.next();
            int pos = s.pos;
            String name = s.expectIdent();
            if (s.is("(")) {
                s.next();
                ArrayList args = new ArrayList();
                if (!s.is(")")) {
                    args.add(orExpr());
                    while (s.is(",")) {
                        s.next();
                        args.add(orExpr());
                    }
                }
                s.expect(")");
                target = method(pos, target, name, args);
            }
            else {
                target = field(pos, target, name);
            }
        }
        return target;
    }

    /**
     * When the target's type is unknown, the field is not checked and its type stays null. An
     * Object or interface target lacking the field also gives a null type, which later checks
     * treat as unknown.
     */
    private Node field(int pos, Node target, String name) {
        Class t = target.type;
        Class type = null;
        if (t != null) {
            if (t.isPrimitive() || t.isArray())
                throw errors.semantic(t.getName() + " has no field " + name);
            Field f = FieldReader.findField(t, name);
            if (f != null)
                type = f.getType();
            else if (t != Object.class && !t.isInterface())
                throw errors.semantic("class " + t.getName() + " has no field " + name);
        }
        return new Node.FieldAccess(pos, target, name, type);
    }

    private Node method(int pos, Node target, String name, ArrayList args) {
        // The target type is taken as its wrapper, so a primitive target is checked as its wrapper
        // class.
        Class t = target.type == null ? null : Values.wrapper(target.type);
        if (name.equals("contains") || name.equals("isEmpty")) {
            boolean contains = name.equals("contains");
            if (args.size() != (contains ? 1 : 0))
                throw errors.semantic(name + "() takes " + (contains ? "one argument" : "no argument"));
            // contains() and isEmpty() accept targets of unknown type, Object, arrays and
            // Collections, and isEmpty() accepts Maps as well. For example, contains() on a Map
            // field is an error.
            if (t != null && t != Object.class && !t.isArray()
                && !Collection.class.isAssignableFrom(t)
                && (contains || !Map.class.isAssignableFrom(t)))
                throw errors.semantic(name + "() cannot be applied to " + t.getName());
            if (!contains)
                return new Node.IsEmpty(pos, target);
            Node arg = (Node) args.get(0);
            // Only an argument that is itself a Variable node binds it; "(v)" still does, since
            // grouping returns the inner node, but "v + 0" does not.
            if (arg instanceof Node.Variable)
                containedVariables.add(((Node.Variable) arg).name);
            return new Node.Contains(pos, target, arg);
        }
        if (name.equals("startsWith") || name.equals("endsWith")) {
            if (args.size() != 1)
                throw errors.semantic(name + "() takes one argument");
            Node arg = (Node) args.get(0);
            // Both the target and the argument must be String, Object or of unknown type.
            if (t != null && t != Object.class && t != String.class)
                throw errors.semantic(name + "() cannot be applied to " + t.getName());
            Class a = arg.type;
            if (a != null && a != Object.class && a != String.class)
                throw errors.semantic(name + "() needs a String argument, not " + a.getName());
            return new Node.StartsOrEndsWith(pos, name.equals("startsWith"), target, arg);
        }
        throw errors.semantic("method " + name + "() is not supported");
    }

    // ------------------------------------------------------------------ static checks

    private static boolean isBooleanOrUnknown(Node n) {
        // A null type or Object counts as unknown, so an Object field may be used where a boolean
        // is needed.
        return n.type == null || n.type == Object.class || Values.wrapper(n.type) == Boolean.class;
    }

    /**
     * Number counts as numeric, alongside the types Values.isNumericType accepts and the unknown
     * types.
     */
    private static boolean isNumericOrUnknown(Node n) {
        return n.type == null || n.type == Object.class || n.type == Number.class
            || Values.isNumericType(n.type);
    }

    private Node checkBoolean(Node n, String where) {
        if (!isBooleanOrUnknown(n))
            throw errors.semantic("boolean expected for " + where + ", found " + n.type.getName());
        return n;
    }

    private void checkNumeric(Node n, String op) {
        if (!isNumericOrUnknown(n))
            throw errors.semantic("operator " + op + " cannot be applied to " + n.type.getName());
    }

    /**
     * The static type of an arithmetic expression: String for a concatenation, else a numeric
     * type; the operands must be numeric.
     */
    private Class arithmeticType(Node left, Node right, String op) {
        // "+" with a String on either side is a concatenation. "+" with an unknown side may be
        // one, so its type is null. Every other case needs numeric operands, and two known sides
        // give Number rather than the exact type: int + long gives Number, while "a - b" with an
        // unknown a gives null.
        if (op.equals("+") && (left.type == String.class || right.type == String.class))
            return String.class;
        if (op.equals("+") && (left.type == null || left.type == Object.class
                               || right.type == null || right.type == Object.class))
            return null;
        checkNumeric(left, op);
        checkNumeric(right, op);
        if (left.type == null || right.type == null)
            return null;
        return Number.class;
    }

    /**
     * The operands of a relational operator: numbers, or values of one Comparable kind.
     */
    private void checkComparable(Node left, Node right, String op) {
        // Unknown sides skip the check, and two numeric sides always pass. Otherwise Boolean is
        // refused, a numeric type cannot meet a non-numeric one, and two classes must be related
        // unless either is an interface: String with Date fails, while String with Comparable
        // passes.
        Class a = left.type == null ? null : Values.wrapper(left.type);
        Class b = right.type == null ? null : Values.wrapper(right.type);
        if (a == null || b == null || a == Object.class || b == Object.class)
            return;
        if (Values.isNumericType(a) && Values.isNumericType(b))
            return;
        if (a == Boolean.class || b == Boolean.class
            || Values.isNumericType(a) != Values.isNumericType(b)
            || !(a.isAssignableFrom(b) || b.isAssignableFrom(a) || a.isInterface() || b.isInterface()))
            throw errors.semantic("operator " + op + " cannot be applied to " + a.getName()
                                  + " and " + b.getName());
    }
}
