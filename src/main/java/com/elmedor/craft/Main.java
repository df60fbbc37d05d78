package com.elmedor.craft;

/** Starts the tray client; signs in by itself when credentials were saved. */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        TrayManager tray = new TrayManager();
        tray.initialize();
        String[] saved = CredentialStore.load();
        if (saved != null) tray.startAutoLogin(saved[0], saved[1]);
    }
}
