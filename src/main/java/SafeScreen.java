/*
 * Drives the game's menu and briefing screens as a state machine keyed by state. setState fills
 * labels, wrapped text lines and the two corner icons for a state. update reads game.keysPressed
 * on each call and either switches at once through setState or goes through scheduleState, which
 * plays an exit slide and calls setState when slide reaches 8; paint draws whatever the current
 * state and slide select. State 14 walks rows of stateTable and shows one head frame and one
 * string per pair, and advanceStep then hands over to the level or back to the main menu. saveData
 * and the total time persist in the record store "ob", and loadStrings must fill strings before
 * any setState that adds labels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SafeScreen
{
	OlsenBanden game;
	Graphics graphics;
	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Font for the briefing text in state 14; its height sets both the line step and scrollLimit
	 * there.
	 */
	Font textFont;
	/**
	 * Wrapped text for the current screen, drawn by drawLines, which reads it for every line it
	 * draws; setState and prepareLines replace it.
	 */
	String lines[];

	/**
	 * Menu entries for the current state, filled by addLabel after resetLabels; drawTitle and
	 * drawShadowText pick the entry at value.
	 */
	String labels[];
	/**
	 * value is the selected entry or the argument passed to setState; pendingState and
	 * pendingValue hold the target of scheduleState until the exit slide ends.
	 */
	int itemCount, state, value, pendingValue, pendingState;
	/**
	 * slide counts up from -8 to 0 while a screen enters and from 1 to 8 while it leaves, and 0
	 * means idle; scrollPos is the target offset, scrollOffset the eased drawn offset, and
	 * scrollLimit the largest scrollPos, recomputed during paint.
	 */
	int leftIcon, rightIcon, slide, scrollPos, scrollOffset, scrollLimit;

	/**
	 * The 56 strings read by loadStrings, indexed by the label constants and by the string entries
	 * of stateTable.
	 */
	String strings[];

	/**
	 * step is the stateTable row being played in state 14 and stepIndex the pair within it, so
	 * entries stepIndex*2 and stepIndex*2+1 are in use.
	 */
	int step, stepIndex;

	Image icons[];
	/**
	 * Indices into strings; entries 31 to 55 are reached only through stateTable.
	 */
	static final byte labelNewGame = 0;
	static final byte labelOptions = 1;
	static final byte labelInstructions = 2;
	static final byte labelAbout = 3;
	static final byte labelContinue = 4;
	static final byte labelNewGameWarning = 5;
	static final byte labelExit = 6;
	static final byte labelDifficulty = 7;
	static final byte labelReadUtf = 8;
	static final byte labelControls = 9;
	static final byte labelInstructionsText = 10;
	static final byte labelAboutText = 11;
	static final byte labelQuit = 12;
	static final byte labelSize = 13;
	static final byte labelSubstring = 14;
	static final byte labelEasy = 15;
	static final byte labelNormal = 16;
	static final byte labelHard = 17;
	static final byte labelSoundOn = 18;
	static final byte labelSoundOff = 19;
	static final byte labelWalk = 20;
	static final byte labelTurn = 21;
	static final byte labelLevel = 22;
	static final byte labelQuitText = 23;
	static final byte labelLevelDone = 24;
	static final byte labelGameComplete = 25;
	static final byte labelTime = 26;
	static final byte labelScore = 27;
	static final byte labelBriefing = 28;
	static final byte labelBack = 29;
	static final byte labelSkip = 30;
	// each row holds pairs of (head image frame, string index)
	final static byte stateTable[][] =
	{{1, 31, 2, labelBack, 0, 32},
	{1, 33, 2, 34, 0, labelBack, 1, 35},
	{1, 36, 2, labelSkip, 0, labelBack},
	{1, 37, 0, labelBack, 1, 38, 2, labelSkip},
	{1, 39, 1, 40, 1, 41, 0, 42, 2, 43},
	{1, 44, 0, labelBack, 1, 45, 1, 46, 1, 47, 2, labelSkip},
	{3, 48, 0, 49, 3, 50, 2, 51},
	{1, 52, 0, 53, 1, 54, 2, 55},
	};
	/**
	 * The highest string index in stateTable is 55, so 56 strings cover all labels and rows.
	 */
	static int stringCount = 56;
	/**
	 * With eight rows these are 5, 6 and 7; advanceStep treats rows below restartState as level
	 * briefings, follows row 5 with row 0, and leaves rows 6 and 7 for the main menu.
	 */
	static final int restartState =     (stateTable.length - 3);
	static final int endState =         (stateTable.length - 2);
	static final int finalState =       (stateTable.length - 1);
	// A failed level plays the finalState row, which ends the run and returns to the main menu;
	// the continue point stays.
	static final int LEVEL_FAILED =     finalState;

	/**
	 * Indices into icons; iconPaths lists one path for each constant in the same order, 22 in all
	 * as iconCount says.
	 */
	static final int iconForward =					0;
	static final int iconUp =						1;
	static final int iconDown =						2;
	static final int iconBack =						3;
	static final int iconSkip =						4;
	static final int iconScroll =					5;
	static final int iconHeads =					6;
	static final int iconSafeClosed =				7;
	static final int iconSafeOpen =					8;
	static final int iconPanelTop =					9;
	static final int iconPanelFront =				10;
	static final int iconPanelDifficulty =			11;
	static final int iconEasy =					  12;
	static final int iconNormal =					13;
	static final int iconHard =					  14;
	static final int iconPanelSound =				15;
	static final int iconPanelControls =			16;
	static final int iconSoundOff =					17;
	static final int iconSoundOn =					18;
	static final int iconKnob =					  19;
	final static int iconBalloon =					20;
	static final int iconFilm =					  21;
	static final int iconCount =						22;
	final static String iconPaths[] =
	{"/forward.png", "/up.png", "/down.png", "/back.png", "/skip.png", "/scroll.png", "/heads.png",
	"/safe_closed.png", "/safe_open.png", "/safe_panel_top.png", "/safe_panel_front.png",
	"/safe_panel_difficulty.png", "/difficulty_easy.png", "/difficulty_normal.png", "/difficulty_hard.png",
	"/safe_panel_sound.png", "/safe_panel_controls.png", "/sound_off.png", "/sound_on.png", "/knob.png",
	"/menu_message_balloon.png", "/nordisk_film.png"};

	SafeScreen(OlsenBanden game)
	{
		this.game = game;
		textFont = boldFont;
	}

	/**
	 * Starts the entry slide at -8, clears scrolling and rebuilds labels and icons, so update
	 * ignores input for the next eight calls; states not listed keep no labels and no icons.
	 */
	final void setState(int state, int value)
	{
		resetLabels();
		this.state = state;
		this.value = value;
		leftIcon = rightIcon = -1;
		slide = -8;
		resetScroll();

		switch (this.state)
		{
			case 1:
				addLabel(strings[labelNewGame]);
				// The continue entry appears only while saveData[0] holds a level.
				if (game.saveData[0] != 0)
				addLabel(strings[labelContinue]);
				addLabel(strings[labelOptions]);
				addLabel(strings[labelInstructions]);
				addLabel(strings[labelAbout]);

				addLabel(strings[labelExit]);
				game.soundManager.playMusic(true);
				leftIcon = iconForward;
				break;

			case 2:
				leftIcon = iconForward;
				rightIcon = iconBack;
				break;

			case 3:
				rightIcon = iconBack;
				// Width 106 matches the clip width drawTextPanel uses for these lines.
				lines = wrapText(strings[labelInstructionsText], game.introScreen.boldFont, 106);
				break;

			case 4:
				rightIcon = iconBack;
				lines = wrapText(strings[labelAboutText], game.introScreen.boldFont, 106);
				break;

			case 7:
			{
				addLabel(strings[labelContinue]);
				addLabel(strings[labelBriefing]);
				addLabel(strings[labelOptions]);
				addLabel(strings[labelQuit]);
				leftIcon = iconForward;
				rightIcon = iconBack;
				break;
			}

			case 8: // error
				// The error text is wrapped at 166 pixels; paint draws nothing for state 8 except
				// the corner icons, which this state leaves at -1.
				lines = wrapText(game.errorMessage, game.introScreen.boldFont, 166);
				break;

			case 9: // select difficulty
				addLabel(strings[labelEasy]);
				addLabel(strings[labelNormal]);
				addLabel(strings[labelHard]);
				leftIcon = iconForward;
				rightIcon = iconBack;
				break;

			case 12:
				leftIcon = iconForward;
				rightIcon = iconBack;
				lines = wrapText(strings[labelQuitText], game.introScreen.boldFont, 106);
				break;

			case 13:
				leftIcon = iconForward;
				rightIcon = iconBack;
				lines = wrapText(strings[labelNewGameWarning], game.introScreen.boldFont, 106);
				break;

			case 14:
				// Starting row 4 at pair 1 when bit 0x100 is set means the finalState branch in
				// update, which needs stepIndex 0, cannot fire.
				if (step == 4 && (game.gameScreen.ownedItems & 0x100) != 0)
					stepIndex = 1;

				leftIcon = iconForward;
				rightIcon = iconSkip;
				prepareLines();
				break;

			case 16:
			{
				String text = strings[labelLevel] + " " + game.gameScreen.levelId;
				// The level-done text is appended unless the loaded string is exactly ".".
				if (!strings[labelLevelDone].equals("."))
					text += " " + strings[labelLevelDone];
				addLabel(text);
				// Showing the score stores this level in saveData[0] as the continue point; 0
				// means none.
				game.saveData[0] = game.gameScreen.levelId;
				leftIcon = iconForward;
				break;
			}

			case 17: // reset score
				// Clearing saveData[0] removes the continue entry from the main menu.
				game.saveData[0] = 0;
				addLabel(strings[labelGameComplete]);
				leftIcon = iconForward;
				break;
		}
	}

	final void update()
	{
		// During the entry slide input is ignored and only the counter moves.
		if (slide < 0)
		{
			++slide;
			return;
		}

		// scheduleState sets slide to 1; six more calls bring it to 8, setState then sets it to
		// -8, and eight calls later input is read again.
		if (slide > 0)
		{
			++slide;

			// switch to the scheduled state once the slide animation is done
			if (slide == 8)
				setState(pendingState, pendingValue);

			return;
		}

		// Menu navigation runs before the per-state actions; a move returns at once, so a select
		// in the same call is ignored.
		switch (state)
		{
			case 1:
			case 7:
				// previous item
				if ((game.keysPressed & 0x10001) != 0)
				{
					// States 1 and 7 wrap around and animate each move: from entry 0, previous
					// goes to itemCount - 1.
					if (value > 0)
						scheduleState(state, value - 1);
					else
						scheduleState(state, itemCount - 1);
					return;
				}
				// next item
				else if ((game.keysPressed & 0x40002) != 0)
				{
					if (value < itemCount - 1)
						scheduleState(state, value + 1);
					else
						scheduleState(state, 0);
					return;
				}
			break;

			case 9: // select difficulty
				if ((game.keysPressed & 0x10001) != 0)
				{
					// Difficulty selection changes value directly with no slide and stops at the
					// ends instead of wrapping.
					if (value > 0)
					{
						--value;
					}
					return;
				}
				else if ((game.keysPressed & 0x40002) != 0)
				{
					if (value < itemCount - 1)
					{
						++value;
					}
					return;
				}
			break;
		}

		switch (state)
		{
			case 1:
				if ((game.keysPressed & 0x20a00) != 0)
				{
					// Example without a stored level: the shown entries are New Game, Options,
					// Instructions, About, Exit, so value 1 becomes 2 and runs the Options case.
					int value = this.value;
					int id = game.saveData[0];

					// the continue entry is missing when there is no stored level
					if (id == 0 && value > 0)
						++value;

					switch (value)
					{
						case 0:
							// With a stored level, New Game first asks for confirmation in state
							// 13; otherwise it opens difficulty with Normal at index 1
							// preselected.
							if (id > 0)
								scheduleState(13, 0);
							else
								scheduleState(9, 1);
							break;

						case 1: // continue
							// The saved time and the masks from saveData[4] and saveData[5] are
							// restored before resuming at the stored level.
							game.gameScreen.newGame();
							game.gameScreen.totalTime = game.gameScreen.savedTotalTime;
							game.gameScreen.ownedItems = game.saveData[4];
							game.gameScreen.foamCharges = game.saveData[5];

							// Setting step to the stored level plays that level's briefing row
							// before the level starts.
							game.gameScreen.levelId = id;
							step = id;
							setState(14, 0);
							break;

						case 2:
							// Options opens at once, without the exit slide.
							setState(2, 0);
							break;

						case 3:
							scheduleState(3, 0);
							break;

						case 4:
							scheduleState(4, 0);
							break;

						case 5: // exit
							game.quit();
							break;
					}
				}
				break;

			case 2:
				// Both toggles run on every call while the options screen is shown, before the
				// back keys are checked.
				toggleMode();
				toggleFlag();

				if ((game.keysPressed & 0x600) != 0)
				{
					// Returns to entry 2 of the pause menu or of the main menu; scheduleState
					// lowers the main menu index when Continue is absent.
					if (game.levelInProgress)
						scheduleState(7, 2);
					else
						scheduleState(1, 2);
				}
				break;

			case 3:
				updateScroll();
				if ((game.keysPressed & 0x400) != 0)
					scheduleState(1, 3);
				break;

			case 4:
				updateScroll();
				if ((game.keysPressed & 0x400) != 0)
					scheduleState(1, 4);
				break;

			case 7:
				if ((game.keysPressed & 0x20a00) != 0)
				{
					switch (value)
					{
						case 0: // back
							// Back to the game: screenState 3 is what advanceStep also sets to
							// hand control to the game.
							game.screenState = 3;
							game.gameScreen.changedPanel = true;
							game.gameCanvas.resetInput();
							// The time since pauseStart is added to pausedTime, as on every way out
							// of state 7 back to the game.
							game.gameScreen.pausedTime += System.currentTimeMillis() - game.gameScreen.pauseStart;
							break;

						case 1:
							// Replays the current step row; advanceStep does not restart the
							// running level because levelInProgress is already true.
							resetScroll();
							setState(14, 0);
							game.gameScreen.pausedTime += System.currentTimeMillis() - game.gameScreen.pauseStart;
							break;

						case 2:
							scheduleState(2, 0);
							break;

						case 3:
							scheduleState(12, 0);
							break;
					}
				}

				if ((game.keysPressed & 0x400) != 0)
				{
					game.screenState = 3;
					game.gameScreen.changedPanel = true;
					game.gameCanvas.resetInput();
					game.gameScreen.pausedTime += System.currentTimeMillis() - game.gameScreen.pauseStart;
				}
				break;

			case 9: // select difficulty
				if ((game.keysPressed & 0x20a00) != 0)
				{
					// The chosen index 0..2 goes to saveData[1], which scales the scores in
					// drawTimeInfo and drawTotalTimeInfo.
					game.saveData[1] = value;

					game.gameScreen.newGame();
					// A new game plays the restartState row first; advanceStep then moves on to
					// row 0.
					step = restartState;
					stepIndex = 0;
					setState(14, 0);
					
					game.screenState = 2;
				}
				if ((game.keysPressed & 0x400) != 0)
					scheduleState(1, 0);
				break;

			case 12:
				updateScroll();

				if ((game.keysPressed & 0x20a00) != 0)
				{
					game.levelInProgress = false;
					// Clearing levelInProgress makes the next advanceStep start a level again and
					// lets the options screen return to the main menu.
					scheduleState(1, 0);
				}
				if ((game.keysPressed & 0x400) != 0)
					scheduleState(7, 3);
				break;

			case 13:
				updateScroll();

				if ((game.keysPressed & 0x20a00) != 0)
				{
					// Confirming drops the stored level, so the main menu loses Continue, and
					// difficulty opens with Easy selected.
					game.saveData[0] = 0;
					scheduleState(9, 0);
				}
				if ((game.keysPressed & 0x400) != 0)
					scheduleState(1, 0);
				break;

			case 14:
				updateScroll();

				// On row 4, pair 0, both the select keys and the 0x400 key switch to the
				// finalState row.
				if (step == 4 && stepIndex == 0 && (game.keysPressed & 0x20e00) != 0)
				{
					step = finalState;
					setState(14, 0);
					// Breaking here keeps the select and skip checks below from advancing the new
					// row in the same call.
					break;
				}

				if ((game.keysPressed & 0x20a00) != 0)
				{
					game.introScreen.resetScroll();

					// Without bit 0x200 in ownedItems, step 4 jumps from pair 1 to pair 4 and
					// skips pairs 2 and 3 of its five.
					if (step == 4 && stepIndex == 1 && (game.gameScreen.ownedItems & 0x200) == 0)
						stepIndex += 3;
					else
						++stepIndex;

					// A row ends when stepIndex reaches its pair count: row 0 has six entries, so
					// after the third pair stepIndex 3 gives 6 and advanceStep runs.
					if (stepIndex << 1 == stateTable[step].length)
						advanceStep();
					else
						prepareLines();
				}

				// Skip leaves the row at once, whatever pair is showing.
				if ((game.keysPressed & 0x400) != 0)
					advanceStep();
				break;

			case 16: // time info
				if ((game.keysPressed & 0x20a00) != 0)
				{
					// Mode 2 leads to the total score screen; other modes return to briefing
					// playback with the current step.
					if (game.gameScreen.mode == 2)
						setState(17, 0);
					else
						setState(14, 0);
				}
				break;

			case 17:
				if ((game.keysPressed & 0x20a00) != 0)
				{
					// The endState row is followed by the main menu, because advanceStep sends any
					// row above restartState there.
					step = endState;
					setState(14, 0);
				}
			break;
		}
	}

	private void toggleFlag()
	{
		// saveData[2] flips between 0 and 1 (0 gives 1, 1 gives 0) together with the sound flag;
		// music restarts only outside a level.
		if ((game.keysPressed & 0x12480c) != 0)
		{
			game.saveData[2] = ++game.saveData[2] & 1;
			game.soundManager.enabled = !game.soundManager.enabled;
			if (!game.levelInProgress) game.soundManager.playMusic(true);
		}
	}

	private void toggleMode()
	{
		// saveData[3] flips between 0 and 1; drawControlsPanel shows Walk for 0 and Turn for 1.
		if ((game.keysPressed & 0x50003) != 0)
			game.saveData[3] = ++game.saveData[3] & 1;
	}

	/**
	 * Called when a stateTable row ends or is skipped, with stepIndex always reset to 0 first.
	 */
	private void advanceStep()
	{
		stepIndex = 0;

		// The restartState row chains into row 0 without leaving state 14.
		if (step == restartState)
		{
			resetScroll();
			step = 0;
			prepareLines();
		}
		else if (step > restartState)
		{
			// Rows 6 and 7 end the sequence by returning to the main menu.
			game.introScreen.setState(1, 0);
		}
		else
		{
			// startLevel runs only while levelInProgress is false, and it is set right after, so a
			// later advance during the level does not restart it.
			game.gameScreen.isVictoryStage = game.gameScreen.levelId == 4;
			if (!game.levelInProgress)
			{
				game.gameScreen.startLevel();
				game.levelInProgress = true;
			}

			game.soundManager.playMusic(false);
			game.screenState = 3;
			game.gameScreen.changedPanel = true;
			game.gameCanvas.resetInput();
		}
	}

	final void paint(final Graphics g)
	{
		// The graphics are stored for the draw helpers and shared with gameScreen before anything
		// is drawn.
		graphics = g;
		game.gameScreen.screen = g;

		switch (state)
		{
			default:
				drawBackground();
				drawTitle();
				break;

			case 2:
			drawBackground();
				drawSoundPanel();
				drawControlsPanel();
				break;

			case 3:
			case 4:
				drawTextPanel((state == 3) ? labelInstructionsText : labelAboutText);
				break;

			case 8: //error
				// The error screen draws no background or text here.
				break;
				
			case 9:
			{
				drawBackground();

				int id;
				int sx;
				int y;
				switch (value)
				{
					case 0:
						id = iconEasy;
						sx = 53;
						y = 109;
						break;

					case 1:
						id = iconNormal;
						sx = 80;
						y = 84;
						break;

					default:
						id = iconHard;
						sx = 81;
						y = 110;
				}
				graphics.drawImage(icons[id], sx, y, Graphics.TOP | Graphics.LEFT);
				drawShadowText(labels[value], 138);
				break;
			}
			
			case 12:
				drawTextPanel(labelQuitText);
				break;

			case 13:
				drawTextPanel(labelNewGameWarning);
				break;

			case 14:
			{
				drawBackground();
				graphics.drawImage(icons[iconBalloon], 30, 59, Graphics.TOP | Graphics.LEFT);
				
				// The heads image is a horizontal strip of 42-pixel frames; clipping to one 42 by
				// 42 window and shifting left by headId*42 shows a single frame, so frame 2 is
				// drawn at x = 32 - 84 = -52.
				final int headId = stateTable[step][stepIndex << 1];
				final int IMAGE_SIZE = 42;
				final int IMAGE_SRC_Y = 28;
				final int IMAGE_TARGET_X = 32;		
				graphics.setClip(IMAGE_TARGET_X, IMAGE_SRC_Y, IMAGE_SIZE, IMAGE_SIZE);
				graphics.drawImage(icons[iconHeads], IMAGE_TARGET_X - headId * IMAGE_SIZE, IMAGE_SRC_Y, Graphics.TOP | Graphics.LEFT);

				graphics.setColor(0xffffff);
				// Briefing text is clipped to a 96 by 48 window, the width prepareLines wraps to,
				// and drawn shifted up by scrollOffset.
				graphics.setClip(40, 88, 96, 48);
				drawLines(textFont, 40, 88 - scrollOffset, 96, textFont.getHeight(), 0);

				// This is text height minus 46: with a 12-pixel font four lines give 48 - 46 = 2,
				// so the scroll icon appears; updateScroll relies on this value from the latest
				// paint.
				scrollLimit = lines.length * textFont.getHeight() - 208 + 162;

				if (scrollLimit > 0)
				{
					graphics.setClip(0, 0, 176, 208);
					graphics.drawImage(icons[iconScroll], 88, 183, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}

			case 16:
				drawTimeInfo();
				drawTitle();
				break;

			case 17:
				drawTotalTimeInfo();
				drawTitle();
				break;
		}

		// Several cases leave a narrow clip, so the full 176 by 208 screen is restored before the
		// corner icons are drawn.
		graphics.setClip(0, 0, 176, 208);

		if (leftIcon != -1)
			graphics.drawImage(icons[leftIcon], 23, 179, Graphics.TOP | Graphics.LEFT);
		if (rightIcon != -1)
			graphics.drawImage(icons[rightIcon], 141, 178, Graphics.TOP | Graphics.LEFT);
	}

	private void drawControlsPanel()
	{
		graphics.drawImage(icons[iconPanelControls], 31, 126, Graphics.TOP | Graphics.LEFT);
		drawShadowText(strings[labelControls], 111);

		byte labelId;
		if (game.saveData[3] == 0)
		{
			labelId = labelWalk;
		}
		else
		{
			labelId = labelTurn;
		}
		
		drawShadowText(strings[labelId], 135);

	}

	private void drawSoundPanel()
	{
		graphics.drawImage(icons[iconPanelSound], 35, 54, Graphics.TOP | Graphics.LEFT);
		
		int flag = game.saveData[2];
		byte labelId;
		int imageId;
		// saveData[2] is 0 for sound on, matching loadState.
		if (flag == 0)
		{
			labelId = labelSoundOn;
			imageId = iconSoundOn;
		}
		else
		{
			labelId = labelSoundOff;
			imageId = iconSoundOff;
		}

		graphics.drawImage(icons[imageId], 61, 65, Graphics.TOP | Graphics.LEFT);		
		drawShadowText(strings[labelId], 38);
	}

	private void drawKnob()
	{
		int slide = this.slide;
		if (slide < 0)
			slide = -slide;
		final int IMAGE_SIZE = 26;
		// The knob image is a strip of 26-pixel frames; the frame follows the slide counter
		// ignoring its sign, so slide -3 and 3 both show frame 3, and 8 wraps to frame 0.
		int sx = (slide & 7) * IMAGE_SIZE;
		graphics.setClip(74, 70, IMAGE_SIZE, IMAGE_SIZE);
		graphics.drawImage(icons[iconKnob], 74 - sx, 70, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 32, 176, 208);
	}

	private final void drawShadowText(final String text, int y)
	{
		graphics.setFont(mediumBoldFont);
		graphics.setColor(0xae8944);
		// The shadow is drawn 2 pixels right and down in a darker colour before the main text, so
		// the text ends on top.
		graphics.drawString(text, 90, y + 2, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xfee505);
		graphics.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
	}

	private final void drawTimeInfo()
	{
		int time = (int) game.gameScreen.lastSegment / 1000;
		
		drawBackground();

		graphics.setColor(0xfee505);
		graphics.setFont(mediumFont);
		graphics.drawString(strings[labelTime], 88, 68, Graphics.TOP | Graphics.RIGHT);
		StringBuffer buffer = new StringBuffer();
		buffer.append(": ");
		buffer.append(time / 60);
		buffer.append(":");
		// The remaining seconds are zero-padded: a lastSegment of 150000 gives 150 seconds, shown
		// as 2:30.
		time -= time / 60 * 60;
		if (time < 10)
			buffer.append("0");
		buffer.append(time);
		graphics.drawString(buffer.toString(), 88, 68, Graphics.TOP | Graphics.LEFT);

		// Example: with saveData[1] = 1 and lastSegment = 150000, dt = 3000 + 2000 - 1500 = 3500
		// and score = 2000 + 3500 = 5500.
		int dt = game.saveData[1] + 1;
		dt = 3000 + 1000 * dt - (int) (game.gameScreen.lastSegment / 100);
		int score = 1000 * (game.saveData[1] + 1);
		// A slow level adds nothing, so the score never falls below 1000 times the difficulty plus
		// one.
		if (dt > 0)
			score += dt;
		
		graphics.drawString(strings[labelScore], 88, 90, Graphics.TOP | Graphics.RIGHT);
		buffer.delete(0, buffer.length());
		buffer.append(": ");
		buffer.append(score);
		graphics.drawString(buffer.toString(), 88, 90, Graphics.TOP | Graphics.LEFT);
	}

	private final void drawTotalTimeInfo()
	{
		int time = (int) game.gameScreen.totalTime / 1000;

		drawBackground();

		graphics.setColor(0xfee505);
		graphics.setFont(mediumFont);
		graphics.drawString(strings[labelTime], 88, 68, Graphics.TOP | Graphics.RIGHT);
		StringBuffer buffer = new StringBuffer();
		buffer.append(": ");
		buffer.append(time / 60);
		buffer.append(":");
		time -= time / 60 * 60;
		if (time < 10)
			buffer.append("0");
		buffer.append(time);
		graphics.drawString(buffer.toString(), 88, 68, Graphics.TOP | Graphics.LEFT);

		int dt = game.saveData[1] + 1;
		// This is drawTimeInfo scaled by five. With saveData[1] = 0 and totalTime = 300000, dt =
		// 20000 - 3000 = 17000 and score = 5000 + 17000 = 22000.
		dt = 5 * (3000 + dt * 1000) - (int) (game.gameScreen.totalTime / 100);
		int score = 5 * (game.saveData[1] + 1) * 1000;
		// As in drawTimeInfo, the score never falls below its base, 5000 times the difficulty plus
		// one.
		if (dt > 0)
			score += dt;

		graphics.drawString(strings[labelScore], 88, 90, Graphics.TOP | Graphics.RIGHT);
		buffer.delete(0, buffer.length());
		buffer.append(": ");
		buffer.append(score);
		graphics.drawString(buffer.toString(), 88, 90, Graphics.TOP | Graphics.LEFT);
	}

	private final void scheduleState(final int state, int value)
	{
		slide = 1;
		pendingState = state;

		// the main menu has one entry less when there is no stored level
		if (pendingState == 1 && this.state != 1)
		{
			if (game.saveData[0] == 0)
			{
				if (value >= 2)
					--value;
			}
		}
		// Example: leaving Options with value 2 and no stored level gives 1, where Options sits in
		// the shorter menu; moves inside the main menu already count the shown entries and are
		// left alone.
		pendingValue = value;
	}

	private final void drawBackground()
	{
		// Only states using the default branch draw the knob, so its slide frames show on the main
		// menu, pause menu and error screen.
		switch (state)
		{
			default:
				graphics.drawImage(icons[iconSafeClosed], 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(icons[iconPanelTop], 25, 26, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(icons[iconPanelFront], 43, 56, Graphics.TOP | Graphics.LEFT);
drawKnob();
				break;

			case 2:
				graphics.drawImage(icons[iconSafeClosed], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;

			case 16:
			case 17:
				graphics.drawImage(icons[iconSafeClosed], 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(icons[iconPanelTop], 25, 26, Graphics.TOP | Graphics.LEFT);
				break;

			case 9:
				graphics.drawImage(icons[iconSafeClosed], 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(icons[iconPanelDifficulty], 31, 64, Graphics.TOP | Graphics.LEFT);
				drawShadowText(strings[labelDifficulty], 34);
				break;

			case 3:
			case 4:
			case 12:
			case 13:
			case 14:
			case 20:
				graphics.drawImage(icons[iconSafeOpen], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}

	private final void drawTitle()
	{
		// The title moves off by four times slide squared: at slide 8 it is centred at 88 - 256 =
		// -168, outside the 112-pixel clip, and at 0 it is centred at 88.
		final int xs = 88 - (slide * slide << 2);
		graphics.setClip(32, 34, 112, 18);
		graphics.setFont(mediumBoldFont);
		int y = 34;
		graphics.setColor(0xae8944);
		graphics.drawString(labels[value], xs + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xfee505);
		graphics.drawString(labels[value], xs, y, Graphics.TOP | Graphics.HCENTER);
	}

	private final int drawPanel()
	{
		// The panel slides the other way, to the right, and its left edge is returned so text and
		// images follow it.
		final int xs = (slide * slide << 2) + 30;
		graphics.setColor(0x00834b);
		graphics.fillRect(xs, 24, 116, 128);

		graphics.setColor(0xfff8a4);
		graphics.drawRect(xs + 1, 25, 113, 125);

		graphics.setColor(0x90d081);
		graphics.drawRect(xs + 2, 26, 111, 123);

		return xs;
	}

	private final void drawTextPanel(int title)
	{
		drawBackground();
		int yOff = 0;
		// The About screen pushes its text 52 pixels down to leave room for the film image.
		if (state == 4)
			yOff = 52;

		// The arrows use the scrollLimit from the previous paint, since it is recomputed at the
		// end of this method.
		if (scrollPos > 0) graphics.drawImage(icons[iconUp], 154, 32 + yOff, Graphics.TOP | Graphics.LEFT);
		if (scrollPos < scrollLimit) graphics.drawImage(icons[iconDown], 154, 144, Graphics.BOTTOM | Graphics.LEFT);
		final int cx = drawPanel();

		if (state == 4)
			graphics.drawImage(icons[iconFilm], cx + 58, 30, Graphics.TOP | Graphics.HCENTER);

		graphics.setClip(cx + 5, 32 + yOff, 106, 112 - yOff);
		graphics.setColor(0xfee505);
		drawLines(smallFont, cx + 5, 32 + yOff - scrollOffset, 106, smallFont.getHeight(), 1);

		// Visible height is 112 - yOff, with 8 pixels spare: twenty 14-pixel lines on the
		// instructions screen give 280 - 112 + 8 = 176.
		scrollLimit = lines.length * smallFont.getHeight() - (80 + 32 - yOff) + 8;
	}

	private final void drawLines(final Font font, int x, int y, final int w, final int step, final int align)
	{
		graphics.setFont(font);

		int anchor = 0;
		switch (align)
		{
			case 0: //top left
				anchor = Graphics.TOP | Graphics.LEFT;
				break;

			case 1: //top center
				// Centred text is anchored at the middle of the width.
				x += w >> 1;
				anchor = Graphics.TOP | Graphics.HCENTER;
				break;

			case 2: //top right
				x += w;
				anchor = Graphics.TOP | Graphics.RIGHT;
				break;
		}

		// Every line is drawn, with the caller's clip hiding those outside the window.
		for (int i = 0, length = lines.length; i < length; ++i)
		{
			graphics.drawString(lines[i], x, y, anchor);
			y += step;
		}
	}

	private final void resetLabels()
	{
		if (labels != null)
			labels = null;

		// Seven slots exceed the six entries of the main menu with Continue, the longest list.
		labels = new String[7];
		itemCount = 0;
	}

	private final void addLabel(String label)
	{
		// itemCount is both the next free slot and the entry count used for wrap-around.
		labels[itemCount++] = label;
	}

	private final void resetScroll()
	{
		scrollOffset = scrollPos = scrollLimit = 0;
	}

	private final void updateScroll()
	{
		// Scrolling moves 8 pixels per call while a key is held; scrollOffset then eases toward
		// the new scrollPos.
		if ((game.keysHeld & 0x4004) != 0 && scrollPos > 0)
			scrollPos -= 8;

		if ((game.keysHeld & 0x100008) != 0 && scrollPos < scrollLimit)
			scrollPos += 8;

		// This eases scrollOffset toward scrollPos by about a quarter of the gap each update.
		// Starting from 0 with scrollPos 16, it goes 4, 7, 8.
		scrollOffset = (scrollOffset >> 1) + (scrollOffset >> 2) + (scrollPos >> 2);
	}

	// splits text into lines that fit the width; a backslash forces a line break
	private final String[] wrapText(String text, final Font font, final int width)
	{
		Vector lineList = new Vector();

		// One 'A' width is kept spare, since the scan below can add a character that passes the
		// width.
		int w = width - font.charWidth('A');
		while (text.length() > 0)
		{
			int length = 0, lineWidth = 0;
			int size = text.length();
			// The scan stops at the width, at the end of the text, or at a backslash.
			while (length < size && lineWidth < w && text.charAt(length) != '\\')
			{
				lineWidth += font.charWidth(text.charAt(length));
				++length;
			}

			// Text that fits entirely becomes the last line; an empty text gives an empty array.
			if (length == size)
			{
				lineList.addElement(text);
				break;
			}
			else
			{
				// Backs up from the stop position to the nearest space or backslash so words are
				// not split; for "AB\CD" the scan stops at index 2 and the line is "AB".
				while (length > 0)
				{
					char ch = text.charAt(length);

					if (ch == ' ' || ch == '\\')
						break;

					--length;
				}

				lineList.addElement(text.substring(0, length));
				// The separator at length is dropped, so the next line starts after it.
				text = text.substring(length + 1);
			}
		}

		String[] lineArray = new String[lineList.size()];
		lineList.copyInto(lineArray);

		return lineArray;
	}

	private final void prepareLines()
	{
		// The odd entry of the current pair is the string index; width 96 matches the text window
		// paint clips for state 14.
		final byte id = stateTable[step][(stepIndex << 1) + 1];
		lines = wrapText(strings[id], game.introScreen.boldFont, 96);
	}

	final void onHide() {}

	final void loadState()
	{
		RecordStore recordStore = null;

		try
		{
			// Opening creates the store if absent; if that fails the current saveData stays
			// unchanged.
			recordStore = RecordStore.openRecordStore("ob", true);
		}
		catch (Exception exception)
		{
			return;
		}

		try
		{
			int count = recordStore.getNumRecords();
			// An empty store means nothing was saved yet, so defaults stay and the sound flag
			// below is not applied.
			if (count == 0)
			{
				recordStore.closeRecordStore();
				recordStore = null;
				return;
			}
		}
		catch (RecordStoreException e) {}

		try
		{
			{
				byte value[] = recordStore.getRecord(1);
				
				ByteArrayInputStream bais = new ByteArrayInputStream(value);
				DataInputStream dis = new DataInputStream(bais);

				// Record 1 holds six ints and then a long, in saveState's order; a short or
				// missing record stops reading and keeps whatever was read so far.
				for (int i = 0; i < 6; ++i)
					game.saveData[i] = dis.readInt();
					
				// This is read into savedTotalTime while saveState writes totalTime. Choosing continue
				// copies it back into totalTime.
				game.gameScreen.savedTotalTime = dis.readLong();
			}
		}
		catch (final Exception exception) {}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {}

		// saveData[2] is 0 for sound on. toggleFlag keeps it in step with soundManager.enabled.
		if (game.saveData[2] == 0)
			game.soundManager.enabled = true;
		else
			game.soundManager.enabled = false;
		
		game.gameCanvas.setAlternateMap(game.saveData[3] > 1);
	}

	final void saveState()
	{
		RecordStore recordStore = null;

		try
		{
			recordStore = RecordStore.openRecordStore("ob", true);
		}
		catch (Exception exception)
		{
			return;
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);

		try
		{
			// Field order must match loadState: six ints for saveData[0..5], then one long.
			for (int i = 0; i < 6; ++i)
				output.writeInt(game.saveData[i]);

			output.writeLong(game.gameScreen.totalTime);
		}
		catch (IOException e)
		{
			return;
		}

		byte[] data = buffer.toByteArray();
		try
		{
			// Record 1 is overwritten once it exists; in an empty store addRecord creates it as
			// the first record, which loadState reads as ID 1.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, data.length);
			else
				recordStore.addRecord(data, 0, data.length);
		}
		catch (RecordStoreException e) {}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {}
	}

	final void loadStrings()
	{
		DataInputStream input = null;

		try
		{
			input = new DataInputStream(getClass().getResourceAsStream("/menu.dat"));

			// A header of one byte, one int and one byte is read and discarded before the strings.
			input.readByte();
			input.readInt();
			input.readByte();

			strings = new String[stringCount];

			for (int i = 0; i < stringCount; ++i)
				strings[i] = input.readUTF();
		}
		catch (Exception ex)
		{
			// Any read failure, including a missing resource, becomes an IllegalStateException
			// carrying the cause's text, since no screen can show labels without strings.
			throw new IllegalStateException(ex.toString());
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (Exception e)
			{}
			input = null;
		}
	}
}
