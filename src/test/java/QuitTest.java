import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Quit ends the MIDlet, so it has a JVM of its own
public class QuitTest extends GameHarness
{
        @Test
        public void exitFromTheMainMenuEndsTheMIDlet() throws Exception
        {
                start();
                mainMenu();
                String played = sounds(() -> select(6));
                assertTrue(played.contains("stop /theme_music.mmf"));
                assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        }
}
