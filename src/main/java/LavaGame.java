/*
 * Runs a whole lava-flow puzzle game on one full-screen canvas: title menu, story, help, play,
 * bonus stage, ending, high scores and a score-upload screen, chosen by the integer screenId. A
 * Timer task fires every 83 ms; it advances frameCounter, steps the game logic and asks for
 * repaints. paint dispatches on screenId and draws everything into a shared 128×128 back buffer,
 * which is then copied to the display. A screen change goes through startTransition, whose wipe
 * the timer watches, then switchScreen, which pauses the timer's per-screen work and calls
 * setScreen on a new thread to free and reload images. Most state is static and is shared by the
 * timer, event, loader and network threads.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object can be the body of the network thread that setScreen
 * starts for screen 33.
 */
public final class LavaGame extends FullCanvas
    implements Runnable {

    public MainMidlet midlet;
    /**
     * Holds phone, password, uid, versionCode and the scores array; it is saved when a game is
     * lost and after each network reply.
     */
    public UserSession playerData;
    public Timer timer;
    /**
     * Created by initSound each time the title screen loads, then stopped or replayed by the sound
     * toggles in the main menu and the pause menu.
     */
    public static SoundPlayer sound;

    /**
     * 0 means no overlay, 1 the pause menu that cycles through pauseItems, 2 the plain "Pause"
     * message set by hideNotify; handleGameKey and paintGame both branch on it.
     */
    public byte overlayState;
    /**
     * Cursor for the three high-score options (0 back to main, 1 resume level, 2 restart),
     * wrapping within 0..2.
     */
    public byte optionIndex;
    /**
     * Index into menuItems, wrapping within 0..5.
     */
    public byte menuCursor;
    /**
     * Raised by nextLevel: level%10 picks the pipe layout, level%3 == 0 triggers the bonus stage,
     * and (level-1)/5 sets difficulty.
     */
    public byte level;
    /**
     * Index into pauseItems while overlayState is 1.
     */
    public byte overlayCursor;
    /**
     * 1 for the story's first picture and 2 for the cave picture; the story wipe raises it.
     */
    public byte storyStage;
    /**
     * 1 shows the ending picture, 2 the closing lines, and 3 or more leaves for the high-score
     * screen.
     */
    public byte endingStage;
    /**
     * Page within a story stage; DOWN or 8 raises it up to 4.
     */
    public byte storyStep;

    /**
     * Ticks since the current screen or level began. On wrap it restarts at 49 rather than 0,
     * which is past ticks 31 and 45, so a long session never reshuffles the pipes or replays the
     * start sound.
     */
    public static int frameCounter;
    /**
     * Height in pixels of the black bars closing in from top and bottom during pause; it moves in
     * steps of 16 between 0 and 64, and 64 bars meet in the middle of the 128-pixel screen.
     */
    public static int fadeHeight;
    /**
     * Vertical text offset on the help and about screens; it stays zero or a negative multiple of
     * 72, which is one page of six 12-pixel lines.
     */
    public static int scrollOffset;
    /**
     * Score threshold for the ending: a final score above 200 gives the escaped ending, 200 or
     * less the trapped one.
     */
    public static int targetScore;
    /**
     * Lane 0..3 where the player's marker stands; left and right keys move it by one within that
     * range.
     */
    public static int laneIndex;
    /**
     * Number of pipes chosen by shuffleGrid; with full-grid layouts it is the number of pipes left
     * after removal.
     */
    public static int blockCount;
    /**
     * Tile number 1..9 derived from a grid cell as gap + 1 + row * 3; drawTile turns it into a
     * pixel position.
     */
    public static int tileIndex;
    /**
     * Lane 0..3 where the lava source appears, picked at random by nextLevel; replayMoves starts
     * its trace from here.
     */
    public static int startLane;
    /**
     * Lane the lava head is in now; updatePlayer changes it through movePlayer whenever the lava
     * crosses a pipe.
     */
    public static int lane;
    /**
     * (level - 1) / 5 * 5, so 0 for levels 1-5, 5 for 6-10, and so on; paintGame caps it at 20
     * when it computes the lava start delay.
     */
    public static int difficulty;
    /**
     * Top edge of the sliding game-over picture; it grows by 6 each painted frame until it passes
     * 108.
     */
    public static int gameOverY;
    /**
     * -1 when no lane is marked, otherwise the lane the player marked with FIRE or 5; the level is
     * won only if the lava reaches the top in this lane.
     */
    public static int heldBlock;
    /**
     * Per-level tick counter set to 60 by nextLevel; on a win it runs 60 down to 40 for the Bravo
     * pause, and on a loss 60 down to 1 before the ending.
     */
    public static int countdown;
    /**
     * The next four fields are scratch values for spawning pickups: a lane x plus 5, a y of
     * 128..167 below the screen, a kind 0..3 and a speed 4..13.
     */
    public static int spriteX;
    public static int spriteY;
    public static int spriteKind;
    public static int spriteSpeed;
    /**
     * Bonus-stage time units, starting at 20 and dropping one every 9 ticks.
     */
    public static int timeLeft;
    public static int bravoTimer;
    /**
     * Height of the black wipe bars used by the story and ending stage changes, moving by 16
     * between 0 and 64.
     */
    public static int wipeOffset;
    /**
     * Raised by 10 for each level won in the shown code and reset to 0 whenever play starts.
     */
    public static int score;

    public static Graphics backGraphics;
    /**
     * Created once, because the constructor checks the static backGraphics, and reused by every
     * screen and instance.
     */
    public static Image backBuffer;
    public static Image background;
    public static Image coverImage;
    public static Image topBackground;
    public static Image bottomBackground;
    public static Image bottomLava;
    public static Image pipeImage;
    public static Image gameOverImage;
    public static Image story2Image;
    public static Image endingImage;
    public static Image standImage;
    public static Image logoImage;
    public static Image logo1Image;
    public static Image logo2Image;
    /**
     * Four arrows cut from one sheet: index 0 is drawn when help text can scroll back, 1 when more
     * text follows, and 3 and 2 flank menu items on the left and right.
     */
    public static Image[] arrowImages;
    /**
     * Index 0 is the animated lava source, 1-3 the upward, right and left lava pieces, and 4-7 the
     * turn pieces that movePlayer draws.
     */
    public static Image[] lavaFrames;

    /**
     * Set when the lava reaches the top in an unmarked lane. It stays true through the ending and
     * high-score screens so that "Resume level" can replay that level.
     */
    public static boolean lavaLocked;
    public static boolean movingLeft;
    public static boolean movingRight;
    /**
     * keyPressed ignores every key while this is false, which covers transitions, the Bravo pause
     * and the game-over animation.
     */
    public static boolean inputEnabled;
    /**
     * When true, paintGame repaints the lower board (background, lava strip and "?") before
     * drawing pipes over it.
     */
    public static boolean redrawBoard;
    /**
     * Set when the lava reaches the top in the marked lane, or when bonus time runs out; it starts
     * the Bravo countdown in the timer.
     */
    public static boolean levelComplete;
    /**
     * One-shot request to draw the pipes; paintGame clears it together with redrawBoard once the
     * tiles are drawn.
     */
    public static boolean drawGrid;
    public static boolean bonusStage;
    /**
     * Set when a pause overlay is closed; paintGame then redraws the board and replays moveLog,
     * because the fade bars painted over the lava trail.
     */
    public static boolean resumeRequested;
    /**
     * The two flags below run the black-bar wipe between story stages and between ending stages.
     */
    public static boolean storyWipe;
    public static boolean endingWipe;

    /**
     * Holds the player sprite and the ten pickups; it is updated every tick in play and drawn by
     * paintGame.
     */
    public static SpriteManager spriteLayer;
    public String[] helpLines;
    public String[] menuItems;
    public String[] pauseItems;

    /**
     * Record of every lava step as letters and digits. A letter a-e resets y to rowY[0..4], 1
     * rises 5, 2 and 3 step 5 right or left, 4 and 6 start a right or left turn, 5 and 7 finish it
     * into the next lane; replayMoves decodes it.
     */
    public String moveLog;
    public String storyText;
    public String endingText;
    /**
     * In play, pausing stops lava movement and lets the fade bars run; outside play it stops the
     * timer's per-screen work.
     */
    public boolean paused;
    public boolean menuOpen;
    /**
     * Direction of the current story or ending wipe: true while the bars close, false while they
     * open.
     */
    public boolean fadingOut;
    /**
     * True while the high-score option box is shown; it is only opened after a lost game.
     */
    public boolean inOptions;
    /**
     * Current screen: 90 play, 11 title, 12 main menu, 41 help, 42 about, 43 ending, 50 high
     * score, 60 story, 20 logo before exit, 33 network, 31 loading, and 30 while switchScreen
     * loads.
     */
    public int screenId;
    /**
     * Scratch cell coordinates used by shuffleGrid.
     */
    public int row;
    public int col;
    /**
     * Pixel position of the lava head that updatePlayer moves and draws; the lava starts at x =
     * laneX[lane], y = 116.
     */
    public int playerX;
    public int playerY;
    /**
     * Half of this value, 9, is the margin that ends a leftward lava crossing.
     */
    public int laneGap;
    /**
     * Sent as the f field with score uploads; it is 1 until a type-3 reply has been read.
     */
    public int sendFlag;
    /**
     * Selects the request built in run(): 1 sends the phone number, 2 verifies phone and password,
     * 4 sends an invite, and any other value uploads the score.
     */
    public int requestType = 1;

    public static Fighter playerSprite;
    public static Pickup[] pickups;
    public static int[] rowY;
    public static int[] laneX;
    /**
     * Pipe layout as grid[gap][row], where gap 0..2 lies between lanes gap and gap+1. Gaps 0 and 2
     * have rows 0..2 at rowY[0], rowY[2] and rowY[4]; gap 1 has rows 0..1 at rowY[1] and rowY[3].
     * A cell holding 1 is a pipe.
     */
    public int[][] grid;
    public Random random;
    public WipeTransition transition = new WipeTransition();

    /**
     * Identity token for the running network request: run() keeps working only while its own
     * thread is still this field, so clearing or replacing it cancels the request.
     */
    public Thread networkThread;
    /**
     * The next three strings are the network screen's status title, detail line and wrapped
     * message, written by run() and drawn by paintLoading.
     */
    public String statusTitle = "";
    public String statusDetail = "";
    public String statusMessage = "";
    /**
     * Set by run() when the request fails at any stage; it decides whether credentials are cleared
     * and how long the result stays on screen.
     */
    public boolean connectFailed;

    public LavaGame(MainMidlet owner) {
        midlet = owner;
        // backGraphics is static, so the buffer is created only by the first instance.
        if (backGraphics == null) {
            backBuffer = Image.createImage(128, 128);
            backGraphics = backBuffer.getGraphics();
        }
        if (timer == null) {
            timer = new Timer();
            // The task starts at once and repeats every 83 ms, roughly 12 ticks a second; every
            // timing below counts these ticks.
            timer.schedule(new TimerTask() {

                public final void run() {
                    // Screen 30 is set by switchScreen while a screen loads, so counting and
                    // per-screen work stop until setScreen finishes.
                    if (!paused && screenId != 30) {
                        if (++frameCounter == 9999)
                            frameCounter = 49;
                        // Requests garbage collection every 100 ticks, about every 8.3 seconds.
                        if (frameCounter % 100 == 0)
                            System.gc();
                        if (screenId == 90) {
                            if (!lavaLocked) {
                                // Pipes are placed at tick 31. handleGameKey accepts moves only
                                // after tick 31 outside the bonus stage, so the board exists
                                // before the player can mark a lane.
                                if (frameCounter == 31 && !bonusStage) {
                                    shuffleGrid();
                                    drawGrid = true;
                                }
                                if (bonusStage) {
                                    // The clock starts after tick 23 and drops one unit every 9
                                    // ticks, so the 20 units last about 15 seconds; at zero the
                                    // stage counts as complete.
                                    if (frameCounter > 23)
                                        if (timeLeft > 0) {
                                            if (frameCounter % 9 == 0)
                                                timeLeft--;
                                        } else {
                                            timeLeft = 0;
                                            levelComplete = true;
                                        }
                                    // bravoTimer starts at 20 and the next level begins when it
                                    // reaches 1, so "Bravo!" stays for 19 ticks with input off.
                                    if (levelComplete && bravoTimer > 0) {
                                        bravoTimer--;
                                        inputEnabled = false;
                                        if (bravoTimer == 1) {
                                            bravoTimer = 0;
                                            nextLevel();
                                        }
                                    }
                                } else {
                                    // Tick 45 is also when paintGame starts showing the lava
                                    // source.
                                    if (frameCounter == 45)
                                        LavaGame.sound.play(1);
                                    // countdown runs from 60 down to 40, giving 20 ticks of Bravo.
                                    // At 40, levels 3, 6, 9 and so on go to the bonus stage, which
                                    // keeps level unchanged, so level 3 leads to the bonus and
                                    // then to level 4.
                                    if (levelComplete && countdown > 39) {
                                        countdown--;
                                        // Draws straight into the back buffer between paints, so
                                        // the text appears over the frame that repaint shows next.
                                        BitmapFont.drawText("Bravo!", 64, 64, 3, 1);
                                        if (countdown == 40) {
                                            countdown = 0;
                                            if (level % 3 == 0)
                                                startBonusStage();
                                            else
                                                nextLevel();
                                        }
                                    }
                                }
                            } else if (countdown > 0) {
                                // On a loss countdown is still 60, since levelComplete stays
                                // false, so the game-over animation runs 59 ticks (about 4.9 s)
                                // before input returns and the ending transition starts.
                                countdown--;
                                if (countdown == 1) {
                                    inputEnabled = true;
                                    countdown = 0;
                                    startTransition(43);
                                }
                            }
                            // Sprites move and the screen repaints every tick in play, during game
                            // over as well.
                            spriteLayer.update();
                            repaint();
                        } else if (screenId == 11 || screenId == 12 || screenId == 50 || screenId == 60 || screenId == 43 || screenId == 42 || screenId == 41)
                            repaint();
                        else if (screenId == 31) {
                            // The loading screen also repaints the splash while it exists;
                            // setScreen(11) drops the splash once the title is ready.
                            if (midlet.splash != null)
                                midlet.splash.repaint();
                            repaint();
                        } else if (screenId == 20) {
                            // The logo screen is the exit path: after 60 more ticks, about 5 s,
                            // the midlet is destroyed.
                            if (++frameCounter > 60) {
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                            repaint();
                        }
                    } else if (screenId == 90)
                        repaint();
                    // The network screen repaints even while paused so that run()'s status changes
                    // still appear.
                    if (screenId == 33)
                        repaint();
                    // When the wipe reports 1, a nextScreen of 0 (as set at the end of setScreen)
                    // just restarts the tick count and re-enables input. Any other value switches
                    // to that screen, except on the loading screen.
                    if (transition.update() == 1)
                        if (transition.nextScreen == 0) {
                            if (screenId == 90)
                                menuOpen = false;
                            frameCounter = 0;
                            inputEnabled = true;
                        } else if (screenId != 31)
                            switchScreen(transition.nextScreen);
                }

                // Adds or removes random pipes for the current level. When level%10 is 0..5 the
                // grid starts empty and gets 2..4 pipes; otherwise it starts full with all 8 cells
                // and loses 8 - blockCount of them, so 4..8 stay. For example, blockCount 6
                // removes 2 pipes and leaves 6.
                public final void shuffleGrid() {
                    if (level % 10 >= 0 && level % 10 < 6) {
                        blockCount = 2 + Math.abs(random.nextInt()) % 3;
                        int i = 0;
                        while (i < blockCount)  {
                            row = Math.abs(random.nextInt()) % 3;
                            col = Math.abs(random.nextInt()) % 3;
                            // Cell (1,2) does not exist because gap 1 has only two rows. The i--
                            // cancels the i++ that follows, so the draw is retried; a cell that is
                            // already set is retried the same way.
                            if (row == 1 && col == 2)
                                i--;
                            else if (grid[row][col] == 0)
                                grid[row][col] = 1;
                            else
                                i--;
                            i++;
                        }
                    } else {
                        blockCount = 4 + Math.abs(random.nextInt()) % 5;
                        int i = 0;
                        // With blockCount 8 this loop runs zero times and the grid stays full.
                        while (i < 8 - blockCount) {
                            row = Math.abs(random.nextInt()) % 3;
                            col = Math.abs(random.nextInt()) % 3;
                            if (row == 1 && col == 2)
                                i--;
                            else if (grid[row][col] == 1)
                                grid[row][col] = 0;
                            else
                                i--;
                            i++;
                        }
                    }
                }
            }, 0L, 83L);
        }
        // Starts at 1 so the first score upload reports f=1.
        sendFlag = 1;
    }

    /**
     * Every frame is composed off screen: the current screen's painter, then the transition wipe
     * (skipped on loading), then a black 1-pixel border, then one copy of the buffer to the
     * display.
     */
    public final void paint(Graphics g) {
        // Painters narrow the clip, so it is reset both before they run and before the border is
        // drawn.
        backGraphics.setClip(0, 0, 128, 128);
        if (screenId == 90)
            paintGame();
        else if (screenId == 11 || screenId == 12)
            paintTitle();
        else if (screenId == 31 || screenId == 33)
            paintLoading();
        else if (screenId == 42 || screenId == 41)
            paintHelp();
        else if (screenId == 60)
            paintStory();
        else if (screenId == 50)
            paintHighScore();
        else if (screenId == 20)
            paintLogo();
        else if (screenId == 43)
            paintEnding();
        
        if (screenId != 31)
            transition.render(backGraphics, background);
        
        backGraphics.setClip(0, 0, 128, 128);
        backGraphics.setColor(0, 0, 0);
        backGraphics.drawRect(0, 0, 127, 127);
        g.drawImage(backBuffer, 0, 0, 0);
    }

    public final void showNotify() {
        // In active play the canvas stays paused on return, so the player must dismiss the pause
        // message set by hideNotify; after a loss play resumes on its own.
        if (screenId != 90 || lavaLocked)
            paused = false;
        repaint();
    }

    public final void hideNotify() {
        // Any interruption shows overlay 2 with the bars already closed at 64; menuOpen stays
        // true, which keeps paintGame's fade from reopening until a key closes the overlay.
        paused = true;
        menuOpen = true;
        overlayState = 2;
        inputEnabled = true;
        fadeHeight = 64;
        repaint();
    }

    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            if (screenId == 90) {
                handleGameKey(keyCode);
                return;
            }
            if (screenId == 11 || screenId == 12) {
                handleTitleKey(keyCode);
                return;
            }
            if (screenId == 50) {
                handleHighScoreKey(keyCode);
                return;
            }
            if (screenId == 42 || screenId == 41 || screenId == 60 || screenId == 43) {
                handleStoryKey(keyCode);
                return;
            }
            // Key -7 cancels the request: clearing networkThread makes run() stop at its next
            // check. The screen goes back to the main menu for invites and to high scores for
            // anything else.
            if (screenId == 33 && keyCode == -7) {
                networkThread = null;
                if (requestType == 4)
                    switchScreen(12);
                else
                    switchScreen(50);
            }
        }
    }

    /**
     * Held keys repeat only in play; handleGameKey still checks inputEnabled before moving the
     * marker.
     */
    public final void keyRepeated(int keyCode) {
        if (screenId == 90)
            handleGameKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (screenId == 90)
            handleKeyReleased(keyCode);
    }

    /**
     * Resets all per-level state and raises level. frameCounter 0 restarts the level timeline:
     * pipes at tick 31, sound at 45, lava movement after 66 minus the capped difficulty.
     */
    public final void nextLevel() {
        overlayState = 0;
        optionIndex = 0;
        drawGrid = false;
        movingLeft = false;
        movingRight = false;
        inputEnabled = true;
        blockCount = 0;
        redrawBoard = true;
        fadeHeight = 0;
        lavaLocked = false;
        level++;
        levelComplete = false;
        bonusStage = false;
        moveLog = "";
        countdown = 60;
        // Integer division groups levels in fives, for example level 7 gives 6 / 5 * 5 = 5, and
        // level 21 or more reaches the cap of 20 used by paintGame.
        difficulty = (level - 1) / 5 * 5;
        playerSprite.frame = 0;
        playerSprite.y = 5;
        // The lava starts below row 0 at y 116 in a random lane, and replayMoves retraces from the
        // same start.
        startLane = Math.abs(random.nextInt()) % 4;
        lane = startLane;
        playerX = laneX[lane];
        playerY = 116;
        // No lane is marked at the start, so the lava reaching the top is a loss unless the player
        // marks its lane first.
        heldBlock = -1;
        // Matches shuffleGrid's split: levels where level%10 is 0..5 start with no pipes, the rest
        // with all eight, gap 1 holding two.
        if (level % 10 < 6) {
            grid = new int[][] {
                {
                    0, 0, 0
                }, {
                    0, 0
                }, {
                    0, 0, 0
                }
            };
        } else {
            grid = new int[][] {
                {
                    1, 1, 1
                }, {
                    1, 1
                }, {
                    1, 1, 1
                }
            };
        }
        System.gc();
        paused = false;
        menuOpen = false;
        frameCounter = 0;
    }

    /**
     * Bonus stage after every third level: 20 time units, with the ten Pickup sprites put back
     * below the screen (y 128 to 167) in random lanes, of kind 0 to 3 and speed 4 to 13.
     * level is not changed.
     */
    public final void startBonusStage() {
        bonusStage = true;
        overlayState = 0;
        movingLeft = false;
        movingRight = false;
        inputEnabled = true;
        fadeHeight = 0;
        playerSprite.frame = 0;
        playerSprite.y = 5;
        timeLeft = 20;
        paused = false;
        menuOpen = false;
        // Starts the 20-tick Bravo pause that the timer runs once time is up.
        bravoTimer = 20;
        levelComplete = false;
        moveLog = "";
        // Reuses the ten Pickup objects created when play started and respawns them below the
        // screen.
        for (int i = 0; i < 10; i++) {
            spriteX = laneX[Math.abs(random.nextInt()) % 4] + 5;
            spriteY = 128 + Math.abs(random.nextInt()) % 40;
            spriteKind = Math.abs(random.nextInt()) % 4;
            spriteSpeed = 4 + Math.abs(random.nextInt()) % 10;
            pickups[i].spawn(spriteX, spriteY, spriteKind, spriteSpeed);
            pickups[i].active = true;
        }
        System.gc();
        frameCounter = 0;
    }

    /**
     * Fills helpLines for the about screen (42) or the help screen (41). In both texts an empty
     * entry marks the next line as a heading for paintHelp.
     */
    public final void loadHelpText(int screen) {
        if (screen == 42) {
            helpLines = new String[] {
                "", "Developed by:", "Brightpeak Studio", "www.brightpeak.example"
            };
            return;
        }
        if (screen == 41)
            helpLines = new String[] {
                "Meet Samantha", "Fortuna, a woman", "of curious intrigue.", "Fortunate indeed,", "she has recently", "been informed of", "a strange volcanic", "structure deep", "within Mount", "Kavutah. Never one", 
                "for a moment's", "hesitation at the", "thought of a new", "geological", "discovery, her", "journey to Mount", "Kavutah begins.", "Deep inside", "however, she finds", "herself trapped", 
                "inside by magma", "flows as Kavutah", "chooses that moment", "to erupt!", "", "Key Config", "Key 4 - Move left.", "Key 6 - Move right.", "Key 5 - Seal", "    volcano hole.", 
                "Seal the volcano", "traps quickly to", "survive. Be sure", "to watch the", "direction of the", "lava flow!"
            };
    }

    /**
     * Moves the lava head one step, draws that step into the back buffer without clearing, and
     * appends it to moveLog, so the trail builds up over the ticks. A head within 4 pixels of
     * rowY[k] checks the pipe beside it and either crosses sideways or keeps rising. Above rowY[5]
     * the level ends, as a win if heldBlock matches the lane.
     */
    public final void updatePlayer()
    {
        // Row 0 window is y 104..112. From the start at 116 the head rises to 111 and enters it,
        // and at 106 it is checked again before leaving at 101.
        if (playerY > rowY[0] - 5 && playerY < rowY[0] + 5)
        {
            // Lanes 0 and 2 look at the gap on their right (gap = lane); lanes 1 and 3 look at the
            // gap on their left (lane - 1).
            if(lane == 0 || lane == 2)
            {
                if(isBlocked(lane, 0))
                {
                    if(playerX < laneX[lane+1])
                    {
                        // The first tick at the lane's x draws the turn piece and jumps 15; later
                        // ticks step 5 until x reaches the next lane. For lane 0: 7, 22, 27, 32,
                        // 37, 42, then the turn up into lane 1 at x 41.
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[0], true, lane, false);
                            playerX += 15;
                            moveLog += "a4";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[0], 2);
                            playerX += 5;
                            moveLog += "a2";
                        }
                    } else
                    {
                        // Crossing lifts the head 16 pixels, and rowY[0] - 16 = 92 = rowY[1], so
                        // it lands inside the next row's window and is checked there at once; the
                        // same holds for each row pair.
                        lane = movePlayer(rowY[0], true, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[0] - 16;
                        moveLog += "a5";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            } else
            if(lane == 1 || lane == 3)
                if(isBlocked(lane - 1, 0))
                {
                    // A leftward crossing ends once x is no longer past the left lane's x plus 9.
                    // For lane 1: 41, 25, 20, 15, then the turn up into lane 0 at x 7.
                    if(playerX > laneX[lane-1]+laneGap/2)
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[0], false, lane, false);
                            playerX -= 16;
                            moveLog += "a6";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[0], 3);
                            playerX -= 5;
                            moveLog += "a3";
                        }
                    } else
                    {
                        drawLavaFrame(playerX, rowY[0], 3);
                        moveLog += "3";
                        lane = movePlayer(rowY[0], false, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[0] - 16;
                        moveLog += "a7";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
        } else
        if (playerY > rowY[1] - 5 && playerY < rowY[1] + 5)
        {
            // The else below, for lanes 0 and 3, just lets the lava rise.
            if(lane == 1)
                if(isBlocked(lane, 0))
                {
                    if(playerX < laneX[lane+1])
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[1], true, lane, false);
                            playerX += 15;
                            moveLog += "b4";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[1], 2);
                            playerX += 5;
                            moveLog += "b2";
                        }
                    } else
                    {
                        lane = movePlayer(rowY[1], true, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[1] - 16;
                        moveLog += "b5";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            else
            if(lane == 2)
            {
                if(isBlocked(lane-1, 0))
                {
                    if(playerX > laneX[lane-1]+laneGap/2)
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[1], false, lane, false);
                            playerX -= 16;
                            moveLog += "b6";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[1], 3);
                            playerX -= 5;
                            moveLog += "b3";
                        }
                    } else
                    {
                        drawLavaFrame(playerX, rowY[1], 3);
                        moveLog += "3";
                        lane = movePlayer(rowY[1], false, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[1] - 16;
                        moveLog += "b7";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            } else
            {
                drawLavaFrame(playerX, playerY, 1);
                playerY -= 5;
                moveLog += "1";
            }
        } else
        if (playerY > rowY[2] - 5 && playerY < rowY[2] + 5)
        {
            // Row 2 uses grid row 1 of gaps 0 and 2.
            if(lane == 0 || lane == 2)
            {
                if(isBlocked(lane, 1))
                {
                    if(playerX < laneX[lane+1])
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[2], true, lane, false);
                            playerX += 15;
                            moveLog += "c4";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[2], 2);
                            playerX += 5;
                            moveLog += "c2";
                        }
                    } else
                    {
                        lane = movePlayer(rowY[2], true, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[2] - 16;
                        moveLog += "c5";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            } else
            if(lane == 1 || lane == 3)
                if(isBlocked(lane-1, 1))
                {
                    if(playerX > laneX[lane-1]+laneGap/2)
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[2], false, lane, false);
                            playerX -= 16;
                            moveLog += "c6";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[2], 3);
                            playerX -= 5;
                            moveLog += "c3";
                        }
                    } else
                    {
                        drawLavaFrame(playerX, rowY[2], 3);
                        moveLog += "3";
                        lane = movePlayer(rowY[2], false, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[2] - 16;
                        moveLog += "c7";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
        } else
        if (playerY > rowY[3] - 5 && playerY < rowY[3] + 5)
        {
            // Row 3 uses grid row 1 of the middle gap.
            if(lane == 1)
                if(isBlocked(lane, 1))
                {
                    if(playerX < laneX[lane+1])
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[3], true, lane, false);
                            playerX += 15;
                            moveLog += "d4";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[3], 2);
                            playerX += 5;
                            moveLog += "d2";
                        }
                    } else
                    {
                        lane = movePlayer(rowY[3], true, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[3] - 16;
                        moveLog += "d5";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            else
            if(lane == 2)
            {
                if(isBlocked(lane-1, 1))
                {
                    if(playerX > laneX[lane-1]+laneGap/2)
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[3], false, lane, false);
                            playerX -= 16;
                            moveLog += "d6";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[3], 3);
                            playerX -= 5;
                            moveLog += "d3";
                        }
                    } else
                    {
                        drawLavaFrame(playerX, rowY[3], 3);
                        moveLog += "3";
                        lane = movePlayer(rowY[3], false, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[3] - 16;
                        moveLog += "d7";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            } else
            {
                drawLavaFrame(playerX, playerY, 1);
                playerY -= 5;
                moveLog += "1";
            }
        } else
        if (playerY > rowY[4] - 5 && playerY < rowY[4] + 5)
        {
            // Row 4 uses grid row 2 of gaps 0 and 2; a crossing here leaves the head at rowY[4] -
            // 16 = 28, which is already above rowY[5].
            if(lane == 0 || lane == 2)
            {
                if(isBlocked(lane, 2))
                {
                    if(playerX < laneX[lane+1])
                    {
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[4], true, lane, false);
                            playerX += 15;
                            moveLog += "e4";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[4], 2);
                            playerX += 5;
                            moveLog += "e2";
                        }
                    } else
                    {
                        lane = movePlayer(rowY[4], true, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[4] - 16;
                        moveLog += "e5";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
            } else
            if(lane == 1 || lane == 3)
                if(isBlocked(lane-1, 2))
                {
                    if(playerX > laneX[lane-1]+laneGap/2){
                        if(playerX == laneX[lane])
                        {
                            lane = movePlayer(rowY[4], false, lane, false);
                            playerX -= 16;
                            moveLog += "e6";
                        } else
                        {
                            drawLavaFrame(playerX, rowY[4], 3);
                            playerX -= 5;
                            moveLog += "e3";
                        }
                    } else
                    {
                        drawLavaFrame(playerX, rowY[4], 3);
                        moveLog += "3";
                        lane = movePlayer(rowY[4], false, lane, true);
                        playerX = laneX[lane];
                        playerY = rowY[4] - 16;
                        moveLog += "e7";
                    }
                } else
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                }
        } else if(playerY < rowY[5])
        {
            if(!levelComplete)
            {
                // Win: the sprite is nudged to frame 7, 10 points are added and input stops; the
                // timer then runs the Bravo countdown.
                if(heldBlock == lane)
                {
                    drawLavaFrame(playerX, playerY, 1);
                    playerSprite.x++;
                    playerSprite.y -= 5;
                    playerSprite.frame = 7;
                    levelComplete = true;
                    score += 10;
                    inputEnabled = false;
                } else
                {
                    // On the first loss call the head snaps to y 35 so the last lava piece sits at
                    // a fixed height; the game-over flag and the saved score follow.
                    if(!lavaLocked)
                        playerY = rowY[5] - 4;
                    drawLavaFrame(playerX, playerY, 1);
                    playerY -= 5;
                    moveLog += "1";
                    lavaLocked = true;
                    inputEnabled = false;
                    // Saves the current score with flag 0 and the stored credentials.
                    playerData.save(score, 0, playerData.uid, playerData.phone, playerData.password);
                }
            }
        } else
        if(!levelComplete)
        {
            drawLavaFrame(playerX, playerY, 1);
            playerY -= 5;
            moveLog += "1";
        }
    }
    
    /**
     * True when the cell at this gap and pipe row holds a pipe.
     */
    public final boolean isBlocked(int gap, int row) {
        if (grid[gap][row] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Shows nothing while the target screen loads: screenId 30 stops the timer's per-screen work,
     * and play or title show the loading screen 31 instead. A new thread waits 1050 ms for play or
     * 50 ms otherwise, then runs setScreen, so image loading happens off the event thread.
     */
    public final void switchScreen(final int target) {
        paused = true;
        screenId = 30;
        paused = false;
        if(target == 90 || target == 11)
            screenId = 31;
        new Thread() {

            public int screen;

            public final void run() {
                try {
                    if (screen == 90)
                        Thread.sleep(1000L);
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }
                setScreen(screen);
            }

            {
                // The anonymous thread copies target into its own field here, in an instance
                // initializer, before start.
                screen = target;
            }
        }.start();
    }

    /**
     * Input stays off until the transition ends, and the timer then switches to that screen. The
     * effect argument is 6 for play, ending and story, and 3 otherwise.
     */
    public final void startTransition(int screen) {
        // Input stays off until the timer sees the wipe finish and switches to screen.
        inputEnabled = false;
        if (screen == 90 || screen == 43 || screen == 60)
            transition.configure(0, 0, 128, 128, 8, screen, 6, 1);
        else
            transition.configure(0, 0, 128, 128, 8, screen, 3, 1);
        
    }

    private static void initSound() {
        // A new player is made on every title load, replacing the shared static one.
        sound = new SoundPlayer("/Introduction.mid", "audio/midi");
        sound.setVolume(255);
    }

    /**
     * Builds a screen's state and loads its images, after releaseImages has dropped the previous
     * screen's. Each branch loads only the images it draws, using null checks. It ends by arming a
     * wipe with nextScreen 0, setting screenId, painting at once and collecting garbage.
     */
    public final void setScreen(int screen) {
        releaseImages();
        if (screen == 90) {
            frameCounter = 0;
            pauseItems = (new String[] {
                "Restart", "Sound On", "Main Menu", "Exit"
            });
            if (!SoundPlayer.soundEnabled)
                pauseItems[1] = "Sound Off";
            // lavaLocked here means "Resume level" after a loss. Decrementing makes nextLevel
            // replay the same level; for example, lost at level 7 gives 6 and then 7 again. Score
            // resets to 0 either way.
            if (!lavaLocked)
                level = 0;
            else {
                level--;
                lavaLocked = false;
            }
            menuCursor = 0;
            score = 0;
            targetScore = 200;
            gameOverY = 0;
            laneGap = 18;
            laneIndex = 0;
            // Left x of the four lava lanes; pipes sit centred between them at x 29, 64 and 97.
            laneX = (new int[] {
                7, 41, 75, 109
            });
            // Pipe rows 0..4 rise 16 pixels apart from 108 to 44; entry 5, 39, is the finish line.
            rowY = (new int[] {
                108, 92, 76, 60, 44, 39
            });
            inOptions = false;
            endingStage = 1;
            // A missing resource leaves its field null and play still starts.
            try {
                if (bottomBackground == null)
                    bottomBackground = Image.createImage("/BottomBackground.i");
                if (topBackground == null)
                    topBackground = Image.createImage("/TopBackground.i");
                Fighter.loadFrames();
                // Lava frames are built once and never freed by releaseImages, so later games
                // reuse them.
                if (lavaFrames == null) {
                    lavaFrames = new Image[8];
                    byte lavaPalette[] = AssetLoader.loadBytes("/Lava.p");
                    byte lavaData[] = AssetLoader.loadBytes("/Lava.d");
                    byte turnData[] = AssetLoader.loadBytes("/Lrlavaturn.d");
                    lavaFrames[0] = Image.createImage("/LavaOut.i");
                    lavaFrames[1] = AssetLoader.buildImage(13, 12, 5, lavaData, lavaPalette, 0, 0, 0, 0);
                    lavaFrames[2] = AssetLoader.buildImage(13, 12, 5, lavaData, lavaPalette, 0, 1, 0, 0);
                    lavaFrames[3] = AssetLoader.buildImage(13, 12, 5, lavaData, lavaPalette, 0, 3, 0, 0);
                    lavaFrames[4] = AssetLoader.buildImage(20, 13, 5, turnData, lavaPalette, 0, 0, 0, 0);
                    lavaFrames[5] = AssetLoader.buildImage(20, 13, 5, turnData, lavaPalette, 0, 5, 0, 0);
                    lavaFrames[6] = AssetLoader.buildImage(20, 13, 5, turnData, lavaPalette, 0, 4, 0, 0);
                    lavaFrames[7] = AssetLoader.buildImage(20, 13, 5, turnData, lavaPalette, 0, 3, 0, 0);
                }
                if (bottomLava == null)
                    bottomLava = Image.createImage("/BottomLava.i");
                if (pipeImage == null)
                    pipeImage = Image.createImage("/Pipe.i");
                if (gameOverImage == null)
                    gameOverImage = Image.createImage("/gameoverbg.i");
                Pickup.loadFrames();
            } catch (Exception e) {
            }
            if (spriteLayer == null)
                spriteLayer = new SpriteManager();
            // releaseImages clears playerSprite and spriteLayer, so both are rebuilt here each
            // time play starts.
            if (playerSprite == null) {
                playerSprite = new Fighter(0, 5, 128, 128, 9);
                spriteLayer.add(playerSprite);
            }
            // Ten new pickups are created every time play starts and added to the sprite layer.
            pickups = new Pickup[10];
            for (int j = 0; j < 10; j++) {
                spriteX = laneX[Math.abs(random.nextInt()) % 4] + 5;
                spriteY = 128 + Math.abs(random.nextInt()) % 40;
                spriteKind = Math.abs(random.nextInt()) % 4;
                spriteSpeed = 4 + Math.abs(random.nextInt()) % 10;
                pickups[j] = new Pickup(spriteX, spriteY, 128, 128, spriteKind, spriteSpeed);
                spriteLayer.add(pickups[j]);
            }
            sound.stop();
            nextLevel();
        }
        else if (screen == 11)
        {
            // random is created only here, and play, nextLevel and shuffleGrid all use it, so the
            // title screen must load before play.
            inputEnabled = true;
            random = new Random();
            initSound();
            
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception e) { }
            String gameId = "";
            Object property = null;
            // The session is built from the gid and uid application properties; if reading fails
            // it is built with the game id read so far and an empty uid.
            try
            {
                gameId = midlet.getAppProperty("gid");
                String userId = midlet.getAppProperty("uid");
                playerData = new UserSession(gameId, userId);
            }
            catch(Exception e)
            {
                playerData = new UserSession(gameId, "");
            }
            
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception e) { }
            
            try
            {
                if(coverImage == null)
                    coverImage = Image.createImage("/Cover.i");
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte arrowPalette[] = AssetLoader.loadBytes("/LRUD.p");
                    byte arrowData[] = AssetLoader.loadBytes("/LRUD.d");
                    
                    arrowImages[0] = AssetLoader.buildImage(7, 7, 6, arrowData, arrowPalette, 0, 0, 0, 0);
                    arrowImages[1] = AssetLoader.buildImage(7, 7, 6, arrowData, arrowPalette, 0, 2, 0, 0);
                    arrowImages[2] = AssetLoader.buildImage(7, 7, 6, arrowData, arrowPalette, 0, 1, 0, 0);
                    arrowImages[3] = AssetLoader.buildImage(7, 7, 6, arrowData, arrowPalette, 0, 3, 0, 0);
                }
            }
            catch(Exception exception)
            {
                System.out.println("Image not found\n" + exception);
            }
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception e) { }
            sound.play(1);
            frameCounter = 0;
            // Once the title is ready this canvas replaces the splash, and the splash is dropped
            // so it can be collected.
            midlet.display.setCurrent(this);
            midlet.splash.logo = null;
            midlet.splash = null;
        } else if (screen == 12) {
            // Coming back to the menu clears any lost-game state, so New Game starts again at
            // level 1.
            lavaLocked = false;
            inOptions = false;
            fadeHeight = 0;
            storyStage = 1;
            // menuItems is null only on the first visit, so the music started by the title screen
            // is not restarted then.
            if (menuItems != null)
                sound.play(1);
            menuItems = (new String[] {
                "New Game", "High Score", "Sound On", "About", "Help", "Exit"
            });
            if (!SoundPlayer.soundEnabled)
                menuItems[2] = "Sound Off";
            try {
                if (coverImage == null)
                    coverImage = Image.createImage("/Cover.i");
            } catch (Exception exception) {
                System.out.println("Image not found\n" + exception);
            }
            frameCounter = 0;
        } else if (screen == 42 || screen == 41 || screen == 50) {
            // Help and about load their text; the high-score screen only resets scrolling and the
            // tick count.
            if (screen != 50 && screen != 70)
                loadHelpText(screen);
            scrollOffset = 0;
            frameCounter = 0;
        } else if (screen == 33) {
            // The request runs on its own thread, and that thread becomes the token that run()
            // checks.
            networkThread = new Thread(this);
            networkThread.start();
        } else if (screen == 60) {
            storyStep = 1;
            try {
                if (story2Image == null)
                    story2Image = Image.createImage("/Story2.i");
                if (topBackground == null)
                    topBackground = Image.createImage("/TopBackground.i");
                if (standImage == null)
                    standImage = Image.createImage("/Stand.i");
            } catch (Exception e) {
            }
        } else if (screen == 20) {
            try {
                if (logoImage == null)
                    logoImage = Image.createImage("/CompanyLogo.i");
                if (logo1Image == null)
                    logo1Image = Image.createImage("/CompanyLogo1.i");
                if (logo2Image == null)
                    logo2Image = Image.createImage("/CompanyLogo2.i");
            } catch (Exception e) {
            }
            frameCounter = 0;
        } else if (screen == 43) {
            // The final score becomes the last score shown on the high-score screen and sent by
            // score uploads.
            playerData.scores[1] = score;
            storyStep = 1;
            // With targetScore 200, a score of exactly 200 still gives the trapped ending; any
            // higher score gives the escaped one.
            if (score <= targetScore) {
                sound.play(1);
                try {
                    if (endingImage == null)
                        endingImage = Image.createImage("/Ending2.i");
                } catch (Exception e) {
                }
                endingText = "Looks like I'm trapped in here...";
            } else {
                sound.play(1);
                try {
                    if (endingImage == null)
                        endingImage = Image.createImage("/Ending1.i");
                } catch (Exception e) {
                }
                endingText = "Looks like I'm still in one piece. That was close!";
            }
        }
        // nextScreen 0 means that when the wipe ends the timer only re-enables input and does not
        // switch again; the title screen skips this step.
        if (screen != 11)
            transition.configure(0, 0, 128, 128, 8, 0, transition.style, 1);
        screenId = screen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops references to the per-screen images, sprites and help text so garbage collection can
     * reclaim them. Arrow, lava and logo images are kept, and any exception stops the clearing
     * quietly.
     */
    public final void releaseImages() {
        try {
            if (background != null)
                background = null;
            if (topBackground != null)
                topBackground = null;
            if (bottomBackground != null)
                bottomBackground = null;
            if (gameOverImage != null)
                gameOverImage = null;
            if (bottomLava != null)
                bottomLava = null;
            if (pipeImage != null)
                pipeImage = null;
            if (coverImage != null)
                coverImage = null;
            if (helpLines != null)
                helpLines = null;
            if (story2Image != null)
                story2Image = null;
            if (endingImage != null)
                endingImage = null;
            if (standImage != null)
                standImage = null;
            playerSprite.setFrames(null);
            if (playerSprite != null)
                playerSprite = null;
            for (int i = 0; i < 10; i++) {
                pickups[i].setFrames(null);
                pickups[i] = null;
            }

            if (spriteLayer != null)
                spriteLayer = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Paints one frame of play. The bonus stage redraws everything each frame. Normal play
     * repaints the lower board only on request, so the lava trail drawn by updatePlayer stays on
     * the buffer, while the top strip with score and sprites is redrawn every frame. After a loss
     * it plays the game-over slide and blinking text instead.
     */
    public final void paintGame() {
        if (!lavaLocked) {
            if (bonusStage) {
                backGraphics.setClip(0, 0, 128, 128);
                backGraphics.drawImage(topBackground, 0, 0, 20);
                backGraphics.drawImage(bottomBackground, 0, 41, 20);
                BitmapFont.drawText("Score : " + score, 3, 2, 1, 0);
                BitmapFont.drawText("Time : " + timeLeft, 125, 2, 1, 2);
                spriteLayer.draw(backGraphics);
                backGraphics.drawImage(bottomLava, 0, 124, 20);
                BitmapFont.drawText("?", 3, 118, 2, 0);
                backGraphics.setClip(0, 0, 128, 128);
                // The intro text shows from tick 9 (stage name) and tick 13 ("Start !") until tick
                // 25, but not while the pause menu is open.
                if (frameCounter <= 25 && !menuOpen) {
                    if (frameCounter > 8)
                        BitmapFont.drawText("Bonus Stage", 64, 54, 2, 1);
                    if (frameCounter > 12)
                        BitmapFont.drawText("Start !", 63, 68, 3, 1);
                }
                if (levelComplete && bravoTimer > 0)
                    BitmapFont.drawText("Bravo!", 64, 64, 3, 1);
                // In the last three units the remaining time blinks large, on ticks that are
                // multiples of 5.
                if (timeLeft <= 3 && timeLeft > 0 && frameCounter % 5 == 0)
                    BitmapFont.drawText("" + timeLeft, 64, 30, 3, 1);
            } else {
                // The lower board is not cleared each frame, so the lava trail persists until the
                // next redraw request.
                if (redrawBoard) {
                    backGraphics.setClip(0, 41, 128, 87);
                    backGraphics.drawImage(bottomBackground, 0, 41, 20);
                    backGraphics.drawImage(bottomLava, 0, 124, 20);
                    BitmapFont.drawText("?", 3, 118, 2, 0);
                }
                if (drawGrid) {
                    for (int i = 0; i < grid.length; i++)
                        for (int j = 0; j < grid[i].length; j++)
                            if (grid[i][j] == 1) {
                                // Cell [gap][row] becomes tile gap + 1 + row * 3; for example gap
                                // 2, row 1 gives 6, a pipe at x 97, y 76.
                                tileIndex = i + 1 + j * 3;
                                drawTile(tileIndex);
                            }
                    redrawBoard = false;
                    drawGrid = false;
                }
                if (frameCounter <= 25 && !menuOpen) {
                    if (frameCounter > 8)
                        BitmapFont.drawText("Level " + level, 63, 54, 2, 1);
                    if (frameCounter > 12)
                        BitmapFont.drawText("Start !", 63, 68, 3, 1);
                }
                // A 26×12 clip window over the source, with the image shifted by 0 or -26 on
                // alternate ticks, shows the two halves of LavaOut as a two-frame animation.
                if (frameCounter > 45) {
                    backGraphics.setClip(laneX[startLane] - 8, 114, 26, 12);
                    backGraphics.drawImage(lavaFrames[0], frameCounter % 2 * -26 + laneX[startLane] - 8, 114, 20);
                    backGraphics.setClip(0, 0, 128, 128);
                }
                // The lava starts after 66 ticks on levels 1-5, after 61 on levels 6-10, and after
                // 46 once difficulty reaches 20.
                if (!paused && frameCounter > 66 - (difficulty > 20 ? 20 : difficulty))
                    updatePlayer();
                // The sprites are clipped to the top 41 rows, so they never draw over the board.
                backGraphics.setClip(0, 0, 128, 41);
                backGraphics.drawImage(topBackground, 0, 0, 20);
                BitmapFont.drawText("Score : " + score, 3, 2, 1, 0);
                spriteLayer.draw(backGraphics);
                backGraphics.setClip(0, 0, 128, 128);
            }
            // After a pause the board is redrawn and the lava path replayed.
            if (resumeRequested && !bonusStage) {
                // After a resume, the board is redrawn up to tick 45 and the full trail is
                // replayed afterwards; before tick 31 there are no pipes yet, so only the bare
                // board is redrawn.
                if (frameCounter > 31) {
                    if (frameCounter <= 45) {
                        redrawBoard = true;
                        drawGrid = true;
                    } else {
                        replayMoves();
                    }
                } else {
                    redrawBoard = true;
                }
            }
            if (paused) {
                // Bars close by 16 per frame while a menu is open and reopen after it closes. When
                // they reach 0 one more frame drives them to -16, which ends the pause: 64, 48,
                // 32, 16, 0, -16.
                if (menuOpen && fadeHeight < 64)
                    fadeHeight += 16;
                else if (!menuOpen && fadeHeight > 0)
                    fadeHeight -= 16;
                else if (fadeHeight <= 0) {
                    fadeHeight -= 16;
                    if (fadeHeight < 0) {
                        paused = false;
                        resumeRequested = false;
                    }
                }
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(0, 0, 128, fadeHeight);
                backGraphics.fillRect(0, 128 - fadeHeight, 128, fadeHeight);
            }
            // The pause menu shows only the selected entry, between two arrows; the return skips
            // the rest of the frame.
            if (overlayState == 1) {
                backGraphics.drawImage(arrowImages[3], 10, 66, 20);
                backGraphics.drawImage(arrowImages[2], 118, 66, 24);
                for (int i = 0; i < pauseItems.length; i++)
                    if (i == overlayCursor)
                        BitmapFont.drawText(pauseItems[i], 64, 64, 3, 1);
                BitmapFont.drawText("Select", 3, 118, 1, 0);
                BitmapFont.drawText("Cancel", 125, 118, 1, 2);
                return;
            }
            if (overlayState == 2) {
                BitmapFont.drawText("Pause", 64, 64, 2, 1);
                BitmapFont.drawText("Resume", 3, 118, 1, 0);
                return;
            }
        } else {
            // Lava keeps climbing for the first few slide frames, while gameOverY is below 20.
            if (!paused && frameCounter > 66 - (difficulty > 20 ? 20 : difficulty) && gameOverY < 20)
                updatePlayer();
            // The game-over picture slides down 6 pixels per frame behind a yellow fill, from 0
            // until gameOverY passes 108, which takes 19 frames; input stays off meanwhile.
            if (gameOverY <= 108) {
                backGraphics.drawImage(gameOverImage, 64, gameOverY, 17);
                backGraphics.setColor(255, 255, 17);
                backGraphics.fillRect(0, 0, 128, gameOverY);
                gameOverY += 6;
                inputEnabled = false;
                return;
            }
            // "Game Over" is shown on two of every five ticks and covered by a yellow band on the
            // other three, which makes it blink.
            if (frameCounter % 5 == 0 || frameCounter % 5 == 1) {
                BitmapFont.drawText("Game Over", 64, 64, 3, 1);
                return;
            }
            backGraphics.setColor(255, 255, 17);
            backGraphics.fillRect(0, 54, 128, 30);
        }
    }

    /**
     * Title screen 11 blinks "Press Any Key" for 5 ticks out of 10; menu screen 12 shows only the
     * current item, with blinking side arrows.
     */
    public final void paintTitle() {
        if (coverImage != null)
            backGraphics.drawImage(coverImage, 64, 0, 17);
        if (screenId == 11) {
            if (frameCounter % 10 < 5)
                BitmapFont.drawText("Press Any Key", 64, 103, 1, 1);
        } else {
            BitmapFont.drawText(menuItems[menuCursor], 64, 105, 3, 1);
            backGraphics.setClip(0, 0, 128, 128);
            if (frameCounter % 10 < 5 && arrowImages != null) {
                backGraphics.drawImage(arrowImages[3], 15, 107, 24);
                backGraphics.drawImage(arrowImages[2], 113, 107, 20);
            }
        }
    }

    /**
     * Shows the stored highest and last scores, the last one blinking. After a loss, inOptions
     * overlays a box of three choices with the selected one in the larger style.
     */
    public final void paintHighScore() {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, 128, 128);
        BitmapFont.drawText("High Score", 64, 10, 3, 1);
        BitmapFont.drawText("Highest Score", 64, 35, 2, 1);
        BitmapFont.drawText("" + playerData.scores[0], 64, 48, 2, 1);
        BitmapFont.drawText("Last Score", 64, 65, 3, 1);
        if (frameCounter % 10 < 5)
            BitmapFont.drawText("" + playerData.scores[1], 64, 78, 3, 1);
        if (inOptions) {
            backGraphics.setColor(255, 248, 16);
            backGraphics.fillRect(8, 28, 112, 64);
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(10, 30, 108, 60);
            BitmapFont.drawText("Back to main", 64, 35, optionIndex == 0 ? 3 : 2, 1);
            BitmapFont.drawText("Resume level", 64, 55, optionIndex == 1 ? 3 : 2, 1);
            BitmapFont.drawText("Restart game", 64, 75, optionIndex == 2 ? 3 : 2, 1);
            BitmapFont.drawText("Select", 3, 117, 1, 0);
        } else {
            BitmapFont.drawText("Back", 125, 117, 1, 2);
        }
    }

    /**
     * Shows seven lines starting at the first line scrolled past, each 12 pixels apart.
     */
    public final void paintHelp() {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, 128, 128);
        if (screenId == 42)
            BitmapFont.drawText("About", 64, 10, 3, 1);
        else
            BitmapFont.drawText("Help", 64, 10, 3, 1);
        int j = (-scrollOffset / 12 + 7);
        if (j > helpLines.length)
            j = helpLines.length;
        for (int i = -scrollOffset / 12; i < j; i++)
            if (i != 0 && helpLines[i - 1].equals(""))
                BitmapFont.drawText(helpLines[i], 8, 25 + 12 * i + scrollOffset - 1, screenId == 42 ? 2 : 3, 0);
            else
                BitmapFont.drawText(helpLines[i], 12, 27 + 12 * i + scrollOffset, screenId == 42 ? 3 : 2, 0);

        if (scrollOffset < 0)
            backGraphics.drawImage(arrowImages[0], 68, 126, 36);
        // The down arrow shows while lines remain below the seventh visible one.
        if (6 - scrollOffset / 12 < helpLines.length - 1)
            backGraphics.drawImage(arrowImages[1], 60, 126, 36);
        BitmapFont.drawText("Back", 125, 117, 1, 2);
    }

    /**
     * Stage 1 pages through four captions over the first picture, with a bouncing down arrow on
     * the first two. Stage 2 shows the cave and, from page 2, shakes the picture by one pixel on
     * ticks that vary with frameCounter. The wipe below closes the bars, moves to the next stage
     * and reopens them.
     */
    public final void paintStory() {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 66, 128, 62);
        if (storyStage == 1) {
            backGraphics.drawImage(story2Image, 64, 0, 17);
            if (storyStep == 1) {
                storyText = "All arrangements have been made. It's about time,";
                backGraphics.drawImage(arrowImages[1], 62, 126 - frameCounter % 4 / 2, 36);
            } else if (storyStep == 2) {
                storyText = "I was getting restless. if the coordinates are";
                backGraphics.drawImage(arrowImages[1], 62, 126 - frameCounter % 4 / 2, 36);
            } else if (storyStep == 3) {
                storyText = "correct, this should be the place.";
            } else {
                storyText = "This is gonna be a climb, but it's worth it!";
            }
            drawWrappedText(storyText);
            BitmapFont.drawText("Skip", 3, 117, 1, 0);
            BitmapFont.drawText("Next", 125, 117, 1, 2);
        } else if (storyStage == 2) {
            if (storyStep == 1) {
                backGraphics.drawImage(topBackground, 64, 20, 17);
                backGraphics.drawImage(standImage, 10, 22, 20);
                storyText = "What's this? A shield of some sort?";
                backGraphics.drawImage(arrowImages[1], 62, 126 - frameCounter % 4 / 2, 36);
            } else {
                backGraphics.drawImage(topBackground, 64 + frameCounter % 2 * -1, 20 - frameCounter % 4 / 2 * -1, 17);
                backGraphics.drawImage(standImage, 10 + frameCounter % 2 * -1, 22 - frameCounter % 4 / 2 * -1, 20);
                storyText = "The ground's shaking! What the...";
            }
            drawWrappedText(storyText);
            BitmapFont.drawText("Start", 125, 117, 1, 2);
        }
        if (storyWipe) {
            // Bars close 16 pixels per frame; at 64 the stage changes and the page resets while
            // the screen is fully black, and then the bars open again.
            if (fadingOut && wipeOffset < 64)
                wipeOffset += 16;
            else if (fadingOut && wipeOffset == 64) {
                fadingOut = false;
                storyStage++;
                storyStep = 1;
            } else if (!fadingOut && wipeOffset > 0) {
                wipeOffset -= 16;
                if (wipeOffset <= 0) {
                    storyWipe = false;
                    wipeOffset = 0;
                }
            }
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 128, wipeOffset);
            backGraphics.fillRect(0, 128 - wipeOffset, 128, wipeOffset);
        }
    }

    /**
     * Screen 31 shows "Loading" with animated dots. Screen 33 shows the request status with its
     * message wrapped at spaces, and a Cancel label for key -7.
     */
    public final void paintLoading() {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, 128, 128);
        if (screenId == 31) {
            String dots = "Please wait ...";
            BitmapFont.drawText("Loading", 64, 59, 2, 1);
            // Takes 12 to 15 characters of "Please wait ...", adding one dot every 3 ticks over a
            // 12-tick cycle. The text is placed from the full string's width, so it grows to the
            // right without shifting.
            BitmapFont.drawText(dots.substring(0, dots.length() - 3 + frameCounter % 12 / 3), 64 - BitmapFont.textWidth(dots, 1) / 2, 74, 1, 0);
        }
        if (screenId == 33) {
            // On screen 33 this puts the title at y 34.
            BitmapFont.drawText(statusTitle, 63, 64 - (screenId == 31 ? 0 : 30), screenId == 31 ? 2 : 1, 1);
            if (requestType != 1)
                BitmapFont.drawText(statusDetail, 63, 52, 1, 1);
            try {
                int length = statusMessage.length();
                int offsetY = 0;
                int startX = 0;
                int lineSpacing = BitmapFont.smallCharH + 3;
                int lineCount = 0;
                // Lines hold at most 20 characters and break at the last space in reach; for phone
                // requests the message block is shifted up 12 pixels, since no detail line is
                // drawn then.
                for (int i = 0; i < length; ) {
                    if (i + 20 < length) {
                        int breakAt = statusMessage.lastIndexOf(32, i + 20);
                        BitmapFont.drawText(statusMessage.substring(i, breakAt), 63, 70 + offsetY - (requestType == 1 ? 12 : 0), 1, 1);
                        i = breakAt + 1;
                        offsetY += lineSpacing;
                    } else {
                        BitmapFont.drawText(statusMessage.substring(i), 63, 70 + offsetY - (requestType == 1 ? 12 : 0), 1, 1);
                        i = length;
                    }
                }
            } catch (Exception e) {
            }
            BitmapFont.drawText("Cancel", 125, 117, 1, 2);
        }
    }

    /**
     * Plain white screen with the logo centred, shown for the last 60 ticks before exit.
     */
    public final void paintLogo()
    {
        backGraphics.setColor(255, 255, 255);
        backGraphics.fillRect(0, 0, 128, 128);
        backGraphics.drawImage(logoImage, 64, 64, 3);
    }

    /**
     * Stage 1 shows the ending picture and caption, and stage 2 the closing lines, which end by
     * themselves after 100 ticks. Any later stage switches to high scores from inside paint. The
     * wipe raises the stage and restarts the tick count at full black.
     */
    public final void paintEnding()
    {
        if (endingStage == 1 || endingStage == 2) {
            backGraphics.setColor(0, 0, 0);
            if (endingStage == 1) {
                backGraphics.fillRect(0, 78, 128, 50);
                backGraphics.drawImage(endingImage, 64, 0, 17);
                drawWrappedText(endingText);
            } else {
                backGraphics.fillRect(0, 0, 128, 128);
                BitmapFont.drawText("I can't wait for", 64, 54, 2, 1);
                BitmapFont.drawText("the next adventure!", 64, 64, 2, 1);
                BitmapFont.drawText("Rock on!", 64, 74, 2, 1);
                if (frameCounter == 100)
                    endingStage = 3;
            }
            BitmapFont.drawText("Next", 125, 117, 1, 2);
        } else {
            switchScreen(50);
        }
        if (endingWipe && endingStage < 3) {
            if (fadingOut && wipeOffset < 64)
                wipeOffset += 16;
            else if (fadingOut && wipeOffset == 64) {
                fadingOut = false;
                endingStage++;
                frameCounter = 0;
            } else
            if (!fadingOut && wipeOffset > 0) {
                wipeOffset -= 16;
                if (wipeOffset <= 0) {
                    endingWipe = false;
                    wipeOffset = 0;
                }
            }
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 128, wipeOffset);
            backGraphics.fillRect(0, 128 - wipeOffset, 128, wipeOffset);
        }
    }

    /**
     * Draws text in lines of at most 20 characters from y 78, breaking at the last space within
     * 20 characters ahead. For example, "correct, this should be the place." becomes "correct,
     * this should" and "be the place.". With no space in reach, the line breaks after the last '@'
     * and keeps it.
     */
    public final void drawWrappedText(String text) {
        int length = text.length();
        int offsetY = 0;
        int startX = 0;
        // Line height is the small font's character height plus 3 pixels.
        int lineSpacing = BitmapFont.smallCharH + 3;
        int lineCount = 0;
        for (int i = 0; i < length; ) {
            if (i + 20 < length) {
                int breakAt;
                if ((breakAt = text.lastIndexOf(32, i + 20)) < i) {
                    breakAt = text.lastIndexOf(64, i + 20);
                    BitmapFont.drawText(text.substring(i, breakAt + 1), 10, 78 + offsetY, 1, 0);
                } else {
                    BitmapFont.drawText(text.substring(i, breakAt), 10, 78 + offsetY, 1, 0);
                }
                i = breakAt + 1;
                offsetY += lineSpacing;
            } else {
                BitmapFont.drawText(text.substring(i), 10, 78 + offsetY, 1, 0);
                i = length;
            }
        }
    }

    /**
     * Turns a tile number into the pipe's position and draws it with anchor 17 (top, horizontally
     * centred) between the lanes. Tile 8 has no case because gap 1 has no row 2.
     */
    public final void drawTile(int tile) {
        int x = 0;
        int y = 0;
        switch(tile)
        {
        case 1:
            x = 29;
            y = rowY[0];
            break;

        case 2:
            x = 64;
            y = rowY[1];
            break;

        case 3:
            x = 97;
            y = rowY[0];
            break;

        case 4:
            x = 29;
            y = rowY[2];
            break;

        case 5:
            x = 64;
            y = rowY[3];
            break;

        case 6:
            x = 97;
            y = rowY[2];
            break;

        case 7:
            x = 29;
            y = rowY[4];
            break;

        case 9:
            x = 97;
            y = rowY[4];
            break;
        }
        backGraphics.drawImage(pipeImage, x, y, 17);
    }

    /**
     * The clip stops lava 8 pixels above the bottom edge, keeping it off the lava strip and the
     * "?" label.
     */
    public final void drawLavaFrame(int x, int y, int direction)
    {
        backGraphics.setClip(0, 0, 128, 120);
        backGraphics.drawImage(lavaFrames[direction], x, y, 20);
    }

    /**
     * Draws one turn piece and returns the lane the lava is in afterwards. A start piece (drawTurn
     * false) is drawn in the current lane, 9 pixels left when turning left. A finish piece
     * (drawTurn true) moves one lane first and is drawn 9 pixels higher.
     */
    public final int movePlayer(int y, boolean moveRight, int lane, boolean drawTurn)
    {
        if(moveRight) {
            if(!drawTurn) 
                backGraphics.drawImage(lavaFrames[4], laneX[lane], y, 20);
            else {
                lane++;
                backGraphics.drawImage(lavaFrames[5], laneX[lane], y - 9, 20);
            }
        } else if(!drawTurn)
            backGraphics.drawImage(lavaFrames[6], laneX[lane] - 9, y, 20);
        else {
            lane--;
            backGraphics.drawImage(lavaFrames[7], laneX[lane], y - 9, 20);
        }
        return lane;
    }

    // Redraws the board and the lava path recorded in moveLog.
    public final void replayMoves()
    {
        // Starts from a clean board, draws the pipes, then retraces moveLog from the start lane at
        // y 116.
        backGraphics.setClip(0, 41, 128, 87);
        backGraphics.drawImage(bottomBackground, 0, 41, 20);
        backGraphics.drawImage(bottomLava, 0, 124, 20);
        BitmapFont.drawText("?", 3, 117, 2, 0);
        for(int i = 0; i < grid.length; i++)
        {
            for(int j = 0; j < grid[i].length; j++)
                if(grid[i][j] == 1) {
                    tileIndex = i + 1 + j * 3;
                    drawTile(tileIndex);
                }

        }

        int length = moveLog.length();
        // Shows the current half of the two-frame source animation, as in paintGame.
        backGraphics.setClip(laneX[startLane] - 8, 114, 26, 12);
        backGraphics.drawImage(lavaFrames[0], frameCounter % 2 * -26 + laneX[startLane] - 8, 114, 20);
        backGraphics.setClip(0, 0, 128, 128);
        int x = laneX[startLane];
        int y = 116;
        int currentLane = startLane;
        // Each character is one step from updatePlayer. The row letters set y before the step
        // digit that follows them, so every piece lands at the same place as the live draw.
        for(int i = 0; i < length; i++)
            switch(moveLog.charAt(i))
            {
            case 49: // '1'
                drawLavaFrame(x, y, 1);
                y -= 5;
                break;

            case 50: // '2'
                drawLavaFrame(x, y, 2);
                x += 5;
                break;

            case 51: // '3'
                drawLavaFrame(x, y, 3);
                x -= 5;
                break;

            case 52: // '4'
                movePlayer(y, true, currentLane, false);
                x += 15;
                break;

            case 53: // '5'
                movePlayer(y, true, currentLane, true);
                currentLane++;
                x = laneX[currentLane];
                y -= 16;
                break;

            case 54: // '6'
                movePlayer(y, false, currentLane, false);
                x -= 16;
                break;

            case 55: // '7'
                movePlayer(y, false, currentLane, true);
                currentLane--;
                x = laneX[currentLane];
                y -= 16;
                break;

            case 97: // 'a'
                y = rowY[0];
                break;

            case 98: // 'b'
                y = rowY[1];
                break;

            case 99: // 'c'
                y = rowY[2];
                break;

            case 100: // 'd'
                y = rowY[3];
                break;

            case 101: // 'e'
                y = rowY[4];
                break;
            }
    }

    /**
     * On the title screen any key opens the menu. On the menu, FIRE, 5 or key -6 activates the
     * item: story and new game, high scores, sound toggle, about, help, or exit through the logo
     * screen. Up, left, 2 and 4 move back; down, right, 6 and 8 move forward, wrapping through the
     * six items.
     */
    public final void handleTitleKey(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(screenId == 11)
            startTransition(12);
        else
        if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6)
        {
            if(menuCursor == 0)
            {
                startTransition(60);
            } else
            if(menuCursor == 1)
                startTransition(50);
            else
            if(menuCursor == 2)
            {
                // Only the label and SoundPlayer.soundEnabled change here; pauseItems is set from the
                // same flag when play starts.
                if(SoundPlayer.soundEnabled)
                {
                    menuItems[2] = "Sound Off";
                    sound.stop();
                    SoundPlayer.soundEnabled = false;
                } else
                {
                    menuItems[2] = "Sound On";
                    SoundPlayer.soundEnabled = true;
                    sound.play(1);
                }
            } else
            if(menuCursor == 3)
                startTransition(42);
            else
            if(menuCursor == 4)
                startTransition(41);
            else
                switchScreen(20);
        } else
        if(action == Canvas.UP || keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT || keyCode == Canvas.KEY_NUM2)
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = 5;
            repaint();
        } else
        if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM8)
        {
            menuCursor++;
            if(menuCursor > 5)
                menuCursor = 0;
            repaint();
        }

    }

    public final void handleHighScoreKey(int keyCode)
    {
        // Key -7 after a loss opens the three-option box; otherwise it returns to the main menu.
        if(keyCode == -7 && !inOptions)
        {
            if(lavaLocked)
                inOptions = true;
            else
                startTransition(12);
        } else
        if(inOptions)
        {
            int action;
            if((action = getGameAction(keyCode)) == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            {
                optionIndex--;
                if(optionIndex < 0)
                    optionIndex = 2;
            } else
            if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                optionIndex++;
                if(optionIndex > 2)
                    optionIndex = 0;
            } else
            if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6)
                if(optionIndex == 0)
                    startTransition(12);
                else
                if(optionIndex == 1)
                    startTransition(90);
                else
                {
                    lavaLocked = false;
                    startTransition(90);
                }
        }
    }

    /**
     * In the story and ending, key -7 matches the right-hand label and -6 the left one. -7 starts
     * a wipe (to the next ending stage, or from story stage 1 to stage 2) or starts play from
     * story stage 2; -6 skips stage 1 straight into play. On help and about, down and up scroll
     * one 72-pixel page.
     */
    public final void handleStoryKey(int keyCode)
    {
        int action = 0;
        if(screenId == 43)
        {
            if(keyCode == -7)
            {
                fadingOut = true;
                endingWipe = true;
            }
        } else
        if(screenId == 60)
        {
            if(keyCode == -7)
            {
                if(storyStage >= 1 && storyStage < 2)
                {
                    fadingOut = true;
                    storyWipe = true;
                } else
                if(storyStage == 2)
                    startTransition(90);
            } else
            if(keyCode == -6)
            {
                if(storyStage >= 1 && storyStage < 2)
                    startTransition(90);
            } else
            {
                if(keyCode != -6 && keyCode != -7)
                    action = getGameAction(keyCode);
                if(storyStep < 4 && (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8))
                    storyStep++;
            }
        } else
        {
            if(keyCode == -7 && (screenId == 42 || screenId == 41))
            {
                startTransition(12);
                return;
            }
            if((action = getGameAction(keyCode)) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                // Scrolling stops once the last line is within view; the 36-line help text allows
                // five pages, while the 4-line about text never scrolls.
                if(7 - scrollOffset / 12 < helpLines.length)
                    scrollOffset -= 72;
            } else
            if((action == Canvas.UP || keyCode == Canvas.KEY_NUM2) && scrollOffset < 0)
                scrollOffset += 72;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * With no overlay, key -6 opens the pause menu (not after a loss); after tick 31, or tick 26
     * in the bonus stage, left and right move the marker one lane and FIRE or 5 marks or unmarks a
     * lane. The pause menu runs pauseItems, and the pause message resumes with -6 or exits with
     * -7.
     */
    public final void handleGameKey(int keyCode)
    {
        if(overlayState == 0)
        {
            if(keyCode == -6 && !lavaLocked)
            {
                fadeHeight = 0;
                menuOpen = true;
                overlayState = 1;
                paused = true;
                overlayCursor = 0;
                repaint();
                serviceRepaints();
            } else
            if((!lavaLocked && overlayState == 0 && frameCounter > 31) || (overlayState == 0 && bonusStage && frameCounter > 26))
            {
                int action = getGameAction(keyCode);
                if(inputEnabled)
                    if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                    {
                        if(laneIndex > 0 && laneIndex <= 3)
                        {
                            playerSprite.y = 5;
                            playerSprite.frame = 1;
                            playerSprite.setVelocity(-6, 0);
                            movingLeft = true;
                            movingRight = false;
                            playerSprite.engaged = true;
                            laneIndex--;
                            heldBlock = -1;
                        }
                    } else
                    if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                    {
                        if(laneIndex >= 0 && laneIndex < 3)
                        {
                            playerSprite.y = 5;
                            playerSprite.frame = 3;
                            playerSprite.setVelocity(6, 0);
                            movingRight = true;
                            movingLeft = false;
                            playerSprite.engaged = true;
                            laneIndex++;
                            heldBlock = -1;
                        }
                    } else
                    if((action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && !bonusStage)
                        if(heldBlock != -1)
                        {
                            playerSprite.y = 5;
                            playerSprite.frame = 0;
                            heldBlock = -1;
                        } else
                        if(!movingRight && !movingLeft)
                        {
                            // The sprite x is laneIndex * 34, with 2 extra pixels for lanes 2 and
                            // 3; for example lane 3 gives 104.
                            if(laneIndex < 2)
                                playerSprite.x = laneIndex * 34;
                            else
                                playerSprite.x = laneIndex * 34 + 2;
                            playerSprite.y = 7;
                            playerSprite.frame = 5;
                            // This lane is compared with the lava's lane when the lava reaches the
                            // top.
                            heldBlock = laneIndex;
                        }
            }
        } else
        if(overlayState == 1)
        {
            int action = getGameAction(keyCode);
            if(keyCode == -7)
            {
                menuOpen = false;
                overlayState = 0;
                overlayCursor = 0;
                // Closing the menu starts the fade reopening and asks paintGame to redraw the
                // board and the trail.
                resumeRequested = true;
            } else
            if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6)
            {
                if(overlayCursor == 0)
                {
                    startTransition(90);
                    overlayCursor = 0;
                } else
                if(overlayCursor == 1)
                {
                    // Updates the label in both the main menu and the pause menu, so they agree
                    // with the shared flag.
                    if(SoundPlayer.soundEnabled)
                    {
                        menuItems[2] = "Sound Off";
                        pauseItems[1] = "Sound Off";
                        sound.stop();
                        SoundPlayer.soundEnabled = false;
                    } else
                    {
                        menuItems[2] = "Sound On";
                        pauseItems[1] = "Sound On";
                        SoundPlayer.soundEnabled = true;
                        sound.play(1);
                    }
                } else
                if(overlayCursor == 2)
                    startTransition(12);
                else
                    switchScreen(20);
                return;
            }
            if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || action == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            {
                overlayCursor--;
                if(overlayCursor < 0)
                    overlayCursor = (byte)(pauseItems.length - 1);
                repaint();
            } else
            if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                overlayCursor++;
                if(overlayCursor > pauseItems.length - 1)
                    overlayCursor = 0;
                repaint();
            }
        } else
        if(overlayState == 2)
            if(keyCode == -6)
            {
                menuOpen = false;
                overlayState = 0;
                resumeRequested = true;
                // After a win or a loss, input stays off so the Bravo or game-over sequence cannot
                // be cut short.
                if(levelComplete || lavaLocked)
                    inputEnabled = false;
            } else
            if(keyCode == -7)
            {
                switchScreen(20);
                return;
            }
    }

    public final void handleKeyReleased(int keyCode)
    {
        getGameAction(keyCode);
    }

    /**
     * Form-encodes the UTF-8 bytes of value, falling back to the platform encoding: letters,
     * digits and - _ . * stay as they are, a space becomes +, and every other byte becomes % plus
     * two upper-case hex digits. For example "a b/" gives "a+b%2F", and a null value gives "null".
     */
    private static String encodeFormValue(String value)
    {
        String s = String.valueOf(value);
        byte bytes[];
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            bytes = s.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xff;
            if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*')
                out.append((char)b);
            else
            if(b == ' ')
                out.append('+');
            else
                out.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0f));
        }
        return out.toString();
    }

    /**
     * Sends one form POST chosen by requestType and shows the outcome on screen 33. The reply is a
     * number, optionally followed by '|' and a message: 0 means failure, above 100 means a ranking
     * over 100, and otherwise the meaning depends on the request type. At each step the method
     * checks that this thread is still networkThread, so a cancel makes it stop quietly.
     */
    public final void run()
    {
        statusTitle = "Connecting...";
        statusDetail = "";
        statusMessage = "";
        repaint();
        connectFailed = false;
        Thread thread = Thread.currentThread();
        String url = "";
        String body = "";
        try
        {
            // Invites go to the url2 application property; every other request goes to url.
            if(requestType == 4)
                url = midlet.getAppProperty("url2");
            else
                url = midlet.getAppProperty("url");
            if(requestType == 1)
                body = "pn=" + encodeFormValue(playerData.phone);
            else
            if(requestType == 2)
                body = "pn=" + encodeFormValue(playerData.phone) + "&pw=" + encodeFormValue(playerData.password) + "&gid=" + encodeFormValue(midlet.getAppProperty("gid"));
            else if(requestType == 4)
                body = "m=" + "Event&c=" + "FInvite&gid=" + encodeFormValue(midlet.getAppProperty("gid")) + "&uid=" + encodeFormValue(playerData.uid) + "&fhp=" + encodeFormValue("" + midlet.inviteName) + "&msg=" + encodeFormValue(midlet.inviteEmail);
            else
            {
                // A score upload sends the platform name, uid, game id, version code, last score
                // and sendFlag.
                body = "pm=" + encodeFormValue(System.getProperty("microedition.platform")) + "&uid=" + encodeFormValue(playerData.uid) + "&gid=" + encodeFormValue(midlet.getAppProperty("gid")) + "&vc=" + encodeFormValue("" + playerData.versionCode) + "&sc=" + playerData.scores[1] + "&f=" + sendFlag;
            }
        }
        catch(Exception e)
        {
            // Any exception while building the request, for example from encoding or reading
            // properties, is reported as failed authentication and skips the connection.
            statusTitle = "Authentication Failed";
            try
            {
                statusMessage = midlet.getAppProperty("email");
            }
            catch(Exception ignored) { }
            repaint();
            connectFailed = true;
        }
        if(!connectFailed)
        {
            HttpConnection connection = null;
            OutputStream output = null;
            InputStream input = null;
            try
            {
                connection = (HttpConnection)Connector.open(url);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if(thread != networkThread)
                    return;
                try
                {
                    output = connection.openOutputStream();
                    if(thread != networkThread)
                        return;
                    if(body != null)
                    {
                        byte bytes[] = body.getBytes();
                        output.write(bytes);
                    }
                }
                catch(IOException e)
                {
                    throw new IOException("Connection error.");
                }
                finally
                {
                    try
                    {
                        if(output != null)
                            output.close();
                        output = null;
                    }
                    catch(IOException e)
                    {
                        output = null;
                    }
                    catch(Throwable t)
                    {
                        output = null;
                        throw t;
                    }
                }
                if(thread != networkThread)
                    return;
                int responseCode = 0;
                if((responseCode = connection.getResponseCode()) == 200)
                {
                    statusTitle = "Retrieving data...";
                    repaint();
                    input = connection.openInputStream();
                    if(thread != networkThread)
                        return;
                    if(input != null)
                    {
                        try
                        {
                            StringBuffer buffer = new StringBuffer();
                            int ch;
                            // Each byte of the reply is read as one character until the end of the
                            // stream.
                            while((ch = input.read()) != -1)
                                buffer.append((char)ch);
                            if(requestType == 3)
                                sendFlag = 0;
                            String response = buffer.toString();
                            try
                            {
                                int separator;
                                // A reply such as "57|text" splits into "57" for the number and
                                // "text" for the message.
                                if((separator = response.indexOf('|')) != -1)
                                {
                                    response = buffer.toString().substring(0, separator);
                                    statusMessage = buffer.toString().substring(separator + 1);
                                }
                            }
                            catch (Exception e)
                            {
	                            System.out.println("Data passing error!!!");
                            }
                            int result;
                            // A reply that is not a number throws, and the catch below reports it
                            // as a retrieval failure.
                            if((result = Integer.parseInt(response)) == 0)
                            {
                                // A zero reply clears the stored phone and password so that they
                                // must be entered again.
                                playerData.phone = "";
                                playerData.password = "";
                                if(requestType == 1)
                                    statusTitle = "Invalid phone number";
                                else
                                    statusTitle = "Authentication Failed";
                                try
                                {
                                    statusMessage = midlet.getAppProperty("email");
                                }
                                catch(Exception e) { }
                                connectFailed = true;
                            } else
                            if(result > 100)
                            {
                                statusTitle = "Your Ranking:";
                                statusDetail = "over 100";
                            } else
                            if(requestType == 1)
                            {
                                statusTitle = "Successfully send";
                                statusMessage = "You will receive a password via SMS shortly.  Once you  get your password, try uploading your score again.";
                            } else
                            if(requestType == 2)
                            {
                                statusTitle = "Successfully verified";
                                statusDetail = "Please wait...";
                                // After verification the message part of the reply is kept as the
                                // user id.
                                playerData.uid = statusMessage;
                            } else
                            if(requestType == 3)
                            {
                                statusTitle = "Your Ranking:";
                                statusDetail = response;
                            } else
                            if(requestType == 4)
                            {
                                statusTitle = "Successfully invite";
                                statusMessage = "You have successfully invite your friend, your will receive a invite message.";
                            }
                            // Saves the session after every numbered reply; the second argument is
                            // 1 only for a score upload with a non-zero result.
                            playerData.save(playerData.scores[1], (requestType == 3) && (result != 0) ? 1 : 0, playerData.uid, playerData.phone, playerData.password);
                        }
                        catch(Exception e)
                        {
                            statusTitle = "Failed to retrive data.";
                            try
                            {
                                statusMessage = midlet.getAppProperty("email");
                            }
                            catch(Exception ignored) { }
                            connectFailed = true;
                        }
                        repaint();
                    } else
                    {
                        statusTitle = "Connection error.";
                        try
                        {
                            statusMessage = midlet.getAppProperty("email");
                        }
                        catch(Exception e) { }
                        connectFailed = true;
                    }
                } else
                {
                    statusTitle = "Connection error.";
                    try
                    {
                        statusMessage = midlet.getAppProperty("email");
                    }
                    catch(Exception e) { }
                    connectFailed = true;
                }
            }
            catch(Exception e)
            {
                statusTitle = "Connection error.";
                try
                {
                    statusMessage = midlet.getAppProperty("email");
                }
                catch(Exception ignored) { }
                connectFailed = true;
            }
            finally
            {
                try
                {
                    if(connection != null)
                        connection.close();
                    if(input != null)
                        input.close();
                    if(output != null)
                        output.close();
                }
                catch(Exception e)
                {
                }
            }
            repaint();
        }
        if(thread != networkThread)
            return;
        // Failed phone or verify requests clear the credentials and save the session.
        if(connectFailed && (requestType < 3))
        {
            playerData.phone = "";
            playerData.password = "";
            playerData.save(playerData.scores[1], 0, playerData.uid, playerData.phone, playerData.password);
        }
        // The result stays on screen for 3 s by default, 10 s after a failed phone request, 5 s
        // after a failed verify, and not at all after a good verify.
        int delay = 3000;
        if(requestType == 1 && connectFailed)
            delay = 10000;
        else
        if(requestType == 2)
            if(connectFailed)
                delay = 5000;
            else
                delay = 0;
        try
        {
            Thread.sleep(delay);
        }
        catch(Exception e) { }
        if(thread != networkThread)
            return;
        // A good verify chains straight into a score upload on a new thread, which becomes the new
        // token; invites return to the main menu and everything else goes to high scores.
        if(requestType == 2 && !connectFailed)
        {
            requestType = 3;
            networkThread = new Thread(this);
            networkThread.start();
        } else
        if(requestType == 4)
            switchScreen(12);
        else
            switchScreen(50);
        System.gc();
    }

}
