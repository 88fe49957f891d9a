/*
 * Each test drives the one Game that GameHarness.start launches for the class, through the intro,
 * the menu lists, the options, the text pages and the high score table. Tests share that running
 * game, so each opens the main menu itself with mainMenu before it acts. Sound flags, the score
 * table and the game in play carry over from one test to the next. Every step runs on the event
 * thread through onGame, press or select, so the asserted fields are read between frame passes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Start, the menus, options, text pages and high scores
public class MenuTest extends GameHarness
{
        @BeforeClass
        public static void startGame() throws Exception
        {
                start();
        }

        @Test
        public void introLoadsAndPlaysTheThemeThenOpensTheMainMenu() throws Exception
        {
                String played = sounds(() -> {
                        // Setting the state back to the intro with introFrame 0 makes the canvas
                        // replay it, which plays the theme.
                        onGame(() -> { canvas.state = canvas.STATE_INTRO; canvas.introFrame = 0; });
                        waitFor(() -> canvas.introFrame > 1, 5);
                });
                // A call that hides the canvas lets the intro go on loading.
                onGame(() -> canvas.hideNotify());
                assertEquals(canvas.STATE_INTRO, canvas.state);
                assertTrue(played.contains("play /theme_music.mmf"));
                // The pixel at (64, 20) is checked against a different colour during the intro and
                // at the menu.
                assertEquals(0x14285a, pixel(paint(), 64, 20));

                until(canvas.STATE_MENU, 100);
                assertEquals(0x1e3c28, pixel(paint(), 64, 20));
                assertSame(canvas.mainMenuItems, canvas.currentMenu);
                assertNotNull(GameManager.sprites[ 14 ]);
                assertNotNull(Grid.cells);
        }

        @Test
        public void menuWrapsBothWaysAndSelectsWithFireFiveOrSoftKey() throws Exception
        {
                mainMenu();
                press(key(Canvas.UP));
                // The main list has seven entries, so UP from index 0 wraps to 6, and the cursor
                // sits at 62 + 6 * 14 = 146.
                assertEquals(6, canvas.menuIndex);
                assertEquals(62 + 6 * 14, canvas.cursorY);
                press(Canvas.KEY_NUM8);
                assertEquals(0, canvas.menuIndex);
                assertEquals(62, canvas.cursorY);
                press(key(Canvas.DOWN));
                // DOWN moves to 1 and key 2 moves back, so both kinds of key step the same list.
                press(Canvas.KEY_NUM2);
                assertEquals(0, canvas.menuIndex);

                // The arrows shake between frames.
                final javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 160);
                onGame(() -> {
                        byte shake = canvas.shakeOffset;
                        canvas.paint(screen.getGraphics());
                        assertNotEquals(shake, canvas.shakeOffset);
                });

                // Five steps down from index 0 reach the entry that opens the options, which the
                // soft key -6 selects.
                for (int i = 0; i < 5; i++)
                        press(Canvas.KEY_NUM8);
                press(-6);
                assertSame(canvas.optionItems, canvas.currentMenu);
                // Two steps down in the options reach the entry that FIRE selects to go back to
                // the main list.
                press(Canvas.KEY_NUM8);
                press(Canvas.KEY_NUM8);
                press(key(Canvas.FIRE));
                assertSame(canvas.mainMenuItems, canvas.currentMenu);
        }

        @Test
        public void optionsToggleSoundAndMusicAndGoBackToTheListThatOpenedThem() throws Exception
        {
                mainMenu();
                // Hidden at the main list, the canvas opens it again.
                onGame(() -> canvas.hideNotify());
                select(23);
                select(14);
                assertFalse(GameManager.sfxEnabled);
                // With effects off, playSfx prints nothing.
                assertEquals("", sounds(() -> onGame(() -> GameManager.playSfx((byte)5))));
                select(14);
                assertTrue(GameManager.sfxEnabled);

                assertTrue(sounds(() -> select(16)).contains("stop /theme_music.mmf"));
                assertFalse(GameManager.musicEnabled);
                assertTrue(sounds(() -> select(16)).contains("play /theme_music.mmf"));
                assertTrue(GameManager.musicEnabled);
                select(22);
                assertSame(canvas.mainMenuItems, canvas.currentMenu);

                // From the pause list, back returns to it.
                newGame();
                press(Canvas.KEY_POUND);
                assertSame(canvas.pauseMenuItems, canvas.currentMenu);
                // Opening the options from the pause list makes their back entry (22) return to
                // the pause list and not the main one.
                select(23);
                select(22);
                assertSame(canvas.pauseMenuItems, canvas.currentMenu);
        }

        @Test
        public void textPagesTurnWithinTheirPagesAndFireReturns() throws Exception
        {
                mainMenu();
                select(5);
                assertEquals(canvas.STATE_TEXT_PAGE, canvas.state);
                assertEquals(GameManager.getString((short)25), canvas.menuText);
                for (int page = 1; page <= 3; page++)
                {
                        press(Canvas.KEY_NUM8);
                        paint();
                }
                // The 15 lines of string 25 make three pages of five.
                assertEquals(2, canvas.textScroll);
                press(key(Canvas.UP));
                assertEquals(1, canvas.textScroll);
                press(Canvas.KEY_NUM5);
                assertEquals(canvas.STATE_MENU, canvas.state);

                select(4);
                // Entry 4 shows strings 24, 27 and 26 joined by line breaks.
                assertEquals(GameManager.getString((short)24) + "\n" + GameManager.getString((short)27) + "\n" + GameManager.getString((short)26), canvas.menuText);
        }

        @Test
        public void highScoresShowTheDefaultTableThenWhatWasAddedAfterARestart() throws Exception
        {
                mainMenu();
                select(3);
                assertEquals(canvas.STATE_SCORE_LIST, canvas.state);
                assertEquals("ACE\nBLAZE\nCOMET\nDASH\nECHO\n", canvas.menuText);
                assertEquals("500\n387\n274\n161\n48\n", canvas.menuSubText);

                GameManager.addHighScore((short)300, "ZED  ");
                GameManager.initHighScores("scores", (byte)5);
                // 300 falls between 387 and 274, so ZED is third and ECHO's 48 drops out of the
                // five entries. Reloading the table with initHighScores shows that the new score
                // was kept.
                assertEquals("ACE\nBLAZE\nZED  \nCOMET\nDASH\n", GameManager.getNamesText());
        }
}
