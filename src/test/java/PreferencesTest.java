/*
 * Follows registration through the saved preferences. Step 1 hands the host a URL carrying the
 * device id and secret digits and ends the MIDlet; the next start opens on step 2, where a typed
 * code and the status screen change what savePrefs keeps. launchAndStep(false) keeps the record
 * store, so each restart reads what the previous MIDlet saved. The seeded Random makes the drawn
 * id and digits the same on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreferencesTest extends GameHarness {

    /**
     * Types 1 2 3 on the code entry screen and confirms it with OK; these seeded runs draw a
     * device id and secret digits that this code does not match.
     */
    void typeCodeAndConfirm() {
        press('1');
        press('2');
        press('3');
        press(fire);
    }

    @Test
    public void stepOneSendsTheIdAndSecretDigitsAndTheNextStartOpensOnStepTwo() throws Exception {
        launchAndStep(true);
        // Two rights select menu entry 2, and fire there opens screen 9.
        pressTimes(right, 2);
        press(fire);
        assertEquals(9, canvas.screenState);
        press(down);
        assertEquals(0, canvas.registrationCursor);

        press(fire);
        String url = awaitRequestedUrl();
        assertTrue(midletEnded());
        String deviceId = Checkers.deviceId;
        int[] secret = {Checkers.secretDigit1, Checkers.secretDigit2, Checkers.secretDigit3};
        // tryValue is the index just past "&try=". The secret digits sit 1, 4 and 6 characters
        // from there, in the order second, third, first.
        int tryValue = url.indexOf("&try=")+5;
        assertTrue(url, url.indexOf("?imei="+deviceId+"&try=")>0);
        assertEquals(secret[1], url.charAt(tryValue+1)-'0');
        assertEquals(secret[2], url.charAt(tryValue+4)-'0');
        assertEquals(secret[0], url.charAt(tryValue+6)-'0');
        assertTrue(url, url.endsWith("&ref="+Checkers.referrer+"&rc=0"));

        // A restart that keeps the store brings back the same id and digits, and screen 9 now
        // opens with cursor 1.
        launchAndStep(false);
        assertEquals(9, canvas.screenState);
        assertEquals(1, canvas.registrationCursor);
        assertEquals(deviceId, Checkers.deviceId);
        assertEquals(secret[0], Checkers.secretDigit1);
        assertEquals(secret[1], Checkers.secretDigit2);
        assertEquals(secret[2], Checkers.secretDigit3);
    }

    @Test
    public void aWrongCodeConfirmedWithOkShowsUnregisteredAndIsKeptAfterARestart() throws Exception {
        takeStepOneAndRestart();
        // Fire on cursor 1 opens code entry on screen 12; a code that does not match leads to
        // screen 11 with registered still 0.
        press(fire);
        assertEquals(12, canvas.screenState);
        typeCodeAndConfirm();
        assertEquals(11, canvas.screenState);
        assertEquals(0, canvas.registered);

        // The typed digits 1 2 3 survive the restart, which opens on screen 9 again.
        launchAndStep(false);
        assertEquals(9, canvas.screenState);
        assertEquals(1, Checkers.codeDigit1);
        assertEquals(2, Checkers.codeDigit2);
        assertEquals(3, Checkers.codeDigit3);
    }

    @Test
    public void leavingTheStatusScreenClearsTheCodeResetsStepOneAndCountsARegistration() throws Exception {
        takeStepOneAndRestart();
        press(fire);
        typeCodeAndConfirm();
        String secret = ""+Checkers.secretDigit1+Checkers.secretDigit2+Checkers.secretDigit3;
        // Here registered is 0, so leaving screen 11 for the menu leaves registrationCount at 0.
        press(fire);
        assertEquals(0, canvas.screenState);
        assertEquals(0, Checkers.registrationCount);

        launchAndStep(false);
        // After the restart the menu shows, siteVisited and the code digits are cleared, and new
        // secret digits are drawn.
        assertEquals(0, canvas.screenState);
        assertEquals(0, Checkers.siteVisited);
        assertEquals(0, Checkers.codeDigit1+Checkers.codeDigit2+Checkers.codeDigit3);
        assertFalse(secret.equals(""+Checkers.secretDigit1+Checkers.secretDigit2+Checkers.secretDigit3));

        pressTimes(right, 2);
        press(fire);
        press(down);
        assertEquals(0, canvas.registrationCursor);
        // The test places the canvas on screen 11 with registered set, so leaving it raises the
        // count to 1, and that value survives a restart.
        canvas.screenState = 11;
        canvas.registered = 1;
        press(fire);
        assertEquals(1, Checkers.registrationCount);
        launchAndStep(false);
        assertEquals(1, Checkers.registrationCount);
    }
}
