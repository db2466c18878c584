/*
 * Runs a scripted, step-by-step tutorial overlay on top of a GameStage. The step field selects
 * which frame, text, flashing highlight and arrow paint draws. handleKey moves step forward when
 * the key that step expects arrives. The two methods share stepTicks: paint is the only method
 * that increments it, and advanceStep zeroes it, so each new step starts with a short blank delay
 * and a longer window in which keys are swallowed. The overlay affects the stage only by writing
 * its fields: it clears tutorialShown on some keys and at the last step, and it sets the cursor
 * position while at step 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TutorialOverlay {
    /**
     * Index of the current script step, 0 through 40. Only advanceStep raises it and only reset
     * rewinds it. handleKey never calls advanceStep from step 40, so the value stops there.
     */
    private int step;
    /**
     * Number of paint calls since the current step began. Every gate in both methods reads it:
     * ticks 0 to 5 draw nothing, the arrow appears above 20 (above 30 in steps 38 to 40), and keys
     * are accepted from 25 (from 36 in steps 38 to 40).
     */
    private int stepTicks;
    /**
     * The stage this overlay writes to: tutorialShown is cleared from handleKey, and cursorX and
     * cursorY are set from paint at step 0.
     */
    private GameStage game;
    private Image pressImage;
    private Sprite pressSprite;
    /**
     * Animates the sprite built in the constructor; drawAndAdvance is called at most once per
     * paint, and only once a step's arrow threshold is passed.
     */
    private SpriteAnimator arrow;

    public TutorialOverlay(GameStage stage) {
        this.game = stage;
        // The image must be loaded before the Sprite is built, because the sprite takes it as an
        // argument, and the animator in turn wraps that sprite.
        this.pressImage = ImageLoader.loadImage("worldmap/five");
        this.pressSprite = new Sprite("/worldmap/press_five.sprite", this.pressImage);
        this.arrow = new SpriteAnimator(this.pressSprite);
        // Starts the script at step 0 with a zero tick count, so the first paint calls fall in the
        // blank period.
        this.reset();
    }

    /**
     * Rewinds the script to its first step. It leaves game.tutorialShown and the cursor fields as
     * they are, so any caller that wants the overlay shown again must set that flag itself.
     */
    public final void reset() {
        this.step = 0;
        this.stepTicks = 0;
    }

    /**
     * Consumes one key press and returns a flag. It returns false only when it advances from step
     * 7, 9, 11 to 14, 17, 27, 29, 31, 33 or 35; every other path, including ignored keys and the
     * tick gate, returns true. It depends on paint having run, because nothing here increments
     * stepTicks.
     */
    public final boolean handleKey(int keyCode) {
        int n = keyCode;
        // This check runs before the tick gate. So at every step except 27, key -7 clears
        // tutorialShown even during the first 25 ticks, when every other key is swallowed. At step
        // 27 the same key is instead one of the keys that advance the step.
        if (n == -7 && this.step != 27) {
            this.game.tutorialShown = false;
        }
        // Worked count: paint calls 1 to 6 see ticks 0 to 5 and draw nothing, and the 25th call
        // leaves ticks at 25. Input is therefore ignored until 19 frames of content have been
        // drawn. The arrow is already showing from the 22nd call, when ticks reach 21.
        if (this.stepTicks < 25) {
            return true;
        }
        // Steps fall into three kinds: some advance on any key (5, 6, 8, 28), some advance only on
        // their listed codes, and step 40 clears the stage flag instead of advancing. A key not
        // listed for a step changes nothing and returns true.
        switch (this.step) {
            case 0: {
                switch (n) {
                    // At step 0, -7 has already cleared the flag above; here it only returns
                    // without advancing, so step stays 0.
                    case -7: {
                        this.game.tutorialShown = false;
                        return true;
                    }
                    // Step 0 accepts one more code (-6) than steps 1 to 4, which advance only on
                    // -5 or 103.
                    case -6:
                    case -5:
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 1: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 2: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 3: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 4: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 5: {
                // Steps 5 and 6 advance on any key code at all, including -7, which has also
                // cleared tutorialShown above.
                this.advanceStep();
                return true;
            }
            case 6: {
                this.advanceStep();
                return true;
            }
            case 7: {
                // Step 7 is the first step that reports false when it advances; any other key
                // leaves the step and returns true.
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 8: {
                // Step 8, like steps 5 and 6, advances on whatever key arrives once the tick gate
                // is passed.
                this.advanceStep();
                return true;
            }
            case 9: {
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 10: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 11: {
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 12: {
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 13: {
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 14: {
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 15: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 16: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 17: {
                switch (n) {
                    // Step 17 advances only on code 109 and reports false when it does.
                    case 109: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 18: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 19: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 20: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 21: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 22: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 23: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 24: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 25: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 26: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 27: {
                // Because of the guard at the top of the method, -7 here advances to step 28
                // without clearing tutorialShown, and it returns false.
                switch (n) {
                    case -7:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 28: {
                // Step 28 advances on any key; this includes -7, which, unlike at step 27, also
                // clears the flag first.
                this.advanceStep();
                return true;
            }
            case 29: {
                switch (n) {
                    // At step 29, -7 does both: the top check clears tutorialShown, and this case
                    // advances to step 30 and returns false.
                    case -7:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 30: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 31: {
                switch (n) {
                    // Step 31 advances only on -2 or 98, and step 33 only on -4 or 104; both
                    // report false when they do.
                    case -2:
                    case 98: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 32: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 33: {
                switch (n) {
                    case -4:
                    case 104: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 34: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 35: {
                switch (n) {
                    case -6:
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return false;
                    }
                }
                return true;
            }
            case 36: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 37: {
                switch (n) {
                    case -5: 
                    case 103: {
                        this.advanceStep();
                        return true;
                    }
                }
                return true;
            }
            case 38: {
                // Steps 38 and 39 add a second gate on top of the one at 25. Keys arriving while
                // ticks are between 25 and 35 are swallowed and return true, so the earliest
                // accepted key comes after the 36th paint call of the step.
                if (this.stepTicks > 35) {
                    switch (n) {
                        case -5: 
                        case 103: {
                            this.advanceStep();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 39: {
                if (this.stepTicks > 35) {
                    switch (n) {
                        case -5: 
                        case 103: {
                            this.advanceStep();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 40: {
                if (this.stepTicks > 35) {
                    switch (n) {
                        case -5: 
                        case 103: {
                            // The last step never calls advanceStep. Each accepted key only clears
                            // the flag again, and step stays at 40 until reset is called.
                            this.game.tutorialShown = false;
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Draws the current step and then counts the frame. The first six calls after any step change
     * only increment stepTicks and return. After that, each call draws the step's content and then
     * increments stepTicks. Drawing therefore sees the value before the increment: the seventh
     * call draws with tick 6.
     */
    public final void paint(Graphics g) {
        // Worked count: ticks 0 to 5 take this branch, so the sixth call leaves ticks at 6 and the
        // seventh call is the first to draw.
        if (this.stepTicks <= 5) {
            this.stepTicks++;
            return;
        }
        switch (this.step) {
            case 0: {
                // Step 0 rewrites the stage cursor on every drawn frame: x = 160 and y = 224 + 64
                // = 288. It overrides any change the stage makes while this step is showing.
                this.game.cursorX = 160;
                this.game.cursorY = 224 + 64;
                // The centred dialogs (steps 0, 1, 15 and 40) all use this frame at 160, 120 with
                // size 200 by 100 and final argument 3. Their text is horizontally centred on x =
                // 160.
                GameScreen.drawFrame(g, 160, 120, 200, 100, 3);
                GfxUtil.drawText(g, "\u662f\u5426\u89c2\u770b\u6559\u7a0b\uff1f", 160, 90, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                // The two labels sit 50 px either side of the centre: one starts at x = 110 (LEFT
                // anchor), and the other ends at x = 210 (RIGHT anchor).
                GfxUtil.drawText(g, "\u662f", 110, 140, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                GfxUtil.drawText(g, "\u5426", 210, 140, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                break;
            }
            case 1: {
                GameScreen.drawFrame(g, 160, 120, 200, 100, 3);
                // Moving the top-anchored line up by half a font height centres it vertically on y
                // = 120. For example, a fontHeight of 16 gives 16 >> 1 = 8 and a top edge of 112.
                GfxUtil.drawText(g, "\u6b22\u8fce\u6765\u5230\u90e8\u961f\u914d\u7f6e\u533a:", 160, 120 - (Balance.fontHeight >> 1), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                // The arrow is drawn only from tick 21, so it starts animating a few frames before
                // handleKey begins accepting keys at tick 25.
                if (this.stepTicks > 20) {
                    this.arrow.drawAndAdvance(g, 240, 150);
                }
                break;
            }
            case 2: {
                // The highlight is drawn before the frame, so where they overlap the frame covers
                // the outline. Steps such as 9, 12 and 16 draw their highlight after the text,
                // which keeps it on top.
                this.drawHighlight(g, 45, 8, 222, 36, this.stepTicks);
                GameScreen.drawFrame(g, 45, 60, 206, 150, 20);
                // Each wrapped-text box is its frame inset by 10 px on every side. Here the frame
                // 45, 60, 206 by 150 gives text at 55, 70 with size 186 by 130, that is x + 10, y
                // + 10, w − 20, h − 20. Every step keeps this relation.
                GameScreen.drawWrappedText(g, "\u4e0a\u65b9\u662f\u51fa\u6218\u5355\u4f4d\u533a,\u51fa\u6218\u5355\u4f4d\u9009\u62e9\u533a\u4e2d\u7684[\uff1f]\u56fe\u6807\u4ee3\u8868\u5f85\u9009\u51fa\u6218\u5355\u4f4d\u3002", 55, 70, 186, 130, this.stepTicks, 0xFFFFFF);
                // Breaking out skips only the arrow; the increment at the end of paint still runs.
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 228, 188);
                break;
            }
            case 3: {
                this.drawHighlight(g, 130, 48, 138, 99, this.stepTicks);
                GameScreen.drawFrame(g, 19, 151, 221, 79, 20);
                GameScreen.drawWrappedText(g, "\u4e0b\u65b9\u662f\u6b66\u5668\u4ed3\u5e93\u533a, \u8fd9\u91cc\u7684\u9501\u5934\u4ee3\u8868\u4f60\u8fd8\u65e0\u6cd5\u4f7f\u7528,\u9700\u8981\u7b49\u5230\u4ee5\u540e\u7684\u6218\u5f79\u4e2d\u5f00\u542f\u3002", 29, 161, 201, 59, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 221, 213);
                break;
            }
            case 4: {
                this.drawHighlight(g, 16, 154, 282, 73, this.stepTicks);
                GameScreen.drawFrame(g, 15, 23, 228, 98, 20);
                GameScreen.drawWrappedText(g, "\u4e0b\u65b9\u662f\u8bf4\u660e\u6587\u672c. \u91cc\u9762\u4f1a\u63d0\u4f9b\u57fa\u672c\u7684\u4fe1\u606f", 25, 33, 208, 78, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 224, 103);
                break;
            }
            case 5: {
                this.drawHighlight(g, 41, 9, 226, 34, this.stepTicks);
                GameScreen.drawFrame(g, 30, 58, 200, 134, 20);
                GameScreen.drawWrappedText(g, "\u51fa\u6218\u5355\u4f4d\u9009\u62e9\u533a\u4e2d\u7684[\uff1f]\u56fe\u6807\u4ee3\u8868\u5f85\u9009\u51fa\u6218\u5355\u4f4d\u3002\u9501\u5934\u56fe\u6807\u4ee3\u8868\u5c1a\u672a\u5f00\u542f\u3002\u5f53\u4f60\u9009\u62e9\u5b8c\u51fa\u6218\u5355\u4f4d\u4ee5\u540e\u9009\u62e9\u5bf9\u53f7\u5c31\u53ef\u4ee5\u8fdb\u5165\u6218\u6597\u4e86\u3002", 40, 68, 180, 114, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 212, 173);
                break;
            }
            case 6: {
                GameScreen.drawFrame(g, 43, 54, 225, 143, 20);
                GameScreen.drawWrappedText(g, "\u5149\u6807\u5728\u51fa\u6218\u5355\u4f4d\u9009\u62e9\u533a\u7684[\uff1f]\u56fe\u6807\u4e2d\u70b9\u51fb\u4e2d\u952e/5\u952e/\u5de6\u8f6f\u952e\u53ef\u4ee5\u8ba9\u5149\u6807\u8fdb\u5165\u53ef\u652f\u914d\u5355\u4f4d\u4ed3\u5e93\u533a\u3002\u6211\u4eec\u6765\u8bd5\u4e00\u4e0b", 53, 64, 205, 123, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 250, 176);
                break;
            }
            case 7: {
                // Steps 7, 11 and 14 draw only flashing outlines, with no frame, text or arrow.
                this.drawHighlight(g, 44, 151, 216, 57, this.stepTicks);
                break;
            }
            case 8: {
                GameScreen.drawFrame(g, 42, 117, 221, 81, 20);
                GameScreen.drawWrappedText(g, "\u5f88\u597d, \u6211\u4eec\u6765\u9009\u4e00\u4e0b\u666e\u901a\u58eb\u5175\u3002", 52, 127, 201, 61, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 242, 178);
                break;
            }
            case 9: {
                GameScreen.drawFrame(g, 35, 111, 227, 90, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u8bf7\u6309\"5\"\u952e(\u6216\u4e2d\u952e, \u5de6\u8f6f\u952e)", 45, 121, 207, 70, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks > 20) {
                    this.arrow.drawAndAdvance(g, 246, 184);
                }
                // In this step the arrow is drawn before the highlight, so the outline is painted
                // over it wherever the two cross.
                this.drawHighlight(g, 132, 46, 41, 38, this.stepTicks);
                break;
            }
            case 10: {
                GameScreen.drawFrame(g, 36, 52, 226, 138, 20);
                GameScreen.drawWrappedText(g, "\u5f88\u597d, \u51fa\u6218\u5355\u4f4d\u7684\u7b2c\u4e00\u4e2a\u5355\u5143\u5df2\u7ecf\u6709\u4e86\u666e\u901a\u58eb\u5175\u3002\u6211\u4eec\u63a5\u4e0b\u6765\u53ef\u4ee5\u9009\u62e9\u4e00\u4e2a\u5bfc\u5f39\u5175", 46, 62, 206, 118, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 45, 4, 42, 42, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 240, 169);
                break;
            }
            case 11: {
                this.drawHighlight(g, 73, 3, 42, 42, this.stepTicks);
                // Step 11 flashes two regions at once; both use the same tick, so they change
                // colour together.
                this.drawHighlight(g, 24, 148, 239, 64, this.stepTicks);
                break;
            }
            case 12: {
                GameScreen.drawFrame(g, 43, 160, 211, 62, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u8bf7\u6309'5'\u952e", 53, 170, 191, 42, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 193, 45, 43, 41, this.stepTicks);
                break;
            }
            case 13: {
                GameScreen.drawFrame(g, 50, 60, 215, 130, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u90e8\u961f\u5df2\u7ecf\u914d\u7f6e\u5b8c\u6bd5\u4e86, \u5f53\u6240\u6709\u7684\u7a7a\u95f4\u7528\u6ee1\u540e\u5149\u6807\u4f1a\u505c\u5728\u5bf9\u53f7\u4e0a, \u6309'5'\u952e\u8fdb\u5165\u6218\u573a\u5427\u3002", 60, 70, 195, 110, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 226, 3, 40, 42, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 246, 170);
                break;
            }
            case 14: {
                this.drawHighlight(g, 96, 130, 39, 38, this.stepTicks);
                break;
            }
            case 15: {
                // Reuses the centred dialog layout from step 1, with the same half-font-height
                // vertical offset.
                GameScreen.drawFrame(g, 160, 120, 200, 100, 3);
                GfxUtil.drawText(g, "\u8fd9\u91cc\u5c31\u662f\u6218\u573a\u3002", 160, 120 - (Balance.fontHeight >> 1), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 240, 150);
                break;
            }
            case 16: {
                GameScreen.drawFrame(g, 45, 61, 227, 130, 20);
                GameScreen.drawWrappedText(g, "\u4f60\u53ef\u4ee5\u4f7f\u7528'0'\u952e\u6253\u5f00\u5c0f\u5730\u56fe, \u5c0f\u5730\u56fe\u53ef\u4ee5\u7528\u6765\u89c2\u5bdf\u654c\u4eba\u7684\u4f4d\u7f6e\u6216\u67e5\u770b\u6218\u7565\u8865\u7ed9\u7269\u8d44\u7684\u7a7a\u6295\u5730\u70b9\u3002 \u6211\u4eec\u8bd5\u4e00\u4e0b", 55, 71, 207, 110, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks > 20) {
                    this.arrow.drawAndAdvance(g, 252, 170);
                }
                // Steps 16, 17 and 25 highlight regions that all start at 0, 15 and are 90 wide;
                // only the height differs (13, 15 and 90).
                this.drawHighlight(g, 0, 15, 90, 13, this.stepTicks);
                break;
            }
            case 17: {
                GameScreen.drawFrame(g, 68, 100, 156, 44, 20);
                GameScreen.drawWrappedText(g, "\u8bf7\u6309'0'\u952e", 78, 110, 136, 24, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 0, 15, 90, 15, this.stepTicks);
                break;
            }
            case 18: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u5f88\u597d, \u6211\u4eec\u6765\u770b\u770b\u5176\u4ed6\u4fe1\u606f\u680f\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 19: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u5de6\u4e0a\u89d2\u7684\u4fe1\u606f\u680f\u663e\u793a\u5df2\u5e03\u7f6e\u7684\u4eba\u53e3\u548c\u5f53\u524d\u53ef\u5e03\u7f6e\u7684\u6700\u5927\u4eba\u53e3\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks > 20) {
                    this.arrow.drawAndAdvance(g, 247, 146);
                }
                this.drawHighlight(g, 49, 0, 75, 19, this.stepTicks);
                break;
            }
            case 20: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u4eba\u53e3\u53f3\u8fb9\u7684\u4fe1\u606f\u680f\u8868\u793a\u73b0\u5728\u53ef\u4ee5\u652f\u914d\u7684\u91d1\u94b1, \u91d1\u94b1\u53ef\u4ee5\u7531\u51fb\u6740\u602a\u7269\uff0c\u8865\u7ed9\u7bb1\u7b49\u6e20\u9053\u83b7\u5f97\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks > 20) {
                    this.arrow.drawAndAdvance(g, 247, 146);
                }
                this.drawHighlight(g, 126, 0, 88, 18, this.stepTicks);
                break;
            }
            case 21: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u53f3\u4e0a\u65b9\u7684\u56fe\u6807\u662f\u4f60\u7684\u80a9\u7ae0,\u6839\u636e\u4f60\u7684\u519b\u8854\u8fdb\u884c\u53d8\u5316\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 273, 0, 67, 19, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 22: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u65b9\u5f62\u95ea\u70c1\u6846\u5185\u7684\u6570\u5b57\u4e3a\u6b64\u5173\u5361\u602a\u7269\u7684\u6ce2\u6570\u548c\u5f53\u524d\u6ce2\u6570", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 59, 284, 36, 16, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 23: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u4e0b\u65b9\u7684\u8fd9\u4e00\u6570\u636e\u8868\u793a\u4f60\u7684\u751f\u547d\u503c\uff0c\u5f53\u6709\u602a\u7269\u5230\u8fbe\u51fa\u53e3\u65f6\u4f1a\u6263\u9664\u4f60\u7684\u751f\u547d\u503c\u3002\u4e3a\u96f6\u65f6\u6e38\u620f\u7ed3\u675f\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 54, 222, 52, 15, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 24: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u751f\u547d\u503c\u53f3\u8fb9\u663e\u793a\u7684\u662f\u4f60\u7684\u529f\u52cb, \u5f53\u5230\u8fbe\u4e00\u5b9a\u6570\u503c\u65f6\u4f1a\u63d0\u5347\u4f60\u7684\u519b\u8854, \u529f\u52cb\u53ef\u4ee5\u901a\u8fc7\u51fb\u6740\u602a\u7269\u83b7\u5f97", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 103, 215, 97, 24, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 25: {
                // The tall 90 by 90 highlight is drawn before the frame, so the frame at 45, 64 is
                // painted over part of it.
                this.drawHighlight(g, 0, 15, 90, 90, this.stepTicks);
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u518d\u8fc7\u4e00\u6bb5\u65f6\u95f4\u602a\u7269\u4f1a\u4ece\u5730\u56fe\u4e0a\u7d2b\u8272\u70b9\u4f4d\u7f6e\u51fa\u73b0\uff0c\u51fa\u53e3\u5219\u662f\u84dd\u8272\u7684\u70b9\u3002\u4f60\u53ef\u4ee5\u5728\u5c0f\u5730\u56fe\u770b\u5230\u602a\u7269\u7684\u79fb\u52a8\u8def\u7ebf\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 26: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u63a5\u4e0b\u6765\u6211\u6765\u6559\u4f60\u5982\u4f55\u5efa\u9020\u81ea\u5df1\u7684\u90e8\u961f\u3002 \u6309'5'\u952e\uff0c \u4e2d\u95f4\u952e\u6216\u53f3\u8f6f\u4ef6\u53ef\u4ee5\u8fdb\u5165\u5efa\u9020\u754c\u9762\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 27: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u6309 '5' \u952e\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                // Step 27 pairs its text with a highlight. It is the one step where -7 advances
                // instead of only clearing the stage flag.
                this.drawHighlight(g, 195, 300, 41, 32, this.stepTicks);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 247, 146);
                break;
            }
            case 28: {
                this.drawHighlight(g, 168, 17, 90, 116, this.stepTicks);
                GameScreen.drawFrame(g, 23, 136, 252, 86, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u6211\u4eec\u53ef\u4ee5\u770b\u5230\u5728\u90e8\u961f\u914d\u7f6e\u533a\u5df2\u7ecf\u914d\u7f6e\u597d\u7684\u90e8\u961f\uff0c \u6309\u65b9\u5411\u952e\u53ef\u4ee5\u9009\u62e9\u4f60\u60f3\u8981\u5efa\u9020\u7684\u90e8\u961f\u3002 \u6211\u4eec\u5148\u6765\u5efa\u9020\u4e00\u4e2a\u666e\u901a\u58eb\u5175\u3002", 33, 146, 232, 66, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 258, 205);
                break;
            }
            case 29: {
                GameScreen.drawFrame(g, 35, 148, 239, 72, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u8bf7\u6309'5'\u952e", 45, 158, 219, 52, this.stepTicks, 0xFFFFFF);
                this.drawHighlight(g, 174, 21, 44, 48, this.stepTicks);
                break;
            }
            case 30: {
                GameScreen.drawFrame(g, 46, 149, 209, 82, 20);
                GameScreen.drawWrappedText(g, "\u73b0\u5728\u4f60\u53ef\u4ee5\u5c06\u8fd9\u4e2a\u58eb\u5175\u5b89\u653e\u5728\u9002\u5f53\u7684\u4f4d\u7f6e\uff0c\u5355\u4f4d\u4e0d\u80fd\u5efa\u9020\u5728\u6cb3\u91cc\uff0c\u8bf7\u5c06\u5b83\u79fb\u52a8\u5230\u5cb8\u4e0a\u3002", 56, 159, 189, 62, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 236, 212);
                break;
            }
            case 31: {
                GameScreen.drawFrame(g, 46, 149, 209, 82, 20);
                // Steps 31, 33 and 35 show a short text with no arrow and no highlight, and wait
                // for their specific keys.
                GameScreen.drawWrappedText(g, "\u8bf7\u6309'8'", 56, 159, 189, 62, this.stepTicks, 0xFFFFFF);
                break;
            }
            case 32: {
                GameScreen.drawFrame(g, 46, 149, 209, 82, 20);
                GameScreen.drawWrappedText(g, "\u4f46\u662f\u8fd9\u4e2a\u4f4d\u7f6e\u592a\u8fc7\u9760\u8fd1\u51fa\u53e3\uff0c\u6211\u4eec\u5411\u53f3\u79fb\u52a8\u4e00\u683c\u3002", 56, 159, 189, 62, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 236, 212);
                break;
            }
            case 33: {
                GameScreen.drawFrame(g, 46, 149, 209, 82, 20);
                GameScreen.drawWrappedText(g, "\u8bf7\u6309'6'", 56, 159, 189, 62, this.stepTicks, 0xFFFFFF);
                break;
            }
            case 34: {
                GameScreen.drawFrame(g, 46, 149, 209, 82, 20);
                GameScreen.drawWrappedText(g, "\u8fd9\u4e2a\u4f4d\u7f6e\u6bd4\u8f83\u5408\u7406\uff0c\u5c31\u5728\u8fd9\u91cc\u5efa\u9020\u5427\u3002", 56, 159, 189, 62, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                // The arrow sits at 176, 260, which is below the frame's bottom edge (149 + 82 =
                // 231), unlike the arrows of the neighbouring steps.
                this.arrow.drawAndAdvance(g, 176, 260);
                break;
            }
            case 35: {
                GameScreen.drawFrame(g, 46, 149, 209, 82, 20);
                GameScreen.drawWrappedText(g, "\u8bf7\u6309'5'", 56, 159, 189, 62, this.stepTicks, 0xFFFFFF);
                break;
            }
            case 36: {
                GameScreen.drawFrame(g, 45, 64, 223, 102, 20);
                GameScreen.drawWrappedText(g, "\u8fd9\u6837\uff0c \u4e00\u4e2a\u666e\u901a\u58eb\u5175\u5c31\u8fdb\u5165\u5efa\u9020\u72b6\u6001\u4e86\uff0c\u5efa\u9020\u90e8\u961f\u9700\u8981\u6d88\u8017\u8d44\u91d1\uff0c \u5e76\u6d88\u8017\u4e00\u5b9a\u7684\u65f6\u95f4\u3002", 55, 74, 203, 82, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 250, 144);
                break;
            }
            case 37: {
                GameScreen.drawFrame(g, 55, 55, 207, 136, 20);
                GameScreen.drawWrappedText(g, "\u628a\u5149\u6807\u79fb\u52a8\u5230\u5df2\u65b9\u5355\u4f4d\u4e0a\u70b9\u51fb5\u952e\u6216\u4e2d\u952e\uff0c\u4f1a\u51fa\u73b0\u5355\u4f4d\u5904\u7406\u9762\u677f\u3002\u53ef\u4ee5\u8fdb\u884c\u5347\u7ea7\u64cd\u4f5c\uff0c\u8ba9\u5355\u4f4d\u83b7\u5f97\u66f4\u9ad8\u7684\u6027\u80fd\uff0c\u4e5f\u53ef\u4ee5\u51fa\u552e\u56de\u7b3c\u8d44\u91d1\u3002\u4e5f\u6709\u67e5\u770b\u5f53\u524d\u5355\u4f4d\u72b6\u6001\u529f\u80fd\u3002", 65, 65, 187, 116, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 20) break;
                this.arrow.drawAndAdvance(g, 244, 171);
                break;
            }
            case 38: {
                GameScreen.drawFrame(g, 55, 55, 207, 136, 20);
                GameScreen.drawWrappedText(g, "\u654c\u4eba\u5feb\u6765\u4e86\uff0c\u57fa\u672c\u64cd\u4f5c\u5230\u6b64\u4e3a\u6b62\u3002 \u5982\u679c\u4f60\u5728\u6e38\u620f\u4e2d\u8fd8\u9700\u8981\u5e2e\u52a9\uff0c\u8bf7\u67e5\u770b\u5de6\u952e\u83dc\u5355\u91cc\u7684'\u5e2e\u52a9'\u4e00\u680f\u3002", 65, 65, 187, 116, this.stepTicks, 0xFFFFFF);
                // Steps 38 to 40 raise the arrow threshold to 30, which pairs with the key
                // threshold of 35 in handleKey: the arrow shows for five ticks (31 to 35) before
                // input is taken.
                if (this.stepTicks <= 30) break;
                this.arrow.drawAndAdvance(g, 244, 171);
                break;
            }
            case 39: {
                GameScreen.drawFrame(g, 55, 55, 207, 136, 20);
                GameScreen.drawWrappedText(g, "\u4f60\u8fd8\u9700\u8981\u8865\u5145\u81ea\u5df1\u7684\u90e8\u961f,\u8d76\u7d27\u5728\u5e03\u7f6e\u4e00\u4e2a\u69b4\u5f39\u5175\u5427\u3002", 65, 65, 187, 116, this.stepTicks, 0xFFFFFF);
                if (this.stepTicks <= 30) break;
                this.arrow.drawAndAdvance(g, 244, 171);
                break;
            }
            case 40: {
                GameScreen.drawFrame(g, 160, 120, 200, 100, 3);
                GfxUtil.drawText(g, "\u5f00\u59cb\u6218\u6597\u5427!", 160, 120 - (Balance.fontHeight >> 1), 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                if (this.stepTicks <= 30) break;
                // This last case has no break; since nothing follows it inside the switch, control
                // simply reaches the increment below.
                this.arrow.drawAndAdvance(g, 250, 160);
            }
        }
        // The count rises only after drawing, and only on frames past the blank period, so
        // handleKey's gates measure drawn frames plus the six blank ones.
        ++this.stepTicks;
    }

    /**
     * Called only from handleKey. Zeroing the ticks restarts the blank period, the arrow delay and
     * the input gate for the next step.
     */
    private void advanceStep() {
        ++this.step;
        this.stepTicks = 0;
    }

    // Three nested outlines that alternate between cyan and red with the tick count.
    private void drawHighlight(Graphics g, int x, int y, int w, int h, int tick) {
        // Since tick is stepTicks, the colour changes as frames are drawn: 0x00FFFF on ticks
        // divisible by 4 (8, 12, 16) and 0xFF0000 on the three ticks between (9, 10, 11). Each of
        // the three rectangles is one pixel larger on every side than the one before. For example,
        // x = 45, y = 8, w = 222, h = 36 also draws 44, 7, 224, 38 and 43, 6, 226, 40.
        if (tick % 4 == 0) {
            GfxUtil.drawOutlineRect(g, x, y, w, h, 65535);
            GfxUtil.drawOutlineRect(g, x - 1, y - 1, w + 2, h + 2, 65535);
            GfxUtil.drawOutlineRect(g, x - 2, y - 2, w + 4, h + 4, 65535);
        } else {
            // Both branches draw the same three rectangles, so only the colour varies between
            // frames, never the size or position.
            GfxUtil.drawOutlineRect(g, x, y, w, h, 0xFF0000);
            GfxUtil.drawOutlineRect(g, x - 1, y - 1, w + 2, h + 2, 0xFF0000);
            GfxUtil.drawOutlineRect(g, x - 2, y - 2, w + 4, h + 4, 0xFF0000);
        }
    }
}
