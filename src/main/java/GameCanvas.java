/*
 * Drives a full-screen 176x208 lava-maze game on one canvas that draws every screen into a shared
 * off-screen image and chooses what to show from numeric screenState codes. An 83 ms timer task
 * advances frameCounter, runs level timing (board shuffle, win and loss countdowns, bonus clock)
 * and requests repaints. paint dispatches on screenState, and once a level's start delay has
 * passed each repaint of the game screen also grows the lava by one step. Keys go through
 * keyPressed to a per-screen handler that usually starts a wipe with startTransition; when the
 * wipe ends the timer calls scheduleScreen, whose thread calls changeState to load images and
 * reset state. The Runnable side posts HTTP form requests for phone, password, score and invite
 * and reports through status strings drawn by drawLoading.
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

public final class GameCanvas extends FullCanvas implements Runnable
{
	public MainMidlet midlet;

	public UserSession playerData;

	public Timer tickTimer;

	public static SoundPlayer soundPlayer, externalPlayer;

	/**
	 * 0 while playing, 1 while the pause menu built from menuItems is shown, 2 while the plain
	 * "Pause" prompt set by hideNotify is shown; onGameKey dispatches on it.
	 */
	public byte overlayMode;
	public byte pauseSelection;
	public byte menuChoice;
	public byte level;
	public byte pauseMenuChoice;
	/**
	 * Story page 1..3; drawStory advances it when the closing curtain reaches full height, and
	 * changeState(12) resets it to 1.
	 */
	public byte storyStage;
	/**
	 * Ending page; pages 1 and 2 are drawn by drawEnding and any higher value sends the player on
	 * to the high-score screen.
	 */
	public byte endingStage;
	/**
	 * Chooses between two lines on a story or ending page; DOWN raises it from 1 to 2 and every
	 * page change resets it to 1.
	 */
	public byte storySpeaker;

	/**
	 * Timer ticks since the current screen or level started; most animation and timing reads it.
	 * The timer wraps it from 9999 back to 49, past the frame-31 board shuffle and the frame-45
	 * sound cue, so neither repeats.
	 */
	public static int frameCounter;

	/**
	 * Height in pixels of each black bar of the in-game curtain, drawn from the top and bottom
	 * edges; renderScreen grows or shrinks it by 22 per frame.
	 */
	public static int curtainHeight;

	/**
	 * Vertical offset of the help text: 0 or a negative multiple of 96, which is eight 12-pixel
	 * lines.
	 */
	public static int helpScroll;

	/**
	 * playerHole is the player's hole 0..3 along the top and selectedHole the position chosen
	 * with fire, or -1. lane is the lava's current lane 0..3 and startLane the lane it rose from.
	 */
	public static int goalScore, playerHole, holeCount, slot, startLane, lane, difficulty, gameOverY, selectedHole, countDown, flashCounter;

	/**
	 * Scratch values for placing an obstacle, plus the bonus-stage clock (bonusTime) and the delay
	 * after it runs out (bravoTimer), both counted down by the timer.
	 */
	public static int bonusX, bonusY, bonusKind, speed, bonusTime, bravoTimer, storyCurtainHeight, score;

	public static final int IDLE = 0;

	/**
	 * Number of Pickup obstacles, created once per game in changeState(90) and respawned for each
	 * bonus stage.
	 */
	public static final int COIN_LIST_SIZE = 10;

	/**
	 * Shared 176x208 off-screen image and its Graphics; every draw method paints here and paint
	 * copies it to the screen in one call.
	 */
	public static Graphics backBuffer;
	public static Image backImage;

	public static Image aboutBg, coverImage, topBackground, bottomBackground, titleImage, bottomLava, pipeImage, pauseImage, face1,
			face2, gameOverBg, frameImage, story1, story2, story3, endingImage, endingScene, fontImage, topFont, shineImage, companyLogo, companyLogo1, companyLogo2;

	/**
	 * dpadImages 0 and 1 mark scrolling up and down, and 2 and 3 flank a selectable item on its
	 * right and left. lavaFrames 0 is the animated source (two 26-pixel frames side by side), 1..3
	 * the up, right and left segments, 4..7 the turn pieces used by drawLavaStep.
	 */
	public static Image[] dpadImages, lavaFrames;

	/**
	 * lost means the lava left through an exit the player had not selected, and levelCompleted
	 * that it reached the selected one or that the bonus clock ran out. redrawBoard and
	 * boardChange ask renderScreen for a single background and pipe repaint, and boardReveal has
	 * it restore the board after a pause curtain.
	 */
	public static boolean lost, movingLeft, movingRight, inputEnabled, redrawBoard, levelCompleted, boardChange, bonusStage, boardReveal, storyCurtainActive;

	public static SpriteManager spriteManager;

	public String[] helpLines, menuItems;

	/*
	 * Path of the lava, replayed by drawBoard: '1' up, '2' right, '3' left,
	 * '4'/'5' turn right, '6'/'7' turn left, 'a'..'e' jump to row 0..4.
	 */
	public String moves;

	public String storyText, endingText;

	public boolean hidden;
	public boolean overlayHidden;
	public boolean curtainClosing;
	public boolean endingCurtainActive;
	public boolean pauseMenuOpen;

	/**
	 * screenState codes: 11 press-any-key cover, 12 main menu, 20 exit logo, 30 idle while
	 * switching, 31 loading, 33 network status, 41 help, 42 about, 43 ending, 50 high scores, 60
	 * story, 90 game. playerX and playerY hold the head of the lava, not the player sprite.
	 */
	public int screenState, menuY, gridY, gridX, playerX, playerY, spacing;

	public static Fighter player;

	public static Pickup[] obstacle;

	/**
	 * laneX holds the four lane columns 44 pixels apart; laneY holds the five rows where the lava
	 * may turn, 20 pixels apart from 160 upward, plus the top exit line at 60.
	 */
	public static int[] laneY, laneX;

	/**
	 * holeConfig[g][h] is 1 when a pipe spans the gap between lanes g and g+1 at height h. Gaps 0
	 * and 2 use rows laneY[0], [2] and [4]; gap 1, whose array has only two entries, uses laneY[1]
	 * and [3]. drawPipe turns a pair into slot g + 1 + 3h.
	 */
	public int[][] holeConfig;

	public Random random;

	/**
	 * Sent as the f parameter of a score submission; it starts at 1 and becomes 0 once a score
	 * response has been read.
	 */
	public int uploadFlag;

	/**
	 * Screen wipe; startTransition aims it at a target screen, and the timer task acts when it
	 * finishes.
	 */
	public WipeTransition transition;

	public boolean requestFailed;

	/**
	 * The current network thread; run compares it with its own thread at each stage and stops when
	 * they differ, so clearing or replacing it abandons a request.
	 */
	public Thread workerThread;

	public String statusTitle, statusDetail, statusMessage;

	/**
	 * Network request kind for run: 1 password by phone number, 2 password check, 3 score
	 * submission, 4 friend invite.
	 */
	public int requestType;

	/**
	 * Creates the back buffer and the 83 ms tick timer only while they are still null, then marks
	 * the score as not yet uploaded.
	 */
	public GameCanvas(MainMidlet mainMidlet)
	{
		transition = new WipeTransition();
		statusTitle = "";
		statusDetail = "";
		statusMessage = "";
		requestType = 1;
		this.midlet = mainMidlet;
		if (backBuffer == null)
		{
			backImage = Image.createImage(176, 208);
			backBuffer = backImage.getGraphics();
		}

		if (tickTimer == null)
		{
			tickTimer = new Timer();

			// On each tick, while the canvas is hidden or switching (state 30), only the paused
			// game screen is repainted; otherwise frameCounter advances and the current screen's
			// timing runs. The wipe is updated on every tick either way.
			tickTimer.schedule(new TimerTask()
			{
				public final void run()
				{
					if (hidden || screenState == 30)
					{
						if (screenState == 90)
							repaint();
					}
					else
					{
						frameCounter++;
						if (frameCounter == 9999)
							frameCounter = 49;
						// Asks for a garbage collection every 100 ticks, about 8.3 seconds.
						if (frameCounter % 100 == 0)
							System.gc();
						if (screenState == 90)
						{
							if (!lost)
							{
								// Frame 31 picks the level's pipes and flags the board for one
								// repaint; onGameKey accepts movement only after this frame.
								if (frameCounter == 31 && !bonusStage)
								{
									randomize();
									boardChange = true;
								}
								if (bonusStage)
								{
									// The bonus clock starts after frame 23 and loses one unit
									// every 9 ticks, so its 20 units last about 15 seconds.
									if (frameCounter > 23)
									{
										if (bonusTime > 0)
										{
											if (frameCounter % 9 == 0)
												bonusTime--;
										}
										else
										{
											bonusTime = 0;
											levelCompleted = true;
										}
									}
									// After a bonus, bravoTimer counts 20 down to 1 (19 ticks)
									// with input blocked, then the next level starts.
									if (levelCompleted && bravoTimer > 0)
									{
										bravoTimer--;
										inputEnabled = false;
										if (bravoTimer == 1)
										{
											bravoTimer = 0;
											startLevel();
										}
									}
								}
								else
								{
									if (frameCounter == 45)
										soundPlayer.play(1);
									// On a win countDown falls from 60; at 40, 20 ticks or about
									// 1.7 seconds later, every third level leads into a bonus
									// stage and the others go straight to the next level.
									if (levelCompleted)
									{
										if (countDown > 39)
										{
											countDown--;
											if (countDown == 40)
											{
												countDown = 0;
												if (level % 3 == 0)
													startBonus();
												else
													startLevel();
											}
										}
									}
								}
							}
							else if (countDown > 0) //LOST
							{
								// After a loss the same countDown, set to 60 by startLevel, runs
								// down to 1 and then wipes to the ending screen.
								countDown--;
								if (countDown == 1)
								{
									inputEnabled = true;
									countDown = 0;
									startTransition(43);
								}
							}
							// Sprites move once per tick here; they are drawn in paint.
							spriteManager.update();
							repaint();
						}
						else if (screenState == 11 || screenState == 12 || screenState == 50 || screenState == 60 || screenState == 43 || screenState == 42 || screenState == 41)
						{
							repaint();
						}
						else if (screenState == 31)
						{
							// The loading screen also repaints the MIDlet's splash while it still
							// exists.
							if (midlet.splash != null)
								midlet.splash.repaint();
							repaint();
						}
						else if (screenState == 20)
						{
							// The logo screen counts twice per tick, so the application exits
							// after 31 ticks, about 2.6 seconds.
							frameCounter++;
							if (frameCounter > 60)
							{
								midlet.destroyApp(false);
								midlet.notifyDestroyed();
							}
							repaint();
						}
					}

					if (screenState == 33)
						repaint();
					// A wipe aimed at screen 0 is the reveal that changeState starts after a
					// switch, so its end re-enables input and lifts the game's overlay flag; a
					// wipe with any other target ends by switching to that screen.
					if (transition.update() == 1)
					{
						if (transition.nextScreen == 0)
						{
							if (screenState == 90)
							{
								overlayHidden = false;
							}
							frameCounter = 0;
							inputEnabled = true;
						}
						else {
							// Don't schedule screen if showing loading (prevents duplicate threads)
							if (screenState != 31) {
								scheduleScreen(transition.nextScreen);
							}
						}
					}
				}

				// Easy levels (level mod 10 below 6) get 2 to 4 pipes added to an empty grid;
				// harder ones start with all 8 and lose 8 - holeCount of them, leaving 4 to 8. A
				// draw of row 1, column 2 is retried because row 1 has only two entries, and so is
				// a draw that hits an already changed cell, so each loop ends only after enough
				// distinct cells have changed.
				public final void randomize()
				{
					if (level % 10 >= 0 && level % 10 < 6)
					{
						holeCount = 2 + Math.abs(random.nextInt()) % 3; //STORE THE HOLE OR LAVA COUNT
						for (int i = 0; i < holeCount; i++)
						{
							gridY = Math.abs(random.nextInt()) % 3;
							gridX = Math.abs(random.nextInt()) % 3;
							if (gridY == 1 && gridX == 2)
								i--;
							else if (holeConfig[gridY][gridX] == 0)
							{
								holeConfig[gridY][gridX] = 1;
							}
							else i--;
						}
					}
					else
					{
						holeCount = 4 + Math.abs(random.nextInt()) % 5; //STORE THE HOLE OR LAVA COUNT
						for (int i = 0; i < 8 - holeCount; i++)
						{
							gridY = Math.abs(random.nextInt()) % 3;
							gridX = Math.abs(random.nextInt()) % 3;
							if (gridY == 1 && gridX == 2)
								i--;
							else if (holeConfig[gridY][gridX] == 1)
							{
								holeConfig[gridY][gridX] = 0;
							}
							else i--;
						}
					}
				}
			}

				, 0L, 83L);
		}
		uploadFlag = 1;
	}

	/**
	 * Redraws the whole frame into backBuffer according to screenState, overlays the wipe except
	 * on the loading screen, frames it with a black border and copies it to the screen.
	 */
	public final void paint(Graphics graphics)
	{
		backBuffer.setClip(0, 0, 176, 208);

		if (screenState == 90)
			renderScreen();
		else if (screenState == 11 || screenState == 12)
			drawCover();
		else if (screenState == 31 || screenState == 33)
			drawLoading();
		else if (screenState == 42 || screenState == 41)
			drawHelp();
		else if (screenState == 60)
			drawStory();
		else if (screenState == 50)
			drawHighScores();
		else if (screenState == 20)
			drawCompanyLogo();
		else if (screenState == 43)
			drawEnding();

		//DRAW TRANSITION
		if (screenState != 31)
			transition.render(backBuffer, aboutBg);

		// The clip is reset because the draw methods narrow it, and the border must cover the full
		// frame.
		backBuffer.setClip(0, 0, 176, 208);
		backBuffer.setColor(0, 0, 0);
		backBuffer.drawRect(0, 0, 175, 207);
		graphics.drawImage(backImage, 0, 0, 0);
	}

	/**
	 * A running game stays hidden after hideNotify, so it remains paused behind the "Pause" prompt
	 * until the player resumes; other screens go on at once.
	 */
	public final void showNotify()
	{
		if (!(screenState == 90 && !lost))
			hidden = false;
		repaint();
	}

	/**
	 * Whenever the canvas leaves the screen, the game is set to return paused: overlay 2, the
	 * curtain half-closed at 88 pixels, and input on so the prompt can be answered.
	 */
	public final void hideNotify()
	{
		hidden = true;
		overlayHidden = true;
		overlayMode = 2;
		inputEnabled = true;
		curtainHeight = 88;
		repaint();
	}

	/**
	 * Ignored while input is disabled, which startTransition does for the length of a wipe;
	 * otherwise routed by screenState.
	 */
	public final void keyPressed(int keyCode)
	{
		if (!inputEnabled)
			return;
		
		if (screenState == 90)
			onGameKey(keyCode);
		else if (screenState == 11 || screenState == 12)
			onMenuKey(keyCode);
		else if (screenState == 50)
			onPauseKey(keyCode);
		else if (screenState == 42 || screenState == 41 || screenState == 60 || screenState == 43)
			onStoryKey(keyCode);
		else if (screenState == 33)
		{
			// On the network screen -7, the key under the Cancel label, clears workerThread so the
			// running request stops at its next check, then leaves for the menu after an invite or
			// for the high scores otherwise.
			if (keyCode == -7)
			{
				workerThread = null;
				if (requestType == 4)
					scheduleScreen(12);
				else
					scheduleScreen(50);
			}
		}
	}

	/**
	 * Held keys repeat only in the game, so the player keeps stepping between holes.
	 */
	public final void keyRepeated(int keyCode)
	{
		if (screenState == 90)
			onGameKey(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		if (screenState == 90)
			onKeyReleased(keyCode);
	}

	/**
	 * Resets per-level state and advances level; changeState(90) lowers level first when a lost
	 * level is replayed, so this increment lands on the same level.
	 */
	public final void startLevel()
	{
		overlayMode = IDLE;
		pauseSelection = 0;
		boardChange = false;
		movingLeft = false;
		movingRight = false;
		inputEnabled = true;
		holeCount = 0;
		redrawBoard = true;
		curtainHeight = 0;
		lost = false;
		level++;
		levelCompleted = false;
		bonusStage = false;
		moves = "";
		countDown = 60;
		flashCounter = 1;
		// difficulty steps by 5 every five levels: levels 1-5 give 0, 6-10 give 5, and level 21 on
		// gives 20 or more, which renderScreen caps at 20.
		difficulty = (level - 1) / 5 * 5;

		player.frame = 0;
		player.y = 11;
		// The lava starts in a random lane at y 190, below the lowest turning row, and no exit is
		// selected yet.
		startLane = Math.abs(random.nextInt()) % 4;
		lane = startLane;
		playerX = laneX[lane];
		playerY = 190;
		selectedHole = -1;

		//LEVEL CONFIGURATION
		if (level % 10 < 6) //CHECK IF "IT'S EASY LEVEL OR NOT"
		{
			// Easy levels start with no pipes and hard ones with all eight; randomize changes the
			// grid at frame 31.
			holeConfig = new int[][] { { 0, 0, 0 }, { 0, 0 }, { 0, 0, 0 } };
		}
		else
		{
			holeConfig = new int[][] { { 1, 1, 1 }, { 1, 1 }, { 1, 1, 1 } };
		}

		for (int i = 0; i < COIN_LIST_SIZE; i++)
			obstacle[i].active = true;
		
		System.gc();
		hidden = false;
		overlayHidden = false;
		frameCounter = 0;
	}

	/**
	 * Starts a 20-unit bonus stage without changing level; the obstacles are respawned at random
	 * positions below the screen.
	 */
	public final void startBonus()
	{
		bonusStage = true;
		overlayMode = IDLE;
		movingLeft = false;
		movingRight = false;
		inputEnabled = true;
		curtainHeight = 0;
		player.frame = 0;
		player.y = 11;
		bonusTime = 20;
		hidden = false;
		overlayHidden = false;
		// bravoTimer times the pause between the clock running out and startLevel.
		bravoTimer = 20;
		levelCompleted = false;
		moves = "";

		for (int i = 0; i < COIN_LIST_SIZE; i++)
		{
			// Obstacles start 5 px right of a random lane, 0 to 39 px below the screen, as a
			// random kind, at speed 4 to 13.
			bonusX = laneX[Math.abs(random.nextInt()) % 4] + 5;
			bonusY = 208 + Math.abs(random.nextInt()) % 40;
			bonusKind = Math.abs(random.nextInt()) % 4;
			speed = 4 + (Math.abs(random.nextInt()) % 10);
			obstacle[i].spawn(bonusX, bonusY, bonusKind, speed);
			obstacle[i].active = true;
		}
		System.gc();
		frameCounter = 0;
	}

	/**
	 * Fills helpLines for the about (42) or help (41) screen; other codes leave it unchanged.
	 */
	public final void loadHelpText(int screen)
	{
		if (screen == 42)
			helpLines = new String[] { "", "Developed by:", "Sample Games", "www.samplegames.example" };
		else if (screen == 41)
		{
			helpLines = new String[] { "Meet Samantha Fortuna,", "a woman of curious", "intrigue. Fortunate", "indeed, she has recently",
					"been informed of a strange", "volcanic structure deep", "within Mount Kavutah.", "Never one for a moment's",
					"hesitation at the", "thought of a new", "geological discovery,", "her journey to Mount", "Kavutah begins. Deep",
					"inside however, she finds", "herself trapped inside by", "magma flows as Kavutah", "chooses that moment to", "erupt!", "",
					"Key Config", "Key 4 - Move left.", "Key 6 - Move right.", "Key 5 - Seal volcano", "        hole.", "Seal the volcano traps",
					"quickly to survive. Be", "sure to watch the", "direction of the lava", "flow!" };
		}
	}

	// advances the lava by one step and records it in moves
	public final void tickMoves()
	{
		// Each call finds the turning row the lava head is within 5 pixels of. A pipe in the gap
		// beside the lane sends it sideways: a turn piece (+20 right or -16 left) from the lane
		// column, then 8-pixel steps until the next lane, which it enters 14 pixels above the row.
		// Without a pipe it climbs 8 pixels. Sideways pieces are recorded with the row letter
		// first. Example: lane 0 with a pipe at laneY[0] runs x 14 -> 34 -> 42 -> 50 -> 58, then
		// enters lane 1 at y 146.
		if (playerY > laneY[0] - 5 && playerY < laneY[0] + 5)
		{
			if (lane == 0 || lane == 2)
			{
				//CHECK FOR REACH CENTER IF NOT DRAW IN UP DIRECTION
				if (isSealed(lane, 0))
				{
					// Rightward run; laneX[lane + 1] stays in range because only lanes 0 and 2
					// reach this branch.
					if (playerX < laneX[lane + 1])
					{
						if (playerX == laneX[lane])
						{
							// Only the first sideways step, taken from the lane column, draws the
							// turn piece; later steps draw straight segments.
							lane = drawLavaStep(laneY[0], true, lane, false);
							playerX = playerX + 20;
							moves += "a4";
						}
						else
						{
							drawLava(playerX, laneY[0], 2);
							playerX = playerX + 8;
							moves += "a2";
						}
					}
					else
					{
						lane = drawLavaStep(laneY[0], true, lane, true);
						playerX = laneX[lane];
						playerY = laneY[0] - 14;
						moves += "a5";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY = playerY - 8;
					moves += "1";
				}
			}
			else if (lane == 1 || lane == 3)
			{
				if (isSealed(lane - 1, 0))
				{
					// The leftward run stops 9 pixels (spacing / 2) short of the left lane: from
					// lane 1 x goes 58 -> 42 -> 34 -> 26 -> 18, then one last straight piece and
					// the step into lane 0.
					if (playerX > laneX[lane - 1] + spacing / 2)
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[0], false, lane, false);
							playerX = playerX - 16;
							moves += "a6";
						}
						else
						{
							drawLava(playerX, laneY[0], 3);
							playerX = playerX - 8;
							moves += "a3";
						}
					}
					else
					{
						// The final straight piece is recorded before the turn so drawBoard
						// redraws it too.
						drawLava(playerX, laneY[0], 3);
						moves += "3";
						lane = drawLavaStep(laneY[0], false, lane, true);
						playerX = laneX[lane];
						playerY = laneY[0] - 14;
						moves += "a7";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY = playerY - 8;
					moves += "1";
				}
			}
		}
		else if (playerY > laneY[1] - 5 && playerY < laneY[1] + 5)
		{
			// Rows laneY[1] and laneY[3] belong to the middle gap, so only lane 1 (rightward) and
			// lane 2 (leftward) can turn here; lanes 0 and 3 keep climbing.
			if (lane == 1)
			{
				if (isSealed(lane, 0))
				{
					if (playerX < laneX[lane + 1])
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[1], true, lane, false);
							playerX = playerX + 20;
							moves += "b4";
						}
						else
						{
							drawLava(playerX, laneY[1], 2);
							playerX = playerX + 8;
							moves += "b2";
						}
					}
					else
					{
						lane = drawLavaStep(laneY[1], true, lane, true);
						playerX = laneX[lane];
						playerY = laneY[1] - 14;
						moves += "b5";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY = playerY - 8;
					moves += "1";
				}
			}
			else if (lane == 2)
			{
				if (isSealed(lane - 1, 0))
				{
					if (playerX > laneX[lane - 1] + (spacing / 2))
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[1], false, lane, false);
							playerX = playerX - 16;
							moves += "b6";
						}
						else
						{
							drawLava(playerX, laneY[1], 3);
							playerX = playerX - 8;
							moves += "b3";
						}
					}
					else
					{
						drawLava(playerX, laneY[1], 3);
						moves += "3";
						lane = drawLavaStep(laneY[1], false, lane, true);
						playerX = laneX[lane];
						playerY = laneY[1] - 14;
						moves += "b7";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
			else
			{
				drawLava(playerX, playerY, 1);
				playerY = playerY - 8;
				moves += "1";
			}
		}
		else if (playerY > laneY[2] - 5 && playerY < laneY[2] + 5)
		{
			if (lane == 0 || lane == 2)
			{
				if (isSealed(lane, 1))
				{
					if (playerX < laneX[lane + 1])
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[2], true, lane, false);
							playerX = playerX + 20;
							moves += "c4";
						}
						else
						{
							drawLava(playerX, laneY[2], 2);
							playerX = playerX + 8;
							moves += "c2";
						}
					}
					else
					{
						lane = drawLavaStep(laneY[2], true, lane, true);
						playerX = laneX[lane];
						playerY = laneY[2] - 14;
						moves += "c5";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
			else if (lane == 1 || lane == 3)
			{
				if (isSealed(lane - 1, 1))
				{
					if (playerX > laneX[lane - 1] + (spacing / 2))
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[2], false, lane, false);
							playerX = playerX - 16;
							moves += "c6";
						}
						else
						{
							drawLava(playerX, laneY[2], 3);
							playerX = playerX - 8;
							moves += "c3";
						}
					}
					else
					{
						drawLava(playerX, laneY[2], 3);
						moves += "3";
						lane = drawLavaStep(laneY[2], false, lane, true);
						playerX = laneX[lane];
						playerY = laneY[2] - 14;
						moves += "c7";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
		}
		else if (playerY > laneY[3] - 5 && playerY < laneY[3] + 5)
		{
			if (lane == 1)
			{
				if (isSealed(lane, 1))
				{
					if (playerX < laneX[lane + 1])
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[3], true, lane, false);
							playerX = playerX + 20;
							moves += "d4";
						}
						else
						{
							drawLava(playerX, laneY[3], 2);
							playerX = playerX + 8;
							moves += "d2";
						}
					}
					else
					{
						lane = drawLavaStep(laneY[3], true, lane, true);
						playerX = laneX[lane];
						playerY = laneY[3] - 14;
						moves += "d5";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
			else if (lane == 2)
			{
				if (isSealed(lane - 1, 1))
				{
					if (playerX > laneX[lane - 1] + (spacing / 2))
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[3], false, lane, false);
							playerX = playerX - 16;
							moves += "d6";
						}
						else
						{
							drawLava(playerX, laneY[3], 3);
							playerX = playerX - 8;
							moves += "d3";
						}
					}
					else
					{
						drawLava(playerX, laneY[3], 3);
						moves += "3";
						lane = drawLavaStep(laneY[3], false, lane, true);
						playerX = laneX[lane];
						playerY = laneY[3] - 14;
						moves += "d7";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
			else
			{
				drawLava(playerX, playerY, 1);
				playerY -= 8;
				moves += "1";
			}
		}
		else if (playerY > laneY[4] - 5 && playerY < laneY[4] + 5)
		{
			if (lane == 0 || lane == 2)
			{
				if (isSealed(lane, 2))
				{
					if (playerX < laneX[lane + 1])
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[4], true, lane, false);
							playerX = playerX + 20;
							moves += "e4";
						}
						else
						{
							drawLava(playerX, laneY[4], 2);
							playerX = playerX + 8;
							moves += "e2";
						}
					}
					else
					{
						lane = drawLavaStep(laneY[4], true, lane, true);
						playerX = laneX[lane];
						playerY = laneY[4] - 14;
						moves += "e5";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
			else if (lane == 1 || lane == 3)
			{
				if (isSealed(lane - 1, 2))
				{
					if (playerX > laneX[lane - 1] + (spacing / 2))
					{
						if (playerX == laneX[lane])
						{
							lane = drawLavaStep(laneY[4], false, lane, false);
							playerX = playerX - 16;
							moves += "e6";
						}
						else
						{
							drawLava(playerX, laneY[4], 3);
							playerX = playerX - 8;
							moves += "e3";
						}
					}
					else
					{
						drawLava(playerX, laneY[4], 3);
						moves += "3";
						lane = drawLavaStep(laneY[4], false, lane, true);
						playerX = laneX[lane];
						playerY = laneY[4] - 14;
						moves += "e7";
					}
				}
				else
				{
					drawLava(playerX, playerY, 1);
					playerY -= 8;
					moves += "1";
				}
			}
		}
		else
		{
			// Past every turning row: above laneY[5] the lava has reached the top and the outcome
			// is decided once; between rows it keeps climbing.
			if (playerY < laneY[5])
			{
				if (!levelCompleted)
				{
					// A win needs the player to have selected the exit of the lane the lava came
					// up in; the sprite shifts 6 to 8 pixels right and 5 up into frame 12 and 10
					// points are added.
					if (selectedHole == lane)
					{
						drawLava(playerX, playerY, 1);
						inputEnabled = false;
						if (playerHole == 0 || playerHole == 1)
							player.x += 7;
						else if (playerHole == 2)
							player.x += 8;
						else
							player.x += 6; // FITS IN THE LAVA
						player.y -= 5;
						player.frame = 12;
						levelCompleted = true;
						score += 10;
					}
					else
					{
						// On the first losing call the head snaps to 56, 4 pixels above laneY[5];
						// lost then prevents the snap on later calls. The score is saved through
						// playerData with the stored uid, phone and password.
						if (!lost)
							playerY = laneY[5] - 4;
						drawLava(playerX, playerY, 1);
						playerY = playerY - 8;
						moves += "1";
						lost = true;
						inputEnabled = false;
						playerData.save(score, 0, playerData.uid, playerData.phone, playerData.password);
					}
				}
			}
			else
			{
				if (!levelCompleted)
				{
					drawLava(playerX, playerY, 1);
					playerY = playerY - 8;
					moves += "1";
				}
			}
		}
	}

	/**
	 * lane here is a gap index 0..2, a row of holeConfig, and col a height index; callers pass the
	 * gap beside the lava, not always the lava's own lane.
	 */
	public final boolean isSealed(int lane, int col)
	{
		if (holeConfig[lane][col] == 1)
			return true;
		return false;
	}

	/**
	 * Parks the canvas in state 30, which the timer treats as idle, or in the loading state 31 for
	 * the game and the cover, then switches on a new thread after 50 ms, or 1050 ms for the game,
	 * so the loading screen is drawn while changeState loads images.
	 */
	public final void scheduleScreen(final int screen)
	{
		hidden = true;
		screenState = 30;
		hidden = false;
		if (screen == 90 || screen == 11)
			screenState = 31;
		new Thread()
		{
			public           int         screenId;
			{
				this.screenId =  screen;
			}
			public final     void        run()
			{
				try
				{
					if (screenId == 90)
					{
						Thread.sleep(1000L);
					}
					Thread.sleep(50L);
				}
				catch (Exception ex)
				{
				}
				changeState(screenId);
			}
		}.
				start();
	}

	/**
	 * Blocks input and starts a full-screen wipe toward screen; the game, ending and story get
	 * style 6 and every other screen style 3. The timer switches screens when it ends.
	 */
	public final void startTransition(int screen)
	{
		inputEnabled = false;
		if (screen != 90 && screen != 43 && screen != 60)
			transition.configure(0, 0, 176, 208, 8, screen, 3, 1);
		else
			transition.configure(0, 0, 176, 208, 8, screen, 6, 1);
	}

	/**
	 * If the platform has javax.microedition.media.Player, externalPlayer is created by
	 * reflection; any failure there is ignored and leaves it null. Callers that check
	 * externalPlayer fall back to soundPlayer.
	 */
	private static final void initSound()
	{
		try
		{
			Class.forName("javax.microedition.media.Player");
			externalPlayer = (SoundPlayer) Class.forName("h").newInstance();
		}
		catch (Exception ex)
		{
		}
		soundPlayer = new SoundPlayer("/Introduction.mid", "audio/midi");
		soundPlayer.setVolume(255);
	}

	/**
	 * Runs on the scheduleScreen thread. It loads the images the new screen needs, each only if
	 * still null and with load errors ignored, and resets that screen's state. It then sets
	 * screenState, re-aims the wipe at 0 to reveal the screen and paints at once; state 11 skips
	 * the wipe reset.
	 */
	public final void changeState(int newScreenState)
	{
		if (newScreenState == 90)
		{
			frameCounter = 0;
			menuItems = new String[] { "Restart", "Sound On", "Main Menu", "Exit" };

			if (!SoundPlayer.soundEnabled)
				menuItems[1] = "Sound Off";

			// When replaying after a loss, level is lowered so startLevel's increment returns to
			// the same level, while the score still restarts at 0.
			if (!lost)
				level = 0;
			else
			{
				level--;
				lost = false;
			}

			menuChoice = 0;
			score = 0;
			goalScore = 200;
			gameOverY = 0;
			spacing = 18;
			playerHole = 0;
			// Lane columns and turning rows shared by tickMoves, drawBoard and drawPipe.
			laneX = new int[] { 14, 58, 102, 146 };
			laneY = new int[] { 160, 140, 120, 100, 80, 60 };
			endingStage = 1;
			pauseMenuOpen = false;

			try
			{
				if (topBackground == null)
				{
					topBackground = Image.createImage("/TopBackground.i");
				}

				if (bottomBackground == null)
				{
					bottomBackground = Image.createImage("/BottomBackground.i");
				}

				if (pauseImage == null)
				{
					pauseImage = Image.createImage("/Pause.i");
				}

				if (gameOverBg == null)
				{
					gameOverBg = Image.createImage("/gameoverbg.i");
				}

				if (bottomLava == null)
				{
					bottomLava = Image.createImage("/BottomLava.i");
				}

				if (pipeImage == null)
				{
					pipeImage = Image.createImage("/Pipe.i");
				}

				if (frameImage == null)
				{
					frameImage = Image.createImage("/Frame.i");
				}

				if (topFont == null)
				{
					topFont = Image.createImage("/Topfont.i");
				}

				if (lavaFrames == null)
				{
					lavaFrames = new Image[8];

					byte[] paletteData = AssetLoader.loadBytes("/Lava.p");
					byte[] pixelData = AssetLoader.loadBytes("/Lava.d");
					byte[] turnPixelData = AssetLoader.loadBytes("/Lrlavaturn.d");

					lavaFrames[0] = Image.createImage("/LavaOut.i");
					lavaFrames[1] = AssetLoader.buildImage(18, 17, 5, pixelData, paletteData, 0, 0, 0, 0);
					lavaFrames[2] = AssetLoader.buildImage(18, 17, 5, pixelData, paletteData, 0, 1, 0, 0);
					lavaFrames[3] = AssetLoader.buildImage(18, 17, 5, pixelData, paletteData, 0, 3, 0, 0);

					//TURN IMAGES
					lavaFrames[4] = AssetLoader.buildImage(27, 18, 5, turnPixelData,
							paletteData, 0, 0, 0, 0);
					lavaFrames[5] = AssetLoader.buildImage(27, 18, 5, turnPixelData,
							paletteData, 0, 5, 0, 0);
					lavaFrames[6] = AssetLoader.buildImage(27, 18, 5, turnPixelData,
							paletteData, 0, 4, 0, 0);
					lavaFrames[7] = AssetLoader.buildImage(27, 18, 5, turnPixelData,
							paletteData, 0, 3, 0, 0);
				}

				Fighter.loadFrames();
				Pickup.loadFrames();
			}
			catch (Exception ex)
			{

			}
			// Each game gets a new sprite set: the player sprite first, then the obstacles at
			// random lane positions 0 to 39 pixels below the screen.
			spriteManager = new SpriteManager();
			player = new Fighter(5, 11, 176, 208, 10);
			spriteManager.add(player);

			obstacle = new Pickup[COIN_LIST_SIZE];
			for (int i = 0; i < COIN_LIST_SIZE; i++)
			{
				bonusX = laneX[Math.abs(random.nextInt()) % 4] + 5;
				bonusY = 208 + Math.abs(random.nextInt()) % 40;
				bonusKind = Math.abs(random.nextInt()) % 4;
				speed = 4 + (Math.abs(random.nextInt()) % 10);
				obstacle[i] = new Pickup(bonusX, bonusY, 176, 208, bonusKind, speed);
				spriteManager.add(obstacle[i]);
			}
			// The menu music stops when the game starts; the timer task plays the cue at frame 45.
			if (externalPlayer == null)
				soundPlayer.stop();
			else
				externalPlayer.stop();
			startLevel();
		}
		else if (newScreenState == 11)
		{
			inputEnabled = true;
			// State 11 is the first screen after the splash. It creates the random source, the
			// sound players, the user session from the gid and uid properties and the cover
			// images, then takes the display over from the splash.
			random = new Random();
			initSound();
			try
			{
				Thread.sleep(30L);
			}
			catch (Exception ex)
			{

			}

			String gameId = "";
			String userId = null;
			try
			{
				gameId = midlet.getAppProperty("gid");
				userId = midlet.getAppProperty("uid");
				playerData = new UserSession(gameId, userId);
			}
			catch (Exception ex)
			{
				// If reading the properties or building the session fails, the session is built
				// again with an empty user id.
				playerData = new UserSession(gameId, "");
			}

			try
			{
				Thread.sleep(30L);
			}
			catch (Exception ex)
			{

			}

			try
			{
				if (coverImage == null)
				{
					coverImage = Image.createImage("/Cover.i");
				}

				if (dpadImages == null)
				{
					dpadImages = new Image[4];

					byte[] paletteData = AssetLoader.loadBytes("/LRUD.p");
					byte[] pixelData = AssetLoader.loadBytes("/LRUD.d");

					dpadImages[0] = AssetLoader.buildImage(7, 7, 6, pixelData,
							paletteData, 0, 0, 0, 0);
					dpadImages[1] = AssetLoader.buildImage(7, 7, 6, pixelData,
							paletteData, 0, 2, 0, 0);
					dpadImages[2] = AssetLoader.buildImage(7, 7, 6, pixelData,
							paletteData, 0, 1, 0, 0);
					dpadImages[3] = AssetLoader.buildImage(7, 7, 6, pixelData,
							paletteData, 0, 3, 0, 0);

				}
			}
			catch (Exception e)
			{
				System.out.println("Image not found\n" + e);

			}
			try
			{
				Thread.sleep(30L);
			}
			catch (Exception ex)
			{

			}

			if (externalPlayer == null)
				soundPlayer.play(1);
			else
				externalPlayer.play(1);
			frameCounter = 0;

			midlet.display.setCurrent(this);
			midlet.splash.logo = null;
			midlet.splash = null;
		}
		else if (newScreenState == 12)
		{
			lost = false;
			pauseMenuOpen = false;
			curtainHeight = 0;
			storyStage = 1;
			// Music restarts only on later returns to the menu; the first visit comes from the
			// cover, where it is already playing and fontImage is still unloaded.
			if (fontImage != null)
			{
				if (externalPlayer == null)
					soundPlayer.play(1);
				else
					externalPlayer.play(1);
			}

			try
			{
				if (fontImage == null)
				{
					fontImage = Image.createImage("/Font.i");
				}

				if (coverImage == null)
				{
					coverImage = Image.createImage("/Cover.i");
				}
			}
			catch (Exception e)
			{
				System.out.println("Image not found\n" + e);
			}
			frameCounter = 0;

		}
		else if (newScreenState == 42 || newScreenState == 41 || newScreenState == 50)
		{
			// 42 and 41 also load their text; 50, the high-score screen, shares the background and
			// title images.
			if (newScreenState != 50 && newScreenState != 70)
				loadHelpText(newScreenState);
			helpScroll = 0;
			try
			{
				if (aboutBg == null)
				{
					aboutBg = Image.createImage("/Aboutbg.i");
				}
				if (titleImage == null)
				{
					titleImage = Image.createImage("/title.i");
				}
			}
			catch (Exception e)
			{

			}
			frameCounter = 0;
		}
		else if (newScreenState == 33)
		{
			// Starts the network request for the current requestType on a new worker thread.
			workerThread = new Thread(this);
			workerThread.start();
		}
		else if (newScreenState == 60)
		{
			storySpeaker = 1;
			try
			{
				if (story1 == null)
				{
					story1 = Image.createImage("/Story1.i");
				}

				if (story2 == null)
				{
					story2 = Image.createImage("/Story2.i");
				}

				if (story3 == null)
				{
					story3 = Image.createImage("/Story3.i");
				}

				if (face1 == null)
				{
					face1 = Image.createImage("/Face1.i");
				}

				if (face2 == null)
				{
					face2 = Image.createImage("/Face2.i");
				}
			}
			catch (Exception ex)
			{

			}

		}
		else if (newScreenState == 20)
		{
			if (externalPlayer == null)
				soundPlayer.stop();
			else
				externalPlayer.stop();
			try
			{
				if (companyLogo == null)
				{
					companyLogo = Image.createImage("/CompanyLogo.i");
				}

				if (companyLogo1 == null)
				{
					companyLogo1 = Image.createImage("/CompanyLogo1.i");
				}

				if (companyLogo2 == null)
				{
					companyLogo2 = Image.createImage("/CompanyLogo2.i");
				}
			}
			catch (Exception ex)
			{

			}
			frameCounter = 0;
		}
		else if (newScreenState == 43)
		{
			// The final score becomes the last score, and the ending scene and text depend on
			// beating goalScore, 200.
			playerData.scores[1] = score;
			soundPlayer.stop();
			storySpeaker = 1;
			endingScene = null;
			
			try
			{
				if(endingImage == null)
					endingImage = Image.createImage("/Ending.i");
			}
			catch(Exception ex)
			{
				
			}
			if (score <= goalScore)
			{
				soundPlayer.play(1);
				try
				{
					endingScene = Image.createImage("/Ending2.i");
				}
				catch(Exception ex)
				{
					
				}
				endingText = "Looks like I'm trapped in here...";
			}
			else
			{
				soundPlayer.play(1);
				try
				{
					endingScene = Image.createImage("/Ending1.i");
					if(shineImage == null)
						shineImage = Image.createImage("/shine.i");
				}
				catch(Exception ex)
				{
					
				}
				endingText = "Looks like I'm still in one piece. That was close!";
			}
		}
		// A wipe aimed at screen 0 reveals the new screen; when it ends the timer enables input
		// again.
		if (newScreenState != 11)
			transition.configure(0, 0, 176, 208, 8, 0, transition.style, 1);
		this.screenState = newScreenState;
		repaint();
		serviceRepaints();
		System.gc();
	}

	/**
	 * Draws one game frame. While playing it draws the bonus stage or the maze, then the pause
	 * curtain and overlays. After a loss the lava runs three more steps while the game-over panel
	 * slides down.
	 */
	public final void renderScreen()
	{
		if (!lost)
		{
			if (bonusStage)
			{
				backBuffer.setClip(0, 0, 176, 208);
				backBuffer.drawImage(topBackground, 0, 0, 20);
				backBuffer.drawImage(bottomBackground, 0, 65, 20);
				BitmapFont.drawText("Score : " + score, 3, 2, 2, 0);

				BitmapFont.drawText("Time : " + bonusTime, 173, 2, 2, 2);
				spriteManager.draw(backBuffer);

				backBuffer.drawImage(bottomLava, 0, 195, 20);
				BitmapFont.drawText("?", 3, 197, 3, 0);

				backBuffer.setClip(0, 0, 176, 208);

				if (frameCounter <= 25 && !overlayHidden)
				{
					if (frameCounter > 8)
					{
						backBuffer.drawImage(frameImage, 88, 85, 17);
						BitmapFont.drawText("Bonus Stage", 88, 94, 2, 1);
					}
					if (frameCounter > 12)
					{
						BitmapFont.drawText("Start !", 88, 106, 1, 1);
					}
				}

				if (levelCompleted && bravoTimer > 0)
					BitmapFont.drawText("Bravo!", 88, 104, 3, 1);

				if (bonusTime <= 3 && bonusTime > 0)
				{
					if(frameCounter % 5 == 0)
						BitmapFont.drawText("" + bonusTime, 88, 30, 3, 1);
				}
					
			}
			else
			{
				// The lower board is repainted only on request, because the lava is drawn a piece
				// at a time onto backBuffer; a full repaint erases it unless drawBoard replays
				// moves.
				if (redrawBoard)
				{
					//REDRAW BOARD
					backBuffer.setClip(0, 65, 176, 143);
					backBuffer.drawImage(bottomBackground, 0, 65, 20);
					backBuffer.drawImage(bottomLava, 0, 195, 20);
					BitmapFont.drawText("?", 3, 197, 3, 0);
				}

				if (boardChange)
				{
					for (int d = 0; d < holeConfig.length; d++) //REDRAW BOARD ONLY ONE TIME
					{
						for (int i = 0; i < holeConfig[d].length; i++)
						{
							if (holeConfig[d][i] == 1)
							{
								// Row d, column i maps to pipe slot d + 1 + 3i; for example row 2,
								// column 1 gives slot 6 at x 134, y laneY[2].
								slot = d + 1 + (i * 3);
								drawPipe(slot);
							}
						}
					}
					redrawBoard = false;
					boardChange = false;
				}
				

				if (frameCounter <= 25 && !overlayHidden)
				{
					if (frameCounter > 8)
					{
						backBuffer.drawImage(frameImage, 88, 85, 17);
						BitmapFont.drawText("Level " + level, 88, 94, 2, 1);
					}
					if (frameCounter > 12)
					{
						BitmapFont.drawText("Start !", 88, 106, 3, 1);
					}
				}

				// From frame 46 the source in the start lane animates by alternating two 26-pixel
				// frames under a clip.
				if (frameCounter > 45) //SHOW BASE IMAGE OF THE OBJECT
				{
					backBuffer.setClip(laneX[startLane] - 4, 186, 26, 12);
					backBuffer.drawImage(lavaFrames[0], frameCounter % 2 * -26 + laneX[startLane] - 4, 186, 20);
					backBuffer.setClip(0, 0, 176, 208);
				}

				// The lava starts after frame 66 minus the difficulty capped at 20: from frame 67
				// on level 1 and from frame 47 from level 21 on.
				if (!hidden && frameCounter > 66 - ((difficulty > 20) ? 20 : difficulty))
					tickMoves();

				if (levelCompleted && countDown > 39)
					BitmapFont.drawText("Bravo!", 88, 104, 3, 1);

				// The top strip with the score and sprites is redrawn every frame, clipped so the
				// lava built up below survives.
				backBuffer.setClip(0, 0, 176, 65);
				backBuffer.drawImage(topBackground, 0, 0, 20);
				BitmapFont.drawText("Score : " + score, 3, 2, 2, 0);
				spriteManager.draw(backBuffer);
				backBuffer.setClip(0, 0, 176, 208);
			}
			
			// A pause curtain covers the board, so on resuming the background is queued for
			// repaint before frame 32, the pipes too up to frame 45, and later drawBoard replays
			// the whole lava path.
			if (boardReveal && !bonusStage) // draw pipe to reveal the lava
			{
				if (frameCounter > 31)
				{
					if (frameCounter <= 45)
					{
						redrawBoard = true;
						boardChange = true;
					}
					else
						drawBoard();
				}
				else
					redrawBoard = true;
			}
			
			
			// Closing, each bar grows by 22 up to 110 (0, 22, ..., 110); opening, it shrinks, and
			// one step past 0 ends the pause and the board reveal.
			if (hidden)
			{
				if (overlayHidden && curtainHeight < 104)
				{
					curtainHeight += 22;
				}
				else if (!overlayHidden && curtainHeight > 0)
				{
					curtainHeight -= 22;
				} 
				else if (curtainHeight <= 0)
				{
					curtainHeight -= 22;
					if (curtainHeight < 0)
					{
						hidden = false;
						boardReveal = false;
					}
				}
				// CURTAIN EFFECT
				backBuffer.setColor(0, 0, 0);
				backBuffer.fillRect(0, 0, 176, curtainHeight);
				backBuffer.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
			}
			
			// The pause menu shows only the selected entry, between left and right arrows.
			if (overlayMode == 1)
			{
				backBuffer.drawImage(pauseImage, 88, 61, 17);
				backBuffer.drawImage(dpadImages[3], 48, 127, 20);
				backBuffer.drawImage(dpadImages[2], 128, 127, 24);
				for (int i = 0; i < menuItems.length; i++)
				{
					if (i == pauseMenuChoice)
					{
						BitmapFont.drawText(menuItems[i], 88, 127, 2, 1);
					}
				}
				BitmapFont.drawText("Select", 3, 198, 1, 0);
				BitmapFont.drawText("Cancel", 173, 198, 1, 2);
			}
			else if (overlayMode == 2)
			{
				BitmapFont.drawText("Pause", 88, 104, 2, 1);
				BitmapFont.drawText("Resume", 3, 198, 1, 0);
			}
		}
		else
		{
			// The lava keeps extending for the first three game-over frames, while gameOverY is
			// 0, 8 and 16.
			if ((!hidden) && frameCounter > 66 - ((difficulty > 20) ? 20 : difficulty) && gameOverY < 20)
				tickMoves();
			
			// gameOverBg slides down 8 pixels per frame over a yellow fill, 24 frames from y 0 to
			// 184, with input blocked.
			if (gameOverY <= 188)
			{
				backBuffer.drawImage(gameOverBg, 88, gameOverY, 17);
				backBuffer.setColor(255, 248, 16);
				backBuffer.fillRect(0, 0, 176, gameOverY);
				gameOverY += 8;
				inputEnabled = false;
			}
			else
			{
				// Then on every 6th frame a banner strip from fontImage is drawn, with topFont
				// layered on for the second and third draws; after that the strip is filled with
				// yellow.
				if (frameCounter % 6 == 0)
				{
					if (flashCounter < 4)
					{
						backBuffer.setClip(0, 83, 176, 19);
						backBuffer.drawImage(fontImage, 88, -69, 17);

						if (flashCounter == 2)
						{
							backBuffer.drawImage(topFont, 88, 83, 17);
						}
						else if (flashCounter == 3)
						{
							backBuffer.drawImage(topFont, 88, 83, 17);
							backBuffer.drawImage(topFont, 85, 85, 17);
						}
						flashCounter++;
					}
					else
					{
						backBuffer.setColor(255, 248, 16);
						backBuffer.fillRect(0, 83, 176, 19);
					}
				}
			}
		}
	}

	/**
	 * The cover (11) blinks "Press Any Key" 5 ticks on and 5 off; the menu (12) shows one 19-pixel
	 * strip of fontImage for the current choice, clipped at y 175.
	 */
	public final void drawCover()
	{
		backBuffer.drawImage(coverImage, 88, 0, 17);
		if (screenState == 11)
		{
			if (frameCounter % 10 < 5)
				BitmapFont.drawText("Press Any Key", 88, 178, 1, 1);
		}
		else
		{
			// Strip n is drawn at 175 - 19n. Choices 0, 1, 3 and 4 use their own index, sound uses
			// 2 when on and 7 when off, and exit (5) uses 6; sound off gives menuY 175 - 133 = 42.
			backBuffer.setClip(0, 175, 176, 19);

			// the sound entry shows its on or off strip
			if (menuChoice == 2)
				menuY = 175 - (SoundPlayer.soundEnabled ? menuChoice * 19 : (5 + menuChoice) * 19);
			else if (menuChoice == 5)
				menuY = 175 - ((menuChoice + 1) * 19);
			else
				menuY = 175 - (menuChoice * 19);

			backBuffer.drawImage(fontImage, 88, menuY, 17);
			backBuffer.setClip(0, 0, 176, 208);
			if (frameCounter % 10 < 5)
			{
				backBuffer.drawImage(dpadImages[3], 28, 180, 24);
				backBuffer.drawImage(dpadImages[2], 147, 180, 20);
			}

		}
	}

	/**
	 * Shows the stored best and last scores, the last one blinking. With pauseMenuOpen, set after
	 * a game over, a three-entry box offers the main menu, replaying the level or a new game.
	 */
	public final void drawHighScores()
	{
		backBuffer.drawImage(aboutBg, 88, 0, 17);
		backBuffer.drawImage(titleImage, 88, 10, 17);

		//DRAW SCORE
		BitmapFont.drawText("High Score", 88, 60, 3, 1);
		BitmapFont.drawText("Highest Score", 88, 94, 2, 1);
		BitmapFont.drawText("" + playerData.scores[0], 88, 109, 2, 1);
		BitmapFont.drawText("Last Score", 88, 129, 3, 1);
		if (frameCounter % 10 < 5)
			BitmapFont.drawText("" + playerData.scores[1], 88, 149, 3, 1);

		if (pauseMenuOpen)
		{
			backBuffer.setColor(255, 248, 16);
			backBuffer.fillRect(28, 58, 120, 64);
			backBuffer.setColor(0, 0, 0);
			backBuffer.fillRect(30, 60, 116, 60);
			BitmapFont.drawText("Back to main", 88, 65, pauseSelection == 0 ? 3 : 2, 1);
			BitmapFont.drawText("Resume level", 88, 85, pauseSelection == 1 ? 3 : 2, 1);
			BitmapFont.drawText("Restart game", 88, 105, pauseSelection == 2 ? 3 : 2, 1);
			BitmapFont.drawText("Select", 3, 197, 1, 0);
		}
		else
		{
			BitmapFont.drawText("Back", 173, 197, 1, 2);
		}
	}

	public final void drawHelp()
	{
		backBuffer.drawImage(aboutBg, 88, 0, 17);
		backBuffer.drawImage(titleImage, 88, 10, 17);

		if (screenState == 42)
			BitmapFont.drawText("About", 88, 60, 3, 1);
		else
			BitmapFont.drawText("Help", 88, 60, 3, 1);

		int end = 9 - helpScroll / 12;
		if (end > helpLines.length)
			end = helpLines.length;

		for (int i = (-helpScroll / 12); i < end; i++)
		{
			// A line that follows an empty line is a heading: drawn 5 pixels further left, 1 pixel
			// higher and in the other style.
			if (i == 0 || !helpLines[i - 1].equals(""))
				BitmapFont.drawText(helpLines[i], 17, 75 + 12 * i + helpScroll, screenState != 42 ? 2 : 3, 0);
			else
				BitmapFont.drawText(helpLines[i], 12, 75 + 12 * i + helpScroll - 1, screenState != 42 ? 3 : 2, 0);
		}
		if (screenState == 41)
		{
			if (helpScroll < 0)
			{
				backBuffer.drawImage(dpadImages[0], 84, 198, 20);
			}
			// The down arrow shows while lines remain past the last visible one.
			if (8 - helpScroll / 12 < helpLines.length - 1)
			{
				backBuffer.drawImage(dpadImages[1], 92, 198, 20);
			}
		}
		BitmapFont.drawText("Back", 173, 197, 1, 2);
	}

	/**
	 * Three story pages between black letterbox bands; pages 2 and 3 show one of two lines chosen
	 * by storySpeaker. A closing curtain of 26-pixel steps (0, 26, 52, 78, 104) turns the page
	 * when it reaches exactly 104, then opens again.
	 */
	public final void drawStory()
	{

		backBuffer.setColor(0, 0, 0);
		backBuffer.fillRect(0, 0, 176, 45);
		backBuffer.fillRect(0, 111, 176, 97);

		if (storyStage == 1)
		{
			storyText = "All arrangements have been made. It's about time, I was getting restless.";
			backBuffer.drawImage(story1, 88, 45, 17);
			backBuffer.drawImage(face1, 10, 121, 20);
			drawStoryText(storyText);
			BitmapFont.drawText("Skip", 3, 197, 1, 0);
			BitmapFont.drawText("Next", 173, 197, 1, 2);
		}
		else if (storyStage == 2)
		{
			if (storySpeaker == 1)
			{
				storyText = "if the coordinates are correct, this should be the place.";
				backBuffer.drawImage(dpadImages[1], 86, 197 - frameCounter % 4 / 2, 36);
			}
			else
				storyText = "This is gonna be a climb, but it's worth it!";

			backBuffer.drawImage(story2, 88, 45, 17);
			backBuffer.drawImage(face2, 10, 121, 20);
			drawStoryText(storyText);
			BitmapFont.drawText("Skip", 3, 197, 1, 0);
			BitmapFont.drawText("Next", 173, 197, 1, 2);
		}
		else
		{
			if (storySpeaker == 1)
			{
				if (story1 != null)
					backBuffer.drawImage(story3, 88, 45, 17);
				storyText = "What's this? A shield of some sort?";
				backBuffer.drawImage(dpadImages[1], 86, 197 - frameCounter % 4 / 2, 36);
			}
			else
			{
				if (story1 != null)
					backBuffer.drawImage(story3, 88 + frameCounter % 2 * -1, 45 - frameCounter %
							4 / 2 * -1, 17);
				storyText = "The ground's shaking! What the...";
			}
			backBuffer.drawImage(face2, 10, 121, 20);
			drawStoryText(storyText);
			BitmapFont.drawText("Start", 173, 197, 1, 2);

		}
		if (storyCurtainActive)
		{
			if (curtainClosing && storyCurtainHeight < 104)
			{
				storyCurtainHeight += 26;
			}
			else if (curtainClosing && storyCurtainHeight == 104)
			{
				curtainClosing = false;
				storyStage++;
				storySpeaker = 1;
			}
			else if (!curtainClosing && storyCurtainHeight > 0)
			{
				storyCurtainHeight -= 26;
				if (storyCurtainHeight <= 0)
				{
					storyCurtainActive = false;
					storyCurtainHeight = 0;
				}
			}
			// CURTAIN EFFECT
			backBuffer.setColor(0, 0, 0);
			backBuffer.fillRect(0, 0, 176, storyCurtainHeight);
			backBuffer.fillRect(0, 208 - storyCurtainHeight, 176, storyCurtainHeight);
		}
	}

	/**
	 * Draws the loading screen (31) with animated dots, or the network status screen (33) with its
	 * title, optional detail and wrapped message.
	 */
	public final void drawLoading()
	{
		backBuffer.setColor(0, 0, 0);
		backBuffer.fillRect(0, 0, 176, 208);

		if (screenState == 31)
		{
			String text = "Please wait ...";
			BitmapFont.drawText("Loading", 88, 99, 2, 1);
			// The dots grow from none to three, each stage lasting 3 ticks; x comes from the full
			// text's width so the text does not shift.
			BitmapFont.drawText(text.substring(0, text.length() - 3 + frameCounter % 12 / 3), 88 - BitmapFont.textWidth(text, 1) / 2, 114, 1, 0);
		}

		if (screenState == 33)
		{
			// On the network screen the title sits 30 pixels above the loading layout; phone
			// requests drop the detail line and start the message 12 pixels higher instead.
			BitmapFont.drawText(statusTitle, 87, 104 - (screenState == 31 ? 0 : 30), screenState == 31 ? 2 : 1, 1);
			if (requestType != 1)
				BitmapFont.drawText(statusDetail, 87, 92, 1, 1);
			try
			{
				int textLength = statusMessage.length(), start = 0, cursor, yPosition = 0, lineAdvance = BitmapFont.smallCharH + 3;
				while (start < textLength)
				{
					// Wraps at 30 characters on the last space. A run without spaces, such as an
					// e-mail address, breaks after its '@' instead, and one with neither after 30
					// characters.
					if (start + 30 < textLength)
					{
						cursor = statusMessage.lastIndexOf(' ', start + 30);
						if (cursor < start)
						{
							cursor = statusMessage.lastIndexOf('@', start + 30);
							if (cursor < start)
								cursor = start + 29;
							BitmapFont.drawText(statusMessage.substring(start, cursor + 1), 87, 110 + yPosition - (requestType == 1 ? 12 : 0), 1, 1);
						}
						else
							BitmapFont.drawText(statusMessage.substring(start, cursor), 87, 110 + yPosition - (requestType == 1 ? 12 : 0), 1, 1);
						start = cursor + 1;
						yPosition += lineAdvance;
					}
					else
					{
						BitmapFont.drawText(statusMessage.substring(start), 87, 110 + yPosition - (requestType == 1 ? 12 : 0), 1, 1);
						start = textLength;
					}
				}
			}
			catch (Exception ex)
			{

			}
			BitmapFont.drawText("Cancel", 173, 197, 1, 2);
		}
	}

	/**
	 * Shown while exiting; the timer closes the MIDlet after about 31 ticks.
	 */
	public final void drawCompanyLogo()
	{
		backBuffer.setColor(255, 255, 255);
		backBuffer.fillRect(0, 0, 176, 208);
		backBuffer.drawImage(companyLogo, 88, 104, 3);
	}
	
	/**
	 * Two ending pages. The first shows the scene chosen in changeState, and on a win a shine that
	 * moves through three positions over 11 ticks and hides for the last three. Any later page
	 * leads to the high-score screen, and the curtain turns pages as in drawStory.
	 */
	public final void drawEnding()
	{
		if(endingStage == 1 ||  endingStage == 2)
		{
			backBuffer.setColor(0, 0, 0);
			backBuffer.fillRect(0, 0, 176, 45);
			backBuffer.fillRect(0, 111, 176, 97);
			BitmapFont.drawText("Next", 173, 197, 1, 2);
			if(endingStage == 1)
			{
				backBuffer.drawImage(endingScene, 88, 45, 17);
				backBuffer.drawImage(face2, 10, 121, 20);
				if(score > goalScore)
				{
					if (frameCounter % 11 < 2)
						backBuffer.drawImage(shineImage, 14, 60, 17);
					else if(frameCounter % 11 < 4)
						backBuffer.drawImage(shineImage, 15, 54, 17);
					else if(frameCounter % 11 < 8)
						backBuffer.drawImage(shineImage, 19, 51, 17);
				}
				drawStoryText(endingText);
			}
			else
			{
				if (storySpeaker == 1)
					storyText = "I can't wait for the next adventure! Rock on!";
				backBuffer.drawImage(endingImage, 88, 45, 17);
				backBuffer.drawImage(face2, 10, 121, 20);
				drawStoryText(storyText);
			}
		}
		else
		{
			scheduleScreen(50);
		}
		
		if(endingCurtainActive && endingStage < 3)
		{
			if (curtainClosing && storyCurtainHeight < 104)
			{
				storyCurtainHeight += 26;
			} 
			else if (curtainClosing && storyCurtainHeight == 104)
			{
				curtainClosing = false;
				endingStage++;
				storySpeaker = 1;
			}
			else if (!curtainClosing && storyCurtainHeight > 0)
			{
				storyCurtainHeight -= 26;
				if (storyCurtainHeight <= 0)
				{
					endingCurtainActive = false;
					storyCurtainHeight = 0;
				}
			}
			// CURTAIN EFFECT 
			backBuffer.setColor(0, 0, 0);
			backBuffer.fillRect(0, 0, 176, storyCurtainHeight);
			backBuffer.fillRect(0, 208 - storyCurtainHeight, 176, storyCurtainHeight);
		}
	}

	/**
	 * Wraps text at 20 characters on the last space within the limit, one line every
	 * BitmapFont.smallCharH + 3 pixels, at x 60 beside the speaker's face.
	 */
	public final void drawStoryText(String text)
	{
		int textLength = text.length(), start = 0, cursor, yPosition = 0, lineAdvance = BitmapFont.smallCharH + 3;
		while (start < textLength)
		{
			if (start + 20 < textLength)
			{
				cursor = text.lastIndexOf(' ', start + 20);
				if (cursor < start)
				{
					cursor = text.lastIndexOf('@', start + 20);
					BitmapFont.drawText(text.substring(start, cursor + 1), 25 + 35, 121 + yPosition, 1,
							0);
				}
				else BitmapFont.drawText(text.substring(start, cursor), 25 + 35, 121 + yPosition, 1, 0);
				start = cursor + 1;
				yPosition += lineAdvance;
			}
			else
			{
				BitmapFont.drawText(text.substring(start), 25 + 35, 121 + yPosition, 1, 0);
				start = textLength;
			}
		}
	}

	// draw random pipe which one will be closed
	public final void drawPipe(int slot)
	{
		// Slots 1-3 hold the lowest pipe of gaps 0-2, slots 4-6 the next height, and 7 and 9 the
		// highest of gaps 0 and 2; slot 8 never occurs because the middle gap has two heights.
		// Each pipe is centred between two lanes at x 44, 89 or 134.
		int xCord = 0, yCord = 0;

		switch (slot)
		{
		case 1:
			xCord = 44;
			yCord = laneY[0];
			break;

		case 2:
			xCord = 89;
			yCord = laneY[1];
			break;

		case 3:
			xCord = 134;
			yCord = laneY[0];
			break;

		case 4:
			xCord = 44;
			yCord = laneY[2];
			break;

		case 5:
			xCord = 89;
			yCord = laneY[3];
			break;

		case 6:
			xCord = 134;
			yCord = laneY[2];
			break;

		case 7:
			xCord = 44;
			yCord = laneY[4];
			break;

		case 9:
			xCord = 134;
			yCord = laneY[4];
			break;

		default:
			break;
		}
		backBuffer.drawImage(pipeImage, xCord, yCord, 17);
	}

	// draw lava
	public final void drawLava(int x, int y, int dir)
	{
		// The clip keeps segments above y 189, off the bottom strip drawn at y 195.
		backBuffer.setClip(0, 0, 176, 189);
		backBuffer.drawImage(lavaFrames[dir], x, y, 20);
	}

	/**
	 * Draws a turn piece and returns the lava's lane afterwards. Rightward, the first piece sits
	 * at the lane column and the second, after moving to lane + 1, 9 pixels above the row;
	 * leftward, the first piece is 9 pixels left of the column and the second in lane - 1. Callers
	 * keep the result within 0..3.
	 */
	public final int drawLavaStep(int y, boolean moveForward, int lane, boolean next)
	{ // SHOW THE DIFFERENT BASE OF LEFT AND RIGHT

		if (moveForward)
		{
			if (!next)
				backBuffer.drawImage(lavaFrames[4], laneX[lane], y, 20);
			else
			{
				lane++;
				backBuffer.drawImage(lavaFrames[5], laneX[lane], y - 9, 20);
			}
			return lane;
		}
		if (!next)
			backBuffer.drawImage(lavaFrames[6], laneX[lane] - 9, y, 20);
		else
		{
			lane--;
			backBuffer.drawImage(lavaFrames[7], laneX[lane], y - 9, 20);
		}
		return lane;
	}

	/**
	 * Repaints the whole lower board and replays moves from the start lane, reproducing what
	 * tickMoves drew piece by piece; its x, y and lane arithmetic must match tickMoves for every
	 * code.
	 */
	public final void drawBoard()
	{
		backBuffer.setClip(0, 65, 176, 143);
		backBuffer.drawImage(bottomBackground, 0, 65, 20);
		backBuffer.drawImage(bottomLava, 0, 195, 20);
		BitmapFont.drawText("?", 3, 197, 3, 0);
		for (int d = 0; d < holeConfig.length; d++)
		{
			for (int i = 0; i < holeConfig[d].length; i++)
			{
				if (holeConfig[d][i] == 1)
				{
					slot = d + 1 + (i * 3);
					drawPipe(slot);
				}
			}
		}
		int length = moves.length();
		backBuffer.setClip(laneX[GameCanvas.startLane] - 4, 184, 26, 12);
		backBuffer.drawImage(lavaFrames[0], frameCounter % 2 * -26 + laneX[GameCanvas.startLane] - 4, 184, 20);
		backBuffer.setClip(0, 0, 176, 208);
		int lavaX = laneX[GameCanvas.startLane];
		int lavaY = 190;
		int pathLane = GameCanvas.startLane;

		// replay the recorded path
		for (int d = 0; d < length; d++)
		{
			// Row letters only set y to that row, and the digit after them draws the piece. For
			// example "a4a2a2a2a5" from lane 0 redraws the turn at x 14, straights at 34, 42 and
			// 50, and the step into lane 1 ending at x 58, y 146.
			switch (moves.charAt(d))
			{
			case '1':
				drawLava(lavaX, lavaY, 1);
				lavaY -= 8;
				break;

			case '2':
				drawLava(lavaX, lavaY, 2);
				lavaX += 8;
				break;

			case '3':
				drawLava(lavaX, lavaY, 3);
				lavaX -= 8;
				break;

			case '4':
				drawLavaStep(lavaY, true, pathLane, false);
				lavaX += 20;
				break;

			case '5':
				drawLavaStep(lavaY, true, pathLane, true);
				pathLane++;
				lavaX = laneX[pathLane];
				lavaY -= 14;
				break;

			case '6':
				drawLavaStep(lavaY, false, pathLane, false);
				lavaX -= 16;
				break;

			case '7':
				drawLavaStep(lavaY, false, pathLane, true);
				pathLane--;
				lavaX = laneX[pathLane];
				lavaY -= 14;
				break;

			case 'a':
				lavaY = laneY[0];
				break;

			case 'b':
				lavaY = laneY[1];
				break;

			case 'c':
				lavaY = laneY[2];
				break;

			case 'd':
				lavaY = laneY[3];
				break;

			case 'e':
				lavaY = laneY[4];
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Any key leaves the cover. In the menu, fire, 5 or -6 acts on menuChoice, and up/left or
	 * down/right cycle it through 0..5 with wraparound. Choice 2 toggles sound in place, and 5
	 * exits through the logo screen without a wipe.
	 */
	public final void onMenuKey(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (screenState == 11)
		{
			startTransition(12);
		}
		else if (action == Canvas.FIRE || keyCode == '5' || keyCode == -6)
		{
			if (menuChoice == 0)
			{
				startTransition(60);
			}
			else if (menuChoice == 1)
			{
				startTransition(50);//show high score
			}
			else if (menuChoice == 2)
			{
				if (SoundPlayer.soundEnabled)
				{
					if (externalPlayer == null)
						soundPlayer.stop();
					else
						externalPlayer.stop();
					SoundPlayer.soundEnabled = false;
				}
				else
				{
					SoundPlayer.soundEnabled = true;
					if (externalPlayer == null)
						soundPlayer.play(1);
					else
						externalPlayer.play(1);
				}
			}
			else if (menuChoice == 3)
			{
				startTransition(42);
			}
			else if (menuChoice == 4)
			{
				startTransition(41);
			}
			else
			{
				scheduleScreen(20);
			}

		}

		else if (action == Canvas.UP || keyCode == '2' || action == Canvas.LEFT || keyCode == '4')
		{
			menuChoice--;
			if (menuChoice < 0)
				menuChoice = 5;
			repaint();
		}
		else if (action == Canvas.DOWN || keyCode == '8' || action == Canvas.RIGHT || keyCode == '6')
		{
			menuChoice++;
			if (menuChoice > 5)
				menuChoice = 0;
			repaint();
		}
	}

	/**
	 * Handles the high-score screen. After a normal visit -7 returns to the menu; after a game
	 * over it opens the three-entry box, where fire picks 0 menu, 1 replay the level (lost stays
	 * true) or 2 a new game (lost cleared, so play restarts at level 1).
	 */
	public final void onPauseKey(int keyCode)
	{
		if (keyCode == -7 && !pauseMenuOpen)
		{
			if (!lost)
				startTransition(12);
			else pauseMenuOpen = true;
		}
		else if (pauseMenuOpen)
		{
			int action = getGameAction(keyCode);

			if (action == Canvas.UP || keyCode == '2')
			{
				pauseSelection--;
				if (pauseSelection < 0)
					pauseSelection = 2;
			}
			else if (action == Canvas.DOWN || keyCode == '8')
			{
				pauseSelection++;
				if (pauseSelection > 2)
					pauseSelection = 0;
			}
			else if (action == Canvas.FIRE || keyCode == '5' || keyCode == -6)
			{
				if (pauseSelection == 0)
					startTransition(12);
				else if (pauseSelection == 1)
					startTransition(90);
				else
				{
					lost = false;
					startTransition(90);
				}
			}
		}
	}

	/**
	 * Ending: -7 closes the curtain to turn the page. Story: -7 turns the page or, on page 3,
	 * starts the game, -6 skips to the game from pages 1 and 2, and DOWN reveals the second line.
	 * Help and about: -7 goes back, and up or down scroll by 96 pixels, eight lines.
	 */
	public final void onStoryKey(int keyCode)
	{
		if (screenState == 43)
		{
			if (keyCode == -7)
			{
				curtainClosing = true;
				endingCurtainActive = true;
			}
		}
		else if (screenState == 60)
		{
			if (keyCode == -7)
			{
				if (storyStage < 3 && storyStage >= 1)
				{
					curtainClosing = true;
					storyCurtainActive = true;
				}
				else if (storyStage == 3)
					startTransition(90);
			}
			else if (keyCode == -6)
			{
				if (storyStage < 3 && storyStage >= 1)
					startTransition(90);
			}
			else
			{

				int action = getGameAction(keyCode);
				if (storySpeaker < 2)
				{
					if (action == Canvas.DOWN || keyCode == '8')
					{
						storySpeaker++;
					}
				}
			}
		}
		else
		{
			if (keyCode == -7 && (screenState == 42 || screenState == 41))
			{
				startTransition(12);
				return;
			}
			int action = getGameAction(keyCode);
			if (action == Canvas.DOWN || keyCode == '8')
			{
				// DOWN scrolls only while lines remain below the visible nine; the 29 help lines
				// allow three pages down (9, 17 and 25 are below 29, 33 is not).
				if (9 - helpScroll / 12 < helpLines.length)
					helpScroll -= 96;
			}
			else if (action == Canvas.UP || keyCode == '2')
			{
				if (helpScroll < 0)
					helpScroll += 96;
			}
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Playing (overlay 0): -6 opens the pause menu and closes the curtain, and moves and selection
	 * are accepted after frame 31, or after 26 in a bonus stage. Pause menu (1): fire acts on the
	 * entry and -7 resumes. Pause prompt (2): -6 resumes and -7 exits.
	 */
	public final void onGameKey(int keyCode)
	{
		if (overlayMode == 0)
		{
			if (keyCode == -6 && !lost)
			{
				curtainHeight = 0;
				overlayHidden = true;
				overlayMode = 1;
				hidden = true;
				pauseMenuChoice = 0;

				repaint();
				serviceRepaints();

			}
			else if ((!lost && (overlayMode == 0) && frameCounter > 31) || (overlayMode == 0 && bonusStage && frameCounter > 26))
			{
				int action = getGameAction(keyCode);
				if (inputEnabled)
				{
					if (action != Canvas.LEFT && keyCode != '4')
					{
						if (action != Canvas.RIGHT && keyCode != '6')
						{
							if (action == Canvas.FIRE || keyCode == '5')
							{
								if (!bonusStage)
								{
									// Fire toggles the selected exit: a second press lowers the
									// sprite again, and no new selection is made while the sprite
									// is still moving.
									if (selectedHole != -1)
									{
										player.y = 11;
										player.frame = 0;
										selectedHole = -1;
									}
									else if (!movingRight && !movingLeft)
									{
										// Holes are 45 pixels apart, so selecting hole 2 puts the
										// sprite at x 90.
										player.x = playerHole * 45;
										player.frame = 9;
										selectedHole = playerHole;
									}
								}
							}
						}
						else
						{
							// playerHole stays within 0..3, and any move clears the selection.
							if (playerHole >= 0 && playerHole < 3)
							{
								player.frame = 5;
								player.setVelocity(8, 0);
								movingRight = true;
								movingLeft = false;
								player.engaged = true;
								playerHole++;
								selectedHole = -1;
							}
						}
					}
					else
					{
						if (playerHole > 0 && playerHole <= 3)
						{
							player.frame = 1;
							player.setVelocity(-8, 0);
							movingLeft = true;
							movingRight = false;
							player.engaged = true;
							playerHole--;
							selectedHole = -1;
						}
					}
				}
			}
		}
		else if (overlayMode == 1)
		{
			int action = getGameAction(keyCode);

			// Restart re-enters state 90 with lost false, so play restarts at level 1 with score
			// 0.
			if (action == Canvas.FIRE || keyCode == '5' || keyCode == -6)
			{
				if (pauseMenuChoice == 0)
				{
					startTransition(90);
					pauseMenuChoice = 0;
				}
				else if (pauseMenuChoice == 1)
				{
					// Toggles sound and relabels entry 1 to match.
					if (SoundPlayer.soundEnabled)
					{
						soundPlayer.stop();
						SoundPlayer.soundEnabled = false;
						menuItems[pauseMenuChoice] = "Sound Off";
					}
					else
					{
						SoundPlayer.soundEnabled = true;
						soundPlayer.play(1);
						menuItems[pauseMenuChoice] = "Sound On";
					}
				}
				else if (pauseMenuChoice == 2)
				{
					startTransition(12);
				}
				else
				{
					scheduleScreen(20);
				}
			}
			else if (action == Canvas.UP || keyCode == '2' || action == Canvas.LEFT || keyCode == '4')
			{
				pauseMenuChoice--;

				if (pauseMenuChoice < 0)
					pauseMenuChoice = (byte) (menuItems.length - 1);
				repaint();
			}
			else if (action == Canvas.DOWN || keyCode == '8' || action == Canvas.RIGHT || keyCode == '6')
			{
				pauseMenuChoice++;
				if (pauseMenuChoice > menuItems.length - 1)
					pauseMenuChoice = 0;
				repaint();
			}
			else if (keyCode == -7)
			{
				// Resuming clears overlayHidden so renderScreen opens the curtain, and boardReveal
				// has it restore the board.
				overlayHidden = false;
				overlayMode = 0;
				pauseMenuChoice = 0;
				boardReveal = true;
			}

		}
		else if (overlayMode == 2)
		{
			if (keyCode == -6)
			{
				overlayHidden = false;
				overlayMode = 0;
				boardReveal = true;
				// A finished or lost level stays without input after the prompt is dismissed.
				if (levelCompleted || lost)
					inputEnabled = false;
			}
			else if (keyCode == -7)
			{
				scheduleScreen(20);
			}
		}
	}

	public final void onKeyReleased(int keyCode)
	{
		getGameAction(keyCode);
	}

	//EVENT HANDLING FOR THE HTTP REQUEST
	public final void run()
	{
		// Worker for state 33. It builds a form body for requestType and posts it to the url
		// property, or url2 for invites, then reads a reply of the form status|message. Status 0
		// means failure and clears the stored phone and password; a successful password check
		// stores the message as the user id and chains a score submission. After a pause that
		// depends on the outcome it returns to the menu or the high-score screen.
		statusTitle = "Connecting...";
		statusDetail = "";
		statusMessage = "";
		repaint();
		requestFailed = false;
		// Compared with workerThread after each blocking step; once they differ the thread returns
		// without touching the screen state.
		Thread currentThread = Thread.currentThread();
		String connectionUrl = "";
		StringBuffer requestParams = new StringBuffer();
		try
		{
			if (requestType == 4)
				connectionUrl = midlet.getAppProperty("url2");
			else
				connectionUrl = midlet.getAppProperty("url");

			if (requestType == 1) // request a password for the phone number
				requestParams.append("pn=").append(playerData.phone);
			else if (requestType == 2) // Password validate
				requestParams.append("pn=").append(playerData.phone).append("&pw=").append(playerData.password).append("&gid=").append(
						midlet.getAppProperty("gid"));
			else if (requestType == 4) // INVITE A FRIEND... HP NUMBER &
										// MESSAGE
				requestParams.append("m=Event&c=FInvite&gid=").append(midlet.getAppProperty("gid")).append("&uid=").append(
						playerData.uid).append("&fhp=").append(midlet.inviteName).append("&msg=").append(midlet.inviteEmail);
			else
				// SUBMIT SCORE
				requestParams.append("pm=").append(System.getProperty("microedition.platform")).append("&uid=").append(
						playerData.uid).append("&gid=").append(midlet.getAppProperty("gid")).append("&vc=").append(playerData.versionCode).append("&sc=").
						append(playerData.scores[1]).append("&f=").append(uploadFlag);
		}
		catch (Exception e1)
		{
			// A failure while reading properties shows the email property as the message and skips
			// the connection.
			statusTitle = "Authentication Failed";
			try
			{
				statusMessage = midlet.getAppProperty("email");
			}
			catch (Exception e3)
			{
			}
			repaint();
			requestFailed = true;
		}
		if (!requestFailed)
		{
			HttpConnection conn = null;
			OutputStream out = null;
			InputStream in = null;

			try
			{
				conn = (HttpConnection)Connector.open(connectionUrl);
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Language", "en-US");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				if (currentThread != workerThread)
					return;
				try
				{
					out = conn.openOutputStream();
					if (currentThread != workerThread)
						return;
					if (requestParams != null)
						out.write(requestParams.toString().getBytes());
				}
				catch (IOException e)
				{
					throw new IOException("Connection error.");
				}
				finally
				{
					try
					{
						if (out != null)
							out.close();
					}
					catch (IOException e)
					{
					}
					out = null;
				}
				if (currentThread != workerThread)
					return;

				// Only HTTP 200 is read; any other code, or any exception, shows "Connection
				// error.".
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpConnection.HTTP_OK)
				{
					statusTitle = "Retrieving data...";
					repaint();
					in = conn.openInputStream();
					if (currentThread != workerThread)
						return;
					if (in != null)
					{
						try
						{
							StringBuffer buffer = new StringBuffer();
							int ch;
							while ((ch = in.read()) != -1)
								buffer.append((char)ch);
							if (requestType == 3)
								uploadFlag = 0;
							String statusText = buffer.toString();
							try
							{
								// Without a '|' the whole reply is parsed as the status; with one,
								// "12|some text" gives status 12 and message "some text".
								int position = statusText.indexOf('|');

								if (position != -1)
								{
									statusText = buffer.toString().substring(0, position);
									statusMessage = buffer.toString().substring(position + 1);
								}
							}
							catch (Exception ex)
							{
								System.out.println("Data passing error!!!");
							}

							// A status that is not a number throws here and lands in the "Failed
							// to retrive data." handler.
							int i = Integer.parseInt(statusText);
							if (i == 0)
							{
								playerData.phone = "";
								playerData.password = "";
								if (requestType == 1)
									statusTitle = "Invalid phone number";
								else
									statusTitle = "Authentication Failed";
								try
								{
									statusMessage = midlet.getAppProperty("email");
								}
								catch (Exception e3)
								{
								}
								requestFailed = true;
							}
							else if (i > 100)
							{
								// Any status above 100 shows the ranking as "over 100" whatever
								// the request type, and skips the per-type texts.
								statusTitle = "Your Ranking:";
								statusDetail = "over " + 100;
							}
							else if (requestType == 1)
							{
								statusTitle = "Successfully send";
								statusMessage = "You will receive a password via SMS shortly.  Once you  get your password, try uploading your score again.";
							}
							else if (requestType == 2)
							{
								statusTitle = "Successfully verified";
								statusDetail = "Please wait...";
								playerData.uid = statusMessage;
							}
							else if (requestType == 3)
							{
								statusTitle = "Your Ranking:";
								statusDetail = statusText;
							}
							else if (requestType == 4)
							{
								statusTitle = "Successfully invite";
								statusMessage = "You have successfully invite your friend, your will receive a invite message.";
							}
							// The stored last score is saved again, with the flag 1 only after a
							// score submission with a non-zero status.
							playerData.save((playerData.scores[1]), (requestType == 3 && i != 0) ? 1 : 0, playerData.uid, playerData.phone, playerData.password);
						}
						catch (Exception e1)
						{
							statusTitle = "Failed to retrive data.";
							try
							{
								statusMessage = midlet.getAppProperty("email");
							}
							catch (Exception e3)
							{
							}
							requestFailed = true;
						}
						repaint();
					}
					else
					{
						statusTitle = "Connection error.";
						try
						{
							statusMessage = midlet.getAppProperty("email");
						}
						catch (Exception e3)
						{
						}
						requestFailed = true;
					}
				}
				else
				{
					statusTitle = "Connection error.";
					try
					{
						statusMessage = midlet.getAppProperty("email");
					}
					catch (Exception e3)
					{
					}
					requestFailed = true;
				}
			}
			catch (Exception e)
			{
				statusTitle = "Connection error.";
				try
				{
					statusMessage = midlet.getAppProperty("email");
				}
				catch (Exception e3)
				{
				}
				requestFailed = true;
			}
			finally
			{
				try
				{
					if (conn != null)
						conn.close();
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
				catch (Exception ex2)
				{

				}
			}
			repaint();
		}
		if (currentThread != workerThread)
			return;
		// Same as requestFailed && requestType < 3: a failed phone or password request forgets the
		// stored phone and password.
		if (!(!requestFailed || requestType >= 3))
		{
			playerData.phone = "";
			playerData.password = "";
			playerData.save((playerData.scores[1]), 0, playerData.uid, playerData.phone, playerData.password);
		}

		// How long the result stays on screen: 3 s normally, 10 s for a failed phone request, 5 s
		// for a failed password check, and none after a successful one, which goes straight on to
		// submit the score.
		int interval = 3000;
		if (requestType == 1)
		{
			// phone
			if (requestFailed)
				interval = 10000;
		}
		else if (requestType == 2)
		{
			// password
			if (requestFailed)
				interval = 5000;
			else
				interval = 0;
		}
		try
		{
			Thread.sleep(interval);
		}
		catch (Exception ex)
		{
		}
		if (currentThread != workerThread)
			return;
		if (requestType == 2 && !requestFailed)
		{
			// verified, now submit the score
			requestType = 3;
			workerThread = new Thread(this);
			workerThread.start();
		}
		else
		{
			if (requestType == 4)
				scheduleScreen(12);
			else
				scheduleScreen(50);
		}
		System.gc();
	}
}
