package com.melrolin.v333;

import static org.junit.Assert.*;

import java.awt.Event;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the demo course (or a script of a test) through the host stand-in, and drives it. */
class Course extends stubs.AppletHost {
    final ImpVideoPpt p;
    final List<String> shown = new ArrayList<>();

    private Course(File page) throws Exception {
        super(page);
        p = (ImpVideoPpt)applet;
    }

    public void showDocument(URL url, String target) { shown.add(url + " " + target); }

    /** Starts a course page with these params (name, value, ...); FILE defaults to the demo. */
    static Course start(String... params) throws Exception {
        StringBuilder page = new StringBuilder("<applet code=com.melrolin.v333.ImpVideoPpt width=780 height=540 codebase=\""
                + new File("target/classes").toURI() + "\">");
        if (!java.util.Arrays.asList(params).contains("FILE"))
            page.append("<param name=FILE value=\"../../course/demo\">");
        for (int i = 0; i < params.length; i += 2)
            if (params[i + 1] != null)
                page.append("<param name=" + params[i] + " value=\"" + params[i + 1] + "\">");
        File file = File.createTempFile("course", ".html");
        Files.writeString(file.toPath(), page + "</applet>");
        Course c = new Course(file);
        c.open();
        if (c.p.fileName != null)
            c.waitFor(() -> c.text("_status") != null && c.text("_status").startsWith("status: p"));
        return c;
    }

    /** A script of a test beside a copy of the demo slides; its FILE value. */
    static String script(String text) throws Exception {
        File dir = Files.createTempDirectory("script").toFile();
        Files.writeString(new File(dir, "s.txt").toPath(), text);
        Files.copy(new File("course/demo.im").toPath(), new File(dir, "s.im").toPath());
        return new File(dir, "s").toURI().toString();
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /** Channel of the sprite that shows the named member. */
    int sprite(String name) {
        int member = p.symbolSearch(4, name);
        for (int ch = 1; ch < p.sprites.length; ch++)
            if (member > 0 && p.spriteMember(ch) == member)
                return ch;
        throw new AssertionError("no sprite shows " + name);
    }

    /** Channel of the menu text of an entry. */
    int menu(int entry)         { return p.nodes[entry].sprite; }

    /** Clicks the menu text of an entry, right of its bullet, and waits until it is handled. */
    void pressMenu(int entry) throws Exception {
        pressAt(p.spriteProp(menu(entry), 11) + 40, p.spriteProp(menu(entry), 12) + 5);
    }

    /** Sends a mouse event once the player has handled the one before, so that none is lost. */
    void event(Object target, int id, int x, int y) throws Exception {
        waitFor(() -> p.clickX == -1 && !p.mouseEvent);
        p.handleEvent(new Event(target, System.currentTimeMillis(), id, x, y, 0, 0));
    }

    /** Moves the mouse onto a sprite. */
    void move(int sp) throws Exception { event(p, Event.MOUSE_MOVE, p.spriteProp(sp, 11) + 2, p.spriteProp(sp, 12) + 2); }

    /** Clicks a sprite (dy below the top of its box) or a point, and waits until it is handled. */
    void press(int sp) throws Exception { press(sp, 2); }
    void press(int sp, int dy) throws Exception {
        ImList info = (ImList)p.memberList(p.spriteMember(sp) + 7).get(15);
        pressAt(p.spriteProp(sp, 11) - info.getInt(8) + 2, p.spriteProp(sp, 12) - info.getInt(9) + dy);
    }
    void pressAt(int x, int y) throws Exception {
        event(p, Event.MOUSE_DOWN, x, y);
        event(p, Event.MOUSE_UP, x, y);
        waitFor(() -> p.clickX == -1);
    }

    String text(String member) {
        return p.memberText(p.symbolSearch(4, member) + 7);
    }

    ImVi video()                { return p.spritePlayer(p.videoSprite); }
}
