/*
 * Text field that accepts only digits. Its document model is replaced by a filtering document that
 * strips non-digit characters from each insertion, beeping once for each one. The document drops
 * the whole insertion if the resulting text would parse to more than max. Values are read and
 * written through a US-locale integer NumberFormat, so text from setValue passes back through the
 * same filter.
 */
package com.midaza.tools.util.gui;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

 /**
  * WholeNumberField is a text field that only allows entry of whole numbers.
  * It won't accept anything but digits, and rejects input that would
  * make the value exceed the maximum.
  */
public class WholeNumberField extends JTextField {

    private Toolkit toolkit;
    private NumberFormat integerFormatter;
    private int max = Integer.MAX_VALUE;

    public WholeNumberField() {
        toolkit = Toolkit.getDefaultToolkit();
        // The US locale fixes digits and separators whatever the default locale is. Integer-only
        // parsing stops at a decimal point, so "12.7" reads as 12.
        integerFormatter = NumberFormat.getNumberInstance(Locale.US);
        integerFormatter.setParseIntegerOnly(true);
        // Formatted values carry no grouping separators, so the document filter keeps them whole.
        integerFormatter.setGroupingUsed(false);
    }

    public WholeNumberField(int value, int columns) {
        this();
        setColumns(columns);
        setValue(value);
    }

    /**
     * Checks every insertion against the owning field's current text and max before passing it to
     * PlainDocument.
     */
    protected static class WholeNumberDocument extends PlainDocument {
  
        private final WholeNumberField field;
  
        protected WholeNumberDocument(WholeNumberField field)
        {
            this.field = field;
        }
  
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException
        {
            char[] chars = str.toCharArray();
            char[] digits = new char[chars.length];

            int digitCount = 0;
            // Copies only the digits, keeping their order; for "1a2" the result is "12", with
            // digitCount 2 and one beep.
            for (int i = 0; i < digits.length; i++) {
                if (Character.isDigit(chars[i])) {
                    digits[digitCount++] = chars[i];
                } else {
                    field.toolkit.beep();
                }
            }

            // Builds the text as it would look after the insertion, so the range check happens
            // before the document changes.
            StringBuffer newText = new StringBuffer(field.getText());
            newText.insert(offs, digits, 0, digitCount);
            String newTextString = newText.toString();

            // With max 100 and text "10", typing "5" at the end gives 105, which is above max, so
            // nothing is inserted. Reading the text as a long lets "2147483648" compare correctly
            // against Integer.MAX_VALUE.
            if (field.getLongValue(newTextString) > field.max) {
                // tried to change to an out of range value
            }
            else {
                super.insertString(offs, new String(digits, 0, digitCount), a);
            }
        }
    }

    /**
     * JTextField calls this to create its document, so every instance edits through
     * WholeNumberDocument.
     */
    protected Document createDefaultModel()
    {
        return new WholeNumberDocument(this);
    }

    public int getMax()
    {
        return max;
    }

    public int getValue()
    {
        return getValue(getText());
    }

    private int getValue(String text)
    {
        // Narrows the parsed long to an int.
        return (int) getLongValue(text);
    }

    private long getLongValue(String text)
    {
        try {
            Number valueNumber = integerFormatter.parse(text);
            return valueNumber.longValue();
        } catch (ParseException e) {
            toolkit.beep();
            // Text that cannot be parsed, such as an empty field, counts as 0 after a beep.
            return 0;
        }
    }

    public void setMax(int max)
    {
        this.max = max;
    }

    /**
     * Writes the value as digits without separators, which the filtering document then admits just
     * like typed input.
     */
    public void setValue(int value)
    {
        setText(integerFormatter.format((long) value));
    }
}
