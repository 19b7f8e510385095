package com.melrolin.v333;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The course's link to a learning management system (LMS): fetches the saved viewed state at the
 * start, and posts checkpoints and the exit. Failures are printed, never thrown.
 */
final class ImLms {
    private final String address;
    private URL url;

    ImLms(String url) { address = url; }

    /** Fetches the saved state, relative to the applet's document base; null when there is none. */
    final String start(Applet applet) {
        try {
            url = new URL(applet.getDocumentBase(), address);
            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String s = in.readLine();
                return s == null || s.length() == 0 ? null : s;
            }
        } catch (Exception ex) {
            System.out.println("LMS start failed: " + ex);
            return null;
        }
    }

    /** Posts the viewed state, and whether the course is complete. */
    final void checkpoint(boolean complete, String state) {
        try {
            post("state=" + URLEncoder.encode(state, "UTF-8") + "&complete=" + complete);
        } catch (Exception ex) {
            System.out.println("LMS checkpoint failed: " + ex);
        }
    }

    /** Posts the end of the session. */
    final void stop() {
        try {
            post("exit=true");
        } catch (Exception ex) {
            System.out.println("LMS stop failed: " + ex);
        }
    }

    private void post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection)url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        c.getInputStream().close();
    }
}
