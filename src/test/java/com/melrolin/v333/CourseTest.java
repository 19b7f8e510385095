/*
 * Runs the course player ImpVideoPpt as the applet host starts it, through Course. Course writes
 * an applet page, opens it and waits until the status text begins with "status: p". Its helpers
 * then send mouse events one at a time and wait on the player's fields. Each test holds its Course
 * in c, which the @After method closes, and some tests close and start again with other
 * parameters. The checks read menu sprites, members, slide frames and the video player's clock,
 * moving the clock with seek instead of waiting for playback.
 */
package com.melrolin.v333;

import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Scrollbar;
import org.junit.After;
import org.junit.Test;

/** The course player's jobs, through ImpVideoPpt as the host starts it. */
public class CourseTest {
    /**
     * The running test's course. It is reassigned when a test restarts, and closingStopsThePlayer
     * sets it to null after closing it there.
     */
    Course c;

    @After public void close() {
        // Skips a course the test already closed and cleared.
        if (c != null)
            c.close();
    }

    @Test public void startShowsTheLayoutAndPlaysTheFirstEntry() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        assertEquals("Demo course", c.text("_title"));
        assertEquals("Searching", p.memberText(p.nodes[3].member + 7));
        assertEquals("64K", c.text("_speed"));
        assertEquals(0, p.current);
        // The default speed 64 picks video demo-64 for the first entry.
        assertEquals("../../course/video/demo-64", p.currentVideo);
        assertTrue(c.video().isPlaying());
        assertEquals(1, p.ppt.getMovieFrame());
        // The slide movie sits at x 420 of the layout.
        assertEquals(420, p.ppt.getLocation().x);
        // The time text reads elapsed / total, with a total of 0:16 for the demo.
        c.waitFor(() -> "status: playing".equals(c.text("_status")) && c.text("_time").matches("0:0\\d / 0:16"));
        assertTrue(p.transcript.startsWith("Welcome to the demo course."));
    }

    @Test public void parameters() throws Exception {
        // A VOLUME over 255 is held at 255; with one speed only, the speed sprite shows member 0.
        c = Course.start("SPEED", "128", "VOLUME", "300");
        assertEquals("128", c.p.speed);
        assertEquals(0, c.p.spriteMember(c.p.speedSprite));
        assertEquals(255, c.p.initialVolume);
        c.close();
        // The empty item after the last comma is dropped, and DEFSPEED picks the still video.
        c = Course.start("SPEED", "still,64,128,", "DEFSPEED", "still");
        assertArrayEquals(new String[] { "still", "64", "128" }, c.p.speeds);
        assertEquals("../../course/video/demo-still", c.p.currentVideo);
        c.close();
        c = Course.start("SPEED", "64,128");
        // Without DEFSPEED, the first listed speed is taken.
        assertEquals("64", c.p.speed);
        c.close();
        // Naming FILE stops start from adding the demo, and the null value leaves the param out,
        // so there is no file and no thread.
        c = Course.start("FILE", null);
        assertNull(c.p.fileName);
        assertNull(c.p.thread);
    }

    @Test public void scriptTagsAndTimes() throws Exception {
        // Reports are printed to System.out, which is captured for the checks below and put back
        // even if start fails.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stdout = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            c = Course.start("FILE", Course.script("<title T><s One><video v><t 0:01>a ^<b<t 1:02.5>c<x d>"
                    + "<!skipped><ss Two><t 0:03.5.1><t 9a><url http://h/p><s Three><t 0:02><urlreplace q.html>"));
        } finally {
            System.setOut(stdout);
        }
        // Four entries: One, a timing entry made by the <t 1:02.5> inside its text, Two, and
        // Three.
        ImpVideoPptNode[] n = c.p.nodes;
        assertEquals(4, c.p.nodeCount);
        assertEquals("T", c.text("_title"));
        // ^< gives a literal <, <!...> is left out, and each entry's text is closed by a blank
        // line.
        assertEquals("a <b\n\nc\n\n", c.p.transcript);
        assertEquals("One", n[0].title);
        assertEquals("1-0", n[0].label);
        assertEquals(1000, n[0].startTime);
        assertEquals(2, n[1].type);
        // 6 is the length of "a <b\n\n", where the timing entry's text begins.
        assertEquals(6, n[1].textPos);
        // 1:02.5 is 62500 ms, and the value kept is 1000 less, the 0:01 start of entry One.
        assertEquals(61500, n[1].videoTime);
        assertEquals("v", n[2].video);
        assertEquals(1, n[2].part);
        assertEquals(3510, n[2].startTime);
        assertEquals("http://h/p", n[2].url);
        // <url> opens in a new window; <urlreplace> opens in this one, resolved against basePath.
        assertEquals("_blank", n[2].target);
        assertEquals(c.p.basePath + "q.html", n[3].url);
        assertEquals("_self", n[3].target);
        assertEquals("3-0", n[3].label);
        // The last time tag, 0:02, sets the total.
        assertEquals(" / 0:02", c.p.totalTime);
        String printed = out.toString();
        // Bad and out-of-order times are reported, and loading goes on.
        for (String report : new String[] { "Unknown tag <x", "Bad time in script: 0:03.5.1",
                "Bad time in script: 9a", "Time out of sequence: 0:03.5.1", "Time out of sequence: 0:02" })
            assertTrue(report, printed.contains(report));
        assertFalse(printed.contains("skipped"));
    }

    @Test public void menuClickOpensTheEntry() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        // Opening entry 3 loads its own video part, demo-64-02.
        c.pressMenu(3);
        assertEquals(3, p.current);
        assertEquals("../../course/video/demo-64-02", p.currentVideo);
        // The current entry's menu text shows member + 1, while entry 0 is back on its base
        // member.
        assertEquals(p.nodes[3].member + 1, p.spriteMember(c.menu(3)));
        assertEquals(p.nodes[0].member, p.spriteMember(c.menu(0)));
        c.waitFor(() -> p.ppt.getMovieFrame() == 4);
        // The transcript is scrolled, and entry 3's text, from its textPos to entry 4's, is
        // highlighted.
        assertTrue(p.spriteProp(p.transcriptSprite, 20) > 0);
        int[] range = (int[])p.memberList(p.transcriptMember + 7).get(22);
        assertArrayEquals(new int[] { p.nodes[3].textPos, p.nodes[4].textPos, ImpVideoPpt.transcriptHighlightColor }, range);
    }

    @Test public void playbackStepsSlidesAndOpensTheNextEntry() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        // At 2400 ms entry 0 is done: entry 1 becomes current and slide 2 shows.
        c.video().seek(2400);
        c.waitFor(() -> p.current == 1 && p.ppt.getMovieFrame() == 2);
        assertTrue(p.nodes[0].viewed);
        assertEquals(p.nodes[0].member + 1, p.spriteMember(c.menu(0)));
        // the slide of the next entry comes at 3500, before this entry ends: the slide holds
        c.video().seek(3600);
        // the player sets syncDone just before it steps back from the next entry's slide
        c.waitFor(() -> p.syncDone && p.ppt.getMovieFrame() != 3);
        assertEquals(2, p.ppt.getMovieFrame());
        assertEquals(1, p.current);
        // 3950 ends entry 1, and entry 2 begins a new video part, demo-64-01.
        c.video().seek(3950);
        c.waitFor(() -> p.current == 2);
        assertEquals(p.nodes[0].member + 2, p.spriteMember(c.menu(0)));
        assertEquals("../../course/video/demo-64-01", p.currentVideo);
        c.waitFor(() -> p.ppt.getMovieFrame() == 3);
        // 2950 in the new part reaches entry 3 and slide 4, and the shown time starts at 0:07.
        c.video().seek(2950);
        c.waitFor(() -> p.current == 3 && p.ppt.getMovieFrame() == 4);
        assertTrue(c.text("_time").startsWith("0:07"));
    }

    @Test public void loopGoesBackToTheFirstEntry() throws Exception {
        c = Course.start("LOOP", "1");
        ImpVideoPpt p = c.p;
        // Entries 4 and 5 open pages, and opening one pauses; play resumes it.
        c.pressMenu(5);
        assertTrue(p.paused);
        c.press(c.sprite("play"));
        // Near the end of the part, LOOP=1 wraps to entry 0 once entries 5 and 6 are viewed.
        c.video().seek(2990);
        c.waitFor(() -> p.current == 0);
        assertTrue(p.nodes[5].viewed && p.nodes[6].viewed);
        c.waitFor(() -> p.ppt.getMovieFrame() == 1);
    }

    @Test public void buttons() throws Exception {
        c = Course.start();
        // next and previous pass over the timing entry 1, back and forward do not
        String[] buttons = { "next", "next", "previous", "back", "forward", "previous" };
        int[] entries = { 2, 3, 2, 1, 2, 0 };
        for (int i = 0; i < buttons.length; i++) {
            c.press(c.sprite(buttons[i]));
            assertEquals(buttons[i], entries[i], c.p.current);
        }
    }

    @Test public void playAndPause() throws Exception {
        c = Course.start();
        // Pause stops the video clock, and 200 ms later it has not moved.
        c.press(c.sprite("pause"));
        assertTrue(c.p.paused);
        assertFalse(c.video().isPlaying());
        c.waitFor(() -> "status: paused".equals(c.text("_status")));
        int t = c.video().time();
        Thread.sleep(200);
        assertEquals(t, c.video().time());
        c.press(c.sprite("play"));
        assertFalse(c.p.paused);
        assertTrue(c.video().isPlaying());
        c.close();
        // a layout whose video sprite is not in the channel of its member number, beside the default one
        java.io.File ui = java.io.File.createTempFile("layout", ".im", new java.io.File("target/classes"));
        ui.deleteOnExit();
        // Swaps the members of channels 2 and 3 in a copy of oncuemenu.im, written into
        // target/classes so that UI can name it.
        java.nio.file.Files.writeString(ui.toPath(), new String(getClass().getResourceAsStream("/oncuemenu.im").readAllBytes())
                .replace("sprite 2 2 ", "sprite 2 3 ").replace("sprite 3 3 ", "sprite 3 2 "));
        c = Course.start("UI", ui.getName().replace(".im", ""));
        // After the swap, the video sprite is found in channel 3.
        assertEquals(3, c.p.videoSprite);
        assertTrue(c.video().isPlaying());
        c.press(c.sprite("pause"));
        assertFalse(c.video().isPlaying());
        c.press(c.sprite("play"));
        // stop halts the video as well.
        c.p.stop();
        assertFalse(c.video().isPlaying());
    }

    @Test public void contractExpandAndScrollTheMenu() throws Exception {
        // Section A with two subsections, then 20 sections: 23 menu items, more than fit, so the
        // scrollbar shows.
        StringBuilder s = new StringBuilder("<s A><ss A1><ss A2>");
        for (int i = 0; i < 20; i++)
            s.append("<s S" + i + "> text " + i + " ");
        c = Course.start("FILE", Course.script(s.toString()));
        ImpVideoPpt p = c.p;
        assertEquals(23, p.menuItemCount);
        assertTrue(p.scrollbar.isVisible());
        // Pressing the sprite after A's menu text folds it. A1 and A2 go to y -1000, and S0 moves
        // up to the second row, 18 pixels down.
        c.press(p.nodes[0].sprite + 1);
        assertFalse(p.nodes[0].expanded);
        assertEquals(21, p.menuItemCount);
        assertEquals(-1000, p.nodes[1].y);
        assertEquals(p.tocY + 18, p.nodes[3].y);
        c.press(p.nodes[0].sprite + 1);
        assertEquals(p.tocY + 18, p.nodes[1].y);
        // Scrolling to 3 puts entry 3 on the top row.
        p.handleEvent(new Event(p.scrollbar, Event.SCROLL_ABSOLUTE, 3));
        c.waitFor(() -> p.nodes[3].y == p.tocY);
        c.press(c.sprite("forward"));
        c.press(c.sprite("back"));
        c.press(c.sprite("previous"));
        assertEquals(0, p.current);
        c.waitFor(() -> p.nodes[0].y == p.tocY);
        // Going back to entry 0 scrolls it into view again. 22 presses of next reach the last
        // entry, which must also come into view.
        for (int i = 0; i < 22; i++)
            c.press(c.sprite("next"));
        assertEquals(22, p.current);
        c.waitFor(() -> p.nodes[22].y >= p.tocY);
    }

    @Test public void speedArrowsAndSpeedButtons() throws Exception {
        c = Course.start();
        // Pressed near its top, the speed sprite gives 128. Pressed 30 pixels down, it steps to 64
        // and then to still.
        int speed = c.sprite("speed");
        c.press(speed, 3);
        assertEquals("128K", c.text("_speed"));
        assertEquals("../../course/video/demo-128", c.p.currentVideo);
        c.press(speed, 30);
        assertEquals("64", c.p.speed);
        c.press(speed, 30);
        assertEquals("still", c.p.speed);
        // Pressing the _speed text leaves the speed as it is.
        c.press(c.sprite("_speed"));
        assertEquals("still", c.p.speed);
        c.close();
        // the older layout: one sprite showing 64k, its location 28 pixels below its top
        StringBuilder layout = new StringBuilder(new String(getClass().getResourceAsStream("/oncuemenu.im").readAllBytes())
                .replace("sprite 21 30 20 486", "sprite 21 43 20 514").replace("sprite 22 32 44 494\n", "")
                .replace(" 42 _menu_text", " 49 _menu_text").replace("sprite 23 42 ", "sprite 23 49 "));
        // Members 43..48 are 64k, still and 128k, each followed by its rollover, all 20x42 with
        // registration 0,28.
        String[] members = { "64k", "still", "128k" };
        for (int i = 0; i < 6; i++)
            layout.append("member " + (43 + i) + " " + members[i / 2] + (i % 2 == 0 ? "" : "_rollover")
                    + " bitmap width=20 height=42 reg=0,28 color=" + (i % 2 == 0 ? "3a5a80\n" : "5a7aa0\n"));
        String file = Course.script("<s A><video demo>");
        java.nio.file.Files.writeString(new java.io.File(new java.net.URI(file + "ui.im")).toPath(), layout);
        // ui.im sits beside the script, and UI names it.
        c = Course.start("FILE", file, "UI", file + "ui");
        ImpVideoPpt p = c.p;
        // This layout has no speed images.
        assertFalse(p.hasSpeedImages);
        int x = p.spriteProp(p.speedSprite, 11) + 5, y = p.spriteProp(p.speedSprite, 12);
        // above the location by more than 14 pixels still, up to 14 64k, below it 128k
        int[] dy = { -20, 5, -5 };
        String[] speeds = { "still", "128", "64" };
        for (int i = 0; i < 3; i++) {
            int at = y + dy[i];
            String zone = speeds[i].equals("still") ? "still_rollover" : speeds[i] + "k_rollover";
            c.event(p, Event.MOUSE_MOVE, x, at);
            // Each zone is entered with two moves, and its rollover member is awaited before the
            // click.
            c.event(p, Event.MOUSE_MOVE, x, at);
            c.waitFor(() -> p.spriteMember(p.speedSprite) == p.symbolSearch(4, zone));
            c.pressAt(x, at);
            assertEquals(speeds[i], p.speed);
            assertTrue(p.currentVideo.endsWith("video/demo-" + speeds[i]));
        }
    }

    @Test public void volume() throws Exception {
        // With VOLUME 51 the knob starts at x 686 and the player at 48.
        c = Course.start("VOLUME", "51");
        ImpVideoPpt p = c.p;
        int knob = c.sprite("volume");
        assertEquals(686, p.spriteProp(knob, 11));
        assertEquals(48, c.video().volume);
        c.event(p, Event.MOUSE_DOWN, 688, 500);
        c.waitFor(() -> p.draggingVolume);
        // Dragging moves the knob with the mouse but holds it between 678 and 699; the right end,
        // 699, gives volume 127.
        c.event(p, Event.MOUSE_DRAG, 699, 500);
        c.waitFor(() -> p.spriteProp(knob, 11) == 699);
        c.event(p, Event.MOUSE_DRAG, 600, 500);
        c.waitFor(() -> p.spriteProp(knob, 11) == 678);
        c.event(p, Event.MOUSE_DRAG, 699, 500);
        c.waitFor(() -> c.video().volume == 127);
        c.event(p, Event.MOUSE_UP, 699, 500);
        // Mute sets 0, and a second press restores 127.
        c.press(c.sprite("mute"));
        assertEquals(0, c.video().volume);
        c.press(c.sprite("mute"));
        assertEquals(127, c.video().volume);
    }

    @Test public void search() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        // An empty search text shows no results.
        p.searchField.setText("");
        c.press(c.sprite("search"));
        assertFalse(p.showingSearch);
        p.searchField.setText("ENTR");
        // Enter in the field runs the search. It pauses playback and lists each hit in the
        // transcript.
        p.handleEvent(new Event(p.searchField, System.currentTimeMillis(), Event.KEY_PRESS, 0, 0, '\n', 0));
        c.waitFor(() -> p.memberText(p.transcriptMember + 7).startsWith("The buttons back, forward, prev and next move through the ENTRies;"));
        assertTrue(p.paused);
        String results = p.memberText(p.transcriptMember + 7);
        // The odd slots of searchResults hold the entries of the first four hits, 2 to 5.
        assertArrayEquals(new int[] { 2, 3, 4, 5 }, new int[] { p.searchResults[1], p.searchResults[3],
                p.searchResults[5], p.searchResults[7] });
        assertTrue(results.contains("each ENTRy that holds it"));
        assertTrue(results.contains("open its entry. \n--------------------\n"));
        // A click on the first result opens entry 2 and leaves the search view.
        c.pressAt(p.spriteProp(p.transcriptSprite, 11) + 30, p.spriteProp(p.transcriptSprite, 12) + 5);
        c.waitFor(() -> p.current == 2 && !p.showingSearch);
        p.searchField.setText("nowhere");
        c.press(c.sprite("search"));
        assertEquals("No matches found", p.memberText(p.transcriptMember + 7));
    }

    @Test public void oneWay() throws Exception {
        // ONEWAY=1 blocks jumps ahead: both the menu press on entry 3 and next leave entry 0
        // current.
        c = Course.start("ONEWAY", "1");
        ImpVideoPpt p = c.p;
        c.pressMenu(3);
        assertEquals(0, p.current);
        c.press(c.sprite("next"));
        assertEquals(0, p.current);
        p.searchField.setText("the");
        c.press(c.sprite("search"));
        // Hits in unviewed entries are held back with a note.
        assertTrue(p.memberText(p.transcriptMember + 7).endsWith("Ignored matches in unviewed sections"));
        // Once entries 0 and 1 are viewed, entry 2 may open, and going back to 0 is allowed.
        p.nodes[0].viewed = p.nodes[1].viewed = true;
        c.pressMenu(2);
        assertEquals(2, p.current);
        c.pressMenu(0);
        assertEquals(0, p.current);
    }

    @Test public void urlEntriesOpenTheirPage() throws Exception {
        c = Course.start();
        c.pressMenu(4);
        c.pressMenu(5);
        // Entry pages resolve against the code base. Entry 4 opens in _blank and entry 5 in _self,
        // and both pause.
        String more = new java.net.URL(c.p.codeBase, "../../course/more.html").toString();
        assertEquals(java.util.List.of(more + " _blank", more + " _self"), c.shown);
        assertTrue(c.p.paused);
    }

    @Test public void slideLinksOpenTheirPage() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        // Slide links resolve against the document base.
        String more = new java.net.URL(c.getDocumentBase(), "more.html").toString();
        for (int entry = 4; entry <= 5; entry++) {
            c.pressMenu(entry);
            c.press(c.sprite("play"));
            int frame = entry + 1;
            c.waitFor(() -> p.ppt.getMovieFrame() == frame);
            // (20, 70) inside the slide movie at (420, 40) is over a link: the cursor turns to a
            // hand and a press shows the page.
            c.event(p.ppt, Event.MOUSE_MOVE, 420 + 20, 40 + 70);
            c.waitFor(() -> p.getCursor().getType() == Cursor.HAND_CURSOR);
            c.event(p.ppt, Event.MOUSE_DOWN, 420 + 20, 40 + 70);
            // Each pass adds two pages, the entry's own and the link's, so frame 5 waits for 2 and
            // frame 6 for 4.
            c.waitFor(() -> c.shown.size() == 2 * frame - 8);
        }
        assertEquals(more + " _blank", c.shown.get(1));
        assertEquals(more + " _self", c.shown.get(3));
        // Off the link, the cursor returns to default.
        c.event(p.ppt, Event.MOUSE_MOVE, 420 + 20, 40 + 200);
        c.waitFor(() -> p.getCursor().getType() == Cursor.DEFAULT_CURSOR);
    }

    @Test public void rolloverTooltipAndHandCursor() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        int next = c.sprite("next");
        // Hovering next swaps in next_rollover and shows a tooltip reading next at the pointer's
        // x.
        c.move(next);
        c.waitFor(() -> p.spriteMember(next) == p.symbolSearch(4, "next_rollover"));
        c.waitFor(() -> p.tooltipShown);
        assertEquals("next", p.memberText(p.spriteMember(p.tooltipSprite) + 7));
        assertEquals(p.spriteProp(next, 11) + 2, p.spriteProp(p.tooltipSprite, 11));
        // Moving onto a menu entry restores next, hides the tooltip at x -1000 and shows a hand.
        c.move(c.menu(2));
        c.waitFor(() -> p.spriteMember(next) == p.symbolSearch(4, "next") && p.getCursor().getType() == Cursor.HAND_CURSOR);
        assertEquals(-1000, p.spriteProp(p.tooltipSprite, 11));
        // Over the title, the cursor is default.
        c.move(c.sprite("_title"));
        c.waitFor(() -> p.getCursor().getType() == Cursor.DEFAULT_CURSOR);
    }

    @Test public void transcriptScrollbar() throws Exception {
        c = Course.start();
        ImpVideoPpt p = c.p;
        // Slot 21 of the transcript sprite holds its Scrollbar.
        Scrollbar bar = (Scrollbar)p.sprites[p.transcriptSprite].get(21);
        assertTrue(bar.isVisible());
        c.pressMenu(3);
        // a redraw between the move and its event sets the bar back: the user moves it again
        c.waitFor(() -> {
            bar.setValue(1);
            p.handleEvent(new Event(bar, Event.SCROLL_LINE_DOWN, 1));
            return p.spriteProp(p.transcriptSprite, 20) == 1;
        });
    }

    @Test public void closingStopsThePlayer() throws Exception {
        c = Course.start();
        // The player is taken before close; closing clears running and thread and stops it.
        ImVi video = c.video();
        c.close();
        assertFalse(c.p.running);
        assertNull(c.p.thread);
        assertFalse(video.isPlaying());
        // Already closed here, so @After skips it.
        c = null;
    }
}
