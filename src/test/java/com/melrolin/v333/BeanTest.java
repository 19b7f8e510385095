/*
 * Checks ImBean by writing short movie scripts and a one-second WAV into a fresh temporary folder,
 * loading them with setMovie, and reading back both the bean's getters and the colours it paints.
 * The open helper replaces the shared static dir on each call. The pixel and shows helpers repaint
 * the whole bean into a 200x100 image before every read, so each check sees the bean's current
 * drawing. Cases run from frames, running and members through sprites, media timing, keys and
 * serialization to loader errors and wrapped, coloured text.
 */
package com.melrolin.v333;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import javax.sound.sampled.*;
import org.junit.Test;

/** The bean's jobs through ImBean, on small movies written here, and the loader's rules. */
public class BeanTest {
    /**
     * Stage 200x100, version 7. Frame 1 takes 100 ms and frame 2 takes 150 ms. Sprite 3's red box
     * moves from x 150 to 160 in frame 2 and is emptied in frame 3. Member 4 names the t.wav that
     * open writes. The \\n in member 5 reaches the file as a backslash and n, which the text tests
     * treat as a line break.
     */
    static final String MOVIE = "movie 7 200 100 50 000000\n"
            + "# a comment\n"
            + "member 1 bg bitmap width=200 height=100 color=0000ff\n"
            + "member 2 label text width=100 font=Monospaced,0,12 color=ffffff text=ab cd\n"
            + "member 3 box bitmap width=10 height=10 color=ff0000\n"
            + "member 4 snd media file=t.wav width=10 height=10\n"
            + "member 5 - text width=60 height=30 scroll font=Monospaced,0,12 text=one two three four five six\\nseven\n"
            + "frame 1 label=start time=100\n"
            + "sprite 1 1 0 0\n"
            + "sprite 2 2 10 10 button=:hello\n"
            + "sprite 3 3 150 50 chain=2\n"
            + "sprite 4 4 0 90\n"
            + "frame 2 time=150\n"
            + "sprite 3 3 160 50\n"
            + "frame 3 label=end\n"
            + "sprite 3 0 0 0\n";

    /**
     * Folder of the movie opened last; opensAndShowsAMovie builds a missing path inside it.
     */
    static File dir;

    /** Writes the movie (and a one second sound) to a folder and opens it in a new bean. */
    static ImBean open(String movie) throws Exception {
        dir = Files.createTempDirectory("bean").toFile();
        Files.writeString(new File(dir, "m.im").toPath(), movie);
        // 1000 frames a second, 8-bit signed mono. The 1000 zero bytes make 1000 frames, which
        // ImVi turns into 1000 * 1000 / 1000 = 1000 ms, the end time that spriteMedia expects.
        AudioFormat format = new AudioFormat(1000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1000]), format, 1000),
                AudioFileFormat.Type.WAVE, new File(dir, "t.wav"));
        ImBean bean = new ImBean();
        // The URL names m without the .im of the written file, and opensAndShowsAMovie expects
        // getMovie to end in /m.
        bean.setMovie(new File(dir, "m").toURI().toString());
        return bean;
    }

    static int pixel(ImBean bean, int x, int y) {
        // Matches the stage size of MOVIE; masking to the low 24 bits drops alpha so results
        // compare with plain RGB values.
        BufferedImage im = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        bean.paint(im.getGraphics());
        return im.getRGB(x, y) & 0xffffff;
    }

    @Test public void opensAndShowsAMovie() throws Exception {
        ImBean bean = open(MOVIE);
        assertTrue(bean.getMovie().endsWith("/m"));
        assertEquals(7, bean.getMovieVersion());
        assertEquals(200, bean.getBounds().width);
        // (100, 80) lies only on the blue background, while (155, 55) is inside the 10x10 red box
        // that sprite 3 places at (150, 50).
        assertEquals(0x0000ff, pixel(bean, 100, 80));
        assertEquals(0xff0000, pixel(bean, 155, 55));
        bean.setSize(300, 150);
        assertEquals(150, bean.getBounds().height);
        // With auto update off, moving the box away leaves the old picture until fullUpdate, and
        // turning it back on redraws at once.
        bean.setAutoUpdate(false);
        bean.setSprite(3);
        bean.setSpriteLocV(0);
        assertEquals(0xff0000, pixel(bean, 155, 55));
        bean.fullUpdate();
        assertEquals(0x0000ff, pixel(bean, 155, 55));
        bean.setSpriteLocV(50);
        bean.setAutoUpdate(true);
        assertEquals(0xff0000, pixel(bean, 155, 55));
        // A movie that cannot be read surfaces as an Error, not an Exception, so only Error is
        // caught.
        try {
            bean.setMovie(new File(dir, "missing").toURI().toString());
            fail();
        } catch (Error expected) {}
    }

    @Test public void frames() throws Exception {
        ImBean bean = open(MOVIE);
        assertEquals(1, bean.getMovieFrame());
        assertEquals(3, bean.getMovieLabelFrame("end"));
        assertEquals(0, bean.getMovieLabelFrame("nowhere"));
        bean.setMovieLabel("end");
        assertEquals("end", bean.getMovieLabel());
        assertEquals(3, bean.getMovieFrame());
        // step answers 0 on the last frame; from frame 2 it answers the number of the frame it
        // moves to.
        assertEquals(0, bean.step());
        bean.setMovieFrame(2);
        bean.setSprite(3);
        assertEquals(160, bean.getSpriteLocH());
        assertEquals(3, bean.step());
        // Frame 3 sets sprite 3's member to 0, emptying the channel.
        assertEquals(0, bean.getSpriteMemberNum());
        bean.setMovieFrame(1);
        assertEquals(150, bean.getSpriteLocH());
        // 150 is the time= given to frame 2, the frame after frame 1.
        assertEquals(150, bean.step1());
        long t = System.currentTimeMillis();
        // Called with an int, the bean's own wait is expected to block about 120 ms, checked with
        // 20 ms of slack.
        bean.wait(120);
        assertTrue(System.currentTimeMillis() - t >= 100);
    }

    @Test public void runsAndStops() throws Exception {
        ImBean bean = open(MOVIE);
        bean.setMovieRunning(true);
        assertTrue(bean.isMovieRunning());
        // With frames of 100 and 150 ms, 600 ms is ample to reach frame 3, where running is
        // expected to end by itself.
        Thread.sleep(600);
        assertFalse(bean.isMovieRunning());
        assertEquals(3, bean.getMovieFrame());
        bean.setMovieFrame(1);
        bean.setMovieRunning(true);
        // Starting and stopping at once leaves the frame where it was.
        bean.setMovieRunning(false);
        assertFalse(bean.isMovieRunning());
        assertEquals(1, bean.getMovieFrame());
    }

    @Test public void members() throws Exception {
        ImBean bean = open(MOVIE);
        // a source that nothing has read yet
        bean.setMember(9);
        // Copying member 5 into the unused number 9 brings its 60x30 box.
        bean.setMemberCopy(5);
        assertEquals(60, bean.getMemberWidth());
        assertEquals(30, bean.getMemberHeight());
        // The name LABEL selects member 2, which the script names label.
        bean.setMemberName("LABEL");
        assertEquals(2, bean.getMember());
        assertEquals("label", bean.getMemberName());
        assertEquals("ab cd", bean.getMemberText());
        assertEquals(100, bean.getMemberWidth());
        // Colours come back with alpha ff added: 0x00ff00 set is read as 0xff00ff00.
        assertEquals(0xffffffff, bean.getMemberTextColor());
        bean.setMemberText("xy");
        assertEquals("xy", bean.getMemberText());
        bean.setMemberTextColor(0x00ff00);
        assertEquals(0xff00ff00, bean.getMemberTextColor());
        ImFont font = bean.getMemberTextFont();
        assertEquals(12, font.C);
        ImFont big = ImFont.I(bean, "Monospaced", 1, 24, 0, false, null);
        // The same arguments give the same font object.
        assertSame(big, ImFont.I(bean, "Monospaced", 1, 24, 0, false, null));
        int small = bean.getMemberHeight();
        bean.setSprite(2);
        // At size 12 the two characters xy, drawn from x 10, end before x 30. The larger font must
        // reach into 30..40 without any update call.
        assertFalse(shows(bean, 0x00ff00, 30, 40, small));
        bean.setMemberTextFont(big);
        assertTrue(bean.getMemberHeight() > small);
        // shown at once, wider
        assertTrue(shows(bean, 0x00ff00, 30, 40, small));
        bean.setMember(3);
        assertEquals(10, bean.getMemberHeight());
        // A bitmap member answers text colour 0 and no font.
        assertEquals(0, bean.getMemberTextColor());
        assertNull(bean.getMemberTextFont());
        bean.setMemberFileName("box.png");
        assertEquals("box.png", bean.getMemberFileName());
        bean.setMember(5);
        // Copying member 2 into 5 carries text, width and font, but not the name.
        bean.setMemberCopy(2);
        assertEquals("ab cd", bean.getMemberText());
        assertEquals(100, bean.getMemberWidth());
        assertSame(big, bean.getMemberTextFont());
        assertNull(bean.getMemberName());
        bean.setMember(9);
        // Copying bitmap 3 over 9 yields width 10 and empty text.
        bean.setMemberCopy(3);
        assertEquals(10, bean.getMemberWidth());
        assertEquals("", bean.getMemberText());
    }

    @Test(timeout = 10000) public void sprites() throws Exception {
        ImBean bean = open(MOVIE);
        bean.setSprite(3);
        assertEquals(150, bean.getSpriteLocH());
        // Sprite 3 has no button of its own; through chain=2 it answers sprite 2's :hello.
        assertEquals(":hello", bean.getSpriteButton());
        bean.setSpriteLocH(20);
        bean.setSpriteLocV(12);
        // After the move the box covers x 20..29 and y 12..21, on top of the label at (25, 15).
        bean.setPick(25, 15);
        assertEquals(3, bean.getPick());
        bean.setSpriteMember("bg");
        assertEquals(1, bean.getSpriteMemberNum());
        bean.setSpriteMember("none");
        assertEquals(-1, bean.getSpriteMemberNum());
        // With no member, sprite 3 no longer catches the point and sprite 2's label below it does.
        // At (199, 80) only background sprite 1 is hit.
        assertEquals(2, bean.getPick());
        bean.setPick(199, 80);
        assertEquals(1, bean.getPick());
        bean.setSprite(2);
        bean.setSpriteMemberNum(5);
        // "one two three " fills the first line of 60 pixels, Monospaced 12 being 7 pixels a char
        assertEquals(0, bean.getSpriteTextPos(10, 10));
        // Five pixels into the first 7-pixel character is expected to give position 1.
        assertEquals(1, bean.getSpriteTextPos(15, 12));
        // y 30 falls on the second line, after "one two three ", so the position is past 3.
        int second = bean.getSpriteTextPos(10, 30);
        assertTrue(second > 3);
        bean.setSpriteTextPos(second);
        // After the set, the left of the first line answers that same position.
        assertEquals(second, bean.getSpriteTextPos(10, 12));
        bean.setSprite(0);
        // Channel 0 takes a location without error.
        bean.setSpriteLocH(5);
        bean.setSprite(1);
        assertNull(bean.getSpriteButton());
        // A bitmap sprite has no text position and answers -1.
        assertEquals(-1, bean.getSpriteTextPos(0, 0));
        // a jump leaves a channel that the frame entered does not hold without button or chain
        bean = open("movie 1 10 10 50 000000\nmember 3 b bitmap\nframe 1\nframe 2\nsprite 2 3 1 1 button=:x chain=1\n");
        bean.setMovieFrame(2);
        bean.setMovieFrame(1);
        bean.setSprite(2);
        assertNull(bean.getSpriteButton());
        // Slot 40 of channel 2 is back to 0 after the return to frame 1.
        assertEquals(0, bean.sprites[2].getInt(40));
    }

    @Test public void spriteMedia() throws Exception {
        ImBean bean = open(MOVIE);
        bean.setSprite(4);
        assertFalse(bean.isSpritePlaying());
        bean.setSpriteTime(500);
        bean.setSpriteVolume(10);
        bean.setSpritePlaying(true);
        assertTrue(bean.isSpritePlaying());
        Thread.sleep(200);
        // Playing from 500 for 200 ms gives about 700; asserting 650 leaves room for sleep and
        // clock slack.
        assertTrue(bean.getSpriteTime() >= 650);
        bean.setSpritePlaying(false);
        int t = bean.getSpriteTime();
        Thread.sleep(100);
        // While stopped, the time holds.
        assertEquals(t, bean.getSpriteTime());
        bean.setSpritePlaying(true);
        Thread.sleep(500);
        assertFalse(bean.isSpritePlaying());
        // Resumed from about 700, 500 ms passes the 1000 ms end. ImVi stops itself and holds the
        // time at its length.
        assertEquals(1000, bean.getSpriteTime());
        bean.setSprite(1);
        // A sprite without media answers 0.
        assertEquals(0, bean.getSpriteTime());
    }

    @Test public void keys() throws Exception {
        ImBean bean = open(MOVIE);
        bean.setSpriteFocus(2);
        // Keys go to the focused sprite 2, whose member 2 holds "ab cd".
        bean.setSpriteKey('!');
        // 1004 is the java.awt.Event UP code and adds nothing to the text.
        bean.setSpriteKey(1004);
        bean.setMember(2);
        assertEquals("ab cd!", bean.getMemberText());
        // Code 8 is backspace; two of them remove "!" and "d".
        bean.setSpriteKey(8);
        bean.setSpriteKey(8);
        assertEquals("ab c", bean.getMemberText());
    }

    @Test public void savesAndRestores() throws Exception {
        ImBean bean = open(MOVIE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A round trip through Java serialization keeps the movie URL and the 200-pixel width.
            out.writeObject(bean);
        }
        ImBean copy = (ImBean)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(bean.getMovie(), copy.getMovie());
        assertEquals(200, copy.m_dimension.width);
    }

    @Test public void javaVersion() throws Exception {
        // The feature release plus 100, so 117 on Java 17.
        assertEquals(100 + Runtime.version().feature(), new ImBean().getJavaVersion());
    }

    @Test public void badMoviesThrow() throws Exception {
        // Each text must fail to load with an Error: a member of type sound, a first frame
        // numbered 2, a sprite with no frame before it, and a stage line.
        for (String bad : new String[] { "movie 1 10 10 50 000000\nmember 1 x sound\n",
                "movie 1 10 10 50 000000\nframe 2\n", "movie 1 10 10 50 000000\nsprite 1 1 0 0\n",
                "movie 1 10 10 50 000000\nstage 1\n" }) {
            try {
                open(bad);
                fail(bad);
            } catch (Error expected) {}
        }
    }

    @Test public void textColourRunsAndWrapping() throws Exception {
        // Member 2 gets twenty M, a space, ten M, a break and one M.
        ImBean bean = open(MOVIE.replace("text=ab cd", "text=MMMMMMMMMMMMMMMMMMMM MMMMMMMMMM\\nM"));
        bean.setMember(2);
        bean.setSprite(2);
        // 14 chars fit: a word wider than the box is cut, a space or a line break ends a line
        int line = bean.getMemberHeight() / 4;
        assertEquals(4 * line, bean.getMemberHeight());
        // At 7 pixels a char the 100-pixel box holds 14, so x 109 is each line's end. Chars 0..13
        // fill line one. Chars 14..19 and the space end line two at 21. Chars 21..30 and the break
        // end line three at 31. The last M ends line four at 33.
        assertEquals(14, bean.getSpriteTextPos(109, 12));
        assertEquals(21, bean.getSpriteTextPos(109, 12 + line));
        assertEquals(31, bean.getSpriteTextPos(109, 12 + 2 * line));
        assertEquals(33, bean.getSpriteTextPos(109, 12 + 3 * line));
        // Range 1..2 colours char 1 alone, at x 17..23 of the first line; char 0 at 10..16 stays
        // white.
        bean.setMemberTextColor(1, 2, 0x00ff00);
        assertTrue(shows(bean, 0x00ff00, 17, 24, line));
        assertFalse(shows(bean, 0xffffff, 17, 24, line));
        assertTrue(shows(bean, 0xffffff, 10, 17, line));
        // a new range takes the place of the one before; the whole text's colour drops it
        bean.setMemberTextColor(3, 4, 0xffff00);
        // Char 3 lies at x 31..37.
        assertTrue(shows(bean, 0xffff00, 31, 38, line));
        assertFalse(shows(bean, 0x00ff00, 10, 100, line));
        bean.setMemberTextColor(0xff0000);
        assertFalse(shows(bean, 0xffff00, 10, 100, line));
        // New text keeps the whole-text red.
        bean.setMemberText("MM");
        assertTrue(shows(bean, 0xff0000, 10, 24, line));
    }

    // whether the colour is drawn in the first text line between x0 and x1
    static boolean shows(ImBean bean, int rgb, int x0, int x1, int line) {
        // Scans rows 10 up to 10 + line, the first text line of a sprite placed at y 10.
        BufferedImage im = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        bean.paint(im.getGraphics());
        for (int x = x0; x < x1; x++)
            for (int y = 10; y < 10 + line; y++)
                if ((im.getRGB(x, y) & 0xffffff) == rgb)
                    return true;
        return false;
    }
}
