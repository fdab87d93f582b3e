// Stand-in for the host's org.openide.WizardDescriptor (openide 3.x): steps through the panels of
// an iterator. At each step the panel reads the settings, is shown as the message and answered,
// and stores the settings if it is valid.
package org.openide;

import java.util.function.Function;

import javax.swing.event.ChangeListener;

import org.openide.util.HelpCtx;

public class WizardDescriptor extends DialogDescriptor {
    public static final Object NEXT_OPTION = "next";
    public static final Object FINISH_OPTION = OK_OPTION;

    private final Iterator iterator;
    private final Object settings;

    public WizardDescriptor(Iterator iterator, Object settings) {
        super(null, iterator.name());
        this.iterator = iterator;
        this.settings = settings;
    }

    /** Runs the wizard; user answers each panel with NEXT_OPTION, FINISH_OPTION or CANCEL_OPTION. */
    Object run(Function user) {
        for (;;) {
            Panel panel = iterator.current();
            panel.readSettings(settings);
            setMessage(panel.getComponent());
            Object answer = (user != null) ? user.apply(this)
                    : (iterator.hasNext() ? NEXT_OPTION : FINISH_OPTION);
            System.out.println("[wizard] " + iterator.name() + ": "
                    + panel.getComponent().getClass().getName() + " -> " + answer);
            if (answer == CANCEL_OPTION || answer == CLOSED_OPTION || !panel.isValid()) {
                setValue(answer == CANCEL_OPTION ? CANCEL_OPTION : CLOSED_OPTION);
                return getValue();
            }
            panel.storeSettings(settings);
            if (answer == FINISH_OPTION || !iterator.hasNext()) {
                setValue(FINISH_OPTION);
                return getValue();
            }
            iterator.nextPanel();
        }
    }

    public interface Panel {
        java.awt.Component getComponent();

        HelpCtx getHelp();

        void readSettings(Object settings);

        void storeSettings(Object settings);

        boolean isValid();

        void addChangeListener(ChangeListener l);

        void removeChangeListener(ChangeListener l);
    }

    public interface Iterator {
        Panel current();

        String name();

        boolean hasNext();

        boolean hasPrevious();

        void nextPanel();

        void previousPanel();

        void addChangeListener(ChangeListener l);

        void removeChangeListener(ChangeListener l);
    }
}
