/*
 * Shows confirmation and option dialogs through the IDE's notification system instead of Swing
 * directly, and converts the IDE's result objects into JOptionPane integer codes. The parent
 * component and icon arguments are not used.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.ide.GUIElementFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.openide.NotifyDescriptor;
import org.openide.TopManager;

public class ForteGUIElementFactory
    implements GUIElementFactory
{
    /**
     * Maps each known descriptor result to its JOptionPane code; an unrecognised result is logged
     * and treated as closed, and a null result throws.
     */
    private int convertResult(Object ret)
    {
        if (ret.equals(NotifyDescriptor.OK_OPTION))
        {
            return JOptionPane.OK_OPTION;
        }
        else if (ret.equals(NotifyDescriptor.CANCEL_OPTION))
        {
            return JOptionPane.CANCEL_OPTION;
        }
        else if (ret.equals(NotifyDescriptor.CLOSED_OPTION))
        {
            return JOptionPane.CLOSED_OPTION;
        }
        else if (ret.equals(NotifyDescriptor.YES_OPTION))
        {
            return JOptionPane.YES_OPTION;
        }
        else if (ret.equals(NotifyDescriptor.NO_OPTION))
        {
            return JOptionPane.NO_OPTION;
        }

        System.err.println("ERROR: ForteGUIElementFactory.convertResult: cannot convert return type");

        return JOptionPane.CLOSED_OPTION;
    }

    public int showConfirmDialog(Component par, Object msg, String title, int optionType, int messageType)
    {
        NotifyDescriptor conf = new NotifyDescriptor.Confirmation(msg, title, optionType, messageType);

        Object ret = TopManager.getDefault().notify(conf);

        return this.convertResult(ret);
    }

    /**
     * Returns the index of the chosen option, so picking "Discard" from {"Save", "Discard"} gives
     * 1; a result matching no option, such as a closed dialog, gives CLOSED_OPTION.
     */
    public int showOptionDialog(Component par, Object msg, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialVal)
    {
        NotifyDescriptor nd = new NotifyDescriptor(msg, title, optionType, messageType, options, initialVal);

        Object ret = TopManager.getDefault().notify(nd);

        for (int i = 0; i < options.length; i++)
        {
            if (options[i].equals(ret))
            {
                return i;
            }
        }

        return JOptionPane.CLOSED_OPTION;
    }
}
