/**
 * The hazards in flight, such as the shooting blocks' shots, and the step that every sprite in
 * range takes each frame.
 */
public class Grid
{
        /**
         * A null or inactive cell is free for the next shot. Level.buildLevel sizes it.
         */
        public static Sprite[] cells;

        // One frame's step of s, by its type
        public static void add(Sprite s)
        {
                if (s.type == 2 || s.type == 11)
                {
                        // The player's attack (2) and a hazard (11) fly on, and turn inactive
                        // when their timer, the frames of their range, runs out.
                        s.x += s.speed;

                        s.timer--;

                        if (s.timer <= 0)
                                s.active = false;
                }
                else if (s.type >= 3 && s.type <= 10)
                {
                        // A block with a speed patrols its ground and turns at a wall or an edge.
                        if (s.speed != 0)
                        {
                                s.x += s.speed;

                                int front = s.speed > 0 ? s.x + s.width : s.x - 1;

                                if (Level.solid(front, s.y - 1) || !Level.solid(front, s.y))
                                {
                                        s.x -= s.speed;
                                        s.speed = (byte)-s.speed;
                                }
                        }

                        // Type 4 and the bosses shoot at the player every 40 frames, into a
                        // free cell.
                        if ((s.type == 4 || s.type >= 8) && GameState.time % 40 == 0)
                        {
                                for (byte i = 0; i < cells.length; i++)
                                {
                                        if (cells[ i ] == null || !cells[ i ].active)
                                        {
                                                cells[ i ] = new Sprite((byte)11, (byte)13, s.x + (s.width>>1) - 4, s.y - (s.height>>1) + 4, (byte)8, (byte)8, (byte)0, (byte)(GameCanvas.player.playerX < s.x ? -3 : 3), (short)0, s.damage, (short)0);
                                                cells[ i ].timer = 40;
                                                cells[ i ].active = true;
                                                break;
                                        }
                                }
                        }

                        Sprite.animate(s);
                }
                else
                {
                        // Items, actors and effects only animate.
                        Sprite.animate(s);
                }

                s.hitX = s.x;
                s.hitY = s.y;
        }
}
