/*
 * Runs a complete checkers game for a MIDP canvas, together with its menus, info, download and
 * registration screens. A game thread loops in run: each frame updateFrame draws the screen picked
 * by screenState into an off-screen buffer, and paint then copies that buffer. Key callbacks only
 * record the latest key in pendingKey and keyHeld, and each screen consumes that key during its
 * own frame. Moves are found by generateMoves from precomputed square tables and chosen by a
 * depth-limited minimax over a signed positional score. Registration compares three entered digits
 * against values derived from the device id and secret digits held as statics on Checkers.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that one thread drives both drawing and game logic. The computer's search
 * and its one-second pauses therefore run inside a frame and stall the loop until they finish.
 */
final class CheckersCanvas extends Canvas implements Runnable {
    
    Display display;
    
    /**
     * Canvas size as read by setupBuffer; centerX, centerY, the board geometry and the particle
     * ranges are all derived from these values.
     */
    int width, height;
    
    Font smallFont;
    Font largeFont;
    
    /**
     * Off-screen image that every screen draws into through graphics; paint only blits it, so no
     * screen ever draws directly to the display.
     */
    Image backBuffer;
    Graphics graphics;
    /**
     * Shared by randomInt, startGame and the particles; static, so every canvas instance draws
     * from one sequence.
     */
    static Random random = new Random();
    
    /**
     * Set by requestStop; the run loop checks it once per frame and ends after finishing the
     * current frame.
     */
    boolean stopped;
    
    /**
     * Created at most once; startThread starts it only if it is not already alive, so repeated
     * calls do not start a second loop.
     */
    Thread thread;
    
    int centerX;
    int centerY;
    
    Image boardImage;
    Image sourceImage;
    Image cursorImage;
    
    /**
     * Static, so the registration and exit code can reach the midlet; each new canvas overwrites
     * it.
     */
    static Checkers midlet;
    
    //Colors
    int redColor;
    /**
     * Player pieces are drawn in blue and computer pieces in red (see drawPiece); both colours are
     * assigned in the constructor, not here.
     */
    int blueColor;
    int whiteColor;
    
    // 15-digit device id, filled at startup with "35" followed by random digits
    static StringBuffer regCodeBuffer = new StringBuffer("000000000000000");
    
    /**
     * Left edge of the scrolling info text; it decreases by 2 each frame and resets to width.
     */
    int scrollX;
    /**
     * Board side length in pixels: the smaller screen dimension rounded down to a multiple of 8,
     * so the board image divides into whole cells.
     */
    int tileSize;
    /**
     * Where the board image is drawn; initGame moves it to boardLeft and boardTop, and setupBuffer
     * resets it to the origin for full-screen images.
     */
    int boardImageX;
    int boardImageY;
    /**
     * Baseline used to place the main menu label; it equals the canvas height.
     */
    int menuBottom;
    /**
     * Milliseconds slept after each frame; 20 caps the loop at about 50 frames per second.
     */
    int frameDelay;
    /**
     * Counts frames for blinking the selected level label; it is kept in 0..9 by drawLevelMenu.
     */
    int blinkCounter;
    /**
     * Chooses which screen updateFrame draws: 0 main menu, 1 level select, 2 game, 4 game over, 6
     * info, 8 congratulations, 9 registration steps, 10 download prompt, 11 registration status,
     * 12 code entry.
     */
    int screenState;
    /**
     * Counts frames on the game-over and congratulations screens; both return to the menu when it
     * reaches 300.
     */
    int timeoutCounter;
    /**
     * Main menu entry 0..4 (new game, info, registration, download, exit); it wraps in both
     * directions.
     */
    int menuIndex;
    /**
     * Level entry 1..4; it maps to search depths 4..7 when a game starts.
     */
    int levelIndex;
    
    
    String siteAddress = "www.games.example";
    String newGameLabel = "New Game";
    String selectLevelLabel = "Select Level";
    String infoLabel = "Info";
    String congratsLabel = "Congratulations";
    String gameOverLabel = "Game Over";
    String easyLabel = "Easy";
    String mediumLabel = "Medium";
    String hardLabel = "Hard";
    String veryHardLabel = "Very Hard";
    String exitLabel = "Exit";
    String infoText = "This is the classic checkers game! Use the arrow keys to move the cursor and the fire key to select the piece.";
    String downloadLabel = "Download";
    
    /**
     * The last key, written by the key callbacks and cleared by whichever screen acts on it: 1 up,
     * 2 left, 5 right, 6 down, 8 fire, -6 left soft key, -7 right soft key or '#', and 40000 plus
     * the digit for number keys on the code entry screen.
     */
    int pendingKey = 0;
    /**
     * True while a key is down or repeating; most screens act only when it is set, so a key acts
     * once per press and directional keys repeat while held.
     */
    boolean keyHeld = false;

    /**
     * Square of the piece picked by the first fire, or -1 when none is picked.
     */
    int selectedSquare = -1;
    /**
     * Board state for the 32 dark squares: 0 computer man, 1 player man, 2 computer king, 3 player
     * king, 4 empty. Parity therefore gives the side: even is computer, odd is player.
     */
    int[] squareOwner = new int[32];
    /**
     * Owner each square had when last drawn; drawPieces(true) uses it to redraw only squares that
     * changed.
     */
    int[] lastDrawnOwner = new int[32];
    /**
     * One 48-entry move array per recursion level, so nested generateMoves calls during search
     * never overwrite a parent's list.
     */
    Move[][] moveBuffers;
    /**
     * Number of levels in moveBuffers; -1 until ensureMoveBuffers first allocates, which forces
     * that first allocation.
     */
    int moveBufferSize = -1;
    /**
     * Built by initGame, indexed by piece type and square. Each row holds (landing, jumped) pairs
     * ending in -1, then plain neighbour squares ending in -1. Fourteen slots fit the worst case,
     * a king with 4 jumps (8 values plus -1) and 4 steps (4 plus -1).
     */
    int[][][] jumpTable = new int[4][32][14];
    /**
     * Material added to each positional value in initGame; a king is worth 100 more than a man.
     */
    int manValue = 200;
    int kingValue = 300;
    /**
     * Starting best value for the search and the root prune bound; it is larger than any reachable
     * board score.
     */
    int infinity = 9999;
    /**
     * Rotating single-bit mask used by minimax to choose between equally scored moves, so the
     * computer does not always play the first tied move.
     */
    int tieBreaker;
    /**
     * Squares the cursor may act on: while nothing is selected, the squares the player can move
     * from; after a selection, that piece's destinations.
     */
    int[] selectableSquares = new int[48];
    int selectableCount;
    /**
     * Landing square of a player jump that must continue, or -1; handleSelect uses it to limit the
     * next selection to that square.
     */
    int jumpAgainSquare;
    /**
     * Pixel position of the board's top-left corner; it centres an 8 by 8 grid of cellSize cells
     * on the screen.
     */
    int boardLeft;
    int boardTop;
    /**
     * Cell side in pixels, min(width, height)/8; pieceSize is 4 less, leaving a 2-pixel margin on
     * each side.
     */
    int cellSize;
    int pieceSize;
 
    /**
     * Picked at random by startGame; when set, the next game frame makes the computer move first
     * and then clears it.
     */
    boolean computerOpens;
    /**
     * Indices into statusMessages used as statusCode values.
     */
    int statusPlayerTurn = 0;
    int statusPlayerJumpAgain = 1;
    int statusPlayerJump = 2;
    int statusComputerTurn = 3;
    int statusBlank = 6;
    /**
     * Search depth chosen on the level screen; startGame copies it into searchDepth.
     */
    int difficultyDepth = 5;
    /**
     * Piece and empty codes for squareOwner; kings are these codes plus 2.
     */
    int computerPiece = 0;
    int playerPiece = 1;
    int emptySquare = 4;
    String[] statusMessages = {
        "Player Turn",
        "Player Jump Again",
        "Player Jump",
        "Computer Turn",
        "You Win",
        "You Lose"
    };
    int statusCode;
    /**
     * Plies searched by minimax; searchBestMove copies it into currentDepth before each search.
     */
    int searchDepth = 5;
    /**
     * Root depth of the running search; minimax compares it with its own depth to tell which side
     * is to move.
     */
    int currentDepth;
    /**
     * Top-left pixel of the cursor image; it always sits at the middle of a cell and is moved by
     * whole cells.
     */
    int cursorX;
    int cursorY;
    /**
     * neighbourSquares[dir][s] is the diagonal neighbour of square s in direction dir (0 up-left, 1
     * up-right, 2 down-left, 3 down-right), or -1 off the board. Example: square 5 has neighbours
     * 0, 1, 8 and 9.
     */
    int[][] neighbourSquares = {
        {
            -1, -1, -1, -1, -1, 0, 1, 2, 4, 5, 6, 7,
            -1, 8, 9, 10, 12, 13, 14, 15, -1, 16, 17, 18,
            20, 21, 22, 23, -1, 24, 25, 26
        }
        ,
        {
            -1, -1, -1, -1, 0, 1, 2, 3, 5, 6, 7, -1,
            8, 9, 10, 11, 13, 14, 15, -1, 16, 17, 18, 19,
            21, 22, 23, -1, 24, 25, 26, 27
        }
        ,
        {
            4, 5, 6, 7, -1, 8, 9, 10, 12, 13, 14, 15,
            -1, 16, 17, 18, 20, 21, 22, 23, -1, 24, 25, 26,
            28, 29, 30, 31, -1, -1, -1, -1
        }
        ,
        {
            5, 6, 7, -1, 8, 9, 10, 11, 13, 14, 15, -1,
            16, 17, 18, 19, 21, 22, 23, -1, 24, 25, 26, 27,
            29, 30, 31, -1, -1, -1, -1, -1
        }
    };
    /**
     * Rows 0 and 1 are positional values for computer and player men, rows 2 and 3 for kings,
     * indexed by square. initGame adds manValue to men and kingValue to kings and negates the
     * player rows. A computer man on square 0 then scores 3+200 = 203, and a player man on 31
     * scores -(3+200) = -203.
     */
    int[][] pieceValues = {
        {
            3, 0, 3, 0, 0, 1, 1, 1, 2, 2, 2, 1, 2, 3, 3, 3,
            4, 4, 4, 3, 4, 5, 5, 5, 6, 6, 6, 5, 6, 7, 7, 7
        }
        ,
        {
            7, 7, 7, 6, 5, 6, 6, 6, 5, 5, 5, 4, 3, 4, 4, 4,
            3, 3, 3, 2, 1, 2, 2, 2, 1, 1, 1, 0, 0, 3, 0, 3
        }
        ,
        {
            0, 0, 0, -5, 0, 1, 1, 1, 1, 2, 2, 0, 0, 2, 3, 1,
            1, 3, 2, 0, 0, 2, 2, 1, 1, 1, 1, 0, -5, 0, 0, 0
        }
        ,
        {
            0, 0, 0, -5, 0, 1, 1, 1, 1, 2, 2, 0, 0, 2, 3, 1,
            1, 3, 2, 0, 0, 2, 2, 1, 1, 1, 1, 0, -5, 0, 0, 0
        }
    };
    /**
     * Set after initGame has biased pieceValues, so later games do not add the material bonus and
     * the sign flip a second time.
     */
    boolean pieceValuesOffset;
    /**
     * landingSquares[dir][s] is the square two diagonal steps from s in direction dir, or -1 when
     * that leaves the board. Example: square 9 up-left passes 5 and lands on 0.
     */
    int[][] landingSquares = {
        {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2,
            -1, 4, 5, 6, -1, 8, 9, 10, -1, 12, 13, 14,
            -1, 16, 17, 18, -1, 20, 21, 22
        }
        ,
        {
            -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, -1,
            5, 6, 7, -1, 9, 10, 11, -1, 13, 14, 15, -1,
            17, 18, 19, -1, 21, 22, 23, -1
        }
        ,
        {
            -1, 8, 9, 10, -1, 12, 13, 14, -1, 16, 17, 18,
            -1, 20, 21, 22, -1, 24, 25, 26, -1, 28, 29, 30,
            -1, -1, -1, -1, -1, -1, -1, -1
        }
        ,
        {
            9, 10, 11, -1, 13, 14, 15, -1, 17, 18, 19, -1,
            21, 22, 23, -1, 25, 26, 27, -1, 29, 30, 31, -1,
            -1, -1, -1, -1, -1, -1, -1, -1
        }
    };
    /**
     * 0 while no piece is selected, 1 after the first fire; handleSelect toggles it on every fire.
     */
    int selectionState = 0;
    /**
     * True when the cell under the cursor is in selectableSquares; drawGame ignores fire while it
     * is false.
     */
    boolean canSelect = false;
    /**
     * Incremented on every highlight draw; its parity switches between the two highlight colours,
     * which makes highlights flash.
     */
    int highlightPhase = 0;
    /**
     * Toggles 0/1 each frame while a piece is selected; the dragged piece is drawn only on 0,
     * which makes it blink.
     */
    int cursorBlink;
    /**
     * Number of falling sprites on the main menu; loadParticles sets it to 30.
     */
    int particleCount;
    int[] particleX;
    int[] particleY;
    Image particleImageEven;
    Image particleImageOdd;
    /**
     * Download screen choice: 0 yes, 1 no.
     */
    int consentChoice = 0;
    int titleColor = 0xffffff;
    int selectedColor = 0xff0000;
    int normalColor = 0xffff00;
    int textColor = 0xffffcf;
    int warningColor = 0xffcf00;
    int lineColor = 0xffffff;
    int okColor = 0xcfffff;
    
    String cursorMarker = ">";
    String noLabel = "No";
    String yesLabel = "Yes";
    
    String connectPrompt1 = "Do you want to connect to";
    String connectPrompt2 = "games.example wap site";
    String connectPrompt3 = "to download other cool";
    String connectPrompt4 = "mobile contents?";
    
    String freeCodeLine1 = "To get a FREE RegCode";
    String freeCodeLine2 = "and to play with this";
    String freeCodeLine3 = "game please visit our";
    String freeCodeLine4 = "mobile site.";
    String step1Label = "STEP 1: Visit our site";
    String step2Label = "STEP 2: Insert RegCode";
    String regStatusLabel = "Registration Status:";
    String registeredLabel = "Registered";
    String unregisteredLabel = "Unregistered";
    String registerAgainLabel = "Please register again!";
    String insertCodeLabel = "Insert your RegCode:";
    String backLabel = "Back";
    String okLabel = "OK";
    String registrationLabel = "Registration";
    /**
     * 1 when the entered code digits match the expected digits computed by checkRegistration,
     * otherwise 0.
     */
    int registered = 0;
    /**
     * Position on the code entry screen: 0..2 are the three digits and 3 is the OK label.
     */
    int codeCursor = 0;
    /**
     * Selected step on the registration screen; it is limited to 0..Checkers.siteVisited, so step
     * 2 can be reached only after step 1 has been used.
     */
    int registrationCursor = 0;
    /**
     * Frame counter whose parity blinks the ">" marker on the menu-style screens.
     */
    int markerBlink = 0;
    /**
     * Key codes for the soft keys, found by detectSoftKeys; keyPressed turns them into pendingKey
     * -6 and -7.
     */
    int leftSoftKey;

    int rightSoftKey;

    
    /**
     * Clears the registration statics before loading preferences, so values missing from storage
     * read as zero. It then builds a random device id, creates the secret digits on first run,
     * sets registered, loads images and fonts, and chooses the starting screen.
     */
    public CheckersCanvas(Display disp, Checkers m) {
        midlet = m;
        display = disp;
        
        // Reset before loadPrefs so stored values, if any, replace these zeros; the all-zero
        // secret test below then detects a first run.
        Checkers.siteVisited = 0;
        Checkers.codeDigit1 = 0;
        Checkers.codeDigit2 = 0;
        Checkers.codeDigit3 = 0;
        Checkers.secretDigit1 = 0;
        Checkers.secretDigit2 = 0;
        Checkers.secretDigit3 = 0;
        
        // random device id starting with "35"
        regCodeBuffer.setCharAt(0,'3');
        regCodeBuffer.setCharAt(1,'5');
        // Fills positions 2..14 with random ASCII digits; randomInt(10) is 0..9 and adding 48
        // gives '0'..'9'.
        for (int i=2; i<15; i++) {
            regCodeBuffer.setCharAt( i, (char)( randomInt(10)+48) );
        }
        Checkers.deviceId = regCodeBuffer.toString();
        
        // Runs after deviceId is set and before the secret-digit check, so anything it restores
        // takes part in both that check and checkRegistration.
        m.loadPrefs();
        
        // first run: generate the secret key digits
        if ( Checkers.secretDigit1==0 && Checkers.secretDigit2==0 && Checkers.secretDigit3==0 ) {
            // Each secret digit is a device id digit plus a random 0..9, modulo 10, so it always
            // stays a single digit. Example: id digit 7 plus random 6 gives 3.
            Checkers.secretDigit1 = (Checkers.deviceId.charAt(14)-48+randomInt(10))%10;
            Checkers.secretDigit2 = (Checkers.deviceId.charAt(12)-48+randomInt(10))%10;
            Checkers.secretDigit3 = (Checkers.deviceId.charAt(13)-48+randomInt(10))%10;
        }
        // Has to follow the secret digits, because the expected code is computed from them.
        checkRegistration();
        
        // Step cursor starts at 1 once the site step has been used, so the user lands on code
        // entry.
        registrationCursor = Checkers.siteVisited;
        // A failed image load leaves the field null, and later drawing of that image then fails;
        // no fallback image is created.
        try {
            cursorImage = Image.createImage("/f");
        } catch (Exception ex) {}
        // Packed 0xRRGGBB values: 255 is pure blue, 16711680 is pure red, 16777215 is white.
        blueColor = 255;
        redColor = 16711680;
        whiteColor = 16777215;
        
        try {
            sourceImage = Image.createImage("/t");
        } catch (Exception ex) {
        }
 
        smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_LARGE);
        frameDelay = 20;
        blinkCounter = 0;
        timeoutCounter = 0;
        // After the site step has been used, the app opens on the registration screen rather than
        // the main menu.
        if (Checkers.siteVisited==0) {
            screenState = 0;
        } else {
            registrationCursor = Checkers.siteVisited;
            screenState = 9;
        }
        menuIndex = 0;
        levelIndex = 2;
       // Must run before any key press is handled, because keyPressed compares incoming codes with
       // the soft key fields.
       detectSoftKeys();
        setupBuffer();
        stopped = false;
    }
    
    /**
     * Rebuilds the back buffer at the canvas's current size and resets the layout values and
     * particles that depend on it. run calls it again after the canvas is shown, when getWidth and
     * getHeight may report the final size.
     */
    final void setupBuffer() {
        backBuffer = null;
        width = getWidth();
        height = getHeight();
        backBuffer = Image.createImage(width, height);
        graphics = backBuffer.getGraphics();
        centerX = width>>1;
        centerY = height>>1;
        boardImageX = 0;
        boardImageY = 0;
        menuBottom = height;
        scrollX = width;
        loadParticles();
    }
    
    /**
     * Loads the board image, sizes it to a whole multiple of 8, randomly picks who opens, sets up
     * a fresh board and switches to the game screen.
     */
    final void startGame() {
        
        try {
            sourceImage = Image.createImage("/b");
        } catch (Exception ex) {
        }
        
        // Example: a 176 by 208 screen gives 176, 176>>3 = 22 and 22<<3 = 176; a 130-pixel side
        // gives 16 and then 128.
        tileSize = Math.min(width, height);
        tileSize>>=3;
        tileSize<<=3;
        boardImage = scaleImage(sourceImage, tileSize, tileSize, 1);
        // nextInt()%10 is in -9..9, so its absolute value is 0..9, and the computer opens for
        // 6..9, about four times in ten.
        if (Math.abs(random.nextInt()%10)>5) {
            computerOpens = true;
        } else {
            computerOpens = false;
        }
        // Set to the blank code first; initGame then replaces it with the player-turn code before
        // any frame draws the status.
        statusCode = statusBlank;
        searchDepth = difficultyDepth;
        initGame();
        screenState = 2;
    }
    
    /**
     * Only copies the finished frame; a null buffer leaves the screen untouched instead of
     * throwing.
     */
    protected final void paint(Graphics g) {
        if (backBuffer!=null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
    }
    
    final void requestStop() {
        stopped = true;
    }
    
    /**
     * Makes this canvas current first so key events and paint calls reach it. Any exception is
     * swallowed, so a failed start shows nothing.
     */
    final void startThread() {
        try {
            display.setCurrent(this);
            if (thread==null) {
                thread = new Thread(this);
            }
            if (!thread.isAlive()) {
                thread.start();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Dispatches one frame. The left-soft-key exit is tested before the screen switch, so it works
     * on every screen.
     */
    final void updateFrame() {
        // left soft key exits
        if(keyHeld && pendingKey==-6) {
            // Preferences are saved on this exit only while unregistered.
            if(registered==0) {
                midlet.savePrefs();
            }
            midlet.exitGame();
        }
        
        if (screenState==0) {
            drawMainMenu();
        } else if (screenState==1) {
            drawLevelMenu();
        } else if (screenState==6) {
            drawInfoScreen();
        } else if (screenState==2) {
            // The computer's opening move runs inside this frame; the flag is cleared first so the
            // move happens only once.
            if (computerOpens) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(boardImage, boardImageX, boardImageY, Graphics.TOP|Graphics.LEFT);
                computerOpens = false;
                computerMove(-2);
            }
            drawGame();
        } else if (screenState==8) {
            drawCongrats();
        } else if (screenState==4) {
            drawGameOver();
        } else if (screenState==10) {
            drawDownloadScreen();
        } else if (screenState==9) {
            drawFreeCodeScreen();
        } else if (screenState==11) {
            drawRegStatus();
        } else if (screenState==12) {
            drawRegCodeEntry();
        }
    }
    
    /**
     * Draws the label over whatever the last game frame left in the buffer, then returns to the
     * menu on fire or after 300 frames (about six seconds at 20 ms each, plus drawing time).
     */
    final void drawGameOver() {
        drawOutlinedText(gameOverLabel, largeFont, 0, whiteColor, centerX, centerY-2*(largeFont.getHeight()>>1), Graphics.HCENTER|Graphics.TOP);
        
        // The post-increment means the counter keeps rising on every frame until fire is pressed
        // or the count reaches 300.
        if( (keyHeld && pendingKey==8) || (timeoutCounter++)==300 ) {
            screenState = 0;
            try {
                sourceImage = Image.createImage("/t");
            } catch (Exception ex) {
            }
            // The menu draws boardImage as its full-screen background, so it is rebuilt from the
            // title image at screen size before going back.
            boardImage = scaleImage(sourceImage, width, height, 1);
            timeoutCounter = 0;
            pendingKey = 0;
            screenState = 0;
        }
    }
    
    /**
     * Shows the final board centred with the label on top; it leaves in the same way as
     * drawGameOver and restores the title background.
     */
    final void drawCongrats() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(boardImage, (width>>1)-(boardImage.getWidth()>>1), (height>>1)-(boardImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
        drawOutlinedText(congratsLabel, largeFont, 0, redColor, centerX, 0, Graphics.HCENTER|Graphics.TOP);
        
        if( (keyHeld && pendingKey==8) || (timeoutCounter++)==300 ) {
            timeoutCounter = 0;
            pendingKey = 0;
            screenState = 0;
            try {
                sourceImage = Image.createImage("/t");
            } catch (Exception ex) {
            }
            boardImage = scaleImage(sourceImage, width, height, 1);
        }
    }
    
    /**
     * Draws the title background, falling particles and the current menu label, then handles
     * navigation. New Game leads to level select only when registered, otherwise to the
     * registration screen.
     */
    final void drawMainMenu() {
        
        graphics.drawImage(boardImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        drawParticles();
        
        if(menuIndex == 0) {
            drawOutlinedText("<< "+newGameLabel+" >>", smallFont, 0, 0x7FFFFF, centerX, menuBottom-smallFont.getHeight()-2, Graphics.HCENTER|Graphics.TOP);
        } else if(menuIndex==1) {
            drawOutlinedText("<< "+infoLabel+" >>", smallFont, 0, 0x7FFFFF, centerX, menuBottom-smallFont.getHeight()-2, Graphics.HCENTER|Graphics.TOP);
        } else if(menuIndex==2) {
            drawOutlinedText("<< "+registrationLabel+" >>", smallFont, 0, 0x7FFFFF, centerX, menuBottom-smallFont.getHeight()-2, Graphics.HCENTER|Graphics.TOP);
        } else if(menuIndex==3) {
            drawOutlinedText("<< "+downloadLabel+" >>", smallFont, 0, 0x7FFFFF, centerX, menuBottom-smallFont.getHeight()-2, Graphics.HCENTER|Graphics.TOP);
        } else if(menuIndex==4) {
            drawOutlinedText("<< "+exitLabel+" >>", smallFont, 0, 0x7FFFFF, centerX, menuBottom-smallFont.getHeight()-2, Graphics.HCENTER|Graphics.TOP);
        }
        
        if( keyHeld ) {
            if(pendingKey==2) {
                pendingKey = 0;
                // Adding 5 before the modulo keeps the index non-negative, so moving left from
                // entry 0 wraps to 4.
                menuIndex = (menuIndex-1+5)%5;
            } else if(pendingKey==5) {
                pendingKey = 0;
                menuIndex = (menuIndex+1)%5;
            } else if(pendingKey==8 && menuIndex==0) {
                pendingKey = 0;
                if(registered==0) {
                    screenState = 9;
                } else {
                    screenState = 1;
                }
            } else if(pendingKey==8 && menuIndex==1) {
                pendingKey = 0;
                screenState = 6;
            } else if(pendingKey==8 && menuIndex==2) {
                pendingKey = 0;
                screenState = 9;
            } else if(pendingKey==8 && menuIndex==3) {
                pendingKey = 0;
                screenState = 10;
            } else if(pendingKey==8 && menuIndex==4) {
                pendingKey = 0;
                if(registered==0) {
                    midlet.savePrefs();
                }
                midlet.exitGame();
            }
        }
    }
    
    
    /**
     * Lists the four levels centred vertically and blinks the chosen one. Up and down move the
     * choice, fire starts a game at depth 4..7, and the right soft key goes back to the menu.
     */
    final void drawLevelMenu() {
        int labelSpacing = 2;
        // Four rows of text plus spacing; startY is half of this above the centre, which centres
        // the list.
        int totalHeight = 4*(smallFont.getHeight()+labelSpacing);
        int startY = centerY-(totalHeight>>1);
        graphics.setColor(0x7F00);
        graphics.fillRect( 0, 0, width, height);
        drawOutlinedText(selectLevelLabel, smallFont, 0, normalColor, centerX , startY-(smallFont.getHeight())-8, Graphics.HCENTER|Graphics.TOP);
        graphics.setColor(whiteColor);
        
        if( levelIndex == 1) {
            // Only the selected row advances blinkCounter. It is drawn when the old value is 6..9,
            // four frames out of ten, and the value then reaches 10 and is wrapped to 0 below.
            if( blinkCounter++ > 5 ) {
                drawOutlinedText(easyLabel, smallFont, 0, whiteColor, centerX , startY+2, Graphics.HCENTER|Graphics.TOP);
            }
        } else {
            drawOutlinedText(easyLabel, smallFont, 0, whiteColor, centerX , startY+2, Graphics.HCENTER|Graphics.TOP);
        }
        if( levelIndex == 2) {
            if( blinkCounter++ > 5 ) {
               drawOutlinedText(mediumLabel, smallFont, 0, whiteColor, centerX , startY+(smallFont.getHeight()+labelSpacing), Graphics.HCENTER|Graphics.TOP);
            }
        } else {
            drawOutlinedText(mediumLabel, smallFont, 0, whiteColor, centerX , startY+(smallFont.getHeight()+labelSpacing), Graphics.HCENTER|Graphics.TOP);
        }
        if( levelIndex == 3) {
            if( blinkCounter++ > 5 ) {
                drawOutlinedText(hardLabel, smallFont, 0, whiteColor, centerX , startY+2*(smallFont.getHeight()+labelSpacing), Graphics.HCENTER|Graphics.TOP);
            }
        } else {
            drawOutlinedText(hardLabel, smallFont, 0, whiteColor, centerX , startY+2*(smallFont.getHeight()+labelSpacing), Graphics.HCENTER|Graphics.TOP);
        }
        if( levelIndex == 4) {
            if( blinkCounter++ > 5 ) {
                drawOutlinedText(veryHardLabel, smallFont, 0, whiteColor, centerX , startY+3*(smallFont.getHeight()+labelSpacing), Graphics.HCENTER|Graphics.TOP);
            }
        } else {
            drawOutlinedText(veryHardLabel, smallFont, 0, whiteColor, centerX , startY+3*(smallFont.getHeight()+labelSpacing), Graphics.HCENTER|Graphics.TOP);
        }
        
        blinkCounter %= 10;
        
        if( keyHeld ) {
            if(pendingKey==1 && levelIndex>1) {
                pendingKey = 0;
                levelIndex--;
            } else if(pendingKey==6 && levelIndex<4) {
                pendingKey = 0;
                levelIndex++;
            } else if(pendingKey==8 && levelIndex==1) {
                pendingKey = 0;
                difficultyDepth = 4;
                startGame();
            } else if(pendingKey==8 && levelIndex==2) {
                pendingKey = 0;
                difficultyDepth = 5;
                startGame();
            } else if(pendingKey==8 && levelIndex==3) {
                pendingKey = 0;
                difficultyDepth = 6;
                startGame();
            } else if(pendingKey==8 && levelIndex==4) {
                pendingKey = 0;
                difficultyDepth = 7;
                startGame();
            } else if(pendingKey==-7) {
                pendingKey = 0;
                screenState = 0;
                try {
                    sourceImage = Image.createImage("/t");
                } catch (Exception ex) {
                }
                boardImage = scaleImage(sourceImage, width, height, 1);
            }
        }
    }
    
    /**
     * Draws the background, a boxed address line and a marquee of infoText, and returns to the
     * menu on fire or any direction key.
     */
    final void drawInfoScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(boardImage, boardImageX, boardImageY, Graphics.TOP|Graphics.LEFT);
        
        graphics.setColor(whiteColor);
        // A white rectangle one pixel larger on each side, then a blue one inside it, gives the
        // address a one-pixel white border.
        graphics.fillRect(centerX -(smallFont.stringWidth(""+siteAddress)>>1)-2, (centerY+(largeFont.getHeight()+2)+(smallFont.getHeight()>>1)-3), smallFont.stringWidth(""+siteAddress)+3 , (smallFont.getHeight())+3);
        graphics.setColor(blueColor);
        graphics.fillRect(centerX -(smallFont.stringWidth(""+siteAddress)>>1)-1, (centerY+(largeFont.getHeight()+2)+(smallFont.getHeight()>>1)-2), smallFont.stringWidth(""+siteAddress)+1 , (smallFont.getHeight())+1);
        
        graphics.setColor(0xffff00);
        graphics.drawString(siteAddress,centerX,centerY+(largeFont.getHeight()+2)+(smallFont.getHeight()>>1),Graphics.HCENTER|Graphics.TOP);
        
        
        scrollX-=2;
        // The reset waits until the text plus two extra characters has fully left the left edge,
        // leaving a gap before it reappears at the right.
        if( scrollX < -largeFont.stringWidth("xx"+infoText)) {
            scrollX = width;
        }
        graphics.setColor(0);
        graphics.fillRect( 0, (centerY-(largeFont.getHeight()>>1))-2, width, largeFont.getHeight()+2);
        graphics.setFont(largeFont);
        graphics.setColor(whiteColor);
        graphics.drawString(infoText, scrollX, centerY-(largeFont.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
        graphics.setFont(smallFont);
        
        // Only fire needs keyHeld; direction codes also count from keyReleased, so releasing an
        // arrow key also leaves the screen.
        if( (keyHeld && pendingKey==8) || pendingKey == 2 || pendingKey == 5 || pendingKey == 1 || pendingKey == 6 ) {
            scrollX = width;
            pendingKey = 0;
            screenState = 0;
        }
    }
    
    /**
     * Draws the text eight times at the one-pixel offsets around (x, y) in shadowColor and once on
     * top in mainColor, giving a one-pixel outline. It leaves the font and colour set on graphics.
     */
    final void drawOutlinedText(String text, Font font, int shadowColor, int mainColor, int x, int y, int alignment) {
        graphics.setFont(font);
        graphics.setColor( shadowColor );
        graphics.drawString( text, x-1, y-1, alignment);
        graphics.drawString( text, x-1, y, alignment);
        graphics.drawString( text, x-1, y+1, alignment);
        graphics.drawString( text, x, y-1, alignment);
        graphics.drawString( text, x, y+1, alignment);
        graphics.drawString( text, x+1, y-1, alignment);
        graphics.drawString( text, x+1, y, alignment);
        graphics.drawString( text, x+1, y+1, alignment);
        graphics.setColor(mainColor);
        graphics.drawString( text, x, y, alignment);
    }
    
    /**
     * Shows ten white frames (about 200 ms), rebuilds the buffer at the now-current size, scales
     * the title image to full screen, then runs the frame loop until stopped.
     */
    public final void run() {
        
        for(int i=0; i<10; i++) {
            graphics.setColor(whiteColor);
            graphics.fillRect(0,0,width,height);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ex) {
            }
        }
        
        setupBuffer();
        
        boardImage = scaleImage(sourceImage, width, height, 1);
        
        
        while (!stopped) {
            Runtime rt = Runtime.getRuntime();
            // Asks for garbage collection when under 5000 bytes are free; the scaled images and
            // move arrays are the large allocations here.
            if (rt.freeMemory()<5000L) {
                rt.gc();
            }
            updateFrame();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    /**
     * Records the released key with keyHeld false. Screens that test keyHeld therefore ignore a
     * release, but the info screen acts on direction codes on release as well.
     */
    public final void keyReleased(int keyCode) {
        
        switch(getGameAction(keyCode)) {
        case Canvas.DOWN:
            pendingKey = 6;
            keyHeld = false;
            break;
        case Canvas.LEFT:
            pendingKey = 2;
            keyHeld = false;
            break;
        case Canvas.RIGHT:
            pendingKey = 5;
            keyHeld = false;
            break;
        case Canvas.UP:
            pendingKey = 1;
            keyHeld = false;
            break;
        case Canvas.FIRE:
            pendingKey = 8;
            keyHeld = false;
            break;
        }
        // Number keys are read as digits only on the code entry screen; elsewhere 4, 6, 2, 8 and 5
        // act as left, right, up, down and fire.
        if(screenState == 12 ) {
            if( keyCode == 48 ) {
                pendingKey = 40000;
                keyHeld = false;
            } else if( keyCode == 49 ) {
                pendingKey = 40001;
                keyHeld = false;
            } else if( keyCode == 50 ) {
                pendingKey = 40002;
                keyHeld = false;
            } else if( keyCode == 51 ) {
                pendingKey = 40003;
                keyHeld = false;
            } else if( keyCode == 52 ) {
                pendingKey = 40004;
                keyHeld = false;
            } else if( keyCode == 53 ) {
                pendingKey = 40005;
                keyHeld = false;
            } else if( keyCode == 54 ) {
                pendingKey = 40006;
                keyHeld = false;
            } else if( keyCode == 55 ) {
                pendingKey = 40007;
                keyHeld = false;
            } else if( keyCode == 56 ) {
                pendingKey = 40008;
                keyHeld = false;
            } else if( keyCode == 57 ) {
                pendingKey = 40009;
                keyHeld = false;
            }
        } else {
            if(keyCode == '4') {
                pendingKey = 2;
                keyHeld = false;
            } else if(keyCode == '6') {
                pendingKey = 5;
                keyHeld = false;
            }else if(keyCode == '2') {
                pendingKey = 1;
                keyHeld = false;
            }else if(keyCode == '8') {
                pendingKey = 6;
                keyHeld = false;
            }else if(keyCode == '5') {
                pendingKey = 8;
                keyHeld = false;
            }
        }

    }
    
    /**
     * Repeats keep keyHeld true for directions, so holding an arrow moves on every repeat. Fire is
     * recorded with keyHeld false, so holding fire never triggers it again.
     */
    public final void keyRepeated(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.DOWN:
            pendingKey = 6;
            keyHeld = true;
            break;
        case Canvas.LEFT:
            pendingKey = 2;
            keyHeld = true;
            break;
        case Canvas.RIGHT:
            pendingKey = 5;
            keyHeld = true;
            break;
        case Canvas.UP:
            pendingKey = 1;
            keyHeld = true;
            break;
        case Canvas.FIRE:
            pendingKey = 8;
            keyHeld = false;
            break;
        }
        if(screenState == 12) {
            if( keyCode == 48 ) {
                pendingKey = 40000;
                keyHeld = false;
            } else if( keyCode == 49 ) {
                pendingKey = 40001;
                keyHeld = false;
            } else if( keyCode == 50 ) {
                pendingKey = 40002;
                keyHeld = false;
            } else if( keyCode == 51 ) {
                pendingKey = 40003;
                keyHeld = false;
            } else if( keyCode == 52 ) {
                pendingKey = 40004;
                keyHeld = false;
            } else if( keyCode == 53 ) {
                pendingKey = 40005;
                keyHeld = false;
            } else if( keyCode == 54 ) {
                pendingKey = 40006;
                keyHeld = false;
            } else if( keyCode == 55 ) {
                pendingKey = 40007;
                keyHeld = false;
            } else if( keyCode == 56 ) {
                pendingKey = 40008;
                keyHeld = false;
            } else if( keyCode == 57 ) {
                pendingKey = 40009;
                keyHeld = false;
            }
        } else {
            if(keyCode == '4') {
                pendingKey = 2;
                keyHeld = true;
            } else if(keyCode == '6') {
                pendingKey = 5;
                keyHeld = true;
            }else if(keyCode == '2') {
                pendingKey = 1;
                keyHeld = true;
            }else if(keyCode == '8') {
                pendingKey = 6;
                keyHeld = true;
            }else if(keyCode == '5') {
                pendingKey = 8;
                keyHeld = false;
            }
        }
        
        
    }
    
    /**
     * Maps game actions first, then the keypad digits, which replace the game action when both
     * apply, and finally the soft keys, which take precedence over both.
     */
    public final void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.DOWN:
            pendingKey = 6;
            keyHeld = true;
            break;
        case Canvas.LEFT:
            pendingKey = 2;
            keyHeld = true;
            break;
        case Canvas.RIGHT:
            pendingKey = 5;
            keyHeld = true;
            break;
        case Canvas.UP:
            pendingKey = 1;
            keyHeld = true;
            break;
        case Canvas.FIRE:
            pendingKey = 8;
            keyHeld = true;
            break;
        }
        

        
        if(screenState == 12) {
            if( keyCode == 48 ) {
                pendingKey = 40000;
                keyHeld = true;
            } else if( keyCode == 49 ) {
                pendingKey = 40001;
                keyHeld = true;
            } else if( keyCode == 50 ) {
                pendingKey = 40002;
                keyHeld = true;
            } else if( keyCode == 51 ) {
                pendingKey = 40003;
                keyHeld = true;
            } else if( keyCode == 52 ) {
                pendingKey = 40004;
                keyHeld = true;
            } else if( keyCode == 53 ) {
                pendingKey = 40005;
                keyHeld = true;
            } else if( keyCode == 54 ) {
                pendingKey = 40006;
                keyHeld = true;
            } else if( keyCode == 55 ) {
                pendingKey = 40007;
                keyHeld = true;
            } else if( keyCode == 56 ) {
                pendingKey = 40008;
                keyHeld = true;
            } else if( keyCode == 57 ) {
                pendingKey = 40009;
                keyHeld = true;
            }
        } else {
            if(keyCode == '4') {
                pendingKey = 2;
                keyHeld = true;
            } else if(keyCode == '6') {
                pendingKey = 5;
                keyHeld = true;
            }else if(keyCode == '2') {
                pendingKey = 1;
                keyHeld = true;
            }else if(keyCode == '8') {
                pendingKey = 6;
                keyHeld = true;
            }else if(keyCode == '5') {
                pendingKey = 8;
                keyHeld = true;
            }
        }
        
        // '#' works as a second back key for devices whose right soft key is not detected.
        if(keyCode==rightSoftKey || keyCode=='#') {
            pendingKey = -7;
            keyHeld = true;
        }
        
        if(keyCode==leftSoftKey) {
            pendingKey = -6;
            keyHeld = true;
        }
        
    }
    
    /**
     * Returns a dstWidth by dstHeight opaque copy of source; mode 0 samples the nearest pixel and
     * any other mode averages boxes of pixels. A failure inside, such as a null source, is printed
     * and null is returned.
     */
    final Image scaleImage(Image source,
            int dstWidth, int dstHeight, int mode) {
        try {
            int cx, cy;
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            int[] rowSrc = new int[srcWidth];
            int[] rowDst = new int[dstWidth*dstHeight];
            // 13-bit fixed point step sizes
            int dx = (srcWidth<<13)/dstWidth;
            int dy = (srcHeight<<13)/dstHeight;
            if (mode==0) {
                int n=0;
                for (int y=0; y<dstHeight; y++) {
                    source.getRGB(rowSrc, 0, srcWidth, 0, (y*dy)>>13, srcWidth, 1);
                    for (int x=0; x<dstWidth; x++) {
                        rowDst[n++] = rowSrc[(x*dx)>>13];
                    }
                }
            } else {
                // box filter: average horizontally first, then vertically
                int n=0;
                int xs, xe, ys, ye;
                // Holds the horizontal pass: every source row reduced to dstWidth averaged pixels,
                // one byte per channel.
                byte[] red = new byte[srcHeight*dstWidth];
                byte[] green = new byte[red.length];
                byte[] blue = new byte[red.length];
                for (cy=0; cy<srcHeight; cy++) {
                    source.getRGB(rowSrc, 0, srcWidth, 0, cy, srcWidth, 1);
                    for (cx=0; cx<dstWidth; cx++) {
                        xs = (cx*dx)>>13;
                        // The box end is clamped to the last column. Box ends are inclusive, so
                        // neighbouring boxes share their edge pixel: with dx 11170, column 0
                        // averages source columns 0 and 1, and column 1 covers 1..2.
                        if(((cx+1)*dx)>>13 >= srcWidth) {
                            xe = srcWidth-1;
                        } else {
                            xe = ((cx+1)*dx)>>13;
                        }
                        int weight = xe-xs+1;
                        int pixel, r=0, g=0, b=0;
                        for (; xs<=xe; xs++) {
                            pixel = rowSrc[xs];
                            r += (pixel>>16)&0xFF;
                            g += (pixel>>8)&0xFF;
                            b += pixel&0xFF;
                        }
                        // Averages are 0..255 and are stored as signed bytes; the &0xFF when they
                        // are read back recovers the original value.
                        red[n] = (byte)(r/weight);
                        green[n] = (byte)(g/weight);
                        blue[n] = (byte)(b/weight);
                        n++;
                    }
                }
                // The vertical pass walks down each column: n starts at cx and steps by dstWidth,
                // and so writes the row-major output one column at a time.
                for (cx=0, n=0; cx<dstWidth; cx++, n=cx) {
                    for (cy=0; cy<dstHeight; cy++, n+=dstWidth) {
                        ys = (cy*dy)>>13;
                        if(((cy+1)*dy)>>13 >= srcHeight) {
                            ye = srcHeight-1;
                        } else {
                            ye = ((cy+1)*dy)>>13;
                        }
                        int weight = ye-ys+1;
                        int r=0, g=0, b=0;
                        for (int d=(cx+ys*dstWidth);
                        ys<=ye; ys++, d+=dstWidth) {
                            r += red[d]&0xFF;
                            g += green[d]&0xFF;
                            b += blue[d]&0xFF;
                        }
                        // Alpha is dropped and createRGBImage is told not to process it, so the
                        // result is fully opaque.
                        rowDst[n] = ((r/weight)<<16)|((g/weight)<<8)|(b/weight);
                    }
                }
            }
            return Image.createRGBImage(rowDst,
                    dstWidth, dstHeight, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Prepares a new game. It biases the value tables once, builds jumpTable from the direction
     * tables, sets up the starting position, collects the player's first selectable pieces,
     * allocates search buffers, and lays out the board and cursor.
     */
    final void initGame() {
        int i;
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        // bias piece values once: computer pieces positive, player pieces negative
        if (!pieceValuesOffset) {
            for(i=0; i<32; i++) {
                pieceValues[0][i]+=manValue;
                pieceValues[2][i]+=kingValue;
                pieceValues[1][i]+=manValue;
                pieceValues[3][i]+=kingValue;
                pieceValues[1][i]*=-1;
                pieceValues[3][i]*=-1;
            }
            pieceValuesOffset = true;
        }
        // Seeds one set bit whose position comes from the clock's low five bits; shifting by
        // (x&31)-1 gives bit 31 when those bits are 0.
        tieBreaker = 1<<((int) System.currentTimeMillis()&31)-1;
        int pieceType;
        for(i=0; i<32; i++) {
            for(pieceType=0; pieceType<4; pieceType++) {
                int count = 0;
                int direction;
                // firstDirection and lastDirection give the direction range per piece type.
                // Computer men (0) use directions 2..3, player men (1) use 0..1, and kings use
                // 0..3.
                for(direction=firstDirection(pieceType); direction<=lastDirection(pieceType); direction++) {
                    // Only directions with a landing square on the board are stored; whether a
                    // jump is actually possible is checked later against the live board.
                    if(landingSquares[direction][i]!=-1) {
                        jumpTable[pieceType][i][count++] = landingSquares[direction][i];
                        jumpTable[pieceType][i][count++] = neighbourSquares[direction][i];
                    }
                }
                jumpTable[pieceType][i][count++] = -1;
                for(direction=firstDirection(pieceType);
                direction<=lastDirection(pieceType);
                direction++) {
                    if(neighbourSquares[direction][i]!=-1) {
                        jumpTable[pieceType][i][count++] = neighbourSquares[direction][i];
                    }
                }
                jumpTable[pieceType][i][count] = -1;
            }
        }
        for(i=0; i<32; i++) {
            lastDrawnOwner[i] = emptySquare;
        }
        // Computer men fill squares 0..11 (top three rows), player men fill 20..31 (bottom three
        // rows), and the middle two rows start empty.
        for(i=0; i<12; i++) {
            squareOwner[i] = computerPiece;
        }
        for(i=12; i<20; i++) {
            squareOwner[i] = emptySquare;
        }
        for(i=20; i<32; i++) {
            squareOwner[i] = playerPiece;
        }
        // Must follow board setup so the first player turn has its selectable squares.
        collectMoves();
        ensureMoveBuffers(searchDepth);
        statusCode = statusPlayerTurn;
        cellSize = Math.min(width, height);
        cellSize>>=3;
        pieceSize = cellSize-4;
        boardLeft = centerX-(cellSize<<2);
        boardTop = centerY-(cellSize<<2);
        boardImageX = boardLeft;
        boardImageY = boardTop;
        // Places the cursor at the middle of column 3, row 5 of the grid, near the player's
        // pieces.
        cursorX = boardLeft+(cellSize<<2)-(cellSize>>1);
        cursorY = boardTop+cellSize*5+(cellSize>>1);
    }
    
    /**
     * Draws a game frame: board, key handling, pieces, cursor-square highlight, cursor and status
     * line. A fire reaches handleSelect only when canSelect was set by the previous frame's
     * highlight pass.
     */
    final void drawGame() {
        graphics.setColor(0);
        graphics.fillRect( 0, 0, width, height);
        graphics.drawImage(boardImage, boardImageX, boardImageY, Graphics.TOP|Graphics.LEFT);
        if( keyHeld ) {
            if(pendingKey==2) {
                pendingKey = 0;
                // Clamps keep the cursor inside the board: x moves only while it is more than one
                // cell from the left edge, so it stays between the middles of column 0 and column
                // 7.
                if(cursorX>boardLeft+cellSize) {
                    cursorX-=cellSize;
                }
            } else if(pendingKey==5) {
                pendingKey = 0;
                if(cursorX<boardLeft+(cellSize<<3)-cellSize) {
                    cursorX+=cellSize;
                }
            } else if(pendingKey==1) {
                pendingKey = 0;
                if(cursorY>boardTop+cellSize) {
                    cursorY-=cellSize;
                }
            } else if(pendingKey==6) {
                pendingKey = 0;
                if(cursorY<boardTop+(cellSize<<3)-cellSize) {
                    cursorY+=cellSize;
                }
            } else if(pendingKey==8) {
                pendingKey = 0;
                if(canSelect) {
                    handleSelect(cursorX, cursorY);
                }
            }else if(pendingKey==-7) {
                pendingKey = 0;
                screenState = 0;
                try {
                    sourceImage = Image.createImage("/t");
                } catch (Exception ex) {
                }
                boardImage = scaleImage(sourceImage, width, height, 1);
            }
        }
        // All pieces are redrawn every frame; the highlight pass that follows then paints over the
        // selected piece's square.
        drawPieces(false);
        highlightUnderCursor(cursorX, cursorY);
        graphics.drawImage(cursorImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
        drawStatus(statusCode);
    }
    
    /**
     * The computer's status goes at the top, all others at the bottom.
     */
    final void drawStatus(int code) {
        int row = height-(smallFont.getHeight());
        if (code==statusComputerTurn) {
            row = 0;
        }
        drawOutlinedText(statusMessages[code], smallFont, 0, whiteColor, centerX, row, Graphics.HCENTER|Graphics.TOP);
    }
    
    /**
     * While nothing is selected, this highlights the cell under the cursor when it holds a movable
     * piece. It also sets canSelect, which gates the fire key in drawGame.
     */
    final void highlightUnderCursor(int x, int y) {
        int square;
        if (selectionState==0) {
            square = pixelToSquare(x, y);
            if (isHighlighted(square)) {
                highlightSquare(square, 0, whiteColor);
                canSelect = true;
                return;
            }
            canSelect = false;
            return;
        }
        // With a piece picked, its own square is repainted as empty board so that the piece
        // appears to travel with the cursor.
        if (selectionState==1) {
            restoreSquare(selectedSquare);
            updateCursorHover(x, y);
        }
    }
    
    /**
     * Applies a move to squareOwner and returns true if a man was crowned. A player man reaching
     * row 0 (squares 0..3) or a computer man reaching row 7 (28..31) becomes a king before being
     * moved.
     */
    final boolean applyMove(Move move) {
        boolean king = false;
        // The owner is changed on the from square first, so the copy to the to square below
        // carries the king.
        if (squareOwner[move.from]==1 && move.to<4) {
            squareOwner[move.from] = 3;
            king = true;
        } else if (squareOwner[move.from]==0 && move.to>27) {
            squareOwner[move.from] = 2;
            king = true;
        }
        squareOwner[move.to] = squareOwner[move.from];
        squareOwner[move.from] = emptySquare;
        if (move.jumped!=-1) {
            squareOwner[move.jumped] = emptySquare;
        }
        return king;
    }
    
    /**
     * Converts a grid cell to a square index, or -1 for a light cell. A cell is dark when
     * column+row is odd. Example: column 0, row 1 gives 4 + 0 = 4, and column 3, row 0 gives 0 + 1
     * = 1.
     */
    final int gridToSquare(int column, int row) {
        if ((column+row&1)!=0) {
            return (row<<2)+(column-(1-(row&1))>>1);
        }
        return -1;
    }
    
    /**
     * Inverse of gridToSquare for the column: square 4 gives 0 + 1 - 1 = 0, and square 1 gives 2 +
     * 1 - 0 = 3.
     */
    final int squareToColumn(int square) {
        return ((square&3)<<1)+1-(square>>2&1);
    }
    
    /**
     * Returns -1 for pixels outside the board or on a light cell; the row is
     * (y-boardTop)/cellSize.
     */
    final int pixelToSquare(int x, int y) {
        if (x<boardLeft || x>boardLeft+8*cellSize || y<boardTop || y>boardTop+8*cellSize) {
            return -1;
        }
        return gridToSquare((x-boardLeft)/cellSize, (y-boardTop)/cellSize);
    }
    
    /**
     * Computer men move down (directions 2..3), player men up (0..1), and kings use all four
     * directions.
     */
    final int firstDirection(int pieceType) {
        if (pieceType!=0) {
            return 0;
        }
        return 2;
    }
    
    final int lastDirection(int pieceType) {
        if (pieceType!=1) {
            return 3;
        }
        return 1;
    }
    
    /**
     * Pieces of the same side share parity (0 and 2, 1 and 3), so the lowest bit of the XOR tells
     * whether the two codes belong to different sides.
     */
    final boolean differentSides(int pieceType, int otherType) {
        if (((pieceType^otherType)&1)!=0) {
            return true;
        }
        return false;
    }
    
    /**
     * Fills outMoves with the moves for side pieceType, from every square when fromSquare is -2 or
     * from that square only, and returns the count. Jumps are mandatory: the first jump found
     * restarts the list and stops simple moves from being added afterwards.
     */
    final int generateMoves(Move[] outMoves, int pieceType, int fromSquare) {
        boolean usedJump = false;
        int outIndex = 0;
        int fromStart = fromSquare!=-2 ? fromSquare : 0;
        int fromEnd   = fromSquare!=-2 ? fromStart+1 : 32;
        int from;
        for (from=fromStart; from<fromEnd; from++) {
            int pieceAtFrom;
            if ((pieceAtFrom = squareOwner[from])==emptySquare) continue;
            // A type of 0 or 1 selects a side; kings of that side pass the parity test too.
            if (differentSides(pieceType, pieceAtFrom)) continue;
            int[] jumpData = jumpTable[pieceAtFrom][from];
            int i = 0;
            int to;
            // jumps first; once any jump exists only jumps are returned
            while ((to = jumpData[i++])!=-1) {
                int over = jumpData[i++];
                int pieceOver;
                // A jump needs an empty landing square, an occupied square it passes over, and
                // that piece on the other side by both parity and isOpponent.
                if (squareOwner[to]!=emptySquare || (pieceOver = squareOwner[over])==emptySquare || !differentSides(pieceAtFrom, pieceOver) || !isOpponent(squareOwner[from], squareOwner[over])) continue;
                if (!usedJump) {
                    // Discards any simple moves already collected from earlier squares, so a list
                    // that contains a jump holds only jumps.
                    outIndex = 0;
                    usedJump = true;
                }
                outMoves[outIndex].from = from;
                outMoves[outIndex].to = to;
                outMoves[outIndex].jumped = over;
                outIndex++;
            }
            // After any jump has been found, this square's simple moves are skipped.
            if (usedJump) continue;
            // The index i has already passed the jump section's -1, so this loop reads the
            // neighbour section of the same row.
            while ((to = jumpData[i++])!=-1) {
                if (squareOwner[to]!=emptySquare) continue;
                outMoves[outIndex].from = from;
                outMoves[outIndex].to = to;
                outMoves[outIndex].jumped = -1;
                outIndex++;
            }
        }
        return outIndex;
    }
    
    /**
     * Called after the move has been applied, so the piece is already on move.to; it reports
     * whether that piece has another legal jump from there.
     */
    final boolean canJumpAgain(Move move) {
        if (move.jumped==-1) {
            return false;
        }
        int square = move.to;
        int selfType = squareOwner[square];
        int[] jumpData = jumpTable[selfType][square];
        int i = 0;
        while (true) {
            int to;
            if ((to = jumpData[i++])==-1) {
                return false;
            }
            int over = jumpData[i++];
            int pieceOver;
            if (squareOwner[to]!=emptySquare || (pieceOver = squareOwner[over])==emptySquare || !differentSides(selfType, pieceOver) || !isOpponent(squareOwner[square], squareOwner[over])) continue;
            break;
        }
        return true;
    }
    
    /**
     * True only when one code is a computer piece (0 or 2) and the other a player piece (1 or 3);
     * an empty square is never an opponent.
     */
    final boolean isOpponent(int a, int b) {
        if (a==0 && (b==1 || b==3) || a==1 && (b==0 || b==2) || a==2 && (b==1 || b==3) || a==3 && (b==0 || b==2)) {
            return true;
        }
        return false;
    }
    
    /**
     * Scores the position for the side to move and returns the best score: the computer maximises
     * and the player minimises. score is the running board total and is updated for each move
     * instead of being recomputed. The root call also writes the chosen move into outMove. A
     * moveBufferDepth below 0 ends the search with the untouched ±infinity.
     */
    final int minimax(Move outMove, int depth, int score, int fromSquare, int pruneBound, int moveBufferDepth) {
        int capturedOwner = emptySquare;
        // At the root depth equals currentDepth, so the root always maximises for the computer;
        // each lower ply alternates.
        boolean maximizing = (currentDepth-depth&1)==0;
        int bestValue = maximizing ? -infinity : infinity;
        if (outMove!=null) {
            outMove.from = -1;
            outMove.to = -1;
        }
        boolean isFirstMove = true;
        if (moveBufferDepth>=0) {
            Move[] moves = moveBuffers[moveBufferDepth];
            int pieceType = maximizing ? 0 : 1;
            int moveCount = generateMoves(moves, pieceType, fromSquare);
            for (int i=0; i<moveCount; i++) {
                boolean wasKing;
                int from = moves[i].from;
                int to = moves[i].to;
                int jumped = moves[i].jumped;
                int type = squareOwner[from];
                int toOwner = squareOwner[to];
                int moveScore = score;
                wasKing = false;
                // The moved piece's old square value is removed and its new square value added, so
                // promotion is valued automatically. Capturing a player piece subtracts a negative
                // value, which raises the score. Example: a computer man moving 9 to 13 adds
                // pieceValues[0][13] - pieceValues[0][9] = 203 - 202 = 1.
                moveScore -= pieceValues[type][from];
                if (type==1 && to<=3) {
                    squareOwner[to] = 3;
                    wasKing = true;
                } else if (type==0 && to>27) {
                    squareOwner[to] = 2;
                    wasKing = true;
                } else {
                    squareOwner[to] = type;
                }
                squareOwner[from] = emptySquare;
                moveScore += pieceValues[squareOwner[to]][to];
                if (jumped!=-1) {
                    capturedOwner = squareOwner[jumped];
                    moveScore-=pieceValues[squareOwner[jumped]][jumped];
                    squareOwner[jumped] = emptySquare;
                }
                // a multi-jump continues on the same ply
                if (jumped!=-1 && !wasKing && canJumpAgain(moves[i])) {
                    // Depth stays the same so the same side keeps moving, restricted to the
                    // landing square, and cut by the same pruneBound as this level.
                    moveScore = minimax(null, depth, moveScore, moves[i].to, pruneBound, moveBufferDepth-1);
                } else if (depth>1) {
                    // The child is handed this level's best so far as its bound, and it stops as
                    // soon as it cannot improve on that.
                    moveScore = minimax(null, depth-1, moveScore, -2, bestValue, moveBufferDepth-1);
                }
                // The first move is always taken so outMove holds a legal move even when every
                // score is equal.
                if (isFirstMove || maximizing && moveScore>bestValue || !maximizing && moveScore<bestValue) {
                    bestValue = moveScore;
                    if (outMove!=null) {
                        outMove.from = moves[i].from;
                        outMove.to = moves[i].to;
                        outMove.jumped = moves[i].jumped;
                    }
                    isFirstMove = false;
                } else if (bestValue==moveScore) {
                    // pseudo-random choice between equally scored moves
                    tieBreaker<<=1;
                    if (tieBreaker==0) {
                        tieBreaker = 1;
                    }
                    if ((tieBreaker&0x28424824)!=0 && outMove!=null) {
                        outMove.from = moves[i].from;
                        outMove.to = moves[i].to;
                        outMove.jumped = moves[i].jumped;
                    }
                }
                // The board is restored before the next move or any early exit, so the caller
                // always gets squareOwner back unchanged.
                squareOwner[from] = type;
                squareOwner[to] = toOwner;
                if (jumped!=-1) {
                    squareOwner[jumped] = capturedOwner;
                }
                // Stops trying further moves once this level has passed the parent's bound,
                // because the parent will not choose this branch.
                if (!(maximizing && bestValue>pruneBound || !maximizing && bestValue<pruneBound)) continue;
                break;
            }
            return bestValue;
        }
        return bestValue;
    }
    
    /**
     * Runs a full search for the computer from the current board and returns the chosen move; from
     * and to are -1 when the computer has no move.
     */
    final Move searchBestMove(int fromSquare) {
        Move bestMove = new Move();
        currentDepth = searchDepth;
        ensureMoveBuffers(currentDepth);
        int total = 0;
        for (int s=0; s<32; s++) {
            if (squareOwner[s]==emptySquare) continue;
            // Adds up the signed values of every piece, so the starting total reflects the real
            // position, positive when the computer is ahead.
            total += pieceValues[squareOwner[s]][s];
        }
        // Starts at the deepest buffer; each nested call, including multi-jump continuations, uses
        // the next lower one.
        minimax(bestMove, currentDepth, total, fromSquare, infinity, moveBufferSize-1);
        return bestMove;
    }
    
    /**
     * Allocates ten buffer levels per ply so multi-jump continuations have room; it only grows.
     * Example: depth 7 needs 70 levels of 48 moves, 3360 Move objects.
     */
    final void ensureMoveBuffers(int maxDepth) {
        int totalDepth = maxDepth*10;
        if (totalDepth>moveBufferSize) {
            moveBufferSize = totalDepth;
            moveBuffers = new Move[moveBufferSize][48];
            for (int d=0; d<moveBufferSize; d++) {
                for (int m=0; m<48; m++) {
                    moveBuffers[d][m] = new Move();
                }
            }
        }
    }
    
    final void drawSquareHighlight(int pixelX, int pixelY, int colorOdd, int colorEven) {
        highlightPhase++;
        if (highlightPhase%2==0) {
            graphics.setColor(colorOdd);
        } else {
            graphics.setColor(colorEven);
        }
        // Draws two nested rectangles, giving a 2-pixel frame inside the cell.
        graphics.drawRect(pixelX+1, pixelY+1, cellSize-3, cellSize-3);
        graphics.drawRect(pixelX, pixelY, cellSize-1, cellSize-1);
    }
    
    /**
     * Draws nothing for -1, so callers can pass pixelToSquare results directly.
     */
    final void highlightSquare(int square, int colorOdd, int colorEven) {
        if (square==-1) {
            return;
        }
        int pixelX = boardLeft+squareToColumn(square)*cellSize;
        int pixelY = boardTop+(square>>2)*cellSize;
        drawSquareHighlight(pixelX, pixelY, colorOdd, colorEven);
    }
    
    /**
     * With dirtyOnly false every square is drawn; with true only squares whose owner changed.
     * Empty squares are never erased here, so cleared pieces disappear at the next full frame.
     */
    final void drawPieces(boolean dirtyOnly) {
        int i = 0;
        while (i<32) {
            int own = squareOwner[i];
            if (!(dirtyOnly && own==lastDrawnOwner[i])) {
                if (own!=emptySquare) {
                    drawPiece(boardLeft+squareToColumn(i)*cellSize, boardTop+(i>>2)*cellSize, own);
                }
                lastDrawnOwner[i] = own;
            }
            ++i;
        }
    }
    
    /**
     * Copies back only this cell's interior from the board image, using a clip, and then resets
     * the clip to the whole screen for later drawing.
     */
    final void restoreSquare(int square) {
        int pixelX = boardLeft+squareToColumn(square)*cellSize;
        int pixelY = boardTop+(square>>2)*cellSize;
        graphics.setClip(pixelX+1, pixelY+1, cellSize-2, cellSize-2);
        graphics.drawImage(boardImage, boardLeft, boardTop, Graphics.TOP|Graphics.LEFT);
        graphics.setClip(0, 0, width, height);
    }
    
    /**
     * offset = (cellSize - pieceSize)>>1, because minus binds before the shift. Example:
     * cellSize 22 gives pieceSize 18 and offset 2; the king disc is 10 pixels wide at
     * crownOffset (22-9)>>1 = 6.
     */
    final void drawPiece(int startX, int startY, int pieceType) {
        int offset = cellSize-pieceSize>>1;
        if (pieceType==emptySquare) {
            return;
        }
        // Each piece is a black disc one pixel larger under the coloured disc, giving it a thin
        // dark edge.
        if (pieceType==0 || pieceType==2) {
            graphics.setColor(0);
            graphics.fillArc(startX+offset, startY+offset, pieceSize+1, pieceSize+1, 0, 360);
            graphics.setColor(redColor);
            graphics.fillArc(startX+offset, startY+offset, pieceSize, pieceSize, 0, 360);
        } else if (pieceType==1 || pieceType==3) {
            graphics.setColor(0);
            graphics.fillArc(startX+offset, startY+offset, pieceSize+1, pieceSize+1, 0, 360);
            graphics.setColor(blueColor);
            graphics.fillArc(startX+offset, startY+offset, pieceSize, pieceSize, 0, 360);
        }
        // kings get a smaller inner disc
        if (pieceType==2 || pieceType==3) {
            int crownOffset = cellSize-(pieceSize>>1)>>1;
            if (pieceType==2) {
                graphics.setColor(whiteColor);
            } else {
                graphics.setColor(0);
            }
            graphics.fillArc(startX+crownOffset, startY+crownOffset, (pieceSize>>1)+1, (pieceSize>>1)+1, 0, 360);
        }
    }
    
    /**
     * A request is accepted only if its from and to match a legal player move; otherwise the board
     * is unchanged and false is returned. True means the turn is over. False with jumpAgainSquare
     * set means the same piece must jump again.
     */
    final boolean applyPlayerMove(Move requestedMove) {
        int i = 0;
        // Uses fresh arrays rather than moveBuffers, so it can run while search buffers are in
        // use.
        Move[] moves = new Move[48];
        while (i<48) {
            moves[i] = new Move();
            ++i;
        }
        // Generating for player men (type 1) includes player kings by parity, and mandatory jumps
        // apply, so a simple move is rejected while a jump exists.
        int numMoves = generateMoves(moves, 1, -2);
        i = 0;
        while (i<numMoves) {
            if (moves[i].from==requestedMove.from && moves[i].to==requestedMove.to) {
                boolean promotedDuringMove = applyMove(moves[i]);
                drawPieces(true);
                // Crowning ends the turn even if another jump would be possible.
                if (promotedDuringMove || !canJumpAgain(moves[i])) {
                    return true;
                }
                jumpAgainSquare = moves[i].to;
                statusCode = statusPlayerJumpAgain;
                return false;
            }
            ++i;
        }
        return false;
    }
    
    
    /**
     * Blocks the calling thread; when called from the game loop the screen stays frozen for that
     * time.
     */
    final void pause(int n) {
        try {
            Thread.sleep(n);
        } catch (InterruptedException ex) {
        }
    }
    
    /**
     * Plays the computer's move and returns true, or returns false when it has no move. A single
     * legal move is played without searching. After a jump that can continue, it calls itself
     * restricted to the landing square. The back buffer is repainted and held for a second at each
     * step.
     */
    final boolean computerMove(int fromSquare) {
        int i = 0;
        Move moveToPlay;
        statusCode = statusComputerTurn;
        drawStatus(statusCode);
        Move[] moves = new Move[48];
        while (i<48) {
            moves[i] = new Move();
            ++i;
        }
        // Counts moves over all squares, including during a jump continuation; zero moves falls
        // through to the search, which returns to = -1.
        if (generateMoves(moves, 0, -2)==1) {
            moveToPlay = moves[0];
        } else {
            moveToPlay = searchBestMove(fromSquare);
        }
        if (moveToPlay.to!=-1) {
            highlightSquare(moveToPlay.from, 0, 0);
            boolean promotedDuringMove = applyMove(moveToPlay);
            // A full redraw, then a dirty redraw over the status line, so the moved pieces appear
            // above the status text.
            drawPieces(false);
            statusCode = statusComputerTurn;
            drawStatus(statusCode);
            drawPieces(true);
            repaint();
            pause(1000);
            if (!promotedDuringMove && canJumpAgain(moveToPlay)) {
                computerMove(moveToPlay.to);
            } else {
                highlightSquare(moveToPlay.to, 0, 0);
                repaint();
                pause(1000);
            }
            statusCode = statusPlayerTurn;
            drawStatus(statusCode);
            repaint();
            return true;
        }
        // No move means the computer is blocked; the caller treats false as a player win.
        statusCode = statusPlayerTurn;
        drawStatus(statusCode);
        repaint();
        return false;
    }
    
    /**
     * Rebuilds selectableSquares as the distinct squares the player can move from. Returns true
     * if any move is a jump: simple moves change the index by 3..5 and jumps by 7 or 9, so 21 to
     * 12 is a jump.
     */
    final boolean collectMoves() {
        // Like applyPlayerMove, it builds its own move arrays so it does not touch the search
        // buffers.
        int i = 0;
        boolean isJumpMove = false;
        Move[] moves = new Move[48];
        while (i<48) {
            moves[i] = new Move();
            ++i;
        }
        selectableCount = 0;
        int numMoves = generateMoves(moves, 1, -2);
        i = 0;
        while (i<numMoves) {
            int square = moves[i].from;
            if (Math.abs(moves[i].from-moves[i].to)>6) {
                isJumpMove = true;
            }
            boolean isNewSquare = true;
            int j = 0;
            // Linear duplicate check; a piece with several moves is listed once.
            while (j<selectableCount) {
                if (square == selectableSquares[j]) {
                    isNewSquare = false;
                    break;
                }
                ++j;
            }
            if (isNewSquare) {
                selectableSquares[selectableCount++] = square;
            }
            ++i;
        }
        return isJumpMove;
    }
    
    /**
     * Linear search over the first selectableCount entries; a square of -1 never matches, because
     * only real squares are stored.
     */
    final boolean isHighlighted(int square) {
        int i = 0;
        while (i<selectableCount) {
            if (selectableSquares[i]==square) {
                return true;
            }
            ++i;
        }
        return false;
    }
    
    /**
     * Highlights the hovered cell if it is a legal destination and blinks a copy of the picked
     * piece near the cursor; it does nothing while nothing is picked.
     */
    final void updateCursorHover(int x, int y) {
        if (selectedSquare!=-1) {
            int newTarget = pixelToSquare(x, y);
            if (isHighlighted(newTarget)) {
                highlightSquare(newTarget, 0, whiteColor);
                canSelect = true;
            } else {
                canSelect = false;
            }
            cursorBlink = (cursorBlink+1)%2;
            if (cursorBlink==0) {
                // Offsets the piece by a cell up and left of the cursor, corrected by half the
                // cursor image height.
                drawPiece(x-cellSize+(cursorImage.getHeight()>>1), y-cellSize+(cursorImage.getHeight()>>1), squareOwner[selectedSquare]);
            }
        }
    }
    
    /**
     * The first fire selects a highlighted piece and narrows selectableSquares to its destinations;
     * the second fire tries the move. Firing on a piece that cannot move leaves nothing selected.
     */
    final void handleSelect(int x, int y) {
        // The fire toggles the state first, so every call alternates between picking a piece and
        // trying a move.
        selectionState^=1;
        if (selectionState==1) {
            selectedSquare = pixelToSquare(x, y);
            if (isHighlighted(selectedSquare)) {
                int i = 0;
                Move[] moves = new Move[48];
                while (i<48) {
                    moves[i] = new Move();
                    ++i;
                }
                selectableCount = 0;
                int numMoves = generateMoves(moves, 1, -2);
                i = 0;
                while (i<numMoves) {
                    if (moves[i].from==selectedSquare) {
                        // Because mandatory jumps apply, a piece that can jump lists only its jump
                        // landings here.
                        selectableSquares[selectableCount++] = moves[i].to;
                    }
                    ++i;
                }
                updateCursorHover(x, y);
                return;
            }
            selectedSquare = -1;
            selectableCount = 0;
        } else if (selectionState==0) {
            statusCode = statusPlayerTurn;
            // Cleared before the attempt; applyPlayerMove sets it again only when the same piece
            // must continue.
            jumpAgainSquare = -1;
            if (selectedSquare!=-1) {
                int toSquare;
                boolean applied = false;
                if ((toSquare = pixelToSquare(x, y))!=-1 && squareOwner[toSquare]==emptySquare) {
                    Move pendingMove = new Move();
                    pendingMove.from = selectedSquare;
                    pendingMove.to = toSquare;
                    pendingMove.jumped = -1;
                    if (applyPlayerMove(pendingMove)) {
                        applied = true;
                        // The computer replies only when the player's turn ended; if it cannot
                        // move, the game goes to the congratulations screen.
                        if (!computerMove(-2)) {
                            screenState = 8;
                        }
                    }
                }
                if (!applied) {
                    updateCursorHover(x, y);
                    drawPiece(x, y, squareOwner[toSquare]);
                }
                selectedSquare = -1;
            }
            // A pending continuation limits the next pick to the landing square; otherwise the
            // player's pieces are collected again, and the status shows whether a jump is forced.
            if (jumpAgainSquare!=-1) {
                statusCode = statusPlayerJumpAgain;
                selectableSquares[0] = jumpAgainSquare;
                selectableCount = 1;
            } else if (collectMoves()) {
                statusCode = statusPlayerJump;
            }
            // No selectable square means the player cannot move, which ends the game as a loss.
            if (selectableCount<=0) {
                screenState = 4;
            }
        }
    }
    
    /**
     * Loads the two sprite images and scatters 30 particles at random positions across the screen.
     */
    final void loadParticles() {
        try {
            particleImageEven = Image.createImage("/p1");
        } catch (Exception ex) {
        }
        
        try {
            particleImageOdd = Image.createImage("/p2");
        } catch (Exception ex) {
        }

        particleCount = 30;
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        for(int index = 0; index<particleCount; index++) {
            // nextInt()%width is in -(width-1)..width-1, so the absolute value is always a valid
            // coordinate.
            particleX[index] = Math.abs(random.nextInt()%width);
            particleY[index] = Math.abs(random.nextInt()%height);
        }
    }
    
    /**
     * Moves each particle down 8..15 pixels per frame; on reaching the bottom it restarts at -20,
     * just above the top. Even and odd indices use different images.
     */
    final void drawParticles() {
        for(int index = 0;
        index<particleCount;
        index+=2) {
            particleY[index] = particleY[index] + 8 + Math.abs(random.nextInt()%8);
            if( particleY[index] >= height ) {
                particleY[index] = -20;
            }
            graphics.drawImage(particleImageEven, particleX[index], particleY[index], Graphics.TOP|Graphics.LEFT);
        }
        for(int i2=1;
        i2<particleCount;
        i2+=2) {
            particleY[i2] = particleY[i2] + 8 + Math.abs(random.nextInt()%8);
            if( particleY[i2] >= height ) {
                particleY[i2] = -20;
            }
            graphics.drawImage(particleImageOdd, particleX[i2], particleY[i2], Graphics.TOP|Graphics.LEFT);
        }
    }
    
    
    /**
     * Shows the two registration steps. Step 1 records the visit, renews the secret digits, saves
     * and opens the site, which ends the app. Step 2 checks the stored code and goes to the status
     * screen if it matches, otherwise to code entry.
     */
    final void drawFreeCodeScreen() {
        if( keyHeld ) {
            if(pendingKey==1) {
                pendingKey = 0;
                if(registrationCursor>0) {
                    registrationCursor--;
                }
            } else if(pendingKey==6) {
                pendingKey = 0;
                if(registrationCursor<Checkers.siteVisited) {
                    registrationCursor++;
                }
            }
        }
        // vertical gradient background
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 1);
        // Each row's colour runs from dark to light: red and green equal the row up to 255, and
        // blue is 200 plus a quarter of the row, capped at 255. Example: row 100 is (100, 100,
        // 225).
        for (int n2 = 0; n2<height; ++n2) {
            int red = n2;
            if (n2>255) {
                red = 255;
            }
            int blue = 200+(n2>>2);
            if (blue>255) {
                blue = 255;
            }
            graphics.setColor(red, red, blue);
            graphics.fillRect(0, n2, width, n2);
        }
        
        int lineHeight = smallFont.getHeight()+2;
        int textX = smallFont.stringWidth(cursorMarker)+4;
        drawOutlinedText(registrationLabel, smallFont, 0, titleColor, textX, 2, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(lineColor);
        graphics.drawLine(0, 20, width, 20);
        int rowY = 30;
        drawOutlinedText(freeCodeLine1, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        drawOutlinedText(freeCodeLine2, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        drawOutlinedText(freeCodeLine3, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        drawOutlinedText(freeCodeLine4, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight*2;
        int stepColor;
        if(registrationCursor==0) {
            stepColor = selectedColor;
            // The marker shows on every second frame, so it blinks at half the frame rate.
            if(++markerBlink%2==0) {
                drawOutlinedText(cursorMarker, smallFont, 0, stepColor, 1, rowY, Graphics.TOP|Graphics.LEFT);
            }
            if(keyHeld && pendingKey==8) {
                pendingKey = 0;
                Checkers.siteVisited = 1;
                // New secret digits are made and saved before their values go into the request, so
                // the stored and sent digits match.
                rerollRegCode();
                midlet.savePrefs();
                StringBuffer url = new StringBuffer("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j14&ref="+Checkers.referrer+"&rc="+Checkers.registrationCount);
                // embed the device id and the key digits into the placeholder parameters
                for( int i2=0; i2<15; i2++ ) {
                    // Overwrites the 15 characters from index 49 with the device id; the
                    // template's fixed text keeps these offsets valid.
                    url.setCharAt(49+i2, Checkers.deviceId.charAt(i2));
                }
                // Fills the eight characters from index 69 with secretDigit2 at 70, secretDigit3
                // at 73 and secretDigit1 at 75, and random digits at the other five positions.
                url.setCharAt(49+20 , (char) (randomInt(10)+48) );
                url.setCharAt(49+20+1 , (char) (Checkers.secretDigit2+48) );
                url.setCharAt(49+20+2 , (char) (randomInt(10)+48) );
                url.setCharAt(49+20+3 , (char) (randomInt(10)+48) );
                url.setCharAt(49+20+4 , (char) (Checkers.secretDigit3+48) );
                url.setCharAt(49+20+5 , (char) (randomInt(10)+48) );
                url.setCharAt(49+20+6 , (char) (Checkers.secretDigit1+48) );
                url.setCharAt(49+20+7 , (char) (randomInt(10)+48) );
                // openUrl ends the application, so nothing after this call runs in this frame.
                openUrl(url.toString());
            }
        } else {
            stepColor = normalColor;
        }
        
        drawOutlinedText(step1Label, smallFont, 0, stepColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        if(registrationCursor==1) {
            stepColor = selectedColor;
            if(++markerBlink%2==0) {
                drawOutlinedText(cursorMarker, smallFont, 0, stepColor, 1, rowY, Graphics.TOP|Graphics.LEFT);
            }
            if( keyHeld && pendingKey==8) {
                pendingKey = 0;
                checkRegistration();
                if( registered==1 ) {
                    screenState = 11;
                } else {
                    screenState = 12;
                }
            }
        } else {
            stepColor = normalColor;
        }
        drawOutlinedText(step2Label , smallFont, 0, stepColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        drawBackButton();
        if(keyHeld && pendingKey==-7) {
            pendingKey = 0;
            screenState = 0;
        }
    }
    
    /**
     * Draws "Back" in black on a white box with a black border at the bottom-right corner, where
     * the right soft key is.
     */
    final void drawBackButton() {
        int labelHeight = smallFont.getHeight()-2;
        int labelWidth = smallFont.stringWidth(backLabel);
        graphics.setColor(0 );
        graphics.fillRect( (width-labelWidth-3), (height-labelHeight-3), labelWidth+3, labelHeight+3);
        graphics.setColor(whiteColor);
        graphics.fillRect( (width-labelWidth-2), (height-labelHeight-2), labelWidth+1, labelHeight+1);
        
        graphics.setColor(0);
        graphics.drawString(backLabel, width-labelWidth-1, height-labelHeight-1, Graphics.TOP|Graphics.LEFT);
    }
    
    
    /**
     * Edits the three code digits. Left and right move between digits and OK, a number key sets
     * the current digit and advances, and up, down or fire cycle the digit. OK saves, checks and
     * shows the status screen.
     */
    final void drawRegCodeEntry() {
        if( keyHeld ) {
            if(pendingKey==2) {
                pendingKey = 0;
                if(codeCursor>0) {
                    codeCursor--;
                }
            } else if(pendingKey==5) {
                pendingKey = 0;
                if(codeCursor<3) {
                    codeCursor++;
                }
            } else if( pendingKey>=40000 && pendingKey<=40009 ) {
                switch(codeCursor) {
                case 0:
                    Checkers.codeDigit1 = pendingKey-40000;
                    codeCursor++;
                    break;
                case 1:
                    Checkers.codeDigit2 = pendingKey-40000;
                    codeCursor++;
                    break;
                case 2:
                    Checkers.codeDigit3 = pendingKey-40000;
                    codeCursor++;
                    break;
                }
                pendingKey = 0;
            }
        }
        // vertical gradient background
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 1);
        for (int n2 = 0; n2<height; ++n2) {
            int red = n2;
            if (n2>255) {
                red = 255;
            }
            int blue = 200+(n2>>2);
            if (blue>255) {
                blue = 255;
            }
            graphics.setColor(red, red, blue);
            graphics.fillRect(0, n2, width, n2);
        }
        
        int lineHeight = smallFont.getHeight()+2;
        int x = smallFont.stringWidth(cursorMarker)+4;
        int digitSpacing = smallFont.stringWidth("X")+4;
        drawOutlinedText(registrationLabel, smallFont, 0, titleColor, x, 2, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(lineColor);
        graphics.drawLine(0, 20, width, 20);
        drawOutlinedText(insertCodeLabel, smallFont, 0, textColor, x, 30, Graphics.TOP|Graphics.LEFT);
        int rowY = 30+lineHeight;
        int digitColor;
        if( codeCursor == 0 ) {
            digitColor    = selectedColor;
            if( keyHeld ) {
                if(pendingKey==8 || pendingKey==6) {
                    pendingKey = 0;
                    // Fire or down increases the digit with wrap from 9 to 0; up decreases it with
                    // wrap from 0 to 9 by adding 10 first.
                    Checkers.codeDigit1 = (Checkers.codeDigit1+1)%10;
                } else if(keyHeld && pendingKey==1) {
                    pendingKey = 0;
                    Checkers.codeDigit1 = (Checkers.codeDigit1-1+10)%10;
                }
            }
        } else {
            digitColor    = normalColor;
        }
        drawOutlinedText(""+(char)(Checkers.codeDigit1+48) , smallFont, 0, digitColor, x, rowY, Graphics.TOP|Graphics.LEFT);
        
        x+=digitSpacing;
        if( codeCursor == 1 ) {
            digitColor    = selectedColor;
            if( keyHeld ) {
                if(pendingKey==8 || pendingKey==6) {
                    pendingKey = 0;
                    Checkers.codeDigit2 = (Checkers.codeDigit2+1)%10;
                } else if(pendingKey==1) {
                    pendingKey = 0;
                    Checkers.codeDigit2 = (Checkers.codeDigit2-1+10)%10;
                }
            }
        } else {
            digitColor    = normalColor;
        }
        drawOutlinedText(""+(char)(Checkers.codeDigit2+48) , smallFont, 0, digitColor, x, rowY, Graphics.TOP|Graphics.LEFT);
        
        x+=digitSpacing;
        if( codeCursor == 2 ) {
            digitColor    = selectedColor;
            if( keyHeld ) {
                if(pendingKey==8 || pendingKey==6) {
                    pendingKey = 0;
                    Checkers.codeDigit3 = (Checkers.codeDigit3+1)%10;
                } else if(pendingKey==1) {
                    pendingKey = 0;
                    Checkers.codeDigit3 = (Checkers.codeDigit3-1+10)%10;
                }
            }
        } else {
            digitColor    = normalColor;
        }
        drawOutlinedText(""+(char)(Checkers.codeDigit3+48) , smallFont, 0, digitColor, x, rowY, Graphics.TOP|Graphics.LEFT);
        
        // Leaves a three-digit gap between the last digit and OK.
        x+=digitSpacing*4;
        if(codeCursor==3) {
            digitColor    = selectedColor;
            // Unlike the digits, OK does not require keyHeld, so a fire code left by a key release
            // also confirms.
            if( pendingKey==8) {
                pendingKey = 0;
                midlet.savePrefs();
                checkRegistration();
                screenState = 11;
                codeCursor = 0;
            }
        } else {
            digitColor    = okColor;
        }
        drawOutlinedText(okLabel , smallFont, 0, digitColor, x, rowY, Graphics.TOP|Graphics.LEFT);
        drawBackButton();
        if(keyHeld && pendingKey==-7) {
            pendingKey = 0;
            screenState = 0;
            codeCursor = 0;
        }
    }
    
    /**
     * Reports whether the code matched. Fire clears the digits, renews the secret digits, resets
     * the step state and saves, so the app starts unregistered again on the next check; the
     * registration count goes up only when registered was 1.
     */
    final void drawRegStatus() {
        // vertical gradient background
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 1);
        for (int n2 = 0; n2<height; ++n2) {
            int red = n2;
            if (n2>255) {
                red = 255;
            }
            int blue = 200+(n2>>2);
            if (blue>255) {
                blue = 255;
            }
            graphics.setColor(red, red, blue);
            graphics.fillRect(0, n2, width, n2);
        }
        
        int lineHeight = smallFont.getHeight()+2;
        int textX = smallFont.stringWidth(cursorMarker)+4;
        drawOutlinedText(registrationLabel, smallFont, 0, titleColor, textX, 2, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(lineColor);
        graphics.drawLine(0, 20, width, 20);
        drawOutlinedText(regStatusLabel, smallFont, 0, textColor, textX, 30, Graphics.TOP|Graphics.LEFT);
        int rowY = 30+lineHeight;
        if( registered==0 ) {
            drawOutlinedText(unregisteredLabel, smallFont, 0, warningColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
            drawOutlinedText(registerAgainLabel, smallFont, 0, warningColor, textX, rowY+lineHeight, Graphics.TOP|Graphics.LEFT);
        } else {
            drawOutlinedText(registeredLabel, smallFont, 0, selectedColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        }
        drawOutlinedText(backLabel, smallFont, 0, selectedColor, textX, rowY+lineHeight*2, Graphics.TOP|Graphics.LEFT);
        if( keyHeld && pendingKey==8 ) {
            Checkers.codeDigit1 = 0;
            Checkers.codeDigit2 = 0;
            Checkers.codeDigit3 = 0;
            rerollRegCode();
            pendingKey = 0;
            screenState = 0;
            Checkers.siteVisited = 0;
            registrationCursor = 0;
            if( registered == 1 ) {
                Checkers.registrationCount++ ;
            }
            midlet.savePrefs();
        }
    }
    
    
    /**
     * Asks whether to open the content site. Yes opens it, which ends the app; No or Back return
     * to the menu and reset the choice to Yes.
     */
    final void drawDownloadScreen() {
        if( keyHeld ) {
            if(pendingKey==1) {
                pendingKey = 0;
                if(consentChoice>0) {
                    consentChoice--;
                }
            } else if(pendingKey==6) {
                pendingKey = 0;
                if(consentChoice<1) {
                    consentChoice++;
                }
            }
        }
        // vertical gradient background
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 1);
        for (int n2 = 0; n2<height; ++n2) {
            int red = n2;
            if (n2>255) {
                red = 255;
            }
            int blue = 200+(n2>>2);
            if (blue>255) {
                blue = 255;
            }
            graphics.setColor(red, red, blue);
            graphics.fillRect(0, n2, width, n2);
        }
        
        int lineHeight = smallFont.getHeight()+2;
        int textX = smallFont.stringWidth(cursorMarker)+4;
        drawOutlinedText(downloadLabel, smallFont, 0, titleColor, textX, 2, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(lineColor);
        graphics.drawLine(0, 20, width, 20);
        int rowY = 30;
        drawOutlinedText(connectPrompt1, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        drawOutlinedText(connectPrompt2, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        drawOutlinedText(connectPrompt3, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        drawOutlinedText(connectPrompt4, smallFont, 0, textColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        int choiceColor;
        if(consentChoice==0) {
            choiceColor = selectedColor;
            if(++markerBlink%2==0) {
                drawOutlinedText(cursorMarker, smallFont, 0, choiceColor, 1, rowY, Graphics.TOP|Graphics.LEFT);
            }
            if(keyHeld && pendingKey==8) {
                pendingKey = 0;
                StringBuffer url = new StringBuffer("http://www.games.example/wap.php?id=j14&ref="+Checkers.referrer+"&rc="+Checkers.registrationCount);
                openUrl(url.toString());
            }
        } else {
            choiceColor = normalColor;
        }
        
        drawOutlinedText(yesLabel, smallFont, 0, choiceColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        rowY+=lineHeight;
        if(consentChoice==1) {
            choiceColor = selectedColor;
            if(++markerBlink%2==0) {
                drawOutlinedText(cursorMarker, smallFont, 0, choiceColor, 1, rowY, Graphics.TOP|Graphics.LEFT);
            }
            if( keyHeld && pendingKey==8) {
                pendingKey = 0;
                screenState = 0;
                consentChoice = 0;
            }
        } else {
            choiceColor = normalColor;
        }
        drawOutlinedText(noLabel , smallFont, 0, choiceColor, textX, rowY, Graphics.TOP|Graphics.LEFT);
        drawBackButton();
        if(keyHeld && pendingKey==-7) {
            pendingKey = 0;
            screenState = 0;
            consentChoice = 0;
        }
    }
    
    /**
     * Sets registered to 1 only when all three entered digits equal the expected ones; otherwise
     * it sets 0. Example: id digit '7' at position 11 with secretDigit1 5 expects first digit
     * (7+5)%10 = 2.
     */
    final void checkRegistration() {
        // expected code digits derive from device id positions 11, 10, 9 and the secret digits
        int x11 = (Checkers.deviceId.charAt(11)-48+Checkers.secretDigit1)%10;
        int x10 = (Checkers.deviceId.charAt(10)-48+Checkers.secretDigit2)%10;
        int x9 = (Checkers.deviceId.charAt(9)-48+Checkers.secretDigit3)%10;
        if( Checkers.codeDigit1 == x11 && Checkers.codeDigit2 == x10 && Checkers.codeDigit3 == x9 ) {
            registered = 1;
        } else {
            registered = 0;
        }
    }
    
    /**
     * Renews the three secret digits in the same way as the first-run setup in the constructor.
     * Any previously entered code stops matching once checkRegistration runs again.
     */
    final void rerollRegCode() {
        Checkers.secretDigit1 = (Checkers.deviceId.charAt(14)-48+randomInt(10))%10;
        Checkers.secretDigit2 = (Checkers.deviceId.charAt(12)-48+randomInt(10))%10;
        Checkers.secretDigit3 = (Checkers.deviceId.charAt(13)-48+randomInt(10))%10;
    }
    
    /**
     * Finds the platform's soft key codes. Known platform prefixes get -6/-7, then two vendor
     * classes are probed by name, and otherwise key names containing "SOFT" are searched. Codes
     * left at 0 become -6/-7 only through the scan's exception path.
     */
    final void detectSoftKeys() {
        String p = System.getProperty("microedition.platform");
        if(p.charAt(0)=='N' && p.charAt(1)=='o'
        || p.charAt(0)=='S' && p.charAt(1)=='o') {
            leftSoftKey   = -6;
            rightSoftKey   = -7;
        } else {
            leftSoftKey   = 0;
            rightSoftKey   = 0;
            
            try {
                // Class.forName throws when the class is absent, so the catch chain moves on to
                // the next check.
                Class.forName("com.siemens.mp.lcdui.Image");
                leftSoftKey   = -1;
                rightSoftKey   = -4;
            } catch (ClassNotFoundException ex) {
                try {
                    Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    // Picks the sign of the soft key codes by asking the device what key -21 is
                    // called.
                    if( getKeyName(-21).toUpperCase().indexOf("SOFT")>=0 ) {
                        leftSoftKey   = -21;
                        rightSoftKey   = -22;
                    } else {
                        leftSoftKey   = 21;
                        rightSoftKey   = 22;
                    }
                } catch (ClassNotFoundException ex2) {
                    // unknown vendor: probe key names for soft keys
                    try {
                        if( getKeyName(21).toUpperCase().indexOf("SOFT")>=0 ) {
                            leftSoftKey   = 21;
                            rightSoftKey   = 22;
                        }
                        if( getKeyName(-6).toUpperCase().indexOf("SOFT")>=0 ) {
                            leftSoftKey   = -6;
                            rightSoftKey   = -7;
                        }
                    } catch (Exception ex3) {}
                    int i;
                    // getKeyName throws for codes the device does not map, and that is caught per
                    // code; a soft key not found yet then defaults to -6/-7.
                    for(i=-127; i<127; i++) {
                        try {
                            if( getKeyName(i).toUpperCase().indexOf("SOFT")>=0 ) {
                                // A soft key whose name contains "1" becomes the left key and one
                                // containing "2" the right key; a later match in the scan replaces
                                // an earlier one.
                                if( getKeyName(i).indexOf("1")>=0 ) {
                                    leftSoftKey   = i;
                                }
                                if( getKeyName(i).indexOf("2")>=0 ) {
                                    rightSoftKey   = i;
                                }
                            }
                        } catch(Exception e) {
                            if (leftSoftKey==0) {
                                leftSoftKey      = -6;
                            }
                            if (rightSoftKey==0) {
                                rightSoftKey      = -7;
                            }
                        }
                    }
                }
            }
        }
    }
    
    //generate number between 0 and num-1
    final int randomInt(int num) {
        // nextInt()%num lies in -(num-1)..num-1, so the absolute value is 0..num-1; num must be
        // positive.
        return Math.abs(random.nextInt()%num);
    }
    
    /**
     * Hands the URL to the platform and exits the app. On platforms whose name starts with "No"
     * the app is destroyed before the request, and on all others after it. A
     * ConnectionNotFoundException is printed and the exit still happens.
     */
    final void openUrl(String url)
    {
        String p = System.getProperty("microedition.platform");
        if(p.charAt(0)=='N' && p.charAt(1)=='o') {
            exitApplication();
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
            exitApplication();
        }
    }
    
    /**
     * Releases the display, runs the midlet's own destroy logic without an unconditional flag,
     * then tells the platform the midlet has ended.
     */
    private final void exitApplication() {
        display.setCurrent(null);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
}
