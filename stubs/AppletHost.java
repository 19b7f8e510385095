/*
 * Stand-in for the web browser that hosts an applet: no applet runtime exists on Java 17. It reads
 * the page's <applet code codebase width height> tag and its <param name value> tags, gives the
 * applet a stub (document base = the page, code base = codebase relative to it), shows it in a
 * Frame and calls init() then start(); closing the window calls stop() and destroy(). Its
 * AppletContext prints the pages it is asked to show and the status lines.
 *
 *   java -cp target/classes stubs/AppletHost.java course/index.html
 */
package stubs;

import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    final URL page, codeBase;
    final Map<String, String> params = new HashMap<>();
    public final Applet applet;
    final int width, height;
    final Map<String, InputStream> streams = new HashMap<>();
    boolean active;

    /** Reads the page and makes its applet, with this host as its stub. */
    public AppletHost(File file) throws Exception {
        page = file.getAbsoluteFile().toURI().toURL();
        String html = Files.readString(file.toPath());
        Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>").matcher(html);
        if (!tag.find())
            throw new IOException("no <applet> in " + file);
        Map<String, String> attrs = attributes(tag.group(1));
        Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(html);
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            params.put(p.get("name").toUpperCase(), p.get("value"));
        }
        String base = attrs.getOrDefault("codebase", ".");
        codeBase = new URL(page, base.endsWith("/") ? base : base + "/");
        width = Integer.parseInt(attrs.getOrDefault("width", "800"));
        height = Integer.parseInt(attrs.getOrDefault("height", "600"));
        String code = attrs.get("code").replaceAll("\\.class$", "");
        applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
    }

    static Map<String, String> attributes(String s) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(s);
        while (m.find())
            map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
        return map;
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(new File(args[0]));
        host.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.close();
                System.exit(0);
            }
        });
        host.open();
    }

    final Frame frame = new Frame();

    /** Shows the applet in the frame, then init() and start(). */
    public void open() {
        frame.setTitle(page.toString());
        frame.add(applet);
        frame.pack();
        Insets in = frame.getInsets();
        frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
        active = true;
        applet.init();
        frame.setVisible(true);
        frame.validate();
        applet.start();
    }

    /** Closing the page: stop() and destroy(). */
    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    // AppletStub
    public boolean isActive()                   { return active; }
    public URL getDocumentBase()                { return page; }
    public URL getCodeBase()                    { return codeBase; }
    public String getParameter(String name)     { return params.get(name.toUpperCase()); }
    public AppletContext getAppletContext()     { return this; }
    public void appletResize(int w, int h)      { applet.setSize(w, h); }

    // AppletContext
    public AudioClip getAudioClip(URL url)      { return Applet.newAudioClip(url); }
    public Image getImage(URL url)              { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name)        { return name.equalsIgnoreCase(getParameter("NAME")) ? applet : null; }
    public Enumeration<Applet> getApplets()     { return Collections.enumeration(java.util.List.of(applet)); }
    public void showDocument(URL url)           { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status)       { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) { streams.put(key, stream); }
    public InputStream getStream(String key)    { return streams.get(key); }
    public Iterator<String> getStreamKeys()     { return streams.keySet().iterator(); }
}
