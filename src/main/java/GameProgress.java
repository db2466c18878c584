/**
 * This class describes the game progress.
 */
public final class GameProgress
{
    public boolean active;

    public int score;
    public int moves;
    /**
     * Kept in descending order by recordHighScore, which starts from three zero entries and needs
     * a score strictly above an entry to insert it, so a zero score is never recorded.
     */
    public int[] highScores;
    public int[] highMoves;

    public boolean hardUnlocked;

    public int level;
    public byte stage;
    /**
     * One flag per button index. getStageTarget and advanceStage read these by index, and clear
     * resets them all to false.
     */
    public boolean[] buttons;
    public boolean finished;

    /**
     * Cached result of computeUnlockedUnits for the stage at the last reset. It stays null until
     * reset has run, which the constructor guarantees, so getUnlockedUnits can read its length.
     */
    private boolean[] unlockedUnits;
    /**
     * Cached result of computeSlotCount for the level at the last reset. Changing score or level
     * directly does not update it until reset runs again.
     */
    private byte slotCount;
    /**
     * Six entries, the largest count computeSlotCount can return. Every entry starts at -1, the
     * same value clear restores.
     */
    public byte[] slots = new byte[6];


    public int enemyHealthPerWave;
    public int enemyBaseHealth;
    public int killReward;
    public int startingGold;
    public boolean instantHelpOff;
    /**
     * Static, so all instances share this one counter, and reset on any instance sets it back to
     * zero.
     */
    public static int resetCount;

    public boolean showUnlockNotice;

    /**
     * Create a new state.
     */
    public GameProgress()
    {
        // The array comes from the field initializer, so it already exists here. Each slot is
        // marked -1 before anything else happens.
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = -1;
        }

        this.highScores = new int[3];
        this.highMoves = new int[3];

        this.buttons = new boolean[8];

        // Runs after the arrays are allocated so the cached level, unlocked units and slot count
        // exist before any getter is called.
        this.reset();
    }

    /**
     * Recompute the level, the unlocked units and the slot count and reset the move counters.
     */
    public final void reset()
    {
        // updateLevel must run first because computeSlotCount reads level. With the other order
        // the slot count would follow the previous level.
        this.updateLevel();
        this.unlockedUnits = this.computeUnlockedUnits();
        this.slotCount = this.computeSlotCount();

        this.moves = 0;

        // Clears the shared static counter for every instance, not just this one.
        resetCount = 0;
    }

    public final void addScore(int toadd)
    {
        score += toadd;
    }


    public final void addMoves(int toadd)
    {
        moves += toadd;
    }

    /**
     * Update the current level from the score.
     */
    public final void updateLevel()
    {
        // The bands are half-open, so 1499 gives level 2 and 1500 gives level 3. A negative score
        // matches no band and leaves level unchanged. hasLevelUp repeats these thresholds, so both
        // places must change together.
        if (this.score >= 0 && this.score < 400)
        {
            this.level = 0;
        }

        if (this.score >= 400 && this.score < 900)
        {
            this.level = 1;
        }

        if (this.score >= 900 && this.score < 1500)
        {
            this.level = 2;
        }

        if (this.score >= 1500 && this.score < 2100)
        {
            this.level = 3;
        }

        if (this.score >= 2100 && this.score < 2800)
        {
            this.level = 4;
        }

        if (this.score >= 2800 && this.score < 3600)
        {
            this.level = 5;
        }

        if (this.score >= 3600 && this.score < 4500)
        {
            this.level = 6;
        }

        if (this.score >= 4500 && this.score < 5500)
        {
            this.level = 7;
        }

        if (this.score >= 5500 && this.score < 6600)
        {
            this.level = 8;
        }

        if (this.score >= 6600)
        {
            this.level = 9;
        }
    }

    /**
     * Maps bands of level to a slot count: 0 gives 2, 1–2 give 3, 3–5 give 4, 6–8 give 5 and 9
     * gives 6. For example, level 4 yields 4. A level outside 0–9 matches no branch and returns 0.
     */
    public final byte computeSlotCount()
    {
        byte rank = 0;

        if (this.level == 0)
        {
            rank = 2;
        }
        else if (this.level >= 1 && this.level < 3)
        {
            rank = 3;
        }
        else if (this.level >= 3 && this.level < 6)
        {
            rank = 4;
        }
        else if (this.level >= 6 && this.level < 9)
        {
            rank = 5;
        }
        else if (this.level == 9)
        {
            rank = 6;
        }

        return rank;
    }

    public final byte getSlotCount()
    {
        // When GameStage.stage equals 8, the full six slots are returned and the cached slotCount
        // is ignored.
        if (GameStage.stage == 8)
        {
            return 6;
        }
        return this.slotCount;
    }

    /**
     * Compute the units unlocked by the current stage.
     *
     * @return One flag per unit.
     */
    public final boolean[] computeUnlockedUnits()
    {
        // Twelve unit flags. Each stage unlocks a superset of the previous stage's units, adding
        // one at a time in the order 0, 2, 1, 5, 3, 6, 8, 4. Stages 7 and 8 add 7 and 9, and only
        // stage 9 also unlocks 10 and 11. A stage outside 0–9 leaves every flag false.
        boolean[] tiles = new boolean[12];

        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = false;
        }

        switch (this.stage)
        {
            case 0 :
                tiles[0] = true;
                tiles[2] = true;
                break;

            case 1 :
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                break;

            case 2 :
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                tiles[5] = true;
                break;

            case 3 :
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                tiles[5] = true;
                tiles[3] = true;
                break;

            case 4 :
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                tiles[5] = true;
                tiles[3] = true;
                tiles[6] = true;
                break;

            case 5 :
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                tiles[5] = true;
                tiles[3] = true;
                tiles[6] = true;
                tiles[8] = true;
                break;

            case 6 :
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                tiles[5] = true;
                tiles[3] = true;
                tiles[6] = true;
                tiles[8] = true;
                tiles[4] = true;
                break;

            case 7: case 8:
                tiles[0] = true;
                tiles[2] = true;
                tiles[1] = true;
                tiles[5] = true;
                tiles[3] = true;
                tiles[6] = true;
                tiles[8] = true;
                tiles[4] = true;
                tiles[7] = true;
                tiles[9] = true;
                break;

            case 9 :
                for (int i = 0; i < tiles.length; i++)
                {
                    tiles[i] = true;
                }
                break;
        }

        return tiles;
    }

    public final boolean[] getUnlockedUnits()
    {
        boolean[] allUnlocked = new boolean[this.unlockedUnits.length];
        // Under GameStage.stage 8, each call builds and returns a new all-true array. Otherwise
        // the cached array itself is returned, so a caller that writes into it changes this
        // object's state.
        if (GameStage.stage == 8)
        {
            for (int i = 0; i < allUnlocked.length; i++)
            {
                allUnlocked[i] = true;
            }

            return allUnlocked;
        }
        return this.unlockedUnits;
    }

    /**
     * Eight visibility flags chosen by stage. Stages 1 and 2 show the same two slots, stage 4
     * shows 0–6 except 5, stages 5 and 6 show 0–6, and stages 7 and 8 show all eight. Stage 9 or
     * any other value shows none.
     */
    public final boolean[] computeVisibleSlots()
    {
        boolean[] slots = new boolean[8];
        for (byte i = 0; i < slots.length; i++)
        {
            slots[i] = false;
        }

        switch (stage)
        {
            case 0:
                slots[0] = true;
                break;

            case 1:
                slots[0] = true;
                slots[1] = true;
                break;

            case 2:
                slots[0] = true;
                slots[1] = true;
                break;

            case 3:
                slots[0] = true;
                slots[1] = true;
                slots[6] = true;
                break;

            case 4:
                for (int i = 0; i < 7; i++)
                {
                    if (i != 5)
                    {
                        slots[i] = true;
                    }
                }
                break;

            case 5:
                for (int i = 0; i < 7; i++)
                {
                    slots[i] = true;
                }
                break;

            case 6:
                for (int i = 0; i < 7; i++)
                {
                    slots[i] = true;
                }
                break;

            case 7: case 8:
                for (int i = 0; i < 8; i++)
                {
                    slots[i] = true;
                }
                break;
        }

        return slots;
    }

    /**
     * Counts the true flags from computeVisibleSlots. For example, stage 3 gives 3 (slots 0, 1 and
     * 6) and stage 4 gives 6.
     */
    public final byte countSlots()
    {
        byte count = 0;

        boolean[] slots = computeVisibleSlots();
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i])
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the button index that advanceStage is waiting on for the current stage. Stages 0 and
     * 2 both wait on button 0, and a stage outside 0–8 returns 0.
     */
    public final byte getStageTarget()
    {
        byte target = 0;
        switch (this.stage)
        {
            case 0:
                target = 0;
                break;

            case 1:
                target = 1;
                break;

            case 2:
                target = 0;
                break;

            case 3 :
                target = 6;
                break;

            case 4 :
                // Buttons 2, 3 and 4 are checked in order, and the first one not yet pressed is
                // reported. Once all three are pressed, 5 is returned, the button stage 5 waits
                // on.
                if (!this.buttons[2])
                {
                    target = 2;
                }
                else if (!this.buttons[3])
                {
                    target = 3;
                }
                else if (!this.buttons[4])
                {
                    target = 4;
                }
                else
                {
                    target = 5;
                }
                break;

            case 5 :
                target = 5;
                break;

            case 6 :
                target = 6;
                break;

            case 7 :
                target = 7;
                break;

            case 8:
                target = 0;
                break;
        }

        return target;
    }

    /**
     * Advance to the next stage once the button required by the current
     * stage has been pressed; the last stage wraps back to the first.
     */
    public final void advanceStage()
    {
        // Moves at most one stage per call and returns right after the increment. If the required
        // button is not pressed, nothing changes. Starting from stages 0–6 this never goes past 7,
        // so this method alone never sets stage to 8 or 9.
        switch (stage)
        {
            case 0:
                if(buttons[0])
                {
                    stage++;
                    return;
                }
                break;

            case 1:
                if (buttons[1])
                {
                    stage++;
                    return;
                }
                break;

            case 2:
                if (buttons[0])
                {
                    stage++;
                    return;
                }
                break;

            case 3:
                if (buttons[6])
                {
                    stage++;
                    return;
                }
                break;

            case 4:
                // Stage 4 needs all three buttons at once, in any order, matching the sequence
                // getStageTarget reports.
                if (buttons[2] && buttons[3] && buttons[4])
                {
                    stage++;
                    return;
                }
                break;

            case 5:
                if (buttons[5])
                {
                    stage++;
                    return;
                }
                break;

            case 6:
                if (buttons[6])
                {
                    stage++;
                    return;
                }
                break;

            case 7:
                if (buttons[7])
                {
                    // Stage 7 wraps to 0 instead of incrementing. Buttons are not cleared here, so
                    // flags pressed earlier stay set after the wrap.
                    stage = 0;
                }
                break;

            // Stage 8 has no exit condition here and stays at 8.
            case 8:
                break;
        }
    }

    /**
     * See if we have levelled up.
     *
     * @return True if leveled up, false otherwise.
     */
    public final boolean hasLevelUp()
    {
        // Works out the level the current score belongs to with the same bands as updateLevel, but
        // does not store it.
        byte target = 0;

        if (score >= 0 && score < 400)
        {
            target = 0;
        }

        if (score >= 400 && score < 900)
        {
            target = 1;
        }

        if (score >= 900 && score < 1500)
        {
            target = 2;
        }

        if (score >= 1500 && score < 2100)
        {
            target = 3;
        }

        if (score >= 2100 && score < 2800)
        {
            target = 4;
        }

        if (score >= 2800 && score < 3600)
        {
            target = 5;
        }

        if (score >= 3600 && score < 4500)
        {
            target = 6;
        }

        if (score >= 4500 && score < 5500)
        {
            target = 7;
        }

        if (score >= 5500 && score < 6600)
        {
            target = 8;
        }

        if (score >= 6600)
        {
            target = 9;
        }

        // Compared with the cached level. For example, level 0 with score 950 gives target 2 and
        // returns true. Because level is not updated here, the result stays true until updateLevel
        // runs.
        if (target > this.level)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reset the score, stage, flags, buttons and slots to their initial values.
     */
    public final void clear()
    {
        // Level, unlocked units and slot count are not recomputed here, so reset must follow for
        // the cached values to match the zeroed score and stage. High-score tables and moves are
        // left untouched.
        this.score = 0;
        this.stage = 0;
        this.finished = false;
        this.active = false;

        for (int i = 0; i < this.buttons.length; i++)
        {
            this.buttons[i] = false;
        }

        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i] = -1;
        }
    }


    public final boolean recordHighScore()
    {
        for (int i = 0; i < this.highScores.length; i++)
        {
            // Finds the first entry the score strictly beats and shifts that entry and the ones
            // after it down by one, dropping the last. For example, {500, 300, 100} with score 400
            // stops at index 1, copies 300 into index 2 and yields {500, 400, 300}. A score equal
            // to an entry goes after it.
            if (this.score > this.highScores[i])
            {
                System.arraycopy(this.highScores, i, this.highScores, i + 1, this.highScores.length - i - 1);
                this.highScores[i] = this.score;
                return true;
            }
        }

        return false;
    }


    /**
     * Same insertion as recordHighScore applied to moves, so larger move counts rank higher. It
     * returns false when moves beats no entry.
     */
    public final boolean recordHighMoves()
    {
        for (int i = 0; i < this.highMoves.length; i++)
        {
            if (this.moves > this.highMoves[i])
            {
                System.arraycopy(this.highMoves, i, this.highMoves, i + 1, this.highMoves.length - i - 1);
                this.highMoves[i] = this.moves;
                return true;
            }
        }

        return false;
    }


    /**
     * @return always true.
     */
    public final boolean isValid()
    {
        return true;
    }
}
