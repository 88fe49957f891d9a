import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: loads what every screen needs, then hands the display and the frame loop to GameCanvas
public class Game extends MIDlet
{
        public Display display;

        public Thread gameThread;

        private GameCanvas canvas;

        public void startApp()
        {
                // A later startApp, after a pause, finds the canvas made and its loop running.
                if (canvas != null)
                        return;

                display = Display.getDisplay(this);

                try
                {
                        GameManager.loadStrings();

                        // The fixed sprites must be loaded before the intro's loadImages.
                        GameManager.loadSprites();
                }
                catch(Exception e)
                {
                }

                // Five entries, the size of the default table.
                GameManager.initHighScores("scores", (byte)5);

                canvas = new GameCanvas(this);
                gameThread = new Thread(canvas);

                display.setCurrent(canvas);
                canvas.startGame();
        }

        public void pauseApp()
        {
        }

        public void destroyApp(boolean unconditional)
        {
        }

        public void exit()
        {
                destroyApp(true);
                notifyDestroyed();
        }
}
