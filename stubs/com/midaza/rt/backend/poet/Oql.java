package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Rec;
import com.midaza.rt.backend.poet.Kernel.Ref;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The OQL of the kernel stand-in (see {@link Kernel}), for the plain forms:
 * <pre>
 * select [distinct] x|x.path|* from x in SOURCE|SOURCE [as] x [where EXPR] [order by x.path [asc|desc], ...]
 * </pre>
 * SOURCE is the extent of a class (its name, or its name without package) or a parameter $n
 * holding a collection. EXPR combines comparisons (= == != &lt;&gt; &lt; &lt;= &gt; &gt;= like)
 * of paths, literals (numbers, 'text' or "text", true, false, nil) and parameters with and, or,
 * not and parentheses. A query on a collection may also be a bare predicate on "this".
 * Elements are references (Ref), embedded records (Map) or values.
 */
final class Oql {
    private final Db db;
    private final Txn txn;
    private final Object[] params;
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private String var = "this";

    private Oql(Db db, Txn txn, String text, Object[] params) {
        this.db = db;
        this.txn = txn;
        this.params = params == null ? new Object[0] : params;
        tokenize(text);
    }

    /** Runs a query; source is the collection to query when the text names none. */
    static List<Object> run(Db db, Txn txn, String text, Object[] params, List<Object> source) {
        return new Oql(db, txn, text, params).query(source);
    }

    private LibraryRuntimeException fail(String what) {
        return Kernel.error(Kernel.QUERY, "OQL: " + what + " at '" + (pos < tokens.size() ? tokens.get(pos) : "end")
                                          + "' in: " + String.join(" ", tokens));
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                if (j < 0)
                    throw Kernel.error(Kernel.QUERY, "OQL: unterminated string in: " + s);
                tokens.add("'" + s.substring(i + 1, j));
                i = j + 1;
            } else if (Character.isJavaIdentifierStart(c) || c == '$' || Character.isDigit(c)) {
                int j = i + 1;
                while (j < s.length() && (Character.isJavaIdentifierPart(s.charAt(j))
                                          || (Character.isDigit(c) && s.charAt(j) == '.')))
                    j++;
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("<>") || two.equals("==")) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word))
            throw fail("expected '" + word + "'");
    }

    private String ident() {
        String t = peek();
        if (t.isEmpty() || !Character.isJavaIdentifierStart(t.charAt(0)))
            throw fail("expected a name");
        pos++;
        return t;
    }

    private String dotted() {
        StringBuilder b = new StringBuilder(ident());
        while (accept("."))
            b.append('.').append(ident());
        return b.toString();
    }

    private List<Object> query(List<Object> source) {
        List<String> projection = null;
        boolean distinct = false;
        Node where = null;
        if (accept("select")) {
            distinct = accept("distinct");
            if (!accept("*"))
                projection = pathTokens();
            expect("from");
            if (peek().startsWith("$")) {
                source = sourceParam();
                if (accept("as") || isName(peek()))
                    var = ident();
            } else {
                String first = dotted();
                if (accept("in")) {
                    var = first;
                    source = peek().startsWith("$") ? sourceParam() : extent(dotted());
                } else {
                    source = extent(first);
                    if (accept("as") || isName(peek()))
                        var = ident();
                }
            }
            if (accept("where"))
                where = or();
        } else {
            if (source == null)
                throw fail("expected select");
            where = or();
        }
        List<Object[]> order = new ArrayList<>();
        if (accept("order")) {
            expect("by");
            do {
                List<String> path = pathTokens();
                boolean desc = accept("desc");
                if (!desc)
                    accept("asc");
                order.add(new Object[] { path, desc });
            } while (accept(","));
        }
        if (pos < tokens.size())
            throw fail("unexpected text");
        List<Object> result = new ArrayList<>();
        for (Object e : source)
            if (where == null || truth(where.eval(e)))
                result.add(e);
        if (!order.isEmpty())
            result.sort(comparator(order));
        if (projection != null && !(projection.size() == 1 && projection.get(0).equals(var))) {
            List<Object> values = new ArrayList<>();
            for (Object e : result)
                values.add(path(e, projection));
            result = values;
        }
        if (distinct)
            result = new ArrayList<>(new LinkedHashSet<>(result));
        return result;
    }

    private static boolean isName(String t) {
        return !t.isEmpty() && Character.isJavaIdentifierStart(t.charAt(0)) && !t.equalsIgnoreCase("where")
            && !t.equalsIgnoreCase("order");
    }

    private List<Object> sourceParam() {
        Object p = param(tokens.get(pos++));
        if (!(p instanceof Object[]))
            throw fail("parameter is no collection");
        List<Object> elements = new ArrayList<>();
        for (Object e : (Object[]) p)
            elements.add(e instanceof int[] && ((int[]) e).length == 4 ? toRef((int[]) e) : e);
        return elements;
    }

    private Object param(String token) {
        int n;
        try {
            n = Integer.parseInt(token.substring(1));
        } catch (NumberFormatException e) {
            throw fail("bad parameter");
        }
        if (n < 1 || n > params.length)
            throw fail("no parameter " + token);
        Object p = params[n - 1];
        return p instanceof int[] && ((int[]) p).length == 4 ? toRef((int[]) p) : p;
    }

    private static Ref toRef(int[] r) {
        return new Ref(r[0], r[1], (short) r[2], r[3]);
    }

    /** The objects of a class and its subclasses, as the transaction sees them. */
    private List<Object> extent(String className) {
        String name = className;
        if (!db.shared.classIds.containsKey(name)) {
            for (String n : db.shared.classIds.keySet())
                if (n.endsWith("." + className))
                    name = n;
        }
        if (!db.shared.classIds.containsKey(name) && !name.equals("java.lang.Object"))
            throw Kernel.error(Kernel.CLASS_NOT_IN_SCHEMA, "OQL: class " + className + " is not in the schema");
        List<Object> result = new ArrayList<>();
        for (long oid : Extents.oids(db, txn, name, true)) {
            Rec r = txn != null ? txn.find(oid) : db.store().objects.get(oid);
            result.add(new Ref(0, (int) oid, (short) (oid >>> 32), r.classId));
        }
        return result;
    }

    private List<String> pathTokens() {
        List<String> path = new ArrayList<>();
        path.add(ident());
        while (accept("."))
            path.add(ident());
        return path;
    }

    private Comparator<Object> comparator(List<Object[]> order) {
        return (a, b) -> {
            for (Object[] o : order) {
                int c = compare(path(a, (List<String>) o[0]), path(b, (List<String>) o[0]));
                if (c != 0)
                    return (Boolean) o[1] ? -c : c;
            }
            return 0;
        };
    }

    // ------------------------------------------------------------------ values

    private Map<String, Object> record(Object e) {
        if (e instanceof Map)
            return (Map<String, Object>) e;
        if (e instanceof Ref) {
            long oid = ((Ref) e).oid();
            Rec r = txn != null ? txn.find(oid) : db.store().objects.get(oid);
            return r == null ? null : r.values;
        }
        return null;
    }

    /** The value at a path from an element: var, var.field, var.field.field... */
    private Object path(Object e, List<String> path) {
        int start = 0;
        if (path.get(0).equals(var))
            start = 1;
        Object v = e;
        for (int i = start; i < path.size() && v != null; i++) {
            Map<String, Object> rec = record(v);
            if (rec == null)
                throw Kernel.error(Kernel.QUERY, "OQL: " + String.join(".", path) + " does not lead to an object");
            v = normalize(rec, path.get(i));
        }
        return v;
    }

    /** A stored value as queries compare it: nullable values become their value or null. */
    private Object normalize(Map<String, Object> rec, String field) {
        if (!rec.containsKey(field) && !rec.containsKey(Kernel.CLASS_KEY))
            return null;
        Object v = rec.get(field);
        Map<String, Integer> types = db.store().memberTypes.get(rec.get(Kernel.CLASS_KEY));
        Integer type = types == null ? null : types.get(field);
        if (types != null && type == null)
            throw Kernel.error(Kernel.QUERY, "OQL: no field " + field + " in " + rec.get(Kernel.CLASS_KEY));
        if (type != null && Kernel.isWrapper(type) && v != null && v.getClass().isArray()) {
            Object flag = java.lang.reflect.Array.get(v, 1);
            boolean isNull = flag instanceof Boolean ? (Boolean) flag : ((Number) (flag instanceof Character
                ? (int) (Character) flag : flag)).doubleValue() != 0;
            return isNull ? null : java.lang.reflect.Array.get(v, 0);
        }
        return v;
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Character)
            a = (int) (Character) a;
        if (b instanceof Character)
            b = (int) (Character) b;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Ref && b instanceof Ref)
            return Long.compare(((Ref) a).oid(), ((Ref) b).oid());
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null)
            return false;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%' || c == '*')
                re.append(".*");
            else if (c == '_' || c == '?')
                re.append('.');
            else
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return v.toString().matches(re.toString());
    }

    // ------------------------------------------------------------------ expressions

    private interface Node {
        Object eval(Object e);
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left, r = and();
            left = e -> truth(l.eval(e)) || truth(r.eval(e));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left, r = not();
            left = e -> truth(l.eval(e)) && truth(r.eval(e));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return e -> !truth(n.eval(e));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = operand();
        String op = peek().toLowerCase();
        if (!Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=", "like").contains(op))
            return left;
        pos++;
        Node right = operand();
        switch (op) {
        case "=":
        case "==":
            return e -> compare(left.eval(e), right.eval(e)) == 0;
        case "!=":
        case "<>":
            return e -> compare(left.eval(e), right.eval(e)) != 0;
        case "<":
            return e -> nonNull(left, right, e) && compare(left.eval(e), right.eval(e)) < 0;
        case "<=":
            return e -> nonNull(left, right, e) && compare(left.eval(e), right.eval(e)) <= 0;
        case ">":
            return e -> nonNull(left, right, e) && compare(left.eval(e), right.eval(e)) > 0;
        case ">=":
            return e -> nonNull(left, right, e) && compare(left.eval(e), right.eval(e)) >= 0;
        default:
            return e -> like(left.eval(e), right.eval(e));
        }
    }

    private static boolean nonNull(Node l, Node r, Object e) {
        return l.eval(e) != null && r.eval(e) != null;
    }

    private Node operand() {
        String t = peek();
        if (t.isEmpty())
            throw fail("expected a value");
        if (accept("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        pos++;
        if (t.startsWith("'")) {
            String s = t.substring(1);
            return e -> s;
        }
        if (t.startsWith("$")) {
            Object p = param(t);
            return e -> p;
        }
        if (Character.isDigit(t.charAt(0))) {
            Number n = t.contains(".") ? (Number) Double.valueOf(t) : (Number) Long.valueOf(t);
            return e -> n;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t);
            return e -> b;
        }
        if (t.equalsIgnoreCase("nil") || t.equalsIgnoreCase("null"))
            return e -> null;
        if (t.equals("-") && Character.isDigit(peek().charAt(0))) {
            Node n = operand();
            return e -> -((Number) n.eval(e)).doubleValue();
        }
        pos--;
        List<String> path = pathTokens();
        if (!path.get(0).equals(var))
            throw fail("unknown name " + path.get(0));
        return e -> path(e, path);
    }
}
