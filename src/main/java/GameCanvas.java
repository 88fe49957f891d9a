/*
 * Runs a small side-view game on an MIDP Canvas, where one byte, state, decides what run advances
 * each frame, what paint draws and how keyPressed reads keys. In play, run repaints, queues itself
 * again through the display's callSerially, and then moves the player, marks sprites near the
 * camera active, passes them to Grid and resolves collisions with actors, items, blocks and grid
 * cells. The loading, level-end, restart and game-over states wait for paint to draw their screen,
 * signalled by transitionDone, before doing slow work and switching state. Menus, text pages, the
 * score list and name entry are driven by keys and share menuText, menuSubText and textScroll with
 * the paging routine drawWrappedText. Camera, stage and player are static and are shared with
 * Level, GameManager and GameState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game rendering, input handling, and state management
public class GameCanvas extends Canvas implements Runnable
{
        /**
         * Gates both paint and run. While it is false nothing is drawn, and run neither steps the
         * game nor schedules itself again, so startGame has to set it before the thread starts.
         */
        private static boolean started;

        /**
         * Top margin in pixels for dialog text. The outro text draws at 58 plus this value, both
         * in paint and in the probe keyPressed runs on it.
         */
        private static int textOffset = 5;

        /**
         * Codes for the main menu rows, in display order. Each code is both the action keyPressed
         * matches when the row is selected and the string index paint passes to
         * GameManager.getString for the row label.
         */
        public final byte[]
        mainMenuItems =
        {
                2, 0, 5, 4, 3, 23, 6
        };

        /**
         * Pause list: the same rows as the main list with code 1 first, which the selection chain
         * treats as a return to play. showMenu gives menuReturn 1 for any list other than the main
         * one, so this list is the one that back from the options leads to.
         */
        public byte[]
        pauseMenuItems =
        {
                1, 2, 0, 5, 4, 3, 23, 6
        };

        /**
         * Option rows. Codes 14 and 16 toggle sound effects and music and get a suffix string when
         * drawn, and 22 goes back to the list that lastMenu names.
         */
        public byte[]
        optionItems =
        {
                14, 16, 22
        };

        /**
         * Points at one of the three arrays above. Navigation indexes it with menuIndex, so every
         * place that swaps the array also resets menuIndex to 0 to keep the index below the new
         * length.
         */
        public byte[]
        currentMenu;                                                    // Active menu items

        /**
         * showMenu recomputes menuReturn, and opening the options copies it into lastMenu. The
         * value 0 means the main list and any other value means the pause list.
         */
        public byte
        menuReturn                      = 0,                            // Pause menu origin
        lastMenu                        = 0;                            // Saved menu before submenu

        /**
         * cursorY moves by rowHeight on each UP or DOWN and wraps together with menuIndex. paint
         * places its rows from menuY instead, so the selected row always sits in the middle slot
         * at menuY + rowHeight, which is 76 with the values here.
         */
        public short
        startX                          = 40,
        cursorY                         = 62,                           // Cursor Y of the selected row
        menuY                           = 62,                           // Menu text Y
        rowHeight                       = 14;                           // Spacing between rows

        /**
         * In play, paint steps this value 3, 2, 1, 0 and back to 3 on each frame to jitter the
         * exit hint. In the menu it alternates between 0 and 1 to nudge the arrows in and out.
         */
        public byte
        shakeOffset                     = 0;                            // Arrow shake animation

        /**
         * Ranges over 0 to 4, one per nameLetters slot, and wraps in both directions on LEFT and
         * RIGHT. The game-over step resets it to 0 when name entry begins.
         */
        public static byte
        selectedSlot                    = 0;                            // Selected name letter slot

        /**
         * Each entry is an index into GameManager.alphabet, and UP and DOWN wrap it within that
         * array's length. The array is static and never cleared, so the letters chosen for one
         * entry are the starting letters of the next.
         */
        public static byte[]
        nameLetters                     = {1, 0, 0, 0, 0};              // Letter slot indices

        /**
         * The STATE_ values are the codes stored in state, and run, paint and keyPressed each
         * branch on them. messageTimer counts frames of the flashing message that advanceState
         * arms with 40 on stages 14 and 15.
         */
        public byte
        menuIndex                       = 0,                            // Selected menu position

        STATE_PLAYING                   = 0,
        STATE_INTRO                     = 1,
        STATE_MENU                      = 2,
        STATE_LEVEL_END                 = 3,
        STATE_LOADING                   = 4,
        STATE_SCORE_LIST                = 5,
        STATE_TEXT_PAGE                 = 6,
        STATE_NAME_ENTRY                = 7,
        STATE_RESTART                   = 8,
        STATE_GAME_OVER                 = 9,
        STATE_OUTRO                     = 10,

        messageTimer                    = 0;

        /**
         * paint sets this after drawing a loading, level-end, restart or game-over screen. run
         * tests it before doing blocking work, so the player sees the screen before the pause.
         * Only the load-game menu choice sets it back to false.
         */
        public boolean
        transitionDone                  = false;                        // Set once the transition screen has been painted

        /**
         * Counts the intro passes of run. Pass 0 loads the intro picture, pass 1 loads images and
         * sounds and builds the level, and pass 72 opens the main menu, about 3.6 s at the 50 ms
         * sleep plus the load time.
         */
        public byte
        introFrame                      = 0;

        /**
         * state starts at 0, the code for STATE_PLAYING, but nothing runs until started is true,
         * and startGame moves it to STATE_INTRO first.
         */
        public byte
        pendingState                    = 0,
        state                           = 0;

        /**
         * When the player reaches the exit of this stage, run goes to STATE_GAME_OVER rather than
         * STATE_LEVEL_END, which skips advanceState for it.
         */
        public static byte
        finalLevel                      = 13;                           // Last stage

        /**
         * Set to 1 when a stage cannot be entered or when the game ends, and set back to 0 after
         * loadLevel or the restart path has put a level in place.
         */
        public static byte
        needsReload                     = 0;

        /**
         * The camera is a 128 by 112 window in level coordinates, and cameraMaxX and cameraMaxY
         * are its right and bottom edges, kept by updateCamera. The initializers give 128 and 112
         * because cameraX is 0 at that point.
         */
        public static int
        cameraX                         = 0,
        cameraY                         = 0,
        cameraMaxX                      = cameraX + 128,
        cameraMaxY                      = cameraX + 112;
        
        /**
         * run copies the camera here just before each update, so during the frame logic these hold
         * the previous frame's position. loadLevel, advanceState and the restart path also set
         * them.
         */
        public static int
        lastCameraX                     = 0,
        lastCameraY                     = 0;
        
        /**
         * Runs from 1 to 13 along the main path, and stages 14 and 15 branch off after 4 and 8
         * (see advanceState). Every stage whose number is a multiple of 4 starts with showHidden
         * false.
         */
        public static byte
        stage                           = 1;                            // Current level number

        public boolean
        debugMode                       = false;

        public boolean
        showHidden;                                                     // Reveals actors of types 21-23 and enables the stage exit

        /**
         * screenWidth is read from the canvas once in the constructor. viewHeight is fixed at 112,
         * which is both the height of the clip paint uses and the height of the camera window.
         */
        public static int
        screenWidth, viewHeight;

        /**
         * Supplies gameThread, which startGame starts, display, through which run reschedules
         * itself, and exit for the quit choice.
         */
        private Game game;

        /**
         * paint sets this font on every Graphics it gets, and drawWrappedText steps each line down
         * by its height.
         */
        public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        /**
         * Static so that the static updateCamera can read its position. Its attack sprite, health,
         * lives and state codes drive input handling, collisions and the HUD.
         */
        public static GameState player;

        private boolean
        textPending                     = false,                                // Tracks if text dialog is showing
        interactPending                 = false;                                // Trigger interaction click, from key 0

        // Outro assets
        private static Image
        outroImage;

        /**
         * The page index used by drawWrappedText for dialogs, text pages and the outro. paint
         * writes back the page that was actually drawn, so a DOWN press past the last page snaps
         * back on the next paint.
         */
        public byte
        textScroll                      = 0;

        // Text for pages, dialogs and the score list
        public String
        menuText                        = null;

        /**
         * Score column of the score list. It is drawn at x 20 beside the names in menuText at x
         * 60, and it is refilled from getScoresText every time the list opens.
         */
        public String
        menuSubText                     = null;

        // Constructor
        public GameCanvas(Game g)
        {
                // The Game reference has to be kept before anything else, because startGame and
                // run reach the thread, the display and exit through it.
                game = g;

                // Only the width comes from the device. The playfield height stays at 112 whatever
                // the screen size, which matches the camera window.
                screenWidth = this.getWidth();
                viewHeight = 112;

                // The player object is created only once, here. Later, loadLevel resets it and
                // GameManager.loadGame fills it from a save.
                player = new GameState((byte)1);
        }

        // Starts the main game thread
        public void startGame()
        {
                // run only reschedules itself while started is true, so this has to come before
                // the thread starts or the frame loop would stop after its first pass.
                started = true;

                state = STATE_INTRO;
                introFrame = 0;

                // A Java Thread can be started only once, so a second call to startGame would
                // throw IllegalThreadStateException.
                game.gameThread.start();
        }

        // Initializes level state
        public void loadLevel()
        {
                // The outro picture is only needed in STATE_OUTRO, so a new game drops the
                // reference to let the collector reclaim it.
                outroImage = null;

                // A new game always restarts at stage 1 with hidden actors shown. Level.enter runs
                // before player.reset, and the camera and the save both use the resulting state.
                stage = 1;
                showHidden = true;

                Level.enter(this, stage);
                player.reset();

                needsReload = 0;

                System.gc();
                
                // These take the camera left over from the previous session. updateCamera then
                // recentres the camera on the reset player.
                lastCameraX = cameraX;
                lastCameraY = cameraY;

                // updateCamera reads player.playerX and playerY directly, so the two arguments
                // only mirror them.
                updateCamera(player.playerX, player.playerY);

                // Save errors are swallowed, so a failed write leaves the new game playable
                // without a save point.
                try
                {
                        GameManager.saveGame(player, stage);
                }
                catch(Exception e)
                {
                }
        }

        // Advances the level sequence or triggers outro
        private void advanceState()
        {
                // Picks the next stage. Example: leaving stage 4 with collected at 9 goes to 14,
                // and leaving 14 rejoins at 5. Leaving stage 4 with fewer items goes straight to
                // 5. Stage 8 works the same way with 15 and 9, and stage 12 opens the outro.
                switch (stage)
                {
                        case 4:
                        if (player.collected == 9)
                                stage = 14;
                        else
                                stage++;
                        break;

                        case 8:
                        if (player.collected == 9)
                                stage = 15;
                        else
                                stage++;
                        break;

                        // Leaves stage at 12 and switches to the outro, so the branch below loads
                        // the outro instead of entering a stage.
                        case 12:
                                state = STATE_OUTRO;
                        break;

                        case 14:
                                stage = 5;
                        break;
                        
                        case 15:
                                stage = 9;
                        break;

                        default:
                                stage++;
                        break;
                }

                // Outro setup: it stops the music, drops the level lists, loads the outro picture
                // and places the player so that run can walk it across the scene.
                if(state == STATE_OUTRO)
                {
                        GameManager.stopMusic();

                        try
                        {
                                // The block and item lists are cleared before the image loads so
                                // their memory can be reclaimed first. In this class only the
                                // STATE_PLAYING branches of paint and run read them.
                                Level.blocks = null;
                                Level.items = null;

                                System.gc();

                                outroImage = Image.createImage("/outro.png");

                                // The player starts at x 0 and y 50, and spawnX is set to match
                                // because run walks it right until it is 32 px past spawnX.
                                player.spawnX = 0;
                                player.playerX = 0;

                                player.spawnY = 50;
                                player.playerY = 50;

                                player.visible = true;

                                player.levelNumber = 1;
                                player.levelIndex = 1;

                                player.setState((byte)0);

                                cameraY = 0;
                                cameraX = 0;

                                GameState.init(player, (byte)0, false);
                                
                                GameManager.playMusic((byte)15);
                        }
                        catch(Exception e){}
                }
                else
                {
                        // If the next stage cannot be entered, the game restarts at stage 1 with
                        // no lives. state becomes STATE_PLAYING below, and the lives check at the
                        // end of the next play pass of run turns that into game over.
                        if (!Level.enter(this, stage))
                        {
                                player.lives = 0;
                                needsReload = 1;
                                stage = 1;

                                Level.enter(this, stage);
                        }

                        // Stages 14 and 15 are not saved here. Instead they arm a 40-frame
                        // message, which paint draws only on even counts, so it flashes 20 times.
                        if(stage != 15 && stage != 14)
                        {
                        try
                        {
                                GameManager.saveGame(player, stage);
                        }
                        catch(Exception e)
                        {

                        }
                }
                else
                {
                        messageTimer = 40;
                }

                        // collected counts type 24 items, and it is cleared at the start of each
                        // group of four stages: 1 to 4, 5 to 8 and 9 to 12. A group is finished
                        // with 9 of them to reach the branch stages.
                        if (stage == 1 || stage == 5 || stage == 9)
                        {
                                player.collected = 0;
                        }

                        // On stages 4, 8 and 12, actors of types 21 to 23 stay hidden and the exit
                        // stays shut until a block of type 8 to 10 is destroyed. Only the
                        // collision code in run sets showHidden back to true.
                        if (stage % 4 == 0) showHidden = false;
                        else showHidden = true;

                        // The camera is recentred only after Level.enter has placed the player,
                        // and the previous camera position is then taken from that new view.
                        updateCamera(player.playerX, player.playerY);
                        
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;

                        // Clears any direction held across the transition, so the player does not
                        // keep moving on the new stage until a key is pressed.
                        GameState.inputDir = -1;

                        state = STATE_PLAYING;

                        GameManager.playSfx((byte)14);
                }

                // Both paths have just dropped or replaced large objects, so a collection here
                // runs before play resumes.
                System.gc();
        }

        // Shows the pause/main menu
        public void showMenu(boolean resumeable)
        {
                // Clearing both flags keeps a half-read dialog from coming back when play resumes,
                // because run would otherwise freeze the world again while textPending is true.
                textPending = false;
                interactPending = false;

                // Play menu sound
                if(resumeable)
                        GameManager.playMusic((byte)15);

                // From here keyPressed drives the menu, and run only sleeps 50 ms per pass instead
                // of stepping the game.
                state = STATE_MENU;

                // Selection restarts at the first row. cursorY 62 is the matching first-row
                // position that UP and DOWN then step from.
                menuIndex = 0;

                cursorY = 62;

                // menuReturn 1 marks the pause list, so back from options returns to it. The main
                // list, which a hidden canvas opens again, keeps 0.
                if(currentMenu == mainMenuItems)
                        menuReturn = 0;
                else
                        menuReturn = 1;
        }

        /**
         * Dispatches on state. In most states, negative key codes (soft and navigation keys) are
         * mapped to game actions first, and positive codes are compared directly with the KEY_NUM
         * constants. The MIDP game-action constants (1 to 8) do not collide with the digit key
         * codes (48 to 57).
         */
        public void keyPressed(int keyCode)
        {
                if (state == STATE_PLAYING)
                {
                        // In play only negative codes are translated, so the digit keys reach the
                        // switch below unchanged.
                        if (keyCode < 0)
                        {
                                keyCode = getGameAction(keyCode);
                        }

                        switch(keyCode)
                        {
                                case UP:
                                case KEY_NUM2:
                                // GameState reads inputDir as 0 right, 1 left, 2 up and 3 down,
                                // and 5 and 6 for keys 1 and 3. The value stays set until
                                // keyReleased puts it back to -1.
                                GameState.inputDir = 2;
                                break;

                                case LEFT:
                                case KEY_NUM4:
                                GameState.inputDir = 1;
                                break;

                                case RIGHT:
                                case KEY_NUM6:
                                GameState.inputDir = 0;
                                break;

                                case DOWN:
                                case KEY_NUM8:
                                GameState.inputDir = 3;
                                break;

                                case KEY_NUM1:
                                GameState.inputDir = 5;
                                break;

                                case KEY_NUM3:
                                GameState.inputDir = 6;
                                break;

                                case KEY_NUM0:
                                        // Each active actor that overlaps the player sets
                                        // interactPending and plays a sound, so two overlapping
                                        // actors play it twice. run consumes the flag, either to
                                        // open a message or to pass through an exit.
                                        for(short i = 0; i < Level.actors.size(); i++)
                                        {
                                                Sprite actor = (Sprite)Level.actors.elementAt(i);

                                                if(actor.active && collides(player, actor))
                                                {
                                                        interactPending = true;

                                                        GameManager.playSfx((byte)12);
                                                }
                                        }

                                        //Scroll text
                                        if(textPending)
                                        {
                                                // Paging example: a dialog of 12 lines at 5 lines
                                                // per page has pages 0, 1 and 2. From page 2 the
                                                // probe for page 3 reports 2, so the dialog closes.
                                                // From page 1 the probe for page 2 does not report
                                                // 1, so the dialog stays open on page 2.
                                                byte oldScroll = textScroll;

                                                textScroll++;

                                                byte newScroll = textScroll;

                                                // Probe the next page without drawing; a missing page returns the previous index
                                                try
                                                {
                                                        // These coordinates match drawDialog's, although
                                                        // only the page index matters for the probe, since
                                                        // nothing is drawn.
                                                        newScroll = drawWrappedText(menuText, null, getWidth()>>1, 3, (byte)5, textScroll, Graphics.HCENTER);

                                                }
                                                catch(Exception e)
                                                {
                                                }

                                                // If the probe came back with the old index, there
                                                // is no next page. The dialog closes, and the early
                                                // return skips the break.
                                                if(newScroll == oldScroll)
                                                {
                                                        textPending = false;
                                                        interactPending = false;

                                                        return;
                                                }
                                        }
                                break;
                                
                                case KEY_STAR:
                                case KEY_POUND:
                                        // Star and pound always open the pause list, and passing
                                        // true to showMenu restarts the menu music.
                                        currentMenu = pauseMenuItems;
                                        showMenu(true);
                                break;

                                case FIRE:
                                        // Fire starts an attack only when no attack sprite is
                                        // active, the player is not in state 10 and no dialog is
                                        // open. fireRequested is set before fire() is called.
                                        if(!player.attack.active && player.playerState != 10 && !textPending)
                                        {
                                                player.fireRequested = true;
                                                player.fire();

                                                GameManager.playSfx((byte)13);
                                        }
                                break;

                                // Key 5 fires under the same conditions as FIRE, then falls into
                                // the empty default.
                                case KEY_NUM5:
                                if(!player.attack.active && player.playerState != 10 && !textPending)
                                {
                                        player.fireRequested = true;
                                        player.fire();

                                        GameManager.playSfx((byte)13);
                                }
                                default:
                        }
                }
                else if( state == STATE_MENU )
                {
                        // -6 and -7 are mapped to FIRE, so those keys select like fire.
                        if (keyCode == -6 || keyCode == -7)
                        {
                                // After this remap, codes -6 and -7 select a row even though they
                                // never go through getGameAction.
                                keyCode = FIRE;
                        }
                        else
                        {
                                // All other negative codes go through getGameAction, so arrow and
                                // centre keys work the same as 2, 8 and 5.
                                if(keyCode < 0)
                                        keyCode = getGameAction(keyCode);
                        }

                        switch(keyCode)
                        {
                                case UP:
                                case KEY_NUM2:
                                // Example of the UP wrap on the 7-row main list: from index 0,
                                // index becomes -1, so the cursor jumps to the last row, 62 + 6 ×
                                // 14 = 146, and the index becomes 6.
                                cursorY -= rowHeight;
                                menuIndex--;
                                if(menuIndex < 0)
                                {
                                        cursorY = (short)(62 + ((currentMenu.length-1)*rowHeight));
                                        menuIndex = (byte)(currentMenu.length-1);
                                }
                                break;

                                case DOWN:
                                case KEY_NUM8:
                                // Example of the DOWN wrap on 7 rows: from index 6 at 146, the
                                // cursor becomes 160 and the index 7, which is past the end, so 7
                                // × 14 = 98 is subtracted to give 62 and the index returns to 0.
                                cursorY += rowHeight;
                                menuIndex++;
                                if(menuIndex > currentMenu.length-1)
                                {
                                        cursorY -= currentMenu.length * rowHeight;
                                        menuIndex = 0;
                                }
                                break;

                                case FIRE:                                                                 //Selection
                                case KEY_NUM5:
                                // The chain tests the code stored at the selected row, not the
                                // row's position, so the same code behaves the same way in every
                                // list.
                                if(currentMenu[menuIndex] == 0)                                 // Start a new game
                                {
                                        GameManager.stopMusic();

                                        GameManager.playSfx((byte)14);

                                        // run loads a fresh game once paint has drawn the loading
                                        // screen. The next menu opened from play will be the pause
                                        // list.
                                        state = STATE_LOADING;

                                        currentMenu = pauseMenuItems;
                                }
                                else if(currentMenu[menuIndex] == 2)                            // Load the saved game
                                {
                                        GameManager.stopMusic();

                                        GameManager.playSfx((byte)14);

                                        state = STATE_RESTART;
                                        // Clearing transitionDone makes run wait until paint has
                                        // drawn the restart screen before it reads the save.
                                        transitionDone = false;

                                        currentMenu = pauseMenuItems;
                                }
                                else if(currentMenu[menuIndex] == 1)                            // Return to play
                                {
                                        // Resuming only changes state and stops the menu music.
                                        // The level and the player are kept exactly as they were
                                        // paused.
                                        state = STATE_PLAYING;

                                        GameManager.stopMusic();
                                }
                                else if(currentMenu[menuIndex] == 6)                            // Quit
                                {
                                        GameManager.stopMusic();

                                        game.exit();
                                }
                                else if(currentMenu[menuIndex] == 23)                           // Open options
                                {
                                        // Remembers which list the options were opened from, so
                                        // that the back row (22) can return to it.
                                        lastMenu = menuReturn;

                                        currentMenu = optionItems;
                                        
                                        // Moves the cursor back to the first row. Example: from
                                        // index 5 the cursor is at 62 + 70 = 132, and subtracting
                                        // 5 × 14 gives 62.
                                        cursorY -= menuIndex * rowHeight;

                                        menuIndex = 0;
                                }
                                else if(currentMenu[menuIndex] == 22)                           // Back from options
                                {
                                        // lastMenu 0 means the options came from the main list.
                                        // Any other value returns to the pause list, and
                                        // menuReturn is set to match.
                                        if(lastMenu == 0)
                                        {
                                                currentMenu = mainMenuItems;
                                                
                                                menuReturn = 0;
                                        }
                                        else
                                        {
                                                currentMenu = pauseMenuItems;
                                                
                                                menuReturn = 1;
                                        }

                                        cursorY -= menuIndex * rowHeight;

                                        menuIndex = 0;
                                }
                                else if (currentMenu[menuIndex] == 14)                          // Toggle sound effects
                                {
                                        // Only the flag changes here. paint rebuilds the row label
                                        // each frame, so the suffix follows at once.
                                        GameManager.sfxEnabled = !GameManager.sfxEnabled;
                                }
                                else if (currentMenu[menuIndex] == 16)                          // Toggle music
                                {
                                        GameManager.musicEnabled = !GameManager.musicEnabled;

                                        // Turning music on restarts the menu track right away, and
                                        // turning it off stops whatever is playing.
                                        if (!GameManager.musicEnabled) 
                                        {
                                                GameManager.stopMusic();
                                        } 
                                        else 
                                        {
                                                GameManager.playMusic((byte)15);
                                        }
                                }
                                else if(currentMenu[menuIndex] == 5)                            // Single text page
                                {
                                        // A single string becomes the page. textScroll returns to
                                        // its first page, and FIRE leaves it back to the menu.
                                        menuText = GameManager.getString((short)25);

                                        state = STATE_TEXT_PAGE;
                                        textScroll = 0;
                                }
                                else if(currentMenu[menuIndex] == 4)                            // Three-line text page
                                {
                                        // The three strings are joined with newlines so that
                                        // drawWrappedText starts each one on a line of its own.
                                        menuText = GameManager.getString((short)24) + "\n" +
                                                        GameManager.getString((short)27) + "\n" +
                                                        GameManager.getString((short)26);

                                        state = STATE_TEXT_PAGE;
                                        textScroll = 0;
                                }
                                else if(currentMenu[menuIndex] == 3)                            // High scores
                                {
                                        // Names and scores are kept as two newline-separated
                                        // strings that paint draws side by side.
                                        menuText = GameManager.getNamesText();
                                        menuSubText = GameManager.getScoresText();

                                        state = STATE_SCORE_LIST;
                                        textScroll = 0;
                                }
                                default:
                        }
                }
                else if(state == STATE_TEXT_PAGE || state == STATE_SCORE_LIST)
                {
                        // In text pages and the score list, -6 and -7 act as FIRE and close the
                        // view, the same way they select in the menu.
                        if (keyCode == -6 || keyCode == -7)
                        {
                                keyCode = FIRE;
                        }
                        else
                        {
                                if(keyCode < 0)
                                keyCode = getGameAction(keyCode);
                        }

                        switch(keyCode)
                        {
                                case UP:
                                case KEY_NUM2:
                                // UP stops at page 0. DOWN has no limit here, but paint writes
                                // back the last page that exists, so an overshoot is undone on the
                                // next frame.
                                if(textScroll > 0)
                                        textScroll--;
                                break;

                                case DOWN:
                                case KEY_NUM8:
                                textScroll++;
                                break;

                                case FIRE:
                                case KEY_NUM5:
                                // Closing resets the page so the next text view opens at its
                                // start. The menu stays on the list and row it had.
                                textScroll = 0;
                                state = STATE_MENU;
                                break;

                                default:
                        }
                }
                else if(state == STATE_NAME_ENTRY)
                {
                        if (keyCode == -6 || keyCode == -7)
                        {
                                keyCode = FIRE;
                        }
                        else
                        {
                                if(keyCode < 0)
                                        keyCode = getGameAction(keyCode);
                        }

                        switch(keyCode)
                        {
                                case UP:
                                case KEY_NUM2:
                                // Letters wrap around the alphabet. Example: with 27 symbols, UP
                                // on index 26 goes to 0 and DOWN on index 0 goes to 26.
                                nameLetters[ selectedSlot ]++;
                                if(nameLetters[ selectedSlot ] > GameManager.alphabet.length-1)
                                nameLetters[ selectedSlot ] = 0;
                                break;

                                case DOWN:
                                case KEY_NUM8:
                                nameLetters[ selectedSlot ]--;
                                if(nameLetters[ selectedSlot ] < 0)
                                nameLetters[ selectedSlot ] = (byte)(GameManager.alphabet.length-1);
                                break;

                                case LEFT:
                                case KEY_NUM4:
                                // Slots wrap around the five positions: LEFT from slot 0 goes to
                                // slot 4, and RIGHT from slot 4 goes to slot 0.
                                selectedSlot--;
                                if(selectedSlot < 0)
                                selectedSlot = (byte)(nameLetters.length-1);
                                break;

                                case RIGHT:
                                case KEY_NUM6:
                                selectedSlot++;
                                if(selectedSlot > nameLetters.length-1)
                                selectedSlot = 0;
                                break;

                                case KEY_NUM5:
                                case FIRE:
                                        // Builds the name one slot at a time, so it is always
                                        // exactly nameLetters.length characters long, and each '_'
                                        // symbol becomes a space.
                                        String name = "";

                                        for(byte i = 0; i < nameLetters.length; i++)
                                        {
                                                if(GameManager.alphabet[ nameLetters[i] ] == '_')
                                                {
                                                        name += " ";
                                                }
                                                else
                                                {
                                                        name += GameManager.alphabet[ nameLetters[i] ];
                                                }
                                        }

                                        try
                                        {
                                                // A failed high-score write is ignored, and the list
                                                // shown next simply lacks the new entry.
                                                GameManager.addHighScore(player.score, name);
                                        }
                                        catch(Exception e)
                                        {

                                        }

                                        menuText = GameManager.getNamesText();
                                        menuSubText = GameManager.getScoresText();

                                        state = STATE_SCORE_LIST;

                                        // After the name is entered the score list opens, and
                                        // leaving it returns to the main list, because this game
                                        // has ended.
                                        currentMenu = mainMenuItems;
                                        textScroll = 0;
                                break;

                                default:
                        }
                }
                else if(state == STATE_OUTRO)
                {
                        // In the outro all negative codes are mapped, so the centre key arrives as
                        // FIRE and pages the closing text like 0 and 5.
                        if(keyCode < 0)
                        keyCode = getGameAction(keyCode);

                        // A key press before run has opened the closing text skips it and goes
                        // straight to game over.
                        if(keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || keyCode == FIRE)
                        {
                                if(textPending)
                                {
                                        byte oldScroll = textScroll;

                                        textScroll++;

                                        byte newScroll = textScroll;

                                        try
                                        {
                                                // The probe uses the same position as paint's outro
                                                // text. As in play, an existing page throws inside
                                                // the probe and the new index is kept.
                                                newScroll = drawWrappedText(menuText, null, getWidth()>>1, (58 + textOffset), (byte)5, textScroll, Graphics.HCENTER);
                                        }
                                        catch(Exception e){}

                                        if(newScroll == oldScroll)
                                        {
                                                textPending = false;
                                                interactPending = false;

                                                state = STATE_GAME_OVER;

                                                return;
                                        }
                                }
                                else
                                {
                                        // Without an open text, any of these keys ends the outro
                                        // at once.
                                        state = STATE_GAME_OVER;
                                }
                        }
                }
        }

        // Releases the active movement key in playing state
        public void keyReleased(int keyCode)
        {
                // Any key released during play clears the direction, even when another direction
                // key is still held.
                if (state == STATE_PLAYING)
                {
                        GameState.inputDir = -1;

                        // Releasing a key in player state 10 calls spawnAttack with offsets of
                        // player width minus 6 and player height minus 3.
                        if(player.playerState == 10)
                        {
                                player.spawnAttack(3, 0, (byte)(player.playerWidth-6), (byte)(player.playerHeight-3));
                        }

                        // Return to state 0 unless in state 3, 5, 6, 7 or 8
                        if (player.playerState != 3 
                        && player.playerState != 5
                        && player.playerState != 6 
                        && player.playerState != 7
                        && player.playerState != 8)
                        {
                                // The player's state drops back to 0 on release, except in states
                                // 3, 5, 6, 7 and 8, which are left for GameState to end.
                                player.setState((byte)0);
                        }
                }
        }

        // Main draw loop
        public synchronized void paint(Graphics g)
        {
                // Font and clip are set at the top of every paint, so each branch starts from the
                // same font and from the view 112 pixels high.
                g.setFont(font);
                g.setClip(0, 0, screenWidth, viewHeight);

                if (started)
                {
                        // Drawing order decides what covers what: background, items, actors,
                        // blocks, HUD, player, active grid cells, attack, effects, then the dialog
                        // and the flashing message on top.
                        if (state == STATE_PLAYING)
                        {
                                // Background
                                Level.drawBackground(g);

                                g.setColor(0x0);

                                // Items
                                for(short i = 0; i < Level.items.size(); i++)
                                {
                                        drawSprite(g, (Sprite)Level.items.elementAt(i));
                                }

                                for(short i = 0; i < Level.actors.size(); i++)
                                {
                                        Sprite s = (Sprite)Level.actors.elementAt(i);
                                        
                                        if((s.type < 21 || s.type > 23) || showHidden)
                                        drawSprite(g, s);

                                        // Exit trigger hint
                                        if(s.kind == 127 && (s.type < 21 || s.type > 23))
                                        {
                                                // Exit hint, drawn only for exits of type outside 21
                                                // to 23. The hint is clipped to a 15 by 15 window
                                                // whose bottom edge sits at the exit's screen y.
                                                g.setClip(cameraX, cameraY, 128, 112);

                                                // Example: an exit at x 100 and y 50 with the camera
                                                // at 40 and 0 and a jitter of 3 gives hx 64 and hy
                                                // 55.
                                                int hx = s.x - cameraX + 1 + shakeOffset; // Screen space
                                                int hy = s.y + 6 - cameraY - 1; // Screen space

                                                int cx = hx, cy = hy, cw = 15, ch = 15;

                                                // If the window pokes past the left or top of the
                                                // screen, it is trimmed so that it starts at 0.
                                                // Example: cx -4 becomes 0 with width 11.
                                                if (cx < 0) { cw += cx; cx = 0; }
                                                if (cy < 0) { ch += cy; cy = 0; }

                                                g.setClip(cx, (cy - ch), cw, ch);

                                                // Anchored at the bottom-left corner and 45 px to
                                                // the left of hx, so the part of sprites[12] from 45
                                                // to 60 px in from its left edge shows in the
                                                // window.
                                                g.drawImage(GameManager.sprites[12], hx - 45, hy, Graphics.LEFT|Graphics.BOTTOM);

                                                g.setClip(0, 0, screenWidth, viewHeight);  // Reset clip back to screen
                                        }
                                }

                                // Steps the jitter 3, 2, 1, 0, then back to 3 once per painted
                                // frame of play.
                                if(shakeOffset == 0)
                                {
                                        shakeOffset = 3;
                                }
                                else
                                {
                                        shakeOffset--;
                                }

                                // Blocks
                                for(short i = 0; i < Level.blocks.size(); i++)
                                {
                                        drawSprite(g, (Sprite)Level.blocks.elementAt(i));
                                }

                                // The HUD is drawn before the player and the effects, so those are
                                // drawn over it when they reach the top-left corner.
                                drawHud(g);

                                // Player, grid objects, attack and effects
                                drawSprite(g, player);

                                // Draw grid active cells
                                for(short i = 0; i < Grid.cells.length; i++ )
                                {
                                        // Grid.cells can hold null entries, and only the active
                                        // ones are drawn.
                                        if(Grid.cells[ i ] != null && Grid.cells[ i ].active)
                                        drawSprite(g, Grid.cells[ i ]);
                                }

                                drawSprite(g, player.attack);

                                for(short i = 0; i < Level.effects.size(); i++)
                                {
                                        drawSprite(g, (Sprite)Level.effects.elementAt(i));
                                }

                                // UI
                                if (textPending)
                                {
                                        drawDialog(g);
                                }

                                // The message counts down only while frames are painted, and it is
                                // centred at half of getHeight, 80, which lies inside the
                                // 112-pixel clip.
                                if(messageTimer > 0)
                                {
                                        g.setClip(0, 0, screenWidth, viewHeight);
                                        g.setColor(0xa0e2);

                                        // Drawing on even counts only makes the message flash: of
                                        // the 40 frames, 20 show the text.
                                        if(messageTimer % 2 == 0)
                                        g.drawString(GameManager.getString((short)7), (getWidth()>>1), (getHeight()>>1), Graphics.TOP|Graphics.HCENTER);

                                        messageTimer--;
                                }
                        }
                        else if(state == STATE_INTRO)
                        {
                                // The intro only shows the backdrop. run swaps it for the menu
                                // picture at pass 72.
                                g.drawImage(GameManager.backdropImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                        }
                        else if(state == STATE_MENU)
                        {
                                g.drawImage(GameManager.backdropImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                                // The menu always shows three rows: the one above the selection,
                                // the selection and the one below, offset from menuY by 0, 14 and
                                // 28.
                                short row = 0;

                                short selectedTextWidth = 0;

                                String itemText;

                                // Indexes out of range wrap around. Example: with menuIndex 0 on a
                                // 7-row list, the rows drawn are 6, 0 and 1.
                                for(byte i = (byte)(menuIndex - 1); i <= menuIndex + 1; i++)
                                {
                                        byte idx = i;

                                        if(i < 0)
                                        {
                                                idx = (byte)(currentMenu.length-1);
                                        }
                                        else if(i > currentMenu.length-1)
                                        {
                                                idx = 0;
                                        }

                                        itemText = GameManager.getString(currentMenu[idx]);

                                        // The two option rows get one of two suffix strings,
                                        // depending on their flag, so the label shows the current
                                        // setting.
                                        if(currentMenu[idx] == 14)
                                        {
                                                if (GameManager.sfxEnabled)
                                                itemText = GameManager.getString(currentMenu[idx]) + GameManager.getString((short)17);
                                                else
                                                itemText = GameManager.getString(currentMenu[idx]) + GameManager.getString((short)18);
                                        }
                                        else if(currentMenu[idx] == 16)
                                        {
                                                if (GameManager.musicEnabled)
                                                itemText = GameManager.getString(currentMenu[idx]) + GameManager.getString((short)17);
                                                else
                                                itemText = GameManager.getString(currentMenu[idx]) + GameManager.getString((short)18);
                                        }

                                        // Only the selected row gets a black shadow 1 px down and
                                        // to the right, and its width is kept for placing the
                                        // arrows.
                                        if(idx == menuIndex)
                                        {
                                                selectedTextWidth = (short)font.stringWidth(itemText);

                                                g.setColor(0x0);
                                                g.drawString(itemText, (screenWidth>>1) + 1, menuY + row + 1, Graphics.TOP|Graphics.HCENTER);
                                        }

                                        g.setColor(0x828282);
                                        g.drawString(itemText, (screenWidth>>1), menuY + row, Graphics.TOP|Graphics.HCENTER);

                                        row += rowHeight;
                                }

                                // Example: with screenWidth 128 and a label 40 px wide, ax is 64 -
                                // 20 - 8 = 36, so '>' is at 36 plus the jitter and '<' at 88 minus
                                // the jitter.
                                short ax = (short)(((screenWidth>>1) - (selectedTextWidth>>1)) - 8);

                                g.setColor(0x0);

                                g.drawChar('>', ax + shakeOffset, menuY + rowHeight, Graphics.TOP|Graphics.LEFT);
                                g.drawChar('<', ax + selectedTextWidth + 12 - shakeOffset, menuY + rowHeight, Graphics.TOP|Graphics.LEFT);

                                // In the menu the jitter only alternates between 0 and 1, so the
                                // arrows pulse by a single pixel.
                                if (shakeOffset == 0)
                                {
                                        shakeOffset = 1;
                                }
                                else
                                {
                                        shakeOffset = 0;
                                }
                        }
                        else if (state == STATE_LOADING || state == STATE_LEVEL_END || state == STATE_RESTART || state == STATE_GAME_OVER)
                        {
                                // Transition screens draw one centred line with a black shadow.
                                // Level end and game over draw it over the last drawn frame, and
                                // loading and restart draw it over the backdrop.
                                if(state == STATE_LEVEL_END)
                                {
                                        g.setColor(0x0);
                                        g.drawString(GameManager.getString((short)20), (screenWidth>>1)+1, (viewHeight>>1)-10+1, Graphics.TOP|Graphics.HCENTER);

                                        g.setColor(0xa0e2);
                                        g.drawString(GameManager.getString((short)20), (screenWidth>>1), (viewHeight>>1)-10, Graphics.TOP|Graphics.HCENTER);
                                }
                                else if(state == STATE_GAME_OVER)
                                {
                                        g.setColor(0x0);
                                        g.drawString(GameManager.getString((short)19), (screenWidth>>1)+1, (viewHeight>>1)+1, Graphics.TOP|Graphics.HCENTER);

                                        g.setColor(0xa0e2);
                                        g.drawString(GameManager.getString((short)19), (screenWidth>>1), (viewHeight>>1), Graphics.TOP|Graphics.HCENTER);
                                }
                                else
                                {
                                        // Loading and restart redraw the backdrop first, so their
                                        // text does not sit over the last play frame.
                                        g.drawImage(GameManager.backdropImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                                        g.setColor(0x0);
                                        g.drawString(GameManager.getString((short)13), (screenWidth>>1)+1, (viewHeight>>1)+1, Graphics.TOP|Graphics.HCENTER);

                                        if(state == STATE_LEVEL_END)
                                        {
                                                g.setColor(0xa0e2);
                                        }
                                        else
                                        {
                                                g.setColor(0xa2a2a2);
                                        }

                                        g.drawString(GameManager.getString((short)13), (screenWidth>>1), viewHeight>>1, Graphics.TOP|Graphics.HCENTER);
                                }

                                // Set at the end of every transition branch, so run's wait for it
                                // is over after one paint.
                                transitionDone = true;
                        }
                        else if(state == STATE_TEXT_PAGE)
                        {
                                g.drawImage(GameManager.backdropImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                                g.setColor(0x0);
                                // A shadow pass at +1 px, then the real pass. Only the second
                                // pass's return value is stored, so both draw the same page.
                                drawWrappedText(menuText, g, (getWidth()>>1) + 1, 50+1, (byte)5, textScroll, Graphics.HCENTER);

                                g.setColor(0x848484);
                                textScroll = drawWrappedText(menuText, g, (getWidth()>>1), 50, (byte)5, textScroll, Graphics.HCENTER);
                        }
                        else if(state == STATE_SCORE_LIST)
                        {
                                g.drawImage(GameManager.backdropImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                                g.setColor(0x0);
                                // Score list: a header at y 50, then up to 10 lines of scores at x
                                // 20 and names at x 60, each with a black shadow.
                                g.drawString(GameManager.getString((short)3), (getWidth()>>1) + 1, 50+1, Graphics.TOP|Graphics.HCENTER);
                                // The page index is fixed at 0 here, so only the first 10 lines
                                // show, and the skip loop in drawWrappedText does not run.
                                drawWrappedText(menuSubText, g, 20+1, 62+1, (byte)10, (byte)0, Graphics.LEFT);
                                drawWrappedText(menuText, g, 60+1, 62+1, (byte)10, (byte)0, Graphics.LEFT);

                                g.setColor(0xA2A2A2);
                                // Draw header (centered)
                                g.drawString(GameManager.getString((short)3), (getWidth()>>1), 50, Graphics.TOP|Graphics.HCENTER);

                                drawWrappedText(menuSubText, g, 20, 62, (byte)10, (byte)0, Graphics.LEFT);

                                drawWrappedText(menuText, g, 60, 62, (byte)10, (byte)0, Graphics.LEFT);
                        }

                        else if(state == STATE_NAME_ENTRY)
                        {
                                g.drawImage(GameManager.backdropImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                                g.setColor(0x0);
                                // Name entry shows four lines, at y 42, 57, 71 and 86, including
                                // the final score, with the five letters below them at y 101.
                                g.drawString(GameManager.getString((short)3), (getWidth()>>1) + 1, 37+5+1, Graphics.TOP|Graphics.HCENTER);

                                g.drawString(GameManager.getString((short)10), (getWidth()>>1) + 1, 37+20+1, Graphics.TOP|Graphics.HCENTER);
                                g.drawString(String.valueOf(player.score), (getWidth()>>1) + 1, 37+34+1, Graphics.TOP|Graphics.HCENTER);
                                g.drawString(GameManager.getString((short)9), (getWidth()>>1) + 1, 37+49+1, Graphics.TOP|Graphics.HCENTER);

                                g.setColor(0xA2A2A2);
                                g.drawString(GameManager.getString((short)3), (getWidth()>>1), 37+5, Graphics.TOP|Graphics.HCENTER);

                                g.drawString(GameManager.getString((short)10), (getWidth()>>1), 37+20, Graphics.TOP|Graphics.HCENTER);
                                g.drawString(String.valueOf(player.score), (getWidth()>>1), 37+34, Graphics.TOP|Graphics.HCENTER);
                                g.drawString(GameManager.getString((short)9), (getWidth()>>1), 37+49, Graphics.TOP|Graphics.HCENTER);

                                // Example: with a width of 128, the letters are centred at x 49,
                                // 58, 67, 76 and 85.
                                short nx = (short)((getWidth()>>1) - 15);

                                for(byte i = 0; i < nameLetters.length; i++)
                                {
                                        g.setColor(0x0);
                                        // Each letter gets a black shadow. The selected slot is
                                        // then drawn in white and the others in grey.
                                        g.drawChar(GameManager.alphabet[ nameLetters[ i ] ], nx + 1, 102, Graphics.TOP|Graphics.HCENTER);

                                        if(i == selectedSlot)
                                        {
                                                g.setColor(0xffffff);
                                        }
                                        else
                                        {
                                                g.setColor(0x848484);
                                        }

                                        g.drawChar(GameManager.alphabet[ nameLetters[ i ] ], nx, 101, Graphics.TOP|Graphics.HCENTER);

                                        nx += 9;
                                }
                        }

                        else if (state == STATE_OUTRO)
                        {
                                // The outro clears the view to black and draws its picture, then
                                // the walking player, whose position is measured from camera 0,0,
                                // set by advanceState.
                                g.setClip(0, 0, screenWidth, viewHeight);

                                g.setColor(0x0);
                                g.fillRect(0, 0, screenWidth, viewHeight);

                                g.drawImage(outroImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                                drawSprite(g, player);

                                if(textPending)
                                {
                                        g.setColor(0xa0e2);

                                        g.setFont(font);

                                        // The closing text pages the same way as the dialog, and
                                        // the stored page index is the one keyPressed's probe
                                        // steps from.
                                        textScroll = drawWrappedText(menuText, g, (getWidth()>>1), (58 + textOffset), (byte)5, textScroll, Graphics.HCENTER);
                                }
                        }
                }
        }

        //Draws heads-up display
        private void drawHud(Graphics g)
        {
                // Health bar background
                g.setClip(4, 2, 12, 13);
                // The background of the bar is drawn 11 px above its slot, so the 12 by 13 clip
                // shows the image from row 13 down to row 25.
                g.drawImage(GameManager.lifeImage, 4, -11, Graphics.TOP|Graphics.LEFT);

                // Draw Health Bar Fill (Scales from bottom up)
                short fillH = (short)((13 * (player.health>>1)) / 25);
                // The fill grows from the bottom. Example: health 50 gives 13 × 25 / 25 = 13 px
                // for a full bar, and health 30 gives 13 × 15 / 25 = 7 px, clipped to y 8 to 15.
                g.setClip(4, 15 - fillH, 12, fillH);
                g.drawImage(GameManager.lifeImage, 4, 2, Graphics.TOP|Graphics.LEFT);

                g.setClip(0, 0, screenWidth, viewHeight);

                // Level.hudLight picks white text on dark stages and black on light ones.
                if(Level.hudLight)
                g.setColor(0xffffff);
                else
                g.setColor(0x0);

                // The number shown is lives - 1 and appears only when that is above 0. Example: 3
                // lives show "2", and 1 life shows nothing.
                if(player.lives - 1 > 0)
                        g.drawString(player.lives - 1 + "", 24, 4, Graphics.TOP|Graphics.LEFT);

                // Score icon
                g.setClip(37, 1, 15, 15);
                // The same image, sprites[9], is shifted so that different 15-pixel columns land
                // in each clip: columns 60 to 75 beside the score and 75 to 90 beside the count.
                g.drawImage(GameManager.sprites[ 9 ], -23, 1, Graphics.TOP|Graphics.LEFT);

                g.setClip(0, 0, screenWidth, viewHeight);
                g.drawString(player.score + "", 56, 4, Graphics.TOP|Graphics.LEFT);

                //Draw collectibles count
                g.setClip(84, 1, 15, 15);
                g.drawImage(GameManager.sprites[ 9 ], 9, 1, Graphics.TOP|Graphics.LEFT);

                g.setClip(0, 0, screenWidth, viewHeight);
                // The count is always shown out of 9, which is the number advanceState checks at
                // stages 4 and 8.
                g.drawString(player.collected + "/9", 103, 4, Graphics.TOP|Graphics.LEFT);

                // Fuel bar in player state 6, which a type 15 item sets. Example: with a full
                // tank, fuelH is 25 and the bar runs from y 4 to y 29 at the right edge.
                if(player.playerState == 6)
                {
                        g.setColor(0xa0e2);

                        // Calculate height based on fuel percentage (0 to maxFuel)
                        short fuelH = (short)((player.fuel * 25) / player.maxFuel);

                        // Draw vertical bar on the right side
                        g.setClip(0, 0, screenWidth, viewHeight);
                        g.fillRect(screenWidth - 6, 29 - fuelH, 4, fuelH);
                }
        }

        // getHeight override
        public int getHeight()
        {
        // The height is fixed at 160 whatever the device reports, so getHeight()>>1 always places
        // the flashing message at y 80.
        return 160;
        }

        //Draws in-game message box
        private void drawDialog( Graphics g )
        {
                // Dialog box: a black band across the top of the view, 5 lines of text plus 10 px
                // high, with the vignette image centred just below it.
                g.setClip(0, 0, screenWidth, viewHeight);

                g.setColor(0x0);

                g.setFont(font);

                // Example: with a font 12 px high, the band is 70 px tall and the vignette starts
                // at y 68.
                int bh = (font.getHeight() * 5) + 10;

                // Solid background
                g.fillRect(0, 0, 128, bh);

                g.drawImage(GameManager.vignetteImage, (screenWidth>>1) - (GameManager.vignetteImage.getWidth()>>1), bh - 2, Graphics.TOP|Graphics.LEFT);

                g.setColor(0xa0e2);
                // Draw Text
                textScroll = drawWrappedText(menuText, g, getWidth()>>1, textOffset, (byte)5, textScroll, Graphics.HCENTER);
        }

        // Draws one page of newline-separated text; returns the previous page index if that page does not exist
        private byte drawWrappedText(String t, Graphics g, int x, int y, byte linesPerPage, byte pageIndex, int anchor )
        {
                // anchor is ORed with TOP: the score list passes Graphics.LEFT and the others
                // Graphics.HCENTER. Callers may pass a null g only to probe, and an existing page
                // then throws at the first drawString.
                short start = 0;
                byte line = 0;

                short end;
                String line_text;

                // Lines to skip before the page begins. Example: page 2 at 5 lines per page skips
                // 10 newlines.
                byte offset = (byte)( linesPerPage * pageIndex );

                // Each pass moves start past one newline. If the text runs out of newlines first,
                // the page does not exist and the previous index is returned. With page 0 nothing
                // is skipped, so -1 is never returned.
                for( byte i = 0; i < offset; i++ )
                {
                        end = (short)menuText.indexOf( "\n", start );

                        if( end == -1 ) return (byte)(pageIndex - 1);

                        start = (short)( end + 1 );
                }

                for( line = 0; line < linesPerPage; line++ )
                {
                        // Searching from start + 1 means a line always takes at least the
                        // character at start.
                        end = (short)t.indexOf( "\n", start + 1 );

                        // The last line has no newline after it, so it runs to the end of the
                        // string.
                        if( end == -1 ) end = (short)t.length();

                        line_text = t.substring( start, end );

                        // anchor combines with TOP, so every line hangs from y. With a null g,
                        // this is where the probe throws.
                        g.drawString( line_text, x, y, Graphics.TOP | anchor);
                        y += font.getHeight();

                        start = (short)( end + 1 );

                        // Stops early once the text is used up, so a short last page draws fewer
                        // than linesPerPage lines.
                        if( start >= t.length() ) break;
                }

                // The return value is the page that was asked for, now known to exist.
                return pageIndex;
        }

        // Draws a sprite relative to the camera
        private void drawSprite(Graphics g, Sprite s)
        {
                // Inactive sprites are skipped, which is how run's off-screen culling and the
                // block blink hide sprites.
                if (!s.active) return;

                // A sprite's x is its left edge, and y + 6 is its bottom on screen. Example: a 16
                // by 16 sprite at x 50 and y 40 with the camera at 20 and 0 covers screen x 30 to
                // 46 and y 30 to 46.
                int rx = s.x - cameraX;
                int ry = s.y + 6 - cameraY;

                int sw = s.width;
                int sh = s.height;

                int clX = rx;
                int clY = ry - sh;

                int lw = sw;
                int lh = sh;

                // Part of a sprite past the left or top edge is trimmed from the clip. Example:
                // clX -10 with width 16 leaves 6 px at x 0.
                if (clX < 0) { lw += clX; clX = 0; }
                if (clY < 0) { lh += clY; clY = 0; }

                g.setClip(clX, clY, lw, lh);

                // The image is a sheet of width x height cells: frame picks the column, frameRow
                // picks the row, and the shift places that cell in the clip. Frame 2 of a 16 px
                // sprite shifts the sheet 32 px left; row 1 of a 24 px sprite shifts it 24 px up.
                g.drawImage(s.image, rx - (s.frame * sw), ry - sh - (s.frameRow * sh), Graphics.LEFT | Graphics.TOP);

                // The clip is reset to the full 128 by 160 canvas, so the health bar below can
                // draw.
                g.setClip(0, 0, 128, 160);

                // Types 8 to 10 get a health bar above them, a dark track and a green fill scaled
                // by health. Example: width 24 with health 5 of maxHealth 10 gives a 12 px fill.
                if (s.type >= 8 && s.type <= 10)
                {
                        g.setColor(0x798B6B);
                        g.fillRect(s.x - cameraX, (s.y - s.height) - cameraY - 6 + 2, s.width, 3);
                        g.setColor(0x7BFF19);
                        g.fillRect(s.x - cameraX, (s.y - s.height) - cameraY - 6 + 2, (s.width * s.health) / Level.maxHealth, 3);
                }
        }


        /**
         * Hit boxes hang from their bottom edge: a box spans hitX to hitX + hitWidth and hitY -
         * hitHeight to hitY. All tests are strict, so boxes that only touch do not collide.
         * Example: a box at x 0 to 10 and another from x 10 do not overlap.
         */
        public boolean collides(Sprite a, Sprite b)
        {
        return b.hitX + b.hitWidth   > a.hitX &&
                b.hitY               > a.hitY - a.hitHeight &&
                b.hitX               < a.hitX + a.hitWidth &&
                b.hitY - b.hitHeight < a.hitY;
        }

        /**
         * The sprite counts as in view unless x is left of vx, x minus width is right of vxMax, y
         * is above vy or y minus height is below vyMax. run passes a 60 px margin on each side.
         */
        public boolean isInView(Sprite s, int vx, int vy, int vxMax, int vyMax)
        {
                return !(s.x < vx || s.x - s.width > vxMax ||
                        s.y < vy || s.y - s.height > vyMax);
        }

        /**
         * Centres the 128 by 112 window on the player, then clamps it to the level. Example:
         * playerX 100 with width 16 gives cameraX 44 and cameraMaxX 172. With levelWidth 160 it
         * clamps to 160, and cameraX becomes 32.
         */
        private static void updateCamera(int x, int y)
        {
                cameraX = (player.playerX + (player.playerWidth>>1)) - 64;

                if (cameraX < 0)
                {
                        cameraX = 0;
                        cameraMaxX = cameraX + 128;
                }
                else
                {
                        cameraMaxX = (player.playerX + (player.playerWidth>>1)) + 64;

                        if (cameraMaxX > Level.levelWidth)
                        {
                                cameraMaxX = Level.levelWidth;
                                cameraX = cameraMaxX - 128;
                        }
                }

                // The vertical centre uses playerY alone. Example: playerY 30 gives -26, which
                // clamps to cameraY 0 and cameraMaxY 112.
                cameraY = player.playerY - 56;

                if (cameraY < 0)
                {
                        cameraY = 0;
                        cameraMaxY = cameraY + 112;
                }
                else
                {
                        cameraMaxY = player.playerY + 56;

                        if (cameraMaxY > Level.levelHeight)
                        {
                                cameraMaxY = Level.levelHeight;
                                cameraY = cameraMaxY - 112;
                        }
                }
        }

        // Pauses into the menu when the canvas is hidden
        public void hideNotify()
        {
                // Music stops and the menu opens without restarting it, since resumeable is false.
                // The intro goes on loading and opens the main menu itself.
                GameManager.stopMusic();

                // Menu keys would be ignored during the intro, because the intro steps continue
                // and open the menu at pass 72 anyway.
                if(state != STATE_INTRO)
                        showMenu(false);
        }

        // Frame logic, rescheduled each frame through callSerially
        public void run()
        {
                // Every exception is swallowed. Because callSerially queues the next pass before
                // the game logic runs, a failure during a pass does not stop the frame loop.
                try
                {
                        if (started)
                        {
                                this.repaint();                                                                                 // Ask for a paint cycle
                                // Play and the intro pass 20 times a second, a handset's frame rate,
                                // as the menu paces itself below. Sleeping before the next pass is
                                // queued also gives the first pass, on gameThread, time to end
                                // before the second starts.
                                if (state == STATE_PLAYING || state == STATE_INTRO) try { Thread.sleep(50); } catch(Exception e) {}

                                // Queues this Runnable on the event thread, so every later pass
                                // runs there, one after another, alongside paint and key events.
                                game.display.callSerially(this);

                                if (state == STATE_PLAYING)
                                {
                                        // While a dialog is open the world freezes: no physics,
                                        // culling or collisions. The lives check below still runs.
                                        if (!textPending)
                                        {
                                                // Player updates
                                                if(player.invulnerableTimer > 0)
                                                {
                                                        // Invulnerability counts down once per frame and
                                                        // toggles visibility each frame, so 20 frames give
                                                        // 10 flashes. Visibility is forced back on when the
                                                        // count reaches 0.
                                                        player.invulnerableTimer--;

                                                        if(player.blinkOn)
                                                                player.visible = false;
                                                        else
                                                                player.visible = true;

                                                        player.blinkOn = !player.blinkOn;

                                                        if(player.invulnerableTimer == 0)
                                                                player.visible = true;
                                                }

                                                // Physics runs before culling and collisions, so
                                                // this frame's hits use the player's new position.
                                                player.updatePhysics();

                                                // The attack sprite, when active, is passed to Grid
                                                // so that grid-based checks see it this frame.
                                                if(player.attack.active)
                                                        Grid.add(player.attack);

                                                // The previous camera position is kept before
                                                // updateCamera moves it for this frame.
                                                lastCameraX = cameraX;
                                                lastCameraY = cameraY;

                                                // Camera update after player physics are settled
                                                updateCamera(player.playerX, player.playerY);

                                                // Add to Grid
                                                for( short i = 0; i < Level.blocks.size(); i++ )
                                                {
                                                        Sprite s = (Sprite)Level.blocks.elementAt( i );

                                                        // Only blocks within 60 px of the camera window are
                                                        // active and passed to Grid. The rest go inactive,
                                                        // so both the collisions below and drawSprite skip
                                                        // them.
                                                        if (isInView(s, cameraX - 60, cameraY - 60, cameraMaxX + 60, cameraMaxY + 60))
                                                        {
                                                                s.active = true;
                                                                Grid.add( s );
                                                        }
                                                        else
                                                        {
                                                                s.active = false;
                                                        }
                                                }

                                                // Active entries already in Grid.cells are passed to
                                                // Grid.add again every frame.
                                                for( byte i = 0; i < Grid.cells.length; i++ )
                                                {
                                                        if(Grid.cells[ i ] != null && Grid.cells[ i ].active)
                                                        {
                                                                Grid.add(Grid.cells[ i ]);
                                                        }
                                                }

                                                // Items get the same culling as blocks, so pickups
                                                // far from the camera cannot be collected.
                                                for( short i = 0; i < Level.items.size(); i++ )
                                                {
                                                        Sprite s = (Sprite)Level.items.elementAt( i );
                                                        if (isInView(s, cameraX - 60, cameraY - 60, cameraMaxX + 60, cameraMaxY + 60))
                                                        {
                                                                s.active = true;
                                                                Grid.add( s );
                                                        }
                                                        else
                                                        {
                                                                s.active = false;
                                                        }
                                                }

                                                for( short i = 0; i < Level.actors.size(); i++ )
                                                {
                                                        Sprite actor = (Sprite)Level.actors.elementAt( i );
                                                        if (isInView(actor, cameraX - 60, cameraY - 60, cameraMaxX + 60, cameraMaxY + 60))
                                                        {
                                                                actor.active = true;
                                                                Grid.add( actor );
                                                        }
                                                        else
                                                        {
                                                                actor.active = false;
                                                        }
                                                }

                                                // Prune Effects
                                                for (short i = 0; i < Level.effects.size(); i++)
                                                {
                                                        Sprite eff = (Sprite)Level.effects.elementAt(i);

                                                        // Effects go to Grid every frame, and the ones that
                                                        // have turned inactive are taken out of
                                                        // Level.effects.
                                                        Grid.add(eff);

                                                        if (!eff.active) 
                                                        {
                                                                Level.effects.removeElementAt(i);
                                                        }
                                                }

                                                // Collision: Actors
                                                for(short i = 0; i < Level.actors.size(); i++)
                                                {
                                                        // Actors handle exits and message blocks. Only
                                                        // active actors that overlap the player and have
                                                        // timer 0 react.
                                                        Sprite actor = (Sprite)Level.actors.elementAt(i);

                                                        if(!actor.active) continue;

                                                        if(collides(player, actor))
                                                        {
                                                                // actor.timer latches: an exit sets it to -1 once it
                                                                // fires, and leaving the overlap sets it back to 0,
                                                                // so one overlap triggers the exit only once.
                                                                if(actor.timer == 0)
                                                                {
                                                                        if(actor.kind == 127)
                                                                        {
                                                                                //Stage exit
                                                                                if(showHidden && (interactPending || stage == 4 || stage == 8 || stage == 12))
                                                                                {
                                                                                        if(stage == 4 || stage == 8 || stage == 12)
                                                                                                GameManager.playSfx((byte)0);

                                                                                        // The stage exit fires when hidden actors are shown
                                                                                        // and either 0 was pressed over it or the stage is
                                                                                        // 4, 8 or 12. It gives 25 points and switches to the
                                                                                        // level end, or to game over on finalLevel.
                                                                                        actor.timer = -1;

                                                                                        player.score += 25;

                                                                                        if(stage == finalLevel)
                                                                                        {
                                                                                                state = STATE_GAME_OVER;
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                                state = STATE_LEVEL_END;
                                                                                        }

                                                                                        interactPending = false;
                                                                                }
                                                                        }
                                                                        else
                                                                        {
                                                                                //Message block
                                                                                textScroll = 0;

                                                                                // A message actor uses its kind as the string index.
                                                                                // The text is loaded on every overlapping frame, but
                                                                                // the dialog opens only after 0 has been pressed.
                                                                                menuText = GameManager.getString(actor.kind);

                                                                                if(interactPending)
                                                                                textPending = true;
                                                                        }
                                                                }
                                                        }
                                                        else
                                                        {
                                                                // Stepping off an actor re-arms it, so the same exit
                                                                // or message can trigger again later.
                                                                actor.timer = 0;
                                                        }
                                                }

                                                // Collision: Items
                                                for(short i = 0; i < Level.items.size(); i++)
                                                {
                                                        Sprite item = (Sprite)Level.items.elementAt(i);

                                                        if(!item.active) continue;

                                                        if(collides(player, item))
                                                        {
                                                                // Item types: 12 adds a life, 13 raises weaponLevel
                                                                // up to 2, 14 adds 15 health up to 50, 15 sets
                                                                // player state 6, 16 adds a point and 24 counts
                                                                // towards the 9 collectibles.
                                                                switch(item.type)
                                                                {
                                                                        case 12: player.lives++; GameManager.playSfx((byte)1); break;
                                                                        case 13: if(player.weaponLevel < 2) player.weaponLevel++; GameManager.playSfx((byte)3); break;
                                                                        case 14: player.health += 15; if(player.health > 50) player.health = 50; GameManager.playSfx((byte)2); break;
                                                                        case 15: player.setState((byte)6); GameManager.playSfx((byte)4);  break;
                                                                        case 16: player.score++; GameManager.playSfx((byte)5); break;
                                                                        case 24: player.collected++; GameManager.playSfx((byte)6); break;
                                                                }

                                                                // On stage 6, a type 15 item stays in place after
                                                                // pickup and can be taken again. Every other pickup
                                                                // is removed and leaves a burst effect at its
                                                                // position.
                                                                if (stage != 6 || item.type != 15)
                                                                {
                                                                        Level.items.removeElementAt(i);

                                                                        // The burst effect is a 15 by 15 sprite of kind 18
                                                                        // using image 12. It is added already active, so it
                                                                        // shows on the next paint.
                                                                        Sprite effect = new Sprite((byte)18, (byte)12, item.x, item.y, (byte)(12+3), (byte)(12+3), (byte)(100), (byte)0, (short)0, (short)0, (short)0);
                                                                        Sprite.setAnimation(effect, (byte)0, true);
                                                                        effect.active = true; 
                                                                        Level.effects.addElement(effect);
                                                                }
                                                        }
                                                }

                                                // Collision: Blocks
                                                for(short i = 0; i < Level.blocks.size(); i++)
                                                {
                                                        Sprite block = (Sprite)Level.blocks.elementAt(i);

                                                        if(!block.active) continue;

                                                        // After a hit that does not destroy it, a block
                                                        // blinks for 10 frames by toggling active, and it is
                                                        // forced back on when the count ends.
                                                        if(block.timer > 0)
                                                        {
                                                                block.timer--;

                                                                if(block.blink)
                                                                        block.active = false;
                                                                else
                                                                        block.active = true;

                                                                block.blink = !block.blink;

                                                                if(block.timer == 0)
                                                                        block.active = true;
                                                        }

                                                        // Touching a block costs its damage unless the
                                                        // player is invulnerable or already in state 8.
                                                        // Example: 50 health minus 20 leaves 30 and 20
                                                        // frames of invulnerability, and reaching 0 or below
                                                        // sets state 8.
                                                        if(player.invulnerableTimer == 0 && (collides(player, block) && player.playerState != 8))
                                                        {
                                                                player.health -= block.damage;

                                                                if(player.health <= 0)
                                                                {
                                                                        player.setState((byte)8);

                                                                        GameManager.playSfx((byte)9);
                                                                }
                                                                else
                                                                {
                                                                        player.invulnerableTimer = 20;

                                                                        GameManager.playSfx((byte)11);
                                                                }
                                                        }

                                                        // An attack hits one block and is then switched off,
                                                        // so each shot damages at most one block.
                                                        if(player.attack.active && collides(player.attack, block))
                                                        {
                                                                block.health -= player.attack.damage;

                                                                player.attack.active = false;

                                                                if(block.health <= 0)
                                                                {
                                                                        player.score += block.scoreValue;

                                                                        // Destroying a block of type 8 to 10 sets
                                                                        // showHidden, which reveals actors 21 to 23 and
                                                                        // opens the exit on stages 4, 8 and 12.
                                                                        if(block.type >= 8 && block.type <= 10)
                                                                        {
                                                                                showHidden = true;

                                                                                GameManager.playSfx((byte)7);
                                                                        }
                                                                        else
                                                                        {
                                                                                GameManager.playSfx((byte)8);
                                                                        }

                                                                        // A destroyed block whose kind, ignoring sign, is 12
                                                                        // to 16 or 24 drops an item of that type, which the
                                                                        // item switch above then handles.
                                                                        if(((Math.abs(block.kind) >= 12 && Math.abs(block.kind) <= 16) || Math.abs(block.kind) == 24))
                                                                        {
                                                                                Sprite icon = new Sprite((byte)(Math.abs(block.kind)), (byte)9, block.x, block.y, (byte)(12+3), (byte)(12+3), (byte)(0), (byte)0, (short)0, (short)0, (short)0);
                                                                                Sprite.setAnimation(icon, (byte)0, true);
                                                                                icon.active = true; 
                                                                                Level.items.addElement(icon);
                                                                        }

                                                                        // The block is removed from Level.blocks, and a 24
                                                                        // by 24 debris effect of kind 19 using image 11
                                                                        // takes its place.
                                                                        Level.blocks.removeElementAt(i);

                                                                        Sprite effect = new Sprite((byte)19, (byte)11, block.x, block.y, (byte)24, (byte)24, (byte)(100), (byte)0, (short)0, (short)0, (short)0);
                                                                        Sprite.setAnimation(effect, (byte)0, true);
                                                                        effect.active = true; 
                                                                        Level.effects.addElement(effect);
                                                                }
                                                                else
                                                                {
                                                                        // A surviving block starts the 10-frame blink seen
                                                                        // at the top of this loop.
                                                                        block.timer = 10;

                                                                        GameManager.playSfx((byte)10);
                                                                }
                                                        }
                                                }

                                                // Active grid cells hurt the player like blocks do,
                                                // but each one is switched off once it lands a hit.
                                                for(short i = 0; i < Grid.cells.length; i++)
                                                {
                                                        if(Grid.cells[ i ] != null && Grid.cells[ i ].active)
                                                        {
                                                                if(player.playerState != 8 && player.invulnerableTimer == 0 && collides(player, Grid.cells[ i ]) )
                                                                {
                                                                        player.health -= Grid.cells[ i ].damage;

                                                                        if(player.health <= 0)
                                                                        {
                                                                                player.setState((byte)8);
                                                                                GameManager.playSfx((byte)9);
                                                                        }
                                                                        else
                                                                        {
                                                                                player.invulnerableTimer = 20;
                                                                        }

                                                                        Grid.cells[ i ].active = false;
                                                                }
                                                        }
                                                }
                                        }

                                        // Lives are checked every play frame, even with a dialog
                                        // open, and any value of 0 or less ends the game.
                                        if( player.lives <= 0 ) state = STATE_GAME_OVER;
                                }

                                else if(state == STATE_OUTRO)
                                {
                                        try
                                        {
                                                Thread.sleep(200);
                                        }
                                        catch(Exception e)
                                        {
                                        }

                                        // The outro steps every 200 ms and walks the player 4 px
                                        // per step until it is 32 px past spawnX, which takes 8
                                        // steps from 0.
                                        if(player.playerX - player.spawnX < 32)
                                        {
                                                player.playerX += 4;
                                                Sprite.animate(player);
                                        }
                                        else if(!interactPending && !textPending)
                                        {
                                                player.setState((byte)0);
                                                Sprite.animate(player);

                                                // Once the walk ends, the player stands still and
                                                // the closing text opens at its first page, after
                                                // which keyPressed pages it.
                                                textPending = true;
                                                textScroll = 0;

                                                menuText = GameManager.getString((short)42);
                                        }
                                }
                                else if(state == STATE_INTRO)
                                {
                                        // Intro pass 0 only loads the intro picture, so it can be
                                        // painted before the slower asset load on pass 1.
                                        if(introFrame == 0)
                                        {
                                                GameManager.backdropImage = Image.createImage("/intro.png");
                                        }
                                        else if(introFrame == 1)
                                        {
                                                try
                                                {
                                                        // Loads the images and sounds, starts the menu music
                                                        // and builds the level, with any failure ignored, so
                                                        // the menu opens even after a load error.
                                                        GameManager.loadImages();
                                                        GameManager.initSoundFiles();

                                                        GameManager.playMusic((byte)15);

                                                        Level.clearLists();
                                                        Level.buildLevel();
                                                }
                                                catch(Exception e)
                                                {
                                                }
                                        }
                                        else if(introFrame == 72)
                                        {
                                                // At pass 72 the backdrop becomes the menu picture
                                                // and the main list opens.
                                                GameManager.backdropImage = Image.createImage("/menu.png");

                                                currentMenu = mainMenuItems;
                                                menuReturn = 0;

                                                state = STATE_MENU;
                                        }

                                        introFrame++;
                                }
                                else if(state == STATE_MENU)
                                {
                                        // The menu has no frame logic and only sleeps, which paces
                                        // its repaints. The sleep comes after callSerially, unlike
                                        // the play and intro sleeps.
                                        try
                                        {
                                                Thread.sleep(50);
                                        }
                                        catch(Exception e)
                                        {
                                        }
                                }
                                else if( state == STATE_LOADING )
                                {
                                        // Waits until paint has drawn the loading screen, then
                                        // pauses 100 ms and loads a new game at stage 1.
                                        if(transitionDone)
                                        {
                                                try { Thread.sleep(100); } catch(Exception e) {}

                                                loadLevel();
                                                state = STATE_PLAYING;
                                        }
                                }
                                else if( state == STATE_LEVEL_END )
                                {
                                        if(transitionDone)
                                        {
                                                // advanceState chooses and enters the next stage, or
                                                // starts the outro. run then pauses 500 ms and saves
                                                // with whatever stage advanceState left.
                                                advanceState();

                                                try
                                                {
                                                        Thread.sleep( 500 );

                                                        GameManager.saveGame(player, stage);
                                                } catch(Exception e)
                                                {
                                                }
                                        }
                                }
                                else if(state == STATE_RESTART)
                                {
                                        if(transitionDone)
                                        {
                                                try
                                                {
                                                        Thread.sleep(100);

                                                        // loadGame returns the saved stage or -1. When there
                                                        // is no save, play restarts at stage 1.
                                                        stage = GameManager.loadGame(player);

                                                        if(stage == -1)
                                                                stage = 1;

                                                        Level.enter(this, stage);

                                                        // As in advanceState, stages 4, 8 and 12 resume with
                                                        // hidden actors and the exit shut.
                                                        if(stage % 4 == 0)
                                                                showHidden = false;
                                                        else
                                                                showHidden = true;

                                                        System.gc();
                                                }
                                                catch(Exception e)
                                                {
                                                        // Any error while restoring falls back to a new game
                                                        // at stage 1.
                                                        loadLevel();
                                                }

                                                needsReload = 0;

                                                System.gc();

                                                updateCamera(player.playerX, player.playerY);

                                                lastCameraX = cameraX;
                                                lastCameraY = cameraY;

                                                state = STATE_PLAYING;
                                        }
                                }
                                else if( state == STATE_GAME_OVER )
                                {
                                        // The game-over text stays up for 1.5 s after it is
                                        // painted before the score check.
                                        if(transitionDone)
                                        {
                                                try
                                                {
                                                        Thread.sleep( 1500 );
                                                } catch(Exception e)
                                                {
                                                }

                                                // A score that earns a place opens name entry.
                                                // Otherwise the score list opens directly.
                                                if(GameManager.findScorePosition(player.score) != -1)
                                                {
                                                        state = STATE_NAME_ENTRY;
                                                        selectedSlot = 0;
                                                }
                                                else
                                                {
                                                        menuText = GameManager.getNamesText();
                                                        menuSubText = GameManager.getScoresText();

                                                        state = STATE_SCORE_LIST;
                                                        textScroll = 0;
                                                }

                                                currentMenu = mainMenuItems;
                                                menuReturn = 0;
                                                stage = 1;

                                                // The main list, stage 1 and needsReload 1 leave the
                                                // game ready for a new start from the menu.
                                                needsReload = 1;

                                                GameManager.playMusic((byte)15);
                                        }
                                }
                        }
                }
                catch(Exception e)
                {
                }
        }
}
