import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Exit command ends the MIDlet (in a JVM of its own, as every test class). */
public class QuitTest {

    @Test
    public void theExitCommandEndsTheMidlet() {
        Driver.start();
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        Driver.canvas.commandAction(new Command("Exit", Command.EXIT, 1), Driver.canvas);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
