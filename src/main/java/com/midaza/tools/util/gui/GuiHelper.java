package com.midaza.tools.util.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Small helpers shared by the Swing tools.
 */
public class GuiHelper {

    private GuiHelper() {
    }

    /**
     * Moves the window to the middle of the screen. Call it after the size is set (pack, setSize
     * or validate). A window larger than the screen is shrunk to the screen size.
     */
    public static void centerWindow(Window window) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = window.getSize();
        if (size.width > screen.width || size.height > screen.height) {
            size.width = Math.min(size.width, screen.width);
            size.height = Math.min(size.height, screen.height);
            window.setSize(size);
        }
        window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }

    /**
     * A panel that shows the text as one plain line, in place of widgets that cannot be shown.
     */
    public static JPanel getPlainMessagePanel(String text) {
        return getPlainMessagePanel(new String[] { text });
    }

    /**
     * A panel that shows each string as a plain line, from the top.
     */
    public static JPanel getPlainMessagePanel(String[] lines) {
        JPanel linesPanel = new JPanel(new GridLayout(0, 1));
        for (int i = 0; i < lines.length; i++)
            linesPanel.add(new JLabel(lines[i]));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(linesPanel, BorderLayout.NORTH);
        return panel;
    }
}
