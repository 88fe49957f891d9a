import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage, read by enter from /stageN.txt, a text of numbers and words split by white space:
 *
 *   hudLight(0 or 1) maxHealth columns rows
 *   sheetCount, then that many image names, loaded into GameManager.sprites from slot 1
 *   rows words of columns characters, the ground in 16 px tiles: '#' solid, '.' open
 *   checkpointCount, then x y of each; the first is the stage's start
 *   spriteCount, then per sprite the Sprite constructor's values in its order:
 *   type image x y width height kind speed health damage scoreValue
 *
 * Types 3 to 10 are blocks (8 to 10 bosses), 20 to 23 actors (21 to 23 hidden until the boss
 * is destroyed), the others items.
 */
public class Level
{
        public static Vector
        actors, blocks, items, effects;

        public static boolean
        hudLight;                                                       // Light HUD text on dark stages

        public static int
        levelWidth, levelHeight;

        public static short
        maxHealth;                                                      // Health the boss bar is scaled to

        public static String[]
        ground;

        public static int[]
        checkpointX, checkpointY;

        // The stage text and the reader's place in it
        private static String data;
        private static int at;

        // Loads stage; false when it has no data
        public static boolean enter(GameCanvas canvas, byte stage)
        {
                try
                {
                        InputStream in = canvas.getClass().getResourceAsStream("/stage" + stage + ".txt");

                        if (in == null)
                                return false;

                        StringBuffer text = new StringBuffer();

                        for (int c = in.read(); c != -1; c = in.read())
                                text.append((char)c);

                        in.close();

                        data = text.toString();
                        at = 0;

                        clearLists();
                        GameManager.clearSprites();

                        for (byte i = 0; i < Grid.cells.length; i++)
                                Grid.cells[ i ] = null;

                        hudLight = number() == 1;
                        maxHealth = (short)number();

                        int columns = number();
                        int rows = number();

                        levelWidth = columns * 16;
                        levelHeight = rows * 16;

                        for (byte i = 1, n = (byte)number(); i <= n; i++)
                                GameManager.sprites[ i ] = Image.createImage(word());

                        ground = new String[ rows ];

                        for (int r = 0; r < rows; r++)
                                ground[ r ] = word();

                        checkpointX = new int[ number() ];
                        checkpointY = new int[ checkpointX.length ];

                        for (int i = 0; i < checkpointX.length; i++)
                        {
                                checkpointX[ i ] = number();
                                checkpointY[ i ] = number();
                        }

                        for (int i = number(); i > 0; i--)
                        {
                                Sprite s = new Sprite((byte)number(), (byte)number(), number(), number(), (byte)number(), (byte)number(), (byte)number(), (byte)number(), (short)number(), (short)number(), (short)number());

                                if (s.type <= 10)
                                        blocks.addElement(s);
                                else if (s.type >= 20 && s.type <= 23)
                                        actors.addElement(s);
                                else
                                        items.addElement(s);
                        }

                        // Continue enters the stage that GameManager.loadGame left in
                        // GameState.level, at its checkpoint; any other stage starts at its start.
                        if (GameState.level != stage)
                        {
                                GameState.level = stage;
                                GameState.checkpoint = 0;
                        }

                        GameCanvas.player.levelNumber = stage;
                        GameState.init(GameCanvas.player, GameState.checkpoint, true);

                        return true;
                }
                catch(Exception e)
                {
                        return false;
                }
        }

        // Makes the hazard cells, once before any stage
        public static void buildLevel()
        {
                Grid.cells = new Sprite[ 16 ];
        }

        public static void clearLists()
        {
                actors = new Vector();
                blocks = new Vector();
                items = new Vector();
                effects = new Vector();
        }

        // The background, then the ground tiles in view, 6 px down as the sprites are drawn
        public static void drawBackground(Graphics g)
        {
                g.drawImage(GameManager.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

                for (int r = GameCanvas.cameraY / 16; r < ground.length && r * 16 < GameCanvas.cameraY + 112; r++)
                {
                        for (int c = GameCanvas.cameraX / 16; c < ground[ r ].length() && c * 16 < GameCanvas.cameraX + 128; c++)
                        {
                                if (ground[ r ].charAt(c) == '#')
                                        g.drawImage(GameManager.tileImage, c * 16 - GameCanvas.cameraX, r * 16 + 6 - GameCanvas.cameraY, Graphics.TOP|Graphics.LEFT);
                        }
                }
        }

        /**
         * Whether the point is in solid ground. Beyond the sides, the top and the bottom of the
         * stage everything is solid, which keeps the player within levelWidth and levelHeight.
         */
        public static boolean solid(int px, int py)
        {
                if (px < 0 || py < 0 || px >= levelWidth || py >= levelHeight)
                        return true;

                return ground[ py / 16 ].charAt(px / 16) == '#';
        }

        private static String word()
        {
                while (data.charAt(at) <= ' ')
                        at++;

                int start = at;

                while (at < data.length() && data.charAt(at) > ' ')
                        at++;

                return data.substring(start, at);
        }

        private static int number()
        {
                return Integer.parseInt(word());
        }
}
