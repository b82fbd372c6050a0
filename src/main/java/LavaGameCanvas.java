/*
 * Runs a lava-and-pipes puzzle game on a fixed 176×220 MIDP canvas, together with its cover menu,
 * story, help, high-score, ending and network-status screens. A java.util.Timer task ticks every
 * 83 ms: it advances frameTick, the level countdowns and the wipe transition, and asks for
 * repaints. paint picks one paint method by screenId, and that method draws into a shared
 * off-screen image that paint then copies to the display. A screen change runs fadeToScreen, then
 * the WipeTransition, then changeScreenDelayed, then a short-lived thread, and ends in
 * enterScreen, which loads images lazily into static fields and sets screenId last. During play
 * the lava advances one step per game frame through runPlayerTurn, which records each step in
 * moveSequence so that replayMoves can redraw the path after the screen has been covered.
 */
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
 * Key presses arrive on the MIDP event thread, ticks on the Timer thread, screen changes on helper
 * threads and requests on networkThread, and all of them read and write the same fields.
 */
public final class LavaGameCanvas extends Canvas
  implements Runnable
{
  /**
   * Owning MIDlet: used to switch the display, read application properties, repaint and drop the
   * splash canvas, read the invite fields and shut the application down.
   */
  public MainMidlet midlet;
  /**
   * Created only when screen 11 is entered. The ending, high-score and network code read its
   * scores, phone, password and uid, so those screens rely on screen 11 having run first.
   */
  public UserSession userData;
  public Timer timer;
  /**
   * Used for every fade. The tick polls it with update(), and its nextScreen decides whether a
   * screen change follows when a wipe half ends.
   */
  public WipeTransition transition = new WipeTransition();
  /**
   * Graphics of the 176×220 back buffer. Every paint method draws here, and paint copies the
   * finished buffer to the screen in one drawImage call.
   */
  public static Graphics offscreenGraphics;
  public static Image offscreenImage;
  /**
   * The images below are static and are loaded lazily by enterScreen behind null checks, so each
   * is read at most once unless it is set back to null, as endingBackground is on every ending.
   */
  public static Image bottomLava;
  public static Image pauseImage;
  public static Image coverImage;
  public static Image aboutBackground;
  public static Image titleImage;
  public static Image gameOverBackground;
  /**
   * Sprite moved between the four lanes by keys 4 and 6. FIRE parks it over a lane to set
   * selectedLane. It is rebuilt each time screen 90 is entered.
   */
  public static Fighter playerSprite;
  /**
   * Ten sprites spawned below the screen with a random lane, depth, kind and speed.
   * startBonusLevel re-spawns them and resetLevel reactivates them.
   */
  public static Pickup[] pickups;
  public static Image fontImage;
  public static Image topFontImage;
  public static Image topBackground;
  public static Image bottomBackground;
  public static Image frameImage;
  public static Image pipeImage;
  public static Image shineImage;
  public static Image endingBackground;
  public static Image endingImage;
  public static Image story1Image;
  public static Image story2Image;
  public static Image story3Image;
  public static Image face1Image;
  public static Image face2Image;
  public static Image companyLogo;
  public static Image companyLogo1;
  public static Image companyLogo2;
  /**
   * Game overlay state: 0 while playing, 1 for the pause menu opened with -6, 2 for the pause that
   * hideNotify sets.
   */
  public byte menuState;
  /**
   * Highlighted row, 0 to 2, of the dialog drawn on the high-score screen.
   */
  public byte dialogIndex;
  /**
   * Page of the ending: 1 shows the outcome picture, 2 the closing picture, and 3 or more hands
   * over to the high-score screen.
   */
  public byte endingPage;
  /**
   * Part 1 or 2 of the current story page. The down key moves it to 2, which switches the page's
   * text and hides the down arrow.
   */
  public byte storyPart;
  /**
   * Story page, 1 to 3. paintStory advances it once the page-turn curtain has fully closed.
   */
  public byte storyStep;
  /**
   * Main-menu row, 0 to 5, wrapping both ways. It picks both the strip of fontImage that is shown
   * and the action in handleCoverKey.
   */
  public byte menuIndex;
  /**
   * Number of pipe slots that randomizeTiles leaves filled for the current level.
   */
  public static int tileCount;
  /**
   * Pipe layout as three rows of 3, 2 and 3 flags, where 1 means a pipe. Row 0 joins lanes 0 and
   * 1, row 1 joins lanes 1 and 2, and row 2 joins lanes 2 and 3. In rows 0 and 2 the column picks
   * laneYs[0], [2] or [4]; in row 1 it picks laneYs[1] or [3].
   */
  public int[][] tileGrid;
  /**
   * Created on entering screen 11. Game and pickup setup dereference it, so the game screen
   * depends on the cover screen having been shown.
   */
  public Random random;
  public static SpriteManager spriteManager;
  /**
   * Height in pixels of the black bars closed from the top and bottom over the game screen. It
   * moves in steps of 28, so going from 0 to 112 covers the 220-pixel screen in four frames.
   */
  public static int fadeHeight; 
  /**
   * introMusic.soundEnabled is the one sound switch. Every screen reads it, including before
   * playing the other three players.
   */
  public static SoundPlayer introMusic;
  public static SoundPlayer bgMusic;
  public static SoundPlayer winMusic;
  public static SoundPlayer loseMusic;
  public String storyText;
  public String endingText;
  /**
   * True while the three-row dialog is open on the high-score screen. It is opened there only
   * after a lost level.
   */
  public static boolean pauseOpen;
  public static boolean storyFading;
  /**
   * True while the curtain closes before a page change. The story and ending screens share it.
   */
  public boolean storyAdvance;
  public boolean endingAdvance;
  /**
   * Curtain height for story and ending page turns; it steps by 28 like fadeHeight.
   */
  public static int slideOffset;
  public String[] aboutLines;
  /**
   * Zero or a negative multiple of 108, which is nine 12-pixel lines; -scrollOffset / 12 is the
   * first line shown.
   */
  public static int scrollOffset;
  /**
   * Current screen code: 90 game, 11 press-any-key cover, 12 main menu, 60 story, 41 help, 42
   * about, 50 high score, 43 ending, 33 network status, 20 closing logo, 31 loading, and 30 while
   * a change thread waits.
   */
  public int screenId;
  /**
   * Timer tick counter, set to 0 when a screen or level starts. All intro, animation and lava
   * timings compare against it.
   */
  public static int frameTick;
  /**
   * Path of the lava head since the level started. runPlayerTurn appends characters to it and
   * replayMoves decodes them.
   */
  public String moveSequence;
  /**
   * Lane 0 to 3 the lava rises from. The animated source is drawn at laneXs[startLane].
   */
  public static int startLane;
  /**
   * Current level number. resetLevel increments it before use, so the first level played is 1.
   */
  public byte level;
  /**
   * Level rounded down to a multiple of five: levels 1 to 5 give 0 and levels 6 to 10 give 5.
   * paintGame subtracts it, capped at 20, from the tick at which the lava starts.
   */
  public static int levelBase;
  /**
   * Game-over animation phase from 1 to 4; it steps every sixth tick once the slide has finished.
   */
  public static int endPhase;
  /**
   * Lane of the lava head. runPlayerTurn changes it only when a turn completes.
   */
  public static int currentLane; 
  /**
   * Scratch coordinates used by randomizeTiles.
   */
  public int tileRow;
  public int tileCol;
  /**
   * Lane 0 to 3 under the player sprite, changed by keys 4 and 6.
   */
  public static int playerLane;
  public static int pipeSlot;
  /**
   * Top of the game-over picture as it slides down 8 pixels a frame; once it passes 200 the slide
   * is done.
   */
  public static int slideY;
  /**
   * Scratch values passed to each pickup as it is created or spawned.
   */
  public static int spawnX;
  public static int spawnY;
  public static int spawnKind;
  public static int spawnSpeed;
  /**
   * Position of the lava head, not of the sprite. It starts at y 202 in laneXs[startLane] and only
   * runPlayerTurn moves it.
   */
  public int playerX;
  public int playerY;
  /**
   * Gate checked by keyPressed. It is cleared during fades and after a level ends, and set again
   * when a wipe finishes or a level starts.
   */
  public static boolean inputEnabled;
  public static boolean lastMovedLeft;
  public static boolean lastMovedRight;
  /**
   * Half of this, 9 pixels, is how close a leftward flow gets to the target lane's x before its
   * turn completes.
   */
  public int laneSpacing;
  public int menuY;
  public static int score;
  /**
   * Threshold for the ending: a final score above 200 gives the success ending.
   */
  public static int targetScore;
  /**
   * Row heights from 170 down to 70, 20 pixels apart. Indices 0 to 4 are where pipes can sit, and
   * 5 is the top the lava must pass.
   */
  public static int[] laneYs;
  /**
   * Left x of the four lanes, 44 pixels apart.
   */
  public static int[] laneXs; 
  /**
   * Tick countdown that resetLevel sets to 60. A win consumes it down to 40, and a loss down to 1.
   */
  public static int countdown;
  /**
   * Requests a repaint of the lower board area on the next game frame.
   */
  public static boolean drawBoard;
  public boolean fading; 
  public boolean titleHidden; 
  public static boolean fadeOutPending; 
  public byte menuSelection;
  public String[] menuItems;
  /**
   * Requests that the pipes of tileGrid be drawn on the next game frame.
   */
  public static boolean drawPlacedPipes;
  /**
   * Lane sealed with FIRE, or -1 when none is sealed. A win needs it to equal currentLane when the
   * lava reaches the top.
   */
  public static int selectedLane;
  /**
   * Set when the lava reaches the top through the sealed lane, or when the bonus clock runs out.
   */
  public static boolean levelWon;
  /**
   * Set when the lava escapes through an unsealed lane. It switches paintGame to the game-over
   * slide and the tick to the countdown toward the ending. It also makes enterScreen(90) replay
   * the same level.
   */
  public static boolean retrying;
  /**
   * True during the timed bonus stage, which has no pipes or lava.
   */
  public static boolean isBonus;
  /**
   * Ticks of the Bravo! banner after a bonus stage; reaching 1 starts the next level.
   */
  public static int bravoTimer;
  /**
   * Bonus clock, starting at 20 and dropping every ninth tick.
   */
  public static int timeLeft;
  /**
   * Texts for the network-status screen: run sets them and paintLoading draws them.
   */
  public String statusTitle = "";
  public String statusLine = "";
  public String statusDetail = "";
  /**
   * 1 sends the phone number, 2 verifies the password, 3 uploads the score and 4 sends an invite.
   * It picks the URL, the body, the messages and the follow-up step.
   */
  public int requestType = 1;
  /**
   * Sent as f with score uploads. It starts at 1 and is cleared once a type-3 reply has been read.
   */
  public int sendFlag;
  public boolean requestFailed;
  /**
   * The live request thread. run compares itself with this field and stops when they differ, so
   * setting it to null or to a new thread abandons the old request.
   */
  public Thread networkThread;
  /**
   * Four 7×7 arrows. 0 and 1 mark scrolling up and down on help and story pages; 3 is drawn left
   * of a menu item and 2 right of it.
   */
  public static Image[] arrowImages;
  /**
   * Eight lava pieces, going by their use: 0 is the animated source strip, 1 a vertical step, 2
   * and 3 right and left steps, 4 and 5 the start and end of a right turn, and 6 and 7 the start
   * and end of a left turn.
   */
  public static Image[] lavaImages;

  /**
   * Builds the shared back buffer once, starts the 83 ms tick and creates the four music players.
   * screenId starts at 0, which no tick or paint branch handles, so nothing is drawn until a
   * screen change.
   */
  public LavaGameCanvas(MainMidlet midlet) {
    this.midlet = midlet;

    // The buffer is static, so later canvases reuse the first one's.
    if (offscreenGraphics == null) {
      offscreenImage = Image.createImage(176, 220);
      offscreenGraphics = offscreenImage.getGraphics();
    }

    if (this.timer == null) {
      this.timer = new Timer();
      // Game tick: advances timers and state, and drives repaints and screen transitions.
      this.timer.schedule(new TimerTask() {
        public final void run() {
          // Nothing advances while fading or while screenId is 30, the gap in which
          // changeScreenDelayed's thread waits. The game screen is still repainted while fading
          // (see the else branch), so its curtain keeps moving.
          if ((!LavaGameCanvas.this.fading) && (LavaGameCanvas.this.screenId != 30)) {
            // Wrapping to 49 rather than 0 keeps frameTick above the 31 and 45 thresholds, so pipe
            // randomizing and the intro do not replay during a long session.
            if (++LavaGameCanvas.frameTick == 9999) frameTick = 49;
            // Requests garbage collection every 100 ticks, about every 8.3 seconds.
            if (LavaGameCanvas.frameTick % 100 == 0) System.gc();
            if (LavaGameCanvas.this.screenId == 90) {
              if (!LavaGameCanvas.retrying) {
                // Tick 31 of a normal level, about 2.6 s in, is when the pipe layout is rolled and
                // drawn; handleGameKey also starts accepting moves after this tick.
                if ((LavaGameCanvas.frameTick == 31) && (!LavaGameCanvas.isBonus)) {
                  randomizeTiles();
                  LavaGameCanvas.drawPlacedPipes = true;
                }
                // Bonus clock: from tick 24, timeLeft drops every ninth tick (about 0.75 s), so
                // the starting 20 lasts about 15 s. At 0 the stage counts as won.
                if (LavaGameCanvas.isBonus) {
                  if (LavaGameCanvas.frameTick > 23) {
                    if (LavaGameCanvas.timeLeft > 0) {
                      if (LavaGameCanvas.frameTick % 9 == 0)
                        --LavaGameCanvas.timeLeft;
                    }
                    else {
                      LavaGameCanvas.timeLeft = 0;
                      LavaGameCanvas.levelWon = true;
                    }
                  }
                  // bravoTimer starts at 20. Bravo! shows while it is positive, keys stay off, and
                  // reaching 1 starts the next normal level.
                  if ((LavaGameCanvas.levelWon) && (LavaGameCanvas.bravoTimer > 0)) {
                    --LavaGameCanvas.bravoTimer;
                    LavaGameCanvas.inputEnabled = false;
                    if (LavaGameCanvas.bravoTimer == 1) {
                      LavaGameCanvas.bravoTimer = 0;
                      LavaGameCanvas.this.resetLevel();
                    }
                  }
                }
                else if ((LavaGameCanvas.levelWon) && (LavaGameCanvas.countdown > 39)) {
                  --LavaGameCanvas.countdown;
                  if (LavaGameCanvas.countdown == 40) {
                    LavaGameCanvas.countdown = 0;
                    if (LavaGameCanvas.this.level % 3 == 0)
                      LavaGameCanvas.this.startBonusLevel();
                    else
                      LavaGameCanvas.this.resetLevel();
                  }
                }
              }
              else if (LavaGameCanvas.countdown > 0) {
                --LavaGameCanvas.countdown;
                if (LavaGameCanvas.countdown == 1) {
                  LavaGameCanvas.inputEnabled = true;
                  LavaGameCanvas.countdown = 0;
                  LavaGameCanvas.this.fadeToScreen(43);
                }
              }

              // Sprites move on the tick but are drawn only by paintGame.
              LavaGameCanvas.spriteManager.update();
              LavaGameCanvas.this.repaint();
            }
            else if ((LavaGameCanvas.this.screenId == 11) || 
              (LavaGameCanvas.this.screenId == 12) || 
              (LavaGameCanvas.this.screenId == 50) || 
              (LavaGameCanvas.this.screenId == 60) || 
              (LavaGameCanvas.this.screenId == 43) || 
              (LavaGameCanvas.this.screenId == 42) || 
              (LavaGameCanvas.this.screenId == 41)) {
              LavaGameCanvas.this.repaint();
            }
            else if (LavaGameCanvas.this.screenId == 31) {
              if (LavaGameCanvas.this.midlet.splash != null) {
                LavaGameCanvas.this.midlet.splash.repaint();
              }
              LavaGameCanvas.this.repaint();
            }
            else if (LavaGameCanvas.this.screenId == 20) {
              // frameTick is also incremented at the top of the tick, so here it rises by two per
              // tick and passes 60 after about 31 ticks, roughly 2.5 s of the logo.
              if (++LavaGameCanvas.frameTick > 60) {
                LavaGameCanvas.this.midlet.destroyApp(false);
                LavaGameCanvas.this.midlet.notifyDestroyed();
              }

              LavaGameCanvas.this.repaint();
            }

          }
          else if (LavaGameCanvas.this.screenId == 90) {
            LavaGameCanvas.this.repaint();
          }

          // The network-status screen repaints on every tick, whatever the fade state.
          if (LavaGameCanvas.this.screenId == 33) {
            LavaGameCanvas.this.repaint();
          }

          // update() returning 1 marks the end of a wipe half. With nextScreen 0 it is the
          // incoming half that enterScreen armed, so timing restarts and input returns. Otherwise
          // the outgoing half has covered the screen and the real change begins, except while the
          // loading screen is already up.
          if (LavaGameCanvas.this.transition.update() == 1) {
            if (LavaGameCanvas.this.transition.nextScreen == 0) {
              if (LavaGameCanvas.this.screenId == 90) {
                LavaGameCanvas.this.titleHidden = false;
              }
              LavaGameCanvas.frameTick = 0;
              LavaGameCanvas.inputEnabled = true;
              return;
            }
            if (LavaGameCanvas.this.screenId != 31)
              LavaGameCanvas.this.changeScreenDelayed(LavaGameCanvas.this.transition.nextScreen);
          }
        }

        // Levels whose number ends in 0 to 5 start from resetLevel's empty grid and fill 2 to 4
        // slots. Those ending in 6 to 9 start from a full grid and clear 8 − tileCount slots,
        // leaving 4 to 8 pipes. A pick is retried with i-- when it hits slot (1,2), which row 1
        // lacks, or a slot already in the wanted state, so the picks are distinct.
        public final void randomizeTiles()
        {
          int i;
          if ((LavaGameCanvas.this.level % 10 < 0) || (LavaGameCanvas.this.level % 10 >= 6)) {
            LavaGameCanvas.tileCount = (4 + Math.abs(LavaGameCanvas.this.random.nextInt()) % 5);

            for (i = 0; i < 8 - LavaGameCanvas.tileCount; i++) {
              LavaGameCanvas.this.tileRow = (Math.abs(LavaGameCanvas.this.random.nextInt()) % 3);
              LavaGameCanvas.this.tileCol = (Math.abs(LavaGameCanvas.this.random.nextInt()) % 3);

              // Row 1 holds only two columns, so (1,2) would be out of range and is redrawn.
              if ((LavaGameCanvas.this.tileRow == 1) && (LavaGameCanvas.this.tileCol == 2)) {
                i--;
              }
              else if (LavaGameCanvas.this.tileGrid[LavaGameCanvas.this.tileRow][LavaGameCanvas.this.tileCol] == 1)
                LavaGameCanvas.this.tileGrid[LavaGameCanvas.this.tileRow][LavaGameCanvas.this.tileCol] = 0;
              else
                i--;

            }

          }
          else
          {
            LavaGameCanvas.tileCount = (2 + Math.abs(LavaGameCanvas.this.random.nextInt()) % 3);

            for (i = 0; i < LavaGameCanvas.tileCount; i++) {
              LavaGameCanvas.this.tileRow = (Math.abs(LavaGameCanvas.this.random.nextInt()) % 3);
              LavaGameCanvas.this.tileCol = (Math.abs(LavaGameCanvas.this.random.nextInt()) % 3);

              if ((LavaGameCanvas.this.tileRow == 1) && (LavaGameCanvas.this.tileCol == 2)) {
                i--;
              }
              else if (LavaGameCanvas.this.tileGrid[LavaGameCanvas.this.tileRow][LavaGameCanvas.this.tileCol] == 0)
                LavaGameCanvas.this.tileGrid[LavaGameCanvas.this.tileRow][LavaGameCanvas.this.tileCol] = 1;
              else
                i--;
            }
          }
        }
      }
      , 0L, 83L);
    }

    // New canvases start by sending f=1 with the first score upload.
    this.sendFlag = 1;
        // The four static players are created again for each canvas, replacing any earlier ones.
        introMusic = new SoundPlayer("/Introduction.mid", "audio/midi");
        introMusic.setVolume(255);
        bgMusic = new SoundPlayer("/Background.mid", "audio/midi");
        bgMusic.setVolume(255);
        winMusic = new SoundPlayer("/MissionAccomplished.mid", "audio/midi");
        winMusic.setVolume(255);
        loseMusic = new SoundPlayer("/GameOver.mid", "audio/midi");
        loseMusic.setVolume(255);
    setFullScreenMode(true);
  }

  /**
   * Draws the current screen into the back buffer, overlays the wipe except while loading, frames
   * it with a one-pixel black border and copies the buffer to the screen. Game frames add lava
   * pieces on top of the previous buffer contents, so the buffer must persist from one paint to
   * the next.
   */
  public final void paint(Graphics g) {
    offscreenGraphics.setClip(0, 0, 176, 220);

    if (this.screenId == 90)
      paintGame();
    else if ((this.screenId == 11) || (this.screenId == 12))
      paintCover();
    else if ((this.screenId == 31) || (this.screenId == 33))
      paintLoading();
    else if ((this.screenId == 42) || (this.screenId == 41))
      paintHelp();
    else if (this.screenId == 60)
      paintStory();
    else if (this.screenId == 50)
      paintHighScore();
    else if (this.screenId == 20)
      paintLogo();
    else if (this.screenId == 43) {
      paintEnding();
    }

    if (this.screenId != 31) {
      this.transition.render(offscreenGraphics, aboutBackground);
    }
    // The paint methods leave the clip narrowed, so it is widened before the border is drawn.
    offscreenGraphics.setClip(0, 0, 176, 220);
    offscreenGraphics.setColor(0, 0, 0);
    offscreenGraphics.drawRect(0, 0, 175, 219);

    g.drawImage(offscreenImage, 0, 0, 0);
  }

  /**
   * When the canvas comes back, fading is cleared except on a running game level, where the pause
   * curtain from hideNotify stays up until the player resumes. Game music restarts on return to
   * the game screen.
   */
  public final void showNotify()
  {
    if ((this.screenId != 90) || (retrying)) {
      fading = false;
    }

    if (this.screenId == 90) {
      bgMusic.play(100);
    }
    repaint();
  }

  /**
   * On any screen, hiding puts the game into the menuState 2 pause with its curtain starting at 88
   * pixels, and stops the game music.
   */
  public final void hideNotify() {
    this.fading = true;

    this.titleHidden = true;
    this.menuState = 2;
    fadeHeight = 88;
    inputEnabled = true;
    bgMusic.stop();
    repaint();
  }

  /**
   * Routes a press by screen, but only while inputEnabled, so presses during fades are dropped. On
   * the network screen only -7 acts: it abandons the request by clearing networkThread and goes to
   * the menu after an invite, or to the high-score screen otherwise.
   */
  public final void keyPressed(int keyCode) {
    if (inputEnabled) {
      if (this.screenId == 90) {
        handleGameKey(keyCode);
      }
      else if ((this.screenId == 11) || (this.screenId == 12)) {
        handleCoverKey(keyCode);
      }
      else if (this.screenId == 50) {
        handlePauseKey(keyCode);
      }
      else if ((this.screenId == 42) || (this.screenId == 41) || (this.screenId == 60) || (this.screenId == 43))
      {
        handleHelpKey(keyCode);
      }
      else if ((this.screenId == 33) && 
        (keyCode == -7)) {
        this.networkThread = null;

        if (this.requestType == 4)
          changeScreenDelayed(12);
        else
          changeScreenDelayed(50);
      }
    }
  }

  /**
   * Held keys repeat only on the game screen and skip the inputEnabled test; handleGameKey applies
   * its own.
   */
  public final void keyRepeated(int keyCode)
  {
    if (this.screenId == 90)
      handleGameKey(keyCode);
  }

  public final void keyReleased(int keyCode) {
    if (this.screenId == 90)
      handleKeyReleased(keyCode);
  }

  /**
   * Starts the next normal level. It increments level, clears the path and win state, picks a
   * random start lane, puts the lava head at the bottom of it and sets an empty or full grid for
   * randomizeTiles to edit at tick 31. laneXs, random, playerSprite and pickups must already
   * exist, which enterScreen(90) ensures.
   */
  public final void resetLevel()
  {
    this.menuState = 0;
    this.dialogIndex = 0;
    drawPlacedPipes = false;
    lastMovedLeft = false;
    lastMovedRight = false;
    inputEnabled = true;
    tileCount = 0;
    drawBoard = true;
    fadeHeight = 0;
    retrying = false;
    this.level++;
    levelWon = false;
    isBonus = false;
    this.moveSequence = "";
    // 60 serves both the win countdown, which stops at 40, and the loss countdown, which stops at
    // 1.
    countdown = 60;
    endPhase = 1;
    // Integer division: level 7 gives (6 / 5) × 5 = 5, and level 5 gives 0.
    levelBase = (this.level - 1) / 5 * 5;

    playerSprite.frame = 0;
    playerSprite.y = 22;
    startLane = Math.abs(this.random.nextInt()) % 4;
    currentLane = startLane;
    this.playerX = laneXs[currentLane];

    // 202 is just above the bottom lava strip at 205. Rising 8 per step, the head reaches
    // laneYs[0] = 170 after four steps.
    this.playerY = 202;
    selectedLane = -1;

    // Must match randomizeTiles, which clears from a full grid on levels ending in 6 to 9 and
    // fills an empty one otherwise. Both use level % 10 after the increment above.
    if (this.level % 10 < 6) {
      this.tileGrid = new int[][] { new int[] { 0, 0, 0 }, new int[] { 0, 0 }, new int[] { 0, 0, 0 } };
    }
    else

      this.tileGrid = new int[][] { new int[] { 1, 1, 1 }, new int[] { 1, 1 }, new int[] { 1, 1, 1 } };

    System.gc();

    this.fading = false;
    this.titleHidden = false;
    frameTick = 0;
    for (int i = 0; i < 10; i++)
      pickups[i].active = true;
  }

  /**
   * Starts the timed bonus stage: a 20-unit clock, a 20-tick Bravo timer and all ten pickups
   * re-spawned below the screen. level does not change, so the normal level after it is level + 1.
   */
  public final void startBonusLevel()
  {
    isBonus = true;
    this.menuState = 0;
    lastMovedLeft = false;
    lastMovedRight = false;
    inputEnabled = true;
    fadeHeight = 0;
    playerSprite.frame = 0;
    playerSprite.y = 22;
    timeLeft = 20;
    this.fading = false;
    this.titleHidden = false;
    bravoTimer = 20;
    levelWon = false;
    this.moveSequence = "";

    for (int i = 0; i < 10; i++) {
      // x is a random lane plus 5, y is 220 to 259 (below the visible area), kind is 0 to 3 and
      // speed is 4 to 13.
      spawnX = laneXs[(Math.abs(this.random.nextInt()) % 4)] + 5;
      spawnY = 220 + Math.abs(this.random.nextInt()) % 40;
      spawnKind = Math.abs(this.random.nextInt()) % 4;
      spawnSpeed = 4 + Math.abs(this.random.nextInt()) % 10;
      pickups[i].spawn(spawnX, spawnY, spawnKind, spawnSpeed);
      pickups[i].active = true;
    }

    System.gc();
    frameTick = 0;
  }

  /**
   * Fills aboutLines for screen 42 or 41; any other value leaves the previous lines in place. An
   * empty string is a gap, and paintHelp draws the line after it in the heading style.
   */
  public final void loadHelpText(int screen)
  {
    if (screen == 42) {
      this.aboutLines = new String[] { "", "Developed by:", "Example Games", "www.examplegames.example" };
      return;
    }
    if (screen == 41) {
      this.aboutLines = new String[] { "Meet Samantha Fortuna,", "a woman of curious", "intrigue. Fortunate",
          "indeed, she has recently", "been informed of a strange", "volcanic structure deep",
          "within Mount Kavutah.", "Never one for a moment's", "hesitation at the", "thought of a new",
          "geological discovery,", "her journey to Mount", "Kavutah begins. Deep",
          "inside however, she finds", "herself trapped inside by", "magma flows as Kavutah",
          "chooses that moment to", "erupt!", "", "Key Config", "Key 4 - Move left.", "Key 6 - Move right.",
          "Key 5 - Seal volcano", "        hole.", "Seal the volcano traps", "quickly to survive. Be",
          "sure to watch the", "direction of the lava", "flow!" };
    }
  }

  /**
   * Parks the canvas on screen 30, or on the loading screen 31 when heading for the game or the
   * cover. A new thread then enters the target screen after 50 ms, or 1050 ms for the game, so
   * image loading runs off the timer and event threads while the loading screen keeps animating.
   */
  public final void changeScreenDelayed(final int nextScreen) {
    this.fading = true;

    this.screenId = 30;
    this.fading = false;
    if ((nextScreen == 90) || (nextScreen == 11)) this.screenId = 31;

    new Thread()
    {
      public int screen;

      {
        // Captures nextScreen for the thread to use.
        this.screen = nextScreen;
      }

      public final void run() { try { if (this.screen == 90) {
            Thread.sleep(1000L);
          }

          Thread.sleep(50L);
        } catch (Exception e) {
        }
        LavaGameCanvas.this.enterScreen(this.screen);
      }
    }
    .start();
  }

  /**
   * Starts the outgoing half of a wipe toward nextScreen and blocks keys; the tick calls
   * changeScreenDelayed when that half ends. The game, ending and story screens get 6 rather than
   * 3 as the seventh configure argument.
   */
  public final void fadeToScreen(int nextScreen) {
    inputEnabled = false;

    if ((nextScreen == 90) || (nextScreen == 43) || (nextScreen == 60))
      this.transition.configure(0, 0, 176, 220, 8, nextScreen, 6, 1);
    else
      this.transition.configure(0, 0, 176, 220, 8, nextScreen, 3, 1);
  }

  /**
   * Does the per-screen setup and lazy image loading on the calling thread. It arms the incoming
   * wipe half (nextScreen 0) for every screen but 11, and sets screenId only at the end, so paint
   * keeps showing screen 30 or 31 until the data is ready. Failed loads are caught, which leaves
   * that image null.
   */
  public final void enterScreen(int newScreen)
  {
    if (newScreen == 90) {
      frameTick = 0;
      // The pause menu items are built once per canvas; the sound toggle later edits item 1 in
      // place.
      if (this.menuItems == null) this.menuItems = new String[] { "Restart", "Sound On", "Main Menu", "Exit" };

      if ((!introMusic.soundEnabled) && 
        (this.menuItems != null)) this.menuItems[1] = "Sound Off";

      // A retry replays the same level: level drops by one here and resetLevel adds it back.
      // Otherwise play starts at 0, which resetLevel turns into 1. score restarts at 0 either way.
      if (!retrying)
        this.level = 0;
      else {
        this.level--;
        retrying = false;
      }

      this.menuIndex = 0;
      score = 0;
      targetScore = 200; 
      slideY = 0;

      this.laneSpacing = 18;
      playerLane = 0;
      // Lane and row positions are set here and must exist before resetLevel and the pickup
      // spawning below read them.
      laneXs = new int[] { 14, 58, 102, 146 };
      laneYs = new int[] { 170, 150, 130, 110, 90, 70 };
      this.endingPage = 1;
      try
      {
        if (topBackground == null) topBackground = Image.createImage("/TopBackground.i");
        if (bottomBackground == null) bottomBackground = Image.createImage("/BottomBackground.i");
        if (pauseImage == null) pauseImage = Image.createImage("/Pause.i");
        if (gameOverBackground == null) gameOverBackground = Image.createImage("/gameoverbg.i");
        if (bottomLava == null) bottomLava = Image.createImage("/BottomLava.i");
        if (pipeImage == null) pipeImage = Image.createImage("/Pipe.i");
        if (frameImage == null) frameImage = Image.createImage("/Frame.i");
        if (topFontImage == null) topFontImage = Image.createImage("/Topfont.i");
        // The eight lava pieces are built once, from one colour map and two pixel sets, apart from
        // the source strip, which is a plain image.
        if (lavaImages == null)
        {
                    lavaImages = new Image[8];

                    byte[] colorMap = AssetLoader.loadBytes("/Lava.p");
                    byte[] lavaPixels = AssetLoader.loadBytes("/Lava.d");
                    byte[] lavaTurnPixels = AssetLoader.loadBytes("/Lrlavaturn.d");

          lavaImages[0] = Image.createImage("/LavaOut.i");
          lavaImages[1] = AssetLoader.buildImage(18, 17, 5, lavaPixels, colorMap, 0, 0, 0, 0);
          lavaImages[2] = AssetLoader.buildImage(18, 17, 5, lavaPixels, colorMap, 0, 1, 0, 0);
          lavaImages[3] = AssetLoader.buildImage(18, 17, 5, lavaPixels, colorMap, 0, 3, 0, 0);
          lavaImages[4] = AssetLoader.buildImage(27, 18, 5, lavaTurnPixels, colorMap, 0, 0, 0, 0);
          lavaImages[5] = AssetLoader.buildImage(27, 18, 5, lavaTurnPixels, colorMap, 0, 5, 0, 0);
          lavaImages[6] = AssetLoader.buildImage(27, 18, 5, lavaTurnPixels, colorMap, 0, 4, 0, 0);
          lavaImages[7] = AssetLoader.buildImage(27, 18, 5, lavaTurnPixels, colorMap, 0, 3, 0, 0);
        }
                Fighter.loadFrames();
                Pickup.loadFrames();
      }
        catch (Exception e)
        {
        }
      // The sprite set is rebuilt on every entry, so the player and the pickups start fresh.
      spriteManager = new SpriteManager();
      playerSprite = new Fighter(5, 22, 176, 220, 10);
      spriteManager.add(playerSprite);
      pickups = new Pickup[10];

      for (int i = 0; i < 10; i++) {
        spawnX = laneXs[(Math.abs(this.random.nextInt()) % 4)] + 5;
        spawnY = 220 + Math.abs(this.random.nextInt()) % 40;
        spawnKind = Math.abs(this.random.nextInt()) % 4;
        spawnSpeed = 4 + Math.abs(this.random.nextInt()) % 10;
        pickups[i] = new Pickup(spawnX, spawnY, 176, 220, spawnKind, spawnSpeed);
        spriteManager.add(pickups[i]);
      }

      // The intro tune gives way to the game music, which plays only when sound is on.
      introMusic.stop();
      if (introMusic.soundEnabled)
        bgMusic.play(100);

      resetLevel();
    }
    else if (newScreen == 11) {
      inputEnabled = true;

      // The only place random is created; every level roll and spawn uses it.
      this.random = new Random();

      try {
        Thread.sleep(30L);
      } catch (Exception e) {
      }
      String gid = "";
      // Reads the gid and uid application properties. If that throws, the session gets an empty
      // uid, keeping gid if it had already been read.
      try {
        gid = this.midlet.getAppProperty("gid");
        String userId = this.midlet.getAppProperty("uid");
        this.userData = new UserSession(gid, userId);
      } catch (Exception e) {
        this.userData = new UserSession(gid, "");
      }

      try {
        Thread.sleep(30L);
      } catch (Exception e) {
      }
      try
      {
        if (coverImage == null) coverImage = Image.createImage("/Cover.i");
                // The four arrows are cut from one pixel set and colour map, once.
                if (arrowImages == null)
        {
                    arrowImages = new Image[4];

                    byte[] colorMap = AssetLoader.loadBytes("/LRUD.p");
                    byte[] arrowPixels = AssetLoader.loadBytes("/LRUD.d");

          arrowImages[0] = AssetLoader.buildImage(7, 7, 6, arrowPixels, colorMap, 0, 0, 0, 0);
          arrowImages[1] = AssetLoader.buildImage(7, 7, 6, arrowPixels, colorMap, 0, 2, 0, 0);
          arrowImages[2] = AssetLoader.buildImage(7, 7, 6, arrowPixels, colorMap, 0, 1, 0, 0);
          arrowImages[3] = AssetLoader.buildImage(7, 7, 6, arrowPixels, colorMap, 0, 3, 0, 0);
        }
      } 
      catch (Exception e) { System.out.println("Image not found\n" + e); }

      try {
        Thread.sleep(30L);
      } catch (Exception e) {
      }
      introMusic.play(1);

      frameTick = 0;
      // Switches the display from the splash to this canvas and drops the splash references;
      // afterwards the tick's loading branch skips the splash because it is null.
      this.midlet.display.setCurrent(this.midlet.game);
      this.midlet.splash.logo = null;
      this.midlet.splash = null;
    } else if (newScreen == 12) {
      retrying = false;
      pauseOpen = false;
      fadeHeight = 0;
      this.storyStep = 1;
      if ((introMusic.soundEnabled) && 
        (fontImage != null)) introMusic.play(1);

      try
      {
        if (fontImage == null) fontImage = Image.createImage("/Font.i");
        if (coverImage == null) coverImage = Image.createImage("/Cover.i");
      } 
      catch (Exception e) { System.out.println("Image not found\n" + e); }
      frameTick = 0;
    } else if ((newScreen == 42) || (newScreen == 41) || (newScreen == 50))
    {
      // Help and about get their text. The high-score screen loads none.
      if ((newScreen != 50) && (newScreen != 70)) loadHelpText(newScreen);

      scrollOffset = 0;
      try
      {
        if (aboutBackground == null) aboutBackground = Image.createImage("/Aboutbg.i");
        if (titleImage == null) titleImage = Image.createImage("/title.i");
      }
      catch (Exception e) {
      }
      frameTick = 0;
    } else if (newScreen == 33) {
      this.networkThread = new Thread(this);
      this.networkThread.start();
    } else if (newScreen == 60) {
      // Story pages open at part 1; storyStep was set to 1 when the menu was entered.
      this.storyPart = 1;
      try
      {
        if (story1Image == null) story1Image = Image.createImage("/Story1.i");
        if (story2Image == null) story2Image = Image.createImage("/Story2.i");
        if (story3Image == null) story3Image = Image.createImage("/Story3.i");
        if (face1Image == null) face1Image = Image.createImage("/Face1.i");
        if (face2Image == null) face2Image = Image.createImage("/Face2.i");
      }
      catch (Exception e) {
      }
    }
    else if (newScreen == 20) {
      introMusic.stop();
      try
      {
        if (companyLogo == null) companyLogo = Image.createImage("/CompanyLogo.i");
        if (companyLogo1 == null) companyLogo1 = Image.createImage("/CompanyLogo1.i");
        if (companyLogo2 == null) companyLogo2 = Image.createImage("/CompanyLogo2.i");
      }
      catch (Exception e) {
      }
      frameTick = 0;
    }
    else if (newScreen == 43) {
      bgMusic.stop();
      this.userData.scores[1] = score; 

      this.storyPart = 1;
      endingBackground = null;
      try { if (endingImage == null) endingImage = Image.createImage("/Ending.i");
      }
      catch (Exception e)
      {
      }if (score <= targetScore)
             {
        if (introMusic.soundEnabled) loseMusic.play(1);

                try { if (endingBackground == null) {
            endingBackground = Image.createImage("/Ending2.i");
          }
        } catch (Exception e) {
        }
        this.endingText = "Looks like I'm trapped in here...";
      }
      else
      {
        if (introMusic.soundEnabled) {
          winMusic.play(1);
        }
        try { if (endingBackground == null) {
            endingBackground = Image.createImage("/Ending1.i");
          }

          if (shineImage == null) shineImage = Image.createImage("/shine.i");
        }
        catch (Exception e) {
        }
        this.endingText = "Looks like I'm still in one piece. That was close!";
      }
    }

    // Screen 11 arrives without an incoming wipe. Every other screen starts one with nextScreen 0,
    // keeping the previous style, and the tick recognises its end by that 0.
    if (newScreen != 11) this.transition.configure(0, 0, 176, 220, 8, 0, this.transition.style, 1);

    this.screenId = newScreen;
    // Forces the first frame of the new screen before collecting garbage.
    repaint();
    serviceRepaints();
    System.gc();
  }

  /**
   * Draws one frame of play and, as a side effect, advances the lava through runPlayerTurn, so the
   * lava moves about once per repaint tick. Normal levels redraw the lower board only when
   * drawBoard or drawPlacedPipes asks; otherwise new lava pieces are drawn over the previous
   * buffer. The top 75 pixels, with the score and sprites, are redrawn every frame. After a loss
   * it draws the sliding game-over picture instead.
   */
  public final void paintGame()
  {
    if (!retrying) {
      if (isBonus) {
        // The bonus stage has no lava path, so it redraws the whole screen each frame.
        offscreenGraphics.setClip(0, 0, 176, 220);

        offscreenGraphics.drawImage(topBackground, 0, 0, 20);
        offscreenGraphics.drawImage(bottomBackground, 0, 75, 20);
        BitmapFont.drawText("Score : " + score, 3, 2, 2, 0);
        BitmapFont.drawText("Time : " + timeLeft, 173, 2, 2, 2);
        spriteManager.draw(offscreenGraphics);
        offscreenGraphics.drawImage(bottomLava, 0, 205, 20);
        BitmapFont.drawText("?", 3, 209, 3, 0);
        offscreenGraphics.setClip(0, 0, 176, 220);

        // Intro banner: the frame appears from tick 9 and "Start !" from tick 13, and both are
        // gone after tick 25 or while the curtain is up.
        if ((frameTick <= 25) && (!titleHidden)) {
          if (frameTick > 8) {
            offscreenGraphics.drawImage(frameImage, 88, 91, 17);
            BitmapFont.drawText("Bonus Stage", 88, 100, 2, 1);
          }
          if (frameTick > 12) BitmapFont.drawText("Start !", 88, 112, 1, 1);
        }

        if ((levelWon) && (bravoTimer > 0)) BitmapFont.drawText("Bravo!", 88, 110, 3, 1);

        // During the last three seconds the remaining count flashes on every fifth tick.
        if ((timeLeft <= 3) && (timeLeft > 0) && (frameTick % 5 == 0)) BitmapFont.drawText("" + timeLeft, 88, 30, 3, 1); 
      }
      else
      {
        int row;
        int col;
        // Clipped below the top area, so the score bar is left to the redraw at the end of the
        // frame.
        if (drawBoard) {
          offscreenGraphics.setClip(0, 75, 176, 145);
          offscreenGraphics.drawImage(bottomBackground, 0, 75, 20);
          offscreenGraphics.drawImage(bottomLava, 0, 205, 20);
          BitmapFont.drawText("?", 3, 209, 3, 0);
        }

        if (drawPlacedPipes) {
          for (row = 0; row < this.tileGrid.length; row++)
            for (col = 0; col < this.tileGrid[row].length; col++)
              if (this.tileGrid[row][col] == 1) {
                // Slot number for drawPipe: for example row 2, column 1 gives 2 + 1 + 3 = 6, the
                // right pipe at laneYs[2].
                pipeSlot = (row + 1 + col * 3);
                drawPipe(pipeSlot);
              }
          // Both flags are cleared so later frames do not repaint the board over the growing lava
          // path.
          drawBoard = false;
          drawPlacedPipes = false;
        }

        if ((frameTick <= 25) && (!titleHidden)) {
          if (frameTick > 8) {
            offscreenGraphics.drawImage(frameImage, 88, 91, 17);
            BitmapFont.drawText("Level " + this.level, 87, 100, 2, 1);
          }
          if (frameTick > 12) BitmapFont.drawText("Start !", 88, 112, 3, 1);

        }

        // From tick 46 the source at the start lane flickers between two 26-pixel-wide frames of
        // lavaImages[0]. frameTick's parity shifts the image by 0 or −26 inside a 26×12 clip.
        if (frameTick > 45) {
          offscreenGraphics.setClip(laneXs[startLane] - 4, 200, 26, 12);
          offscreenGraphics.drawImage(lavaImages[0], frameTick % 2 * -26 + laneXs[startLane] - 4, 200, 20);
          offscreenGraphics.setClip(0, 0, 176, 220);
        }

        // The lava starts after tick 66 minus levelBase, capped at 20: from tick 67 on levels 1 to
        // 5, from 62 on levels 6 to 10, and from 47 from level 21 on. No step is taken while
        // fading.
        if ((!this.fading) && (frameTick > 66 - (levelBase > 20 ? 20 : levelBase))) {
          runPlayerTurn();
        }

        if ((levelWon) && (countdown > 39)) BitmapFont.drawText("Bravo!", 88, 110, 3, 1);

        // The top bar is redrawn last so that sprites and the score sit above any lava drawn near
        // the top.
        offscreenGraphics.setClip(0, 0, 176, 75);
        offscreenGraphics.drawImage(topBackground, 0, 0, 20);
        BitmapFont.drawText("Score : " + score, 3, 2, 2, 0);
        spriteManager.draw(offscreenGraphics);
        offscreenGraphics.setClip(0, 0, 176, 220);
      }

      // After the pause menu closes (fadeOutPending), the covered board is rebuilt to match how
      // far the level had got. Up to tick 31 only the board is drawn, until tick 45 the board and
      // pipes, and after that the full path through replayMoves, repeated each frame until the
      // curtain has reopened.
      if ((fadeOutPending) && (!isBonus)) {
        if (frameTick > 31) {
          if (frameTick <= 45) {
            drawBoard = true; drawPlacedPipes = true;
          } else {
            replayMoves();
          }
        } else {
          drawBoard = true;
        }
      }
      // Curtain: with titleHidden it closes 28 pixels a frame up to 112, otherwise it opens by 28
      // down to 0. One more frame below 0 ends fading and the pending rebuild.
      if (this.fading) {
        if ((this.titleHidden) && (fadeHeight < 110)) {
          fadeHeight += 28;
        } else if ((!this.titleHidden) && (fadeHeight > 0)) {
          fadeHeight -= 28;
        } else if (fadeHeight <= 0) {
          fadeHeight -= 28;
          if (fadeHeight < 0) {
            this.fading = false;
            fadeOutPending = false;
          }
        }

        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, fadeHeight);
        offscreenGraphics.fillRect(0, 220 - fadeHeight, 176, fadeHeight);
      }

      // Pause menu: only the selected item is drawn, between two arrows, over the closed curtain.
      if (this.menuState == 1) {
        inputEnabled = true;
        offscreenGraphics.drawImage(pauseImage, 88, 67, 17);
        offscreenGraphics.drawImage(arrowImages[3], 48, 133, 20);
        offscreenGraphics.drawImage(arrowImages[2], 128, 133, 24);

        for (int i = 0; i < this.menuItems.length; i++) {
          if (i == this.menuSelection) BitmapFont.drawText(this.menuItems[i], 88, 133, 2, 1);
        }
        BitmapFont.drawText("Select", 3, 210, 1, 0);
        BitmapFont.drawText("Cancel", 173, 210, 1, 2);
      }
      else if (this.menuState == 2) {
        BitmapFont.drawText("Pause", 88, 110, 2, 1);
        BitmapFont.drawText("Resume", 3, 210, 1, 0);
      }
    }
    else
    {
      // After a loss the lava keeps flowing only while slideY is below 20, which is the first
      // three slide frames (0, 8 and 16).
      if ((!this.fading) && (frameTick > 66 - (levelBase > 20 ? 20 : levelBase)) && 
        (slideY < 20)) runPlayerTurn();


      // The game-over picture slides down 8 pixels a frame, with yellow fill above it, until
      // slideY passes 200, which takes 26 frames. Keys stay blocked meanwhile.
      if (slideY <= 200) {
        offscreenGraphics.drawImage(gameOverBackground, 88, slideY, 17);
        offscreenGraphics.setColor(255, 248, 16);
        offscreenGraphics.fillRect(0, 0, 176, slideY);
        slideY += 8;

        inputEnabled = false;
      } else if (frameTick % 6 == 0) {
        if (endPhase < 4) {
          offscreenGraphics.setClip(0, 89, 176, 19);
          offscreenGraphics.drawImage(fontImage, 88, -63, 17);

          if (endPhase == 2) {
            offscreenGraphics.drawImage(topFontImage, 88, 89, 17);
          } else if (endPhase == 3) {
            offscreenGraphics.drawImage(topFontImage, 88, 89, 17);
            offscreenGraphics.drawImage(topFontImage, 85, 91, 17);
          }


          endPhase += 1; return;
        }
        // From phase 4 on, every sixth tick fills the band with the slide colour.
        offscreenGraphics.setColor(255, 248, 16);
        offscreenGraphics.fillRect(0, 89, 176, 19);
      }
    }
  }

  /**
   * fontImage is a column of 19-pixel rows seen through a clip at y 185, so drawing it at 185 − n
   * × 19 shows row n.
   */
  public final void paintCover() {
    offscreenGraphics.drawImage(coverImage, 88, 0, 17);

    if (this.screenId == 11) {
      if (frameTick % 10 < 5) BitmapFont.drawText("Press Any Key", 88, 190, 1, 1);

    }
    else
    {
      offscreenGraphics.setClip(0, 185, 176, 19);
      // Row choice: index 2 shows row 2 with sound on and row 7 with it off, index 5 shows row 6,
      // and other indices show their own row. For example, menuIndex 3 gives menuY 128.
      if (this.menuIndex == 2) {
        if (introMusic.soundEnabled)
          this.menuY = (185 - this.menuIndex * 19);
        else
          this.menuY = (185 - (this.menuIndex + 5) * 19);
      }
      else if (this.menuIndex == 5) {
        this.menuY = (185 - (this.menuIndex + 1) * 19);
      }
      else
      {
        this.menuY = (185 - this.menuIndex * 19);
      }

      offscreenGraphics.drawImage(fontImage, 88, this.menuY, 17);
      offscreenGraphics.setClip(0, 0, 176, 220);
      // The arrows blink, shown for 5 of every 10 ticks.
      if (frameTick % 10 < 5) {
        offscreenGraphics.drawImage(arrowImages[3], 28, 190, 24);
        offscreenGraphics.drawImage(arrowImages[2], 147, 190, 20);
      }
    }
  }

  /**
   * Shows scores[0] as the highest score and a blinking scores[1] as the last score. With
   * pauseOpen a framed three-row dialog is drawn on top, with the selected row in the other
   * colour, and only Select is labelled.
   */
  public final void paintHighScore() {
    offscreenGraphics.drawImage(aboutBackground, 88, 0, 17);
    offscreenGraphics.drawImage(titleImage, 88, 10, 17);
    BitmapFont.drawText("High Score", 88, 60, 3, 1);

    BitmapFont.drawText("Highest Score", 88, 100, 2, 1);
    BitmapFont.drawText("" + this.userData.scores[0], 88, 115, 2, 1);
    BitmapFont.drawText("Last Score", 88, 135, 3, 1);
    if (frameTick % 10 < 5) BitmapFont.drawText("" + this.userData.scores[1], 88, 155, 3, 1);

    if (pauseOpen) {
      offscreenGraphics.setColor(255, 248, 16);
      offscreenGraphics.fillRect(28, 78, 120, 64);
      offscreenGraphics.setColor(0, 0, 0);
      offscreenGraphics.fillRect(30, 80, 116, 60);
      BitmapFont.drawText("Back to main", 88, 85, this.dialogIndex == 0 ? 3 : 2, 1);
      BitmapFont.drawText("Resume level", 88, 105, this.dialogIndex == 1 ? 3 : 2, 1);
      BitmapFont.drawText("Restart game", 88, 125, this.dialogIndex == 2 ? 3 : 2, 1);
      BitmapFont.drawText("Select", 3, 209, 1, 0);
    } else {
      BitmapFont.drawText("Back", 173, 209, 1, 2);
    }
  }

  public final void paintHelp() {
    offscreenGraphics.drawImage(aboutBackground, 88, 0, 17);
    offscreenGraphics.drawImage(titleImage, 88, 10, 17);
    if (this.screenId == 42)
      BitmapFont.drawText("About", 88, 60, 3, 1);
    else
      BitmapFont.drawText("Help", 88, 60, 3, 1);
    int lastLine;
    if ((lastLine = -scrollOffset / 12 + 10) > this.aboutLines.length)
      lastLine = this.aboutLines.length;
    for (int i = -scrollOffset / 12; i < lastLine; i++) {
      if ((i == 0) || (!this.aboutLines[(i - 1)].equals("")))
        BitmapFont.drawText(this.aboutLines[i], 17, 80 + 12 * i + LavaGameCanvas.scrollOffset, this.screenId != 42 ? 2 : 3, 0);
      else {
        BitmapFont.drawText(this.aboutLines[i], 12, 80 + 12 * i + LavaGameCanvas.scrollOffset - 1, this.screenId == 42 ? 2 : 3, 0);
      }
    }
    // On the help page, the up arrow shows while scrolled and the down arrow while lines remain
    // beyond the ten on screen.
    if (this.screenId == 41) {
      if (scrollOffset < 0) offscreenGraphics.drawImage(arrowImages[0], 92, 218, 36);
      if (9 - scrollOffset / 12 < this.aboutLines.length - 1)
        offscreenGraphics.drawImage(arrowImages[1], 84, 218, 36); 
    }
    BitmapFont.drawText("Back", 173, 209, 1, 2);
  }

  /**
   * Letterbox layout: black bands above y 40 and below y 106, the picture between them, a face at
   * the left and wrapped text from x 60. Pages 2 and 3 show a bobbing down arrow until storyPart
   * becomes 2, which changes their text. Page 3, part 2, shakes the picture by frameTick.
   */
  public final void paintStory() {
    offscreenGraphics.setColor(0, 0, 0);
    offscreenGraphics.fillRect(0, 0, 176, 40);
    offscreenGraphics.fillRect(0, 106, 176, 114);

    if (this.storyStep == 1) {
      this.storyText = "All arrangements have been made. It's about time, I was getting restless.";
      offscreenGraphics.drawImage(story1Image, 88, 40, 17);
      offscreenGraphics.drawImage(face1Image, 10, 126, 20);
      drawWrappedText(this.storyText);
      BitmapFont.drawText("Skip", 3, 209, 1, 0);
      BitmapFont.drawText("Next", 173, 209, 1, 2);
    }
    else if (this.storyStep == 2)
    {
      if (this.storyPart == 1) {
        this.storyText = "if the coordinates are correct, this should be the place.";
        offscreenGraphics.drawImage(arrowImages[1], 86, 209 - frameTick % 4 / 2, 36);
      } else {
        this.storyText = "This is gonna be a climb, but it's worth it!";
      }
      offscreenGraphics.drawImage(story2Image, 88, 40, 17);
      offscreenGraphics.drawImage(face2Image, 10, 126, 20);
      drawWrappedText(this.storyText);
      BitmapFont.drawText("Skip", 3, 209, 1, 0);
      BitmapFont.drawText("Next", 173, 209, 1, 2);
    }
    else
    {
      if (this.storyPart == 1) {
        if (story1Image != null) offscreenGraphics.drawImage(story3Image, 88, 40, 17);
        this.storyText = "What's this? A shield of some sort?";
        offscreenGraphics.drawImage(arrowImages[1], 86, 209 - frameTick % 4 / 2, 36);
      }
      else
      {
        if (story1Image != null) offscreenGraphics.drawImage(story3Image, 88 + frameTick % 2 * -1, 40 - frameTick % 4 / 2 * -1, 17);
        this.storyText = "The ground's shaking! What the...";
      }

      offscreenGraphics.drawImage(face2Image, 10, 126, 20);
      drawWrappedText(this.storyText);
      BitmapFont.drawText("Start", 173, 209, 1, 2);
    }

    // Page turn: the curtain closes 28 pixels a frame to 112. Since 112 > 110, the next frame
    // advances storyStep and resets storyPart, then the curtain reopens, and storyFading clears
    // once it is fully open.
    if (storyFading)
    {
      if ((this.storyAdvance) && (slideOffset < 110)) {
        slideOffset += 28;
      } else if ((this.storyAdvance) && (slideOffset > 110)) {
        this.storyAdvance = false;
        this.storyStep++;
        this.storyPart = 1;
      } else if ((!this.storyAdvance) && (slideOffset > 0)) {
        slideOffset -= 28;
        if (slideOffset <= 0) {
          storyFading = false;
          slideOffset = 0;
        }
      }
      offscreenGraphics.setColor(0, 0, 0);
      offscreenGraphics.fillRect(0, 0, 176, slideOffset);
      offscreenGraphics.fillRect(0, 220 - slideOffset, 176, slideOffset);
    }
  }

  /**
   * Screen 31 shows Loading with animated dots. Screen 33 shows the request's title, an optional
   * second line and the wrapped detail, with Cancel at the right.
   */
  public final void paintLoading() {
    offscreenGraphics.setColor(0, 0, 0);
    offscreenGraphics.fillRect(0, 0, 176, 220);

    if (this.screenId == 31) {
      String loadingDots = "Please wait ...";
      BitmapFont.drawText("Loading", 88, 105, 2, 1);
      // Shows 0 to 3 of the trailing dots, cycling every 12 ticks. x is worked out from the full
      // string's width, so the text does not shift as dots appear.
      BitmapFont.drawText(loadingDots.substring(0, loadingDots.length() - 3 + frameTick % 12 / 3), 88 - BitmapFont.textWidth(loadingDots, 1) / 2, 120, 1, 0);
    }
    else if (this.screenId == 33)
    {
      // On screen 33 this is always y 80 in the small font.
      BitmapFont.drawText(this.statusTitle, 87, 110 - (this.screenId == 31 ? 0 : 30), this.screenId == 31 ? 2 : 1, 1);

      // The phone-number request shows no second line.
      if (this.requestType != 1) {
        BitmapFont.drawText(this.statusLine, 87, 98, 1, 1);
      }
      // Wraps statusDetail into lines of about 30 characters. It breaks at the last space within
      // 30 characters, otherwise after the last '@', otherwise hard after 29 characters. Each line
      // sits one small-font height plus 3 below the previous, and all lines move up 12 for request
      // type 1.
      try
      {
        int statusLength = this.statusDetail.length();
        int lineY = 0;
        int lineHeight = BitmapFont.smallCharH + 3;
        int start = 0;
        while (start < statusLength) {
          if (start + 30 < statusLength) {
            int wrapIndex;
            if ((wrapIndex = this.statusDetail.lastIndexOf(32, start + 30)) < start) {
              wrapIndex = this.statusDetail.lastIndexOf(64, start + 30);
              if (wrapIndex < start) wrapIndex = start + 29;
              BitmapFont.drawText(this.statusDetail.substring(start, wrapIndex + 1), 87, 116 + lineY - (this.requestType == 1 ? 12 : 0), 1, 1);
            }
            else {
              BitmapFont.drawText(this.statusDetail.substring(start, wrapIndex), 87, 116 + lineY - (this.requestType == 1 ? 12 : 0), 1, 1);
            }
            start = wrapIndex + 1;
            lineY += lineHeight;
          } else {
            BitmapFont.drawText(this.statusDetail.substring(start), 87, 116 + lineY - (this.requestType == 1 ? 12 : 0), 1, 1);
            start = statusLength;
          }
        }
      } catch (Exception e) {
      }
      BitmapFont.drawText("Cancel", 173, 209, 1, 2);
    }
  }

  public final void paintLogo() {
    offscreenGraphics.setColor(255, 255, 255);
    offscreenGraphics.fillRect(0, 0, 176, 220);

    offscreenGraphics.drawImage(companyLogo, 88, 110, 3);
  }

  /**
   * Page 1 shows the outcome picture with the line chosen by enterScreen. On a win, the shine
   * steps through three positions in an 11-tick cycle and hides for ticks 8 to 10. Page 2 shows
   * the closing picture and line, and past page 2 control moves to the high-score screen. Page
   * turns reuse the story curtain, driven by endingAdvance and storyAdvance.
   */
  public final void paintEnding() {
    if ((this.endingPage == 1) || (this.endingPage == 2)) {
      offscreenGraphics.setColor(0, 0, 0);
      offscreenGraphics.fillRect(0, 0, 176, 40);
      offscreenGraphics.fillRect(0, 106, 176, 114);
      BitmapFont.drawText("Next", 173, 209, 1, 2);

      if (this.endingPage == 1) {
        offscreenGraphics.drawImage(endingBackground, 88, 40, 17);
        offscreenGraphics.drawImage(face2Image, 10, 126, 20);
        if (score > targetScore) {
          if (frameTick % 11 < 2) {
            offscreenGraphics.drawImage(shineImage, 14, 55, 17);
          }
          else if (frameTick % 11 < 4) {
            offscreenGraphics.drawImage(shineImage, 15, 49, 17);
          }
          else if (frameTick % 11 < 8) {
            offscreenGraphics.drawImage(shineImage, 19, 46, 17);
          }
        }
        drawWrappedText(this.endingText);
      } else {
        if (this.storyPart == 1) {
          this.storyText = "I can't wait for the next adventure! Rock on!";
        }
        offscreenGraphics.drawImage(endingImage, 88, 40, 17);
        offscreenGraphics.drawImage(face2Image, 10, 126, 20);
        drawWrappedText(this.storyText);
      }
    } else {
      // Runs on every frame past page 2, but changeScreenDelayed sets screenId to 30 at once, so
      // it fires a single time.
      changeScreenDelayed(50);
    }

    if ((this.endingAdvance) && (this.endingPage < 3))
    {
      if ((this.storyAdvance) && (slideOffset < 110)) {
        slideOffset += 28;
      } else if ((this.storyAdvance) && (slideOffset > 110)) {
        this.storyAdvance = false;
        this.endingPage++;
        this.storyPart = 1;
      } else if ((!this.storyAdvance) && (slideOffset > 0)) {
        slideOffset -= 28;
        if (slideOffset <= 0) {
          this.endingAdvance = false;
          slideOffset = 0;
        }
      }
      offscreenGraphics.setColor(0, 0, 0);
      offscreenGraphics.fillRect(0, 0, 176, slideOffset);
      offscreenGraphics.fillRect(0, 220 - slideOffset, 176, slideOffset);
    }
  }

  /**
   * Wraps text into lines of about 20 characters, starting at (60, 126). Each line ends at the
   * last space at or before start + 20, which is dropped, or after the last '@' when no space is
   * found. The final piece is drawn whole.
   */
  public final void drawWrappedText(String storyText)
  {
    int textLength = storyText.length();
    int lineY = 0;
    int lineHeight = BitmapFont.smallCharH + 3;
    int start = 0;
    while (start < textLength) {
      if (start + 20 < textLength) {
        int wrapIndex;
        if ((wrapIndex = storyText.lastIndexOf(32, start + 20)) < start) {
          wrapIndex = storyText.lastIndexOf(64, start + 20);
          BitmapFont.drawText(storyText.substring(start, wrapIndex + 1), 60, 126 + lineY, 1, 0);
        }
        else {
          BitmapFont.drawText(storyText.substring(start, wrapIndex), 60, 126 + lineY, 1, 0);
        }
        start = wrapIndex + 1;
        lineY += lineHeight;
      } else {
        BitmapFont.drawText(storyText.substring(start), 60, 126 + lineY, 1, 0);
        start = textLength;
      }
    }
  }

  /**
   * Maps a slot, numbered row + 1 + col × 3, to the pipe's top centre (anchor 17 is HCENTER |
   * TOP): x 44, 89 or 134 between lanes, and y from laneYs. Slot 8 never occurs because tileGrid
   * row 1 has two columns; an unknown slot would fall through to (0, 0).
   */
  public final void drawPipe(int slot) {
    int pipeX = 0;
    int pipeY = 0;

    switch (slot) {
    case 1:
      pipeX = 44;
      pipeY = laneYs[0];
      break;
    case 2:
      pipeX = 89;
      pipeY = laneYs[1];
      break;
    case 3:
      pipeX = 134;
      pipeY = laneYs[0];
      break;
    case 4:
      pipeX = 44;
      pipeY = laneYs[2];
      break;
    case 5:
      pipeX = 89;
      pipeY = laneYs[3];
      break;
    case 6:
      pipeX = 134;
      pipeY = laneYs[2];
      break;
    case 7:
      pipeX = 44;
      pipeY = laneYs[4];
      break;
    case 9:
      pipeX = 134;
      pipeY = laneYs[4];
      break;
    default:
      break;
    }

    offscreenGraphics.drawImage(pipeImage, pipeX, pipeY, 17);
  }

  /**
   * Draws lava piece frame with its top-left corner at (x, y), clipped to y below 210 so pieces
   * stop at the bottom strip.
   */
  public final void drawLavaFrame(int x, int y, int frame)
  {
    offscreenGraphics.setClip(0, 0, 176, 210);
    offscreenGraphics.drawImage(lavaImages[frame], x, y, 20);
  }

  /**
   * Draws one half of a turn at row y and returns the lane afterwards. With drawTurn false it
   * draws the start piece (4 to the right, or 6 placed 9 pixels left of the lane) and returns lane
   * unchanged. With drawTurn true it draws the end piece in the neighbouring lane, 9 pixels
   * higher, and returns lane ± 1.
   */
  public final int shiftLane(int y, boolean moveRight, int lane, boolean drawTurn)
  {
    if (moveRight) {
      if (!drawTurn)
        offscreenGraphics.drawImage(lavaImages[4], laneXs[lane], y, 20);
      else {
        offscreenGraphics.drawImage(lavaImages[5], laneXs[(++lane)], y - 9, 20);
      }
      return lane;
    }
    if (!drawTurn)
      offscreenGraphics.drawImage(lavaImages[6], laneXs[lane] - 9, y, 20);
    else {
      offscreenGraphics.drawImage(lavaImages[7], laneXs[(--lane)], y - 9, 20);
    }
    return lane;
  }

  public final boolean isTileFilled(int row, int col)
  {
    if (this.tileGrid[row][col] == 1) return true;
    return false;
  }

  /**
   * Advances the lava head one step, draws it and appends its code to moveSequence. Bands of ±4
   * pixels around laneYs[0] to [4] are the pipe rows: a pipe on the lane's right carries the lava
   * right, one on its left carries it left, and otherwise it rises 8 pixels. Horizontal codes
   * carry the row letter a to e so that replayMoves can restore y.
   */
  public final void runPlayerTurn() {
    // Row a (y 166 to 174) checks tileGrid column 0. Right flow from lane 0 at x 14: the turn
    // starts, x becomes 34 ("a4"), steps 8 to 42, 50 and 58 ("a2" each), then at 58 the turn
    // completes into lane 1 at y 156 ("a5").
    if ((this.playerY > laneYs[0] - 5) && (this.playerY < laneYs[0] + 5))
    {
      if ((currentLane == 0) || (currentLane == 2))
      {
        if (isTileFilled(currentLane, 0)) {
          if (this.playerX < laneXs[(currentLane + 1)]) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[0], true, currentLane, false);
              this.playerX += 20; this.moveSequence += "a4";
            } else {
              drawLavaFrame(this.playerX, laneYs[0], 2);
              this.playerX += 8; this.moveSequence += "a2";
            }
          } else {
            currentLane = shiftLane(laneYs[0], true, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[0] - 14); this.moveSequence += "a5";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }
      else if ((currentLane == 1) || (currentLane == 3))
      {
        // Left flow from lane 1 at x 58: "a6" to 42, then "a3" to 34, 26 and 18. Since 18 is not
        // past 14 + 9, it draws one more left piece, records "3" and completes the turn into lane
        // 0 at x 14, y 156 ("a7").
        if (isTileFilled(currentLane - 1, 0)) {
          if (this.playerX > laneXs[(currentLane - 1)] + this.laneSpacing / 2) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[0], false, currentLane, false);
              this.playerX -= 16;
              this.moveSequence += "a6";
            } else {
              drawLavaFrame(this.playerX, laneYs[0], 3);
              this.playerX -= 8; this.moveSequence += "a3";
            }
          } else {
            drawLavaFrame(this.playerX, laneYs[0], 3);
            this.moveSequence += "3";
            currentLane = shiftLane(laneYs[0], false, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[0] - 14); this.moveSequence += "a7";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }

    }
    else if ((this.playerY > laneYs[1] - 5) && (this.playerY < laneYs[1] + 5))
    {
      if (currentLane == 1) {
        if (isTileFilled(currentLane, 0)) {
          if (this.playerX < laneXs[(currentLane + 1)]) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[1], true, currentLane, false);
              this.playerX += 20; this.moveSequence += "b4";
            } else {
              drawLavaFrame(this.playerX, laneYs[1], 2);
              this.playerX += 8; this.moveSequence += "b2";
            }
          } else {
            currentLane = shiftLane(laneYs[1], true, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[1] - 14); this.moveSequence += "b5";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }
      else if (currentLane == 2) {
        if (isTileFilled(currentLane - 1, 0)) {
          if (this.playerX > laneXs[(currentLane - 1)] + this.laneSpacing / 2) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[1], false, currentLane, false);
              this.playerX -= 16;
              this.moveSequence += "b6";
            } else {
              drawLavaFrame(this.playerX, laneYs[1], 3);
              this.playerX -= 8; this.moveSequence += "b3";
            }
          } else {
            drawLavaFrame(this.playerX, laneYs[1], 3);
            this.moveSequence += "3";
            currentLane = shiftLane(laneYs[1], false, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[1] - 14); this.moveSequence += "b7";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      } else {
        drawLavaFrame(this.playerX, this.playerY, 1);
        this.playerY -= 8; this.moveSequence += "1";
      }
    }
    else if ((this.playerY > laneYs[2] - 5) && (this.playerY < laneYs[2] + 5))
    {
      // Row c uses tileGrid column 1 for the outer pairs of lanes.
      if ((currentLane == 0) || (currentLane == 2))
      {
        if (isTileFilled(currentLane, 1)) {
          if (this.playerX < laneXs[(currentLane + 1)]) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[2], true, currentLane, false);
              this.playerX += 20; this.moveSequence += "c4";
            } else {
              drawLavaFrame(this.playerX, laneYs[2], 2);
              this.playerX += 8; this.moveSequence += "c2";
            }
          } else {
            currentLane = shiftLane(laneYs[2], true, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[2] - 14); this.moveSequence += "c5";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }
      else if ((currentLane == 1) || (currentLane == 3))
      {
        if (isTileFilled(currentLane - 1, 1)) {
          if (this.playerX > laneXs[(currentLane - 1)] + this.laneSpacing / 2) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[2], false, currentLane, false);
              this.playerX -= 16;
              this.moveSequence += "c6";
            } else {
              drawLavaFrame(this.playerX, laneYs[2], 3);
              this.playerX -= 8; this.moveSequence += "c3";
            }
          } else {
            drawLavaFrame(this.playerX, laneYs[2], 3);
            this.moveSequence += "3";
            currentLane = shiftLane(laneYs[2], false, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[2] - 14); this.moveSequence += "c7";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }

    }
    else if ((this.playerY > laneYs[3] - 5) && (this.playerY < laneYs[3] + 5))
    {
      if (currentLane == 1) {
        if (isTileFilled(currentLane, 1)) {
          if (this.playerX < laneXs[(currentLane + 1)]) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[3], true, currentLane, false);
              this.playerX += 20; this.moveSequence += "d4";
            } else {
              drawLavaFrame(this.playerX, laneYs[3], 2);
              this.playerX += 8; this.moveSequence += "d2";
            }
          } else {
            currentLane = shiftLane(laneYs[3], true, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[3] - 14); this.moveSequence += "d5";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }
      else if (currentLane == 2) {
        if (isTileFilled(currentLane - 1, 1)) {
          if (this.playerX > laneXs[(currentLane - 1)] + this.laneSpacing / 2) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[3], false, currentLane, false);
              this.playerX -= 16;
              this.moveSequence += "d6";
            } else {
              drawLavaFrame(this.playerX, laneYs[3], 3);
              this.playerX -= 8; this.moveSequence += "d3";
            }
          } else {
            drawLavaFrame(this.playerX, laneYs[3], 3);
            this.moveSequence += "3";
            currentLane = shiftLane(laneYs[3], false, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[3] - 14); this.moveSequence += "d7";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      } else {
        drawLavaFrame(this.playerX, this.playerY, 1);
        this.playerY -= 8; this.moveSequence += "1";
      }
    }
    else if ((this.playerY > laneYs[4] - 5) && (this.playerY < laneYs[4] + 5))
    {
      if ((currentLane == 0) || (currentLane == 2))
      {
        if (isTileFilled(currentLane, 2)) {
          if (this.playerX < laneXs[(currentLane + 1)]) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[4], true, currentLane, false);
              this.playerX += 20; this.moveSequence += "e4";
            } else {
              drawLavaFrame(this.playerX, laneYs[4], 2);
              this.playerX += 8; this.moveSequence += "e2";
            }
          } else {
            currentLane = shiftLane(laneYs[4], true, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[4] - 14); this.moveSequence += "e5";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }
      else if ((currentLane == 1) || (currentLane == 3))
      {
        if (isTileFilled(currentLane - 1, 2)) {
          if (this.playerX > laneXs[(currentLane - 1)] + this.laneSpacing / 2) {
            if (this.playerX == laneXs[currentLane]) {
              currentLane = shiftLane(laneYs[4], false, currentLane, false);
              this.playerX -= 16;
              this.moveSequence += "e6";
            } else {
              drawLavaFrame(this.playerX, laneYs[4], 3);
              this.playerX -= 8; this.moveSequence += "e3";
            }
          } else {
            drawLavaFrame(this.playerX, laneYs[4], 3);
            this.moveSequence += "3";
            currentLane = shiftLane(laneYs[4], false, currentLane, true);
            this.playerX = laneXs[currentLane]; this.playerY = (laneYs[4] - 14); this.moveSequence += "e7";
          }
        }
        else
        {
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";
        }
      }

    }
    else if (this.playerY < laneYs[5]) {
      if (!levelWon) {
        if (selectedLane == currentLane) {
          drawLavaFrame(this.playerX, this.playerY, 1);

          // Small x nudge for the win pose: 7 pixels in lanes 0 and 1, 8 in lane 2 and 6 in lane
          // 3.
          if ((playerLane == 0) || (playerLane == 1)) playerSprite.x += 7;
          else if (playerLane == 2) playerSprite.x += 8; else playerSprite.x += 6;
          playerSprite.y -= 5;
          playerSprite.frame = 12; levelWon = true;
          score += 10;
          inputEnabled = false;
        } else {
          if (!retrying) this.playerY = (laneYs[5] - 4);
          drawLavaFrame(this.playerX, this.playerY, 1);
          this.playerY -= 8; this.moveSequence += "1";

          retrying = true;
          inputEnabled = false;
          this.userData.save(score, 0, this.userData.uid, this.userData.phone, this.userData.password); }
      }
    }
    else if (!levelWon) {
      drawLavaFrame(this.playerX, this.playerY, 1);
      this.playerY -= 8; this.moveSequence += "1";
    }
  }

  // Redraws the board with its pipes and replays the recorded lava path.
  public final void replayMoves() {
    offscreenGraphics.setClip(0, 75, 176, 145);
    offscreenGraphics.drawImage(bottomBackground, 0, 75, 20);
    offscreenGraphics.drawImage(bottomLava, 0, 205, 20);
    BitmapFont.drawText("?", 3, 209, 3, 0);
    int row;
    int col;
    for (row = 0; row < this.tileGrid.length; row++)
      for (col = 0; col < this.tileGrid[row].length; col++)
        if (this.tileGrid[row][col] == 1) {
          pipeSlot = (row + 1 + col * 3);
          drawPipe(pipeSlot);
        }
    int x;
    int y;
    int length;
    char step;
    // Replays from the start lane at y 202 with its own lane counter. Digits repeat the drawing
    // and movement of runPlayerTurn, and letters set y to their row so horizontal and turn pieces
    // land where they were first drawn. For example, "a4a2a5" sets y 170, starts a right turn (x +
    // 20), steps 8 right, then completes into the next lane at y 156.
    length = this.moveSequence.length();

    // The source animation is redrawn as well, since the board redraw above covered it.
    offscreenGraphics.setClip(laneXs[startLane] - 4, 200, 26, 12);
    offscreenGraphics.drawImage(lavaImages[0], frameTick % 2 * -26 + laneXs[startLane] - 4, 200, 20);
    offscreenGraphics.setClip(0, 0, 176, 220);

    x = laneXs[startLane];
    y = 202;
    int currentLane = startLane;

    for (int i = 0; i < length; i++) {
      step = this.moveSequence.charAt(i);

      switch (step) {
      case '1':
        drawLavaFrame(x, y, 1);
        y -= 8;
        break;
      case '2':
        drawLavaFrame(x, y, 2);
        x += 8;
        break;
      case '3':
        drawLavaFrame(x, y, 3);
        x -= 8;
        break;
      case '4':
        shiftLane(y, true, currentLane, false);
        x += 20;
        break;
      case '5':
        shiftLane(y, true, currentLane, true);
        currentLane++; x = laneXs[currentLane]; y -= 14;
        break;
      case '6':
        shiftLane(y, false, currentLane, false);
        x -= 16;
        break;
      case '7':
        shiftLane(y, false, currentLane, true);
        currentLane--; x = laneXs[currentLane]; y -= 14;
        break;
      case 'a':
        y = laneYs[0];
        break;
      case 'b':
        y = laneYs[1];
        break;
      case 'c':
        y = laneYs[2];
        break;
      case 'd':
        y = laneYs[3];
        break;
      case 'e':
        y = laneYs[4];
        break;
      default:
        break;
      }
    }
  }

  /**
   * -6 and -7 are kept out of getGameAction. On screen 11 any key fades to the menu. On the menu,
   * FIRE, 5 or -6 acts on menuIndex: 0 story, 1 high score, 2 toggles sound at once, 3 about, 4
   * help, and 5 exits through the closing logo. Left or up and right or down move the index,
   * wrapping between 0 and 5.
   */
  public final void handleCoverKey(int keyCode) { int gameAction = 0;
    if ((keyCode != -6) && (keyCode != -7)) gameAction = getGameAction(keyCode);
    if (this.screenId == 11) {
      fadeToScreen(12); return;
    }

    if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5) || 
      (keyCode == -6)) {
      if (this.menuIndex == 0) {
        fadeToScreen(60); return;
      }

      if (this.menuIndex == 1) {
        fadeToScreen(50); return;
      }

      if (this.menuIndex == 2)
      {
        if (introMusic.soundEnabled) {
          introMusic.stop();
          introMusic.soundEnabled = false;
        }
        else {
          introMusic.soundEnabled = true;
          introMusic.play(1);
        }
        return;
      }

      if (this.menuIndex == 3)
      {
        fadeToScreen(42);
        return;
      }

      if (this.menuIndex == 4) {
        fadeToScreen(41); return;
      }

      // Exit goes straight to the closing logo, without a wipe.
      changeScreenDelayed(20); return;
    }

    if ((gameAction == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4) || 
      (gameAction == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      this.menuIndex--;
      if (this.menuIndex < 0) this.menuIndex = 5;
      repaint(); return;
    }

    if ((gameAction == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6) || 
      (gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      this.menuIndex++;
      if (this.menuIndex > 5) this.menuIndex = 0;
      repaint();
    }
  }

  /**
   * Keys on the high-score screen. -7 goes back to the menu, except after a lost level, where it
   * opens the dialog instead. In the dialog, up and down cycle through 0 to 2 and select acts: 0
   * goes to the menu, 1 to the game with retrying still set, so enterScreen replays the lost
   * level, and 2 clears retrying for a new game from level 1.
   */
  public final void handlePauseKey(int keyCode)
  {
    if ((keyCode == -7) && (!pauseOpen)) {
      if (retrying) {
        pauseOpen = true; return;
      }
      fadeToScreen(12);
      return;
    }

    if (pauseOpen) {
      int gameAction = 0;
      if ((keyCode != -6) && (keyCode != -7)) gameAction = getGameAction(keyCode);

      if ((gameAction == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
        this.dialogIndex--;
        if (this.dialogIndex < 0) {
          this.dialogIndex = 2; return;
        }

      }
      else if ((gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
        this.dialogIndex++;
        if (this.dialogIndex > 2) {
          this.dialogIndex = 0; return;
        }

      }
      else if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5) || 
        (keyCode == -6)) {
        if (this.dialogIndex == 0)
          fadeToScreen(12);
        else if (this.dialogIndex == 1) {
          fadeToScreen(90);
        } else {
          retrying = false;
          fadeToScreen(90);
        }
      }
    }
  }
  /**
   * Ending (43): -7 turns the page. Story (60): -7 turns the page, or starts the game from page 3;
   * -6 skips to the game from pages 1 and 2; down switches to part 2. About and help: -7 goes back
   * to the menu, and down or up scroll nine lines at a time within the text.
   */
  public final void handleHelpKey(int keyCode) {
    int gameAction = 0;

    if (this.screenId == 43) {
      if (keyCode == -7) {
        this.storyAdvance = true;
        this.endingAdvance = true;
      }
    } else if (this.screenId == 60) {
      if (keyCode == -7) {
        if ((this.storyStep >= 1) && (this.storyStep < 3)) {
          this.storyAdvance = true;
          storyFading = true;
        } else if (this.storyStep == 3) {
          fadeToScreen(90);
        }
      } else if (keyCode == -6) {
        if ((this.storyStep >= 1) && (this.storyStep < 3)) fadeToScreen(90);
      } else {
        if ((keyCode != -6) && (keyCode != -7)) gameAction = getGameAction(keyCode);
        if ((this.storyPart < 2) && ((gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)))
          this.storyPart++;
      }
    } else { if ((keyCode == -7) && (
        (this.screenId == 42) || 
        (this.screenId == 41)))
      {
        fadeToScreen(12); return;
      }

    if ((keyCode != -6) && (keyCode != -7)) gameAction = getGameAction(keyCode);
    if ((gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (10 - scrollOffset / 12 < this.aboutLines.length) scrollOffset -= 108;
    } else if (((gameAction == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) && 
      (scrollOffset < 0)) scrollOffset += 108;
    repaint();
    serviceRepaints(); }
  }

  /**
   * While playing, -6 opens the pause menu by closing the curtain. Moves count only after tick 31
   * on a normal level or after tick 26 in the bonus stage, and not after a loss. Keys 4 and 6 move
   * the sprite one lane with velocity ±8 and drop any seal. FIRE toggles a seal on the sprite's
   * lane, snapping it to x = lane × 45, and is refused while lastMovedLeft or lastMovedRight is
   * set.
   */
  public final void handleGameKey(int keyCode) {
    if (this.menuState == 0) {
      if ((keyCode == -6) && (!retrying)) {
        inputEnabled = false;
        fadeHeight = 0;

        this.titleHidden = true;
        this.menuState = 1; this.fading = true; this.menuSelection = 0;
        repaint();
        serviceRepaints(); return;
      }

      if (((!retrying) && (this.menuState == 0) && (frameTick > 31)) || ((this.menuState == 0) && (isBonus) && (frameTick > 26))) {
        int gameAction = 0;
        if ((keyCode != -6) && (keyCode != -7)) gameAction = getGameAction(keyCode);

        if (inputEnabled) {
          if ((gameAction == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) {
            if ((playerLane > 0) && (playerLane <= 3)) {
              playerSprite.frame = 1;
              playerSprite.setVelocity(-8, 0);

              lastMovedLeft = true;
              lastMovedRight = false;
              playerSprite.engaged = true;
              playerLane -= 1; selectedLane = -1;
            }
          }
          else if ((gameAction == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) {
            if ((playerLane >= 0) && (playerLane < 3)) {
              playerSprite.frame = 5;
              playerSprite.setVelocity(8, 0);

              lastMovedRight = true;
              lastMovedLeft = false;
              playerSprite.engaged = true;
              playerLane += 1; selectedLane = -1;
            }
          }
          else if (((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5)) && 
            (!isBonus)) {
            if (selectedLane != -1) {
              playerSprite.frame = 0; selectedLane = -1;
            } else if ((!lastMovedRight) && (!lastMovedLeft)) {
              playerSprite.x = (playerLane * 45);
              playerSprite.frame = 9; selectedLane = playerLane;
            }
          }
        }

      }

    }
    else if (this.menuState == 1) {
      // Pause menu select: 0 restarts from level 1 through a fade to the game, 1 toggles sound and
      // relabels the item, 2 goes to the main menu and 3 exits. -7 closes the menu and sets
      // fadeOutPending, so paintGame reopens the curtain and rebuilds the board.
      int gameAction = 0;
      if ((keyCode != -6) && (keyCode != -7)) gameAction = getGameAction(keyCode);

      if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5) || 
        (keyCode == -6)) {
        if (this.menuSelection == 0) {
          fadeToScreen(90);
          this.menuSelection = 0;
        } else if (this.menuSelection == 1)
        {
          if (introMusic.soundEnabled) {
            bgMusic.stop();
            introMusic.soundEnabled = false;
            this.menuItems[this.menuSelection] = "Sound Off";
          } else {
            introMusic.soundEnabled = true;
            bgMusic.play(100);
            this.menuItems[this.menuSelection] = "Sound On";
          }
        } else if (this.menuSelection == 2) {
          bgMusic.stop();
          fadeToScreen(12);
        } else {
          bgMusic.stop();
          changeScreenDelayed(20);
        }
      } else {
        if ((gameAction == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4) || 
          (gameAction == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
          this.menuSelection--;
          if (this.menuSelection < 0) this.menuSelection = ((byte)(this.menuItems.length - 1));
          repaint(); return;
        }

        if ((gameAction == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6) || 
          (gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
          this.menuSelection++;
          if (this.menuSelection > this.menuItems.length - 1) this.menuSelection = 0;
          repaint(); return;
        }

        if (keyCode == -7) {
          this.titleHidden = false;
          this.menuState = 0; this.menuSelection = 0;
          fadeOutPending = true;
        }
      }
    } else if (this.menuState == 2) {
      if (keyCode == -6) {
        this.titleHidden = false;
        this.menuState = 0; fadeOutPending = true;
        if ((levelWon) || (retrying)) inputEnabled = false;
      } else if (keyCode == -7) {
        changeScreenDelayed(20);
      }
    }
  }

  public final void handleKeyReleased(int keyCode) {
    if ((keyCode == -6) || (keyCode == -7)) return;
    getGameAction(keyCode);
  }

  /**
   * Performs one HTTP POST chosen by requestType and shows progress through the status fields. At
   * each stage it checks that it is still networkThread and returns quietly if it was abandoned. A
   * reply of "code|detail" is split at the first '|'. Code 0 means rejected, over 100 a ranking
   * beyond 100, and anything else success for that type. It then waits up to 10 s and chains a
   * type-2 success into a type-3 upload, or leaves for the menu or high-score screen.
   */
  public final void run()
  {
    this.statusTitle = "Connecting...";
    this.statusLine = "";
    this.statusDetail = "";
    repaint();
    this.requestFailed = false;
    Thread thread = Thread.currentThread();
    String url = "";
    String body = "";
    // Invites go to the url2 property and everything else to url. Bodies are form-encoded from the
    // session and application properties; any exception here marks the request failed and shows
    // the email property.
    try {
      if (this.requestType == 4) {
        url = this.midlet.getAppProperty("url2");
      }
      else
      {
        url = this.midlet.getAppProperty("url");
      }
      if (this.requestType == 1) {
        body = "pn=" + this.userData.phone;
      }
      else if (this.requestType == 2) {
        body = "pn=" + this.userData.phone + "&pw=" + this.userData.password + "&gid=" + this.midlet.getAppProperty("gid");
      }
      else
      {
        if (this.requestType == 4) {
          body = "m=Event&c=FInvite&gid=" + this.midlet.getAppProperty("gid") + "&uid=" + this.userData.uid + "&" + "fhp" + "=" + this.midlet.inviteName + "&" + "msg" + "=" + this.midlet.inviteEmail;
        }
        else
          body = "pm=" + System.getProperty("microedition.platform") + "&uid=" + this.userData.uid + "&gid=" + this.midlet.getAppProperty("gid") + "&vc=" + this.userData.versionCode + "&sc=" + this.userData.scores[1] + "&f=" + this.sendFlag;
      }
    }
    catch (Exception e) {
      this.statusTitle = "Authentication Failed";
      try { this.statusDetail = this.midlet.getAppProperty("email");
      }
      catch (Exception ignored) {
      }
      repaint();
      this.requestFailed = true;
    }

    if (!this.requestFailed)
    {
      HttpConnection connection = null;
      OutputStream output = null;
      InputStream input = null;
      try {
        connection = (HttpConnection)Connector.open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // A cancelled request stops here; the finally block closes everything.
        if (thread != this.networkThread) {
          return;
        }
        try
        {
          output = connection.openOutputStream();
          if (thread != this.networkThread) {
            return;
          }
          // The body is written as the platform's default encoding of the form string.
          if (body != null) output.write(body.getBytes());
        }
        catch (IOException e) {
          // Write failures are rethrown so the outer catch shows "Connection error."; the finally
          // below still closes the stream.
          throw new IOException("Connection error.");
        } finally {
          try {
            if (output != null) output.close();
          }
          catch (IOException ignored) {
          }
          // Cleared so the outer finally does not close the stream a second time.
          output = null;
        }
        if (thread != this.networkThread) {
          return;
        }

        int responseCode;
        // Only status 200 is read; any other code is reported as a connection error.
        if ((responseCode = connection.getResponseCode()) == 200) {
          this.statusTitle = "Retrieving data...";
          repaint();
          input = connection.openInputStream();
          if (thread != this.networkThread) {
            return;
          }
          if (input != null) {
            try {
              StringBuffer buffer = new StringBuffer();
              int read;
              // Each byte becomes one char, so the reply is read as single-byte text.
              while ((read = input.read()) != -1)
                buffer.append((char)read);
              // The first score upload sends f=1; after its reply has been read, later uploads
              // send f=0.
              if (this.requestType == 3) this.sendFlag = 0;
              String reply = buffer.toString();
              try {
                int separator;
                // Without a '|' the whole reply is the code and statusDetail stays as it was.
                if ((separator = reply.indexOf('|')) != -1) {
                  reply = buffer.toString().substring(0, separator);
                  this.statusDetail = buffer.toString().substring(separator + 1);
                }

              }
              catch (Exception e) {
                System.out.println("Data passing error!!!");
              }

              int result;
              // A code that is not a number throws and lands in the "Failed to retrive data."
              // branch below.
              if ((result = Integer.parseInt(reply)) == 0) {
                this.userData.phone = "";
                this.userData.password = "";

                if (this.requestType == 1) this.statusTitle = "Invalid phone number";
                else
                  this.statusTitle = "Authentication Failed";
                try {
                  this.statusDetail = this.midlet.getAppProperty("email");
                } catch (Exception ignored) {
                }
                this.requestFailed = true;
              }
              else if (result > 100) {
                this.statusTitle = "Your Ranking:";
                this.statusLine = "over 100";
              } else if (this.requestType == 1) {
                this.statusTitle = "Successfully send";
                this.statusDetail = "You will receive a password via SMS shortly.  Once you  get your password, try uploading your score again.";
              } else if (this.requestType == 2) {
                this.statusTitle = "Successfully verified";
                this.statusLine = "Please wait...";
                // On verification the detail part of the reply becomes the session's uid, which
                // the chained upload sends.
                this.userData.uid = this.statusDetail;
              } else if (this.requestType == 3) {
                this.statusTitle = "Your Ranking:";
                this.statusLine = reply;
              } else if (this.requestType == 4) {
                this.statusTitle = "Successfully invite";
                this.statusDetail = "You have successfully invite your friend, your will receive a invite message.";
              }

              // Saves the last score. The second argument is 1 only after a successful type-3
              // upload.
              this.userData.save(this.userData.scores[1], (this.requestType == 3) && (result != 0) ? 1 : 0, this.userData.uid, this.userData.phone, this.userData.password);
            } 
              catch (Exception e)
            {
              this.statusTitle = "Failed to retrive data.";
              try { this.statusDetail = this.midlet.getAppProperty("email");
              } catch (Exception ignored) {
              }
              this.requestFailed = true;
            }
            repaint();
          }
          else
          {
            this.statusTitle = "Connection error.";
            try {
              this.statusDetail = this.midlet.getAppProperty("email");
            } catch (Exception ignored) {
            }
            this.requestFailed = true;
          }

        }
        else
        {
          this.statusTitle = "Connection error.";
          try { this.statusDetail = this.midlet.getAppProperty("email"); } catch (Exception ignored) {  }
          this.requestFailed = true;
        }
      }
      catch (Exception e)
      {
        this.statusTitle = "Connection error.";
        try { this.statusDetail = this.midlet.getAppProperty("email"); } catch (Exception ignored) {  }
        this.requestFailed = true;
      }
      finally
      {
        // Closes whatever was opened, whether the request finished, failed or returned early.
        try {
          if (connection != null) connection.close();
          if (input != null) input.close();
          if (output != null) output.close();
        } catch (Exception ignored) {
        }
      }
      repaint();
    }

    // An abandoned request leaves the screen to whoever replaced it.
    if (thread != this.networkThread) {
      return;
    }

    // A failed phone or password request clears the stored credentials, so the next attempt asks
    // again.
    if ((this.requestFailed) && (this.requestType < 3)) {
      this.userData.phone = "";
      this.userData.password = "";
      this.userData.save(this.userData.scores[1], 0, this.userData.uid, this.userData.phone, this.userData.password);
    }

    // Pause so the message can be read: 3 s by default, 10 s after a failed phone request, 5 s
    // after a failed verification, and none after a successful one.
    int delay = 3000;
    if ((this.requestType == 1) && (this.requestFailed))
      delay = 10000;
    else if (this.requestType == 2) {
      if (this.requestFailed) delay = 5000; else {
        delay = 0;
      }
    }
    try { Thread.sleep(delay);
    } catch (Exception e) {
    }
    if (thread != this.networkThread) {
      return;
    }
    // A successful verification goes straight on to the score upload on a new thread, which
    // becomes networkThread.
    if ((this.requestType == 2) && (!this.requestFailed)) {
      this.requestType = 3;
      this.networkThread = new Thread(this);
      this.networkThread.start();
    }
    else if (this.requestType == 4) {
      changeScreenDelayed(12);
    }
    else
    {
      changeScreenDelayed(50);
    }
    System.gc();
  }
}
