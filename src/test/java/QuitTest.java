import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The left soft key ends the MIDlet (in a JVM of its own, as every test class). */
public class QuitTest {

    @Test
    public void theLeftSoftKeyEndsTheMidletWhilePlaying() {
        Driver.level(0);
        // The MIDlet has a live context while a level plays; the left soft key must clear it.
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        Driver.press(GameCanvas.KEY_SOFT_LEFT);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
