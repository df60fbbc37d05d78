/*
 * Shows a small non-modal window with no owner frame, giving the client version read by AppConfig
 * and the portal base URL in one HTML label padded 16 pixels on each side.
 */
package com.elmedor.craft;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** The client's version and the portal it talks to. */
public class AboutDialog extends JDialog {

    public AboutDialog() {
        super((Frame) null, "About", false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JLabel text = new JLabel("<html>Game-class portal client<br>Version " + AppConfig.VERSION
                + "<br>Portal: " + AppConfig.API_BASE + "</html>");
        text.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        add(text);
        pack();
        setLocationRelativeTo(null);
    }
}
