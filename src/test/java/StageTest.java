/*
 * Moves a game between stages by setting the stage and the level-end state through onGame, then
 * checks where play resumes and what is kept. The tests cover the exit, the stage-4 boss, the
 * bonus stage reached with nine stars, and the pause menu. They also cover continue from a save or
 * from none, name entry for the score table, and the outro after stage 12. Saves live in the
 * record store gamedata, which two tests delete to reach the no-save case.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// Stage exits, bosses, bonus stages, pause, continue, game over and the outro
public class StageTest extends GameHarness
{
        /**
         * Starts the game once; the tests share it and reset play with newGame or the main menu.
         */
        @BeforeClass
        public static void startGame() throws Exception
        {
                start();
        }

        // Finishes the current stage as its exit does, and waits for the given one to start
        static void finishStage(final int from, final int to) throws Exception
        {
                // Setting stage to from before the level-end state makes the game advance from
                // that stage. The wait requires both the new stage number and the playing state.
                onGame(() -> { GameCanvas.stage = (byte)from; canvas.state = canvas.STATE_LEVEL_END; });
                waitFor(() -> GameCanvas.stage == to && canvas.state == canvas.STATE_PLAYING, 40);
        }

        @Test
        public void zeroAtTheExitScoresAndStartsTheNextStageSaved() throws Exception
        {
                final GameState player = newGame();
                // x 352 is the stage 1 exit; standing there for three frames does not leave the
                // stage without key 0.
                onGame(() -> player.playerX = 352);
                frames(3);
                assertEquals(canvas.STATE_PLAYING, canvas.state);

                // Key 0 at the exit ends stage 1 with 25 points. Stage 2 starts with 3 items, the
                // player back at x 16 and y 96, and stage 2 saved.
                press(Canvas.KEY_NUM0);
                waitFor(() -> GameCanvas.stage == 2 && canvas.state == canvas.STATE_PLAYING, 40);
                assertEquals(25, player.score);
                assertEquals(3, Level.items.size());
                assertEquals(16, player.playerX);
                assertEquals(96, player.playerY);

                assertSavedStage(2);
        }

        @Test
        public void aStageWithNoDataEndsTheGame() throws Exception
        {
                final GameState player = newGame();
                // Stage 16 has no data, so advancing to it ends the game with 0 lives and shows
                // the score table.
                onGame(() -> { GameCanvas.stage = 16; canvas.state = canvas.STATE_LEVEL_END; });
                until(canvas.STATE_SCORE_LIST, 60);
                assertEquals(0, player.lives);
        }

        @Test
        public void theBossOfStageFourHidesTheExitUntilItIsDestroyed() throws Exception
        {
                final GameState player = newGame();
                finishStage(3, 4);
                // On stage 4 showHidden starts false, and standing at x 352 leaves the stage
                // unchanged.
                assertFalse(canvas.showHidden);
                onGame(() -> player.playerX = 352);
                frames(3);
                assertEquals(4, GameCanvas.stage);

                // The boss is a block of type 8; the loop keeps the last one it finds.
                Sprite boss = null;
                for (int i = 0; i < Level.blocks.size(); i++)
                        if (((Sprite)Level.blocks.elementAt(i)).type == 8)
                                boss = (Sprite)Level.blocks.elementAt(i);
                final Sprite target = boss;
                // The boss is set to 10 health and held still 40 px ahead of the player, so one
                // 10-damage hit destroys it.
                onGame(() -> { target.health = 10; player.playerX = 200; target.x = 240; target.speed = 0; });
                tap(key(Canvas.RIGHT));
                press(Canvas.KEY_NUM5);
                waitFor(() -> !Level.blocks.contains(target), 20);
                // Destroying the boss sets showHidden and scores 50.
                assertTrue(canvas.showHidden);
                assertEquals(50, player.score);

                // The opened exit needs no key on this stage.
                onGame(() -> player.playerX = 352);
                waitFor(() -> GameCanvas.stage == 5, 40);
        }

        @Test
        public void nineStarsOnStageFourLeadToTheBonusStageAndFromThereToStageFive() throws Exception
        {
                final GameState player = newGame();
                // With 9 collected, finishing stage 4 leads to stage 14, the bonus stage, instead
                // of 5.
                onGame(() -> player.collected = 9);
                finishStage(4, 14);
                // The bonus message blinks for 40 frames, and the player wears the row of its sheet
                // for this stage.
                assertTrue(canvas.messageTimer > 0);
                assertEquals(0x28c8f0, pixel(paint(), 20, 90));

                onGame(() -> player.playerX = 352);
                // Leaving the bonus stage at its exit goes on to stage 5 and resets collected to
                // 0.
                press(Canvas.KEY_NUM0);
                waitFor(() -> GameCanvas.stage == 5 && canvas.state == canvas.STATE_PLAYING, 40);
                assertEquals(0, player.collected);
        }

        @Test
        public void starOrPoundPausesAndResumeReturnsToPlay() throws Exception
        {
                newGame();
                // Star and pound both open the pause menu, and select(1) resumes play.
                press(Canvas.KEY_STAR);
                assertEquals(canvas.STATE_MENU, canvas.state);
                assertSame(canvas.pauseMenuItems, canvas.currentMenu);
                select(1);
                assertEquals(canvas.STATE_PLAYING, canvas.state);

                press(Canvas.KEY_POUND);
                select(1);
                // hideNotify during play also brings up the menu.
                onGame(() -> canvas.hideNotify());
                assertEquals(canvas.STATE_MENU, canvas.state);
        }

        @Test
        public void continueResumesTheSavedStageScoreLivesAndCheckpoint() throws Exception
        {
                final GameState player = newGame();
                finishStage(1, 2);
                // Score 40 at x 220 reaches checkpoint 1. The later changes (score 999, 1 life, x
                // 300) are not kept: continue restores the checkpoint's score, 3 lives and x 192.
                onGame(() -> { player.score = 40; player.playerX = 220; });
                waitFor(() -> GameState.checkpoint == 1, 5);
                onGame(() -> { player.score = 999; player.lives = 1; player.playerX = 300; });

                mainMenu();
                select(2);
                waitFor(() -> canvas.state == canvas.STATE_PLAYING, 40);
                assertEquals(2, GameCanvas.stage);
                assertEquals(40, player.score);
                assertEquals(3, player.lives);
                assertEquals(192, player.playerX);

                // With no save, continue starts stage 1.
                RecordStore.deleteRecordStore("gamedata");
                // With gamedata deleted, continue starts stage 1 at x 16.
                mainMenu();
                select(2);
                waitFor(() -> canvas.state == canvas.STATE_PLAYING, 40);
                assertEquals(1, GameCanvas.stage);
                assertEquals(16, player.playerX);
        }

        @Test
        public void continueWithNoSaveOnAFreshStartPlaysStageOneWithThreeLives() throws Exception
        {
                // The player as the canvas makes it at the start, before any game
                onGame(() -> GameCanvas.player = new GameState((byte)1));
                // deleteRecordStore throws when there is no such store, and that is ignored here.
                try { RecordStore.deleteRecordStore("gamedata"); } catch (Exception none) { }
                mainMenu();
                select(2);
                waitFor(() -> canvas.state == canvas.STATE_PLAYING, 40);
                assertEquals(1, GameCanvas.stage);
                assertEquals(3, GameCanvas.player.lives);
                assertEquals(0, GameCanvas.player.score);
                // Ten more frames show that the fresh player does not end the game at once.
                frames(10);
                assertEquals(canvas.STATE_PLAYING, canvas.state);
        }

        @Test
        public void gameOverWithATableScoreTakesANameAndShowsTheTable() throws Exception
        {
                final GameState player = newGame();
                press(Canvas.KEY_STAR);
                select(1);
                // Score 600 earns a place in the table, and 0 lives ends the game into name entry.
                onGame(() -> { player.score = 600; player.lives = 0; });
                until(canvas.STATE_NAME_ENTRY, 60);
                // These keys set the name and move to slot 4. Fire confirms, and the table shows
                // the name B9 padded to five characters, with 600 on the matching line.
                press(key(Canvas.UP));
                tap(key(Canvas.RIGHT));
                press(Canvas.KEY_NUM8);
                press(Canvas.KEY_NUM4);
                press(Canvas.KEY_NUM4);
                assertEquals(4, GameCanvas.selectedSlot);
                press(key(Canvas.FIRE));

                assertEquals(canvas.STATE_SCORE_LIST, canvas.state);
                assertTrue(canvas.menuText.startsWith("B9   \n"));
                assertTrue(canvas.menuSubText.startsWith("600\n"));
                // Key 5 leaves the table for the main menu.
                press(Canvas.KEY_NUM5);
                assertEquals(canvas.STATE_MENU, canvas.state);
                assertSame(canvas.mainMenuItems, canvas.currentMenu);
                // Back from options returns to the main list, though the game was paused.
                select(23);
                select(22);
                assertSame(canvas.mainMenuItems, canvas.currentMenu);
        }

        @Test
        public void finishingStageTwelveWalksThePlayerIntoTheOutroTextThenGameOver() throws Exception
        {
                final GameState player = newGame();
                // Ending stage 12 leads to the outro, not to another stage.
                onGame(() -> { GameCanvas.stage = 12; canvas.state = canvas.STATE_LEVEL_END; });
                until(canvas.STATE_OUTRO, 40);
                assertEquals(0x5a283c, pixel(paint(), 64, 10));

                // The player walks in to x 32, both in playerX and in the drawn x, before string
                // 42 appears. Key 0 then turns a page and key 5 ends in game over.
                waitFor(() -> GameManager.getString((short)42).equals(canvas.menuText), 20);
                assertEquals(32, player.playerX);
                assertEquals(32, player.x);
                press(Canvas.KEY_NUM0);
                assertEquals(1, canvas.textScroll);
                press(Canvas.KEY_NUM5);
                assertEquals(canvas.STATE_GAME_OVER, canvas.state);
        }
}
