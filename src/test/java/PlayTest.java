/*
 * Drives a running game with key presses and frame steps from the shared harness, then checks the
 * player, the stage lists and painted pixels. Each test starts with newGame and reads back the
 * GameState it returns. Changes to game fields go through onGame, and each waitFor takes a bound
 * as its second argument.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// A new game, moving, fighting, getting hurt, items with their sounds, and messages
public class PlayTest extends GameHarness
{
        /**
         * Starts the game once for the whole class; each test then resets play with newGame
         * instead of starting again.
         */
        @BeforeClass
        public static void startGame() throws Exception
        {
                start();
        }

        @Test
        public void newGameLoadsStageOneWithTheHudAndSavesIt() throws Exception
        {
                // The stage-1 values checked here are the start the other tests build on: x 16 and
                // y 96 on the ground, 3 lives, 0 score, 5 items and 2 actors.
                final GameState player = newGame();
                assertEquals(1, GameCanvas.stage);
                assertEquals(5, Level.items.size());
                assertEquals(2, Level.actors.size());
                assertEquals(16, player.playerX);
                assertEquals(96, player.playerY);
                assertEquals(3, player.lives);
                assertEquals(0, player.score);

                // The full health bar, then at 30 health the empty one shows above the fill.
                assertEquals(0xe61e1e, pixel(paint(), 6, 3));
                // Health starts at 50, so at 30 the top of the bar (y 3) turns to the empty grey
                // while y 13 lower down still shows the red fill: the bar empties from the top.
                onGame(() -> player.health = 30);
                assertEquals(0x505050, pixel(paint(), 6, 3));
                assertEquals(0xe61e1e, pixel(paint(), 6, 13));

                // A new game writes stage 1 to the save at once, which the continue tests in
                // StageTest read back.
                assertSavedStage(1);
        }

        @Test
        public void arrowsWalkToAWallAndASideJumpLandsOnThePlatform() throws Exception
        {
                final GameState player = newGame();
                // Holding right walks until the platform blocks the player at x 80; the three
                // extra frames show that the walk stays stopped there.
                hold(key(Canvas.RIGHT));
                waitFor(() -> player.playerX == 80, 60);
                frames(3);
                release(key(Canvas.RIGHT));
                // The platform at x 96 stops the walk; the camera follows the player's centre.
                assertEquals(80, player.playerX);
                assertEquals(24, GameCanvas.cameraX);

                // Key 3 starts the side jump, state 5. The player passes through state 7 and lands
                // in state 0 at y 64, 32 px above the ground at y 96, on the platform and right of
                // the wall stop.
                tap(Canvas.KEY_NUM3);
                assertEquals(5, player.playerState);
                waitFor(() -> player.playerState == 7, 20);
                waitFor(() -> player.playerState == 0, 20);
                assertEquals(64, player.playerY);
                assertTrue(player.playerX > 80);

                // Key 2 jumps from the platform and comes back down at y 64, on top of it again.
                tap(Canvas.KEY_NUM2);
                waitFor(() -> player.playerState == 0, 40);
                assertEquals(64, player.playerY);
        }

        @Test
        public void fireLaunchesOneAttackThatEndsAtTheEndOfItsRange() throws Exception
        {
                final GameState player = newGame();
                // The tap faces the player right, so the attack's x grows as it flies.
                tap(key(Canvas.RIGHT));
                press(key(Canvas.FIRE));
                final int start = player.attack.x;
                assertTrue(player.attack.active);
                assertEquals(10, player.attack.damage);

                frames(3);
                int flown = player.attack.x;
                // Fire again while the attack is out: its x never falls back below the earlier
                // position, so no second attack replaces the first.
                press(Canvas.KEY_NUM5);
                assertTrue(player.attack.x >= flown);

                waitFor(() -> !player.attack.active, 40);
                // The range is written as 20 steps of 6 px, so the attack stops 120 px from its
                // launch x.
                assertEquals(start + 20 * 6, player.attack.x);
        }

        @Test
        public void aCrouchRefusesFireAndLaunchesALowAttackOnRelease() throws Exception
        {
                final GameState player = newGame();
                // Holding down reaches the crouch, state 10, within 5 steps; fire held in the
                // crouch leaves the attack inactive.
                hold(key(Canvas.DOWN));
                waitFor(() -> player.playerState == 10, 5);
                hold(key(Canvas.FIRE));
                assertFalse(player.attack.active);

                // Releasing down launches the low attack: speed 3 in either direction, y 3 px
                // above playerY, and the player back in state 0.
                release(key(Canvas.DOWN));
                assertTrue(player.attack.active);
                assertEquals(3, Math.abs(player.attack.speed));
                assertEquals(player.playerY - 3, player.attack.y);
                assertEquals(0, player.playerState);
        }

        @Test
        public void hitsMakeABlockBlinkAndAKillScoresDropsItsItemAndLeavesAnEffect() throws Exception
        {
                final GameState player = newGame();
                tap(key(Canvas.RIGHT));
                // The block stands 40 px ahead of the player; the 14 among add's arguments comes
                // back below as the type of the dropped item.
                final Sprite block = add(Level.blocks, 3, 1, player.playerX + 40, 96, 16, 14, 20, 10);

                press(Canvas.KEY_NUM5);
                // The first hit starts the blink timer and leaves 10 health. The next wait lets
                // both the attack and the blink end, so the second press fires a fresh attack.
                waitFor(() -> block.timer > 0, 20);
                assertEquals(10, block.health);
                waitFor(() -> !player.attack.active && block.timer == 0, 20);

                // The second hit kills: the block leaves the list, the score rises by 5, the drop
                // is the last item at the block's x, and effect type 19 is the first effect.
                press(Canvas.KEY_NUM5);
                waitFor(() -> !Level.blocks.contains(block), 20);
                assertEquals(5, player.score);
                Sprite drop = (Sprite)Level.items.lastElement();
                assertEquals(14, drop.type);
                assertEquals(block.x, drop.x);
                assertEquals(19, ((Sprite)Level.effects.firstElement()).type);
        }

        @Test
        public void touchesCostHealthWithABlinkAndAShotHurtsOnce() throws Exception
        {
                final GameState player = newGame();
                // A block at the player's own x touches at once; one touch takes 10 (50 to 40) and
                // starts the invulnerable time.
                final Sprite block = add(Level.blocks, 3, 1, player.playerX, 96, 16, 0, 20, 10);
                waitFor(() -> player.health < 50, 5);
                assertEquals(40, player.health);
                assertTrue(player.invulnerableTimer > 0);
                // While invulnerable the player blinks, so visibility flips between one frame and
                // the next.
                final boolean seen = player.visible;
                frames(1);
                assertNotEquals(seen, player.visible);
                // The toucher is removed so the invulnerable time can run out without a second
                // touch.
                onGame(() -> Level.blocks.removeElement(block));
                waitFor(() -> player.invulnerableTimer == 0, 30);

                // A shooting block in range puts a shot into a free cell, and the shot hurts once.
                final Sprite shooter = add(Level.blocks, 4, 2, player.playerX + 40, 96, 16, 0, 20, 10);
                // Cell 0 is the free cell the shot is expected to take.
                waitFor(() -> Grid.cells[ 0 ] != null && Grid.cells[ 0 ].active, 45);
                waitFor(() -> player.health < 40, 20);
                onGame(() -> Level.blocks.removeElement(shooter));
                // The shooter is gone before the checks, so the drop from 40 to 30 is one shot's
                // damage, and the inactive cell shows that the shot ended on the hit.
                assertEquals(30, player.health);
                assertFalse(Grid.cells[ 0 ].active);
        }

        @Test
        public void atNoHealthTheDeadPlayerComesBackAtTheCheckpointUntilTheLivesAreSpent() throws Exception
        {
                final GameState player = newGame();
                // Reaching x 220 sets the checkpoint to 1; with 5 health, the next 10-point touch
                // kills.
                onGame(() -> { player.playerX = 220; player.health = 5; });
                waitFor(() -> GameState.checkpoint == 1, 5);
                add(Level.blocks, 3, 1, 220, 96, 16, 0, 20, 10);
                // State 8 is the death; lives stay at 3 until the player comes back.
                waitFor(() -> player.playerState == 8, 5);
                assertEquals(3, player.lives);

                // Coming back costs a life, restores 50 health and places the player at x 192, the
                // checkpoint's spot, rather than the stage start at 16.
                waitFor(() -> player.lives == 2, 30);
                assertEquals(0, player.playerState);
                assertEquals(50, player.health);
                assertEquals(192, player.playerX);

                // On the last life the same death leaves 0 lives and ends the game.
                onGame(() -> { player.lives = 1; player.health = 5; player.playerX = 220; });
                // With no score for the table, game over leads to the table.
                until(canvas.STATE_SCORE_LIST, 60);
                assertEquals(0, player.lives);
        }

        @Test
        public void itemsApplyTheirRulesWithTheirSoundAndAPickupEffectThatEnds() throws Exception
        {
                final GameState player = newGame();
                // The stage's own items are cleared, so only the ones added below are picked up.
                onGame(() -> Level.items.removeAllElements());
                // Indexed by type minus 12. The empty entry falls on type 15, the leaf, which the
                // loop skips and the next test covers.
                String[] sounds = { "bonus_apple", "bonus_chilli", "bonus_blueyen", "", "bonus_score" };
                for (int next = 12; next <= 16; next++)
                {
                        final int type = next;
                        if (type == 15)
                                continue;
                        // Each item is added at the player's position, so it is picked up at once;
                        // the text that sounds returns must name the item's sound.
                        String played = sounds(() -> {
                                add(Level.items, type, 9, player.playerX, player.playerY, 15, 0, 0, 0);
                                waitFor(() -> Level.items.isEmpty(), 3);
                        });
                        assertTrue(played.contains(sounds[ type - 12 ]));
                }
                // Together the four pickups bring lives from 3 to 4, weapon level to 1 and score
                // to 1. They leave a pickup effect of type 18, which then runs out.
                assertEquals(4, player.lives);
                assertEquals(1, player.weaponLevel);
                assertEquals(1, player.score);
                assertEquals(18, ((Sprite)Level.effects.firstElement()).type);
                waitFor(() -> Level.effects.isEmpty(), 10);

                // Two more of type 13 leave weapon level at 2. Type 14 at 40 health brings it to
                // 50, and type 24 adds one to collected, the count StageTest sets to 9 for the
                // bonus stage.
                for (int i = 0; i < 2; i++)
                        add(Level.items, 13, 9, player.playerX, player.playerY, 15, 0, 0, 0);
                onGame(() -> player.health = 40);
                add(Level.items, 14, 9, player.playerX, player.playerY, 15, 0, 0, 0);
                add(Level.items, 24, 9, player.playerX, player.playerY, 15, 0, 0, 0);
                waitFor(() -> Level.items.isEmpty(), 10);
                assertEquals(2, player.weaponLevel);
                assertEquals(50, player.health);
                assertEquals(1, player.collected);

                // The strongest attack is drawn from its own row of the sheet.
                tap(key(Canvas.RIGHT));
                press(Canvas.KEY_NUM5);
                // At weapon level 2 the attack deals 30, three times the 10 of a new game.
                assertEquals(30, player.attack.damage);
                final javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 160);
                final int[] at = new int[ 2 ];
                // Painting and reading the attack's position in one onGame takes both from the
                // same frame; subtracting cameraX turns world x into screen x.
                onGame(() -> { canvas.paint(screen.getGraphics()); at[ 0 ] = player.attack.x - GameCanvas.cameraX; at[ 1 ] = player.attack.y; });
                // The pixel 2 px inside the attack is the yellow of that attack's sheet row.
                assertEquals(0xffe600, pixel(screen, at[ 0 ] + 2, at[ 1 ] + 2));
        }

        @Test
        public void theLeafGivesFlightOnFuelWithItsBarUntilTheFuelIsSpent() throws Exception
        {
                final GameState player = newGame();
                // Type 15 at the player's position starts flight, state 6, and shows the fuel bar
                // at x 124.
                add(Level.items, 15, 9, player.playerX, player.playerY, 15, 0, 0, 0);
                waitFor(() -> player.playerState == 6, 3);
                assertEquals(0x00a0e2, pixel(paint(), 124, 28));

                // Up rises while there is fuel; releasing it keeps state 6.
                hold(key(Canvas.UP));
                waitFor(() -> player.playerY < 80, 10);
                release(key(Canvas.UP));
                assertEquals(6, player.playerState);
                // Below 50 fuel the top of the bar (y 12) has lost its colour while y 28 keeps it,
                // so the bar drains from the top.
                waitFor(() -> player.fuel < 50, 60);
                assertNotEquals(0x00a0e2, pixel(paint(), 124, 12));
                assertEquals(0x00a0e2, pixel(paint(), 124, 28));

                // With the fuel spent the player falls, state 7, and lands on the ground at y 96.
                waitFor(() -> player.playerState == 7, 60);
                waitFor(() -> player.playerState == 0, 30);
                assertEquals(96, player.playerY);
        }

        @Test
        public void zeroOpensATouchedSignsTextTurnsItsPageAndClosesIt() throws Exception
        {
                final GameState player = newGame();
                // At x 36 the player touches the sign, and key 0 puts its text, string 28, in
                // menuText.
                onGame(() -> player.playerX = 36);
                press(Canvas.KEY_NUM0);
                frames(1);
                assertEquals(GameManager.getString((short)28), canvas.menuText);
                // The box is read below its fifth text line (lines start at y 5, a font height
                // apart) and above the vignette over its last 2 px, where no text is drawn.
                assertEquals(0, pixel(paint(), 64, 5 * GameCanvas.font.getHeight() + 6));

                // The world stands still under the dialog.
                hold(key(Canvas.RIGHT));
                // Right is held for three frames, yet x stays 36.
                frames(3);
                assertEquals(36, player.playerX);

                // Each further 0 turns a page. The first sets textScroll to 1; the next closes the
                // box, so (64, 40) shows 0x5a8cbe instead of the box.
                press(Canvas.KEY_NUM0);
                assertEquals(1, canvas.textScroll);
                press(Canvas.KEY_NUM0);
                assertEquals(0x5a8cbe, pixel(paint(), 64, 40));
        }
}
