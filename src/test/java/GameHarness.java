import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game in MicroEmulator with no window, as the phone runs it, and drives its canvas
 * through the key callbacks and frames.
 */
abstract class GameHarness {

    static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";

    static volatile String requestedUrl;

    Checkers midlet;
    CheckersCanvas canvas;
    int up, down, left, right, fire;

    /**
     * Starts a new Checkers MIDlet, as a player starting the game, and waits until its thread is
     * past the white frames. A fresh start first deletes the stored preferences.
     */
    void launch(boolean fresh) throws Exception {
        if (fresh && MIDletBridge.getMicroEmulator()!=null) {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores!=null && i<stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
        // A new start of the game begins with the MIDlet's fields unset.
        Checkers.registrationCount = 0;
        requestedUrl = null;
        CheckersCanvas.random = new Random(7);
        if (MIDletBridge.getMicroEmulator()==null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    if (text.startsWith(URL_MESSAGE)) {
                        requestedUrl = text.substring(URL_MESSAGE.length());
                    }
                }
            });
            Headless.main(new String[] {"--appclassloader", "system", "Checkers"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (Checkers) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
        for (int i = 0; i<200 && canvas.boardImage==null; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Stops the game thread and runs its frames from the test, one updateFrame a frame, with the
     * random numbers seeded so that each run plays the same.
     */
    void launchAndStep(boolean fresh) throws Exception {
        launch(fresh);
        canvas.requestStop();
        canvas.thread.join();
        CheckersCanvas.random = new Random(11);
    }

    void frame() {
        canvas.updateFrame();
    }

    /**
     * A key press and its release, each followed by a frame, as a player's key reaches the game.
     */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    void pressTimes(int keyCode, int times) {
        for (int i = 0; i<times; i++) {
            press(keyCode);
        }
    }

    /**
     * Waits for the URL that the game handed to platformRequest; the host reports it on its own
     * thread.
     */
    static String awaitRequestedUrl() throws InterruptedException {
        for (int i = 0; i<250 && requestedUrl==null; i++) {
            Thread.sleep(20);
        }
        return requestedUrl;
    }

    int savedRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(midlet.prefsStoreName, false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Takes registration step 1 from a fresh start, which hands its URL to the host and ends the
     * MIDlet, then starts the game again.
     */
    void takeStepOneAndRestart() throws Exception {
        launchAndStep(true);
        pressTimes(right, 2);
        press(fire);
        press(fire);
        awaitRequestedUrl();
        launchAndStep(false);
    }

    boolean midletEnded() {
        return MIDletBridge.getCurrentMIDlet()!=midlet;
    }
}
