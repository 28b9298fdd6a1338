/*
 * Plays set positions on the board with the arrow keys and fire, checking plain moves, forced
 * captures, multi-jumps, crowning, the computer's search and the end of a game. Squares run from 0
 * to 31, four to a row, and the owner codes match the values the canvas keeps in squareOwner.
 * startGame reaches the board with the computer held back, setBoard places pieces with the player
 * to move, and fireOn steers the cursor to a square before firing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness {

    static final int COMPUTER_MAN = 0, PLAYER_MAN = 1, COMPUTER_KING = 2, PLAYER_KING = 3, EMPTY = 4;

    /**
     * Starts an easy game from the main menu, the test getting behind the registration check, and
     * keeps the computer from opening it.
     */
    void startGame() throws Exception {
        launchAndStep(true);
        canvas.registered = 1;
        // Fire opens the level menu. The second fire is split so that computerOpens is cleared
        // after the frame that starts the game and before the next one.
        press(fire);
        canvas.keyPressed(fire);
        frame();
        canvas.computerOpens = false;
        canvas.keyReleased(fire);
        frame();
    }

    /**
     * Sets up a position with the player to move: pairs of square and owner, the rest empty.
     */
    void setBoard(int[] squaresAndOwners) {
        // Every square is cleared first, so only the listed pieces remain.
        for (int i = 0; i<32; i++) {
            canvas.squareOwner[i] = EMPTY;
        }
        for (int i = 0; i<squaresAndOwners.length; i += 2) {
            canvas.squareOwner[squaresAndOwners[i]] = squaresAndOwners[i+1];
        }
        // collectMoves runs after the owners change, so whatever it derives comes from the new
        // position.
        canvas.collectMoves();
    }

    /**
     * Moves the cursor over the square with the arrow keys and presses fire there.
     */
    void fireOn(int square) {
        int column = canvas.squareToColumn(square);
        // Each row holds four squares, so the row is square >> 2; square 23 lies on row 5.
        int row = square>>2;
        // The cursor's column is its pixel offset from boardLeft divided by cellSize; each loop
        // presses an arrow until that column or row matches.
        while ((canvas.cursorX-canvas.boardLeft)/canvas.cellSize<column) {
            press(right);
        }
        while ((canvas.cursorX-canvas.boardLeft)/canvas.cellSize>column) {
            press(left);
        }
        while ((canvas.cursorY-canvas.boardTop)/canvas.cellSize<row) {
            press(down);
        }
        while ((canvas.cursorY-canvas.boardTop)/canvas.cellSize>row) {
            press(up);
        }
        press(fire);
    }

    int count(int owner) {
        int n = 0;
        for (int i = 0; i<32; i++) {
            if (canvas.squareOwner[i]==owner) {
                n++;
            }
        }
        return n;
    }

    String computerSquares() {
        String squares = "";
        for (int i = 0; i<32; i++) {
            if (canvas.squareOwner[i]==COMPUTER_MAN || canvas.squareOwner[i]==COMPUTER_KING) {
                // Builds a string such as "0 1 2 " so that two positions compare as a whole.
                squares += i+" ";
            }
        }
        return squares;
    }

    @Test
    public void theComputerMayOpenThenALegalPlayerMoveIsPlayedAndAnswered() throws Exception {
        startGame();
        String start = computerSquares();
        canvas.computerOpens = true;
        // With computerOpens set again, one frame lets the computer move first, so its squares
        // change.
        frame();
        assertFalse(start.equals(computerSquares()));
        // Fire on 24 selects nothing, while fire on 23 selects. Fire on 14 leaves the man on 23,
        // and fire on 19 moves it there, after which the computer's reply comes within the same
        // frames.
        fireOn(24);
        assertEquals(0, canvas.selectionState);
        fireOn(23);
        assertEquals(1, canvas.selectionState);
        fireOn(14);
        assertEquals(PLAYER_MAN, canvas.squareOwner[23]);
        String opened = computerSquares();
        fireOn(19);
        assertEquals(EMPTY, canvas.squareOwner[23]);
        assertEquals(PLAYER_MAN, canvas.squareOwner[19]);
        assertFalse(opened.equals(computerSquares()));
        assertTrue(canvas.statusMessages[canvas.statusCode].startsWith("Player"));
    }

    @Test
    public void aCaptureIsForcedAndAManTakesAKing() throws Exception {
        startGame();
        // The man on 21 can jump the king on 17 and land on 14. While that capture is open, firing
        // on 23 selects nothing, and square 0 is empty afterwards because the computer's man there
        // moved in its reply.
        setBoard(new int[] {21, PLAYER_MAN, 23, PLAYER_MAN, 17, COMPUTER_KING, 0, COMPUTER_MAN});
        fireOn(23);
        assertEquals(0, canvas.selectionState);
        fireOn(21);
        fireOn(14);
        assertEquals(EMPTY, canvas.squareOwner[17]);
        assertEquals(PLAYER_MAN, canvas.squareOwner[14]);
        assertEquals(EMPTY, canvas.squareOwner[0]);
    }

    @Test
    public void aMultiJumpKeepsTheTurnOnItsLandingSquareAndTakingTheLastPieceWins() throws Exception {
        startGame();
        // Jumping 25 from 29 lands on 22, where 18 can be jumped next. The turn stays with the
        // player, and only the piece on 22 may be selected, not the one on 31.
        setBoard(new int[] {29, PLAYER_MAN, 31, PLAYER_MAN, 25, COMPUTER_MAN, 18, COMPUTER_MAN});
        fireOn(29);
        fireOn(22);
        assertEquals(EMPTY, canvas.squareOwner[25]);
        assertEquals(COMPUTER_MAN, canvas.squareOwner[18]);
        assertEquals("Player Jump Again", canvas.statusMessages[canvas.statusCode]);
        fireOn(31);
        assertEquals(0, canvas.selectionState);
        fireOn(22);
        fireOn(15);
        assertEquals(EMPTY, canvas.squareOwner[18]);
        // Taking the last computer piece shows screen 8, and fire returns to the menu.
        assertEquals(8, canvas.screenState);
        press(fire);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void menOnTheFarRowAreCrowned() throws Exception {
        startGame();
        // A player man moving from 5 to 0 reaches row 0 and is crowned. The computer's man moves
        // from 27 on row 6 to 31 on row 7 and is crowned too.
        setBoard(new int[] {5, PLAYER_MAN, 27, COMPUTER_MAN});
        fireOn(5);
        fireOn(0);
        assertEquals(PLAYER_KING, canvas.squareOwner[0]);
        assertEquals(COMPUTER_KING, canvas.squareOwner[31]);
    }

    @Test
    public void theSearchLeavesTheBoardAsItFoundItAndTakesACapture() throws Exception {
        startGame();
        setBoard(new int[] {13, COMPUTER_MAN, 1, COMPUTER_MAN, 17, PLAYER_KING, 28, PLAYER_MAN, 29, PLAYER_MAN});
        int[] before = (int[]) canvas.squareOwner.clone();
        // Comparing the board before and after the call shows that every move the search tries is
        // undone. The man on 13 is expected to jump the king on 17 and land on 22.
        Move move = canvas.searchBestMove(-2);
        assertArrayEquals(before, canvas.squareOwner);
        assertEquals(13, move.from);
        assertEquals(22, move.to);
        assertEquals(17, move.jumped);
    }

    @Test
    public void aPlayerWithNoMoveLosesAndTheGameOverScreenTimesOut() throws Exception {
        startGame();
        // The player's only man moves from 22 to 17 and is then taken, which shows screen 4.
        // Within 301 frames that screen times out back to the menu.
        setBoard(new int[] {22, PLAYER_MAN, 13, COMPUTER_MAN, 14, COMPUTER_MAN});
        fireOn(22);
        fireOn(17);
        assertEquals(0, count(PLAYER_MAN));
        assertEquals(4, canvas.screenState);
        for (int i = 0; i<301; i++) {
            frame();
        }
        assertEquals(0, canvas.screenState);
    }
}
