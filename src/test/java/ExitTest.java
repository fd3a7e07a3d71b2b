import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Exit from the main menu: the credits, then the MIDlet ends. Alone, as it ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitShowsTheCreditsThenEndsTheMIDlet() throws Exception {
        Phone.start();
        Phone.screen(0);
        GameCanvas.menuIndex = 5;
        Phone.press(GameCanvas.KEY_5);
        assertEquals(5, GameCanvas.currentScreen);
        Phone.frames(30);
        final Object launcher = ((Common) MIDletBridge.getMicroEmulator()).getLauncher();
        Phone.frames(1);
        // notifyDestroyed hands the phone back to a new launcher.
        assertNotSame(launcher, ((Common) MIDletBridge.getMicroEmulator()).getLauncher());
    }
}
