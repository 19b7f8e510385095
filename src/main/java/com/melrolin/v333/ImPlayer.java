package com.melrolin.v333;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * The movie player. Loads a movie file (see README: a header, member lines, frames and the sprite
 * changes of each frame), keeps its members and sprites, draws the stage into an offscreen image
 * and plays the frames on its own thread. Member lists are kept 7 places on from the member
 * number, so memberList, makeMemberList, memberText, memberHeight, memberWidth and recOpen take
 * member + 7 while setText, setTextColor and setFile take the member number.
 * <br> Member list slots (get for objects, getInt for ints): 1 file, 5 name, 7 record length, 9
 * type (1 bitmap, 2 text, 3 media), 11 record offset, 15 info, 19 offset + 1 of the record the
 * rest came from, 20 text, 22 coloured range, 23 wrapped lines, 24 image, 25 player.
 * <br> Info slots (shared by copies): 1 type, 2 font, 3 colour, 4 background, 5 width, 6 height, 7
 * scrolling, 8 and 9 registration point.
 * <br> Sprite slots: 11 x, 12 y (where the member's registration point lies), 14 member, 20 first
 * line shown, 21 scrollbar, 22 the first line the scrollbar was last set to, 31 button, 40 chained
 * channel.
 */
public abstract class ImPlayer extends Applet implements Externalizable {
    /** Java version: 100 + minor of "1.x", else 100 + major */
    int         vmVersion = javaVersion();
    /** movie version */
    int         movieVersion;
    int         m_filmtempoms = 100;
    Dimension   m_dimension = new Dimension();
    /** sprites by channel, sprites[0] stays null */
    ImList[]    sprites = new ImList[100];
    /** movie bytes, end of the used bytes and its copy, offset of the open record */
    byte[][]    data = { new byte[0] };
    int[]       dataEnd = new int[1];
    int[]       dataMark = new int[1];
    int         recStart;
    /** own playback running */
    boolean     filmRunning;
    /** whole stage to redraw */
    boolean     redrawAll;
    /** time of the last tick */
    long        lastTick;
    /** time of the frame entered by the last step, 0 when none was entered */
    int         frameTime;
    /** frame entered by the last nextFrame() */
    int         frameEntered;
    /** ticks left of the current frame's time */
    int         ticksLeft;
    /** changes wait for a repaint */
    boolean     dirty;
    /** speed in kbit/s at which the last movie loaded */
    int         loadSpeed;
    ImLms       lms;

    /** members by member + 7 */
    private ImList[]   members = new ImList[64];
    /** frames from 1 to frameCount: slot 0 label, 1 time, 2... sprite changes */
    private ImList[]   frames = new ImList[16];
    private int        frameCount;
    /** frame shown, frame asked for by filmGoFrame */
    private int        shownFrame, askedFrame;
    /** member list of the open record */
    private int        openRecord = -1;
    /** the movie's URL and background */
    private URL        movieBase;
    private Color      bgColor = Color.white;
    /** nanoseconds and bytes of the last load */
    private long       loadNanos;
    private int        loadBytes;
    private BufferedImage stage;
    /** images still loading at the last draw */
    private final Vector<Image> loading = new Vector<>();
    private Thread     filmThread;
    /** sprite that takes keys */
    private int        keySprite;

    public ImPlayer() {
        setLayout(null);
    }

    private static int javaVersion() {
        String v = System.getProperty("java.version");
        if (v.startsWith("1."))
            v = v.substring(2);
        int i = 0;
        while (i < v.length() && Character.isDigit(v.charAt(i)))
            i++;
        return 100 + Integer.parseInt(v.substring(0, i));
    }

    //
    // MOVIE
    //
    /**
     * Opens the movie name + ".im" relative to base: reads it into data[0], parses it and resets
     * sprites and frames. Returns false when it cannot.
     */
    final boolean openMovie(URL base, String name) {
        byte[] d;
        URL url;
        long t0 = System.nanoTime();
        try {
            url = new URL(base, name + ".im");
            try (InputStream in = url.openStream()) {
                d = in.readAllBytes();
            }
        } catch (IOException ex) {
            report("Cannot read movie " + name + ": " + ex);
            return false;
        }
        loadNanos = System.nanoTime() - t0;
        loadBytes = d.length;
        halt();
        players();
        for (ImList sp : sprites)
            if (sp != null && sp.get(21) != null)
                remove((Component)sp.get(21));
        movieBase = url;
        data[0] = d;
        dataEnd[0] = dataMark[0] = d.length;
        members = new ImList[64];
        frames = new ImList[16];
        sprites = new ImList[sprites.length];
        frameCount = shownFrame = askedFrame = 0;
        String text = new String(d, StandardCharsets.ISO_8859_1);
        ImList frame = null;
        try {
            for (int st = 0, en; st < d.length; st = en + 1) {
                en = text.indexOf('\n', st);
                if (en < 0)
                    en = d.length;
                String line = text.substring(st, en).stripTrailing();
                String[] w = line.trim().split(" +");
                if (w[0].length() == 0 || w[0].startsWith("#"))
                    continue;
                if (w[0].equals("movie")) {
                    movieVersion = Integer.parseInt(w[1]);
                    m_filmtempoms = Integer.parseInt(w[4]);
                    bgColor = color(w[5]);
                    resizeStage(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                } else if (w[0].equals("member")) {
                    ImList l = makeMemberList(Integer.parseInt(w[1]) + 7);
                    l.set(5, w[2].equals("-") ? null : w[2]);
                    int at = skip(line, 0, 3);
                    l.set(11, st + at);
                    l.set(7, line.length() - at);
                    l.set(9, Arrays.asList("bitmap", "text", "media").indexOf(w[3]) + 1);
                    if (l.getInt(9) == 0)
                        throw new IllegalArgumentException("unknown member type " + w[3]);
                } else if (w[0].equals("frame")) {
                    if (Integer.parseInt(w[1]) != frameCount + 1)
                        throw new IllegalArgumentException("frame out of order " + w[1]);
                    frame = new ImList();
                    frame.set(1, m_filmtempoms);
                    for (String kv : w) {
                        if (kv.startsWith("label="))
                            frame.set(0, kv.substring(6));
                        else if (kv.startsWith("time="))
                            frame.set(1, Integer.parseInt(kv.substring(5)));
                    }
                    if (++frameCount == frames.length)
                        frames = Arrays.copyOf(frames, frameCount * 2);
                    frames[frameCount] = frame;
                } else if (w[0].equals("sprite")) {
                    ImList sl = new ImList();
                    sl.set(0, Integer.parseInt(w[1]));
                    sl.set(14, Integer.parseInt(w[2]));
                    sl.set(11, Integer.parseInt(w[3]));
                    sl.set(12, Integer.parseInt(w[4]));
                    for (String kv : w) {
                        if (kv.startsWith("button="))
                            sl.set(31, kv.substring(7));
                        else if (kv.startsWith("chain="))
                            sl.set(40, Integer.parseInt(kv.substring(6)));
                    }
                    frame.set(Math.max(frame.size, 2), sl);
                } else {
                    throw new IllegalArgumentException("bad line: " + line);
                }
            }
        } catch (RuntimeException ex) {
            report("Cannot open movie " + name + ": " + ex);
            return false;
        }
        loadRecords();
        redrawAll = true;
        return true;
    }

    // Position after n space separated words of line, from at, and the spaces after them.
    private static int skip(String line, int at, int n) {
        for (; at < line.length() && line.charAt(at) == ' '; at++) {}
        for (; n > 0; n--) {
            for (; at < line.length() && line.charAt(at) != ' '; at++) {}
            for (; at < line.length() && line.charAt(at) == ' '; at++) {}
        }
        return at;
    }

    private static Color color(String rgb) {
        return rgb == null ? null : new Color(Integer.parseInt(rgb, 16));
    }

    /** Brings every member record in, so dataEnd[0] ends all data. */
    final void loadRecords() {
        for (int i = 0; i < members.length; i++)
            loadMember(i);
        dataMark[0] = dataEnd[0];
    }

    /** Loads the image of every bitmap and waits for them. */
    final void loadImages() {
        MediaTracker tracker = new MediaTracker(this);
        for (int i = 0; i < members.length; i++) {
            ImList l = loadMember(i);
            Image im = l != null && l.getInt(9) == 1 ? image(l) : null;
            if (im != null)
                tracker.addImage(im, 0);
        }
        try {
            tracker.waitForAll();
        } catch (InterruptedException ex) {}
        redrawAll = true;
    }

    /** Sets loadSpeed, the speed in kbit/s at which the last movie loaded. */
    final void measureSpeed() {
        loadSpeed = (int)(loadBytes * 8000000L / Math.max(1, loadNanos));
    }

    //
    // FRAMES
    //
    /** Makes the next step enter frame n. */
    final void filmGoFrame(int n)  { askedFrame = n; }

    /**
     * Steps once, to the frame asked for or else the next one; frameTime is its time, 0 if none.
     */
    final void stepFrame() {
        int n = step();
        frameTime = n == 0 ? 0 : frames[n].getInt(1);
    }

    /**
     * Steps once; false when there is no frame to enter, else frameEntered is the frame entered.
     */
    final boolean nextFrame() {
        frameEntered = step();
        return frameEntered != 0;
    }

    private synchronized int step() {
        int n = askedFrame != 0 ? askedFrame : shownFrame + 1;
        askedFrame = 0;
        if (n < 1 || n > frameCount)
            return 0;
        if (n != shownFrame + 1) {
            // a jump: sprites as the frames before n leave them
            for (ImList sp : sprites)
                if (sp != null) {
                    sp.set(14, 0);
                    sp.set(31, null);
                    sp.set(40, 0);
                }
            for (int i = 1; i < n; i++)
                enter(i);
        }
        enter(n);
        shownFrame = n;
        ticksLeft = frames[n].getInt(1) / Math.max(1, m_filmtempoms);
        dirty = true;
        return n;
    }

    private void enter(int n) {
        ImList frame = frames[n];
        for (int i = 2; i < frame.size; i++) {
            ImList sl = (ImList)frame.get(i);
            ImList sp = sprite(sl.getInt(0));
            sp.set(14, sl.getInt(14));
            sp.set(11, sl.getInt(11));
            sp.set(12, sl.getInt(12));
            sp.set(31, sl.get(31));
            sp.set(40, sl.getInt(40));
        }
    }

    /** Frame shown, 0 before the first step. */
    final int filmFrameGet()       { return shownFrame; }

    /** Frame of a label, 0 if none. */
    final int labelFrame(String label) {
        for (int n = 1; n <= frameCount; n++)
            if (label != null && label.equals(frames[n].get(0)))
                return n;
        return 0;
    }

    /** Runs the movie on the player's own thread, at the frame times, until the last frame. */
    public void start() {
        if (!filmRunning && frameCount > 0) {
            filmRunning = true;
            filmThread = new Thread(this::play);
            filmThread.start();
        }
    }

    private void play() {
        Thread me = Thread.currentThread();
        if (shownFrame == 0)
            nextFrame();
        while (filmThread == me) {
            redraw();
            sleep(m_filmtempoms);
            lastTick = System.currentTimeMillis();
            if (ticksLeft > 0 && --ticksLeft > 0)
                continue;
            if (filmThread != me || !nextFrame())
                break;
        }
        if (filmThread == me) {
            filmThread = null;
            filmRunning = false;
        }
    }

    public void stop()          { halt(); }

    // Stops the own playback and waits for its thread.
    private void halt() {
        Thread th = filmThread;
        filmThread = null;
        filmRunning = false;
        if (th != null && th != Thread.currentThread()) {
            th.interrupt();
            try {
                th.join();
            } catch (InterruptedException ex) {}
        }
    }

    final boolean isFilmRunning()           { return filmRunning; }

    final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {}
    }

    /** Redraws the stage when images that were still loading have come in. */
    synchronized void keepAlive() {
        if (loading.isEmpty())
            return;
        for (Image im : loading)
            if ((Toolkit.getDefaultToolkit().checkImage(im, -1, -1, null)
                    & (ImageObserver.ALLBITS | ImageObserver.ERROR)) == 0)
                return;
        fullRedraw();
    }

    public void destroy() {
        halt();
        players();
        super.destroy();
    }

    // Stops the players of all members.
    private void players() {
        for (ImList l : members)
            if (l != null && l.get(25) != null)
                ((ImVi)l.get(25)).stop();
    }

    //
    // MEMBERS
    //
    /** Member list at index i (member + 7), or null. */
    final ImList memberList(int i)       { return i >= 0 && i < members.length ? members[i] : null; }

    /** Member list at index i, created when missing. */
    final ImList makeMemberList(int i) {
        if (i >= members.length)
            members = Arrays.copyOf(members, i + 64);
        if (members[i] == null)
            members[i] = new ImList();
        return members[i];
    }

    // The member list at index i with its record brought in, or null.
    private ImList loadMember(int i) {
        ImList l = memberList(i);
        if (l == null)
            return null;
        if (l.getInt(19) != l.getInt(11) + 1)
            fromRecord(l);
        if (l.get(15) == null) {
            ImList info = new ImList();
            int type = l.getInt(9);
            info.set(1, type);
            info.set(3, color(key(l, "color")));
            info.set(5, number(key(l, "width")));
            info.set(6, number(key(l, "height")));
            String reg = key(l, "reg");
            String[] at = (reg == null ? "0,0" : reg).split(",");
            info.set(8, number(at[0]));
            info.set(9, number(at[1]));
            if (type == 2) {
                String spec = key(l, "font");
                String[] fs = (spec == null ? "Dialog,0,12" : spec).split(",");
                info.set(2, ImFont.I(this, fs[0], number(fs[1]), number(fs[2]),
                        fs.length > 3 ? number(fs[3]) : 0, fs.length > 4 && fs[4].equals("u"), null));
                if (info.get(3) == null)
                    info.set(3, Color.black);
                info.set(4, color(key(l, "bg")));
                info.set(7, key(l, "scroll") == null ? 0 : 1);
            }
            l.set(15, info);
        }
        if (l.getInt(9) == 2 && l.get(20) == null) {
            String text = key(l, "text");
            l.set(20, text == null ? "" : text.replace("\\n", "\n"));
        }
        return l;
    }

    // Takes what comes from the record (file, player) anew: at load and after a copy.
    private void fromRecord(ImList l) {
        l.set(19, l.getInt(11) + 1);
        l.set(20, null);
        l.set(22, null);
        l.set(23, null);
        l.set(24, null);
        l.set(1, key(l, "file"));
        if (l.getInt(9) == 3)
            media(l);
    }

    // The value of key in the member's record: "" for a bare word, null when absent. text= takes
    // the rest of the line.
    private String key(ImList l, String key) {
        String rec = new String(data[0], l.getInt(11), l.getInt(7), StandardCharsets.UTF_8);
        for (int at = skip(rec, 0, 1); at < rec.length(); at = skip(rec, at, 1)) {
            int end = rec.indexOf(' ', at);
            String w = rec.substring(at, end < 0 ? rec.length() : end);
            if (w.startsWith("text="))
                return key.equals("text") ? rec.substring(at + 5) : null;
            if (w.equals(key))
                return "";
            if (w.startsWith(key + "="))
                return w.substring(key.length() + 1);
        }
        return null;
    }

    private static int number(String s) {
        return s == null || s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    /** Text of the member at index i, or null when it is not text. */
    final String memberText(int i) {
        ImList l = loadMember(i);
        return l == null || l.getInt(9) != 2 ? null : (String)l.get(20);
    }

    /** Height of the member at index i. */
    final int memberHeight(int i) {
        ImList l = loadMember(i);
        if (l == null)
            return 0;
        ImList info = (ImList)l.get(15);
        if (info.getInt(6) > 0)
            return info.getInt(6);
        if (l.getInt(9) == 2)
            return (wrap(l).length - 1) * ((ImFont)info.get(2)).lineHeight();
        Image im = l.getInt(9) == 1 ? image(l) : null;
        return im == null ? 0 : Math.max(0, im.getHeight(null));
    }

    /** Width of the member at index i. */
    final int memberWidth(int i) {
        ImList l = loadMember(i);
        if (l == null)
            return 0;
        ImList info = (ImList)l.get(15);
        Image im = info.getInt(5) == 0 && l.getInt(9) == 1 ? image(l) : null;
        return im == null ? info.getInt(5) : Math.max(0, im.getWidth(null));
    }

    final void recOpen(int i) {
        openRecord = i;
        recStart = memberList(i).getInt(11);
    }

    /** Length of the open record. */
    final int recSize()               { return openRecord < 0 ? 0 : memberList(openRecord).getInt(7); }

    final void recClose()       { openRecord = -1; }

    /** Member number of the member with the given name (kind 4), -1 if none. */
    final int symbolSearch(int kind, String name) {
        if (kind == 4)
            for (int i = 0; i < members.length; i++)
                if (members[i] != null && name.equalsIgnoreCase((String)members[i].get(5)))
                    return i - 7;
        return -1;
    }

    /**
     * Sets the text of a text member, keeping the given String itself; true when it differs.
     * Its sprites then show the text from the top.
     */
    final boolean setText(int member, String text) {
        ImList l = loadMember(member + 7);
        if (l == null || l.getInt(9) != 2)
            return false;
        boolean changed = !text.equals(l.get(20));
        l.set(20, text);
        if (changed) {
            for (ImList sp : sprites)
                if (sp != null && sp.getInt(14) == member)
                    sp.set(20, 0);
            dirty = true;
        }
        return changed;
    }

    /**
     * Colours the characters [from, to) of a text member, in place of the range coloured before;
     * 0 to 134217727 colours all of it and drops that range.
     */
    final void setTextColor(int member, int from, int to, int rgb) {
        ImList l = loadMember(member + 7);
        if (l == null || l.getInt(9) != 2)
            return;
        if (from <= 0 && to >= 134217727) {
            // all of it, and text set later: the member's own info with this colour
            ImList info = ((ImList)l.get(15)).copy();
            info.set(3, new Color(rgb));
            l.set(15, info);
            l.set(22, null);
        } else {
            l.set(22, new int[] { from, to, rgb });
        }
        dirty = true;
    }

    /** Sets the external file of a member; a media member gets a new player for it. */
    final void setFile(int member, String file) {
        ImList l = loadMember(member + 7);
        if (l == null)
            return;
        l.set(1, file);
        l.set(24, null);
        if (l.getInt(9) == 3)
            media(l);
        dirty = true;
    }

    // Stops the member's player and opens its file in a new one.
    private void media(ImList l) {
        ImVi old = (ImVi)l.get(25);
        if (old != null)
            old.stop();
        l.set(25, null);
        String file = (String)l.get(1);
        if (file != null) {
            try {
                ImVi player = new ImVi(new URL(movieBase, file));
                // the new player keeps the volume that was set
                if (old != null)
                    player.setVolume(old.volume);
                l.set(25, player);
            } catch (Exception ex) {
                report("Cannot open media " + file + ": " + ex);
            }
        }
    }

    private Image image(ImList l) {
        Image im = (Image)l.get(24);
        String file = (String)l.get(1);
        if (im == null && file != null) {
            try {
                l.set(24, im = Toolkit.getDefaultToolkit().getImage(new URL(movieBase, file)));
            } catch (MalformedURLException ex) {
                report("Cannot open image " + file + ": " + ex);
            }
        }
        return im;
    }

    // Starts of the wrapped lines of a text member, then the end of its text. A line ends at a
    // line break, or after the last space that fits the width, or where a word is cut.
    private int[] wrap(ImList l) {
        String text = (String)l.get(20);
        ImList info = (ImList)l.get(15);
        ImFont font = (ImFont)info.get(2);
        int width = info.getInt(5) > 0 ? info.getInt(5) : Integer.MAX_VALUE;
        Object[] cache = (Object[])l.get(23);
        if (cache != null && cache[0] == text && cache[1] == font && (Integer)cache[2] == width)
            return (int[])cache[3];
        int[] lines = new int[8];
        int n = 1;
        for (int i = 0, len = text.length(); i < len;) {
            int end = i, space = -1, px = 0;
            for (; end < len && text.charAt(end) != '\n'; end++) {
                px += font.metrics.charWidth(text.charAt(end));
                if (px > width && end > i)
                    break;
                if (text.charAt(end) == ' ')
                    space = end;
            }
            if (end == len)
                break;
            i = text.charAt(end) == '\n' ? end + 1 : space >= 0 ? space + 1 : end;
            if (n + 1 >= lines.length)
                lines = Arrays.copyOf(lines, n * 2);
            lines[n++] = i;
        }
        lines[n++] = text.length();
        lines = Arrays.copyOf(lines, n);
        l.set(23, new Object[] { text, font, width, lines });
        return lines;
    }

    //
    // SPRITES
    //
    private ImList sprite(int sp) {
        if (sp >= sprites.length)
            sprites = Arrays.copyOf(sprites, sp + 100);
        if (sprites[sp] == null)
            sprites[sp] = new ImList();
        return sprites[sp];
    }

    final int spriteProp(int sp, int prop) {
        return sp > 0 && sp < sprites.length && sprites[sp] != null ? sprites[sp].getInt(prop) : 0;
    }

    final void setSpriteProp(int sp, int prop, int v) {
        if (sp < 1)
            return;
        sprite(sp).set(prop, v);
        dirty = true;
    }

    /** Left and top of a sprite's box: its location less its member's registration point. */
    private int left(int sp) {
        return spriteProp(sp, 11) - ((ImList)loadMember(spriteMember(sp) + 7).get(15)).getInt(8);
    }
    private int top(int sp) {
        return spriteProp(sp, 12) - ((ImList)loadMember(spriteMember(sp) + 7).get(15)).getInt(9);
    }

    /** Member number of a sprite. */
    final int spriteMember(int sp)         { return spriteProp(sp, 14); }

    /** Topmost channel from from on (0: all) whose box holds x, y and shows a member; -1 if none. */
    final int spriteAt(int x, int y, int from) {
        for (int ch = sprites.length - 1; ch >= Math.max(from, 1); ch--) {
            int i = spriteMember(ch) + 7;
            if (spriteMember(ch) > 0 && memberList(i) != null) {
                int sx = left(ch), sy = top(ch);
                if (x >= sx && y >= sy && x < sx + memberWidth(i) && y < sy + memberHeight(i))
                    return ch;
            }
        }
        return -1;
    }

    /** Text position nearest to the stage point x, y in a sprite, -1 when it shows no text. */
    final int textPosAt(int sp, int x, int y) {
        ImList l = loadMember(spriteMember(sp) + 7);
        if (l == null || l.getInt(9) != 2)
            return -1;
        ImFont font = (ImFont)((ImList)l.get(15)).get(2);
        String text = (String)l.get(20);
        int[] lines = wrap(l);
        int line = Math.floorDiv(y - top(sp), font.lineHeight()) + spriteProp(sp, 20);
        line = Math.max(0, Math.min(line, lines.length - 2));
        int i = lines[line], end = lines[line + 1];
        for (int px = left(sp); i < end && text.charAt(i) != '\n'
                && px + font.metrics.charWidth(text.charAt(i)) / 2 < x; i++)
            px += font.metrics.charWidth(text.charAt(i));
        return i;
    }

    /** Scrolls a text sprite so that the line holding pos is its first. */
    final void scrollTo(int sp, int pos) {
        ImList l = loadMember(spriteMember(sp) + 7);
        if (l == null || l.getInt(9) != 2)
            return;
        int[] lines = wrap(l);
        int line = 0;
        while (line < lines.length - 2 && lines[line + 1] <= pos)
            line++;
        setSpriteProp(sp, 20, line);
    }

    /** Player of the sprite's member, or null. */
    final ImVi spritePlayer(int sp) {
        ImList l = memberList(spriteMember(sp) + 7);
        return l == null ? null : (ImVi)l.get(25);
    }

    /** Gives keys to a sprite. */
    final void setKeySprite(int sp)        { keySprite = sp; }

    /** Types a key into the text of the sprite that takes keys: printable added, 8 deletes. */
    final void typeKey(int key) {
        int member = spriteMember(keySprite);
        String text = memberText(member + 7);
        if (text == null)
            return;
        if (key == 8 && text.length() > 0)
            setText(member, text.substring(0, text.length() - 1));
        else if (key >= ' ' && key < 127)
            setText(member, text + (char)key);
    }

    //
    // STAGE
    //
    /** Sets the size of the stage and the component. */
    final void resizeStage(int w, int h) {
        m_dimension = new Dimension(w, h);
        setBounds(getX(), getY(), w, h);
        redrawAll = true;
    }

    /** Draws the changes into the offscreen image, then asks for a repaint. */
    final synchronized void redraw() {
        readScrollbars();
        if (dirty || redrawAll) {
            dirty = redrawAll = false;
            draw();
            repaint();
        }
    }

    /** Redraws the whole stage. */
    final void fullRedraw() {
        redrawAll = true;
        redraw();
    }

    /**
     * Sets each scrolling text sprite's first line from its scrollbar, where the scrollbar was
     * moved since the stage last set it (sprite slot 22).
     */
    final void readScrollbars() {
        for (ImList sp : sprites) {
            Scrollbar bar = sp == null ? null : (Scrollbar)sp.get(21);
            if (bar != null && bar.getValue() != sp.getInt(22)) {
                sp.set(20, bar.getValue());
                sp.set(22, bar.getValue());
                dirty = true;
            }
        }
    }

    public boolean handleEvent(Event event) {
        // redraw() takes the scrollbars' values in (readScrollbars()) before it draws
        if (event.target instanceof Scrollbar && ((Component)event.target).getParent() == this)
            redraw();
        return false;
    }

    public void update(Graphics g)  { paint(g); }

    public void paint(Graphics g) {
        BufferedImage im = stage;
        if (im != null)
            g.drawImage(im, 0, 0, null);
    }

    private void draw() {
        int w = Math.max(1, m_dimension.width), h = Math.max(1, m_dimension.height);
        if (stage == null || stage.getWidth() != w || stage.getHeight() != h)
            stage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = stage.createGraphics();
        gr.setColor(bgColor);
        gr.fillRect(0, 0, w, h);
        loading.clear();
        for (int ch = 1; ch < sprites.length; ch++) {
            ImList sp = sprites[ch];
            ImList l = sp == null || sp.getInt(14) <= 0 ? null : loadMember(sp.getInt(14) + 7);
            boolean scroll = false;
            if (l != null) {
                int x = left(ch), y = top(ch), i = sp.getInt(14) + 7;
                ImList info = (ImList)l.get(15);
                if (l.getInt(9) == 1) {
                    Image im = image(l);
                    if (im != null) {
                        boolean done = info.getInt(5) > 0 && info.getInt(6) > 0
                                ? gr.drawImage(im, x, y, info.getInt(5), info.getInt(6), null)
                                : gr.drawImage(im, x, y, null);
                        if (!done)
                            loading.add(im);
                    } else if (info.get(3) != null) {
                        gr.setColor((Color)info.get(3));
                        gr.fillRect(x, y, memberWidth(i), memberHeight(i));
                    }
                } else if (l.getInt(9) == 2) {
                    scroll = info.getInt(7) != 0;
                    if (scroll && sp.get(21) == null) {
                        sp.set(21, new Scrollbar(Scrollbar.VERTICAL));
                        add((Component)sp.get(21));
                    }
                    drawText(gr, sp, l, x, y, memberWidth(i), memberHeight(i));
                }
            }
            Scrollbar bar = sp == null ? null : (Scrollbar)sp.get(21);
            if (bar != null)
                bar.setVisible(scroll);
        }
        gr.dispose();
    }

    private void drawText(Graphics2D gr, ImList sp, ImList l, int x, int y, int w, int h) {
        ImList info = (ImList)l.get(15);
        ImFont font = (ImFont)info.get(2);
        String text = (String)l.get(20);
        int[] lines = wrap(l);
        int[] run = (int[])l.get(22);
        int lh = font.lineHeight(), top = sp.getInt(20);
        if (info.get(4) != null) {
            gr.setColor((Color)info.get(4));
            gr.fillRect(x, y, w, h);
        }
        gr.setFont(font.awtFont);
        gr.setClip(x, y, w, h);
        for (int n = top, ly = y + font.metrics.getAscent(); n < lines.length - 1 && ly - lh < y + h; n++, ly += lh) {
            int end = lines[n + 1], px = x;
            if (end > lines[n] && text.charAt(end - 1) == '\n')
                end--;
            for (int i = lines[n], next; i < end; i = next) {
                int rgb = colorAt(info, run, i);
                for (next = i + 1; next < end && colorAt(info, run, next) == rgb; next++) {}
                String part = text.substring(i, next);
                int pw = font.metrics.stringWidth(part);
                gr.setColor(new Color(rgb));
                gr.drawString(part, px, ly);
                if ((font.B & 4) != 0)
                    gr.drawLine(px, ly + 1, px + pw, ly + 1);
                px += pw;
            }
        }
        gr.setClip(null);
        Scrollbar bar = (Scrollbar)sp.get(21);
        if (bar != null && info.getInt(7) != 0) {
            int visible = Math.max(1, h / lh);
            bar.setValues(top, visible, 0, Math.max(lines.length - 1, top + visible));
            bar.setBounds(x + w, y, 16, h);
            sp.set(22, top);
        }
    }

    // Colour of the character at i: the member's coloured range when it holds i, else its colour.
    private static int colorAt(ImList info, int[] run, int i) {
        return run != null && i >= run[0] && i < run[1] ? run[2] : ((Color)info.get(3)).getRGB();
    }

    //
    // HOST
    //
    /** Reports a problem: printed, and shown in the status line of the page when there is one. */
    final void report(String problem) {
        System.out.println(problem);
        if (isActive())
            showStatus(problem);
    }

    // The X11 toolkit shows a component that was hidden before it was added: hide it again.
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (!comp.isVisible()) {
            comp.setVisible(true);
            comp.setVisible(false);
        }
    }

    /** Adds a text field to the player. */
    final void addField(TextField field)  { add(field); }

    /** Makes the link to the LMS at the given URL, none when null. */
    final void openLms(String url)  { lms = url == null ? null : new ImLms(url); }

    /** Follows a slide link: ":url" in a new window, "^url" in the same one. */
    final void followLink(String link) {
        try {
            getAppletContext().showDocument(new URL(getDocumentBase(), link.substring(1)),
                    link.startsWith(":") ? "_blank" : "_self");
        } catch (MalformedURLException ex) {
            report("Bad link " + link);
        }
    }
}
