/*
 * Runs a battle screen: it holds the ally and enemy units, turns actions received for them into
 * unit effects, reads number keys into skill, item and slot commands, and paints the field and a
 * 16-pixel bottom bar. applyAction either writes an action's hp, mp and flag values at once (when
 * Game.applyDirectly is set) or stores the action in queue. paint then takes queued actions
 * through dequeueNext, which turns them into SpritePlayer effects, and applyQueued writes those
 * effects back onto the units. update accepts a command only when delayElapsed has reached
 * maxDelay, and while commandActive is set it presses pendingCommand again once cooldown has run
 * out. Many fields are static, so slot bindings, bar mode and the repeated command are shared by
 * every instance and outlive reset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Units, queue, cursor and counters change only through update, paint, applyAction, resolveQueues,
 * layoutSlots and reset; the static fields are shared by every instance.
 */
public final class BattleScene {
    // Together with setting 9, keeps the repeated command when the scene is reset.
    public static boolean initialized = false;
    // Set while the slot bar was opened from the item bar.
    public boolean confirmMode = false;
    // Set once the queued actions have been applied directly.
    public boolean queueResolved;
    // Skill indices bound to each slot of the slot bar.
    public static int[][] slotQueues = new int[5][];
    // Rotating cursor to iterate the slot queues.
    public static int slotCursor;
    // The last key command chosen; repeated automatically while commandActive is set.
    public static int pendingCommand = 0;
    // When set, pendingCommand is pressed again as soon as the delay allows it.
    public boolean commandActive = false;
    // Frames painted since the last queued action was taken.
    public int paintCount = 0;
    // Actions waiting to be turned into unit effects.
    public Vector queue = new Vector();
    // Progress bar image.
    public static Image progressImage;
    // Selection frame drawn around the targeted unit.
    public static Image selectImage;

    public static Animation[] skillAnimations;
    // Passed on to every unit when it is drawn; cycled with the '#' key.
    public int activeTab = 2;
    // The slot highlighted after a command was sent, or -1.
    public int highlightIndex = -1;

    // Per skill: effect id, target side flag, and targeting type (5 is sent without a target).
    public static int[][] skillTable = {{1, 1, 1}, {4, 0, 5}, {4, 0, 5}, {6, 1, 1}, {5, 1, 5}, {2, 1, 1}, {4, 0, 5}, {3, 0, 1}, {0, 1, 5}, {3, 0, 5}, {4, 0, 5}, {7, 1, 1}, {8, 0, 1},
            {10, 1, 1}, {9, 1, 0}};
    // Offsets and frame of the progress marker drawn over the highlighted slot.
    public int[][] shakeOffsets = {{0, 4, 0}, {0, 0, 1}, {8, 0, 1}, {16, 4, 2}, {8, 16, 3}, {0, 16, 3}};

    // Frames painted since the scene was reset.
    public long tick = 0L;
    // Bottom bar mode: 0 skills, 1 items, 2 slots.
    public static int mode = 0;
    // Delay needed between two commands.
    public int maxDelay = 6000;
    /**
     * Threshold for item kind 2: such an item can be used only when actionA has reached this
     * value, and its gauge is drawn as 15 * actionA / maxActionA.
     */
    public int maxActionA = 3000;
    /**
     * Threshold for item kind 3, used with actionB the same way maxActionA is used with actionA.
     */
    public int maxActionB = 3000;
    // Delay elapsed since the last command.
    public int delayElapsed = 6000;
    /**
     * Progress of item kind 2; using such an item sets it back to 0.
     */
    public int actionA = 3000;
    /**
     * Progress of item kind 3; using such an item sets it back to 0.
     */
    public int actionB = 3000;
    // Frames to wait before a repeated command is pressed again.
    public int cooldown = 20;
    /**
     * Width used to place allies at the right edge; eight 16-pixel slots fill exactly 128 pixels.
     */
    public int screenWidth = 128;
    /**
     * Height used to place the bottom bar 16 pixels above the bottom edge and to spread units over
     * the space above it.
     */
    public int screenHeight = 128;
    // Horizontal margin used when placing the units.
    public int marginOffset = 0;
    // Items shown in the item bar.
    public Vector selectedCards = new Vector();
    public static int[][] uiRects = {{0, 0, 9, 9}, {9, 0, 3, 7}, {12, 0, 28, 8}, {44, 0, 16, 17}, {0, 10, 21, 3},
            {22, 10, 21, 3},};

    /**
     * Passed unchanged to every BattleUnit.draw call; this class never assigns them.
     */
    public int cursorX, cursorY;

    // Allies and enemies lists.
    public Vector allyUnits = new Vector(5);
    /**
     * Enemies are the units that removal code sends to this list because their team is 3; findUnit
     * searches this list before allyUnits.
     */
    public Vector enemyUnits = new Vector(5);

    // Parameters of the action taken last from the queue.
    public byte[] actionIds;
    /**
     * Copied from the queue by dequeueNext; actionValues is the same array that was queued, so
     * writing an mp into it also changes the queued array.
     */
    public byte actionKind;
    public byte actionPivot;
    public byte[] actionRates;
    public short[] actionDamages;
    public short[] actionValues;
    public byte[] actionFlags;

    /**
     * Uid of the unit whose hp and mp paint shows at the top; in slot mode it is also sent as the
     * target when a skill's side does not match the cursor side.
     */
    public static byte selectedSlot;
    /**
     * A battle-ending kind k counts as a win when k equals -playerSide; it also takes part in
     * every side check that decides where a skill is aimed.
     */
    public byte playerSide;
    /**
     * When set, applyQueued calls showResult after writing a unit's effects.
     */
    public boolean pendingResult = false;
    /**
     * Set by the first action whose kind lies from -1 to -49; later ending actions change nothing.
     */
    public boolean battleEnded = false;
    public boolean playerWon = false;
    /**
     * Selects the list the cursor walks: true for allyUnits, false for enemyUnits.
     */
    public boolean allyTurn = true;
    /**
     * Index into the list chosen by allyTurn; paint draws the frame only while it is within that
     * list.
     */
    public int cursorIndex = 0;

    /** Preloads the most used images.*/
    static {
        // Images are loaded once, when the class loads; if loading fails, the fields stay null.
        try {
            progressImage = Image.createImage("/skill/pb.png");
			selectImage = Image.createImage("/skill/select.png");
        } catch (java.lang.Exception e) {
			/* Missing images are ignored. */
		}
        // Until a unit with uid 0 exists, paint shows no status bar.
        selectedSlot = 0;
    }

    /** Removes all units and queued actions.
     */
    public final void clearAll() {
        BattleUnit unit;
        int i, n;

        // Each unit's effects are cleared before the unit is dropped; n is read once because the
        // loop does not change the list.
        if ((n = enemyUnits.size()) > 0) {
            for (i = 0; i < n; i++) {
                unit = (BattleUnit) enemyUnits.elementAt(i);
                unit.clearEffects();
            }
            enemyUnits.removeAllElements();
        }

        if ((n = allyUnits.size()) > 0) {
            for (i = 0; i < n; i++) {
                unit = (BattleUnit) allyUnits.elementAt(i);
                unit.clearEffects();
            }
            allyUnits.removeAllElements();
        }

        // Dropping the queue as well keeps paint from applying actions from an earlier battle.
        queue.removeAllElements();
    }

    /** Restores the scene state before a battle starts.
     */
    public final void reset() {
        clearAll();

        confirmMode = false;
        queueResolved = false;
        slotCursor = 0;
        // The repeated command survives only when the scene was initialized and Game.settings[9]
        // is on; otherwise it is cleared.
        if (!initialized || !Game.settings[9]) {
            pendingCommand = 0;
            commandActive = false;
        }
        paintCount = 0;

        highlightIndex = -1;
        tick = 0;

        // computeDelay replaces this with a value based on speed; for example, speed 150 gives
        // 6000 - 1500 = 4500.
        maxDelay = 6000;
        computeDelay();

        maxActionA = 3000;
        maxActionB = 3000;
        // Starting at 6000 makes the first command ready at once whenever speed is not negative,
        // because maxDelay is then at most 6000.
        delayElapsed = 6000;
        actionA = 3000;
        actionB = 3000;
        // Smaller than the field's start value of 20, so after a reset the first auto-repeat comes
        // after 8 idle ready frames.
        cooldown = 8;
        // Filled again the next time the item bar opens.
        selectedCards.removeAllElements();

        selectedSlot = 0;
        playerSide = 0;
        pendingResult = false;
        battleEnded = false;
        playerWon = false;
        allyTurn = true;
        cursorIndex = 0;
    }

    /**
     * Applies the effects queued on a unit at once.
     * @param unit Target {@link BattleUnit}.
     */
    private void applyQueued(BattleUnit unit) {
        // Fields of data follow the order dequeueNext writes: [1] kind, [3] rate, [4] damage, [5]
        // value, [6] flag.
        short[] data;
        short kind, status, first, second, applyMode;

        // Only effects that carry a data array are applied and removed; the index steps back
        // after each removal so the element shifted into slot i is not skipped.
        for (int i = 0; i < unit.effects.size(); i++) {
            SpritePlayer effect = (SpritePlayer) unit.effects.elementAt(i);
            if (effect.data != null) {
                data = (short[]) effect.data;
                kind = data[1];
                // The byte cast keeps only the low 8 bits of the rate, as the byte flags field
                // expects.
                status = (byte) data[3];
                first = data[4];
                second = data[5];
                applyMode = data[6];

                // Kind -50 takes the unit out of its list, chosen by team, and lays the units out
                // again; its effects are still removed and written below.
                if (kind == -50) {
                    if (unit.team == 3) {
                        enemyUnits.removeElement(unit);
                    } else {
                        allyUnits.removeElement(unit);
                    }
                    layoutSlots();
                }

                unit.effectIndex = 0;
                unit.effects.removeElementAt(i);
                i--;

                // The rate becomes the unit's flags before the hp check, so a unit with hp at or
                // below zero always ends with flags 32.
                unit.flags = (byte) status;

                // For example, with damage 40 and value 12: mode 0 sets hp 40 and mp 12, mode 1
                // sets hp 40, and mode 2 sets mp 40; any other mode leaves both unchanged.
                if (applyMode == 0) {
                    unit.hp = first;
                    unit.mp = second;
                } else if (applyMode == 1) {
                    unit.hp = first;
                } else if (applyMode == 2) {
                    unit.mp = first;
                }

                if (unit.hp <= 0) {
                    unit.flags = 32;
                }
            }
        }

        // Runs after every effect of this unit has been written, so the result follows the final
        // values.
        if (pendingResult) {
            showResult();
        }
    }

    /** Applies all queued actions at once.
     */
    public final void resolveQueues() {
        // Only the first call after applyAction has queued something does any work; later calls
        // return until queueResolved is cleared again.
        if (!queueResolved) {
            if (!queue.isEmpty()) {
                // Each dequeueNext call removes one action before it looks up targets, so the loop
                // ends even when a target id is unknown.
                while (!queue.isEmpty()) {
                    dequeueNext();
                }
                queue.removeAllElements();
            }

            // The actions are now effects on units; this pass writes them onto every unit at once,
            // enemies first.
            BattleUnit c = null;
            for (int i = 0; i < enemyUnits.size(); i++) {
                c = (BattleUnit) enemyUnits.elementAt(i);
                if (!c.effects.isEmpty()) {
                    applyQueued(c);
                    // A unit that applyQueued removed shifts the list back by one.
                    if (!enemyUnits.contains(c)) {
                        i--;
                    }
                }
            }

            for (int i = 0; i < allyUnits.size(); i++) {
                c = (BattleUnit) allyUnits.elementAt(i);
                if (!c.effects.isEmpty()) {
                    applyQueued(c);
                    // A unit that applyQueued removed shifts the list back by one.
                    if (!allyUnits.contains(c)) {
                        i--;
                    }
                }
            }
            queueResolved = true;
        }
    }

    /**
     * Applies an action to the targeted units, or queues it while effects are animated.
     *
     * @param ids    Target unit ids; a negative id also reports the unit's mp back into res.
     * @param kind   Action kind; between -1 and -49 ends the battle, -50 removes the targets.
     * @param pivot  Last target index whose effect starts at once.
     * @param rates  New flags of each target.
     * @param damage New hp (or mp) of each target.
     * @param res    New mp of each target.
     * @param flags  Which values to apply: 0 hp and mp, 1 hp, 2 mp.
     */
    public final void applyAction(byte[] ids, byte kind,
                                  byte pivot,
                                  byte[] rates,
                                  short[] damage,
                                  short[] res,
                                  byte[] flags) {
        // Actions are ignored unless Game.state is 5, and they are also ignored once battleState
        // is 3, the value showResult sets.
        if (Game.state != 5 ||
                Game.battleState == 3) {
            return;
        }

        // Older queued actions are flushed first, so they land before this one and cannot
        // overwrite it later.
        if (Game.applyDirectly) {
            resolveQueues();

            int 
            n = ids.length;
            // Kinds from -1 to -49 end the battle; for example, with playerSide 2, kind -2 is a
            // win and kind -1 a loss. The method returns before any target is touched.
            if (kind < 0 &&
                    kind > -50 &&
                    !battleEnded) {
                battleEnded = true;
                playerWon = kind == -playerSide;

                String message = playerWon ? "战斗胜利！" : "战斗失败！";
                Game.hud.addMessage(message, 0x00FF00);
                Game.battleState = 3;
                return;
            }

            BattleUnit c;

            // An unknown id stops the loop, so targets after it are left unchanged.
            for (int i = 0; i < n; i++) {
                if (ids[i] >= 0) {
                    c = findUnit(ids[i]);
                    if (c == null) {
                        return;
                    }
                } else {
                    // For a negative id, the unit is looked up by the positive id and its current
                    // mp is written into res, which is the caller's array; flag 0 then writes that
                    // same mp back.
                    c = findUnit((byte) -ids[i]);
                    if (c == null) {
                        return;
                    }
                    res[i] = c.mp;
                }

                c.effectIndex = 0;
                c.flags = rates[i];

                // Kind -50 removes each target from its list instead of writing hp or mp.
                if (kind == -50) {
                    if (c.team == 3) {
                        enemyUnits.removeElement(c);
                    } else {
                        allyUnits.removeElement(c);
                    }
                    layoutSlots();
                } else {
                    if (flags[i] == 0) {
                        c.hp = damage[i];
                        c.mp = res[i];
                    } else if (flags[i] == 1) {
                        c.hp = damage[i];
                    } else if (flags[i] == 2) {
                        c.mp = damage[i];
                    }

                    if (c.hp <= 0) {
                        c.flags = 32;
                    }
                }
            }
        } else {
            // Clearing queueResolved lets the next resolveQueues call run; the kind and pivot are
            // boxed because a Vector holds objects, and dequeueNext reads the elements in this
            // order.
            queueResolved = false;
            queue.addElement(new Object[]{ids, new Byte(kind), new Byte(pivot), rates, damage, res, flags});
        }
    }

    /**
     * Handles the key pressed this frame and repeats the pending command
     * once the delay has passed.
     */
    public final void update() {
        // A command is accepted only when delayElapsed has reached maxDelay; every command sent
        // sets delayElapsed back to 0.
        boolean isReady = maxDelay <= delayElapsed;

        if (isReady) {
            // The red highlight set by the last command stays until the delay has passed.
            highlightIndex = -1;
        }

        boolean attackA = maxActionA <= actionA;
        boolean attackB = maxActionB <= actionB;

        // Auto-repeat happens only when no key was pressed this frame: each ready frame lowers
        // cooldown by one, and at 0 pendingCommand is fed in as the key. With cooldown 8, eight
        // frames count down and the ninth presses.
        if (commandActive &&
                isReady &&
                mode != 1 &&
                pendingCommand != 0) {
            if (Game.keyCode == 0) {
                if (cooldown <= 0) {
                    Game.keyCode = pendingCommand;
                } else {
                    cooldown--;
                }
            }
        }

        switch (Game.keyCode) {
            // Both cursor keys keep the index within the size of the list chosen by allyTurn, as
            // given to Game.wrap.
            case(-1)    :
                cursorIndex--;
                if (allyTurn) {
                    cursorIndex = Game.wrap(cursorIndex, allyUnits.size());
                } else {
                    cursorIndex = Game.wrap(cursorIndex, enemyUnits.size());
                }
                break;
            case(-2)    :
                cursorIndex++;
                if (allyTurn) {
                    cursorIndex = Game.wrap(cursorIndex, allyUnits.size());
                } else {
                    cursorIndex = Game.wrap(cursorIndex, enemyUnits.size());
                }
                break;
            // allyTurn is set to false here, so the comparison is false and the else branch always
            // runs, which uses the enemy count.
            case(-3)    :
                if (true == (allyTurn = false)) {
                    cursorIndex = Game.wrap(cursorIndex, allyUnits.size());
                } else {
                    cursorIndex = Game.wrap(cursorIndex, enemyUnits.size());
                }
                break;
            // allyTurn is set to true here, so the first branch always runs, which uses the ally
            // count.
            case(-4)    :
                if (true == (allyTurn = true)) {
                    cursorIndex = Game.wrap(cursorIndex, allyUnits.size());
                } else {
                    cursorIndex = Game.wrap(cursorIndex, enemyUnits.size());
                }
                break;
            // With pendingCommand at 0, auto-repeat stops even though commandActive keeps its
            // value.
            case(-7) :
                pendingCommand = 0;
                break;
            // Key 0 toggles the item bar; in slot mode it goes to the item bar. Leaving the item
            // bar while confirmMode is set also stops auto-repeat.
            case Canvas.KEY_NUM0:
                if (mode == 1) {
                    if (confirmMode) {
                        commandActive = false;
                    }
                    mode = 0;
                    confirmMode = false;
                } else {
                    mode = 1;
                }

                // On entering the item bar, the list is rebuilt from GameItem.itemList with items
                // of kind 2 or 3 only, at most 6 of them, in list order.
                if (1 == mode) {
                    int cursor = 0;
                    selectedCards.removeAllElements();
                    CardEntry entry;
                    for (int i = 0; i < GameItem.itemList.size(); i++) {
                        entry = (CardEntry) GameItem.itemList.elementAt(i);
                        if (entry.item.kind == 2 ||
                                entry.item.kind == 3) {
                            selectedCards.addElement(entry);
                            cursor++;
                            if (cursor >= 6) break;
                        }
                    }
                }
                break;
            case Canvas.KEY_POUND:
                activeTab = (activeTab + 1) % 3;
                break;
            // Keys 1 to 7 give selectedValue 0 to 6 (key 3 gives 2); pressing any of them sets
            // cooldown to 0, so a repeat can fire on the next ready frame.
            case Canvas.KEY_STAR:
                Tribe.game.openInput(-10, 15, "");
                Game.keyCode = 0;
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
                cooldown = 0;
                if (battleEnded) break;

                // Subtracting KEY_NUM1 turns the key into a slot index from 0 to 6.
                int selectedValue = Game.keyCode - Canvas.KEY_NUM1;
                if (mode == 0) {
                // The key is stored for repetition before the delay check, so a press made too
                // early still repeats once the delay has passed.
                pendingCommand = Game.keyCode;
                commandActive = true;
                if (isReady) {
                    int i = Game.skillBar.size();
                    Icons icon;
                    // Slots within the skill bar send that skill; keys past the end of the bar
                    // fall through to the cases for keys 7 and 6.
                    if (i > selectedValue) {
                        icon = (Icons) Game.skillBar.elementAt(selectedValue);

                        // Skills of this type are sent without a target.
                        if (skillTable[(icon.id)][2] == 5) {
                            Game.sendRequest(new byte[] {0,
                                    icon.id}, 5);
                            highlightIndex = selectedValue;
                            delayElapsed = 0;
                        } else {
                            // Both ternaries yield cursorIndex, so only the list size depends on
                            // allyTurn.
                            cursorIndex = Game.wrap(allyTurn ? cursorIndex: cursorIndex, allyTurn ? allyUnits.size(): enemyUnits.size());
                            boolean targetsenemy = skillTable[(icon.id)][1] == 0;
                            // When the skill's side flag does not match (playerSide == 1) ==
                            // allyTurn, the cursor only moves to the other list at index 0, and
                            // the next press sends. Example: playerSide 1, allyTurn true, flag 0
                            // gives true on both sides, so the skill goes to the ally at the
                            // cursor.
                            if (targetsenemy != (playerSide == 1 == allyTurn)) {
                                allyTurn = !allyTurn;
                                cursorIndex = 0;
                            } else {
                                if (allyTurn) {
                                    // If the chosen list is empty, nothing is sent, but the
                                    // highlight and delay below still restart.
                                    if (allyUnits.size() > 0) {
                                        Game.sendRequest(new byte[] {((BattleUnit) allyUnits.elementAt(cursorIndex)).uid,
                                                icon.id}, 5);
                                    }
                                } else {
                                    if (enemyUnits.size() > 0) {
                                        Game.sendRequest(new byte[] {((BattleUnit) enemyUnits.elementAt(cursorIndex)).uid,
                                                icon.id}, 5);
                                    }
                                }
                                highlightIndex = selectedValue;
                                delayElapsed = 0;
                            }
                        }
                    } else if (selectedValue == 6) {
                        commandActive = false;
                        Game.sendRequest(null, 72);
                        highlightIndex = selectedValue;
                        delayElapsed = 0;
                    } else if (selectedValue == 5) {
                        cursorIndex = Game.wrap(allyTurn ? cursorIndex: cursorIndex, allyTurn ? allyUnits.size(): enemyUnits.size());
                        // Always true, so key 6 is sent (code 111) only when (playerSide == 1) ==
                        // allyTurn is false; otherwise the cursor moves to the other list.
                        boolean targetsenemy = 0 == 0;
                        if (targetsenemy == (playerSide == 1 == allyTurn)) {
                            allyTurn = !allyTurn;
                            cursorIndex = 0;
                        } else {
                            if (allyTurn) {
                                if (allyUnits.size() > 0) {
                                    Game.sendRequest(new byte[] {((BattleUnit) allyUnits.elementAt(cursorIndex)).uid,
                                            111}, 5);
                                }
                            } else {
                                if (enemyUnits.size() > 0) {
                                    Game.sendRequest(new byte[] {((BattleUnit) enemyUnits. elementAt(cursorIndex)).uid,
                                            111}, 5);
                                }
                            }
                            highlightIndex = selectedValue;
                            delayElapsed = 0;
                        }
                    } else {
                        commandActive = false;
                    }
                }
            } else if (mode == 1) {
                // Key 7 in the item bar opens the slot bar and sets confirmMode; auto-repeat is
                // stopped only if confirmMode was not already set.
                if (selectedValue == 6) {
                    if (!confirmMode) {
                        commandActive = false;
                    }
                    mode = 2;
                    confirmMode = true;
                    Game.keyCode = 0;
                } else if (selectedValue == 5) {
                    commandActive = false;
                    Game.sendRequest(null, 73);
                    Game.hud.addMessage("求救信息已经发出！", 0xFF0000);
                    Game.keyCode = 0;
                } else if (selectedCards.size() !=0 &&
                        selectedCards.size() >selectedValue) {
                    CardEntry entry = (CardEntry) selectedCards.elementAt(selectedValue);
                    if (entry != null) {
                        if (entry.item.kind == 2 && attackA) {
                            Game.network.sendRequest(entry.item, 78);
                            actionA = 0;
                        }
                        if (entry.item.kind == 3 && attackB) {
                            Game.network.sendRequest(entry.item, 78);
                            actionB = 0;
                        }
                    }
                }
            } else if (mode == 2) {
                // In the slot bar, commandActive is set only when a bound slot actually fires.
                pendingCommand = Game.keyCode;
                if (isReady) {
                    // slotQueues has 5 entries, so keys 1 to 5 use a slot and keys 6 and 7 go to
                    // the else branch below.
                    if (slotQueues.length > selectedValue) {
                        if (slotQueues[selectedValue] != null &&
                                slotQueues[selectedValue].length > 0) {
                            // slotCursor is shared by all slots: it is reduced modulo this queue's
                            // length and then advanced. For example, queue {3,1} with cursor 0
                            // sends skill 3, then 1, then 3 again, and switching slots keeps the
                            // rotated value.
                            slotCursor %= slotQueues[selectedValue].length;
                            int skillIndex = slotQueues[selectedValue][slotCursor];
                            commandActive = true;
                            slotCursor++;
                            int i = Game.skillBar.size();
                            Icons icon;
                            // A skill index outside the skill bar sends nothing and leaves
                            // highlight and delay unchanged.
                            if (i > skillIndex) {
                                icon = (Icons) Game.skillBar.elementAt(skillIndex);
                                // Skills of this type are sent without a target.
                                if (skillTable[(icon.id)][2] == 5) {
                                    Game.sendRequest(new byte[] {0,
                                            icon.id}, 5);
                                } else {
                                    cursorIndex = Game.wrap(allyTurn ? cursorIndex: cursorIndex, allyTurn ? allyUnits.size(): enemyUnits.size());
                                    boolean targetsenemy = skillTable[(icon.id)][1] == 0;
                                    // Unlike the skill bar, a side mismatch never moves the
                                    // cursor; when playerSide == 1 also differs from allyTurn, the
                                    // skill is sent to the unit with uid selectedSlot.
                                    if (targetsenemy != (playerSide == 1 == allyTurn) &&
                                            playerSide == 1 != allyTurn) {
                                        Game.sendRequest(new byte[] {selectedSlot,
                                                icon.id}, 5);
                                    } else {
                                        if (allyTurn) {
                                            if (allyUnits.size() > 0) {
                                                Game.sendRequest(new byte[] {((BattleUnit) allyUnits.elementAt(cursorIndex)).uid,
                                                        icon.id}, 5);
                                            }
                                        } else {
                                            if (enemyUnits.size() > 0) {
                                                Game.sendRequest(new byte[] {((BattleUnit) enemyUnits.elementAt(cursorIndex)).uid,
                                                        icon.id}, 5);
                                            }
                                        }
                                    }
                                }
                                highlightIndex = selectedValue;
                                delayElapsed = 0;
                            }
                        } else {
                            commandActive = false;
                        }
                    } else {
                        // Keys 7 and 6 act as they do in the skill bar.
                        if (selectedValue == 6) {
                            commandActive = false;
                            Game.sendRequest(null, 72);
                            highlightIndex = selectedValue;
                            delayElapsed = 0;
                        } else if (selectedValue ==5) {
                            cursorIndex = Game.wrap(allyTurn ? cursorIndex: cursorIndex, allyTurn ? allyUnits.size(): enemyUnits.size());
                            boolean targetsenemy = 0 == 0;
                            if (targetsenemy == (playerSide == 1 == allyTurn)) {
                                allyTurn = !allyTurn;
                                cursorIndex = 0;
                            } else {
                                if (allyTurn) {
                                    if (allyUnits.size() > 0) {
                                        Game.sendRequest(new byte[] {((BattleUnit) allyUnits.elementAt(cursorIndex)).uid,
                                                111}, 5);
                                    }
                                } else {
                                    if (enemyUnits.size() > 0) {
                                        Game.sendRequest(new byte[] {((BattleUnit) enemyUnits. elementAt(cursorIndex)).uid,
                                                111}, 5);
                                    }
                                }
                                highlightIndex = selectedValue;
                                delayElapsed = 0;
                            }
                        } else {
                            commandActive = false;
                        }
                    }
                }
            }
                break;
            default    :
                break;
        }
        // The key is cleared after each update, so a press is handled once; auto-repeat sets it
        // again when needed.
        Game.keyCode = 0;
    }

    /**
     * Draws the battle scene and the bottom bar.
     *
     * @param g Graphics to draw on.
     */
    public final void paint(Graphics g) {
        g.drawImage(Game.background, 0, 0, 0);
        // tick drives the animations: modulo 3 for the selection frame and modulo 6 for the
        // progress marker.
        tick++;

        try {
            // Shows the unit with uid selectedSlot; when its flags are 32, auto-repeat stops.
            BattleUnit selected = findUnit(selectedSlot);
            if (selected != null) {
                Game.drawUnitStatus(g, selected.hp, selected.maxHp,
                        selected.mp,
                        selected.maxMp);
                if (selected.flags == 32) {
                    commandActive = false;
                }
            }

            // The range check skips the frame when removals have left the cursor past the end of
            // its list.
            if (allyTurn) {
                if (allyUnits.size() > cursorIndex) {
                    drawButton(g, ((BattleUnit) allyUnits.elementAt(cursorIndex)).getPosition(), (int) (tick % 3));
                }
            } else {
                if (enemyUnits.size() > cursorIndex) {
                    drawButton(g, ((BattleUnit) enemyUnits.elementAt(cursorIndex)).getPosition(), (int) (tick % 3));
                }
            }

            // Take the next queued action every few frames, or at once when many are waiting.
            if (!queue.isEmpty()) {
                // dequeueNext sets paintCount to 0 and each paint adds one, so one action is taken
                // every third frame, or every frame while the queue holds five or more.
                if (paintCount > 2 ||
                        queue.size() > 4) {
                    dequeueNext();
                }
            }
            paintCount++;

            drawUnits(g, activeTab);
        } catch (Exception e) {
            // Errors while drawing units are shown as a message starting with "bf:", and the
            // bottom bar is still drawn.
            Game.showMessage(-1, 1, "bf:" + e.getMessage(), -1);
        }

        // Slots
        for (int i = 0; i < 8; i++) {
            // Eight grey 16-pixel slot frames run along the bottom edge.
            drawSlot(g, i, 0x7A7A7A);
        }

        if (highlightIndex != -1 &&
                mode != 1) {
            // The marker's offsets and frame follow tick % 6; for example, 3 gives an offset of
            // (16, 4) and frame 2.
            drawSlot(g, highlightIndex, 0xAB0000);
            Game.drawFrame(g, progressImage, 0 + highlightIndex * 16 - 1 + shakeOffsets[(int) (tick % 6)][0], screenHeight - 16 - 1 + shakeOffsets[(int) (tick % 6)][1], 0, 0,
                    1, 8, shakeOffsets[(int) (tick % 6)][2]);
        }

        // The item bar draws its cards and its own icons at x 80, 96 and 112, labelled 6, 7 and 0,
        // then returns, so the common icons below are not drawn over them.
        if (mode == 1) {
            CardEntry entry;
            for (int i = 0; i < selectedCards.size(); i++) {
                entry = (CardEntry) selectedCards.elementAt(i);
                entry.item.drawIcon(g, i * 16, screenHeight - 16);
                // The amount shown is params[0] divided by 100, with integer division.
                Game.drawAmount(g, entry.item.params[0] / 100, i * 16, screenHeight - 16);
                if (entry.item.kind == 2) {
                    drawGauge(g, 0 + i * 16, screenHeight - 16, 15 * actionA / maxActionA);
                }
                if (entry.item.kind == 3) {
                    drawGauge(g, 0 + i * 16, screenHeight - 16, 15 * actionB / maxActionB);
                }
            }

            g.drawImage(Icons.getImage((byte) 119), 96, screenHeight - 16, 0);
            g.drawImage(Icons.getImage((byte) 116), 80, screenHeight - 16, 0);
            g.drawImage(Icons.getImage((byte) 118), 112, screenHeight - 16, 0);
            Game.drawNumber(g, 0, 114, screenHeight - 14, 0xFFFFFF);
            Game.drawNumber(g, 7, 98, screenHeight - 14, 0xFFFFFF);
            Game.drawNumber(g, 6, 82, screenHeight - 14, 0xFFFFFF);
            return;
        } else if (mode == 2) {
            // Stops at the first empty slot; a slot with one skill shows that skill's icon, and
            // other slots show icon 119.
            for (int i = 0; i < slotQueues.length; i++) {
                if (slotQueues[i] == null ||
                        slotQueues[i].length == 0) {
                    break;
                }
                byte iconId = 119;
                if (slotQueues[i].length == 1 &&
                        Game.skillBar.size() > slotQueues[i][0]) {
                    Icons icon = (Icons) Game.skillBar.elementAt(slotQueues[i][0]);
                    iconId = icon.id;
                }
                g.drawImage(Icons.getImage(iconId), 0 + i * 16, screenHeight - 16, 0);
                // Every slot gauge follows the shared command delay, not a per-slot timer.
                drawGauge(g, 0 + i * 16, screenHeight - 16, 15 * delayElapsed / maxDelay);
                Game.drawNumber(g, i + 1, 0 + i * 16 + 2, screenHeight - 14, 0xFFFFFF);
            }
        } else if (mode == 0) {
            int i = Game.skillBar.size();
            // At most five skills are drawn, since x 80 and beyond holds the common icons.
            if (i > 5) {
                i = 5;
            }
            for (int c = 0; c < i; c++) {
                g.drawImage(Icons.getImage(((Icons) Game.skillBar.elementAt(c)).id), 0 + c * 16, screenHeight - 16, 0);
                drawGauge(g, 0 + c * 16, screenHeight - 16, 15 * delayElapsed / maxDelay);
                Game.drawNumber(g, c + 1, 0 + c * 16 + 2, screenHeight - 14, 0xFFFFFF);
            }
        }

        // Shared by the skill and slot bars: icons at x 80, 96 and 112, labelled 6, 7 and 0; only
        // the first two carry the delay gauge.
        g.drawImage(Icons.getImage((byte) 115), 80, screenHeight - 16, 0);
        g.drawImage(Icons.getImage((byte) 117), 96, screenHeight - 16, 0);
        g.drawImage(Icons.getImage((byte) 118), 112, screenHeight - 16, 0);
        drawGauge(g, 80, screenHeight - 16, 15 * delayElapsed / maxDelay);
        drawGauge(g, 96, screenHeight - 16, 15 * delayElapsed / maxDelay);
        Game.drawNumber(g, 6, 82, screenHeight - 14, 0xFFFFFF);
        Game.drawNumber(g, 7, 98, screenHeight - 14, 0xFFFFFF);
        Game.drawNumber(g, 0, 114, screenHeight - 14, 0xFFFFFF);
    }


    /**
     * Takes the oldest queued action, copies it into the action fields and adds SpritePlayer
     * effects carrying its values to each target; the values are written later by applyQueued. The
     * queue must not be empty, since firstElement on an empty Vector throws
     * NoSuchElementException.
     */
    private void dequeueNext() {
        paintCount = 0;
        Object[] action = (Object[]) queue.firstElement();
        queue.removeElementAt(0);
        actionIds = (byte[]) action[0];
        actionKind = ((Byte) action[1]).byteValue();
        actionPivot = ((Byte) action[2]).byteValue();
        actionRates = (byte[]) action[3];
        actionDamages = (short[]) action[4];
        actionValues = (short[]) action[5];
        actionFlags = (byte[]) action[6];

        // Only the outcome is recorded here; the message and battleState change come later from
        // showResult, once the effects are done.
        if (actionKind < 0 &&
                actionKind > -50 &&
                !battleEnded) {
            battleEnded = true;
            playerWon = actionKind == -playerSide;
        }

        int n = actionIds.length;
        BattleUnit c;
        for (int i = 0; i < n; i++) {
            SpritePlayer effect = new SpritePlayer();
            effect.animIndex = -1;
            short extraData = 0;
            // For a negative id, the low byte of the queued value is kept as the extra field, and
            // the unit's current mp then takes its place in the queued array.
            if (actionIds[i] >= 0) {
                c = findUnit(actionIds[i]);
                // An unknown target stops the action; targets before it keep the effects already
                // added.
                if (c == null) {
                    return;
                }
            } else {
                c = findUnit((byte) -actionIds[i]);
                if (c == null) {
                    return;
                }
                extraData = (byte) actionValues[i];
                actionValues[i] = c.mp;
            }

            // Targets up to the pivot start at once, the others wait.
            effect.ticks = i <= actionPivot ? 0: (byte) -3;
            // Effect data: target id, kind, pivot, rate, damage, value, flag, target index, extra
            // byte; applyQueued reads it back by position.
            effect.data = new short[] {actionIds[i],
                    actionKind,
                    actionPivot,
                    actionRates[i],
                    actionDamages[i],
                    actionValues[i],
                    actionFlags[i],
                    (short) i,
                    extraData,};
            // Effects are added in order, and applyQueued handles them front to back, so a later
            // action's values win.
            c.effects.addElement(effect);

            // A single target of a positive kind gets a second, delayed effect.
            if (n == 1 &&
                    actionKind > 0) {
                // The second effect carries the same values with index 1 and extra 0, so
                // applyQueued writes the same hp and mp a second time.
                effect = new SpritePlayer();
                effect.animIndex = -1;
                effect.ticks = -3;
                effect.data = new short[] {actionIds[i],
                        actionKind,
                        actionPivot,
                        actionRates[i],
                        actionDamages[i],
                        actionValues[i],
                        actionFlags[i],
                        1,
                        0,};
                c.effects.addElement(effect);
            }
        }
    }

    /** Places enemies on the left and allies on the right, spread over the height. */
    public final void layoutSlots() {
        // Each side's units are spread evenly over screenHeight - 16. For example, with height 128
        // and 4 enemies, the step is 28 and y = 16 + 28i + 14 gives 30, 58, 86 and 114; with
        // margin 0, allies stand at x 113 and enemies at x 15.
        int i, n;

        if ((n = enemyUnits.size()) > 0) {
            int stepy = (screenHeight - 16) / n;
            for (i = 0; i < n; i++) {
                BattleUnit unit = (BattleUnit) enemyUnits.elementAt(i);
                unit.posX = 15 + marginOffset / 2;
                unit.posY = 11 + stepy * i + stepy / 2 + 5;
            }
        }

        if ((n = allyUnits.size()) > 0) {
            int stepy = (screenHeight - 16) / n;
            for (i = 0; i < n; i++) {
                BattleUnit unit = (BattleUnit) allyUnits.elementAt(i);
                unit.posX = screenWidth - 15 - marginOffset / 2;
                unit.posY = 11 + stepy * i + stepy / 2 + 5;
            }
        }
    }

    /**
     * Draws a 16 by 4 outline without corner pixels and fills value pixels inside it; values from
     * 0 to 14 stay within the border.
     */
    public static void drawBar(Graphics g, int x, int y, int barColor, int value) {
        g.setColor(0xFFFFFF);

        g.drawLine(x + 1, y, x + 14, y);
        g.drawLine(x + 1, y + 3, x + 14, y + 3);
        g.drawLine(x, y + 1, x, y + 2);
        g.drawLine(x + 15, y + 1, x + 15, y + 2);

        g.setColor(barColor);
        g.fillRect(x + 1, y + 1, value, 2);
    }

    /**
     * Negative ids are looked up by their positive value, but -128 stays -128 as a byte.
     * Vector.indexOf compares the probe with equals, so a match depends on BattleUnit.equals;
     * enemies are searched first, so a uid found in both lists gives the enemy.
     */
    public final BattleUnit findUnit(byte id) {
        if (id < 0) id = (byte) -id;
        BattleUnit t = new BattleUnit();
        t.uid = id;
        int
        i = enemyUnits.indexOf(t);
        if (i != -1)
            return (BattleUnit) enemyUnits.elementAt(i);

        i = allyUnits.indexOf(t);
        if (i != -1)
            return (BattleUnit) allyUnits.elementAt(i);

        return null;
    }

    /**
     * Does nothing until the battle has ended; setting battleState to 3 makes applyAction ignore
     * any later action.
     */
    private void showResult() {
        if (!battleEnded) return;

        String message = playerWon ? "战斗胜利！" : "战斗失败！";
        Game.hud.addMessage(message, 0x00FF00);
        Game.battleState = 3;
    }

    private void drawUnits(Graphics g, int tab) {
        // Stays true only when no unit left in either list still has effects, and then the result
        // is shown.
        boolean finished = true;

        BattleUnit unit;

        for (int i = 0; i < enemyUnits.size(); i++) {
            unit = (BattleUnit) enemyUnits.elementAt(i);
            // A unit that removed itself while drawing shifts the list back by one.
            if (unit.draw(g, cursorX, cursorY, tab)) {
                i--;
            } else if (unit.effects.size() != 0) {
                finished = false;
            }
        }

        for (int i = 0; i < allyUnits.size(); i++) {
            unit = (BattleUnit) allyUnits.elementAt(i);
            // A unit that removed itself while drawing shifts the list back by one.
            if (unit.draw(g, cursorX, cursorY, tab)) {
                i--;
            } else if (unit.effects.size() != 0) {
                finished = false;
            }
        }

        if (finished) {
            showResult();
        }
    }

    /* Draws a signed value above the unit; the minus sign is added for negative values. */
    public static void drawStatusBar(Graphics g,
                                     int value,
                                     int dy,
                                     BattleUnit u,
                                     int color) {
        // Zero draws nothing. Despite the comment above, a horizontal stroke is always drawn, and
        // a negative value adds a vertical stroke across it; the absolute value is drawn 5 pixels
        // to the right, 38 + dy pixels above the unit.
        int[] point = u.getPosition();
        if (value != 0) {
            g.setColor(color);
            g.drawLine(point[0] - 9, point[1] - 32 - 6 - dy + 1, point[0] - 9 + 3, point[1] - 32 - 6 - dy + 1);
            if (value < 0) {
                g.drawLine(point[0] - 9 + 1, point[1] - 32 - 6 - dy, point[0] - 9 + 1, point[1] - 32 - 6 - dy + 2);
            }
            Game.drawNumber(g, Game.abs(value), point[0] - 9 + 5, point[1] - 32 - 6 - dy, color);
        }
    }

    /**
     * Bit 0x40 is checked before 0x80, so when both are set the red text wins; with neither bit
     * set nothing is drawn.
     */
    public static void drawHitText(Graphics g, byte flags, int dy, BattleUnit u) {
        int[] point = u.getPosition();
        String text;
        if ((flags & 0x40) == 64) {
            g.setColor(0xFF0000);
            text = "重击!";
        } else if ((flags & 0x80) == 128) {
            g.setColor(0x00FF00);
            text = "失误!";
        } else {
            return;
        }

        g.drawString(text, point[0], point[1] - 25 - dy, Graphics.HCENTER | Graphics.TOP);
    }

    /* The delay between commands shrinks with the character's speed, down to 2000. */
    public final void computeDelay() {
        // For example, speed 200 gives 6000 - 2000 = 4000; speed 500 would give 1000 and is raised
        // to 2000.
        maxDelay = 6000 - Game.hero.getStats().speed * 10;
        if (maxDelay < 2000) {
            maxDelay = 2000;
        }
    }

    /**
     * Shades the part of a 15-pixel cell below t; for example, actionA 1500 of 3000 gives t = 7,
     * shading the lower 8 rows, while a full value gives t = 15 and shades nothing.
     */
    private static void drawGauge(Graphics g, int x, int y, int t) {
        Game.shade(g, x, y + t, 15, 15 -t);
    }
    
	/* Draws the selection frame around the unit at pos, alternating two frames. */
    private static void drawButton(Graphics g, int[] pos, int i) {
		// paint passes tick % 3, so the 16-pixel-high region shows on two frames out of three and
		// the 14-pixel one on the third; both are 39 wide, placed 19 pixels left of and 4 pixels
		// above the unit.
		if (i % 2 == 0) {
			Game.drawImageRegion(g,BattleScene.selectImage, pos[0] - 19, pos[1] - 4, 0, 15, 39, 16);
		} else {
			Game.drawImageRegion(g,BattleScene.selectImage, pos[0] - 19, pos[1] - 4, 0, 0, 39, 14);
		}
    }

    /**
     * The 17 by 17 outline starts one pixel left of and above the 16-pixel cell; three of the
     * lines are single corner points, and the last runs along the bottom row.
     */
    private void drawSlot(Graphics g, int i, int color) {
        g.setColor(color);
        g.drawRect(0 + i * 16 - 1, screenHeight - 16 - 1, 16, 16);
        g.drawLine(0 + i * 16, screenHeight - 16, 0 + i * 16, screenHeight - 16);
        g.drawLine(0 + i * 16 + 14, screenHeight - 16, 0 + i * 16 + 14, screenHeight - 16);
        g.drawLine(0 + i * 16, screenHeight - 1, 0 + i * 16, screenHeight - 1);
        g.drawLine(0 + i * 16 + 14, screenHeight - 1, 0 + i * 16, screenHeight - 1);

        // The label is (i + 1) % 10, so the eight slots read 1 to 8.
        Game.drawNumber(g, (i + 1) % 10, 0 + i * 16 + 2, screenHeight - 14, 0xFFFFFF);
    }
}
