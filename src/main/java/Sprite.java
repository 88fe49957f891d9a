import javax.microedition.lcdui.Image;

/**
 * Anything drawn, moved and collided on screen: blocks, items, actors, effects, the hazards in
 * Grid.cells and the player's attack. y and hitY are bottom edges.
 */
public class Sprite
{
        public byte
        type,
        kind,                                   // 127 an exit; an actor's message id; a block's drop
        width, height,
        hitWidth, hitHeight,
        frame,                                  // Column of the sheet cell drawn
        frameRow,                               // Row of the sheet cell drawn
        firstFrame,                             // First column of the animation
        frameCount,                             // Columns the animation steps through
        timer,
        speed;                                  // Pixels a step along x; the sign is the direction

        public int
        x, y,
        hitX, hitY;

        public short
        health,
        damage,
        scoreValue;

        public Image image;

        public boolean
        active,
        blink;

        /**
         * image indexes GameManager.sprites. Stage data gives the same values in the same order.
         */
        public Sprite(byte type, byte image, int x, int y, byte width, byte height, byte kind, byte speed, short health, short damage, short scoreValue)
        {
                this.type = type;
                this.image = GameManager.sprites[image];
                this.x = hitX = x;
                this.y = hitY = y;
                this.width = hitWidth = width;
                this.height = hitHeight = height;
                this.kind = kind;
                this.speed = speed;
                this.health = health;
                this.damage = damage;
                this.scoreValue = scoreValue;

                // An item is the one cell of the item sheet that its type picks: 12 to 16 are the
                // columns 0 to 4, and 24, the collectible, is column 5. Anything else steps through
                // the whole row of its sheet.
                if ((type >= 12 && type <= 16) || type == 24)
                {
                        firstFrame = (byte)(type == 24 ? 5 : type - 12);
                        frameCount = 1;
                }
                else
                {
                        frameCount = (byte)(this.image.getWidth() / width);
                }

                frame = firstFrame;
        }

        // Picks the sheet row of the animation; restart goes back to its first cell
        public static void setAnimation(Sprite s, byte row, boolean restart)
        {
                s.frameRow = row;

                if (restart)
                        s.frame = s.firstFrame;
        }

        // Steps to the next cell; an effect (types 18 and 19) plays once and then turns inactive
        public static void animate(Sprite s)
        {
                // The player is drawn where playerX and playerY say, also where only this runs.
                if (s instanceof GameState)
                        ((GameState)s).follow();

                s.frame++;

                if (s.frame >= s.firstFrame + s.frameCount)
                {
                        s.frame = s.firstFrame;

                        if (s.type == 18 || s.type == 19)
                                s.active = false;
                }
        }
}
