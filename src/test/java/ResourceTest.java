/*
 * Checks the resources the game loads: that strings fit the 128 px wide screen, that the named
 * images decode, and that the stage data holds what the rules need. stages() enters each stage in
 * turn on the game's side through onGame. It hands back plain Vectors of {stage, sprite} pairs,
 * which the tests then tally.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The strings, images and stage data that the code opens
public class ResourceTest extends GameHarness
{
        /**
         * Stage numbers entered in order; 13 is absent, and the largest, 15, fits the 16-slot
         * arrays indexed by stage below.
         */
        static final byte[] STAGES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15 };

        @BeforeClass
        public static void startGame() throws Exception
        {
                start();
        }

        /**
         * A string fits when it is not empty and each line split at \n measures at most 128 px in
         * the game font; a failing line becomes the assertion message.
         */
        static void assertFits(String text)
        {
                assertFalse(text.isEmpty());
                for (String line : text.split("\n"))
                        assertTrue(line, GameCanvas.font.stringWidth(line) <= 128);
        }

        // The actors, blocks and items of every stage, and the stages with a light HUD, entered
        // as the game enters them
        static Vector[] stages() throws Exception
        {
                // Slot 0 takes actors, 1 blocks and 2 items, each as a {stage, sprite} pair; slot
                // 3 takes the numbers of stages with hudLight set. Each stage's lists are copied
                // right after its enter, before the next enter fills them.
                final Vector[] lists = new Vector[ 4 ];
                onGame(() -> {
                        lists[ 0 ] = new Vector(); lists[ 1 ] = new Vector(); lists[ 2 ] = new Vector(); lists[ 3 ] = new Vector();
                        for (byte stage : STAGES)
                        {
                                // enter returning false fails the test with the stage number as
                                // the message.
                                assertTrue("stage " + stage, Level.enter(canvas, stage));
                                for (int i = 0; i < Level.actors.size(); i++) lists[ 0 ].addElement(new Object[] { stage, Level.actors.elementAt(i) });
                                for (int i = 0; i < Level.blocks.size(); i++) lists[ 1 ].addElement(new Object[] { stage, Level.blocks.elementAt(i) });
                                for (int i = 0; i < Level.items.size(); i++) lists[ 2 ].addElement(new Object[] { stage, Level.items.elementAt(i) });
                                if (Level.hudLight) lists[ 3 ].addElement(stage);
                        }
                });
                return lists;
        }

        @Test
        public void everyStringIdTheCodeAndTheStagesUseIsInTheTableAndFitsTheScreen() throws Exception
        {
                // Five lines of the high-score table and the outro, from y 63, end in the 112 px view.
                assertTrue(63 + 5 * GameCanvas.font.getHeight() <= 112);
                // Ids the code asks for directly. The actors' kinds supply the rest, except 127,
                // which marks an exit and is not a string id.
                short[] ids = { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 13, 14, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 27, 42 };
                for (short id : ids)
                        assertFits(GameManager.getString(id));
                for (Object actor : stages()[ 0 ])
                {
                        Sprite s = (Sprite)((Object[])actor)[ 1 ];
                        if (s.kind != 127)
                                assertFits(GameManager.getString(s.kind));
                }
        }

        @Test
        public void everyImageTheCodeNamesDecodes() throws Exception
        {
                String[] names = { "z", "f", "s", "a01", "den", "dbo", "fe", "e", "t00", "life", "bg0", "vin2", "intro", "menu", "outro" };
                for (String name : names)
                        assertNotNull(name, Image.createImage("/" + name + ".png"));
                // Level.enter loads each stage's own sheets.
                stages();
        }

        @Test
        public void theStagesReachEveryRule() throws Exception
        {
                // Per stage: an actor of kind 127 is an exit, and one of type 21 or more is a
                // hidden exit. A block of type 8 or more is a boss, type 4 is a shooter, and a
                // kind whose magnitude is 12 or more drops an item.
                Vector[] lists = stages();
                int[] stars = new int[ 16 ];
                boolean[] itemTypes = new boolean[ 25 ];
                boolean[] exits = new boolean[ 16 ], hidden = new boolean[ 16 ], bosses = new boolean[ 16 ];
                boolean shooter = false, drop = false, leafOnSix = false;
                for (Object entry : lists[ 0 ])
                {
                        byte stage = (Byte)((Object[])entry)[ 0 ];
                        Sprite s = (Sprite)((Object[])entry)[ 1 ];
                        exits[ stage ] |= s.kind == 127;
                        hidden[ stage ] |= s.kind == 127 && s.type >= 21;
                }
                for (Object entry : lists[ 1 ])
                {
                        byte stage = (Byte)((Object[])entry)[ 0 ];
                        Sprite s = (Sprite)((Object[])entry)[ 1 ];
                        bosses[ stage ] |= s.type >= 8;
                        shooter |= s.type == 4;
                        drop |= Math.abs(s.kind) >= 12;
                }
                for (Object entry : lists[ 2 ])
                {
                        byte stage = (Byte)((Object[])entry)[ 0 ];
                        Sprite s = (Sprite)((Object[])entry)[ 1 ];
                        itemTypes[ s.type ] = true;
                        // Stars (type 24) are counted per four stages: (stage - 1) / 4 puts stages
                        // 1 to 4 in group 0 and 5 to 8 in group 1; stage 6, for example, gives 5 /
                        // 4 = 1.
                        stars[ (stage - 1) / 4 ] += s.type == 24 ? 1 : 0;
                        leafOnSix |= stage == 6 && s.type == 15;
                }
                for (byte stage : STAGES)
                {
                        assertTrue(exits[ stage ]);
                        // Each stage has an exit; only 4, 8 and 12, the multiples of 4 in STAGES,
                        // have a hidden exit and a boss.
                        assertEquals(stage % 4 == 0, hidden[ stage ]);
                        assertEquals(stage % 4 == 0, bosses[ stage ]);
                }
                for (int type : new int[] { 12, 13, 14, 15, 16, 24 })
                        assertTrue("item " + type, itemTypes[ type ]);
                // Each of the first two groups needs at least nine stars, the count that opens the
                // bonus stage.
                assertTrue(stars[ 0 ] >= 9 && stars[ 1 ] >= 9);
                assertTrue(shooter && drop && leafOnSix);
                assertFalse(lists[ 3 ].isEmpty());
        }
}
