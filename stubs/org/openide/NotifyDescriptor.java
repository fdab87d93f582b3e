// Stand-in for the host's org.openide.NotifyDescriptor (openide 3.x): what a dialog asks, and
// the option it was answered with.
package org.openide;

import javax.swing.JOptionPane;

/**
 * Holds a dialog's message, title, options, initial value and chosen answer; in this stub
 * setMessage and setValue notify no listeners, unlike the public class, which fires property
 * changes for them.
 */
public class NotifyDescriptor {
    public static final Object YES_OPTION = Integer.valueOf(JOptionPane.YES_OPTION);
    public static final Object NO_OPTION = Integer.valueOf(JOptionPane.NO_OPTION);
    public static final Object CANCEL_OPTION = Integer.valueOf(JOptionPane.CANCEL_OPTION);
    public static final Object OK_OPTION = Integer.valueOf(JOptionPane.OK_OPTION);
    public static final Object CLOSED_OPTION = Integer.valueOf(JOptionPane.CLOSED_OPTION);
    public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;

    private Object message;
    private final String title;
    private final Object[] options;
    private final Object initialValue;
    private Object value;

    public NotifyDescriptor(Object message, String title, int optionType, int messageType,
            Object[] options, Object initialValue) {
        this.message = message;
        this.title = title;
        if (options == null) {
            if (optionType == JOptionPane.YES_NO_OPTION)
                options = new Object[] { YES_OPTION, NO_OPTION };
            else if (optionType == JOptionPane.YES_NO_CANCEL_OPTION)
                options = new Object[] { YES_OPTION, NO_OPTION, CANCEL_OPTION };
            else
                options = new Object[] { OK_OPTION, CANCEL_OPTION };
        }
        this.options = options;
        this.initialValue = (initialValue != null) ? initialValue : options[0];
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public Object getInitialValue() {
        return initialValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public static class Confirmation extends NotifyDescriptor {
        public Confirmation(Object message, String title, int optionType) {
            this(message, title, optionType, JOptionPane.QUESTION_MESSAGE);
        }

        public Confirmation(Object message, String title, int optionType, int messageType) {
            super(message, title, optionType, messageType, null, null);
        }
    }
}
