import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Game once per test class (each class has a JVM of its own) in MicroEmulator's
 * headless mode, with the handset's 128x160 screen and an in-memory record store. Test steps run
 * on the display's event thread, between the game's own frame passes.
 */
public class GameHarness
{
        static Game game;
        static GameCanvas canvas;

        static void start() throws Exception
        {
                Headless.main(new String[] { "--device", "handset/device.xml", "--appclassloader", "system", "Game" });
                game = (Game)MIDletBridge.getCurrentMIDlet();
                java.lang.reflect.Field field = Game.class.getDeclaredField("canvas");
                field.setAccessible(true);
                canvas = (GameCanvas)field.get(game);

                // The first pass runs on gameThread; the later ones on the event thread.
                for (int i = 0; i < 500 && GameManager.backdropImage == null; i++)
                        Thread.sleep(10);
                until(canvas.STATE_MENU, 200);
        }

        // Runs step on the event thread, after the frame pass already queued
        static void onGame(final Runnable step) throws Exception
        {
                final Throwable[] failure = new Throwable[1];
                final boolean[] ran = new boolean[1];
                game.display.callSerially(() -> {
                        try { step.run(); } catch (Throwable t) { failure[0] = t; }
                        synchronized (ran) { ran[0] = true; ran.notifyAll(); }
                });
                synchronized (ran)
                {
                        while (!ran[0])
                                ran.wait(10000);
                }
                if (failure[0] instanceof Error) throw (Error)failure[0];
                if (failure[0] != null) throw new RuntimeException(failure[0]);
        }

        static void frames(int n) throws Exception
        {
                for (int i = 0; i < n; i++)
                        onGame(() -> { });
        }

        // One frame painted as the screen would be
        static Image paint() throws Exception
        {
                final Image screen = Image.createImage(128, 160);
                onGame(() -> canvas.paint(screen.getGraphics()));
                return screen;
        }

        static int pixel(Image image, int x, int y)
        {
                int[] rgb = new int[1];
                image.getRGB(rgb, 0, 1, x, y, 1, 1);
                return rgb[0] & 0xffffff;
        }

        interface Step { void run() throws Exception; }

        // What the sound stand-in printed while steps ran
        static String sounds(Step steps) throws Exception
        {
                PrintStream out = System.out;
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                System.setOut(new PrintStream(printed, true));
                try { steps.run(); }
                finally { System.setOut(out); }
                return printed.toString();
        }

        static int key(int gameAction)
        {
                return canvas.getKeyCode(gameAction);
        }

        static void press(final int keyCode) throws Exception
        {
                onGame(() -> { canvas.keyPressed(keyCode); canvas.keyReleased(keyCode); });
        }

        // A key held for one frame, so that the player moves by it
        static void tap(final int keyCode) throws Exception
        {
                hold(keyCode);
                frames(1);
                release(keyCode);
        }

        static void hold(final int keyCode) throws Exception
        {
                onGame(() -> canvas.keyPressed(keyCode));
        }

        static void release(final int keyCode) throws Exception
        {
                onGame(() -> canvas.keyReleased(keyCode));
        }

        // Paints and lets frames pass, up to limit of each, until check holds
        static void waitFor(BooleanSupplier check, int limit) throws Exception
        {
                for (int i = 0; i < limit && !check.getAsBoolean(); i++)
                {
                        paint();
                        frames(1);
                }
                if (!check.getAsBoolean())
                        throw new AssertionError("waited " + limit + " frames; state " + canvas.state);
        }

        static void until(final byte state, int limit) throws Exception
        {
                waitFor(() -> canvas.state == state, limit);
        }

        // The main menu, as the intro leaves it
        static void mainMenu() throws Exception
        {
                onGame(() -> {
                        canvas.currentMenu = canvas.mainMenuItems;
                        canvas.showMenu(false);
                });
        }

        // Moves down the current list to item and selects it with 5
        static void select(int item) throws Exception
        {
                for (int i = 0; i < canvas.currentMenu.length && canvas.currentMenu[canvas.menuIndex] != item; i++)
                        press(Canvas.KEY_NUM8);
                press(Canvas.KEY_NUM5);
        }

        // New game from the main menu, with no block or hazard left on the stage
        static GameState newGame() throws Exception
        {
                mainMenu();
                select(0);
                until(canvas.STATE_PLAYING, 100);
                onGame(() -> {
                        Level.blocks.removeAllElements();
                        for (int i = 0; i < Grid.cells.length; i++)
                                Grid.cells[ i ] = null;
                });
                return GameCanvas.player;
        }

        // The save's record holds the stage as its level and as its passed checkpoint.
        static void assertSavedStage(int stage) throws Exception
        {
                RecordStore save = RecordStore.openRecordStore("gamedata", false);
                byte[] record = save.getRecord(1);
                save.closeRecordStore();
                org.junit.Assert.assertEquals(stage, record[ 0 ]);
                org.junit.Assert.assertEquals(stage, record[ 7 ]);
        }

        static Sprite add(final java.util.Vector list, int type, int image, int x, int y, int size, int kind, int health, int damage) throws Exception
        {
                final Sprite s = new Sprite((byte)type, (byte)image, x, y, (byte)size, (byte)size, (byte)kind, (byte)0, (short)health, (short)damage, (short)5);
                onGame(() -> list.addElement(s));
                return s;
        }
}
