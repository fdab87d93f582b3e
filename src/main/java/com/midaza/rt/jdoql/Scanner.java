package com.midaza.rt.jdoql;

import java.math.BigInteger;

/**
 * Splits the text of a filter, an ordering or a declaration into Java tokens: identifiers,
 * literals (int, long, float, double, char, String) and operators. The scanner reads one token
 * ahead; {@link #next()} steps to the following token, and the kind, text, value and position of
 * the current token are read from its fields.
 */
final class Scanner {

    /** Kinds of tokens. */
    static final int EOF = 0;
    static final int IDENT = 1;
    static final int LITERAL = 2;
    static final int OPERATOR = 3;

    /** The operators, longest first so that "<=" is found before "<". */
    private static final String[] OPERATORS = {
        "==", "!=", "<=", ">=", "&&", "||",
        "(", ")", "[", "]", ".", ",", ";", "<", ">", "&", "|", "!", "~",
        "+", "-", "*", "/", "%", "^", "=", "?", ":"
    };

    private final String text;
    private final Errors errors;
    private int index;

    /** The kind of the current token. */
    int kind;
    /** The text of the current identifier or operator. */
    String token;
    /** The value of the current literal. */
    Object value;
    /** Where the current token starts in the text. */
    int pos;

    Scanner(String text, Errors errors) {
        this.text = text;
        this.errors = errors;
        next();
    }

    /**
     * Whether the current token is the given operator.
     */
    boolean is(String operator) {
        return kind == OPERATOR && token.equals(operator);
    }

    /**
     * Whether the current token is the given identifier.
     */
    boolean isIdent(String name) {
        return kind == IDENT && token.equals(name);
    }

    /**
     * Whether the token after the current one is the given operator; the scanner does not move.
     */
    boolean peekIs(String operator) {
        int mark = mark();
        next();
        boolean result = is(operator);
        reset(mark);
        return result;
    }

    /**
     * Where the current token starts, to go back to it with {@link #reset(int)}.
     */
    int mark() {
        return pos;
    }

    /**
     * Goes back to the token that started at the given mark.
     */
    void reset(int mark) {
        index = mark;
        next();
    }

    /**
     * Checks that the current token is the given operator and steps over it.
     */
    void expect(String operator) {
        if (!is(operator))
            throw errors.syntax("'" + operator + "' expected", pos);
        next();
    }

    /**
     * Checks that the current token is an identifier, steps over it and returns it.
     */
    String expectIdent() {
        if (kind != IDENT)
            throw errors.syntax("identifier expected", pos);
        String name = token;
        next();
        return name;
    }

    /**
     * Steps to the next token.
     */
    void next() {
        int n = text.length();
        while (index < n && Character.isWhitespace(text.charAt(index)))
            index++;
        pos = index;
        token = null;
        value = null;
        if (index >= n) {
            kind = EOF;
            return;
        }
        char c = text.charAt(index);
        if (Character.isJavaIdentifierStart(c)) {
            int start = index;
            while (index < n && Character.isJavaIdentifierPart(text.charAt(index)))
                index++;
            kind = IDENT;
            token = text.substring(start, index);
            return;
        }
        if (Character.isDigit(c) || (c == '.' && index + 1 < n && Character.isDigit(text.charAt(index + 1)))) {
            scanNumber();
            return;
        }
        if (c == '"') {
            scanString();
            return;
        }
        if (c == '\'') {
            scanChar();
            return;
        }
        for (int i = 0; i < OPERATORS.length; i++) {
            if (text.startsWith(OPERATORS[i], index)) {
                kind = OPERATOR;
                token = OPERATORS[i];
                index += token.length();
                return;
            }
        }
        throw errors.syntax("unexpected character '" + c + "'", index);
    }

    private void scanNumber() {
        int n = text.length();
        int start = index;
        kind = LITERAL;
        // hexadecimal and octal integers
        if (text.charAt(index) == '0' && index + 1 < n
            && (text.charAt(index + 1) == 'x' || text.charAt(index + 1) == 'X')) {
            index += 2;
            int digits = index;
            while (index < n && Character.digit(text.charAt(index), 16) >= 0)
                index++;
            if (index == digits)
                throw errors.syntax("malformed number", start);
            value = integer(text.substring(digits, index), 16, start);
            return;
        }
        boolean floating = false;
        while (index < n && Character.isDigit(text.charAt(index)))
            index++;
        if (index < n && text.charAt(index) == '.'
            && (index + 1 == n || !Character.isJavaIdentifierStart(text.charAt(index + 1)))) {
            floating = true;
            index++;
            while (index < n && Character.isDigit(text.charAt(index)))
                index++;
        }
        if (index < n && (text.charAt(index) == 'e' || text.charAt(index) == 'E')) {
            floating = true;
            index++;
            if (index < n && (text.charAt(index) == '+' || text.charAt(index) == '-'))
                index++;
            int digits = index;
            while (index < n && Character.isDigit(text.charAt(index)))
                index++;
            if (index == digits)
                throw errors.syntax("malformed number", start);
        }
        String digits = text.substring(start, index);
        char suffix = index < n ? text.charAt(index) : ' ';
        try {
            if (suffix == 'f' || suffix == 'F') {
                index++;
                value = Float.valueOf(digits);
            }
            else if (suffix == 'd' || suffix == 'D') {
                index++;
                value = Double.valueOf(digits);
            }
            else if (floating) {
                value = Double.valueOf(digits);
            }
            else if (digits.length() > 1 && digits.charAt(0) == '0') {
                value = integer(digits.substring(1), 8, start);
            }
            else {
                value = integer(digits, 10, start);
            }
        }
        catch (NumberFormatException e) {
            throw errors.syntax("malformed number", start);
        }
        if (index < n && Character.isJavaIdentifierPart(text.charAt(index)))
            throw errors.syntax("malformed number", start);
    }

    /**
     * An integer literal: a Long with the suffix L, else an Integer. As in Java, a hexadecimal
     * or octal literal may use all bits of its type.
     */
    private Object integer(String digits, int radix, int start) {
        int n = text.length();
        boolean isLong = index < n && (text.charAt(index) == 'l' || text.charAt(index) == 'L');
        if (isLong)
            index++;
        BigInteger v = digits.length() == 0 ? BigInteger.ZERO : new BigInteger(digits, radix);
        if (isLong) {
            if (v.bitLength() > (radix == 10 ? 63 : 64))
                throw errors.syntax("long literal out of range", start);
            return Long.valueOf(v.longValue());
        }
        // A decimal literal too big for an int is a long, so that -2147483648 can be written.
        if (radix == 10 && v.bitLength() > 31 && v.bitLength() <= 63)
            return Long.valueOf(v.longValue());
        if (v.bitLength() > (radix == 10 ? 31 : 32))
            throw errors.syntax("int literal out of range", start);
        return Integer.valueOf(v.intValue());
    }

    private void scanString() {
        int start = index;
        int n = text.length();
        StringBuffer buf = new StringBuffer();
        index++;
        while (true) {
            if (index >= n || text.charAt(index) == '\n')
                throw errors.syntax("unterminated string literal", start);
            char c = text.charAt(index);
            if (c == '"') {
                index++;
                break;
            }
            buf.append(c == '\\' ? escape(start) : c);
            if (c != '\\')
                index++;
        }
        kind = LITERAL;
        value = buf.toString();
    }

    private void scanChar() {
        int start = index;
        int n = text.length();
        index++;
        if (index >= n || text.charAt(index) == '\'')
            throw errors.syntax("malformed character literal", start);
        char c = text.charAt(index);
        if (c == '\\') {
            c = escape(start);
        }
        else {
            index++;
        }
        if (index >= n || text.charAt(index) != '\'')
            throw errors.syntax("malformed character literal", start);
        index++;
        kind = LITERAL;
        value = Character.valueOf(c);
    }

    /**
     * Reads the escape sequence at index (which is at the backslash) and returns its character.
     */
    private char escape(int start) {
        int n = text.length();
        index++;
        if (index >= n)
            throw errors.syntax("malformed escape sequence", start);
        char c = text.charAt(index++);
        switch (c) {
            case 'b': return '\b';
            case 't': return '\t';
            case 'n': return '\n';
            case 'f': return '\f';
            case 'r': return '\r';
            case '"': return '"';
            case '\'': return '\'';
            case '\\': return '\\';
            case 'u': {
                while (index < n && text.charAt(index) == 'u')
                    index++;
                if (index + 4 > n)
                    throw errors.syntax("malformed escape sequence", start);
                try {
                    char u = (char) Integer.parseInt(text.substring(index, index + 4), 16);
                    index += 4;
                    return u;
                }
                catch (NumberFormatException e) {
                    throw errors.syntax("malformed escape sequence", start);
                }
            }
            default:
                if (c >= '0' && c <= '7') {
                    // octal escape: up to three digits, at most \377
                    int v = c - '0';
                    int max = c <= '3' ? 2 : 1;
                    for (int i = 0; i < max && index < n
                         && text.charAt(index) >= '0' && text.charAt(index) <= '7'; i++)
                        v = v * 8 + (text.charAt(index++) - '0');
                    return (char) v;
                }
                throw errors.syntax("malformed escape sequence", start);
        }
    }
}
