/*
 * Runs the game's screens on top of MainCanvas, a game in which keys 1 to 9 swing a weapon at nine
 * holes where enemies appear. handleState switches on MainCanvas.screenState and receives a step,
 * then dispatches to per-screen code for the loading screen, story text pages, stage map, shop,
 * weapon select, the round itself and its results. Game state is held in static fields shared
 * between screens, so a round's outcome (roundActor.state, hits, maxCombo, shots) feeds the tally
 * screen, which adds money or a high score and saves. Progress lives in the 31-byte saveBuffer:
 * saveGame and loadGame pack and unpack it, and persistSave copies it to or from a record store,
 * so saveGame must run before persistSave(true). Sprites load lazily on the loading screen and
 * releaseResources drops them on the way back to the main menu, while music tracks are cached as
 * bytes by loadMusic and played through a single Player.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static except handleState; the GameData interface supplies the per-weapon and
 * per-stage-group tables read here, such as weaponAmmo, weaponPrice, spawnDelay, arcadeSpawnDelay,
 * comboTimeout, progressDecay and progressGoal.
 */
public final class ZombieGame extends MainCanvas implements GameData {
   /**
    * The game sprites below are loaded on the loading screen or on first use and set to null by
    * releaseResources; each loader tests for null, so a later visit reloads only what was dropped.
    */
   static BSprite zombieSprite;
   static BSprite npcSprite;
   static BSprite weaponSprite;
   static BSprite bgSprite;
   static BSprite skySprite;
   static BSprite skyAltSprite;
   /**
    * Not loaded or released in this class; drawHud checks it for null, but initRound, initStageMap
    * and the map, shop and weapon select painters use it directly.
    */
   static BSprite hudSprite;
   static BSprite paperSprite;
   static BSprite speakSprite;
   static BSprite tombSprite;
   static BSprite giftSprite;
   static BSprite levelSprite;
   static BSprite iconSprite;
   static BSprite fontSprite;
   /**
    * Plays the round's intro animation and holds the outcome in its state: 0 while playing, 1 lost
    * when the time runs out, 2 won, 3 lost when challenge ammo runs out, as set by initRound,
    * updateRound and updatePickup.
    */
   static Actor roundActor;
   /**
    * Nine slots, one per hole. An Actor is created in a slot only when spawnEnemies finds no empty
    * or inactive slot below it, so a null entry means every later entry is null too; updateRound's
    * loop relies on this.
    */
   public static Actor[] enemies;
   /**
    * Actors painted this frame, sorted by y through addToDrawList; ten entries hold all nine
    * enemies plus the weapon.
    */
   public static Actor[] drawList = new Actor[10];
   public static int drawCount;
   /**
    * timer counts down once per play tick from maxTimer (600 in story, 500 in arcade); the HUD bar
    * shows their ratio, and going below zero ends a story round or closes an arcade wave.
    */
   public static int timer;
   /**
    * Ticks of pause after an arcade wave timer runs out; the next wave starts once it passes 40,
    * that is after 41 ticks.
    */
   public static int waveDelay;
   public static int maxTimer;
   /**
    * Top y of the scrolling text on story, result, gift and help pages; the painters move it up 2
    * pixels per frame.
    */
   public static int textY;
   /**
    * 1 runs the arcade rules (waves, accuracy bar, high scores); 0 runs the story rules (stage
    * map, shop, money, help pages).
    */
   public static int mode;
   /**
    * String shown as a hint on the loading screen.
    */
   public static int textId;
   /**
    * Page of the gift sequence on screen 25, from 0 to 4.
    */
   public static int giftStep;
   /**
    * While set, drawBackground shakes the field for eight frames and then clears it; the arcade
    * score blinks meanwhile.
    */
   public static boolean shaking;
   public static boolean raining;
   public static boolean showHighScores;
   /**
    * In arcade, true during the last wave, when the remaining time is shown and the next timeout
    * ends the game.
    */
   public static boolean finalWave;
   /**
    * bonusActive makes the story bonus icon animate and, in arcade, shows bonusPoints blinking
    * over the weapon.
    */
   public static boolean bonusActive;
   /**
    * Random offsets for the current frame while shaking, otherwise 0; added to the background,
    * tombs and drawn actors.
    */
   static int shakeX;
   static int shakeY;
   static int shakeTimer;
   /**
    * Off-screen copy of sky and background, created by the first drawBackground after a release;
    * shadeBuffer reads its pixels to build darkImage.
    */
   public static Graphics bufferGraphics;
   public static Image bufferImage;
   /**
    * darkness steps 4 per frame toward targetDarkness; renderedDarkness is the level darkImage was
    * last built at, and darknessDirty asks drawBackground for a rebuild.
    */
   public static int targetDarkness;
   public static int darkness;
   public static int renderedDarkness;
   public static boolean darknessDirty;
   /**
    * Arcade background look, advanced at each wave through 0, 1, 2, 3 and back to 0; phases 2 and
    * 3 draw the same.
    */
   public static int bgPhase;
   /**
    * Darkened copy of bufferImage built by shadeBuffer; null until the first rebuild of a round.
    */
   static Image darkImage;
   /**
    * Centres of the nine holes in a 3 by 3 grid, row by row from the top left, like a phone
    * keypad; hole n is reached with key n + 1 through keyMasks.
    */
   public static final int[][] spawnPoints = {{40, 130}, {120, 130}, {200, 130}, {40, 200}, {120, 200}, {200, 200}, {40, 270},
         {120, 270}, {200, 270}};
   /**
    * Key masks in hole order, so keyMasks[i] aims at spawnPoints[i].
    */
   public static final int[] keyMasks = {MainCanvas.KEY_NUM1, MainCanvas.KEY_NUM2, MainCanvas.KEY_NUM3, MainCanvas.KEY_NUM4,
         MainCanvas.KEY_NUM5, MainCanvas.KEY_NUM6, MainCanvas.KEY_NUM7, MainCanvas.KEY_NUM8, MainCanvas.KEY_NUM9};
   /**
    * True for a round on a type 2 stage: ammo limits the swings, progress is kept at 0 and
    * collecting the pickup wins the round.
    */
   static boolean challengeMode;
   /**
    * Ticks since the last spawn; initRound sets it to 10.
    */
   static int spawnTimer;
   /**
    * Hits this round; with shots it gives accuracy as hits * 100 / shots.
    */
   static int hits;
   /**
    * One flag per hole, all cleared by initRound.
    */
   public static boolean[] holeOccupied = new boolean[9];
   public static boolean swinging;
   /**
    * Story progress toward GameData.progressGoal for the stage group; it decays each tick, loses
    * 200 on a combo reset and wins the round once it reaches the goal.
    */
   public static int progress;
   public static Actor weapon;
   /**
    * One bit per weapon index 0 to 13, bit 0 for the starting weapon; bit 13 (0x2000) is set by
    * the gift sequence and other bits by crafting.
    */
   public static int unlockFlags = 1;
   public static int selectedWeapon;
   /**
    * Hole of the swing in progress, or -1 when none.
    */
   public static int targetSlot;
   /**
    * Swings started this round, plus one for each combo reset in arcade.
    */
   public static int shots;
   /**
    * Challenge swings left; it starts at GameData.weaponAmmo for the selected weapon and the round
    * is lost once it drops below zero.
    */
   public static int ammo;
   /**
    * Item flying to the HUD after being collected; its state minus 4 is the item number.
    */
   public static Actor pickup;
   public static boolean pickupActive;
   /**
    * Play ticks with no pickup in flight, counted by updatePickup and reset by initRound.
    */
   public static int idleFrames;
   /**
    * Column use as shown here: 0 and 1 are the ingredient item numbers, 2 is the crafting success
    * chance in percent, 3 is the weapon index unlocked by crafting, 5 and 6 are frames for the
    * success and failure screens, 7 is the name string and 8 is the failure string. The shop cycles
    * only rows 0 to 12.
    */
   public static final int[][] weaponTable = {{0, 0, 100, 0, -1, 4, -1, 43, -1}, {0, 1, 100, 1, -1, 0, -1, 44, -1},
         {1, 1, 100, 2, -1, 8, -1, 45, -1}, {2, 2, 100, 3, -1, 12, -1, 46, -1}, {2, 3, 100, 4, -1, 16, -1, 47, -1},
         {3, 3, 100, 5, -1, 20, -1, 48, -1}, {4, 4, 100, 6, -1, 24, -1, 49, -1}, {4, 5, 100, 7, -1, 28, -1, 50, -1},
         {5, 5, 100, 8, -1, 32, -1, 51, -1}, {7, 7, 20, 9, 15, 36, 27, 53, 54}, {8, 8, 100, 10, -1, 40, -1, 55, -1},
         {8, 9, 100, 11, -1, 44, -1, 56, -1}, {9, 9, 100, 12, -1, 48, -1, 57, -1},
         {-1, -1, 100, 13, -1, -1, -1, 58, -1}};
   /**
    * Items collected this round, -1 for an empty slot; the HUD and tally screens draw icon frame
    * item + 4 per slot, 26 pixels apart.
    */
   public static int[] itemSlots = new int[3];
   /**
    * Stock of each of the ten items, saved in one byte each and spent by crafting.
    */
   public static int[] itemCounts = new int[10];
   /**
    * Stage of the pickup flight in updatePickup, 0 to 7; speeds and target are set at stage 0.
    */
   public static int pickupStep;
   public static int pickupSpeedX;
   public static int pickupSpeedY;
   public static int pickupTargetX;
   public static int pickupTargetY;
   /**
    * combo is raised by hits elsewhere; maxCombo keeps the best of the round and comboTimer counts
    * ticks since the combo last restarted.
    */
   public static int combo;
   public static int maxCombo;
   public static long comboTimer;
   /**
    * swingStarted marks a swing begun since the last combo reset; comboBroken forces the next
    * updateCombo to reset.
    */
   public static boolean swingStarted;
   public static boolean comboBroken;
   /**
    * Story result computed on the tally screen and added to money.
    */
   public static int score;
   /**
    * Value drawn over the weapon in arcade while bonusActive is set.
    */
   public static int bonusPoints;
   /**
    * arcadeScore is the running arcade score, filed into highScores at the end; lastScore is the
    * entry that blinks in the table, -1 for none.
    */
   public static int arcadeScore;
   public static int lastScore;
   /**
    * Map scroll: mapScrollX moves the tiled backdrop and mapScrollY the stage icons by
    * mapScrollSpeed per tick, while mapScrollOffset counts the 88 pixels between two stages.
    */
   public static int mapScrollX;
   public static int mapScrollY;
   public static int mapScrollSpeed;
   public static int mapScrollOffset;
   public static boolean mapScrolling;
   /**
    * stage is the row of stages being played or shown; maxStage is the highest unlocked row, 4 for
    * a new game and raised by 4 per chapter.
    */
   public static int stage;
   public static int maxStage;
   /**
    * Flipped at the end of each chapter announcement; newGame sets it true.
    */
   public static boolean chapterCleared;
   /**
    * True while the chapter status lines scroll on the map; announceY is their top, starting at
    * 15.
    */
   public static boolean announcing;
   public static int announceY;
   /**
    * String shown on screen 28, taken from the stage's win or lose column by updateRound.
    */
   public static int resultText = -1;
   /**
    * Column indices into each row of stages.
    */
   public static int iconColumn = 0;
   public static int typeColumn = 1;
   public static int nameColumn = 2;
   public static int groupColumn = 3;
   public static int winTextColumn = 4;
   public static int loseTextColumn = 5;
   /**
    * One row per map position, 22 rows: rows 1 to 20 are playable, and rows 0 and 21, with type
    * 100, only close the ends of the map. Type 0 opens the shop, 1 a normal round and 2 a
    * challenge round; rows 4, 8, 12, 16 and 20 are challenges, and the group column numbers the
    * chapters 0 to 4 for the GameData tables.
    */
   public static int[][] stages = {{0, 100, -1, 0, -1, -1}, {2, 1, 79, 0, 112, 122}, {3, 1, 80, 0, 113, 123},
         {1, 0, 78, 0, -1, -1}, {4, 2, 81, 0, 142, 141}, {2, 1, 82, 1, 114, 124}, {3, 1, 83, 1, 115, 125},
         {1, 0, 78, 1, -1, -1}, {4, 2, 84, 1, 142, 141}, {2, 1, 85, 2, 116, 126}, {3, 1, 86, 2, 117, 127},
         {1, 0, 78, 2, -1, -1}, {4, 2, 87, 2, 142, 141}, {2, 1, 88, 3, 118, 128}, {3, 1, 89, 3, 119, 129},
         {1, 0, 78, 3, -1, -1}, {4, 2, 90, 3, 142, 141}, {2, 1, 91, 4, 120, 130}, {3, 1, 92, 4, 121, 131},
         {1, 0, 78, 4, -1, -1}, {4, 2, 93, 4, 143, 141}, {5, 100, -1, 4, -1, -1}};
   /**
    * Asks initStageMap to scroll one stage right on the next map visit; set after a normal win and
    * when leaving the shop.
    */
   public static boolean scrollToNext;
   /**
    * Shop page: 0 browse, 1 what is missing, 3 the craft result, 4 a page with the weapon and its
    * name; 2 has no handling.
    */
   public static int shopState;
   public static int shopCursor;
   /**
    * Row of weaponTable on show, cycled from 0 to 12.
    */
   public static int shopItem;
   public static int ingredientA;
   public static int ingredientB;
   public static boolean craftSuccess;
   public static boolean canCraft;
   /**
    * x of the current one-line ticker text; painters move it 5 pixels left per frame and put it
    * back at 240 once it has left the screen.
    */
   public static int tickerX;
   /**
    * Both are set by checkCraftable on each shop tick and read by the page that lists what is
    * missing.
    */
   public static boolean hasIngredients;
   public static boolean hasMoney;
   /**
    * Arcade table in descending order; entries 0 to 3 are shown and saved, and entry 4 only
    * receives what insertHighScore pushes out.
    */
   public static int[] highScores = new int[5];
   /**
    * Clamped to 0 to 9999 when a score is added, and saved as a 16-bit value.
    */
   public static int money;
   public static int previousWeapon;
   /**
    * Weapon select fade: positive counts down while the previous weapon shows and fadeAlpha rises,
    * negative counts up while the new one shows and it falls, and 0 accepts input.
    */
   public static int switchFade;
   public static int fadeAlpha;
   /**
    * Thirty drops are set up, of which the first rainCount are moved and drawn.
    */
   static int[] rainX = new int[30];
   static int[] rainY = new int[30];
   static byte[] rainSpeedY = new byte[30];
   static byte[] rainSpeedX = new byte[30];
   /**
    * Becomes true once drawRain has placed the drops; never cleared here.
    */
   static boolean rainReady = false;
   static int rainCount = 20;
   /**
    * A bit is set once a help page is dismissed: 1 map, 2 round, 4 shop, 8 challenge round, 0x10
    * weapon select, 0x20 second shop page, 0x40 rounds of stage group 1.
    */
   public static int tutorialFlags;
   /**
    * Size of the last number measured by measureDigits, used to anchor it.
    */
   public static int digitsWidth;
   public static int digitsHeight;
   /**
    * Row of translucent black for shadeRect, allocated on first use.
    */
   private static int[] shadeRow;
   /**
    * Indexed by the track number given to playMusic; musicTypes and musicData use the same index,
    * so the three must stay aligned.
    */
   public static final String[] musicFiles = {"m_title.mid", "m_lv_start.mid", "m_lv_over.mid", "m_click.mid", "reward.mid",
         "m_hit.mid", "ddd.mid"};
   public static final String[] musicTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
         "audio/midi", "audio/midi"};
   /**
    * The single music Player, replaced each time playMusic starts a track.
    */
   public static Player player;
   static byte[][] musicData = new byte[musicFiles.length][];
   /**
    * Set when persistSave finds no record; the menu then starts a new game instead of unpacking
    * saveBuffer.
    */
   public static boolean saveMissing;
   /**
    * Image of the save record, laid out as described above saveGame.
    */
   static byte[] saveBuffer = new byte[31];

   /**
    * Called with step equal to TASK_INIT, TASK_PAINT, TASK_LOGIC or TASK_EXIT for the current
    * screen. Screens left as plain numbers are 23 the intro text, 24 the round tally, 25 the gift
    * sequence, 26 the stage map, 28 the result text and 29 weapon select; screen 21 has no effect
    * at any step.
    */
   public final void handleState(int step) {
      switch(MainCanvas.screenState) {
         case MainCanvas.SCREEN_INITSTAGE:
            if(step == MainCanvas.TASK_INIT) {
               // Frees the splash and menu images before the game sprites load, then reads the
               // record into saveBuffer, which sets saveMissing when there is none.
               MainCanvas.splashSprite = null;
               MainCanvas.menuBackground = null;
               System.gc();
               persistSave(false);
               MainCanvas.useBackground = false;
            } else if(step == MainCanvas.TASK_PAINT) {
               ;
            } else if(step == MainCanvas.TASK_LOGIC) {
               // Story: a missing save starts a new game, otherwise saveBuffer is unpacked; both
               // lead to the loading screen.
               if(MainCanvas.mainMenuItems[MainCanvas.selectedIndex] == MainCanvas.m_story) {
                  stopMusic();
                  if(saveMissing) {
                     newGame();
                     MainCanvas.nextState = MainCanvas.SCREEN_LOADING;
                  } else {
                     loadGame();
                     MainCanvas.nextState = MainCanvas.SCREEN_LOADING;
                  }
               } else if(MainCanvas.mainMenuItems[MainCanvas.selectedIndex] == MainCanvas.m_arcade) {
                  // Arcade also reads the save, which holds the unlocked weapons and the high
                  // score table.
                  stopMusic();
                  if(saveMissing) {
                     newGame();
                  } else {
                     loadGame();
                  }

                  // Bit 0 is the starting weapon, so the mask is never empty here.
                  if(unlockFlags == 0) {
                     unlockFlags = 1;
                  }

                  // No entry blinks in the first high score table of the session.
                  lastScore = -1;
                  // trialCount limits arcade starts: 100 skips the limit, 0 lets one game through
                  // and raises the count to 1, and any other value requests a payment instead.
                  // Example: a fresh save at 0 plays once and is saved at 1, so the next arcade
                  // start asks for payment.
                  if(MainCanvas.trialCount != 100 && MainCanvas.trialCount >= 1) {
                     MainCanvas.startPayment(MainCanvas.getString(162, MainCanvas.language), 0);
                  } else {
                     MainCanvas.nextState = MainCanvas.SCREEN_LOADING;
                     if(MainCanvas.trialCount != 100) {
                        MainCanvas.trialCount++;
                        // The raised count is packed and written straight away.
                        saveGame();
                        persistSave(true);
                     }
                  }
               }

               MainCanvas.transitionPending = true;
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case MainCanvas.SCREEN_INGAME:
            if(step == MainCanvas.TASK_INIT) {
               // In arcade each entry to this screen resets score and wave before initRound
               // rebuilds the round; track 6 loops with count -1, which MMAPI treats as endless.
               if(mode == 1) {
                  resetArcade();
               }

               initRound();
               playMusic(6, -1, true);
            } else if(step == MainCanvas.TASK_PAINT) {
               drawRound();
            } else if(step == MainCanvas.TASK_LOGIC) {
               updateRound();
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case MainCanvas.SCREEN_OPTION_MENU:
            if(step == MainCanvas.TASK_INIT) {
               ;
            } else if(step == MainCanvas.TASK_PAINT) {
               MainCanvas.drawMenu(MainCanvas.optionMenuItems);
               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, 16);
            } else if(step == MainCanvas.TASK_LOGIC) {
               MainCanvas.handleMenuInput(MainCanvas.optionMenuItems);
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case MainCanvas.SCREEN_SETTINGS:
            if(step == MainCanvas.TASK_INIT) {
               MainCanvas.selectedIndex = 0;
            } else if(step == MainCanvas.TASK_PAINT) {
               // useBackground tells the two openers apart: true over the main menu image, false
               // over the game sky. Each branch layers a base panel, a mark for sound and one for
               // vibration when off, and a highlight chosen by the selected row and its state.
               MainCanvas.fillRectColor(MainCanvas.screenGraphics, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, MainCanvas.clearColor);
               if(MainCanvas.useBackground) {
                  MainCanvas.screenGraphics.drawImage(MainCanvas.menuBackground, 0, 0, 0);
                  MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 22, 120, 50, 0, 0, 0);
                  if(!MainCanvas.sfxEnabled) {
                     MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 23, 120, 50, 0, 0, 0);
                  }

                  if(!MainCanvas.vibrationEnabled) {
                     MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 24, 120, 50, 0, 0, 0);
                  }

                  if(MainCanvas.selectedIndex == 0) {
                     if(MainCanvas.sfxEnabled) {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 25, 120, 50, 0, 0, 0);
                     } else {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 26, 120, 50, 0, 0, 0);
                     }
                  } else if(MainCanvas.selectedIndex == 1) {
                     if(MainCanvas.vibrationEnabled) {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 27, 120, 50, 0, 0, 0);
                     } else {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 28, 120, 50, 0, 0, 0);
                     }
                  } else {
                     // The third row exists only in the main menu version and has one highlight.
                     MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 29, 120, 50, 0, 0, 0);
                  }
               } else {
                  drawSky(MainCanvas.screenGraphics);
                  MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 34, 120, 50, 0, 0, 0);
                  if(!MainCanvas.sfxEnabled) {
                     MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 35, 120, 50, 0, 0, 0);
                  }

                  if(!MainCanvas.vibrationEnabled) {
                     MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 36, 120, 50, 0, 0, 0);
                  }

                  if(MainCanvas.selectedIndex == 0) {
                     if(MainCanvas.sfxEnabled) {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 37, 120, 50, 0, 0, 0);
                     } else {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 38, 120, 50, 0, 0, 0);
                     }
                  } else if(MainCanvas.selectedIndex == 1) {
                     if(MainCanvas.vibrationEnabled) {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 39, 120, 50, 0, 0, 0);
                     } else {
                        MainCanvas.menuSprite.paintFrame(MainCanvas.screenGraphics, 40, 120, 50, 0, 0, 0);
                     }
                  }
               }

               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, 16);
            } else if(step == MainCanvas.TASK_LOGIC) {
               // Selection wraps at both ends over mainOptionItems or pauseOptionItems, whichever
               // menu opened this screen.
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_UP | MainCanvas.KEY_NUM2)) {
                  MainCanvas.selectedIndex--;
                  if(MainCanvas.selectedIndex < 0) {
                     if(MainCanvas.useBackground) {
                        MainCanvas.selectedIndex = MainCanvas.mainOptionItems.length - 1;
                     } else {
                        MainCanvas.selectedIndex = MainCanvas.pauseOptionItems.length - 1;
                     }
                  }
               } else if(MainCanvas.isKeyPressed(MainCanvas.KEY_DOWN | MainCanvas.KEY_NUM8)) {
                  MainCanvas.selectedIndex++;
                  if(MainCanvas.useBackground) {
                     if(MainCanvas.selectedIndex >= MainCanvas.mainOptionItems.length) {
                        MainCanvas.selectedIndex = 0;
                     }
                  } else if(MainCanvas.selectedIndex >= MainCanvas.pauseOptionItems.length) {
                     MainCanvas.selectedIndex = 0;
                  }
               } else if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                  if(MainCanvas.selectedIndex == 0) {
                     // Turning sound on starts the music that fits the context, the title track
                     // over the main menu or the in-game track over the pause menu, without
                     // restarting a track that is already playing.
                     MainCanvas.sfxEnabled = !MainCanvas.sfxEnabled;
                     if(MainCanvas.sfxEnabled) {
                        if(MainCanvas.useBackground) {
                           playMusic(0, 1, false);
                        } else {
                           playMusic(6, -1, false);
                        }
                     } else {
                        stopMusic();
                     }
                  } else if(MainCanvas.selectedIndex == 1) {
                     MainCanvas.vibrationEnabled = !MainCanvas.vibrationEnabled;
                     if(MainCanvas.vibrationEnabled) {
                        // A 500 ms buzz confirms that vibration is on; vibrate does nothing when
                        // it is off.
                        vibrate(500);
                     }
                  } else {
                     // Any other row asks for confirmation before deleting the data.
                     MainCanvas.nextState = MainCanvas.SCREEN_CONFIRM;
                     MainCanvas.menuKind = MainCanvas.m_del;
                     MainCanvas.transitionPending = true;
                  }
               }

               // The right soft key returns to whichever menu opened the settings.
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                  if(MainCanvas.useBackground) {
                     MainCanvas.nextState = MainCanvas.SCREEN_MAIN_MENU;
                  } else {
                     MainCanvas.nextState = MainCanvas.SCREEN_OPTION_MENU;
                  }

                  MainCanvas.transitionPending = true;
               }
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case MainCanvas.SCREEN_DATA_CLEARED:
            if(step == MainCanvas.TASK_INIT) {
               // The save is read first, so that the new game keeps its trial and purchase state;
               // then the new game resets progress and rewrites the save.
               persistSave(false);
               loadGame();
               saveMissing = true;
               newGame();
            } else if(step == MainCanvas.TASK_PAINT) {
               MainCanvas.fillRectColor(MainCanvas.screenGraphics, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, MainCanvas.clearColor);
               // Confirms that the data was cleared, then returns to the settings on fire.
               MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getString(22, MainCanvas.language), 120, 80, 17, 0xFFFFFF, MainCanvas.textFont);
               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, -1);
            } else if(step == MainCanvas.TASK_LOGIC) {
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                  MainCanvas.nextState = MainCanvas.SCREEN_SETTINGS;
                  MainCanvas.transitionPending = true;
               }
            }
            break;
         case 21:
            if(step == MainCanvas.TASK_INIT) {
               ;
            } else if(step == MainCanvas.TASK_PAINT) {
               ;
            } else if(step == MainCanvas.TASK_LOGIC) {
               ;
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case MainCanvas.SCREEN_LOADING:
            if(step == MainCanvas.TASK_INIT) {
               // Loading runs one step per logic tick, adding 5 to loadStep, and loads one sprite
               // at each multiple of 10, so each tick does at most one load and the screen
               // repaints between them; sprites still held are skipped.
               MainCanvas.loadStep = 0;
               if(levelSprite == null) {
                  levelSprite = MainCanvas.loadSprite("/level.bsprite");
                  levelSprite.buildCache(0, 0, -1, -1);
                  levelSprite.finishLoading();
               }

               // Hint text is fixed in arcade and random in story, drawn from randomRange(132,
               // 139).
               if(mode == 1) {
                  textId = 140;
               } else {
                  textId = MainCanvas.randomRange(132, 139);
               }
            } else if(step == MainCanvas.TASK_PAINT) {
               MainCanvas.fillRectColor(MainCanvas.screenGraphics, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, 0);
               // Progress frame is loadStep * 20 / 100, 0 to 20; at 55 it is frame 11.
               levelSprite.paintAnimFrame(MainCanvas.screenGraphics, 1, MainCanvas.loadStep * 20 / 100, 120, 100, 0, 0, 0);
               MainCanvas.screenGraphics.setColor(261916);
               MainCanvas.screenGraphics.drawString(MainCanvas.loadStep + " %", 120, 140, 17);
               MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(textId, MainCanvas.language), 120, 180, 17, MainCanvas.textFont, 210);
            } else if(step == MainCanvas.TASK_LOGIC) {
               if(MainCanvas.loadStep == 10) {
                  if(zombieSprite == null) {
                     zombieSprite = MainCanvas.loadSprite("/zombie.bsprite");
                     zombieSprite.buildCache(0, 0, -1, -1);
                     zombieSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 20) {
                  if(npcSprite == null) {
                     npcSprite = MainCanvas.loadSprite("/npc.bsprite");
                     npcSprite.buildCache(0, 0, -1, -1);
                     npcSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 30) {
                  if(weaponSprite == null) {
                     weaponSprite = MainCanvas.loadSprite("/weapon.bsprite");
                     weaponSprite.buildCache(0, 0, -1, -1);
                     weaponSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 40) {
                  // No cache is built for the background sprites here; initRound and the arcade
                  // wave change clear their caches.
                  if(bgSprite == null) {
                     bgSprite = MainCanvas.loadSprite("/bg.bsprite");
                  }

                  if(skyAltSprite == null) {
                     skyAltSprite = MainCanvas.loadSprite("/bg_sky_1.bsprite");
                  }

                  if(skySprite == null) {
                     skySprite = MainCanvas.loadSprite("/bg_sky.bsprite");
                  }
               } else if(MainCanvas.loadStep == 50) {
                  if(fontSprite == null) {
                     fontSprite = MainCanvas.loadSprite("/font.bsprite");
                     fontSprite.buildCache(0, 0, -1, -1);
                     fontSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 60) {
                  if(speakSprite == null) {
                     speakSprite = MainCanvas.loadSprite("/speak.bsprite");
                     speakSprite.buildCache(0, 0, -1, -1);
                     speakSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 70) {
                  if(tombSprite == null) {
                     tombSprite = MainCanvas.loadSprite("/tombs.bsprite");
                     tombSprite.buildCache(0, 0, -1, -1);
                     tombSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 80) {
                  if(iconSprite == null) {
                     iconSprite = MainCanvas.loadSprite("/interface_icon.bsprite");
                     iconSprite.buildCache(0, 0, -1, -1);
                     iconSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep == 90) {
                  if(paperSprite == null) {
                     paperSprite = MainCanvas.loadSprite("/paper.bsprite");
                     paperSprite.buildCache(0, 0, -1, -1);
                     paperSprite.finishLoading();
                  }
               } else if(MainCanvas.loadStep >= 100) {
                  if(mode == 0) {
                     if(maxStage == 4) {
                        MainCanvas.nextState = 23;
                     } else {
                        MainCanvas.nextState = 26;
                     }
                  } else if(mode == 1) {
                     MainCanvas.nextState = 29;
                  }

                  MainCanvas.transitionPending = true;
               }

               MainCanvas.loadStep += 5;
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case 23:
            if(step == MainCanvas.TASK_INIT) {
               String text = MainCanvas.getString(23, MainCanvas.language);
               int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
               // Estimates the wrapped line count: each \c| marker is taken as 14 characters that
               // do not print, the rest is divided by the characters that fit in the 162-pixel
               // wrap width, measured with the first character of string 0, and each \n adds a
               // line. Example: 300 characters with 2 markers and 6-pixel characters give (300 -
               // 28) / 27 = 10 lines.
               MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
               MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
               // Text starts below the clip window, which runs from y 41 for 122 pixels, and
               // scrolls up through it.
               textY = 180;
               playMusic(3, 1, true);
            } else if(step == MainCanvas.TASK_PAINT) {
               drawSky(MainCanvas.screenGraphics);
               shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
               paperSprite.paintFrame(MainCanvas.screenGraphics, 1, 120, 130, 0, 0, 0);
               MainCanvas.screenGraphics.setClip(0, 41, 240, 122);
               MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(23, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
               MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
               // Scrolling is done in the paint step here; once the last line has passed the top
               // of the window at y 41, the map opens.
               textY -= 2;
               if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 41) {
                  MainCanvas.nextState = 26;
                  MainCanvas.transitionPending = true;
               }

               if(speakSprite != null) {
                  // Talking animation: three frames, each held for 4 values of frameCount.
                  speakSprite.paintFrame(MainCanvas.screenGraphics, MainCanvas.frameCount / 4 % 3, 168, 310, 0, 0, 0);
               }

               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 19, -1);
            } else if(step == MainCanvas.TASK_LOGIC) {
               // Fire or the left soft key skips the intro.
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                  MainCanvas.nextState = 26;
                  MainCanvas.transitionPending = true;
               }
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case 24:
            if(step == MainCanvas.TASK_INIT) {
               if(paperSprite == null) {
                  // The paper sprite may have been released, so it is reloaded here without
                  // building a cache.
                  paperSprite = MainCanvas.loadSprite("/paper.bsprite");
               }

               // Guards the accuracy division below when no swing was made.
               if(shots == 0) {
                  shots = 1;
               }

               // Story score: 150 per hit of the best combo, 100 per other hit, plus 50 per
               // accuracy point above 100, which is negative below 100 percent. Example: 20 hits,
               // best combo 8 and 25 shots give 1200 + 1200 + (80 - 100) * 50 = 1400.
               score = maxCombo * 100 * 3 / 2 + (hits - maxCombo) * 100 + (hits * 100 / shots - 100) * 50;
               playMusic(4, 1, true);
            } else if(step == MainCanvas.TASK_PAINT) {
               drawSky(MainCanvas.screenGraphics);
               paperSprite.paintFrame(MainCanvas.screenGraphics, 0, 120, 130, 0, 0, 0);
               // Tally rows from y 70 to 185, each a fontSprite frame as a label followed by a
               // value drawn with drawNumber.
               fontSprite.paintFrame(MainCanvas.screenGraphics, 29, 120, 49, 0, 0, 0);
               fontSprite.paintFrame(MainCanvas.screenGraphics, 30, 50, 70, 0, 0, 0);
               drawNumber(MainCanvas.screenGraphics, hits, 160, 70, 0, 0);
               fontSprite.paintFrame(MainCanvas.screenGraphics, 31, 50, 95, 0, 0, 0);
               drawNumber(MainCanvas.screenGraphics, maxCombo, 160, 95, 0, 0);
               fontSprite.paintFrame(MainCanvas.screenGraphics, 32, 50, 120, 0, 0, 0);
               drawNumber(MainCanvas.screenGraphics, hits * 100 / shots, 160, 120, 0, 0);
               fontSprite.paintFrame(MainCanvas.screenGraphics, 22, 190, 120, 0, 0, 0);
               fontSprite.paintFrame(MainCanvas.screenGraphics, 33, 50, 145, 0, 0, 0);

               for(int slot = 0; slot < itemSlots.length; ++slot) {
                  if(itemSlots[slot] != -1) {
                     iconSprite.paintAnimFrame(MainCanvas.screenGraphics, itemSlots[slot] + 4, 0, 145 + slot * 26, 159, 0, 0, 0);
                  }
               }

               fontSprite.paintFrame(MainCanvas.screenGraphics, 34, 50, 185, 0, 0, 0);
               // Arcade shows the running arcadeScore, story the score just computed.
               drawNumber(MainCanvas.screenGraphics, mode == 1 ? arcadeScore : score, 160, 185, 0, 0);
               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, -1);
            } else if(step == MainCanvas.TASK_LOGIC) {
               // Winning stage 20 in story before weapon 13 is unlocked (bit 0x2000) leads to the
               // gift sequence; other story results go to the result text and arcade goes back to
               // a new round.
               if(MainCanvas.isKeyReleased(MainCanvas.KEY_SOFT_LEFT)) {
                  if(mode == 0) {
                     if(stage == 20 && roundActor.state == 2 && (unlockFlags & 0x2000) == 0) {
                        MainCanvas.nextState = 25;
                     } else {
                        MainCanvas.nextState = 28;
                     }
                  } else {
                     MainCanvas.nextState = MainCanvas.SCREEN_INGAME;
                  }

                  // Arcade files the score and marks it to blink; story adds the score to money,
                  // clamped to 0 to 9999 so it fits the 16-bit saved field, and a negative score
                  // lowers money down to 0.
                  if(mode == 1) {
                     insertHighScore(arcadeScore);
                     lastScore = arcadeScore;
                  } else if(mode == 0) {
                     money += score;
                     if(money > 9999) {
                        money = 9999;
                     } else if(money < 0) {
                        money = 0;
                     }
                  }

                  // saveGame packs the fields into saveBuffer and persistSave(true) writes it; the
                  // order matters because persistSave only copies the buffer.
                  saveGame();
                  persistSave(true);
                  MainCanvas.transitionPending = true;
               }
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case 25:
            if(step == MainCanvas.TASK_INIT) {
               if(paperSprite == null) {
                  paperSprite = MainCanvas.loadSprite("/paper.bsprite");
               }

               if(giftSprite == null) {
                  giftSprite = MainCanvas.loadSprite("/gift.bsprite");
                  giftSprite.buildCache(0, 0, -1, -1);
                  giftSprite.finishLoading();
               }

               // Lays out the first page's text and sets its start row before the first paint.
               setDialogText(143);
               giftStep = 0;
               playMusic(0, 1, true);
            } else if(step == MainCanvas.TASK_PAINT) {
               drawSky(MainCanvas.screenGraphics);
               shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
               paperSprite.paintFrame(MainCanvas.screenGraphics, 1, 120, 130, 0, 0, 0);
               // Pages 0, 1 and 4 are scrolling text, page 2 plays the gift animation and page 3
               // shows weapon frame 52, which is 13 * 4, the frame drawWeaponSelect uses for
               // weapon 13.
               switch(giftStep) {
                  case 0:
                     MainCanvas.screenGraphics.setClip(0, 41, 240, 122);
                     MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(143, MainCanvas.language), 120, textY, 17, MainCanvas.textFont, 162);
                     MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                     break;
                  case 1:
                     MainCanvas.screenGraphics.setClip(0, 41, 240, 122);
                     MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(144, MainCanvas.language), 120, textY, 17, MainCanvas.textFont, 162);
                     MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                     break;
                  case 2:
                     giftSprite.paintAnimation(MainCanvas.screenGraphics, giftSprite, 0, 120, 100, 0, 0, 0, true);
                     break;
                  case 3:
                     weaponSprite.paintFrame(MainCanvas.screenGraphics, 52, 120, 100, 0, 0, 0);
                     break;
                  case 4:
                     MainCanvas.screenGraphics.setClip(0, 41, 240, 122);
                     MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(145, MainCanvas.language), 120, textY, 17, MainCanvas.textFont, 162);
                     MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                     break;
                  default:
                     break;
               }

               if(speakSprite != null) {
                  speakSprite.paintFrame(MainCanvas.screenGraphics, MainCanvas.frameCount / 4 % 3, 168, 310, 0, 0, 0);
               }

               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 19, -1);
            } else if(step == MainCanvas.TASK_LOGIC) {
               switch(giftStep) {
                  case 0:
                     // Text taller than three lines scrolls up 2 pixels per tick and restarts at
                     // 180 once its bottom passes y 41; shorter text stays at the row
                     // setDialogText chose.
                     if(MainCanvas.lineCount > 3) {
                        textY -= 2;
                     }

                     if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 41) {
                        textY = 180;
                     }

                     // Each confirmed page lays out the text of the next one.
                     if(MainCanvas.isKeyReleased(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                        ++giftStep;
                        setDialogText(144);
                     }
                     break;
                  case 1:
                     if(MainCanvas.lineCount > 3) {
                        textY -= 2;
                     }

                     if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 41) {
                        textY = 180;
                     }

                     if(MainCanvas.isKeyReleased(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                        ++giftStep;
                        setDialogText(145);
                     }
                     break;
                  case 2:
                     if(MainCanvas.isKeyReleased(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                        ++giftStep;
                     }
                     break;
                  case 3:
                     if(MainCanvas.isKeyReleased(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                        ++giftStep;
                     }
                     break;
                  case 4:
                     if(MainCanvas.lineCount > 3) {
                        textY -= 2;
                     }

                     if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 41) {
                        textY = 180;
                     }

                     if(MainCanvas.isKeyReleased(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                        // The last page grants weapon 13, selects it, saves, and drops the game
                        // sprites before the main menu.
                        selectedWeapon = 13;
                        unlockFlags |= 0x2000;
                        saveGame();
                        persistSave(true);
                        releaseResources();
                        MainCanvas.nextState = MainCanvas.SCREEN_MAIN_MENU;
                        MainCanvas.transitionPending = true;
                     }
                     break;
                  default:
                     break;
               }
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case 26:
            if(step == MainCanvas.TASK_INIT) {
               // On a story visit before the map help is dismissed, help text 148 is laid out for
               // the overlay, starting at 220 below its window at y 80.
               initStageMap();
               if(mode == 0 && (tutorialFlags & 1) == 0) {
                  String text = MainCanvas.getString(148, MainCanvas.language);
                  int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
                  MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
                  MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
                  textY = 220;
               }
            } else if(step == MainCanvas.TASK_PAINT) {
               drawStageMap(MainCanvas.screenGraphics);
            } else if(step == MainCanvas.TASK_LOGIC) {
               updateStageMap();
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case MainCanvas.SCREEN_SHOP:
            if(step == MainCanvas.TASK_INIT) {
               initShop();
            } else if(step == MainCanvas.TASK_PAINT) {
               drawShop(MainCanvas.screenGraphics);
            } else if(step == MainCanvas.TASK_LOGIC) {
               updateShop();
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case 28:
            if(step == MainCanvas.TASK_INIT) {
               if(paperSprite == null) {
                  paperSprite = MainCanvas.loadSprite("/paper.bsprite");
               }

               // Result text follows the same layout rule as setDialogText: more than three lines
               // scroll from 180, shorter text stays at 50; here the paint step does the
               // scrolling.
               String text = MainCanvas.getString(resultText, MainCanvas.language);
               int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
               MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
               MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
               if(MainCanvas.lineCount > 3) {
                  textY = 180;
               } else {
                  textY = 50;
               }

               playMusic(2, 1, true);
            } else if(step == MainCanvas.TASK_PAINT) {
               drawSky(MainCanvas.screenGraphics);
               shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
               paperSprite.paintFrame(MainCanvas.screenGraphics, 1, 120, 130, 0, 0, 0);
               MainCanvas.screenGraphics.setClip(0, 41, 240, 122);
               MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(resultText, MainCanvas.language), 120, textY, 17, MainCanvas.textFont, 162);
               MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
               if(MainCanvas.lineCount > 3) {
                  textY -= 2;
               }

               if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 41) {
                  textY = 180;
               }

               if(speakSprite != null) {
                  speakSprite.paintFrame(MainCanvas.screenGraphics, MainCanvas.frameCount / 4 % 3, 168, 310, 0, 0, 0);
               }

               MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 19, -1);
            } else if(step == MainCanvas.TASK_LOGIC) {
               if(MainCanvas.isKeyReleased(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
                  // After stage 20 is won the game releases its sprites and returns to the main
                  // menu; other results go back to the map, where a win may scroll on or run the
                  // chapter announcement.
                  if(stage == 20 && roundActor.state == 2) {
                     releaseResources();
                     MainCanvas.nextState = MainCanvas.SCREEN_MAIN_MENU;
                  } else {
                     MainCanvas.nextState = 26;
                  }

                  MainCanvas.transitionPending = true;
               }
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         case 29:
            if(step == MainCanvas.TASK_INIT) {
               // Opens with the overlay at alpha 200 fading out over the current weapon while
               // switchFade counts up from -20; at 15 per tick it is clear after 14 ticks.
               switchFade = -20;
               fadeAlpha = 200;
               if(mode == 0 && (tutorialFlags & 0x10) == 0) {
                  String text = MainCanvas.getString(152, MainCanvas.language);
                  int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
                  MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
                  MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
                  textY = 220;
               }
            } else if(step == MainCanvas.TASK_PAINT) {
               drawWeaponSelect(MainCanvas.screenGraphics);
            } else if(step == MainCanvas.TASK_LOGIC) {
               updateWeaponSelect();
            } else if(step == MainCanvas.TASK_EXIT) {
               ;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Arcade starts on stage 4, the first challenge row, whose group column 0 selects the first
    * entries of the GameData tables; each later wave adds 4 rows.
    */
   private static void resetArcade() {
      challengeMode = false;
      stage = 4;
      arcadeScore = 0;
      waveDelay = 0;
      bgPhase = 0;
      finalWave = false;
   }

   /**
    * Resets the per-round fields: reuses actors made on an earlier round, arms the timer, clears
    * items, holes and combo counters, refills ammo in challenge rounds and resets the darkening.
    * It also frees the background caches, runs the collector and selects hud cache set 4, then
    * lays out any pending help page.
    */
   private static void initRound() {
      MainCanvas.gameTicks = 0;
      if(roundActor == null) {
         roundActor = new Actor(4);
         roundActor.sprite = fontSprite;
      }

      // setState(0) restarts the intro animation that updateRound plays before play begins.
      roundActor.setState(0);
      roundActor.hitState = 0;
      roundActor.hitTimer = 0;
      roundActor.x = 120;
      roundActor.y = 160;
      progress = 0;
      // Arcade opens with the high score table, which the player closes to start playing.
      if(mode == 1) {
         showHighScores = true;
         maxTimer = 500;
      } else {
         showHighScores = false;
         maxTimer = 600;
      }

      timer = maxTimer;
      targetSlot = -1;
      if(weapon == null) {
         weapon = new Actor(2);
         weapon.sprite = weaponSprite;
      }

      // The weapon actor's state is the selected weapon index.
      weapon.setState(selectedWeapon);
      if(pickup == null) {
         pickup = new Actor(3);
         pickup.sprite = iconSprite;
      }

      pickupActive = false;

      for(int i = 0; i < itemSlots.length; ++i) {
         itemSlots[i] = -1;
      }

      for(int i = 0; i < holeOccupied.length; ++i) {
         holeOccupied[i] = false;
      }

      hits = 0;
      pickupStep = 0;
      bonusActive = false;
      maxCombo = 0;
      combo = 0;
      swingStarted = false;
      comboBroken = false;
      shots = 0;
      score = 0;
      swinging = false;
      spawnTimer = 10;
      if(enemies == null) {
         enemies = new Actor[9];
      }

      // Old enemies stay allocated but are marked inactive, so spawnEnemies reuses them.
      for(int i = 0; i < 9; ++i) {
         if(enemies[i] != null) {
            enemies[i].active = 0;
         }
      }

      idleFrames = 0;
      drawCount = 0;
      if(challengeMode) {
         // Only challenge rounds use ammo.
         ammo = GameData.weaponAmmo[selectedWeapon];
      }

      announcing = false;
      shaking = false;
      // About one round in two has rain, chosen by the parity of frameCount.
      raining = MainCanvas.frameCount % 2 == 0;
      targetDarkness = 0;
      darkness = 0;
      renderedDarkness = 0;
      darknessDirty = false;
      // Without darkImage, drawBackground falls back to the plain buffer until darkness grows
      // again.
      darkImage = null;
      bgSprite.clearCache();
      skySprite.clearCache();
      skyAltSprite.clearCache();
      System.gc();
      // useCacheSet selects the hud sprite's set 4 for the round, as initStageMap does with set 5
      // for the map.
      BSprite.useCacheSet(hudSprite.cacheSets[4], 4);
      // Each pending help page recomputes lineCount and starts its text at 220, under a window
      // from y 80; drawRound and updateRound check the pages in the order of flags 2, 8 and 0x40.
      if(mode == 0 && (tutorialFlags & 2) == 0) {
         String text = MainCanvas.getString(149, MainCanvas.language);
         int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
         MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
         MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
         textY = 220;
      }

      if(mode == 0 && (tutorialFlags & 0x40) == 0 && currentStageGroup() == 1) {
         String text = MainCanvas.getString(154, MainCanvas.language);
         int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
         MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
         MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
         textY = 220;
      }

      if(mode == 0 && (tutorialFlags & 8) == 0 && challengeMode) {
         String text = MainCanvas.getString(151, MainCanvas.language);
         int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
         MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
         MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
         textY = 220;
      }

   }

   /**
    * Paints one round frame back to front: background, tombs, rain, soft keys, HUD, actors by y,
    * pickup, combo, arcade bonus and countdown, then at most one overlay, a help page or the
    * arcade high score table.
    */
   private static void drawRound() {
      drawBackground(MainCanvas.screenGraphics);
      drawTombs(MainCanvas.screenGraphics);
      if(raining) {
         drawRain();
      }

      MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 17, -1);
      drawHud(MainCanvas.screenGraphics);

      for(int i = 0; i < drawCount; ++i) {
         Actor actor = drawList[i];
         actor.draw(MainCanvas.screenGraphics, -shakeX, -shakeY);
         // Actor animations advance only after the round's intro animation has finished.
         if(roundActor.isFinished()) {
            actor.nextFrame();
         }
      }

      drawPickup(MainCanvas.screenGraphics);
      drawCombo(MainCanvas.screenGraphics);
      if(mode == 1 && bonusActive && MainCanvas.frameCount % 2 == 0) {
         // Bonus points blink over the weapon on even frames.
         drawNumber(MainCanvas.screenGraphics, bonusPoints, weapon.x, weapon.y, 17, 0);
      }

      if(mode == 1 && finalWave && timer > 0) {
         // The final arcade wave shows timer / 10, so 1000 ticks show as 100.
         drawNumber(MainCanvas.screenGraphics, timer / 10, 10, 80, 20, 1);
      }

      // A help overlay dims the field, draws a paper page with a title and scrolls the text
      // through a window from y 80, 140 pixels high, restarting at 220 once the text has passed.
      if(mode == 0 && (tutorialFlags & 2) == 0) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(MainCanvas.screenGraphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         MainCanvas.screenGraphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(149, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, -1);
      } else if(mode == 0 && (tutorialFlags & 8) == 0 && challengeMode) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(MainCanvas.screenGraphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         MainCanvas.screenGraphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(151, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, -1);
      } else if(mode == 0 && (tutorialFlags & 0x40) == 0 && currentStageGroup() == 1) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(MainCanvas.screenGraphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         MainCanvas.screenGraphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(154, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 15, -1);
      } else if(showHighScores) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(MainCanvas.screenGraphics, 1, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(155, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);

         // Four of the five entries are shown, each with its rank from 1.
         for(int i = 0; i < 4; ++i) {
            // the score just reached blinks
            if(highScores[i] != lastScore || MainCanvas.frameCount / 8 % 2 == 0) {
               drawNumber(MainCanvas.screenGraphics, i + 1, 50, 70 + 25 * i, 0, 1);
               drawNumber(MainCanvas.screenGraphics, highScores[i], 120, 70 + 25 * i + 5, 17, 0);
            }
         }

         MainCanvas.drawSoftKeys(MainCanvas.screenGraphics, 19, 16);
      }

   }

   /**
    * One tick of round logic, taking the first branch that applies: a pending help page or the
    * high score table only waits for keys, the intro animation plays, a finished round with
    * outcome 1, 2 or 3 moves to the tally screen, and otherwise play runs.
    */
   private static void updateRound() {
      if(mode == 0 && (tutorialFlags & 2) == 0) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 2;
         }
      } else if(mode == 0 && (tutorialFlags & 8) == 0 && challengeMode) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 8;
         }
      } else if(mode == 0 && (tutorialFlags & 0x40) == 0 && currentStageGroup() == 1) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 0x40;
         }
      } else if(showHighScores) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            showHighScores = false;
         } else if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            MainCanvas.nextState = MainCanvas.SCREEN_CONFIRM;
            // The dialog asks whether to quit to the main menu.
            MainCanvas.menuKind = MainCanvas.m_quitToMenu;
            MainCanvas.transitionPending = true;
         }
      } else if(!roundActor.isFinished()) {
         roundActor.draw(MainCanvas.screenGraphics, 0, 0);
         roundActor.nextFrame();
      } else if(roundActor.state == 1) {
         MainCanvas.nextState = 24;
         MainCanvas.transitionPending = true;
         // Both losing outcomes show the stage's lose text and do not move the map on.
         resultText = stages[stage][loseTextColumn];
         scrollToNext = false;
      } else if(roundActor.state == 2) {
         MainCanvas.nextState = 24;
         // A challenge win starts the chapter announcement for the next map visit; a normal win
         // makes the map scroll to the next stage.
         if(challengeMode) {
            announcing = true;
            announceY = 15;
            resultText = stages[stage][winTextColumn];
            scrollToNext = false;
         } else {
            resultText = stages[stage][winTextColumn];
            scrollToNext = true;
         }

         MainCanvas.transitionPending = true;
      } else if(roundActor.state == 3) {
         MainCanvas.nextState = 24;
         resultText = stages[stage][loseTextColumn];
         MainCanvas.transitionPending = true;
         scrollToNext = false;
      } else {
         // Play order: spawn, rebuild the draw list with the weapon first, update and sort active
         // enemies, then the combo and the pickup.
         spawnEnemies();
         drawCount = 0;
         updateWeapon();

         // The first null slot ends the loop; slots are created lowest first, so no later slot
         // exists.
         for(int i = 0; i < 9 && enemies[i] != null; ++i) {
            if(enemies[i].active != 0) {
               enemies[i].update();
               addToDrawList(enemies[i]);
            }
         }

         updateCombo();
         updatePickup();
         if(challengeMode) {
            // Running out of ammo loses a challenge round; only the timeout and the pickup end it
            // otherwise.
            if(ammo < 0) {
               roundActor.setState(3);
            }
         } else if(mode == 1) {
            // Arcade timeout: nothing spawns while timer is not positive, and after 41 ticks the
            // next wave starts. With accuracy of 80 or more the stage moves 4 rows on (4, 8, 12,
            // 16, 20); from 20 it would pass 20, so stage stays 20 and the final wave gets 1000
            // ticks. Lower accuracy makes the current stage the final wave at 500 ticks, and a
            // timeout in the final wave ends the game.
            if(timer < 0) {
               int accuracy = 0;
               if(shots > 0) {
                  accuracy = hits * 100 / shots;
               }

               if(!finalWave) {
                  if(accuracy >= 80) {
                     ++waveDelay;
                     if(waveDelay > 40) {
                        waveDelay = 0;
                        stage += 4;
                        if(stage > 20) {
                           stage = 20;
                           finalWave = true;
                           timer = 1000;
                        } else {
                           timer = 500;
                        }

                        // Runs 0, 1, 2, 3, 0: the pre-increment stores the new value, which is
                        // then assigned back unchanged.
                        bgPhase = bgPhase > 2 ? 0 : ++bgPhase;
                        skyAltSprite.clearCache();
                        skySprite.clearCache();
                        bgSprite.clearCache();
                     }
                  } else {
                     ++waveDelay;
                     if(waveDelay > 40) {
                        waveDelay = 0;
                        timer = 500;
                        bgPhase = bgPhase > 2 ? 0 : ++bgPhase;
                        skyAltSprite.clearCache();
                        skySprite.clearCache();
                        bgSprite.clearCache();
                        finalWave = true;
                     }
                  }
               } else {
                  roundActor.setState(1);
               }
            } else {
               --timer;
            }
         } else {
            // Story rounds lose when the timer goes below zero.
            --timer;
            if(timer < 0) {
               roundActor.setState(1);
            }
         }

         // Progress decays by the group's rate each tick and is floored at 0, which also undoes a
         // combo reset that took it negative earlier in the tick.
         progress -= GameData.progressDecay[currentStageGroup()];
         if(progress < 0) {
            progress = 0;
         }

         // Reaching the group's goal wins the round.
         if(progress >= GameData.progressGoal[currentStageGroup()]) {
            roundActor.setState(2);
         }

         // Arcade and challenge rounds zero progress every tick after the test above, so it does
         // not build up across ticks.
         if(mode == 1 || mode == 0 && challengeMode) {
            progress = 0;
         }

         // The left soft key pauses into the option menu.
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_LEFT)) {
            MainCanvas.nextState = MainCanvas.SCREEN_OPTION_MENU;
            MainCanvas.transitionPending = true;
         }

      }
   }

   /**
    * Drops the round actors, game sprites and off-screen buffer and runs the collector; hudSprite,
    * the menu sprites and cached music are kept. Each loader tests for null, so the next loading
    * screen reloads what was dropped.
    */
   public static void releaseResources() {
      weapon = null;
      enemies = null;

      for(int i = 0; i < drawList.length; ++i) {
         drawList[i] = null;
      }

      roundActor = null;
      pickup = null;
      levelSprite = null;
      zombieSprite = null;
      npcSprite = null;
      weaponSprite = null;
      bgSprite = null;
      skySprite = null;
      skyAltSprite = null;
      paperSprite = null;
      speakSprite = null;
      tombSprite = null;
      giftSprite = null;
      iconSprite = null;
      fontSprite = null;
      bufferImage = null;
      bufferGraphics = null;
      System.gc();
   }

   /**
    * Left bar: the timer, except in challenge rounds. Right bar: accuracy in arcade, ammo in
    * challenge, progress otherwise. Then the warning icon, weapon icon, score or hit count and
    * collected items.
    */
   private static void drawHud(Graphics graphics) {
      if(hudSprite != null) {
         hudSprite.paintAnimation(graphics, hudSprite, 4, 120, 0, 17, 0, 0, true);
         if(!challengeMode) {
            // The bar's clip width is timer * 60 / maxTimer: 300 of 600 ticks shows 30 pixels;
            // below a quarter of maxTimer a second frame is drawn.
            graphics.setClip(39, 11, timer * 60 / maxTimer, 10);
            if(timer < maxTimer / 4) {
               hudSprite.paintFrame(graphics, 23, 39, 11, 0, 0, 0);
            } else {
               hudSprite.paintFrame(graphics, 8, 39, 11, 0, 0, 0);
            }

            graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         }

         if(mode == 1) {
            int accuracy = 0;
            if(shots > 0) {
               accuracy = hits * 100 / shots;
            }

            // Accuracy is hidden while a swing is under way with a weapon hitState of 0. The bar
            // grows leftward from x 200: accuracy 75 gives a 45-pixel clip starting at 155,
            // blinking while below 80.
            if(!swinging || weapon.hitState != 0) {
               graphics.setClip(200 - accuracy * 60 / 100, 11, accuracy * 60 / 100, 10);
               if(accuracy < 80 && MainCanvas.frameCount % 2 == 0) {
                  hudSprite.paintFrame(graphics, 23, 140, 11, 0, 0, 0);
               } else {
                  hudSprite.paintFrame(graphics, 9, 140, 11, 0, 0, 0);
               }

               graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
               drawNumber(graphics, accuracy, 170, 11, 17, 0);
            }
         } else if(challengeMode) {
            // Ammo bar, same shape as the accuracy bar: with 20 of 40 ammo it is 30 pixels from x
            // 170, drawn with a second frame below a quarter.
            graphics.setClip(200 - ammo * 60 / GameData.weaponAmmo[selectedWeapon], 11, ammo * 60 / GameData.weaponAmmo[selectedWeapon], 10);
            if(ammo < GameData.weaponAmmo[selectedWeapon] / 4) {
               hudSprite.paintFrame(graphics, 23, 140, 11, 0, 0, 0);
            } else {
               hudSprite.paintFrame(graphics, 9, 140, 11, 0, 0, 0);
            }

            graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         } else {
            // Progress bar against the stage group's goal: half the goal gives 30 pixels from x
            // 170.
            graphics.setClip(200 - progress * 60 / GameData.progressGoal[currentStageGroup()], 11, progress * 60 / GameData.progressGoal[currentStageGroup()], 10);
            hudSprite.paintFrame(graphics, 9, 140, 11, 0, 0, 0);
            graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         }

         if(challengeMode) {
            if(ammo < GameData.weaponAmmo[selectedWeapon] / 4) {
               iconSprite.paintAnimFrame(graphics, 3, MainCanvas.frameCount % 2, 16, 7, 0, 0, 0);
            } else {
               iconSprite.paintAnimFrame(graphics, 2, 0, 16, 7, 0, 0, 0);
            }
         } else if(timer < maxTimer / 4) {
            iconSprite.paintAnimFrame(graphics, 3, MainCanvas.frameCount % 2, 16, 7, 0, 0, 0);
         } else {
            iconSprite.paintAnimFrame(graphics, 2, 0, 16, 7, 0, 0, 0);
         }

         // Weapons share HUD icons in groups: 0 to 2, 3 to 5, 6 to 8, 9 alone, 10 to 12 and 13;
         // the even step plus 15 picks the animation, so weapon 7 uses animation 19.
         int weaponIcon;
         if(selectedWeapon <= 2) {
            weaponIcon = 0;
         } else if(selectedWeapon <= 5) {
            weaponIcon = 2;
         } else if(selectedWeapon <= 8) {
            weaponIcon = 4;
         } else if(selectedWeapon == 9) {
            weaponIcon = 6;
         } else if(selectedWeapon <= 12) {
            weaponIcon = 8;
         } else {
            weaponIcon = 10;
         }

         weaponIcon += 15;
         iconSprite.paintAnimFrame(graphics, weaponIcon, 0, 214, 20, 0, 0, 0);
         // The arcade score blinks while the field shakes.
         if(mode == 1) {
            if(shaking) {
               if(MainCanvas.frameCount % 2 == 0) {
                  drawNumber(graphics, arcadeScore, 75, 297, 17, 1);
               }
            } else {
               drawNumber(graphics, arcadeScore, 75, 297, 17, 1);
            }
         } else {
            // Story shows the bonus icon, animated while bonusActive, and the hit count.
            if(bonusActive) {
               iconSprite.paintAnimFrame(graphics, 1, MainCanvas.frameCount % 2, 32, 290, 0, 0, 0);
            } else {
               iconSprite.paintAnimFrame(graphics, 0, 0, 32, 290, 0, 0, 0);
            }

            fontSprite.paintFrame(graphics, 11, 60, 299, 0, 0, 0);
            drawNumber(graphics, hits, 75, 297, 0, 1);
         }

         for(int slot = 0; slot < itemSlots.length; ++slot) {
            if(itemSlots[slot] != -1) {
               iconSprite.paintAnimFrame(graphics, itemSlots[slot] + 4, 0, 131 + slot * 26, 305, 0, 0, 0);
            }
         }

      }
   }

   /**
    * Paints sky and background into bufferImage, then copies the buffer or its darkened version to
    * the screen; it also advances the shake and the darkening, so it must run once per painted
    * frame.
    */
   static void drawBackground(Graphics graphics) {
      if(shaking) {
         shakeX = MainCanvas.randomRange(-3, 3);
         shakeY = MainCanvas.randomRange(-3, 3);
         // Shake lasts eight frames: shakeTimer is reset once it passes 7.
         if(++shakeTimer > 7) {
            shakeTimer = 0;
            shaking = false;
         }
      } else {
         shakeY = 0;
         shakeX = 0;
      }

      if(bufferImage == null) {
         bufferImage = Image.createImage(MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
      }

      if(bufferGraphics == null) {
         bufferGraphics = bufferImage.getGraphics();
      }

      // Three looks, chosen by bgPhase in arcade and by stage % 4 in story: phase 0 or remainder 1
      // uses the alternate sky at palette 0 with background palette 1, phase 1 or remainder 2 uses
      // palettes 1 and 2, and the rest use the plain sky with background palette 0.
      if(mode == 1) {
         if(bgPhase == 0) {
            skyAltSprite.palette = 0;
            skyAltSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
            bgSprite.palette = 1;
            bgSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
         } else if(bgPhase == 1) {
            skyAltSprite.palette = 1;
            skyAltSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
            bgSprite.palette = 2;
            bgSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
         } else {
            skySprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
            bgSprite.palette = 0;
            bgSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
         }
      } else if(stage % 4 == 1) {
         skyAltSprite.palette = 0;
         skyAltSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
         bgSprite.palette = 1;
         bgSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
      } else if(stage % 4 == 2) {
         skyAltSprite.palette = 1;
         skyAltSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
         bgSprite.palette = 2;
         bgSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
      } else if(stage % 4 == 0 || stage % 4 == 3) {
         skySprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
         bgSprite.palette = 0;
         bgSprite.paintFrame(bufferGraphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
      }

      // the screen darkens as the combo grows
      if(combo >= 5) {
         // 80 at combo 5 and 10 more per further 5, capped at 120; combo 12 gives 100, and combo
         // 25 would give 130 and is capped.
         targetDarkness = combo / 5 * 10 + 80;
         if(targetDarkness > 120) {
            targetDarkness = 120;
         }
      } else {
         targetDarkness = 0;
      }

      // darkness moves 4 per frame; the pixel rebuild runs only when it is more than 40 away from
      // the level darkImage was built at. Rising from 0, the first rebuild happens at 44.
      if(darkness != targetDarkness) {
         darkness += darkness > targetDarkness ? -4 : 4;
         if(Math.abs(darkness - renderedDarkness) > 40) {
            darknessDirty = true;
         }
      }

      if(darkness != 0) {
         if(darknessDirty) {
            shadeBuffer(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, 0, darkness);
            renderedDarkness = darkness;
            darknessDirty = false;
         }

         // Until the first rebuild the plain buffer stands in.
         if(darkImage == null) {
            graphics.drawImage(bufferImage, shakeX, shakeY, 0);
         } else {
            graphics.drawImage(darkImage, shakeX, shakeY, 0);
         }
      } else {
         graphics.drawImage(bufferImage, 0, 0, 0);
      }

   }

   /**
    * Draws sky and background straight to graphics with whatever palettes drawBackground last set;
    * used behind menus and text pages.
    */
   public static void drawSky(Graphics graphics) {
      skySprite.paintFrame(graphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
      bgSprite.paintFrame(graphics, 0, 120 + shakeX, 160 + shakeY, 0, 0, 0);
   }

   /**
    * Rebuilds darkImage from a rectangle of bufferImage. The rectangle is clipped to the screen
    * and an empty one returns at once, amount is clamped to 0 to 127 as a weight out of 128, and
    * pixels are read in bands that fit BSprite.pixelBuffer. The only call here passes mode 0;
    * modes 1 and 2 vary the weight by row.
    */
   private static void shadeBuffer(int x, int y, int width, int height, int fadeMode, int amount) {
      try {
         if(x + width > MainCanvas.SCREEN_WIDTH) {
            width = MainCanvas.SCREEN_WIDTH - x;
         }

         if(y + height > MainCanvas.SCREEN_HEIGHT) {
            height = MainCanvas.SCREEN_HEIGHT - y;
         }

         if(x < 0) {
            width += x;
            x = 0;
         }

         if(y < 0) {
            height += y;
            y = 0;
         }

         if(width <= 0 || height <= 0) {
            return;
         }

         int[] pixels = BSprite.pixelBuffer;
         int level = amount;
         if(amount > 127) {
            level = 127;
         }

         if(level < 0) {
            level = 0;
         }

         // Number of rows of this width that fit in the shared pixel buffer.
         int maxRows = BSprite.pixelBuffer.length / width;
         int redBlue = 0;
         int green = 0;
         int rowLevel = 0;
         int rowOffset = 0;
         int done = 0;
         int distance = 0;
         int column = 0;
         int descending = 0;

         while(done == 0) {
            int rows;
            // A band takes the remaining rows when they fit, otherwise maxRows - 1 rows; done
            // marks the last band.
            if((rows = height - rowOffset) > maxRows) {
               rows = maxRows - 1;
            } else {
               done = 1;
            }

            int count = width * rows;
            bufferImage.getRGB(pixels, 0, width, x, y + rowOffset, width, rows);
            if(fadeMode == 0) {
               // Mode 0 walks the band backwards and blends each pixel toward the previous output
               // by level / 128, starting from black. Red and blue share one int under 0xff00ff
               // and green goes alone, so two multiplies cover three channels. Example with level
               // 64: a red of 200 after an output red of 0 becomes 200 + (0 - 200) * 64 / 128 =
               // 100.
               for(int index = count - 1; index >= 0; --index) {
                  int pixel = pixels[index];
                  int pixelRedBlue = pixel & 0xff00ff;
                  int pixelGreen = pixel & 0xff00;
                  redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * level >> 7) & 0xff00ff;
                  green = pixelGreen + ((green - pixelGreen) * level >> 7) & 0xff00;
                  pixels[index] = redBlue | green | 0xff000000;
               }
            } else if(fadeMode == 1) {
               // Modes 1 and 2 restart the blend on each row from its first pixel and scale the
               // weight by distance, which rises by one per row until half the height and then
               // falls; rowLevel is level * distance / (height / 2), capped at 100. Example: level
               // 100 and height 320 give 50 at distance 80.
               for(int index = 0; index < count; ++index) {
                  int pixel = pixels[index];
                  int pixelRedBlue = pixel & 0xff00ff;
                  int pixelGreen = pixel & 0xff00;
                  if(++column > width) {
                     column = 1;
                     if(descending == 0) {
                        ++distance;
                        if(distance > height >> 1) {
                           descending = 1;
                        }
                     } else {
                        --distance;
                     }

                     redBlue = pixelRedBlue;
                     green = pixelGreen;
                     if((rowLevel = level * distance / (height >> 1)) > 100) {
                        rowLevel = 100;
                     }
                  }

                  redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * rowLevel >> 7) & 0xff00ff;
                  green = pixelGreen + ((green - pixelGreen) * rowLevel >> 7) & 0xff00;
                  pixels[index] = redBlue | green | 0xff000000;
               }
            } else if(fadeMode == 2) {
               for(int index = count - 1; index >= 0; --index) {
                  int pixel = pixels[index];
                  int pixelRedBlue = pixel & 0xff00ff;
                  int pixelGreen = pixel & 0xff00;
                  if(++column > width) {
                     column = 1;
                     if(descending == 0) {
                        ++distance;
                        if(distance > height >> 1) {
                           descending = 1;
                        }
                     } else {
                        --distance;
                     }

                     redBlue = pixelRedBlue;
                     green = pixelGreen;
                     if((rowLevel = level * distance / (height >> 1)) > 100) {
                        rowLevel = 100;
                     }
                  }

                  redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * rowLevel >> 7) & 0xff00ff;
                  green = pixelGreen + ((green - pixelGreen) * rowLevel >> 7) & 0xff00;
                  pixels[index] = redBlue | green | 0xff000000;
               }
            }

            darkImage = Image.createRGBImage(pixels, width, height, false);
            rowOffset += rows;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * One tomb per hole, using the frame equal to the hole index and moved with the shake.
    */
   private static void drawTombs(Graphics graphics) {
      if(tombSprite != null) {
         for(int i = 0; i < 9; ++i) {
            tombSprite.paintFrame(graphics, i, spawnPoints[i][0] + shakeX, spawnPoints[i][1] + shakeY, 0, 0, 0);
         }
      }

   }

   // keeps the draw list sorted by y so lower actors are drawn on top
   private static void addToDrawList(Actor actor) {
      int index;
      // Stops at the first entry whose y is not below the new actor's, so an actor equal in y goes
      // before the existing ones. Example: ys 100, 150, 200 and a new 150 give 100, new 150, 150,
      // 200.
      for(index = 0; index < drawCount && drawList[index].y < actor.y; ++index) {
         ;
      }

      // Capacity rule: per frame at most nine enemies and the weapon are added, exactly the ten
      // slots.
      for(int i = drawCount; i > index; --i) {
         drawList[i] = drawList[i - 1];
      }

      drawList[index] = actor;
      ++drawCount;
   }

   /**
    * Spawns at most one enemy per tick once spawnTimer passes the stage group's delay (arcade has
    * its own table), into the lowest slot that is empty or inactive. If all nine are busy the
    * timer keeps growing, so the next slot to free up is filled at once; in arcade nothing spawns
    * while the wave timer is not positive.
    */
   private static void spawnEnemies() {
      if(mode != 1 || timer > 0) {
         ++spawnTimer;
         int[] delays = mode == 1 ? GameData.arcadeSpawnDelay : GameData.spawnDelay;
         if(spawnTimer > delays[currentStageGroup()]) {
            for(int i = 0; i < 9; ++i) {
               if(enemies[i] == null || enemies[i].active == 0) {
                  if(enemies[i] == null) {
                     enemies[i] = new Actor(0);
                  }

                  enemies[i].spawn();
                  spawnTimer = 0;
                  break;
               }
            }

         }
      }
   }

   /**
    * Starts a swing on the first of keys 1 to 9 pressed while idle: the weapon moves 7 pixels
    * right of the hole's centre, restarts its animation for the selected weapon and counts a shot.
    * When the animation finishes the swing ends, using one ammo in challenge rounds unless the
    * cheat is on. The weapon joins the draw list on each tick of a swing.
    */
   private static void updateWeapon() {
      if(!swinging) {
         for(int i = 0; i < keyMasks.length; ++i) {
            if(MainCanvas.isKeyPressed(keyMasks[i])) {
               targetSlot = i;
               swinging = true;
               weapon.x = spawnPoints[targetSlot][0] + 7;
               weapon.y = spawnPoints[targetSlot][1];
               weapon.setState(selectedWeapon);
               swingStarted = true;
               ++shots;
               break;
            }
         }
      }

      if(swinging) {
         if(weapon.isFinished()) {
            if(challengeMode && !MainCanvas.cheatActive) {
               --ammo;
            }

            targetSlot = -1;
            swinging = false;
         }

         addToDrawList(weapon);
      }

   }

   /**
    * Flies a collected item to a HUD item slot in stages: 0 aims, 1 and 5 pass straight on, 2 and
    * 3 each wait for a frameCount divisible by 10, 4 moves, and 6 falls into 7, which stores the
    * item or, in a challenge round, wins it. While no pickup is active idleFrames counts up.
    */
   private static void updatePickup() {
      if(pickupActive) {
         switch(pickupStep) {
            case 0:
               pickupSpeedX = 5;
               // With no free slot the flight aims at slot 0.
               int freeSlot = 0;

               for(int i = 0; i < itemSlots.length; ++i) {
                  if(itemSlots[i] == -1) {
                     freeSlot = i;
                     break;
                  }
               }

               pickupTargetX = 131 + freeSlot * 26;
               pickupTargetY = 300;
               // Vertical speed is chosen so both axes arrive together at 5 pixels per tick
               // across. Example: from (120, 200) to slot 0 at (131, 300), 100 * 5 / 11 gives 45.
               pickupSpeedY = Math.abs(pickupTargetY - pickup.y) * pickupSpeedX / Math.abs(pickup.x - pickupTargetX);
               ++pickupStep;
               break;
            case 1:
               ++pickupStep;
               break;
            case 2:
               if(MainCanvas.frameCount % 10 == 0) {
                  ++pickupStep;
               }
               break;
            case 3:
               if(MainCanvas.frameCount % 10 == 0) {
                  ++pickupStep;
               }
               break;
            case 4:
               // Arrival is decided by y alone: x stops moving within 10 pixels of the target, and
               // y must reach 5 above it.
               int arrived = 1;
               if(Math.abs(pickup.x - pickupTargetX) > 10) {
                  if(pickup.x < pickupTargetX) {
                     pickup.x += pickupSpeedX;
                  } else {
                     pickup.x -= pickupSpeedX;
                  }
               }

               if(pickup.y < pickupTargetY - 5) {
                  pickup.y += pickupSpeedY;
                  arrived = 0;
               }

               if(arrived != 0) {
                  ++pickupStep;
               }
               break;
            case 5:
               ++pickupStep;
               break;
            case 6:
               ++pickupStep;
            case 7:
               if(!challengeMode) {
                  // pickup.state - 4 is the item number, matching the + 4 used for icon frames;
                  // the stock rises even when all three slots are full.
                  int item = pickup.state - 4;

                  for(int i = 0; i < itemSlots.length; ++i) {
                     if(itemSlots[i] == -1) {
                        itemSlots[i] = item;
                        break;
                     }
                  }

                  ++itemCounts[item];
               } else {
                  // In a challenge round collecting the pickup wins.
                  roundActor.setState(2);
               }

               pickupActive = false;
               pickupStep = 0;
               break;
            default:
               break;
         }
      } else {
         ++idleFrames;
      }

   }

   private static void drawPickup(Graphics graphics) {
      if(pickupActive) {
         pickup.draw(graphics, 0, 0);
      }

   }

   /**
    * Called once per play tick: advances the combo clock and records the best combo before any
    * reset, so a combo that ends this tick still counts.
    */
   private static void updateCombo() {
      ++comboTimer;
      if(combo > maxCombo) {
         maxCombo = combo;
      }

      // The combo resets on timeout for the stage group, on a nonzero weapon hitState after a
      // swing has started, or when comboBroken is set. A zombie hit (Actor.strike) restarts
      // comboTimer, the timeout; a reset here clears it too.
      if(comboTimer > GameData.comboTimeout[currentStageGroup()] || weapon.hitState > 0 && swingStarted || comboBroken) {
         if(mode == 1) {
            // In arcade a reset counts as a missed shot, lowering accuracy.
            ++shots;
         }

         combo = 0;
         comboTimer = 0L;
         swingStarted = false;
         comboBroken = false;
         // A reset costs 200 progress; updateRound floors it at 0 later in the same tick.
         progress -= 200;
      }

   }

   /**
    * The combo counter shows from a combo of 3.
    */
   private static void drawCombo(Graphics graphics) {
      if(combo > 2) {
         fontSprite.paintFrame(graphics, 23, 75, 35, 0, 0, 0);
         fontSprite.paintFrame(graphics, 11, 115, 40, 0, 0, 0);
         drawNumber(graphics, combo, 139, 35, 17, 1);
      }

   }

   /**
    * Centres the backdrop and icons at 120, keeps stage within 1 to maxStage, selects hud cache
    * set 5, starts a one-stage scroll right if scrollToNext asked for it, and plays the map track.
    */
   private static void initStageMap() {
      mapScrollX = 120;
      mapScrollY = 120;
      mapScrolling = false;
      mapScrollOffset = 0;
      mapScrollSpeed = 0;
      if(stage < 1) {
         stage = 1;
      } else if(stage > maxStage) {
         stage = maxStage;
      }

      BSprite.useCacheSet(hudSprite.cacheSets[5], 5);
      if(scrollToNext) {
         mapScrollSpeed = -8;
         mapScrolling = true;
         scrollToNext = false;
      }

      playMusic(1, 1, true);
      tickerX = 240;
   }

   /**
    * One map tick: a pending help page or the announcement takes the whole tick; otherwise a
    * scroll in progress advances, and when idle the keys move, enter a stage or leave.
    */
   private static void updateStageMap() {
      if(mode == 0 && (tutorialFlags & 1) == 0) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 1;
         }
         return;
      }

      if(announcing) {
         updateAnnouncement();
         return;
      }

      if(mapScrolling) {
         mapScrollX += mapScrollSpeed;
         mapScrollY += mapScrollSpeed;
         // Each tick moves 8 pixels; after 11 ticks, 88 pixels, the stage changes by one, backward
         // for a positive speed and forward for a negative one, and mapScrollY returns to 120 with
         // the icons redrawn around the new stage.
         mapScrollOffset += 8;
         if(Math.abs(mapScrollOffset) >= 88) {
            if(mapScrollSpeed > 0) {
               --stage;
            } else {
               ++stage;
            }

            // A cleared challenge stage below maxStage is passed over: the scroll goes on to the
            // next stage instead of stopping on it.
            if(stages[stage][typeColumn] == 2 && maxStage > stage) {
               mapScrollY = 120;
               mapScrollOffset = 0;
            } else {
               mapScrollY = 120;
               mapScrolling = false;
               mapScrollOffset = 0;
               mapScrollSpeed = 0;
            }
         }
      }

      // Backdrop tiles are 176 wide, so jumping from -56 or 296 back to 120 moves by one tile
      // width and leaves the picture unchanged.
      if(mapScrollX < -56) {
         mapScrollX = 120;
      }

      if(mapScrollX > 296) {
         mapScrollX = 120;
      }

      if(!mapScrolling) {
         if(MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT | MainCanvas.KEY_NUM4)) {
            if(stage > 1) {
               mapScrollSpeed = 8;
               mapScrolling = true;
               tickerX = 240;
            }
         } else if(MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT | MainCanvas.KEY_NUM6)) {
            // Right is allowed up to maxStage, or with the cheat, and never past stage 20, the
            // last playable row.
            if((stage < maxStage || MainCanvas.cheatActive) && stage < stages.length - 2) {
               mapScrollSpeed = -8;
               mapScrolling = true;
               tickerX = 240;
            }
         } else {
            if(!announcing && !mapScrolling && MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
               // Type 0 opens the shop and type 1 weapon select for a normal round. Type 2 starts
               // a challenge only on the highest unlocked stage; while chapterCleared is still
               // true the announcement runs first and starts the challenge when it ends.
               switch(stages[stage][typeColumn]) {
                  case 0:
                     MainCanvas.nextState = MainCanvas.SCREEN_SHOP;
                     MainCanvas.transitionPending = true;
                     break;
                  case 1:
                     MainCanvas.nextState = 29;
                     MainCanvas.transitionPending = true;
                     challengeMode = false;
                     break;
                  case 2:
                     if(maxStage != stage && !MainCanvas.cheatActive) {
                        break;
                     }

                     if(chapterCleared) {
                        announceY = 15;
                        announcing = true;
                        break;
                     }

                     MainCanvas.nextState = 29;
                     MainCanvas.transitionPending = true;
                     challengeMode = true;
                     break;
                  default:
                     break;
               }
               return;
            }

            // Leaving the map plays the title track and drops the game sprites.
            if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
               playMusic(0, 1, true);
               MainCanvas.nextState = MainCanvas.SCREEN_MAIN_MENU;
               MainCanvas.transitionPending = true;
               releaseResources();
            }
         }
      }
   }

   /**
    * Draws the backdrop as three tiles in a 176 by 61 window, stage icons 88 pixels apart around
    * the centre, arrows where a move is allowed, the chapter title, the stage name with a ticker
    * below, and the map help overlay while it is pending.
    */
   private static void drawStageMap(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
      graphics.setClip(32, 70, 176, 61);
      levelSprite.paintFrame(graphics, 3, mapScrollX - 176, 100, 0, 0, 0);
      levelSprite.paintFrame(graphics, 3, mapScrollX, 100, 0, 0, 0);
      levelSprite.paintFrame(graphics, 3, mapScrollX + 176, 100, 0, 0, 0);

      // Neighbours one stage away are drawn when still and two away while scrolling, so icons
      // moving into the window are already there; indices outside stages are skipped.
      for(int offset = mapScrolling ? -2 : -1; offset <= (mapScrolling ? 2 : 1); ++offset) {
         if(stage + offset >= 0 && stage + offset < stages.length) {
            levelSprite.paintFrame(graphics, stages[stage + offset][iconColumn] + 5, mapScrollY + offset * 2 * 44, 100, 0, 0, 0);
         }
      }

      graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
      if(mapScrolling) {
         levelSprite.paintAnimFrame(graphics, 0, MainCanvas.frameCount / 8 % 2, 120, 100, 0, 0, 0);
      } else {
         levelSprite.paintAnimFrame(graphics, 0, 0, 120, 100, 0, 0, 0);
      }

      if((stage < maxStage || MainCanvas.cheatActive) && stage < stages.length - 2) {
         hudSprite.paintAnimFrame(graphics, 3, MainCanvas.frameCount / 4 % 2, 225, 85, 0, 0, 0);
      }

      if(stage > 1) {
         hudSprite.paintAnimFrame(graphics, 2, MainCanvas.frameCount / 4 % 2, 2, 85, 0, 0, 0);
      }

      // The chapter title follows maxStage, the unlocked chapter, not the stage on show: bands end
      // at 4, 8, 12, 16 and 20.
      String chapterTitle = null;
      if(maxStage <= 4) {
         chapterTitle = MainCanvas.getString(71, MainCanvas.language);
      } else if(maxStage <= 8) {
         chapterTitle = MainCanvas.getString(72, MainCanvas.language);
      } else if(maxStage <= 12) {
         chapterTitle = MainCanvas.getString(73, MainCanvas.language);
      } else if(maxStage <= 16) {
         chapterTitle = MainCanvas.getString(74, MainCanvas.language);
      } else if(maxStage <= 20) {
         chapterTitle = MainCanvas.getString(75, MainCanvas.language);
      }

      // During the announcement two lines are drawn one font height apart in a one-line clip at y
      // 15, the title with the current status and below it the title with the other; announceY
      // moves up, so the second line replaces the first.
      if(announcing) {
         graphics.setClip(0, 15, 240, MainCanvas.textFont.getHeight());
         MainCanvas.drawWrappedText(graphics, chapterTitle + (chapterCleared ? MainCanvas.getString(76, MainCanvas.language) : MainCanvas.getString(77, MainCanvas.language)), 120, announceY, 17, MainCanvas.textFont, 210);
         MainCanvas.drawWrappedText(graphics, chapterTitle + (chapterCleared ? MainCanvas.getString(77, MainCanvas.language) : MainCanvas.getString(76, MainCanvas.language)), 120, announceY + MainCanvas.textFont.getHeight(), 17, MainCanvas.textFont, 210);
         graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
      } else {
         MainCanvas.drawWrappedText(graphics, chapterTitle + (chapterCleared ? MainCanvas.getString(76, MainCanvas.language) : MainCanvas.getString(77, MainCanvas.language)), 120, 15, 17, MainCanvas.textFont, 210);
      }

      if(!mapScrolling) {
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(stages[stage][nameColumn], MainCanvas.language), 120, 175, 17, MainCanvas.textFont, 210);
         // The ticker text is the string 16 after the stage name.
         MainCanvas.drawText(graphics, MainCanvas.getString(stages[stage][nameColumn] + 16, MainCanvas.language), tickerX, 205, 20, 16777215, MainCanvas.textFont);
         if(tickerX < -MainCanvas.textFont.stringWidth(MainCanvas.getString(stages[stage][nameColumn] + 16, MainCanvas.language))) {
            tickerX = 240;
         }

         tickerX -= 5;
      }

      hudSprite.paintAnimation(graphics, hudSprite, 5, 120, 100, 0, 0, 0, true);
      // The left soft key is hidden on a cleared challenge stage, which cannot be entered again.
      if(stages[stage][typeColumn] == 2 && maxStage > stage) {
         MainCanvas.drawSoftKeys(graphics, -1, 16);
      } else {
         MainCanvas.drawSoftKeys(graphics, 15, 16);
      }

      if(mode == 0 && (tutorialFlags & 1) == 0) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         graphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(148, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(graphics, 15, -1);
      }

   }

   /**
    * Moves the announcement up one pixel per tick and, after font height + 1 ticks, flips
    * chapterCleared. Becoming true unlocks the next chapter; becoming false starts the challenge
    * round. Entering a challenge from a cleared chapter and winning it therefore each pass through
    * here once.
    */
   private static void updateAnnouncement() {
      --announceY;
      if(announceY < 15 - MainCanvas.textFont.getHeight()) {
         announcing = false;
         chapterCleared = !chapterCleared;
         if(chapterCleared) {
            unlockNextStages();
         } else {
            MainCanvas.nextState = 29;
            MainCanvas.transitionPending = true;
            challengeMode = true;
         }
      }

   }

   /**
    * Adds four stages while maxStage is below 20 and starts a scroll to the next stage if one is
    * allowed, then saves; at maxStage 20 it only saves.
    */
   private static void unlockNextStages() {
      if(maxStage < stages.length - 2) {
         maxStage += 4;
         if(stage < maxStage && stage < stages.length - 2) {
            mapScrollSpeed = -8;
            mapScrolling = true;
         }
      }

      saveGame();
      persistSave(true);
   }

   /**
    * Chapter of the current stage, 0 to 4, used as the index into the GameData per-group tables.
    */
   public static int currentStageGroup() {
      return stages[stage][groupColumn];
   }

   /**
    * Opens the shop on row 0 with its ingredients, and lays out the shop help while it is pending.
    */
   private static void initShop() {
      shopState = 0;
      shopCursor = 0;
      shopItem = 0;
      ingredientA = weaponTable[shopItem][0];
      ingredientB = weaponTable[shopItem][1];
      tickerX = 240;
      canCraft = false;
      if(mode == 0 && (tutorialFlags & 4) == 0) {
         String text = MainCanvas.getString(150, MainCanvas.language);
         int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
         MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
         MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
         textY = 220;
      }

      tickerX = 240;
   }

   /**
    * Shop logic: two help pages come first, then craftability is rechecked each tick from item
    * counts and money before the current page handles keys.
    */
   private static void updateShop() {
      if(mode == 0 && (tutorialFlags & 4) == 0) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 4;
         }
      } else if(mode == 0 && (tutorialFlags & 0x20) == 0) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 0x20;
         }
      } else {
         if(checkCraftable()) {
            canCraft = true;
         } else {
            canCraft = false;
         }

         switch(shopState) {
            case 0:
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT | MainCanvas.KEY_NUM6)) {
                  ++shopItem;
                  // Only rows 0 to 12 are offered; row 13 is granted by the gift sequence.
                  if(shopItem > 12) {
                     shopItem = 0;
                  }

                  tickerX = 240;
               } else if(MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT | MainCanvas.KEY_NUM4)) {
                  --shopItem;
                  if(shopItem < 0) {
                     shopItem = 12;
                  }

                  tickerX = 240;
               } else if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_LEFT)) {
                  if(canCraft) {
                     // Crafting rows 3 to 5 first requires purchase 1 and row 9 purchase 3; until
                     // then startPayment is called instead and nothing is crafted.
                     if(shopItem >= 3 && shopItem <= 5 && !MainCanvas.purchase1Done) {
                        MainCanvas.startPayment(MainCanvas.getString(163, MainCanvas.language), 1);
                     } else if(shopItem == 9 && !MainCanvas.purchase3Done) {
                        MainCanvas.startPayment(MainCanvas.getString(164, MainCanvas.language), 3);
                     } else {
                        craftWeapon();
                     }
                  } else if(!hasIngredients || !hasMoney) {
                     shopState = 1;
                  }
               } else if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                  // Leaving the shop scrolls the map on to the next stage.
                  scrollToNext = true;
                  MainCanvas.nextState = 26;
                  MainCanvas.transitionPending = true;
               }

               // Ingredients follow the row on show, after any change of shopItem this tick.
               ingredientA = weaponTable[shopItem][0];
               ingredientB = weaponTable[shopItem][1];
               break;
            case 1:
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                  shopState = 0;
                  tickerX = 240;
               }
               break;
            case 2:
               break;
            case 3:
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                  tickerX = 240;
                  shopState = 0;
                  // Confirming a success selects and unlocks the weapon; either result saves. Money
                  // and ingredients taken in craftWeapon are written to the record store here.
                  if(craftSuccess) {
                     selectedWeapon = weaponTable[shopItem][3];
                     unlockFlags |= 1 << selectedWeapon;
                  }
                  saveGame();
                  persistSave(true);
               }
            case 4:
               if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                  shopState = 0;
                  tickerX = 240;
               }
               break;
            default:
               break;
         }

      }
   }

   /**
    * Paints the page for shopState over the sky, then the pending help overlay.
    */
   private static void drawShop(Graphics graphics) {
      drawSky(graphics);
      switch(shopState) {
         case 0:
            MainCanvas.menuSprite.paintFrame(graphics, 20, 120, 20, 0, 0, 0);
            hudSprite.paintFrame(graphics, 24, 159, 20, 0, 0, 0);
            drawNumber(graphics, money, 173, 12, 0, 0);
            graphics.setColor(9015194);
            graphics.fillRoundRect(64, 168, 112, 66, 10, 10);
            graphics.setColor(4542561);
            graphics.fillRoundRect(66, 170, 108, 62, 10, 10);
            graphics.setColor(5608103);
            graphics.fillRoundRect(64, 62, 112, 104, 10, 10);
            graphics.setColor(4542561);
            graphics.fillRoundRect(66, 64, 108, 100, 10, 10);
            graphics.setColor(9015194);
            graphics.fillRoundRect(76, 191, 34, 34, 10, 10);
            if(shopCursor == 1 && MainCanvas.frameCount % 4 > 1) {
               graphics.setColor(5608103);
            } else {
               graphics.setColor(9015194);
            }

            graphics.fillRoundRect(130, 191, 34, 34, 10, 10);
            graphics.setColor(3421508);
            graphics.fillRoundRect(78, 193, 30, 30, 10, 10);
            graphics.fillRoundRect(132, 193, 30, 30, 10, 10);
            hudSprite.paintFrame(graphics, 19, 120, 75, 0, 0, 0);
            hudSprite.paintFrame(graphics, 20, 120, 180, 0, 0, 0);
            // Weapon frame is row * 4, the same layout weapon select uses.
            weaponSprite.paintFrame(graphics, shopItem * 4, 120, 125, 0, 0, 0);
            if(ingredientA != -1) {
               iconSprite.paintAnimFrame(graphics, 4 + ingredientA, 0, 93, 208, 0, 0, 0);
               // The stock of each ingredient is drawn right-aligned beside its icon; -1 marks no
               // ingredient.
               drawNumber(graphics, itemCounts[ingredientA], 110, 208, 24, 0);
            }

            if(ingredientB != -1) {
               iconSprite.paintAnimFrame(graphics, 4 + ingredientB, 0, 147, 208, 0, 0, 0);
               drawNumber(graphics, itemCounts[ingredientB], 164, 208, 24, 0);
            }

            // GameData.weaponAmmo and weaponPrice are indexed by row; column 3 of weaponTable
            // equals the row on every row, so row and weapon index agree.
            String info = MainCanvas.getString(weaponTable[shopItem][7], MainCanvas.language) + MainCanvas.getString(68, MainCanvas.language) + GameData.weaponAmmo[shopItem] + "   " + MainCanvas.getString(69, MainCanvas.language) + GameData.weaponPrice[shopItem] + MainCanvas.getString(70, MainCanvas.language);
            MainCanvas.drawText(graphics, info, tickerX, 260, 20, 16777215, MainCanvas.textFont);
            if(tickerX < -MainCanvas.textFont.stringWidth(info)) {
               tickerX = 240;
            }

            tickerX -= 5;
            hudSprite.paintAnimFrame(graphics, 2, MainCanvas.frameCount / 2 % 2, 25, 100, 0, 0, 0);
            hudSprite.paintAnimFrame(graphics, 3, MainCanvas.frameCount / 2 % 2, 200, 100, 0, 0, 0);
            MainCanvas.drawSoftKeys(graphics, 18, 16);
            break;
         case 1:
            if(!hasMoney) {
               MainCanvas.drawText(graphics, MainCanvas.getString(67, MainCanvas.language), 120, 80, 17, 16777215, MainCanvas.textFont);
            }

            if(!hasIngredients) {
               MainCanvas.drawText(graphics, MainCanvas.getString(66, MainCanvas.language), 120, 105, 17, 16777215, MainCanvas.textFont);
            }

            MainCanvas.drawSoftKeys(graphics, -1, 16);
            break;
         case 3:
            // Result page: on success the crafted weapon's name and frame, on failure the failure
            // string and frame from columns 8 and 6.
            MainCanvas.menuSprite.paintFrame(graphics, 41, 120, 40, 0, 0, 0);
            if(craftSuccess) {
               MainCanvas.drawText(graphics, MainCanvas.getString(63, MainCanvas.language) + MainCanvas.getString(weaponTable[shopItem][7], MainCanvas.language), tickerX, 250, 17, 16777215, MainCanvas.textFont);
            } else {
               MainCanvas.drawText(graphics, MainCanvas.getString(64, MainCanvas.language) + MainCanvas.getString(weaponTable[shopItem][8], MainCanvas.language), tickerX, 250, 17, 16777215, MainCanvas.textFont);
            }

            if(tickerX < -MainCanvas.textFont.stringWidth(MainCanvas.getString(62, MainCanvas.language))) {
               tickerX = 240;
            }

            tickerX -= 5;
            if(craftSuccess) {
               if(shopItem != 15) {
                  weaponSprite.paintFrame(graphics, shopItem * 4, 120, 160, 0, 0, 0);
               } else {
                  iconSprite.paintAnimFrame(graphics, weaponTable[shopItem][5], 0, 120, 160, 0, 0, 0);
               }
            } else {
               iconSprite.paintAnimFrame(graphics, weaponTable[shopItem][6], 0, 120, 160, 0, 0, 0);
            }

            if(craftSuccess && shopItem != 15) {
               MainCanvas.drawSoftKeys(graphics, -1, 16);
            } else {
               MainCanvas.drawSoftKeys(graphics, -1, 16);
            }
            break;
         case 4:
            MainCanvas.menuSprite.paintFrame(graphics, 20, 120, 40, 0, 0, 0);
            weaponSprite.paintFrame(graphics, weaponTable[shopItem][5], 120, 160, 0, 0, 0);
            MainCanvas.drawText(graphics, MainCanvas.getString(weaponTable[shopItem][7], MainCanvas.language) + MainCanvas.getString(65, MainCanvas.language), tickerX, 250, 17, 16777215, MainCanvas.textFont);
            if(tickerX < -MainCanvas.textFont.stringWidth(MainCanvas.getString(62, MainCanvas.language))) {
               tickerX = 240;
            }

            tickerX -= 5;
            MainCanvas.drawSoftKeys(graphics, -1, 16);
            break;
         default:
            break;
      }

      if(mode == 0 && (tutorialFlags & 4) == 0) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         graphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(150, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(graphics, 15, -1);
      } else if(mode == 0 && (tutorialFlags & 0x20) == 0) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         graphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(153, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(graphics, 15, -1);
      }

   }

   /**
    * Two of the same item are needed when both ingredients match (row 0 needs two of item 0),
    * otherwise one of each; money must cover GameData.weaponPrice for the row. Both flags are kept
    * for the missing-items page.
    */
   private static boolean checkCraftable() {
      hasIngredients = false;
      hasMoney = false;
      if(ingredientA == ingredientB) {
         if(itemCounts[ingredientA] > 1) {
            hasIngredients = true;
         }
      } else if(itemCounts[ingredientA] > 0 && itemCounts[ingredientB] > 0) {
         hasIngredients = true;
      }

      if(money >= GameData.weaponPrice[shopItem]) {
         hasMoney = true;
      }

      return hasIngredients & hasMoney;
   }

   /**
    * Rolls success against column 2 and spends both ingredients and the price at once, success or
    * not; every row but 9 has chance 100. Page 3 then applies the weapon and saves.
    */
   private static void craftWeapon() {
      shopState = 3;
      tickerX = 240;
      craftSuccess = MainCanvas.randomRange(0, 99) < weaponTable[shopItem][2];
      if(shopItem == 15) {
         ++itemCounts[7];
      }

      --itemCounts[ingredientA];
      --itemCounts[ingredientB];
      money -= GameData.weaponPrice[shopItem];
   }

   /**
    * Inserts before the first score not above the new one and pushes the rest down. Example: 500,
    * 300, 200, 100 and a new 250 give 500, 300, 250, 200, with 100 moved to slot 4; a score below
    * all four lands in slot 4, which is neither shown nor saved.
    */
   private static void insertHighScore(int newScore) {
      int index;
      for(index = 0; index < 4 && highScores[index] > newScore; ++index) {
         ;
      }

      for(int i = 4; i > index; --i) {
         highScores[i] = highScores[i - 1];
      }

      highScores[index] = newScore;
   }

   /**
    * Left and right step through weapons 0 to 13, wrapping and skipping any whose unlockFlags bit
    * is clear, and start the fade; keys wait while a fade runs, and stepping is off when
    * unlockFlags is exactly 1. Fire starts the round; the right soft key leaves to the main menu
    * in arcade, dropping resources, or to the map in story.
    */
   private static void updateWeaponSelect() {
      if(mode == 0 && (tutorialFlags & 0x10) == 0) {
         if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5)) {
            tutorialFlags |= 0x10;
         }
         return;
      }

      if(MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT | MainCanvas.KEY_NUM4) && unlockFlags != 1 && switchFade == 0) {
         int weaponIndex;
         previousWeapon = weaponIndex = selectedWeapon;
         // Example: flags 0b1011 (weapons 0, 1, 3) with weapon 0 selected: left wraps to 13 and
         // steps down to 3.
         do {
            if(--weaponIndex < 0) {
               weaponIndex = 13;
            }
         } while((unlockFlags & 1 << weaponIndex) == 0);

         selectedWeapon = weaponIndex;
         switchFade = 20;
         fadeAlpha = 0;
         return;
      }

      if(MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT | MainCanvas.KEY_NUM6) && unlockFlags != 1 && switchFade == 0) {
         int weaponIndex;
         previousWeapon = weaponIndex = selectedWeapon;
         do {
            if(++weaponIndex > 13) {
               weaponIndex = 0;
            }
         } while((unlockFlags & 1 << weaponIndex) == 0);

         selectedWeapon = weaponIndex;
         switchFade = 20;
         fadeAlpha = 0;
         return;
      }

      if(MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_NUM5) && switchFade == 0) {
         MainCanvas.nextState = MainCanvas.SCREEN_INGAME;
         MainCanvas.transitionPending = true;
         return;
      }

      if(MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
         if(mode == 1) {
            bgSprite.clearCache();
            skySprite.clearCache();
            skyAltSprite.clearCache();
            releaseResources();
            MainCanvas.nextState = MainCanvas.SCREEN_MAIN_MENU;
         } else {
            MainCanvas.nextState = 26;
         }

         MainCanvas.transitionPending = true;
      }
   }

   /**
    * Fade: 20 ticks show the old weapon while the overlay alpha rises 20 per tick, clamped at 255
    * from tick 13, then 20 ticks show the new one while it falls 15 per tick. Name, soft key and
    * arrows appear only when no fade runs.
    */
   private static void drawWeaponSelect(Graphics graphics) {
      drawSky(graphics);
      MainCanvas.menuSprite.paintFrame(graphics, 41, 120, 40, 0, 0, 0);
      if(switchFade > 0) {
         weaponSprite.paintFrame(graphics, previousWeapon * 4, 120, 160, 0, 0, 0);
         --switchFade;
         if(switchFade == 0) {
            switchFade = -20;
         }

         // Alpha goes in the top byte of the ARGB colour: fadeAlpha 100 with 0xbbccdd gives
         // 0x64bbccdd.
         fillAlphaRect(graphics, fadeAlpha << 24 | 0xbbccdd, 62, 80, 116, 150);
         fadeAlpha += 20;
         if(fadeAlpha > 255) {
            fadeAlpha = 255;
         }
      } else if(switchFade < 0) {
         weaponSprite.paintFrame(graphics, selectedWeapon * 4, 120, 160, 0, 0, 0);
         ++switchFade;
         fillAlphaRect(graphics, fadeAlpha << 24 | 0xbbccdd, 62, 80, 116, 150);
         fadeAlpha -= 15;
         if(fadeAlpha < 0) {
            fadeAlpha = 0;
         }
      } else {
         weaponSprite.paintFrame(graphics, selectedWeapon * 4, 120, 160, 0, 0, 0);
      }

      if(switchFade == 0) {
         MainCanvas.drawText(graphics, MainCanvas.getString(weaponTable[selectedWeapon][7], MainCanvas.language), 120, 255, 17, 16777215, MainCanvas.textFont);
         MainCanvas.drawSoftKeys(graphics, 15, 16);
         if(unlockFlags != 1) {
            hudSprite.paintAnimFrame(graphics, 2, MainCanvas.frameCount / 2 % 2, 25, 140, 0, 0, 0);
            hudSprite.paintAnimFrame(graphics, 3, MainCanvas.frameCount / 2 % 2, 200, 140, 0, 0, 0);
         }
      } else {
         MainCanvas.drawSoftKeys(graphics, -1, 16);
      }

      if(mode == 0 && (tutorialFlags & 0x10) == 0) {
         shadeRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(147, MainCanvas.language), 120, 40, 17, MainCanvas.textFont, 0);
         graphics.setClip(0, 80, 240, 140);
         MainCanvas.drawWrappedText(graphics, MainCanvas.getString(152, MainCanvas.language), 36, textY, 20, MainCanvas.textFont, 162);
         graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         textY -= 2;
         if(textY + MainCanvas.lineCount * MainCanvas.lineHeight < 80) {
            textY = 220;
         }

         MainCanvas.drawSoftKeys(graphics, 15, -1);
      }

   }

   /**
    * Drops are placed once, 8 pixels apart across x with random y over the 320-pixel height; each
    * frame the first rainCount move down and left and wrap around the 240 by 320 screen.
    */
   private static void drawRain() {
      if(!rainReady) {
         for(int i = 0; i < 30; ++i) {
            rainX[i] = i * 8;
            rainY[i] = MainCanvas.randomRange(0, 100) * 320 / 100;
            rainSpeedY[i] = (byte)(10 + MainCanvas.randomRange(0, 8));
            rainSpeedX[i] = (byte)(7 + MainCanvas.randomRange(0, 6));
         }

         rainReady = true;
      }

      MainCanvas.screenGraphics.setColor(-2368549);

      for(int i = 0; i < rainCount; ++i) {
         rainY[i] += rainSpeedY[i];
         rainX[i] -= rainSpeedX[i];

         while(rainY[i] < 0) {
            rainY[i] += 320;
         }

         while(rainY[i] > 320) {
            rainY[i] -= 320;
         }

         while(rainX[i] > 240) {
            rainX[i] -= 240;
         }

         while(rainX[i] < 0) {
            rainX[i] += 240;
         }

         // Each streak slants 7 pixels left over 13 down.
         MainCanvas.screenGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 7, rainY[i] + 13);
      }

   }

   /**
    * Resets progress to chapter one with only weapon 0, no items, money or help pages seen, and
    * clears the four saved high scores; trial and purchase state carry over from MainCanvas. It
    * then saves and writes the record, so saveMissing can be cleared.
    */
   private static void newGame() {
      maxStage = 4;
      stage = 1;
      chapterCleared = true;
      unlockFlags = 1;
      selectedWeapon = 0;

      for(int i = 0; i < 4; ++i) {
         highScores[i] = 0;
      }

      for(int i = 0; i < 10; ++i) {
         itemCounts[i] = 0;
      }

      tutorialFlags = 0;
      money = 0;
      writeByte(saveBuffer, 26, MainCanvas.trialCount);
      writeByte(saveBuffer, 27, MainCanvas.purchase1Done ? 1 : 0);
      writeByte(saveBuffer, 28, MainCanvas.purchase3Done ? 1 : 0);
      saveMissing = false;
      saveGame();
      persistSave(true);
   }

   /**
    * Unpacks saveBuffer with the layout above saveGame; persistSave(false) must fill the buffer
    * first. Bytes are read signed, so one-byte values above 127 come back negative, and high
    * scores and money come back as signed 16-bit values.
    */
   private static void loadGame() {
      maxStage = readByte(saveBuffer, 0);
      chapterCleared = readByte(saveBuffer, 1) == 1;
      selectedWeapon = readByte(saveBuffer, 2);

      for(int i = 0; i < 10; ++i) {
         itemCounts[i] = readByte(saveBuffer, 3 + i);
      }

      for(int i = 0; i < 4; ++i) {
         highScores[i] = readShort(saveBuffer, 13 + i * 2);
      }

      unlockFlags = readInt(saveBuffer, 21);
      tutorialFlags = readByte(saveBuffer, 25);
      money = readShort(saveBuffer, 29);
      MainCanvas.trialCount = readByte(saveBuffer, 26);
      MainCanvas.purchase1Done = readByte(saveBuffer, 27) == 1;
      MainCanvas.purchase3Done = readByte(saveBuffer, 28) == 1;
   }

   // save layout: 0 max stage, 1 chapter flag, 2 weapon, 3-12 items, 13-20 high scores,
   // 21-24 unlocked weapons, 25 tutorials, 26-28 purchase state, 29-30 money
   public static void saveGame() {
      System.out.println("Saving Game Data");
      // The stored max stage only moves up, except that maxStage 4 is always written so a new game
      // can lower it. Example: stored 12 and maxStage 8 keep 12; newGame's 4 overwrites it.
      if(readByte(saveBuffer, 0) < maxStage || maxStage == 4) {
         writeByte(saveBuffer, 0, maxStage);
      }

      writeByte(saveBuffer, 1, chapterCleared ? 1 : 0);
      writeByte(saveBuffer, 2, selectedWeapon);

      for(int i = 0; i < 10; ++i) {
         writeByte(saveBuffer, 3 + i, itemCounts[i]);
      }

      for(int i = 0; i < 4; ++i) {
         // Only high scores 0 to 3 are saved, each cast to short.
         writeShort(saveBuffer, 13 + 2 * i, (short)highScores[i]);
      }

      writeInt(saveBuffer, 21, unlockFlags);
      writeByte(saveBuffer, 25, tutorialFlags);
      writeShort(saveBuffer, 29, (short)money);
      writeByte(saveBuffer, 26, MainCanvas.trialCount);
      writeByte(saveBuffer, 27, MainCanvas.purchase1Done ? 1 : 0);
      writeByte(saveBuffer, 28, MainCanvas.purchase3Done ? 1 : 0);
   }

   /**
    * anchor takes Graphics constants such as 17 (HCENTER | TOP), 20 (LEFT | TOP) or 24 (RIGHT |
    * TOP); 0 draws from x, y as given.
    */
   private static void drawNumber(Graphics graphics, int value, int x, int y, int anchor, int style) {
      drawDigits(graphics, value + "", x, y, anchor, style);
   }

   /**
    * Draws decimal text with fontSprite digit frames, 1 to 10 for style 0 and 12 to 21 for style
    * 1, each advancing by its first module's width plus 2 pixels; a negative value draws frame 0
    * first.
    */
   private static void drawDigits(Graphics graphics, String text, int x, int y, int anchor, int style) {
      // Only these anchors need the measured size. LEFT, TOP and BASELINE draw from x, y as given.
      if((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
         measureDigits(text, style);
         if((anchor & Graphics.RIGHT) != 0) {
            x -= digitsWidth;
         } else if((anchor & Graphics.HCENTER) != 0) {
            x -= digitsWidth >> 1;
         }

         if((anchor & Graphics.BOTTOM) != 0) {
            y -= digitsHeight;
         } else if((anchor & Graphics.VCENTER) != 0) {
            y -= digitsHeight >> 1;
         }
      }

      if(Integer.parseInt(text) < 0) {
         text = text.substring(1);
         fontSprite.paintFrame(graphics, 0, x, y, 0, 0, 0);
         x += (fontSprite.moduleWidths[0] & 0xff) + 2;
      }

      for(int i = 0; i < text.length(); ++i) {
         int frame = text.charAt(i) - '0' + (style == 0 ? 1 : 12);
         // Each frame's records in frameModules take 6 entries and the first is the module number,
         // whose width is read as an unsigned byte.
         int module = fontSprite.frameModules[fontSprite.frameModuleStart[frame] * 6] & 0xff;
         fontSprite.paintFrame(graphics, frame, x, y, 0, 0, 0);
         x += (fontSprite.moduleWidths[module] & 0xff) + 2;
      }

   }

   /**
    * Sums the same advances drawDigits uses; the height is fixed at 19.
    */
   private static void measureDigits(String text, int style) {
      digitsWidth = 0;
      digitsHeight = 19;
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         char digit = text.charAt(i);
         int frameBase = style == 0 ? 1 : 12;
         int module = fontSprite.frameModules[fontSprite.frameModuleStart[digit - '0' + frameBase] * 6] & 0xff;
         width += (fontSprite.moduleWidths[module] & 0xff) + 2;
      }

      if(width > digitsWidth) {
         digitsWidth = width;
      }

   }

   /**
    * Darkens a screen rectangle by drawing rows of 0x60000000, black at alpha 96 of 255, in 10-row
    * bands through drawRGB with alpha. The 2400-entry row holds 240 by 10 pixels, so width must
    * not exceed 240; it always draws to MainCanvas.screenGraphics.
    */
   public static void shadeRect(int x, int y, int width, int height) {
      if(shadeRow == null) {
         shadeRow = new int[2400];
      }

      for(int i = 0; i < shadeRow.length; ++i) {
         shadeRow[i] = 1610612736;
      }

      for(int row = 0; row < height; row += 10) {
         MainCanvas.screenGraphics.drawRGB(shadeRow, 0, width, x, y + row, width, 10, true);
      }

   }

   /**
    * Fills a width by height ARGB array with one colour by doubling copies, then draws it with
    * alpha. Example: 116 by 150 gives 17400 pixels filled in 15 copies.
    */
   private static void fillAlphaRect(Graphics graphics, int color, int x, int y, int width, int height) {
      int[] pixels = new int[width * height];
      pixels[0] = color;
      int count;

      // doubles the filled part on each pass
      for(int filled = 1; filled < pixels.length; filled += count) {
         count = filled;
         if(filled + count > pixels.length) {
            count = pixels.length - filled;
         }

         System.arraycopy(pixels, 0, pixels, filled, count);
      }

      graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
   }

   /**
    * Reads each track into musicData before any playMusic; an exception stops the loop and leaves
    * the remaining entries null.
    */
   static void loadMusic() {
      try {
         for(int i = 0; i < musicFiles.length; ++i) {
            InputStream stream = "".getClass().getResourceAsStream("/" + musicFiles[i]);
            // each file starts with its little-endian length
            int size = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
            musicData[i] = new byte[size];
            new DataInputStream(stream).readFully(musicData[i]);
            stream.close();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Builds a Player from the cached bytes and realizes it; failures are ignored, so a track that
    * cannot be created stays silent.
    */
   private static void createPlayer(int track) {
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), musicTypes[track]);
         player.realize();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Vibrates for duration milliseconds through DeviceControl at level 90 when vibration is
    * enabled; exceptions are ignored.
    */
   public static void vibrate(int duration) {
      if(MainCanvas.vibrationEnabled) {
         try {
            DeviceControl.startVibra(90, duration);
         } catch (Exception ex) {
            ;
         }

      }
   }

   /**
    * Plays track with loops repeats (-1 endlessly) when sound is on and track is not -1; the
    * previous player is stopped, closed and collected first, so only one Player exists.
    */
   public static void playMusic(int track, int loops, boolean restart) {
      if(track != -1 && MainCanvas.sfxEnabled) {
         // Without restart, a track that is already playing carries on.
         if(!restart && player != null && player.getState() == Player.STARTED) {
            return;
         }

         if(player != null) {
            stopMusic();
            player.close();
            System.gc();
         }

         createPlayer(track);

         try {
            player.setLoopCount(loops);
            player.start();
         } catch (Exception ex) {
            ;
         }

      }
   }

   /**
    * Stops and deallocates the current player without closing it, so playMusic can still close it
    * later; errors are ignored.
    */
   public static void stopMusic() {
      try {
         if(player == null) {
            return;
         }

         // stop() returns a started player to PREFETCHED, so deallocate then releases its
         // resources.
         if(player.getState() == Player.STARTED) {
            player.stop();
         }

         if(player.getState() == Player.PREFETCHED) {
            player.deallocate();
         }
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Little-endian helpers: each write returns the offset after the bytes written, and callers
    * here pass fixed offsets.
    */
   private static int writeByte(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)value;
      return offset;
   }

   /**
    * Example: 9999 is 0x270F, stored as 0x0F then 0x27.
    */
   private static int writeShort(byte[] buffer, int offset, short value) {
      buffer[offset++] = (byte)(value & 0xff);
      buffer[offset++] = (byte)(value >>> 8 & 0xff);
      return offset;
   }

   private static int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value & 0xff);
      buffer[offset++] = (byte)(value >>> 8 & 0xff);
      buffer[offset++] = (byte)(value >>> 16 & 0xff);
      buffer[offset++] = (byte)(value >>> 24 & 0xff);
      return offset;
   }

   private static byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   /**
    * Values of 0x8000 and above come back negative.
    */
   private static short readShort(byte[] buffer, int offset) {
      return (short)(buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
   }

   private static int readInt(byte[] buffer, int offset) {
      return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
   }

   /**
    * Copies saveBuffer to or from record 1 of the zombie.sav store, creating the store if needed.
    * With no records, a read sets saveMissing and leaves the buffer unchanged, while a write adds
    * the 31 bytes, which in a new store become record 1. Errors are ignored.
    */
   public static void persistSave(boolean write) {
      try {
         RecordStore store = RecordStore.openRecordStore("/zombie.sav", true);
         if(store.getNumRecords() <= 0) {
            if(!write) {
               saveMissing = true;
               store.closeRecordStore();
               return;
            }

            store.addRecord(saveBuffer, 0, 31);
         } else if(write) {
            store.setRecord(1, saveBuffer, 0, 31);
         } else {
            store.getRecord(1, saveBuffer, 0);
         }

         store.closeRecordStore();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Applies the line estimate used throughout this class to one string and picks its start row:
    * more than three lines scroll from 180, fewer stay at 50 inside the window from y 41.
    */
   private static void setDialogText(int textIndex) {
      String text = MainCanvas.getString(textIndex, MainCanvas.language);
      int charWidth = MainCanvas.textFont.charWidth(MainCanvas.getString(0, MainCanvas.language).charAt(0));
      MainCanvas.lineCount = (text.length() - MainCanvas.countOccurrences(text, "\\c|") * 14) / (162 / charWidth) + MainCanvas.countOccurrences(text, "\\n");
      MainCanvas.lineHeight = MainCanvas.textFont.getHeight();
      if(MainCanvas.lineCount > 3) {
         textY = 180;
      } else {
         textY = 50;
      }

   }
}
