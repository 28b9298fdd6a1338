/*
 * Checks how the MIDlet starts, resumes and ends. The first two tests leave the game thread
 * running instead of stepping frames. A resume goes through MIDletAccess, and the exit tests watch
 * the thread, whether the MIDlet is still current and how many records savePrefs left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartAndExitTest extends GameHarness {

    @Test
    public void startShowsTheMainMenuAndALaterStartAppKeepsTheCanvasAndThread() throws Exception {
        launch(true);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, canvas.screenState);
        assertEquals(canvas.width, canvas.boardImage.getWidth());
        Thread gameThread = canvas.thread;
        assertTrue(gameThread.isAlive());

        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing and starting again must reuse the canvas and its live thread.
        access.pauseApp();
        access.startApp();
        assertSame(canvas, midlet.canvas);
        assertSame(gameThread, canvas.thread);
        assertTrue(gameThread.isAlive());
    }

    @Test
    public void exitFromTheMenuSavesThePreferencesAndEndsTheMidletAndItsThread() throws Exception {
        launch(true);
        // The running thread's frame wraps the menu from 0 to 4, and the loop polls until that
        // frame has run before left is released.
        canvas.keyPressed(left);
        for (int i = 0; i<100 && canvas.menuIndex!=4; i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(left);
        canvas.keyPressed(fire);
        // Fire on entry 4 saves one record, ends the MIDlet and stops the thread; join waits at
        // most five seconds.
        canvas.thread.join(5000);
        assertFalse(canvas.thread.isAlive());
        assertTrue(midletEnded());
        assertEquals(1, savedRecords());
    }

    @Test
    public void leftSoftKeyExitsFromAnyScreenAndSavesOnlyForUnregisteredPlayers() throws Exception {
        launchAndStep(true);
        canvas.registered = 1;
        press(fire);
        assertEquals(1, canvas.screenState);
        // The left soft key ends the MIDlet from the level menu; with registered at 1, no record
        // is saved.
        canvas.keyPressed(canvas.leftSoftKey);
        frame();
        assertTrue(canvas.stopped);
        assertTrue(midletEnded());
        assertEquals(0, savedRecords());

        launchAndStep(false);
        // On the new start registered is left alone, and exiting from screen 6 writes one record.
        press(right);
        press(fire);
        assertEquals(6, canvas.screenState);
        canvas.keyPressed(canvas.leftSoftKey);
        frame();
        assertTrue(midletEnded());
        assertEquals(1, savedRecords());
    }
}
