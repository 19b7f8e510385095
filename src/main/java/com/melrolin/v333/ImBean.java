package com.melrolin.v333;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;

/**
 * Bean front end to ImPlayer. The fields hold the current member, sprite and pick location, and
 * the getters and setters act on those rather than taking them as arguments.
 */
public class ImBean extends ImPlayer {
    //
    // SCALAR DATA
    //
    /** whether changes repaint the movie at once */
    private boolean  autoUpdate = true;
    /** the URL of the movie */
    private String   movieUrl = "file:///c:/";
    /** the label last jumped to */
    private String   movieLabel = "";
    /** the current Cast Member index */
    private int      member = 1;
    /** the location used by getPick() */
	private int      pickX;
	private int      pickY;
    /** the current Sprite channel */
 	private int      sprite = 1;

    //
    // Class IMBEAN
    //
	public final void autoupdate() 
	{ 
		// Only repaints while autoUpdate is on. Every setter that changes visible state goes
		// through here, so turning autoUpdate off batches changes until fullUpdate or re-enabling.
		if (autoUpdate)
			 redraw(); 
	}
    /**
     * Force an update of the entire movie.
     */
    public final void fullUpdate()			{ fullRedraw(); }
    public final Rectangle getBounds()		{ return bounds(); }
	/**
     * Return the flag denoting the Java VM version.
     */
    public final int getJavaVersion()              { return vmVersion; }
    /**
     * Get the current cast member number.
     *
     * @see #setMember
     */
    public final int getMember()                { return member; }
    /**
     * Get the name of the external file associated with the current Cast Member.
     * Returns an empty String ("") if none.
     *
     * @see #setMemberFileName
     */
    public final String getMemberFileName()	{
        // Cast Member numbers are looked up 7 places on, so member 1 uses index 8. Every member
        // accessor here uses the same offset.
        ImList memInfo = memberList(member+7);
        if (memInfo != null)
            return (String)memInfo.get(1);
        return "";
    }
	/**
     * Get the height of the current Cast Member.
     *
     * @see #getMember
     * @see #setMember
     */
    public final int getMemberHeight()		{ return memberHeight(member+7); }
    /**
     * Get the name of the current Cast Member, or "" if none.
     *
     * @see #setMemberName  Sets the current Cast Member by name.
     */
    public final String getMemberName()     {
        ImList memInfo = memberList(member+7);
        if (memInfo != null)
             return (String)memInfo.get(5);
        return "";
    }
	/**
     * Get the text of the current Cast Member, or "" if none.
     *
     * @see #setMemberText  Sets the text of the current Cast Member.
     */
    public final String getMemberText() {
        String s = memberText(member+7);
        return s == null ? "" : s;
    }
    /**
     * Get the text color of the current Cast Member as an RGB value,
     * or 0 if it has none.
     *
     * @see #setMemberTextColor
     */
    public final int getMemberTextColor() {
        ImList memInfo = memberInfo();
        // A member with no text info gives 0. An opaque colour such as black gives 0xFF000000 from
        // getRGB, so the two can be told apart.
        return (memInfo == null) ? 0x00000000 : ((Color)memInfo.get(3)).getRGB();
    }
    /**
     * Get the text font of the current Cast Member, or null if it has none.
     *
     * @see #setMemberTextFont
     */
    public final ImFont getMemberTextFont() {
        ImList memInfo = memberInfo();
    	return (memInfo == null) ? null : (ImFont)memInfo.get(2);
    }
    /**
     * Returns the member's info list only when slot 15 holds an ImList with at least 5 entries
     * whose type (slot 1) is 2. Any other case gives null, which the text colour and font accessors
     * treat as "no text".
     */
    private ImList memberInfo()             {
        int index = member+7;
        ImList memInfo = memberList(index);
        if (memInfo == null)
             return null;

        // Cast Member; load its info when not present yet
        Object info = memInfo.get(15);
        if (info == null) {
             // memberText(index) is called for its side effect of filling slot 15, and then the
             // slot is read again.
             memberText(index);
             info = memInfo.get(15);
        }

        // Movie Member Info
        if (info == null || !(info instanceof ImList))
             return null;
        ImList list = (ImList)info;
        if (list.size < 5)
             return null;

        // Verify the member type
        if (list.getInt(1) != 2)
             return null;
        return list;
    }
    /**
     * Get the width of the current Cast Member.
     *
     * @see #getMember
     * @see #setMember
     */
    public final int getMemberWidth()		{ return memberWidth(member+7); }
    /**
     * Get the File URL of the movie.
     *
     * @see #setMovie
     */
    public final String getMovie()          { return movieUrl; }
    /**
     * Get the current frame number of the movie.
     *
     * @see #setMovieFrame
     */
    public final int getMovieFrame()        { return filmFrameGet(); }
    /**
     * Get the current label to use in jumping to a Marker.
     *
     * @see #setMovieLabel
     */
    public final String getMovieLabel()     { return movieLabel; }
    /**
     * Get the frame number associated with the given label.
     *
     * @see #setMovieLabel
     */
    public final int getMovieLabelFrame(String s)   { return labelFrame(s); }
    /**
     * Get the movie version.
     */
    public final int getMovieVersion()      { return movieVersion; }
    /**
     * Get the pick result at the location set by setPick,
     * or 0 if none exists.
     *
     * @see #setPick
     */
    public final int getPick()              {
        int pick = spriteAt(pickX, pickY, 0);
        // A result of -1 is reported as 0, so callers never see a negative pick.
        return (pick == -1) ? 0 : pick;
    }
    /**
     * Get the current Sprite channel number in the movie.
     *
     * @see #setSprite
     */
    public final int getSprite()		{ return sprite; }
    /**
     * Get the button name of the current Sprite or of the sprites chained to it,
     * or <i>null</i> if none.
     *
     * @see #setSprite
     */
    public final String getSpriteButton()	{
        // Walks from the current sprite along the channel in slot 40, returning the first
        // non-null button name found.
        for (ImList sp = sprites[sprite]; sp != null; sp = sprites[sp.ints[40]]) {
    		String s = (String)sp.objects[31];
    		if (s != null) return s;
    	}
	return null;
    }
    /**
     * Get the horizontal movie coordinate of the current Sprite.
     *
     * @see #setSprite
     */
    public final int getSpriteLocH()	{ return spriteProp(sprite, 11); }
    /**
     * Get the vertical movie coordinate of the current Sprite.
     *
     * @see #setSprite
     */
    public final int getSpriteLocV()	{ return spriteProp(sprite, 12); }
    /**
     * Get the Cast Member number of the current Sprite.
     *
     * @see #getMember
     * @see #setMember
     * @see #setSprite
     */
    public final int getSpriteMemberNum()   { return spriteMember(sprite); }
    /**
     * Get the character position closest to the given (x,y) position
     * within the current Sprite.
     *
     * @see #setSpriteTextPos
     * @see #setSprite
     */
    public final int getSpriteTextPos(int x, int y)	{ return textPosAt(sprite, x, y); }
    /**
     * Get the playback time of the external file associated with the current Sprite,
     * or 0 if none.
     *
     * @see #setSpriteTime
     * @see #setSprite
     */
    public final int getSpriteTime()	{
        ImVi player = spritePlayer(sprite);
        return (player == null) ? 0 : player.time();
    }
    /**
     * Get the autoUpdate property setting.
     *
     * @see #setAutoUpdate
     */
    public final boolean isAutoUpdate()		{ return autoUpdate; }
    /**
     * Determine whether the movie is running.
     *
     * @see #setMovieRunning
     */
    public final boolean isMovieRunning()	{ return isFilmRunning(); }
    /**
     * Determine whether an external file associated with the current Sprite
     * is playing.
     *
     * @see #setSpritePlaying
     * @see #setSprite
     */
    public final boolean isSpritePlaying()	{
        ImVi player = spritePlayer(sprite);
        return (player == null) ? false : player.isPlaying();
    }
    public final void keepAlive() { super.keepAlive(); }
    /**
     * Externalizable.
     *
     * @param in Loading stream.
     */
    public final void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Must read in the same order writeExternal writes: dimension, then URL. The URL is only
        // stored; the movie is not opened here.
        m_dimension = (Dimension)in.readObject();
        movieUrl = (String)in.readObject();
    }
    /**
     * Turn the automatic repainting feature on or off.
     * Default is true. Turning it on repaints at once.
     *
     * @see #fullUpdate
     * @see #isAutoUpdate
     */
    public final void setAutoUpdate(boolean autoUpdate) {
        // Nothing happens when the value is unchanged. Only a switch from off to on repaints.
        if (autoUpdate != this.autoUpdate) {
             this.autoUpdate = autoUpdate;
             if (autoUpdate)	autoupdate();
        }
    }
    /**
     * Set the current cast member number.
     *
     * @see #getMember
     */
    public final void setMember(int member)	{ this.member = member; }
    /**
     * Copy the given Cast Member into the current Cast Member.
     * @param source The member number of the source Cast Member.
     */
public final void setMemberCopy(int source)   {
        // The destination is fetched with makeMemberList and the source with memberList, both
        // using the +7 offset. If either is missing the copy is skipped.
        ImList mdest = makeMemberList(member + 7);
        int srcIndex = source + 7;
        ImList msrc = memberList(srcIndex);
        if (mdest == null || msrc == null)  return;

        Object o = msrc.get(15);
        mdest.set(15, o);

        mdest.set(9, msrc.getInt(9));

        loadRecords();
        // The header size is taken after loadRecords(), and the chunk lands straight after it.
        int headersize = dataEnd[0];
        mdest.set(11, headersize);
        recOpen(srcIndex);
        int chunksize = recSize();
        mdest.set(7, chunksize);
        // grow the buffer when the chunk does not fit
        if (data[0].length - headersize < chunksize) {
            byte jbytes[] = new byte [data[0].length + (chunksize + 5000) ];
            System.arraycopy( data[0], 0, jbytes, 0, data[0].length );
            data[0] = jbytes;
        }
        // Source and destination are the same array. System.arraycopy handles the overlap.
        System.arraycopy(data[0], recStart, data[0], headersize, chunksize);

        // Moves the end mark past the copied chunk, and dataMark[0] is kept equal to it, before the
        // record is closed.
        dataEnd[0] = dataEnd[0] + chunksize;
        dataMark[0] = dataEnd[0];

        recClose();
    }
    /**
     * Set the name of the external file associated with the current Cast Member.
     *
     * @see #getMemberFileName                      Get the name of the external file associated with the current Cast Member.
     * @see #setMember
     */
public final void setMemberFileName(String fileName) {
        setFile(member, fileName);
        autoupdate();
    }
    /**
     * Make the Cast Member with the given name the current Cast Member.
     *
     * @see #getMemberName      Gets the name of the current Cast Member.
     * @see #setMember
     */
    public final void setMemberName(String memberName) { setMember(symbolSearch(4, memberName)); }

    /**
     * Modify the text in the current Cast Member.
     * Repaints when the text was changed.
     *
     * @see #getMemberText
     * @see #setMember
     * @see #setMemberTextColor
     */
    public final void setMemberText(String text) {
        if (setText(member, text))
             autoupdate();
    }
    /**
     * Set the text color for the whole text of the current Cast Member.
     *
     * @see #getMemberTextColor
     */
    public final void setMemberTextColor(int color) { setMemberTextColor(0, 134217727, color); }
    /**
     * Set the text color for the specified character positions
     * in the current Cast Member.
     *
     * @see #getMemberTextColor
     */
    public final void setMemberTextColor(int from, int to, int color) {
        setTextColor(member, from, to, color);
        autoupdate();
    }
    /**
     * Set the text font of the current Cast Member.
     *
     * @see #getMemberTextFont
     */
    public final void setMemberTextFont(ImFont font) {
        ImList memInfo = memberInfo();
        if (memInfo != null) {
             memInfo.set(2, font);
             dirty = true;
        }
        autoupdate();
    }
    /**
     * Stop the current movie and open the given one.
     * <br> If it starts with <i>file:</i> then it is used as it is,
     *	otherwise it is taken relative to the document base.
     *
     * @see #getMovie                   Get the File URL of the movie.
     */
    public final void setMovie(String movie)  {
        stop();
        // A null movie throws NullPointerException here, after stop() has already run.
        if ( movie.startsWith("file:") )
             setMovieURL(null, movie);
        else setMovieURL(getDocumentBase(), movie);
    }
    /**
     * Set the current frame number of the movie.
     * <br> The movie will be in the stopped state.
     *
     * @see #getMovieFrame      Get the current frame number of the movie.
     * @see #setMovieLabel      Go to the frame of a label.
     * @see #stop               Stop a movie.
     * @see #step1              Reset the time and step once.
     */
    public final void setMovieFrame(int frame) { stop();	filmGoFrame(frame); step1(); }
    /**
     * Go to the frame associated with the given label.
     * <br> The movie will be in the stopped state.
     *
     * @see #getMovieLabel      Get the current label to use in jumping to a Marker.
     * @see #setMovieFrame      Sets the frame number of the movie.
     * @see #stop               Stop a movie.
     */
    public final void setMovieLabel(String label)  { stop(); movieLabel = label;  setMovieFrame(labelFrame(label));  }
    /**
     * Start or stop the movie.
     *
     * @see #isMovieRunning     Determine whether the movie is running.
     * @see #setMovie
     */
    public final void setMovieRunning(boolean enable) {
        if ( enable )	super.start();
        else			stopIfRunning();
    }
    /**
     * Open the movie at the given URL, relative to the given base.
     *
     * @see #getMovie        Get the File URL of the movie.
     * @see #setMovie        Refers to the URL of the movie.
     */
    public final void setMovieURL(URL docBase, String url) {
        // Null-safe comparison. Opening the same URL again does nothing, not even stop().
        if (movieUrl == null ? url != null : !movieUrl.equals(url)) {
             if (movieUrl != null)
        	stop();
             movieUrl = url;
             if (movieUrl != null) {
                  // On failure an unchecked Error is thrown, with movieUrl already set to the new
                  // value.
                  if (!openMovie(docBase, movieUrl))
                       throw new Error("Cannot open: " + movieUrl);
                  step1();
				}
        }
    }
    /**
     * Set the location used by getPick.
     *
     * @see #getPick
     */
    public final void setPick(int x, int y) { pickX = x; pickY = y; }
    /**
     * Set the width and height.
     *
     * @see #getBounds         Get the Bounds of the component.
     */
    public final void setSize( int width, int height)	{ resizeStage( width, height); }
    /**
     * Set the current Sprite channel.
     *
     * @see #getSprite
     */
    public final void setSprite(int spriteChannel)	{ sprite = spriteChannel; }
    public final void setSpriteFocus(int focus)	{ setKeySprite(focus); }
    public final void setSpriteKey(int key)	{ typeKey(key); autoupdate();	}
    /**
     * Stops a running movie before moving the sprite, so the change is left in place rather than
     * played over.
     */
    public final void setSpriteLocH(int locH)   { stopIfRunning(); setSpriteProp(sprite, 11, locH); autoupdate();	}
    public final void setSpriteLocV(int locV)   { stopIfRunning(); setSpriteProp(sprite, 12, locV); autoupdate();	}
    public final void setSpriteMember(String memberName) { setSpriteMemberNum(symbolSearch(4, memberName)); }

	public final void setSpriteMemberNum(int memberNum)  { stopIfRunning(); setSpriteProp(sprite, 14, memberNum); autoupdate();	}
    /**
     * Start or stop an external file associated with the current Sprite.
     *
     * @see #isSpritePlaying
     * @see #setSprite
     */
	public final void setSpritePlaying(boolean play) {
        ImVi player = spritePlayer(sprite);
        // Starts or stops only when the playing state differs from the request. With no player it
        // does nothing.
        if (player != null && player.isPlaying() != play)
             if (play)	player.start();
             else		player.stop();
    }
    /**
     * Set the character position for the current Sprite.
     *
     * @see #getSpriteTextPos
     * @see #setSprite
     */
    public final void setSpriteTextPos(int textPos)   { scrollTo(sprite, textPos); autoupdate();	}
    public final void setSpriteTime(int time)      {
		ImVi player = spritePlayer(sprite);
        if (player != null)
			player.seek(time);
	}
    public final void setSpriteVolume(int volume)  {
		ImVi player = spritePlayer(sprite);
        if (player != null)
			player.setVolume(volume);
	}
    /**
     * Returns frameEntered after a successful nextFrame(), otherwise 0.
     */
    public final int step() { return nextFrame() ? frameEntered : 0; }
    /**
     * Reset the time and step once.
     *
     * @see #setMovieFrame       Sets the frame number of the movie.
     */
    public final int step1()	{ stepFrame(); redrawAll = true; lastTick = System.currentTimeMillis();  autoupdate();                         return frameTime;	}
    /**
     * Tests the field filmRunning, whereas isMovieRunning calls isFilmRunning().
     */
    private void stopIfRunning()	{ if ( filmRunning )		super.stop(); }
    //
    // WAIT
    //
    /**
     * Wait for the specified number of milliseconds,
     * carrying out ticks at the movie tempo while there is work pending.
     */
    public final void wait(int milliseconds) {
        // Loops only while ticks are counted down in ticksLeft or dirty is set. Otherwise the
        // whole time is passed to sleep at once below.
        while (milliseconds > 0 && (ticksLeft != 0 || dirty)) {
             // lastTick is advanced by one tempo, not reset to now, so ticks missed while behind
             // are caught up on later passes.
             if (System.currentTimeMillis() - lastTick >= m_filmtempoms) {
                  if (ticksLeft != 0)	ticksLeft--;
                  lastTick += m_filmtempoms;
                  redraw();
             }
             sleep(m_filmtempoms);
             // Time is used in whole tempo steps. With a tempo of 100 and 250 ms, three passes run
             // and milliseconds ends at -50, so nothing is left over.
             milliseconds -= m_filmtempoms;
        }
        if (milliseconds > 0)
             sleep(milliseconds);
    }
    //
    // WRITE
    //
    /**
     * Externalizable.
     *
     * @param out Saving stream.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        // Order must match readExternal: dimension first, then URL.
        out.writeObject(m_dimension);
        out.writeObject(movieUrl);
    }
}
