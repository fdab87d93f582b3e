package com.midaza.rt.util.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits strings into lists and joins lists into strings.
 */
public class StringHelper
{
    private StringHelper()
    {
    }

    /**
     * Splits a command line into words at blanks. Double quotes make blanks
     * part of a word and are dropped, so <code>-cp "a b";c</code> gives
     * {"-cp", "a b;c"}.
     */
    public static String[] stringToArray(String s)
    {
        List words = new ArrayList();
        StringBuffer word = null;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
                if (word == null)
                    word = new StringBuffer();
            }
            else if (!quoted && Character.isWhitespace(c))
            {
                if (word != null)
                    words.add(word.toString());
                word = null;
            }
            else
            {
                if (word == null)
                    word = new StringBuffer();
                word.append(c);
            }
        }
        if (word != null)
            words.add(word.toString());
        return (String[])words.toArray(new String[words.size()]);
    }

    /**
     * Splits at the separator. Blanks around each piece are dropped, and
     * so are empty pieces: "a, b,,c" gives {"a", "b", "c"} and "" gives an
     * empty array.
     */
    public static String[] stringToArray(String s, char separator)
    {
        return stringToArray(s, new char[] { separator });
    }

    /**
     * Splits at any of the separators, as stringToArray(String, char).
     */
    public static String[] stringToArray(String s, char[] separators)
    {
        List<String> pieces = split(s, separators, false);
        return pieces.toArray(new String[pieces.size()]);
    }

    /**
     * Splits at the separator, as stringToArray(String, char), into a list
     * that can be changed.
     */
    public static List<String> stringToList(String s, char separator)
    {
        return split(s, new char[] { separator }, false);
    }

    /**
     * Splits at any of the separators and at blanks, so no piece holds a
     * blank; empty pieces are dropped.
     */
    public static List<String> stringToListNoSpace(String s, char[] separators)
    {
        return split(s, separators, true);
    }

    /**
     * Joins the elements' strings with the separator.
     */
    public static String listToString(List<?> list, char separator)
    {
        StringBuffer buf = new StringBuffer();
        for (Iterator<?> iter = list.iterator(); iter.hasNext(); )
        {
            buf.append(iter.next());
            if (iter.hasNext())
                buf.append(separator);
        }
        return buf.toString();
    }

    /**
     * Joins the strings with the separator.
     */
    public static String arrayToString(String[] array, char separator)
    {
        return listToString(java.util.Arrays.asList(array), separator);
    }

    /**
     * Puts the string into double quotes if it holds any of the given
     * characters, so that stringToArray(String) keeps it one word.
     */
    public static String protectWhitespaces(String s, char[] whitespaces)
    {
        for (int i = 0; i < whitespaces.length; i++)
        {
            if (s.indexOf(whitespaces[i]) >= 0)
                return '"' + s + '"';
        }
        return s;
    }

    private static List<String> split(String s, char[] separators,
        boolean atBlanks)
    {
        List pieces = new ArrayList();
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
        {
            if (i < s.length() && !isSeparator(s.charAt(i), separators, atBlanks))
                continue;
            String piece = s.substring(start, i).trim();
            if (piece.length() > 0)
                pieces.add(piece);
            start = i + 1;
        }
        return pieces;
    }

    private static boolean isSeparator(char c, char[] separators,
        boolean atBlanks)
    {
        if (atBlanks && Character.isWhitespace(c))
            return true;
        for (int i = 0; i < separators.length; i++)
        {
            if (separators[i] == c)
                return true;
        }
        return false;
    }
}
