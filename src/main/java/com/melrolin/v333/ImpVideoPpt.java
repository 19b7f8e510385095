/*
 * Plays a lesson made of a video, a slide movie held in a second ImBean and kept in step with the
 * video, a clickable table of contents built from a text script, and a transcript that is
 * highlighted and searchable. init reads applet parameters and finds named sprites in the UI movie
 * for positions and template members. start launches the player thread, whose run loads the script
 * on its first pass and then loops. handleEvent runs on the AWT thread and only records keys,
 * clicks, moves and scroll requests in fields, which the run loop later consumes. Items open
 * through goTo and openItem, which set current, stopTime and stopFrame; the loop marks items
 * viewed, advances when the video passes stopTime, and reports viewed state to the LMS.
 */
package com.melrolin.v333;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fields written by handleEvent on the AWT thread (clickX, mouseEvent, keyBuffer,
 * requestedScrollPos, draggingVolume) are read and reset by the run loop on the player thread, so
 * most screen changes happen on that thread.
 */
public class ImpVideoPpt extends ImBean implements Runnable {
    // colors, replaced by the colors of the movie's members in initColors()
    static int highlightColor = 0xffff00;
    static int doneColor = 0xc0c0ff;
    static int transcriptHighlightColor = 0xffff00;
    static int searchResultColor = 0xc0c0ff;
    static int transcriptColor = 0xffffff;
    static int normalColor = 0xffffff;
    
    /**
     * Added to the vertical position of menu text sprites in layoutMenu and of the status and time
     * sprites in init.
     */
    int textOffsetY;                // vertical text offset, depends on Java version
    /**
     * Member shown on each section's bullet sprite; falls back to contractMember when
     * "_menubullet" gives 0.
     */
    int bulletMember;
    int contractMember;
    /**
     * Each menu item takes three consecutive members (normal, highlighted, done), so this advances
     * by 3 per item, starting at menuTextMember + 1.
     */
    int nextMember;                 // next member used for menu text
    /**
     * Node index whose menu entry is drawn in highlightColor; openItem restores its own color
     * through colorItem before moving the highlight.
     */
    int highlightedItem;
    /**
     * Count of nodes whose viewed flag is set; saveViewedState reports completion when it equals
     * nodeCount.
     */
    int viewedCount;
    String fileName;                // script and ppt file, without extension
    /**
     * Set to Integer.MAX_VALUE when the current item is the last one, so the slides never stop
     * early.
     */
    int stopFrame;                  // ppt frame where the current item ends
    /**
     * Filled by handleEvent and drained by run; only length - 1 keys are held between passes and
     * further keys are dropped.
     */
    int[] keyBuffer = new int[20];  // character buffer
    int keyCount;
    /**
     * Bullet sprite of the most recently added section; addNode switches it to the contract image
     * once a subsection follows.
     */
    int sectionBulletSprite;
    /**
     * Set from lms.start in start() and consumed once by the first pass of run, which then sets it
     * to null.
     */
    String resumeState;             // viewed state handed over by the LMS
    boolean loop;                   // should I loop?
    boolean isMac;
    /**
     * Number of menu entries currently visible: addNode adds one per section or subsection and
     * expand/contract adds or removes the hidden subsections. Used as the scrollbar maximum.
     */
    int menuItemCount;
    /**
     * Menu position shown at the top of the table of contents; run relays the menu whenever
     * requestedScrollPos differs from it.
     */
    int scrollPos;
    int requestedScrollPos;
    
    // variables for the menu
    int tocX, tocY, tocWidth, tocHeight;
    /**
     * When the highlight images are missing, all three equal menuTextMember, which setItemColor
     * takes as the signal to color text instead of switching images.
     */
    int menuTextMember, menuHighlightMember, menuDoneMember;
    
    // mouse state for rollovers
    boolean mouseEvent;             // event occurred
    int mouseX, mouseY;
    long lastMoveTime;
    
    /**
     * Limits forward jumps through canView and hides search matches in unviewed items.
     */
    boolean oneWay = false;         // one way video only?
    boolean paused;
    
    // used only by mouse event loop
    Object eventTarget;
    /**
     * clickX of -1 means no pending click; run resets it after handling. During a volume drag it
     * holds the pointer position instead.
     */
    int clickX, clickY;
    
    ImBean ppt;                     // applet to show the ppt slides
    /**
     * Set once the slides reach stopFrame or the slide movie ends; openItem clears it along with
     * syncTarget.
     */
    boolean syncDone;
    int pptX, pptY;
    String basePath;
    /**
     * Sprite currently showing a "_rollover" member, or 0 for none.
     */
    int rolloverSprite;
    String tooltipText;
    /**
     * Match positions found in this copy are used directly as indices into transcript when search
     * builds its results.
     */
    String lowerTranscript;         // lowercase transcript for searching
    String transcript;
    Scrollbar scrollbar;
    /**
     * Set by scroll events from targets other than the menu scrollbar; the run loop then calls
     * readScrollbars.
     */
    boolean adjusted;
    
    // search results: end position in the result text, item number
    int[] searchResults = new int[2];
    int searchMember;
    int searchResultCount;
    /**
     * While true, transcript clicks go to clickSearchResult and the status line reads "click
     * search result".
     */
    boolean showingSearch;
    TextField searchField;
    int searchX, searchY;
    
    /**
     * Appended to the video file name in openVideo, so changing it selects a different file for
     * the same item.
     */
    String speed;                   // current text speed
    int speedSprite;
    /**
     * Height of the speed control; a click in its upper half selects the next speed and one in the
     * lower half the previous speed.
     */
    int speedHeight;                // text speed height
    int speedMenuSprite;
    /**
     * Replaced by the SPEED parameter when that holds a comma-separated list.
     */
    String[] speeds = {"still", "64", "128"};
    boolean hasSpeedImages;         // showing text speed images?
    
    /**
     * Next free sprite number, handed out by addNode and then taken by the tooltip in run.
     */
    int nextSprite;
    boolean standalone;             // running as application?
    /**
     * Reused by every formatTime call; each call returns a new String from it.
     */
    StringBuffer timeBuffer;
    int statusMember;
    /**
     * stop sets this to null, which ends the run loop because the loop compares it with the
     * current thread; run clears running on exit so stop can return.
     */
    Thread thread;
    boolean running;
    /**
     * Video time in milliseconds at which the next slide step is due; each step adds the value
     * ppt.step1 returns.
     */
    int syncTarget;
    int timeMember;
    /**
     * Previous time stamp parsed, used only to warn about stamps out of order.
     */
    int lastTime;
    boolean tooltipShown;
    int tooltipSprite;
    
    /**
     * Grown by 100 in addNode. Type 0 is a section, 1 a subsection (both menu items), 2 a timing
     * entry that is not shown in the menu.
     */
    ImpVideoPptNode[] nodes;
    int current;
    int nodeCount;
    /**
     * Suffix such as " / 12:34" that formatTime appends; null until loadScript has read the whole
     * script.
     */
    String totalTime;
    int transcriptMember;
    int transcriptSprite;
    URL codeBase;                   // codebase for file specified in parameter
    /**
     * Compared with 101 for cursor support and 103 for the text offset.
     */
    int javaVersion;
    /**
     * openVideo reloads the video member only when the computed file name differs from this.
     */
    String currentVideo;            // currently opened video
    int videoMember;
    int videoSprite;
    
    // volume control
    boolean draggingVolume;
    /**
     * Range 0-255; 255 means leave the slider alone. openVideo applies any other value once, then
     * resets it to 255.
     */
    int initialVolume = 255;
    int volumeSprite;
    /**
     * The slider spans 42 pixels ending at volumeMaxX. mutedVolumeX is 0 when not muted, otherwise
     * the slider position saved before muting.
     */
    int volumeMaxX;
    int volumeMinX;
    int mutedVolumeX;
    
    /**
     * Compared with the video sprite time; Integer.MAX_VALUE when the next entry has no time, so
     * time never ends the item.
     */
    int stopTime;                   // video time where the current item ends
    boolean busyCursor;
    
    // Changes the member of the current sprite and cancels rollover and tooltip.
    private final void setButton(String name) {
        // Sets mouseEvent so the next updateRollover pass looks again at the sprite under the
        // pointer with its new member; the tooltip is hidden by moving it off screen to -1000.
        setSpriteMember(name);
        rolloverSprite = 0;
        if (tooltipShown) {
            tooltipShown = false;
            setSprite(tooltipSprite);
            setSpriteLocH(-1000);
        }
        mouseEvent = true;
    }
    
    /**
     * Indexes out of range are ignored, so callers may pass highlightedItem without checking it.
     */
    private final void colorItem(int item) {
        if (item >= 0 && item < nodeCount) {
            setItemColor(item, nodes[item].color);
        }
    }
    
    /**
     * With highlight images, member, member + 1 and member + 2 are the normal, highlighted and
     * done copies that addNode made, and the color picks one; a color that matches none leaves the
     * sprite unchanged. Without images, the text color of the one member is set.
     */
    private final void setItemColor(int item, int color) {
        int member = nodes[item].member;
        if (menuTextMember == menuHighlightMember) {
            // no highlight images, so color the text itself
            setMember(member);
            setMemberTextColor(color);
        } else {
            setSprite(nodes[item].sprite);
            if (color == normalColor) {
                setSpriteMemberNum(member);
            } else if (color == highlightColor) {
                setSpriteMemberNum(member + 1);
            } else if (color == doneColor) {
                setSpriteMemberNum(member + 2);
            }
        }
    }
    
    // Handles a click on a named menu button.
    private final void handleButton(int sprite, String name) {
        // The name is the clicked member's name; the 9-character "_rollover" suffix is stripped so
        // both images act alike, e.g. "pause_rollover" becomes "pause".
        String button = name.toLowerCase();
        if (button.endsWith("_rollover")) {
            button = button.substring(0, button.length() - 9);
        }
        if (button.equals("back")) {
            // Steps back one entry, timing entries included, unlike "previous", which skips to a
            // menu item.
            int item = current - 1;
            if (item < 0) {
                item = 0;
            }
            goTo(item);
        } else if (button.equals("contract") || button.equals("expand")) {
            // The clicked sprite is a section bullet, which addNode places at the section's text
            // sprite + 1, hence the match on sprite - 1.
            for (int i = 0; i < nodeCount; i++) {
                ImpVideoPptNode node = nodes[i];
                if (node.sprite == sprite - 1) {
                    setSprite(sprite);
                    // expanded holds the state before the click; the button image shows the action
                    // now available.
                    boolean expanded = node.expanded;
                    if (expanded) {
                        setButton("expand");
                        node.expanded = false;
                    } else {
                        setButton("contract");
                        node.expanded = true;
                    }
                    // count the items shown or hidden
                    int changed = 0;
                    for (i++; i < nodeCount; i++) {
                        ImpVideoPptNode child = nodes[i];
                        if (child.type == 0) {
                            break;
                        }
                        if (child.type == 1) {
                            changed++;
                        }
                    }
                    if (changed != 0) {
                        if (expanded) {
                            menuItemCount -= changed;
                        } else {
                            menuItemCount += changed;
                        }
                        layoutMenu(scrollPos);
                    }
                    return;
                }
            }
        } else if (button.equals("forward")) {
            if (current < nodeCount - 1) {
                goTo(current + 1);
            }
        } else if (button.equals("mute")) {
            // First click stores the slider position and moves it to the minimum; the next click
            // puts it back and clears mutedVolumeX.
            if (mutedVolumeX == 0) {
                setSprite(volumeSprite);
                mutedVolumeX = getSpriteLocH();
                setVolumePosition(volumeMinX);
            } else {
                setVolumePosition(mutedVolumeX);
                mutedVolumeX = 0;
            }
        } else if (button.equals("next")) {
            // Moves to the next menu item, passing over timing entries; nothing happens after the
            // last one.
            for (int i = current + 1; i < nodeCount; i++) {
                if (nodes[i].type < 2) {
                    goTo(i);
                    return;
                }
            }
        } else if (button.equals("pause")) {
            if (paused) {
                play();
            } else {
                pause();
            }
        } else if (button.equals("play")) {
            play();
        } else if (button.equals("previous")) {
            // Goes back to the nearest menu item at or before current - 1, clamped at the first
            // entry.
            int i = current - 1;
            if (i < 0) {
                i = 0;
            }
            for (; i >= 0; i--) {
                if (nodes[i].type < 2) {
                    goTo(i);
                    return;
                }
            }
        } else if (button.equals("search")) {
            if (searchField != null) {
                search(searchField.getText());
            } else {
                setMember(searchMember);
                search(getMemberText());
            }
        } else if (button.equals("speed")) {
            int i;
            // Finds the index of the current speed; if it is not in the list, i ends at
            // speeds.length.
            for (i = 0; i < speeds.length && !speed.equals(speeds[i]); i++) {}
            setSprite(sprite);
            // upper half selects the next speed, lower half the previous one
            if (clickY - getSpriteLocV() <= speedHeight >> 1) {
                i++;
            } else {
                i--;
            }
            if (i < 0) {
                i = speeds.length - 1;
            } else if (i >= speeds.length) {
                i = 0;
            }
            if (i >= 0 && i < speeds.length) {
                setSpeed(speeds[i]);
                // Reopening the current item makes openVideo load the file for the new speed and
                // seek to the item's time.
                goTo(current);
            }
        } else if (button.equals("volume")) {
            // Only starts the drag; the run loop moves the slider to clickX on each pass until
            // MOUSE_UP clears the flag.
            draggingVolume = true;
        } else if (button.equals("still")) {
            // Separate speed images used by the older menu layout.
            selectSpeed("still", "still");
        } else if (button.equals("64k")) {
            selectSpeed("64", "64k");
        } else if (button.equals("128k")) {
            selectSpeed("128", "128k");
        }
    }
    
    private final void setHandCursor() {
        busyCursor = false;
        // Cursor calls are made only when javaVersion is 101 or more.
        if (javaVersion >= 101) {
            setCursorType(2);
        }
    }
    
    private final void setDefaultCursor() {
        busyCursor = false;
        if (javaVersion >= 101) {
            setCursorType(0);
        }
    }
    
    // 0 = default, 1 = wait, 2 = hand
    private final void setCursorType(int type) {
        // Any Throwable is swallowed, leaving the cursor as it was.
        try {
            switch (type) {
                case 0:
                    setCursor(Cursor.getDefaultCursor());
                    break;
                case 1:
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    break;
                case 2:
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    break;
                default:
                    break;
            }
        } catch (Throwable ex) {}
    }
    
    private final void showSeeking() {
        // Callers restore the default cursor after the seek or open has finished.
        setMember(statusMember);
        setMemberText("status: seeking");
        if (javaVersion >= 101) {
            setCursorType(1);
        }
    }
    
    public final void destroy() {
        // Stops the player thread first, so the loop is no longer using ppt when it is destroyed.
        stop();
        super.destroy();
        if (ppt != null) {
            ppt.destroy();
        }
    }
    
    // Returns the number of the sprite (1-99) that shows the named
    // member, or 0 if there is none.
    private int findSprite(String toTest) {
        // Leaves the named member selected and, when found, that sprite selected, so callers read
        // getMember, location and size right after the call.
        setMemberName(toTest);
        int member = getMember();
        if (member > 0) {
            int max = 100;
            for (int i = 1; i < max; i++) {
                setSprite(i);
                if (member == getSpriteMemberNum())
                    return i;
            }
        }
        return 0;
    }
    
    public final boolean handleEvent(Event event) {
        // Runs on the AWT thread and only stores state for run; returning false leaves the event
        // unhandled for other handlers.
        switch (event.id) {
            case Event.KEY_PRESS:
            case Event.KEY_ACTION:
                if (keyCount < keyBuffer.length - 1) {
                    // When a search field exists it receives the typing, so only Enter is queued,
                    // which later triggers a search in run.
                    if (searchField == null ||
                            event.key == '\n' || event.key == '\r')
                        keyBuffer[keyCount++] = event.key;
                }
                break;
                
            case Event.MOUSE_DOWN:
                eventTarget = event.target;
                clickX = event.x;
                clickY = event.y;
                mouseEvent = true;
                break;
            case Event.MOUSE_UP:
                // Releasing the button ends any volume drag.
                draggingVolume = false;
                break;
            case Event.MOUSE_MOVE:
            case Event.MOUSE_ENTER:
            case Event.MOUSE_EXIT:
                eventTarget = event.target;
                mouseX = event.x;
                mouseY = event.y;
                mouseEvent = true;
                break;
            case Event.MOUSE_DRAG:
                // While dragging, the pointer position becomes a new pending click that run turns
                // into a slider move.
                if (draggingVolume) {
                    clickX = event.x;
                    clickY = event.y;
                }
                break;
            case Event.SCROLL_LINE_UP:
            case Event.SCROLL_LINE_DOWN:
            case Event.SCROLL_PAGE_UP:
            case Event.SCROLL_PAGE_DOWN:
            case Event.SCROLL_ABSOLUTE:
                // The menu scrollbar carries its new value in arg; scroll events from other
                // targets only set adjusted.
                if (event.target == scrollbar)
                    requestedScrollPos = ((Integer)event.arg).intValue();
                else
                    adjusted = true;
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Finds placeholder sprites by member name, records their positions and sizes and then hides
     * most of them, using fixed defaults when a name is missing. Returns early without FILE, which
     * also keeps start from launching the thread.
     */
    public final void init() {
        javaVersion = getJavaVersion();
        textOffsetY = javaVersion >= 103? -2: 0;
        
        try {
            // isMac stays false if the property cannot be read.
            isMac = System.getProperty("os.name").
                    startsWith("Mac");
        } catch (Throwable ex) {}
        
        timeBuffer = new StringBuffer();
        nodes = new ImpVideoPptNode[100];
        nodeCount = 0;
        
        currentVideo = "";
        
        String attribute;
        boolean defaultSpeed = true;
        
        // Running as an application uses fixed local paths and sample names instead of applet
        // parameters.
        if (standalone) {
            basePath = "file:///c:/player/classes/";
            try {
                codeBase = new URL(basePath);
            } catch (MalformedURLException ex) {
                codeBase = null;
                println("bad url " + ex);
            }
            
            fileName = "samplecti";
            speed = "still"; // default text speed
            attribute = "samplemenu";
        } else {
            codeBase = getCodeBase();
            fileName = getParameter("FILE");
            if (fileName == null) {
                report("Missing FILE parameter in HTML");
                return;
            }
            openLms(getParameter("LMS"));
            
            attribute = getParameter("UI");
            
            // basePath is the directory part of FILE including its slash, e.g. "course/intro"
            // gives "course/"; video paths and relative item URLs are built on it.
            int lastSlash = fileName.lastIndexOf("/");
            if (lastSlash != -1) {
                basePath = fileName.substring(0, lastSlash + 1);
            } else {
                basePath = "";
            }
            // Only presence matters; the values of LOOP and ONEWAY are ignored.
            loop = getParameter("LOOP") != null;
            oneWay = getParameter("ONEWAY") != null;
            
            // a single speed is used as is, a list replaces the speed choices
            speed = getParameter("SPEED");
            // A list such as "32,64" becomes speeds {"32", "64"}: the first pass stores "32" and
            // moves from to 3, the second stores "64", and from 6 is then past comma 5, ending the
            // loop. A list keeps defaultSpeed true, while a single value turns it off and hides
            // the speed controls.
            if (speed != null) {
                int comma = speed.indexOf(',');
                if (comma == -1) {
                    defaultSpeed = false;
                } else {
                    int from = 0;
                    int size = 0;
                    do {
                        String[] dst = new String[size + 1];
                        System.arraycopy(speeds, 0, dst, 0, size);
                        speeds = dst;
                        speeds[size++] = speed.substring(from, comma);
                        from = comma + 1;
                        comma = speed.indexOf(',', from);
                        if (comma == -1) {
                            comma = speed.length();
                        }
                    } while (from < comma);
                }
            }
            
            // DEFSPEED wins; otherwise the middle speed of a three-entry list, otherwise the
            // first, so the built-in list gives "64".
            if (defaultSpeed) {
                speed = getParameter("DEFSPEED");
                if (speed == null) {
                    if (speeds.length == 3) {
                        speed = speeds[1];
                    } else {
                        speed = speeds[0];
                    }
                }
            }

            String volume = getParameter("VOLUME");
            // A value that is not a number or lies outside 0-255 is reported and replaced by 255.
            if (volume != null) {
                try {
                    initialVolume = Integer.parseInt(volume);
                    if (initialVolume < 0 || initialVolume > 255) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ex) {
                    println("VOLUME must be 0-255");
                    initialVolume = 255;
                }
            }
        }
        
        show();
        
        // default menu
        if (attribute == null) {
            // Used when the UI parameter is absent; attribute names the UI movie given to
            // setMovieURL.
            attribute = "oncuemenu";
        }
        
        // turn off automatic repaints while setting up
        setAutoUpdate(false);
        // Repaints stay off while sprites are moved during setup; run turns them back on.
        setMovieURL(codeBase, attribute);
        
        // find text tab image
        nextSprite = findSprite("_menu_text");
        if (nextSprite == 0) {
            // defaults when there is no text tab image
            nextSprite = 25;
            menuTextMember = 50;
        } else {
            // findSprite left the text tab member selected; it becomes the template for menu text
            // and is cleared.
            menuTextMember = getMember();
            setMemberText("");
        }
        
        // get highlight bar images
        setMemberName("_menu_highlight");
        menuHighlightMember = getMember();
        setMemberName("_menu_done");
        menuDoneMember = getMember();
        // -1 marks a missing "_menu_highlight"; aliasing both to the text member makes
        // setItemColor color the text instead.
        if (menuHighlightMember == -1) { // no highlight images
            menuHighlightMember = menuTextMember;
            menuDoneMember = menuTextMember;
        }
        nextMember = menuTextMember + 1;
        // -1 marks that no click is pending.
        clickX = -1;
        
        setMemberName("contract");
        contractMember = getMember();
        setMemberName("_menubullet");
        bulletMember = getMember();
        if (bulletMember == 0) {
            bulletMember = contractMember;
        }
        
        // determine if default menu with speed images is present
        speedSprite = findSprite("speed");
        hasSpeedImages = speedSprite != 0;
        if (hasSpeedImages) {
            // text speed sprite should start in right position
            if (defaultSpeed) {
                // speedHeight is the height of the "speed" member; after setSpeed sets the
                // "_speed" text, the sprite above speedSprite is shifted down by the height
                // difference, e.g. 40 and 30 move it 10 pixels.
                speedHeight = getMemberHeight();
                setSpeed(speed);
                int curHeight = getMemberHeight();
                setSprite(speedSprite + 1);
                setSpriteLocV(getSpriteLocV() +
                        (speedHeight - curHeight));
            } else {
                // A fixed single speed hides both speed sprites by giving them member 0.
                setSpriteMemberNum(0);
                setSprite(speedSprite + 1);
                setSpriteMemberNum(0);
            }
        } else { // older menu with separate speed images
            speedSprite = findSprite("64k");
            // Falls back to sprite 14 when the "64k" image is not found.
            if (speedSprite == 0) {
                speedSprite = 14;
                setSprite(speedSprite);
            }
            
            // text speed sprite should start selected
            if (defaultSpeed) {
                // The "64k" image is the starting state, so only the other two speeds need a
                // change.
                if (speed.equals("128")) {
                    setSpriteMember("128k");
                } else if (speed.equals("still")) {
                    setSpriteMember("still");
                }
                speedHeight = getMemberHeight();
            } else {
                setSpriteMemberNum(0);
            }
            
            speedMenuSprite = findSprite("speedmenu");
        }
        
        // make sure ppt applet is where specified
        if (findSprite("_ppt") == 0) {
            pptX = 245;
            pptY = 179;
        } else {
            pptX = getSpriteLocH();
            pptY = getSpriteLocV();
            setSpriteMemberNum(0);
        }
        
        // create and init ppt applet
        ppt = new ImBean();
        add(ppt);
        // The measured speed is scaled for the slide applet, multiplying before dividing, e.g. 480
        // * 50 / 24 = 1000.
        if (!standalone) measureSpeed();
        ppt.loadSpeed = loadSpeed * 50 / 24;
        
        // get search field info
        boolean useTextField = true;
        int defWidth;
        int defHeight;
        if (findSprite("_search") == 0) {
            // default position and size
            if (!useTextField) {
                report("Cannot find _search");
            }
            searchX = 598;
            searchY = 11;
            defWidth = 118;
            defHeight = 18;
        } else {
            searchMember = getMember();
            searchX = getSpriteLocH();
            searchY = getSpriteLocV();
            defWidth = getMemberWidth();
            defHeight = getMemberHeight();
            if (useTextField) {
                setSpriteMemberNum(0);
            }
        }
        
        if (useTextField) {
            searchField = new TextField();
            searchField.resize(defWidth, defHeight);
            addField(searchField);
        }
        
        // get timing sprite locations
        findSprite("_status");
        statusMember = getMember();
        if (statusMember == 0) {
            statusMember = 14; // default
        } else {
            setSpriteLocV(getSpriteLocV() + textOffsetY);
        }
        findSprite("_time");
        timeMember = getMember();
        if (timeMember == 0) {
            timeMember = 15; // default
        } else {
            setSpriteLocV(getSpriteLocV() + textOffsetY);
        }
        
        // get toc info
        if (findSprite("_toc") == 0) {
            tocX = 21;
            tocY = 42;
            tocWidth = 191;
            tocHeight = 480;
        } else {
            tocX = getSpriteLocH();
            tocY = getSpriteLocV();
            tocWidth = getMemberWidth();
            tocHeight = getMemberHeight();
            setSpriteMemberNum(0);
        }
        
        // create scrollbar
        scrollbar = new Scrollbar(Scrollbar.VERTICAL);
        scrollbar.setLineIncrement(1);
        scrollbar.setPageIncrement(10);
        scrollbar.resize(16, tocHeight);
        scrollbar.show(false);
        add(scrollbar);
        
        // adjust height to be even multiple of line size
        tocHeight = tocHeight / 18 * 18;
        
        // init local variables
        scrollPos = 0;
        requestedScrollPos = 0;
        
        // find transcript applet
        transcriptSprite = findSprite("transcript");
        transcriptMember = getMember();
        setMemberText("");
        
        // Sprite and member 2 are the defaults when there is no "_video" placeholder.
        int videoSpriteNum = findSprite("_video");
        if (videoSpriteNum == 0) {
            videoSprite = videoMember = 2;
        } else {
            videoMember = getMember();
            videoSprite = videoSpriteNum;
        }
        
        // get volume control location
        volumeSprite = findSprite("volume");
        volumeMaxX = getSpriteLocH();
        volumeMinX = volumeMaxX - 42;
        
        // validate leads to layout, which places the slide applet, search field and scrollbar at
        // the positions found above.
        validate();
        
        if (!useTextField) {
            requestFocus();
        }
        
        // Runs last because it reads the text and highlight members found above.
        initColors();
    }
    
    // Reads the menu and transcript colors from the movie's members,
    // if a transcript highlight member is present.
    private final void initColors() {
        // A text color of 0 is taken as no "_transcript_highlight" member, which keeps every
        // default color.
        setMemberName("_transcript_highlight");
        int color = getMemberTextColor();
        if (color == 0) {	// no highlighted text
            return;
        }
        transcriptHighlightColor = color;
        
        setMember(transcriptMember);
        transcriptColor = getMemberTextColor();
        setMemberName("_transcript_search");
        searchResultColor = getMemberTextColor();
        setMember(menuTextMember);
        normalColor = getMemberTextColor();
        ImFont normalFont = getMemberTextFont();
        
        setMember(menuHighlightMember);
        highlightColor = getMemberTextColor();
        setMember(menuDoneMember);
        doneColor = getMemberTextColor();
        
        // in one way mode, viewed items must look different
        ImFont highlightFont = getMemberTextFont();
        // When done items would look the same as normal ones (same color and the same font object,
        // compared by reference), the done member gets a font built through ImFont.I with
        // highlightFont.B XORed with 2.
        if (oneWay && normalColor == doneColor &&
                normalFont == highlightFont) {
            int style = highlightFont.B ^ 2;
            setMemberTextFont(ImFont.I(this,
                    highlightFont.I, style, highlightFont.C,
                                    highlightFont.D, false, null));
        }
    }
    
    public final void layout() {
        // Components are positioned at the places init found; the scrollbar sits just right of the
        // menu box.
        if (ppt != null) {
            ppt.move(pptX, pptY);
        }
        if (searchField != null) {
            searchField.move(searchX, searchY);
        }
        if (scrollbar != null) {
            scrollbar.move(tocX + tocWidth,
                    tocY);
        }
    }
    
    // Reports the viewed state to the LMS: 'd' viewed, 'u' unviewed,
    // uppercase for the current item.
    private final void saveViewedState() {
        if (lms == null) {
            return;
        }
        // One character per node of every type, e.g. three nodes where the first is viewed and the
        // current second one is not give "dUu"; run reads the same format back on startup.
        int len = nodeCount;
        char[] seen = new char[len];
        for (int i = 0; i < len; i++) {
            if (nodes[i].viewed) {
                seen[i] = 'd';
            } else {
                seen[i] = 'u';
            }
        }
        if (current < len) {
            seen[current] = Character.toUpperCase(seen[current]);
        }
        lms.checkpoint(viewedCount == len, new String(seen));
    }
    
    /**
     * pick is the menu position to show at the top, counted in visible entries. The first pass
     * assigns content Y to visible items and -1000 to hidden ones, the second pulls the top back
     * to fill the box, the third turns content Y into screen Y and moves the text, bullet and
     * separator sprites.
     */
    private final void layoutMenu(int pick) {
        setAutoUpdate(false);
        
        boolean expanded = true;
        int selectedItem = menuItemCount - 1;
        int selY = 0;
        int y = 0;
        int numItems = 0;
        
        // first layout items
        for (int i = 0; i < nodeCount; i++) {
            ImpVideoPptNode item = nodes[i];
            int itemType = item.type;
            if (itemType < 2) {
                // Subsections of a collapsed section get -1000, while sections are always shown.
                if (!expanded && itemType != 0) {
                    item.y = -1000;				// inside a contracted section
                } else {
                    if (numItems == pick) {
                        selectedItem = i;			// item that is selected
                        selY = y;
                    }
                    item.y = y;					// set Y position for item
                    y += item.height;					// add to Y position for next item
                    numItems++;						// number of visible items
                    if (itemType == 0) {
                        // The state of the most recent section decides whether the subsections
                        // after it are shown.
                        expanded = item.expanded;
                    }
                }
            } else { // timing entries aren't shown
                item.y = -1000;
            }
        }
        
        // push back selection while there is room below
        int selectedY = y - selY;
        while (selectedItem > 0 && selectedY < tocHeight) {
            ImpVideoPptNode item = nodes[--selectedItem];
            if (item.y >= 0) {
                selectedY += item.height;
                if (selectedY <= tocHeight) {
                    selY -= item.height;
                    pick--;
                }
            }
        }
        
        // now actually draw the items
        int visibleItems = 0;
        for (int i = 0; i < nodeCount; i++) {
            ImpVideoPptNode item = nodes[i];
            if (item.type < 2) {
                // From here on y holds the screen y, or -1000 when off screen or hidden. openItem
                // scrolls when it finds y below 0.
                int yPos = item.y - selY;
                // Only items whose top lies within the box are shown and counted; the rest move
                // off screen.
                if (yPos >= 0 && yPos < tocHeight) {
                    visibleItems++;
                    yPos += tocY;
                } else {
                    // draw off screen
                    yPos = -1000;
                }
                item.y = yPos;
                
                int spriteNum = item.sprite;
                // Sprites per item, in addNode's order: text at sprite, bullet at sprite + 1 for
                // sections, then the separator line placed at the item's bottom.
                setSprite(spriteNum++);
                setSpriteLocV(yPos + textOffsetY);
                if (item.type == 0) {			// section bullet
                    setSprite(spriteNum++);
                    setSpriteLocV(yPos);
                }
                setSprite(spriteNum);
                setSpriteLocV(yPos + item.height);
            }
        }
        
        // Value pick, visible amount visibleItems, range 0 to menuItemCount; the bar shows only
        // when scrolled or when entries do not all fit.
        scrollbar.setValues(pick, visibleItems, 0, menuItemCount);
        scrollbar.show(pick != 0 || menuItemCount > visibleItems);
        
        setAutoUpdate(true);
    }
    
    // Returns the menu position of an item, counting only visible items.
    private int menuPosition(int backTo) {
        // Counts sections always and subsections only under an expanded section, ignoring timing
        // entries; e.g. a collapsed first section with two subsections puts the next section at
        // position 1. openItem uses the result as requestedScrollPos.
        boolean expanded = true;
        int position = 0;
        for (int i = 0; i < nodeCount && i != backTo; i++) {
            ImpVideoPptNode curItem = nodes[i];
            if (curItem.type == 0) {
                expanded = curItem.expanded;
                position++;
            } else if (curItem.type == 1 && expanded) {
                position++;
            }
        }
        return position;
    }
    
    // Updates rollover images, the tooltip and the cursor after
    // the mouse has moved.
    private final void updateRollover() {
        // Without a new pointer event, only the one-second tooltip timer is checked.
        if (!mouseEvent) {
            if (rolloverSprite != 0 && !tooltipShown) {
                // show tooltip after a second without movement
                if (System.currentTimeMillis() - lastMoveTime > 1000) {
                    setSprite(tooltipSprite);
                    setMember(getSpriteMemberNum());
                    setMemberText(tooltipText);
                    setSpriteLocV(mouseY - 20);
                    // The tooltip's X is kept at least 40 pixels from the right edge, e.g. width
                    // 800 and mouseX 790 give 760.
                    int right = getBounds().width - 40;
                    if (mouseX < right)
                        right = mouseX;
                    setSpriteLocH(right);
                    tooltipShown = true;
                }
            }
            return;
        }
        if (tooltipShown) {
            tooltipShown = false;
            setSprite(tooltipSprite);
            setSpriteLocH(-1000);
        }
        
        lastMoveTime = System.currentTimeMillis();
        int toShow = 0;
        int found = 0;
        String hitText = null;
        if (eventTarget == ppt) {
            // Over the slide applet, only a link gives the hand cursor, and no rollover is
            // changed.
            if (pptLinkAt(mouseX, mouseY) != null)
                toShow = 1;
        } else {
            setPick(mouseX, mouseY);
            int pick = getPick();
            // Sprites 0 and 1 are not considered.
            if (pick > 1) {
                setSprite(pick);
                int member = getSpriteMemberNum();
                setMember(member);
                hitText = getMemberName();
                // Menu entries made in addNode are unnamed members with text, numbered above the
                // template, so only those get the hand cursor.
                if (hitText == null) {
                    hitText = getMemberText();
                    if (hitText.length() != 0 &&
                            member > menuTextMember) {
                        // menu text can be clicked
                        toShow = 1;
                    }
                } else if (hitText.equals("transcript")) {
                    if (showingSearch) {
                        toShow = 1;
                    }
                } else if (hitText.charAt(0) != '_') {
                    found = pick;
                } else if (hitText.equals("_speed")) {
                    hitText = "speed";
                    pick--;
                    setSprite(pick);
                    found = pick;
                }
                
                // set speed arrow
                if (!hasSpeedImages && found == speedSprite &&
                        found == rolloverSprite) {
                    int right = mouseY - getSpriteLocV();
                    String targetAnim;
                    if (right > 0) {
                        targetAnim = "128k_rollover";
                    } else if (right > -14) {
                        targetAnim = "64k_rollover";
                    } else {
                        targetAnim = "still_rollover";
                    }
                    if (!hitText.equals(targetAnim)) {
                        setSpriteMember(targetAnim);
                    }
                }
            }
            
            // set rollover
            if (rolloverSprite != found) {
                if (found != 0) {
                    // tooltip text
                    if (pick == speedSprite) {
                        tooltipText = "speed";
                    } else if (pick == volumeSprite) {
                        tooltipText = "volume";
                    } else {
                        tooltipText = hitText;
                    }
                    setSpriteMember(hitText + "_rollover");
                    // -1 means there is no rollover image; the normal one is put back and the
                    // sprite is treated as no rollover, so nothing needs undoing later.
                    if (getSpriteMemberNum() == -1) {
                        setSpriteMember(hitText);
                        found = 0;
                    }
                }
                
                // undo old rollover
                if (rolloverSprite != 0) {
                    setSprite(rolloverSprite);
                    // The older speed sprite returns to the image of the current speed, not to the
                    // image it had before.
                    if (!hasSpeedImages &&
                            rolloverSprite == speedSprite) {
                        if (speed.equals("still")) {
                            setSpriteMember("still");
                        } else if (speed.equals("64")) {
                            setSpriteMember("64k");
                        } else {
                            setSpriteMember("128k");
                        }
                    } else {
                        setMember(getSpriteMemberNum());
                        String member = getMemberName();
                        // Other sprites drop the 9-character "_rollover" suffix to get their
                        // normal image back.
                        setSpriteMember(member.substring(0,
                                member.length() - 9));
                    }
                }
                rolloverSprite = found;
            }
        }
        if (toShow != 0) {
            setHandCursor();
        } else {
            setDefaultCursor();
        }
        mouseEvent = false;
    }
    
    // In one way mode, an item ahead of the current one may only be
    // opened once all items before it have been viewed.
    private final boolean canView(int item) {
        // E.g. items 0 and 1 viewed, item 2 not, current 1: item 2 may open because everything
        // before it is viewed, item 3 may not.
        if (!oneWay || item <= current || nodes[item].viewed) {
            return true;
        }
        for (int i = 0; i < item; i++) {
            if (!(nodes[i].viewed)) {
                return false;
            }
        }
        return true;
    }
    
    // Reads the script, builds the items and returns the transcript text.
    private final String loadScript() {
        // Tags are <p>, <s title>, <ss title>, <t time>, <title>, <url>, <urlreplace> and <video>;
        // tags starting with ! are ignored and ^ escapes the next character. Input is read one
        // byte at a time, each byte becoming the char with the same value 0-255.
        menuItemCount = 0;
        StringBuffer tag = new StringBuffer();
        StringBuffer str = new StringBuffer();
        boolean afterSpace = true;      // suppresses repeated spaces
        boolean afterBreak = true;      // no text since the last paragraph break
        
        // no repaints while this is running
        setAutoUpdate(false);
        
        int spaceCount = 0;
        try {
            // The script is FILE plus ".txt", resolved against codeBase.
            URLConnection connection = new URL(codeBase,
                    fileName + ".txt").openConnection();
            connection.setUseCaches(true);
            InputStream in = connection.getInputStream();
            try {
            while (true) {
                int inputChar = in.read();
                if (inputChar == -1) {
                    break;
                }
                // control characters count as spaces
                char c = (char)inputChar;
                // Line breaks in the file become spaces and runs of spaces collapse to one, so
                // line breaks in the transcript come only from tags.
                if (c < ' ') {
                    c = ' ';
                }
                
                if (c == ' ') {
                    if (!afterSpace) {
                        spaceCount++;
                        str.append(c);
                        afterSpace = true;
                    }
                } else if (c == '<') {
                    tag.setLength(0);
                    // tag name
                    while (true) {
                        inputChar = in.read();
                        if (inputChar == -1) {
                            break;
                        }
                        c = (char)inputChar;
                        // The tag name ends at '=', a space or '>'.
                        if (c == '=' || c == ' ' || c == '>') {
                            break;
                        }
                        tag.append(c);
                    }
                    
                    String name = tag.toString();
                    tag.setLength(0);
                    // tag value
                    if (c == '=' || c == ' ') {
                        while (true) {
                            inputChar = in.read();
                            if (inputChar == -1) {
                                break;
                            }
                            char v = (char)inputChar;
                            if (v == '>') {
                                break;
                            } else if (v == '^') {
                                tag.append((char)in.read());
                            } else if (v != '"') {
                                tag.append(v);
                            }
                        }
                    }
                    String param = tag.toString();
                    
                    // blank line before a tag that follows text
                    if (!afterBreak) {
                        afterSpace = true;
                        afterBreak = true;
                        str.append('\n');
                        str.append('\n');
                        spaceCount = 0;
                    }
                    
                    if (name.equals("p")) {
                        // new paragraph - nothing else to do
                    } else if (name.equals("s")) {
                        // section
                        addNode(param, 0, str.length());
                    } else if (name.equals("ss")) {
                        // subsection
                        addNode(param, 1, str.length());
                    } else if (name.equals("t")) {
                        // time stamp
                        parseTime(param, str.length());
                    } else if (name.equals("title")) {
                        setMemberName("_title");
                        if (getMember() == 0)
                            setMember(17);
                        setMemberText(param);
                    } else if (name.equals("url") ||
                            name.equals("urlreplace")) {
                        // Applies to the last entry; a value without ':' is treated as relative
                        // and prefixed with basePath, "url" opens in a new window and "urlreplace"
                        // in the same one.
                        int index = nodeCount - 1;
                        if (index >= 0) {
                            // relative urls are relative to the script
                            if (param.indexOf(':') == -1) {
                                param = basePath + param;
                            }
                            nodes[index].url = param;
                            nodes[index].target =
                                    name.equals("url")?
                                "_blank": "_self";
                        }
                    } else if (name.equals("video")) {
                        int index = nodeCount - 1;
                        if (index >= 0) {
                            nodes[index].video = param;
                            nodes[index].part = 0;
                            // A new video restarts its own time at 0. Moving videoTime into
                            // startTime keeps the running total, so updateStatus, which shows video
                            // time plus startTime, keeps counting across videos.
                            nodes[index].startTime += nodes[index].videoTime;
                            nodes[index].videoTime = 0;
                        }
                    } else {
                        // Unknown tags are only reported and their value is dropped.
                        if (!name.startsWith("!")) {
                            println("Unknown tag <" + name);
                        }
                    }
                } else {
                    // escaped character
                    if (c == '^') {
                        c = (char)in.read();
                    }
                    str.append(c);
                    afterSpace = false;
                    afterBreak = false;
                }
            } // end while
            } finally {
            in.close();
            }
        } catch(IOException ex) {
            // On a read error the script read so far is kept and used.
            println("Error reading script: " + ex);
        }
        
        // totalTime is still null during this call, so formatTime returns plain m:ss, e.g. 754000
        // ms gives " / 12:34".
        if (nodeCount != 0) {
            totalTime = " / " +
                    formatTime(nodes[nodeCount - 1].startTime +
                    nodes[nodeCount - 1].videoTime);
        }
        
        // paint the menu
        layoutMenu(scrollPos);
        
        return str.toString();
    }
    
    // Adds an item; types 0 (section) and 1 (subsection) also get menu text.
    private final ImpVideoPptNode addNode(String title, int type, int textPos) {
        // Grows by 100 slots when full.
        if (nodeCount == nodes.length) {
            ImpVideoPptNode[] dst = new ImpVideoPptNode[nodeCount + 100];
            System.arraycopy(nodes, 0, dst, 0, nodeCount);
            nodes = dst;
        }
        
        ImpVideoPptNode node = new ImpVideoPptNode(title);
        nodes[nodeCount] = node;
        
        // Each entry continues the previous entry's video. Menu items take the next part
        // number, and timing entries take the previous startTime. A video tag resets part to
        // 0 for its item, so the sections after it count parts 1, 2, ... of that video.
        if (nodeCount != 0) {
            node.part = nodes[nodeCount - 1].part;
            if (type < 2) {
                node.part++;
            } else {
                node.startTime = nodes[nodeCount - 1].startTime;
            }
            node.video = nodes[nodeCount - 1].video;
        }
        
        nodeCount++;
        
        node.type = type;
        node.textPos = textPos;
        
        if (type < 2) {
            menuItemCount++;
            
            // The label is the item's number: the first item has nextMember = menuTextMember + 1,
            // giving (1 + 2) / 3 = 1 and "1-0", the next gives 2. run looks these labels up as
            // slide frame labels.
            node.label = Integer.toString(
                    (nextMember + 2 -
                    menuTextMember) / 3) + "-0";
            
            // Sprites are handed out in order: the text sprite, a bullet sprite for sections,
            // then the separator line. A section's bullet is therefore always sprite + 1, which
            // handleButton relies on.
            node.sprite = nextSprite++;
            node.member = nextMember++;
            
            // normal, highlighted and done text members
            setMember(node.member);
            setMemberCopy(menuTextMember);
            setMemberText(title);
            // Rounded up to whole 18-pixel lines, e.g. a text height of 20 gives 36.
            node.height = (getMemberHeight() + 18 - 1)
            / 18 * 18; // evenly divisible by 18
            setMember(nextMember++);
            setMemberCopy(menuHighlightMember);
            setMemberText(title);
            setMember(nextMember++);
            setMemberCopy(menuDoneMember);
            setMemberText(title);
            
            // text sprite
            setSprite(node.sprite);
            setSpriteMemberNum(node.member);
            setSpriteLocH(tocX);
            
            // section bullet
            if (type == 0) {
                sectionBulletSprite = nextSprite;
                setSprite(nextSprite++);
                setSpriteMemberNum(bulletMember);
                setSpriteLocH(tocX);
            } else if (type == 1) {
                // A subsection turns its section's bullet into the contract button, which
                // handleButton toggles.
                setSprite(sectionBulletSprite);
                setSpriteMemberNum(contractMember);
            }
            
            // separator line
            setSprite(nextSprite++);
            setSpriteMember("_fading_line");
            setSpriteLocH(tocX);
        }
        
        return node;
    }
    
    // Parses a time stamp such as "1:02.5" at the given transcript position.
    private final void parseTime(String value, int textPos) {
        // E.g. "1:02.5": each ':' folds the number so far into min (1), then sec becomes 25 with
        // millis 10, so time = 60000 + 25 * 1000 / 10 = 62500. "1:02:03" folds min to 62, giving
        // 62 minutes 3 seconds.
        int millis = 1;
        boolean fraction = false;
        int min = 0;
        int sec = 0;
        
        int size = value.length();
        for (int i = 0; i < size; i++) {
            char c = value.charAt(i);
            if (c == ':') {
                min = min * 60 + sec;
                sec = 0;
            } else if (c == '.') {
                if (fraction) {
                    println("Bad time in script: " + value);
                }
                fraction = true;
            } else if (c < '0' || c > '9') {
                println("Bad time in script: " + value);
                return;
            } else {
                sec = sec * 10 + (c - '0');
                if (fraction) {
                    millis *= 10;
                }
            }
        }
        
        int time = min * 60 * 1000 + sec * 1000 / millis;
        // Only a warning; the stamp is still used.
        if (time < lastTime) {
            println("Time out of sequence: " + value);
        }
        lastTime = time;
        
        // A stamp at the same text position as an entry without a time attaches to that entry,
        // e.g. "<s Intro><t 0:05>" gives the section startTime 5000; otherwise a new timing entry
        // is added.
        int last = nodeCount - 1;
        if (textPos > nodes[last].textPos
                || nodes[last].videoTime != 0
                || nodes[last].startTime != 0) {
            // create a new timing node
            addNode(null, 2, textPos);
            last++;
        }
        
        // A menu item's first time becomes its startTime. videoTime is always stored relative
        // to it, e.g. startTime 60000 and a later stamp of 62500 give videoTime 2500. Timing
        // entries copy startTime from the entry before them in addNode.
        if (nodes[last].startTime == 0 && nodes[last].type < 2) {
            nodes[last].startTime = time;
        }
        nodes[last].videoTime = time -
                nodes[last].startTime;
    }
    
    // pause
    final void pause() {
        // Repeated calls do nothing after the first, so the sprite is touched only on a change.
        if (!paused) {
            paused = true;
            setSprite(videoSprite);
            setSpritePlaying(false);
        }
    }
    
    // play
    final void play() {
        // Resuming also clears any search results so the transcript follows the video again.
        if (paused) {
            clearSearch();
            paused = false;
            setSprite(videoSprite);
            setSpritePlaying(true);
        }
    }
    
    // Returns the link of the ppt sprite at the given applet
    // coordinates, or null if there is none.
    private final String pptLinkAt(int x, int y) {
        // Converts applet coordinates into the slide applet's own by subtracting its location;
        // only button strings starting with ':' or '^' count as links.
        Point loc = ppt.getLocation();
        ppt.setPick(x - loc.x,
                y - loc.y);
        int sprite = ppt.getPick();
        if (sprite != 0) {
            ppt.setSprite(sprite);
            String special =
                    ppt.getSpriteButton();
            if (special != null &&
                    (special.startsWith(":") ||
                    special.startsWith("^"))) {
                return special;
            }
        }
        
        return null;
    }
    
    public final void run() {
        // The player thread runs one priority step below its creator.
        setAutoUpdate(true);
        Thread thisThread = Thread.currentThread();
        thisThread.setPriority(thisThread.getPriority() - 1);
        
        // first run: load the script and set up the items
        if (nodeCount == 0) {
            loadRecords();
            loadImages();
            
            transcript = loadScript();
            
            // initialize ppt image
            ppt.setMovieURL(codeBase,
                    fileName);
            // The slide movie's records and images are preloaded only when loadSpeed is at least
            // 640.
            if (loadSpeed >= 640) {
                ppt.loadRecords();
                ppt.loadImages();
            }
            
            // show transcript
            setMember(transcriptMember);
            setMemberText(transcript);
            // A 0 to 0 range only scrolls the transcript to the top.
            highlightText(0, 0);
            
            // lowercase text to speed up searching
            lowerTranscript = transcript.
                    toLowerCase();
            
            // init the tooltip sprite
            tooltipSprite = nextSprite;
            setSprite(nextSprite);
            setSpriteLocH(-1000); // offscreen
            setSpriteMember("_tooltip");
            
            // set starting frame numbers for all items
            for (int i = 0; i < nodeCount; i++) {
                ImpVideoPptNode item2 = nodes[i];
                // Only menu items have a label. Its ppt frame goes into frame and is also given to
                // the entries before it that have no frame yet, so each entry's stopFrame is the
                // next menu item's slide. A label that is not found gives 0, which the next found
                // frame then overwrites.
                if (item2.label != null) {
                    int frame =
                            ppt.getMovieLabelFrame(
                            item2.label);
                    item2.frame = frame;
                    if (frame == 0) {
                        println("Missing ppt slide " +
                                item2.label);
                    }
                    for (int i2 = i - 1; i2 >= 0 &&
                            nodes[i2].frame == 0; i2--) {
                        nodes[i2].frame = frame;
                    }
                }
            }
            
            // items after the last slide never stop
            for (int i = nodeCount - 1; i >= 0 &&
                    nodes[i].frame ==
                    0; i--) {
                nodes[i].frame = Integer.MAX_VALUE;
            }
            
            // Restore the viewed state on startup only.
            int selected = 0;
            String urlParam = resumeState;
            if (urlParam != null) {
                resumeState = null;
                
                int operations = urlParam.length();
                if (operations > nodeCount) {
                    operations = nodeCount;
                }
                
                for (int i = 0; i < operations; i++) {
                    char c = urlParam.charAt(i);
                    if (c == 'U') {
                        selected = i;
                    } else if (c == 'D') {
                        selected = i;
                        current = i;
                        markViewed();
                    } else if (c == 'd') {
                        current = i;
                        markViewed();
                    }
                }
            }
            goTo(selected);
        }
        
        // Ends when stop sets thread to null or replaces it.
        while (Thread.currentThread() == thread) {
            if (keyCount != 0) {
                for (int i = 0; i < keyCount;
                        i++) {
                    int key =
                            keyBuffer[i];
                    // Enter runs a search with the field's text; other keys go to setSpriteKey.
                    if (key == '\n' || key == '\r') {
                        handleButton(0, "search");
                    } else {
                        setSpriteKey(key);
                    }
                }
                keyCount = 0;
            }
            
            if (clickX > -1) {
                if (draggingVolume) {
                    setVolumePosition(clickX);
                } else if (eventTarget ==
                        ppt) {
                    String special = pptLinkAt(
                            clickX,
                            clickY);
                    if (special != null) {
                        followLink(special);
                    }
                } else {
                    setPick(clickX,
                            clickY);
                    int pick = getPick();
                    if (pick != 0) {
                        setSprite(pick);
                        int member =
                                getSpriteMemberNum();
                        setMember(member);
                        String hitText =
                                getMemberName();
                        if (hitText == null) {
                            String memberText =
                                    getMemberText();
                            if (memberText.length()
                                    != 0 &&
                                    member > menuTextMember) {
                                // click on a menu item
                                for (int i = 0; i < nodeCount; i++) {
                                    // Opens the first entry whose title matches the clicked text
                                    // and that canView allows, pausing and showing the seeking
                                    // status meanwhile.
                                    if (nodes[i].title == memberText
                                            && canView(i)) {
                                        showSeeking();
                                        pause();
                                        openItem(i, true);
                                        setDefaultCursor();
                                        break;
                                    }
                                }
                            }
                        } else if (hitText.equals(
                                "transcript")) {
                            if (showingSearch) {
                                clickSearchResult(clickX,
                                        clickY);
                            }
                        } else {
                            handleButton(pick,
                                    hitText);
                        }
                    }
                }
                clickX = -1;
            }
            
            // Scroll changes from the scrollbar or openItem are applied here on the player thread.
            if (scrollPos != requestedScrollPos) {
                scrollPos = requestedScrollPos;
                layoutMenu(scrollPos);
            }
            
            if (adjusted) {
                readScrollbars();
                autoupdate();
            }
            
            updateRollover();
            
            setSprite(videoSprite);
            // playing is false when the video has stopped or the user has paused.
            boolean playing = isSpritePlaying() && !paused;
            
            int time = getSpriteTime();
            updateStatus(time);
            
            if (playing) {
                // When video time reaches syncTarget, the slides step one frame and the value
                // step1 returns is added to syncTarget, e.g. 4000 puts the next step at 4000 ms. 0
                // means the slide movie ended. Reaching stopFrame sets the frame back to stopFrame
                // - 1 so the next item's slide does not appear.
                if (time >= syncTarget && time > 0 &&
                        !syncDone) {
                    // advance the ppt to the next sync frame
                    ppt.setAutoUpdate(false);
                    final int nextSync =
                            ppt.step1();
                    if (nextSync == 0) {
                        // end of movie
                        syncDone = true;
                    } else {
                        syncTarget += nextSync;
                        if (ppt.getMovieFrame() >= stopFrame) {
                            syncDone = true;
                            ppt.setMovieFrame(
                                    stopFrame - 1);
                        }
                    }
                    ppt.setAutoUpdate(true);
                } else if (time > stopTime) {
                    markViewed();
                    openNext();
                }
            } else if (!paused) { // video finished
                markViewed();
                openNext();
            }
            
            ppt.keepAlive();
            ppt.wait(41);
        }
        
        // Stops the video, then clears running so stop() can return.
        setSprite(videoSprite);
        setSpritePlaying(false);
        running = false;
    }
    
    // Searches the transcript and shows the matching items,
    // with the matches in uppercase.
    private final void search(String s) {
        // Each match adds the whole text of the item holding it, a dashed line, and the match in
        // uppercase; the next search starts at the end of that item, so each item appears at most
        // once. Playback is paused.
        if (s.length() == 0) {
            return;
        }
        pause();
        
        searchResultCount = 0;
        String match = s.toLowerCase();
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int start;
        while ((start = lowerTranscript.indexOf(match,
                from)) != -1) {
            // find the item after the match
            int item;
            // item becomes the first node starting after the match, so the match belongs to item -
            // 1.
            for (item = 0; item < nodeCount; item++) {
                if (start < nodes[item].textPos) {
                    break;
                }
            }
            // In one-way mode the search stops at the first match in an unviewed item and says so.
            if (oneWay && item > 0 &&
                    !nodes[item - 1].viewed) {
                sb.append("Ignored matches in unviewed sections");
                break;
            }
            
            // end of the matching item's text
            int end;
            if (item == nodeCount) {
                end = transcript.length();
            } else {
                end = nodes[item].textPos;
            }
            // Item text ends with the blank line loadScript adds before each tag, so one of the
            // two newlines is dropped.
            if (transcript.charAt(end - 2) ==
                    '\n') {
                end--;
            }
            int startChar = nodes[item - 1].textPos;
            int oldLength = sb.length();
            sb.append(transcript.substring(startChar,
                    end));
            if (transcript.charAt(end - 1) !=
                    '\n') {
                sb.append('\n');
            }
            sb.append("--------------------\n");
            
            // remember where this result ends and its item
            addSearchResult(item - 1, sb.length());
            // Maps the transcript position into the result text, e.g. a match at 120 in an item
            // starting at 100, with 50 characters already in sb, lands at 70.
            for (int i = match.length() - 1; i >= 0; i--) {
                sb.setCharAt(start + i - startChar + oldLength,
                        Character.toUpperCase(match.charAt(i)));
            }
            from = end;
        }
        if (sb.length() == 0) {
            sb.append("No matches found");
        }
        
        showingSearch = true;
        setMember(transcriptMember);
        setMemberTextColor(searchResultColor);
        setMemberText(sb.toString());
    }
    
    private final void addSearchResult(int item, int end) {
        // Results are stored as pairs (end position, item); the array grows by 10 ints when full.
        if (searchResultCount == searchResults.length) {
            int[] dst = new int[searchResultCount + 10];
            System.arraycopy(searchResults, 0, dst,
                    0, searchResultCount);
            searchResults = dst;
        }
        searchResults[searchResultCount++] = end;
        searchResults[searchResultCount++] = item;
    }
    
    // Shows the full transcript again after a search.
    private final void clearSearch() {
        // Also puts back the transcript color and the highlight of the current item.
        if (showingSearch) {
            showingSearch = false;
            setMember(transcriptMember);
            setMemberTextColor(transcriptColor);
            setMemberText(transcript);
            highlightItem();
        }
    }
    
    // Opens the item of the search result that was clicked,
    // or shows the transcript again if none was hit.
    private final void clickSearchResult(int x, int y) {
        // Results are in order, so the first end position past the clicked text position is the
        // result hit, e.g. ends 200 and 450 and position 300 open the second result's item. A
        // position of 0 or less shows the transcript again.
        setSprite(transcriptSprite);
        int cstart =
                getSpriteTextPos(clickX,
                clickY);
        if (cstart > 0) {
            for (int i = 0; i < searchResultCount; i += 2) {
                if (cstart < searchResults[i]) {
                    showSeeking();
                    goTo(searchResults[i + 1]);
                    setDefaultCursor();
                    return;
                }
            }
        }
        clearSearch();
    }
    
    // sets the current speed and shows it
    final void setSpeed(String param) {
        // speed keeps the plain value while the label shows numeric speeds with "K", e.g. "64" as
        // "64K"; param must not be empty.
        speed = param;
        setMemberName("_speed");
        char c = param.charAt(0);
        if (c >= '0' && c <= '9') {
            param += "K";
        }
        setMemberText(param);
    }
    
    // highlights the current item in the transcript
    final void highlightItem() {
        // Highlights from the current entry's textPos to the start of the next entry of any type,
        // or to the end for the last entry.
        int maxpos;
        int next = current + 1;
        if (next == nodeCount) {
            maxpos = Integer.MAX_VALUE;
        } else {
            // start of the next item
            maxpos = nodes[next].textPos;
        }
        highlightText(nodes[current].textPos,
                maxpos);
    }
    
    final void highlightText(int min, int max) {
        setAutoUpdate(false);
        
        // always scroll to cursor position
        setSprite(transcriptSprite);
        setSpriteTextPos(min);
        
        // Always scrolls to min, but highlights only when min < max, so highlightText(0, 0) just
        // scrolls to the top.
        if (min < max) {
            setMember(transcriptMember);
            setMemberTextColor(min,
                    max, transcriptHighlightColor);
        }
        
        setAutoUpdate(true);
    }
    
    private final void setVolumePosition(int inScreenX) {
        // don't allow volume position to go out of range
        if (inScreenX < volumeMinX) {
            inScreenX = volumeMinX;
        } else if (inScreenX > volumeMaxX) {
            inScreenX = volumeMaxX;
        }
        setSprite(volumeSprite);
        setSpriteLocH(inScreenX);
        int relativeX = inScreenX - volumeMinX;
        int volume = relativeX * 255 /
                (volumeMaxX - volumeMinX);
        setSprite(videoSprite);
        setSpriteVolume(volume);
    }
    
    // changes the speed and reopens the current item
    final void selectSpeed(String quality, String clickTab) {
        speed = quality;
        setSprite(speedSprite);
        setButton(clickTab);
        goTo(current);
    }
    
    public final void start() {
        // Without FILE, init returned early and nothing is started.
        if (fileName == null) {
            // FILE parameter is required
            return;
        }
        if (thread == null) {
            // The LMS state is read before the thread starts, so run's first pass can restore it.
            if (lms != null) {
                resumeState =
                        lms.start(this);
            }
            
            try {
                running = true;
                thread = new Thread(this);
                thread.start();
            } catch(Throwable ex) {}
        }
    }
    
    // shows play state and time
    private void updateStatus(int time) {
        setMember(statusMember);
        if (paused) {
            if (showingSearch) {
                setMemberText("click search result");
            } else {
                setMemberText("status: paused");
            }
        } else {
            setMemberText("status: playing");
        }
        
        // set time of current item
        int timePosition = time +
                nodes[current].startTime;
        setMember(timeMember);
        setMemberText(formatTime(timePosition));
    }
    
    // Marks the current item viewed and updates its section's color.
    private final void markViewed() {
        if (!nodes[current].viewed) {
            nodes[current].viewed = true;
            viewedCount++;
        }
        
        // If the next entry is a timing entry of the same menu item, the color waits until the
        // last entry of that item is viewed.
        int last = current + 1;
        if (last != nodeCount &&
                nodes[last].type >= 2) {
            return;
        }
        
        int i;
        boolean allViewed = true;
        // Walks back to the menu item that owns these entries; the item gets doneColor and the
        // state is saved only when every entry between is viewed.
        for (i = last; --i >= 0;) {
            if (!nodes[i].viewed) {
                allViewed = false;
            }
            // stop at the menu item the timing entries belong to
            if (nodes[i].type < 2) {
                break;
            }
        }
        if (allViewed) {
            nodes[i].color = doneColor;	// viewed
            saveViewedState();
        } else {
            nodes[i].color = normalColor;	// unviewed
        }
        
        colorItem(i);
    }
    
    // formats milliseconds as m:ss, followed by the total time if known
    final String formatTime(int millis) {
        // Minutes do not wrap into hours, e.g. 3725000 ms gives "62:05".
        int sec = millis / 1000;
        timeBuffer.setLength(0);
        timeBuffer.append(sec / 60);
        timeBuffer.append(':');
        int r = sec % 60;
        if (r < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(r);
        if (totalTime != null) {
            timeBuffer.append(totalTime);
        }
        return timeBuffer.toString();
    }
    
    private final void goTo(int index) {
        // Entries that canView blocks in one-way mode are ignored; openItem skips this check.
        if (canView(index)) {
            openItem(index, true);
        }
    }
    
    // Opens an item: starts its video, highlights its menu item
    // and moves the ppt to its slide.
    private final void openItem(int index, boolean seek) {
        // seek true makes the video seek to the entry's time and moves the menu highlight to the
        // owning item; false, used by openNext while playback simply continues, leaves a timing
        // entry's menu and slide untouched.
        current = index;
        ImpVideoPptNode item = nodes[current];
        if (item.video != null) {
            paused = false;
            openVideo(item.video, item.part,
                    item.videoTime, seek);
        } else {
            pause();
        }
        
        // find the menu item to highlight
        ImpVideoPptNode old = item;
        int oldItem = index;
        if (item.type < 2) {
            old = item;
        } else if (seek) {
            do {
                if (--oldItem < 0) {
                    break;
                }
                old = nodes[oldItem];
            } while (old.type >= 2);
        } else {
            old = null;
        }
        
        if (old != null) {
            // erase old highlight
            colorItem(highlightedItem);
            setItemColor(oldItem, highlightColor);
            highlightedItem = oldItem;
            
            // need to scroll?
            if (old.y < 0) {
                requestedScrollPos = menuPosition(oldItem);
            }
            
            // Slide sync starts again from the item's frame on the next loop pass.
            syncDone = false;
            syncTarget = 0;
            
            ppt.filmGoFrame(old.frame);
            ppt.redraw();
        }
        
        // set where this item stops
        index++;
        if (index == nodeCount) {
            stopFrame = Integer.MAX_VALUE;
            stopTime = Integer.MAX_VALUE;
        } else {
            stopFrame = nodes[index].frame;
            stopTime = nodes[index].videoTime;
            if (stopTime == 0) {
                stopTime = Integer.MAX_VALUE;
            }
        }
        
        highlightItem();
        
        // this item has a url
        if (item.url != null) {
            // A URL is resolved against codeBase and shown in its target, and playback pauses.
            try {
                URL x = new URL(codeBase, item.url);
                getAppletContext().showDocument(x, item.target);
            } catch(Exception ex) {
                println("Could not show url " + item.url);
            }
            pause();
        }
    }
    
    // Opens the next item, or the first one when looping.
    private final void openNext() {
        if (current < nodeCount - 1) {
            openItem(current + 1, false);
        } else if (loop) {
            openItem(0, true);
        } else {
            // At the end without looping, setting paused stops the loop from calling openNext
            // again.
            paused = true;
        }
    }
    
    public final void stop() {
        if (thread == null) {
            return;
        }
        
        // Clearing thread ends the run loop, and the yield loop waits until run has cleared
        // running.
        thread = null;
        if (lms != null) {
            lms.stop();
        }
        // wait for the player thread to finish
        while (running) {
            Thread.yield();
        }
    }
    
    // Opens the video for the given speed and part, seeks to the
    // target time when asked and starts playing.
    private final void openVideo(String s, int part, int target, boolean synchronize) {
        // The file name is basePath + "video/" + video + "-" + speed, plus "-NN" for parts, e.g.
        // "course/", "intro", speed "64", part 3 give "course/video/intro-64-03".
        String mfile = basePath + "video/" + s + "-" + speed;
        if (part != 0) {
            String suffix = "-";
            if (part < 10) {
                suffix = suffix + "0";
            }
            mfile = mfile + suffix + part;
        }
        
        if (!mfile.equals(currentVideo)) {
            currentVideo = mfile;
            setMember(videoMember);
            setMemberFileName(mfile);
            
            // apply the VOLUME parameter once
            if (initialVolume != 255) {
                // Maps 0-255 back to a slider position, e.g. 128 gives volumeMinX + 128 * 42 / 255
                // = volumeMinX + 21.
                setVolumePosition(volumeMinX + initialVolume * (volumeMaxX - volumeMinX) / 255);
                initialVolume = 255;
            }
        }
        
        setSprite(videoSprite);
        if (synchronize) {
            int diff = getSpriteTime() - target;
            if (diff < 0) {
                diff = -diff;
            }
            // Seeks only when the video is more than 250 ms away from the target, which avoids a
            // seek when playback is already there.
            if (diff > 250) {
                showSeeking();
                setSpriteTime(target);
                setDefaultCursor();
            }
        }
        
        setSpritePlaying(true);
        clearSearch();
    }
    
    private final void println(String s) {
        System.out.println(s);
    }
}//end ImpVideoPpt
