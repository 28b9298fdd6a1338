import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Checkers extends MIDlet {
    
    // Preferences, kept by savePrefs and read back by loadPrefs.
    static int siteVisited;
    static int codeDigit1;
    static int codeDigit2;
    static int codeDigit3;
    static int secretDigit1;
    static int secretDigit2;
    static int secretDigit3;
    static int registrationCount;
    static String deviceId;
    
    // Sent after "ref=" in the download and registration URLs.
    static String referrer = "midp";
    
    String prefsStoreName = "CheckersPrefs";
    
    CheckersCanvas canvas;
    
    /**
     * The canvas is created once; a later startApp reuses it, and startThread keeps a running
     * thread from being started twice.
     */
    protected final void startApp() {
        if (canvas==null) {
            canvas = new CheckersCanvas(Display.getDisplay(this), this);
        }
        canvas.startThread();
    }
    
    protected final void pauseApp() {
    }
    
    /**
     * The interrupt ends a repaint wait that the host no longer serves once the MIDlet is gone, so
     * the thread sees the stop.
     */
    protected final void destroyApp(boolean unconditional) {
        if (canvas!=null && canvas.thread!=null) {
            canvas.requestStop();
            canvas.thread.interrupt();
        }
    }
    
    final void exitGame() {
        destroyApp(false);
        notifyDestroyed();
    }
    
    /**
     * Writes all preferences as the store's first record. A record store failure is caught and
     * the game goes on.
     */
    final void savePrefs() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(siteVisited);
            out.writeInt(codeDigit1);
            out.writeInt(codeDigit2);
            out.writeInt(codeDigit3);
            out.writeInt(secretDigit1);
            out.writeInt(secretDigit2);
            out.writeInt(secretDigit3);
            out.writeInt(registrationCount);
            out.writeUTF(deviceId);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(prefsStoreName, true);
            if (store.getNumRecords()==0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Leaves the fields as they are when nothing has been saved yet. The stored device id wins
     * over the one drawn at this start, so a code is checked against the id that step 1 sent.
     */
    final void loadPrefs() {
        try {
            RecordStore store = RecordStore.openRecordStore(prefsStoreName, false);
            if (store.getNumRecords()>0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                siteVisited = in.readInt();
                codeDigit1 = in.readInt();
                codeDigit2 = in.readInt();
                codeDigit3 = in.readInt();
                secretDigit1 = in.readInt();
                secretDigit2 = in.readInt();
                secretDigit3 = in.readInt();
                registrationCount = in.readInt();
                deviceId = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
