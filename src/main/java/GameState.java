/**
 * The player. Its Sprite fields, which drawing and collides() read, follow playerX and playerY.
 *
 * playerState: 0 standing or walking, 3 jumping up, 5 jumping sideways (keys 1 and 3), 7
 * falling, 6 flying on fuel, 8 dying, 10 crouching, whose low attack flies on key release.
 */
public class GameState extends Sprite
{
        public static byte
        inputDir                        = -1,
        level                           = 0,                            // Stage that checkpoint belongs to
        checkpoint                      = 0;                            // Index into Level.checkpointX

        public static short
        time                            = 0;                            // Frames played

        public int
        playerX, playerY,
        spawnX, spawnY;

        public byte
        playerWidth, playerHeight,
        invulnerableTimer,
        playerState,
        lives                           = 3,                            // As reset() gives, for Continue with no save
        collected,
        weaponLevel,
        levelNumber,                                                    // Stage whose look the player wears
        levelIndex;                                                     // 1-based group of four stages: the row of the player's sheet

        public short
        score,
        fuel,
        maxFuel                         = 100;

        public boolean
        visible, blinkOn,
        fireRequested;

        public Sprite attack;

        // Speeds of a jump or fall, and which way the player faces
        private byte vx, vy;
        private boolean facingLeft;

        public GameState(byte type)
        {
                super(type, (byte)0, 0, 0, (byte)16, (byte)24, (byte)0, (byte)0, (short)50, (short)0, (short)0);

                playerWidth = width;
                playerHeight = height;

                attack = new Sprite((byte)2, (byte)8, 0, 0, (byte)8, (byte)8, (byte)0, (byte)0, (short)0, (short)0, (short)0);
        }

        // A new game on the stage Level.enter has loaded
        public void reset()
        {
                lives = 3;
                score = 0;
                collected = 0;
                weaponLevel = 0;

                checkpoint = 0;
                time = 0;

                init(this, checkpoint, true);
        }

        // A new life: atCheckpoint puts the spawn point at that checkpoint of the stage first
        public static void init(GameState p, byte cp, boolean atCheckpoint)
        {
                p.levelIndex = (byte)((p.levelNumber - 1) / 4 + 1);

                if (atCheckpoint)
                {
                        p.spawnX = Level.checkpointX[ cp ];
                        p.spawnY = Level.checkpointY[ cp ];
                }

                p.playerX = p.spawnX;
                p.playerY = p.spawnY;

                p.health = 50;
                p.invulnerableTimer = 0;
                p.visible = true;
                p.blinkOn = false;
                p.fuel = 0;
                p.vx = 0;
                p.vy = 0;
                p.attack.active = false;

                inputDir = -1;

                p.setState((byte)0);
                p.follow();
        }

        public void setState(byte s)
        {
                playerState = s;

                if (s == 6)
                        fuel = maxFuel;

                // The frames the dying player lies before the life is lost
                if (s == 8)
                        timer = 20;

                Sprite.setAnimation(this, (byte)(levelIndex - 1), true);
        }

        // One frame of the player's movement
        public void updatePhysics()
        {
                time++;

                // Passing the next checkpoint makes it the comeback point, and saves it.
                if (checkpoint + 1 < Level.checkpointX.length && playerX >= Level.checkpointX[ checkpoint + 1 ])
                {
                        checkpoint++;

                        try
                        {
                                GameManager.saveGame(this, level);
                        }
                        catch(Exception e)
                        {
                        }
                }

                if (playerState == 8)
                {
                        // A life is lost once the timer runs out; the last one leaves lives at 0
                        // for GameCanvas to end the game.
                        timer--;

                        if (timer == 0)
                        {
                                lives--;

                                if (lives > 0)
                                        init(this, checkpoint, true);
                        }
                }
                else if (playerState == 6)
                {
                        // Flight goes every way with no gravity, until the fuel is spent.
                        if (inputDir == 0 || inputDir == 1)
                                moveX(inputDir == 0 ? 2 : -2);

                        moveY(inputDir == 2 ? -2 : inputDir == 3 ? 2 : 0);

                        fuel--;

                        if (fuel <= 0)
                                setState((byte)7);
                }
                else if (playerState == 0 || playerState == 10)
                {
                        if (!onGround())
                        {
                                // Walked off an edge
                                vx = 0;
                                setState((byte)7);
                        }
                        else if (inputDir == 2)
                        {
                                vx = 0;
                                vy = -10;
                                setState((byte)3);
                        }
                        else if (inputDir == 5 || inputDir == 6)
                        {
                                facingLeft = inputDir == 5;
                                vx = (byte)(facingLeft ? -2 : 2);
                                vy = -10;
                                setState((byte)5);
                        }
                        else if (inputDir == 3)
                        {
                                if (playerState != 10)
                                        setState((byte)10);
                        }
                        else if (inputDir == 0 || inputDir == 1)
                        {
                                moveX(inputDir == 0 ? 2 : -2);
                                Sprite.animate(this);
                        }
                }
                else
                {
                        // In the air (3, 5 and 7) a side jump keeps its speed and the arrows
                        // steer the others; gravity turns the jump into a fall and the fall
                        // ends on the ground.
                        moveX(vx != 0 ? vx : inputDir == 0 ? 2 : inputDir == 1 ? -2 : 0);

                        if (vy < 8)
                                vy++;

                        if (vy >= 0 && playerState != 7)
                                setState((byte)7);

                        if (!moveY(vy) && vy > 0)
                        {
                                vx = 0;
                                vy = 0;
                                setState((byte)0);
                        }
                        else if (vy < 0 && onCeiling())
                        {
                                vy = 0;
                        }
                }

                follow();
        }

        public void fire()
        {
                // A shot from the player's middle; spawnAttack makes it stronger with weaponLevel.
                if (fireRequested)
                        spawnAttack(6, weaponLevel, (byte)(playerWidth - 4), (byte)(playerHeight>>1));
        }

        /**
         * Launches attack at speed, drawn from row of f.png, offsetX into the player from its back
         * and its bottom offsetY below the player's top.
         */
        public void spawnAttack(int speed, int row, byte offsetX, byte offsetY)
        {
                fireRequested = false;

                attack.x = facingLeft ? playerX + playerWidth - offsetX - attack.width : playerX + offsetX;
                attack.y = playerY - playerHeight + offsetY;

                attack.speed = (byte)(facingLeft ? -speed : speed);
                attack.timer = 20;
                attack.damage = (short)(10 + 10 * weaponLevel);

                Sprite.setAnimation(attack, (byte)row, true);
                attack.active = true;
        }

        // Keeps the Sprite fields in step with the player's own
        void follow()
        {
                x = playerX;
                y = playerY;
                width = playerWidth;
                height = playerHeight;

                hitX = playerX + 2;
                hitY = playerY;
                hitWidth = (byte)(playerWidth - 4);
                hitHeight = (byte)(playerHeight - 2);

                active = visible;
        }

        private boolean onGround()
        {
                return Level.solid(playerX + 2, playerY) || Level.solid(playerX + playerWidth - 3, playerY);
        }

        private boolean onCeiling()
        {
                return Level.solid(playerX + 2, playerY - playerHeight - 1) || Level.solid(playerX + playerWidth - 3, playerY - playerHeight - 1);
        }

        // Moves along x pixel by pixel up to a wall
        private void moveX(int dx)
        {
                if (dx != 0)
                        facingLeft = dx < 0;

                for (int i = Math.abs(dx); i > 0; i--)
                {
                        int edge = dx > 0 ? playerX + playerWidth : playerX - 1;

                        if (Level.solid(edge, playerY - 1) || Level.solid(edge, playerY - (playerHeight>>1)) || Level.solid(edge, playerY - playerHeight))
                                return;

                        playerX += dx > 0 ? 1 : -1;
                }
        }

        // Moves along y pixel by pixel; false when the ground or a ceiling stopped it
        private boolean moveY(int dy)
        {
                for (int i = Math.abs(dy); i > 0; i--)
                {
                        if (dy > 0 ? onGround() : onCeiling())
                                return false;

                        playerY += dy > 0 ? 1 : -1;
                }

                return true;
        }
}
