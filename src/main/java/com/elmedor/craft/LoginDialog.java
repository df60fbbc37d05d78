/*
 * Builds an email and password form. A Login click disables the button and signs in on a separate
 * "sc-login" thread, then returns to the EDT either to dispose the dialog and report success to
 * the tray, or to show the error, enable the button again and report the failure.
 */
package com.elmedor.craft;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Email and password; signs in off the EDT and reports to the tray. Closing disposes it. */
public class LoginDialog extends JDialog {

    /**
     * Package-private so ClientTest can fill in the fields and click Login.
     */
    final JTextField     email    = new JTextField(24);
    final JPasswordField password = new JPasswordField(24);
    /**
     * Starts as a single space so that pack() gives the label a line's height, leaving room for
     * later messages.
     */
    final JLabel         error    = new JLabel(" ");
    final JButton        login    = new JButton("Login");

    public LoginDialog(TrayManager tray) {
        super((Frame) null, "Login", false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        login.addActionListener(e -> {
            String user = email.getText().trim();
            String pass = new String(password.getPassword());
            // Disabled so that a second click cannot start a parallel sign-in; only the failure
            // path enables it again.
            login.setEnabled(false);
            error.setText("Signing in…");
            // AuthManager.login blocks on an HTTP call, so it runs here rather than on the EDT.
            new Thread(() -> {
                try {
                    AuthManager.login(user, pass);
                    // Credentials are saved only after the portal has accepted them.
                    CredentialStore.save(user, pass);
                    SwingUtilities.invokeLater(() -> { dispose(); tray.onLoginSuccess(user, pass); });
                } catch (Exception ex) {
                    // Some exceptions carry no message, so toString() is used to keep the label
                    // non-empty.
                    String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    SwingUtilities.invokeLater(() -> {
                        error.setText(msg);
                        login.setEnabled(true);
                        tray.onLoginFailed(msg);
                    });
                }
            }, "sc-login").start();
        });
        // Pressing Enter in either field clicks Login.
        getRootPane().setDefaultButton(login);

        JPanel buttons = new JPanel();
        buttons.add(login);
        buttons.add(cancel);
        // Zero rows with one column stacks every component vertically, each in its own row.
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        form.add(new JLabel("Email"));
        form.add(email);
        form.add(new JLabel("Password"));
        form.add(password);
        form.add(error);
        form.add(buttons);
        setContentPane(form);
        pack();
        setLocationRelativeTo(null);
    }
}
