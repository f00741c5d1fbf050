/*
 * Keeps the golfer's club choice, aim direction, swing meter and swing animation for one shot, and
 * hands each shot to game.course. Slots in clubOrder map to ShotInfo entries in clubs. setClubData
 * fills those entries for a region and sorts the slots by selectBound against the distance from
 * the ball's rest position to the aim point. selectClub picks an animation mode for the chosen
 * club id, and loadAnimation builds the sprite path from the save slot and that mode, may recolor
 * it with a palette from buildPalette, and registers this object as the sprite's SequenceListener.
 * onShort and onString then launch, putt or advance the state by state and subState, while the
 * swing copies the meter's percent into swingTimer, which locks aim and club changes until reset
 * clears it.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class IronConfig implements SoundPaths, SequenceListener {
    boolean swinging;
    /**
     * Indexed by club id, not by slot. setClubData writes entries 0 to 13, so the array needs at
     * least 14 entries.
     */
    ShotInfo[] clubs;
    /**
     * clubIndex only spans 0..12 through moveClub. Entry 13 is reachable only through selectClub,
     * and it falls back to 12 unless the ball's lie is 3.
     */
    int clubIndex;// index into clubOrder
    /**
     * Maps a slot (clubIndex) to a club id in clubs. setClubData reorders it so the slot with the
     * largest selectBound comes first.
     */
    public short[] clubOrder;
    public ShotController game;
    /**
     * Holds the mode last given to loadAnimation: 1 for ids 0-2, 2 for ids 3-12, 3 and 4 for the
     * putt set, 5 and 6 for the sink and miss sets. onString puts it back to 0 after handling 5 or
     * 6.
     */
    public byte subState;
    /**
     * 0 idle, 1 swing, 2 fore_hold after the swing, 3 held, 4 released. setState writes it only
     * while a sprite is loaded.
     */
    public byte state;
    public boolean held;
    /**
     * Shot power. It is set from percent when the swing starts, or from game.digitBuffer when that
     * is positive. While it is nonzero, adjustAngle and moveClub do nothing.
     */
    public int swingTimer;
    public int holdTimer;
    public SpriteHolder anim;
    /**
     * Drawn at tempPos. It is created from anim and dropped whenever anim is replaced.
     */
    public unnamed.Anchor sprite;
    public String currentAnim; // name of the loaded animation set
    /**
     * Aim direction pair: x from the sine and y from the cosine of angle, rebuilt whenever angle
     * changes.
     */
    public final Point position;
    /**
     * Screen point used by draw, copied in by updatePosition.
     */
    private Point tempPos;
    long elapsed;
    /**
     * Aim angle in FixedMath's toFixed2 units.
     */
    int angle;
    // Swing meter: while the key is held (state 3) chargeTime builds, and ShotController.update
    // turns it into percent of a difficulty limit and shows it as the golfer's backswing pose; the
    // swing (state 1) takes percent as the shot power.
    public int percent;
    public int chargeTime;
    public boolean maxed;
    public boolean randomizeNext;
    boolean meterVisible;
    boolean active;
    boolean selected;
    boolean highlighted;

    public IronConfig(ShotController w) {
        currentAnim = null;
        tempPos = new Point();
        new Vector3();
        clubOrder = new short[14];
        position = new Point();
        game = w;
        holdTimer = 0;
        clubIndex = 0;
        subState = 0;
        currentAnim = null;
        // The direction is derived from the starting angle at once, so position is usable before
        // any setAngle call.
        angle = (short) FixedMath.toFixed2(90);
        position.y = FixedMath.cosineDegrees(angle);
        position.x = FixedMath.sineDegrees(angle);
        swinging = false;
    }

    /**
     * Acts only in state 1, the swing. subState selects launch for modes 1 and 2, shoot for mode 3
     * and kickToward for mode 4, each on a single event code.
     */
    public final void onShort(short keyCode) {
        // A positive digitBuffer replaces the meter-derived power before any branch reads
        // swingTimer, whatever the state.
        if (game.digitBuffer > 0) {
            swingTimer = game.digitBuffer;
        }
        final ShotInfo clubInfo = currentClub();
        switch (state) {
            case 1: // '\001'
                switch (subState) {
                    case 1: // '\001'
                        if (keyCode == 8) {
                            // Mode 1 launches first and then dispatches key 9; mode 2 below
                            // dispatches first and then launches.
                            game.course.launch(clubInfo, position, getClubDistance(), swingTimer);
                            if (swingTimer >= 100) {
                                game.hudRenderer.dispatchKey((byte) 9);
                            } else {
                                game.hudRenderer.dispatchKey((byte) 9);
                            }
                        }
                        break;

                    case 2: // '\002'
                        switch (keyCode) {
                            case 8: // '\b'
                                // Only club ids 3 to 12 dispatch key 9 here. Any other id launches
                                // without it.
                                switch (getClubIndex()) {
                                    case 3: // '\003'
                                    case 4: // '\004'
                                    case 5: // '\005'
                                    case 6: // '\006'
                                    case 7: // '\007'
                                    case 8: // '\b'
                                        game.hudRenderer.dispatchKey((byte) 9);
                                        break;

                                    case 9: // '\t'
                                    case 10: // '\n'
                                    case 11: // '\013'
                                    case 12: // '\f'
                                        game.hudRenderer.dispatchKey((byte) 9);
                                        break;

                                    default:
                                        break;
                                }
                                game.course.launch(clubInfo, position, getClubDistance(), swingTimer);
                                break;
                        }
                        break;

                    case 3: // '\003'
                        if (keyCode == 4) {
                            // The putt adds 20 to the power; for example, a swingTimer of 50
                            // shoots with 70 toward distanceToPin.
                            game.course.shoot(swingTimer + 20, game.distanceToPin, false);
                            game.hudRenderer.dispatchKey((byte) 3);
                        }
                        break;

                    case 4: // '\004'
                        if (keyCode == 4) {
                            // Unlike shoot, this call takes no power, so swingTimer has no effect
                            // on it.
                            game.course.kickToward();
                            game.hudRenderer.dispatchKey((byte) 3);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * In state 0, finishes the sink (5) and miss (6) modes by handing a mode to game. In state 1,
     * it moves the finished swing into the fore_hold pose.
     */
    public final void onString(String n) {
        switch (state) {
            case 0: // '\0'
                switch (subState) {
                    case 5: // '\005'
                        // subState 5 applies a queued action only once infoVisible is set.
                        // Otherwise it waits for a later event.
                        if (game.infoVisible) {
                            game.setMode(game.aimDirection);
                            game.aimDirection = 0;
                            game.infoVisible = false;
                            subState = 0;
                        }
                        break;

                    case 6: // '\006'
                        // The action chosen depends on the gimme option on, aimHeight below 256, no
                        // infoVisible flag and phase not 1. Anything else falls back to action 4.
                        // Both paths mark the ball as not at rest.
                        if (game.phase != 1 && game.aimHeight < 256 &&
                                game.player.saveSlots.effectsVolume == 1 && !game.infoVisible) {
                            game.setMode((byte) 10);
                            game.dirty = false;
                            subState = 0;
                        } else {
                            game.setMode((byte) 4);
                            game.dirty = false;
                            subState = 0;
                        }
                        break;
                }
                break;

            // While the key is held, this event changes nothing.
            case 3: // '\003'
                break;

            case 1: // '\001'
                // elapsed restarts with the hold pose. State 2 gets no further handling in this
                // method.
                setState((byte) 2);
                elapsed = 0L;
                break;
        }
    }

    /**
     * Maps held to state 3 and released to state 4, neither of which loads a label in setState.
     * During the swing (state 1) the whole call is ignored, held included.
     */
    public final void setHeld(boolean held) {
        if (state == 1) {
            return;
        }
        this.held = held;
        if (held) {
            setState((byte) 3);
        } else {
            setState((byte) 4);
        }
    }

    public final void draw(Graphics g) {
        if (sprite != null) {
            sprite.paint(g, tempPos.x, tempPos.y);
        }
    }

    /**
     * Turns the aim by delta in angle units and refreshes the prediction through updateShot. It is
     * ignored once a shot power is set in swingTimer.
     */
    public final void adjustAngle(int delta, boolean locked) {
        if (swingTimer != 0) {
            return;
        }
        angle = angle + delta;
        position.y = FixedMath.cosineDegrees(angle);
        position.x = FixedMath.sineDegrees(angle);
        updateShot(false);
    }

    /**
     * Unlike adjustAngle, this is not blocked by swingTimer. skipDist true sets the angle without
     * calling predictPoint.
     */
    public final void setAngle(int a, boolean skipDist) {
        angle = a;
        position.y = FixedMath.cosineDegrees(angle);
        position.x = FixedMath.sineDegrees(angle);
        updateShot(skipDist);
    }

    public final void updateShot(boolean skipDist) {
        if (skipDist) {
            return;
        }
        // Prediction uses game.ballSpinRate, not swingTimer.
        ShotInfo clubInfo = clubs[getClubIndex()];
        game.course.predictPoint(clubInfo, position, getClubDistance(), game.ballSpinRate);
    }

    /**
     * The club's margin, passed as the distance to launch and predictPoint. setClubData sets it to
     * toFixed2(20 + 4 × id) for ids 0-12, for example toFixed2(40) for id 5, and to toFixed2(5)
     * for id 13.
     */
    private int getClubDistance() {
        return clubs[getClubIndex()].margin;
    }

    public final ShotInfo currentClub() {
        return clubs[getClubIndex()];
    }

    /**
     * Returns the club id held in the current slot, which then indexes clubs.
     */
    public final int getClubIndex() {
        return clubOrder[clubIndex];
    }

    /**
     * Steps the slot by delta and wraps to the far end instead of taking a remainder. From slot
     * 12, +1 gives 13 ≥ 13 and selects slot 0; from slot 11, +3 also selects slot 0; from slot 0,
     * −1 selects slot 12.
     */
    public final void moveClub(int delta) {
        if (swingTimer != 0) {
            return;
        }
        if (delta > 0) {
            if (clubIndex + delta >= 13) {
                selectClub(0);
            } else {
                selectClub((byte) (clubIndex + delta));
            }
        } else if (clubIndex + delta < 0) {
            selectClub(12);
        } else {
            selectClub((byte) (clubIndex + delta));
        }
        // A new club brings a different ShotInfo and margin, so the prediction is refreshed.
        updateShot(false);
    }

    /**
     * The switch uses the club id from clubOrder, not the slot index. Ids 0-2 use mode 1, 3-12 use
     * mode 2, and 13 uses putt mode 3 only on lie 3.
     */
    public final void selectClub(int index) {
        game.setState((byte) 0);
        // The index is stored as given, so it must be a valid slot of clubOrder, 0 to 13.
        clubIndex = index;
        // Ids outside 0-13 change clubIndex but leave subState and the animation as they were.
        switch (getClubIndex()) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                loadAnimation((byte) 1);
                return;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                loadAnimation((byte) 2);
                return;

            case 13: // '\r'
                if (game.course.lie != 3) {
                    // The fallback selects slot 12 with whatever id clubOrder holds there, not the
                    // slot that holds id 12.
                    selectClub(12);
                    return;
                } else {
                    loadAnimation((byte) 3);
                    return;
                }
        }
    }

    /**
     * Records mode in subState, then loads the sprite set for the current save slot and mode. The
     * path is appendIronName's text for that slot, a '/', and the set name; for example, slot 2
     * with mode 3 gives ld_putt after the slash.
     */
    public final void loadAnimation(byte mode) {
        subState = mode;
        StringBuffer sb = new StringBuffer();
        String animBase = null;
        switch (game.player.saveSlots.currentSlot) {
            case 0: // '\0'
                switch (mode) {
                    case 1: // '\001'
                    case 2: // '\002'
                        animBase = "tw_iron";
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        animBase = "tw_putt";
                        break;

                    case 5: // '\005'
                        animBase = "tw_sink";
                        break;

                    case 6: // '\006'
                        animBase = "tw_miss";
                        break;
                }
                break;

            case 1: // '\001'
                switch (mode) {
                    case 1: // '\001'
                    case 2: // '\002'
                        animBase = "vs_iron";
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        animBase = "vs_putt";
                        break;

                    case 5: // '\005'
                        animBase = "vs_sink";
                        break;

                    case 6: // '\006'
                        animBase = "vs_miss";
                        break;
                }
                break;

            case 2: // '\002'
                switch (mode) {
                    case 1: // '\001'
                    case 2: // '\002'
                        animBase = "ld_iron";
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        animBase = "ld_putt";
                        break;

                    case 5: // '\005'
                        animBase = "ld_sink";
                        break;

                    case 6: // '\006'
                        animBase = "ld_miss";
                        break;
                }
                break;

            case 3: // '\003'
                switch (mode) {
                    case 1: // '\001'
                    case 2: // '\002'
                        animBase = "rg_iron";
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        animBase = "rg_putt";
                        break;

                    case 5: // '\005'
                        animBase = "rg_sink";
                        break;

                    case 6: // '\006'
                        animBase = "rg_miss";
                        break;
                }
                break;

            case 4: // '\004'
                switch (mode) {
                    case 1: // '\001'
                    case 2: // '\002'
                        animBase = "pc_iron";
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        animBase = "pc_putt";
                        break;

                    case 5: // '\005'
                        animBase = "pc_sink";
                        break;

                    case 6: // '\006'
                        animBase = "pc_miss";
                        break;
                }
                break;

            case 5: // '\005'
                // Slot 5 picks between two sets by towerCount, read through Mobile.getInstance()
                // rather than game.player.
                if (Mobile.getInstance().saveSlots.towerCount == 0) {
                    switch (mode) {
                        case 1: // '\001'
                        case 2: // '\002'
                            animBase = "m_iron";
                            break;

                        case 3: // '\003'
                        case 4: // '\004'
                            animBase = "m_putt";
                            break;

                        case 5: // '\005'
                            animBase = "m_sink";
                            break;

                        case 6: // '\006'
                            animBase = "m_miss";
                            break;
                    }
                } else {
                    switch (mode) {
                        case 1: // '\001'
                        case 2: // '\002'
                            animBase = "f_iron";
                            break;

                        case 3: // '\003'
                        case 4: // '\004'
                            animBase = "f_putt";
                            break;

                        case 5: // '\005'
                            animBase = "f_sink";
                            break;

                        case 6: // '\006'
                            animBase = "f_miss";
                            break;
                    }
                }
                break;
        }
        game.player.saveSlots.appendIronName(game.player.saveSlots.currentSlot, sb, false);
        sb.append('/').append(animBase);
        // The equals call needs animBase set, so only slots 0-5 with modes 1-6 get past it. A
        // matching name skips the reload, and only the name is compared: a change in palette
        // fields or in appendIronName's text alone does not reload. subState was already updated,
        // so switching between modes 1 and 2, which share the iron set, changes only subState.
        if (animBase.equals(currentAnim)) {
            return;
        }
        currentAnim = animBase;
        // The old holder is released and both references are dropped before the new one loads, so
        // one set is held at a time. The System.gc call afterwards requests collection of the old
        // data.
        if (anim != null) {
            if (sprite != null) {
                sprite = null;
            }
            anim.release();
            anim = null;
        }
        byte[] pal = null;
        // Only slot 5 is recolored; other slots pass a null palette to SpriteHolder. The save's
        // towerCount serves as the palette row and six other counts as the choices.
        if (game.player.saveSlots.currentSlot == 5) {
            GameSave s = game.player.saveSlots;
            pal = buildPalette(s.towerCount, s.goldBonus, s.repairCount, s.upgradeCount, s.streakCount, s.comboCount, s.chainCount);
        }
        if (anim == null) {
            anim = new SpriteHolder(sb.toString(), pal);
            System.gc();
        }
        if (sprite == null) {
            // The new sprite starts on label 0 and gets this object as its listener. resetIdle
            // then puts it in state 0, so loading a set always returns to idle.
            sprite = anim.createLabel("0");
            if (sprite != null) {
                sprite.addListener(this);
                sprite.reset();
                resetIdle();
                elapsed = 0L;
            }
        }
    }

    public final void updatePosition(Point pos) {
        if (anim == null) {
            return;
        }
        tempPos.x = pos.x;
        tempPos.y = pos.y;
    }

    /**
     * Returns before recording state when no sprite is loaded, so state keeps its old value in
     * that case. Only 0, 1 and 2 load a label; 3 and 4 are recorded without one.
     */
    public final void setState(byte state) {
        if (sprite == null) {
            return;
        }
        switch (state) {
            case 0: // '\0'
                sprite.load("0");
                break;

            // Starting the swing fixes the power. With percent 75, swingTimer becomes 75, and
            // moveClub and adjustAngle stop working until reset sets it back to 0.
            case 1: // '\001'
                sprite.load("fore");
                // The swing takes the meter's percent as its power.
                swingTimer = percent;
                break;

            case 2: // '\002'
                sprite.load("fore_hold");
                break;
        }
        this.state = state;
    }

    /**
     * Clears the power first so aim and club can change again. It then goes through setHeld(true),
     * which sets state 3 unless swinging, and ends in state 0. From state 1, held is left
     * unchanged.
     */
    public final void reset() {
        swingTimer = 0;
        setHeld(true);
        setState((byte) 0);
        elapsed = 0L;
    }

    public final void resetMeter() {
        chargeTime = 0;
        percent = 0;
        maxed = false;
    }

    public final void startMeter() {
        resetMeter();
        meterVisible = true;
    }

    public final void showMeter(boolean visible) {
        meterVisible = visible;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    // The select key (5, 7, 9) held in the aim or putting view charges the meter from 0.
    public final void select(boolean selected) {
        this.selected = selected;
        // During the swing the meter keeps its value, since percent has already gone into
        // swingTimer and setHeld ignores the call.
        if (selected && state != 1) {
            resetMeter();
        }
        setHeld(selected);
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void resetIdle() {
        // Returns the sprite to label 0 and state 0. loadAnimation calls it after creating a new
        // sprite.
        setState((byte) 0);
        if (sprite != null) {
            sprite.load("0");
        }
    }

    // assembles a 768-byte palette from the rows stored in /pal.bin
    public static byte[] buildPalette(byte row, byte c1, byte c2, byte c3, byte c4, byte c5, byte c6) {
        try {
            byte[] dst = new byte[768];
            byte[] pal = unnamed.Storage.loadFromPath("/pal.bin");
            // Each row spans 25 entries of the file's palette list (row * 24 + row); for example,
            // row 2 starts at 50.
            int offset = row * 24;
            offset += row;
            byte[] primary = unnamed.ImageFrame.extractPalette(pal, offset);
            // From the row start, the groups sit at +1 (c2), +7 (c3), +13 (c1), +16 (c4), +19 (c5)
            // and +22 (c6). That leaves c2 and c3 six choices and the others three before the next
            // group begins; for example, row 1 with c2 = 2 reads entry 28.
            byte[] skin = unnamed.ImageFrame.extractPalette(pal, (++offset) + c2);
            byte[] hair = unnamed.ImageFrame.extractPalette(pal, (offset += 6) + c3);
            byte[] shoes = unnamed.ImageFrame.extractPalette(pal, (offset += 6) + c1);
            byte[] accent = unnamed.ImageFrame.extractPalette(pal, (offset += 3) + c4);
            byte[] trim = unnamed.ImageFrame.extractPalette(pal, (offset += 3) + c5);
            byte[] belt = unnamed.ImageFrame.extractPalette(pal, (offset += 3) + c6);
            // Each source palette supplies only its own byte band, at the same position in dst:
            // four bands of 96 bytes from 0 to 383, then three of 48 up to 527. Bytes 528 to 767
            // stay zero.
            System.arraycopy(skin, 0, dst, 0, 96);
            System.arraycopy(hair, 96, dst, 96, 96);
            System.arraycopy(shoes, 192, dst, 192, 96);
            System.arraycopy(primary, 288, dst, 288, 96);
            System.arraycopy(belt, 384, dst, 384, 48);
            System.arraycopy(trim, 432, dst, 432, 48);
            System.arraycopy(accent, 480, dst, 480, 48);
            return dst;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the ShotInfo of every club id for a region, then reorders clubOrder by each club's
     * selectBound at the current distance.
     */
    public final void setClubData(byte region) {
        // Regions 5, 6 and 10 share one table for ids 0-9, region 4 uses another, and any other
        // region uses the default. Region 4 and the default differ only in ids 0-2.
        switch (region) {
            case 5: // '\005'
            case 6: // '\006'
            case 10: // '\n'
                clubs[0].bottom = 76;
                clubs[0].width = 54;
                clubs[0].right = 201;
                clubs[0].top = 146;
                clubs[1].bottom = 75;
                clubs[1].width = 53;
                clubs[1].right = 182;
                clubs[1].top = 131;
                clubs[2].bottom = 53;
                clubs[2].width = 43;
                clubs[2].right = 153;
                clubs[2].top = 117;
                clubs[3].bottom = 431;
                clubs[3].width = 59;
                clubs[3].right = 975;
                clubs[3].top = 137;
                clubs[4].bottom = 388;
                clubs[4].width = 51;
                clubs[4].right = 926;
                clubs[4].top = 128;
                clubs[5].bottom = 431;
                clubs[5].width = 57;
                clubs[5].right = 877;
                clubs[5].top = 118;
                clubs[6].bottom = 536;
                clubs[6].width = 44;
                clubs[6].right = 829;
                clubs[6].top = 109;
                clubs[7].bottom = 343;
                clubs[7].width = 36;
                clubs[7].right = 780;
                clubs[7].top = 91;
                clubs[8].bottom = 329;
                clubs[8].width = 32;
                clubs[8].right = 731;
                clubs[8].top = 82;
                clubs[9].bottom = 308;
                clubs[9].width = 21;
                clubs[9].right = 682;
                clubs[9].top = 64;
                break;

            case 4: // '\004'
                clubs[0].bottom = 1073;
                clubs[0].width = 763;
                clubs[0].right = 2816;
                clubs[0].top = 2048;
                clubs[1].bottom = 1211;
                clubs[1].width = 852;
                clubs[1].right = 2925;
                clubs[1].top = 2106;
                clubs[2].bottom = 959;
                clubs[2].width = 788;
                clubs[2].right = 2764;
                clubs[2].top = 2106;
                clubs[3].bottom = 1294;
                clubs[3].width = 958;
                clubs[3].right = 2926;
                clubs[3].top = 2195;
                clubs[4].bottom = 1164;
                clubs[4].width = 826;
                clubs[4].right = 2780;
                clubs[4].top = 2048;
                clubs[5].bottom = 1294;
                clubs[5].width = 916;
                clubs[5].right = 2633;
                clubs[5].top = 1902;
                clubs[6].bottom = 1608;
                clubs[6].width = 708;
                clubs[6].right = 2487;
                clubs[6].top = 1756;
                clubs[7].bottom = 1030;
                clubs[7].width = 580;
                clubs[7].right = 2341;
                clubs[7].top = 1463;
                clubs[8].bottom = 988;
                clubs[8].width = 516;
                clubs[8].right = 2195;
                clubs[8].top = 1317;
                clubs[9].bottom = 926;
                clubs[9].width = 350;
                clubs[9].right = 2048;
                clubs[9].top = 1024;
                break;

            default:
                clubs[0].bottom = 1534;
                clubs[0].width = 1090;
                clubs[0].right = 4024;
                clubs[0].top = 2926;
                clubs[1].bottom = 1514;
                clubs[1].width = 1066;
                clubs[1].right = 3657;
                clubs[1].top = 2633;
                clubs[2].bottom = 1066;
                clubs[2].width = 876;
                clubs[2].right = 3072;
                clubs[2].top = 2341;
                clubs[3].bottom = 1294;
                clubs[3].width = 958;
                clubs[3].right = 2926;
                clubs[3].top = 2195;
                clubs[4].bottom = 1164;
                clubs[4].width = 826;
                clubs[4].right = 2780;
                clubs[4].top = 2048;
                clubs[5].bottom = 1294;
                clubs[5].width = 916;
                clubs[5].right = 2633;
                clubs[5].top = 1902;
                clubs[6].bottom = 1608;
                clubs[6].width = 708;
                clubs[6].right = 2487;
                clubs[6].top = 1756;
                clubs[7].bottom = 1030;
                clubs[7].width = 580;
                clubs[7].right = 2341;
                clubs[7].top = 1463;
                clubs[8].bottom = 988;
                clubs[8].width = 516;
                clubs[8].right = 2195;
                clubs[8].top = 1317;
                clubs[9].bottom = 926;
                clubs[9].width = 350;
                clubs[9].right = 2048;
                clubs[9].top = 1024;
                break;
        }
        // Margin and height are the same in every region: margin is toFixed2(20 + 4 × id) up to id
        // 12, and height is 84 + id for all ids, from 84 for id 0 to 97 for id 13.
        clubs[0].margin = FixedMath.toFixed2(20);
        clubs[0].height = 84;
        clubs[1].margin = FixedMath.toFixed2(24);
        clubs[1].height = 85;
        clubs[2].margin = FixedMath.toFixed2(28);
        clubs[2].height = 86;
        clubs[3].margin = FixedMath.toFixed2(32);
        clubs[3].height = 87;
        clubs[4].margin = FixedMath.toFixed2(36);
        clubs[4].height = 88;
        clubs[5].margin = FixedMath.toFixed2(40);
        clubs[5].height = 89;
        clubs[6].margin = FixedMath.toFixed2(44);
        clubs[6].height = 90;
        clubs[7].margin = FixedMath.toFixed2(48);
        clubs[7].height = 91;
        clubs[8].margin = FixedMath.toFixed2(52);
        clubs[8].height = 92;
        clubs[9].margin = FixedMath.toFixed2(56);
        clubs[9].height = 93;
        // Ids 10-12 use one table in every region, and id 13 has all four bounds at zero.
        clubs[10].margin = FixedMath.toFixed2(60);
        clubs[10].bottom = 850;
        clubs[10].width = 172;
        clubs[10].right = 1902;
        clubs[10].top = 732;
        clubs[10].height = 94;
        clubs[11].margin = FixedMath.toFixed2(64);
        clubs[11].bottom = 1452;
        clubs[11].width = 318;
        clubs[11].right = 1682;
        clubs[11].top = 439;
        clubs[11].height = 95;
        clubs[12].margin = FixedMath.toFixed2(68);
        clubs[12].bottom = 356;
        clubs[12].width = -224;
        clubs[12].right = 1463;
        clubs[12].top = 219;
        clubs[12].height = 96;
        clubs[13].margin = FixedMath.toFixed2(5);
        clubs[13].bottom = 0;
        clubs[13].width = 0;
        clubs[13].right = 0;
        clubs[13].top = 0;
        clubs[13].height = 97;
        // selectBound receives the squared distance, not its square root.
        int dist = ShotController.distanceSquared(game.course.restPos, game.aimPoint);
        // Exchange sort into descending selectBound. For each slot i, any later slot with a larger
        // bound is swapped in, so slot i ends with the largest bound of slots i to 13; equal
        // bounds are not swapped. It only reorders existing ids and leaves clubIndex unchanged, so
        // the current slot may now hold a different club.
        for (int i = 0; i < 14; i++) {
            for (int j = i + 1; j < 14; j++) {
                if (clubs[clubOrder[i]].selectBound(
                        dist) < clubs[clubOrder[j]].selectBound(dist)) {
                    short temp = clubOrder[i];
                    clubOrder[i] = clubOrder[j];
                    clubOrder[j] = temp;
                }
            }

        }

    }
}
