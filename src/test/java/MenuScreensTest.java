/*
 * Checks the main menu and the screens it opens, each test starting fresh and stepping frames from
 * the test so every key press lands in a known frame. After each press the tests read the canvas's
 * menu, level, screen and code-entry fields. Screen numbers are the canvas's own values: 0 is the
 * main menu, 9 comes up while registered is 0, 1 is the level menu, 2 the board and 6 the
 * scrolling text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest extends GameHarness {

    @Test
    public void mainMenuCyclesBothWaysAndWraps() throws Exception {
        launchAndStep(true);
        press(right);
        assertEquals(1, canvas.menuIndex);
        // Four more steps from 1 wrap past 4 back to 0, so the menu has five entries.
        pressTimes(right, 4);
        assertEquals(0, canvas.menuIndex);
        press(left);
        assertEquals(4, canvas.menuIndex);
        // The 6 key steps like right: from 4 it wraps to 0.
        press('6');
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void newGameIsBehindTheRegistrationCheck() throws Exception {
        launchAndStep(true);
        // With registered still 0, fire on entry 0 opens screen 9 rather than the level menu.
        press(fire);
        assertEquals(9, canvas.screenState);
        press(canvas.rightSoftKey);
        assertEquals(0, canvas.screenState);
        canvas.registered = 1;
        press(fire);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void levelMenuSetsTheSearchDepthAndStartsAGameOnTheBoard() throws Exception {
        launchAndStep(true);
        canvas.registered = 1;
        press(fire);
        pressTimes(up, 3);
        assertEquals(1, canvas.levelIndex);
        // The # key leaves the level menu for the main menu and keeps levelIndex at 1.
        press('#');
        assertEquals(0, canvas.screenState);
        // The first fire reopens the level menu and the second picks level 1. In both picks here
        // the depth is 3 more than the level: level 1 gives 4 and level 4 gives 7. The board image
        // becomes tileSize wide, where at the menu it is the screen's width.
        press(fire);
        press(fire);
        assertEquals(2, canvas.screenState);
        assertEquals(4, canvas.searchDepth);
        assertEquals(canvas.tileSize, canvas.boardImage.getWidth());
        press(canvas.rightSoftKey);
        assertEquals(0, canvas.screenState);

        press(fire);
        // Five presses of the 8 key end on level 4.
        pressTimes('8', 5);
        assertEquals(4, canvas.levelIndex);
        press(fire);
        assertEquals(7, canvas.searchDepth);
    }

    @Test
    public void infoScrollsItsTextAndAnArrowReturns() throws Exception {
        launchAndStep(true);
        press(right);
        press(fire);
        assertEquals(6, canvas.screenState);
        int scrollX = canvas.scrollX;
        // Screen 6 moves its text left, so one frame lowers scrollX.
        frame();
        assertTrue(canvas.scrollX<scrollX);
        press(down);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void downloadNoReturnsAndYesHandsTheUrlToTheHostAndExits() throws Exception {
        launchAndStep(true);
        // From entry 0, one left wraps to 4 and the next reaches 3.
        pressTimes(left, 2);
        press(fire);
        assertEquals(10, canvas.screenState);
        // Down then fire returns to the menu, and so does the right soft key; fire twice without
        // down hands the URL to the host and ends the MIDlet.
        press(down);
        press(fire);
        assertEquals(0, canvas.screenState);
        press(fire);
        press(canvas.rightSoftKey);
        assertEquals(0, canvas.screenState);
        press(fire);
        press(fire);
        assertEquals("http://www.games.example/wap.php?id=j14&ref="+Checkers.referrer+"&rc=0", awaitRequestedUrl());
        assertTrue(midletEnded());
    }

    @Test
    public void codeEntryTakesTypedAndSteppedDigitsAndTheRightSoftKeyReturns() throws Exception {
        takeStepOneAndRestart();
        // The restart opens on screen 9 with its second option chosen, so fire opens code entry.
        press(fire);
        press('7');
        assertEquals(7, Checkers.codeDigit1);
        assertEquals(1, canvas.codeCursor);
        // Left returns the cursor to the first digit, and up lowers it from 7 to 6.
        press(left);
        press(up);
        assertEquals(6, Checkers.codeDigit1);
        press(right);
        press(fire);
        press(down);
        assertEquals(2, Checkers.codeDigit2);
        // Typed digits overwrite the digit under the cursor and move on: 9 replaces the 2 and 4
        // fills the third digit.
        press('9');
        press('4');
        assertEquals(9, Checkers.codeDigit2);
        assertEquals(4, Checkers.codeDigit3);
        press(right);
        assertEquals(3, canvas.codeCursor);
        // The right soft key leaves code entry and puts the cursor back on the first digit.
        press(canvas.rightSoftKey);
        assertEquals(0, canvas.screenState);
        assertEquals(0, canvas.codeCursor);
    }
}
