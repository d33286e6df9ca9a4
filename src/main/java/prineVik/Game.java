/*
 * Runs one Othello game between human and computer sides. It keeps the settings, whose turn it is,
 * and one stored info-box message per move number. Computer moves come from an external engine
 * program that is run once per search depth. Every user action (move, pass, computer move, self
 * play, undo/redo, load, save) first claims the canPlay flag under the object lock. It then
 * changes the Board and the currPlayer/currColor pair, checks whether neither side can move,
 * repaints the OthelloFrame and releases canPlay. Settings are read from a text file of "name
 * value" lines at construction and written back by saveSettings.
 */
package prineVik;

import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

/**
 * One controller object owns the Board, the OthelloFrame and the engine process, and main creates
 * it. The frame gets a reference back to this object, so window events reach the game through the
 * public action methods below.
 */
public class Game {

    // GAME DEFINES
    public static final int HUMAN_PLAYER = 0;
    public static final int COMPUTER_PLAYER = 1;

    /**
     * A relative path, so the settings file is looked up in the process working directory. Both
     * loadSettings and saveSettings use it.
     */
    public static final String SETTINGS_FILE_NAME = "MiddOthello.ini";
    
    // DEFAULT VALUES
    public static final int DEF_PLAYER0 = HUMAN_PLAYER;
    public static final int DEF_PLAYER1 = COMPUTER_PLAYER;
    public static final int DEF_SEARCH_DEPTH = 8;       // for normal midgame search, in plies
    public static final int DEF_END_GAME_DEPTH = 16;    // for endgame search, in plies
    public static final boolean DEF_SHOW_STAT = true;
    public static final boolean DEF_SHOW_LAST_MOVE = true;
    public static final boolean DEF_SHOW_AVAIL_MOVES = true;
    public static final boolean DEF_MIRRORED_START = false;
    public static final boolean DEF_SAVE_SETTINGS = true;
    public static final boolean DEF_SCALE_EVAL = true;
    public static final boolean DEF_KEEP_MESSAGES = true;
    public static final boolean DEF_SHOW_SCORE_IN_EVAL = false;
    public static final boolean DEF_SAVE_LAST_GAME = true;
    public static final boolean DEF_LEFT_CLICK_TO_PASS = false;
    public static final boolean DEF_RIGHT_CLICK_TO_PASS = true;
    public static final boolean DEF_RIGHT_CLICK_FOR_FORCED_MOVE = false;

    // CONSTANTS
    public static final int START_DEPTH = 6; // Initial normal midgame search depth for iterative deepening
    /**
     * With the default depths, the first iteration searches at min(8, 6) = 6 plies midgame and
     * min(16, 14) = 14 plies endgame. Each later iteration adds 2 to both.
     */
    public static final int START_E_DEPTH = 14; // Initial endgame search depth for iterative deepening
    public static final int MAX_SEARCH_DEPTH = 14; // Maximum allowed search depth
    public static final int MAX_END_GAME_DEPTH = 32; // Maximum allowed endgame search depth
    public static final double ESTIMATED_MAX_BRANCHING_FACTOR = 10.0; // Estimated maximum branching factor
    public static final double SMART_PLAY_SPENDING_FACTOR = 2.0; // Smart play time spending factor
    public static final double SMART_PLAY_SAVING_FACTOR = 0.2; // Smart play time saving factor

    /**
     * These are the values allowed in randomnessLevel, which is passed to the engine with -r.
     * loadSettings also accepts any integer from 0 to 9, not only these.
     */
    public static final int RL_NONE = 0;
    public static final int RL_KNOWN_OPENINGS = 1;
    public static final int RL_SMALL = 2;
    public static final int RL_MEDIUM = 4;
    public static final int RL_LARGE = 8;
    /**
     * The five levels in increasing order.
     */
    public static final int[] R_LEVELS = { RL_NONE, RL_KNOWN_OPENINGS, RL_SMALL, RL_MEDIUM, RL_LARGE };

    public static final int DEF_RANDOMNESS_LEVEL = RL_KNOWN_OPENINGS;

    /**
     * Worked example from playComputerMove: with 40 empty squares the midgame cap is
     * min(searchDepth, max(4, 28)). With 14 empties it is min(searchDepth, max(4, 2)) = 4.
     */
    public static final int MIN_EMPTIES_FOR_EVALUATION = 12; // Empty squares subtracted when capping the midgame search depth

    // game graphic interface
    private Board board;
    /**
     * This window shows the board and the info box. recreateFrame disposes of it and replaces it,
     * so other code must not keep an old reference.
     */
    private OthelloFrame frame;

    // players information
    protected int[] player = new int[2];

    // search parameters
    protected int searchDepth;
    /**
     * When timeDependent is set, the constructor raises both depth caps to their MAX_ constants,
     * so the time limit bounds the search instead of the depth.
     */
    protected int endGameDepth;

    // settings
    protected boolean showAvailMoves;
    /**
     * The display flags in this group are only stored, loaded and saved here. Apart from showStat,
     * scaleEval, keepMessages and showScoreInEval, they are read by the frame through the game
     * reference.
     */
    protected boolean showLastMove;
    protected boolean showStat;
    protected boolean mirroredStart;
    protected boolean saveSettings;
    protected boolean scaleEval;
    protected boolean keepMessages;
    protected boolean showScoreInEval;
    protected boolean saveLastGame;
    protected boolean leftClickToPass;
    protected boolean rightClickToPass;
    protected boolean rightClickForForcedMove;

    // the current turn
    protected int currPlayer;
    /**
     * The code treats currColor as currPlayer + 1. loadGame derives currPlayer as whoseTurn() - 1,
     * and updateGraphics prints a warning when the two disagree. Update both together after every
     * ply.
     */
    protected int currColor;
    /**
     * Set when the computer is on move but no engine call has started yet, for example after undo,
     * load or a role swap. playComputerMove clears it once it starts.
     */
    protected boolean waitingToStart;
    /**
     * Set only by endGame and cleared by undo_sync, undoAll and newGame. redo and redoAll test it
     * so that the end-of-game message is not appended twice.
     */
    protected boolean gameEnded;

    // handles and status of engine
    private Process engine;
    /**
     * Path of the engine executable. The constructor appends "_se" when the first probe gets no
     * output line, and every later engine call uses the changed path.
     */
    protected String engineFile;
    /**
     * Holds the first line the engine prints for -vn. It stays "Unknown" if both probes fail.
     */
    protected String engineVer;

    // SEARCH PARAMETERS AND FLAGS:

    // iterative deepening: search starts at START_DEPTH / START_E_DEPTH and goes 2 plies deeper each iteration
    protected boolean iterativeDeepening;

    // time dependent search parameter
    // if true, the soft time limit is also used to bound the search
    protected boolean timeDependent;
    // soft time limit in ms
    protected int softTimeLimit;
    // hard time limit in ms
    protected int hardTimeLimit;
    // randomness level passed to the engine
    protected int randomnessLevel;
    // smart play = the time limit is multiplied by SMART_PLAY_SPENDING_FACTOR, capped by the hard time limit
    protected boolean smartPlay;

    /**
     * Busy flag for user actions. Each action tests and clears it inside synchronized(this), then
     * sets it back to true when done, outside the lock. undo and newGame poll it with 10 ms sleeps
     * to wait for a running action.
     */
    private boolean canPlay = true;
    /**
     * Loop condition of selfPlay. stopSelfPlay clears it from another thread, and the loop then
     * exits after the engine call in progress.
     */
    private boolean isSelfPlaying = false;
    /**
     * While true, playComputerMove finds a move but does not apply it. undo and newGame set it
     * before stopping the engine so that a late result cannot change the board they are about to
     * reset.
     */
    private boolean comNoMove = false;
    /**
     * Indexed by board.getM(), the current move number, so indices 0 to 119 are usable. Slot 0
     * holds the start message, set in the constructor.
     */
    private String messages[];
    /**
     * Marks which slots of messages hold text for the current game. newGame and loadGame clear
     * slots 1 to 119 and keep slot 0.
     */
    private boolean messageAvailable[];

    // constructor and initialization
    public Game() {
        // The order of setup matters. Defaults come first, then the engine probe, then
        // loadSettings overrides the defaults, then depth caps are raised if the search is timed.
        // The board and frame are built last so they see the loaded mirroredStart and display
        // flags.
        player[0] = DEF_PLAYER0;
        player[1] = DEF_PLAYER1;

        searchDepth = DEF_SEARCH_DEPTH;
        endGameDepth = DEF_END_GAME_DEPTH;

        showStat = DEF_SHOW_STAT;
        showLastMove = DEF_SHOW_LAST_MOVE;
        showAvailMoves = DEF_SHOW_AVAIL_MOVES;
        mirroredStart = DEF_MIRRORED_START;
        saveSettings = DEF_SAVE_SETTINGS;
        scaleEval = DEF_SCALE_EVAL;
        keepMessages = DEF_KEEP_MESSAGES;
        showScoreInEval = DEF_SHOW_SCORE_IN_EVAL;
        saveLastGame = DEF_SAVE_LAST_GAME;
        leftClickToPass = DEF_LEFT_CLICK_TO_PASS;
        rightClickToPass = DEF_RIGHT_CLICK_TO_PASS;
        rightClickForForcedMove = DEF_RIGHT_CLICK_FOR_FORCED_MOVE;

        currPlayer = 0;
        currColor = Board.BLACK; // black goes first
        waitingToStart = false;
        gameEnded = false;

        // iterative deepening search setting
        // set these to false to disable iterative deepening
        iterativeDeepening = true;
        // Default is a depth-bounded search with no time bound. softTimeLimit only takes effect
        // once a settings file turns this on.
        timeDependent = false;
        // soft/hard time limits in ms, 0 means no limit (the soft limit only applies when timeDependent is true)
        softTimeLimit = 2000;
        hardTimeLimit = 0;
        smartPlay = true;
        randomnessLevel = DEF_RANDOMNESS_LEVEL;

        messages = new String[120];
        messages[0] = "Start of game";
        messageAvailable = new boolean[120];
        messageAvailable[0] = true;
        // Every slot except the start message begins empty.
        for (int i = 1; i < 120; i++)
            messageAvailable[i] = false;

        // load engine
        engineFile = "engine/othello";
        engineVer = "Unknown";
        BufferedReader engineStdOut = null;
        String outputStr = null;

        try {
            // Runs the engine once with -vn, only to read its name and version from the first
            // output line, then waits for it to exit.
            engine = Runtime.getRuntime().exec(engineFile + " -vn"); // get engine name and version
            InputStream osIn = engine.getInputStream();
            InputStreamReader isReader = new InputStreamReader(osIn);
            engineStdOut = new BufferedReader(isReader);

            // readLine returns null if the program printed nothing. The split below then throws
            // NullPointerException, and that exception triggers the SE retry.
            outputStr = engineStdOut.readLine();
            // readLine already strips the line terminator, so splitting on "\n" keeps the whole
            // line.
            engineVer = outputStr.split("\n")[0];

            engine.waitFor(); // wait for engine to exit

        } catch (IOException e) {
            // An IOException from exec ends the probe here; the "_se" retry is only tried from the
            // NullPointerException branch.
            sendEngineError("Cannot execute engine/othello");
        } catch (InterruptedException e) {
            sendEngineError("Interrupted");
            if (engine != null)
                engine.destroy();
        } catch (NullPointerException e) {
            // Only a null engine, reader or output line counts as a failed first probe. Any other
            // NullPointerException is rethrown and aborts construction.
            if (engine == null || engineStdOut == null || outputStr == null) {
                // try loading the SE version
                try {
                    // The suffix stays on engineFile even when this second probe also fails.
                    engineFile += "_se";
                    engine = Runtime.getRuntime().exec(engineFile + " -vn"); // get engine name and version
                    InputStream osIn = engine.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(osIn);
                    engineStdOut = new BufferedReader(isReader);

                    engineVer = engineStdOut.readLine().split("\n")[0];
                    // The suffix marks in the displayed version that the SE build is running.
                    engineVer += " (SE)";
                    engine.waitFor(); // wait for engine to exit

                } catch (InterruptedException e2) {
                    sendEngineError("Interrupted");
                    if (engine != null)
                        engine.destroy();
                } catch (Exception e2) {
                    sendEngineError("Cannot execute engine/othello or engine/othello_se");
                }

            } else { // weird error
                throw e;
            }
        }

        // Settings are loaded after the defaults so that file values win. This also happens before
        // the board is built, so a saved mirroredStart affects the first game.
        loadSettings();

        // In a timed search, depth is capped only by the maxima and the time limit decides when
        // iterative deepening stops.
        if (timeDependent) {
            searchDepth = MAX_SEARCH_DEPTH;
            endGameDepth = MAX_END_GAME_DEPTH;
        }

        board = new Board(mirroredStart);
        frame = new OthelloFrame(Util.WINDOW_TITLE, board, this);
    }

    // start: the game loads its settings and builds its own window
    public static void main(String[] args) {
        // The constructor does all setup, including creating the window, so nothing else is needed
        // here.
        new Game();
    }

    //
    // METHODS
    //

    // is it currently possible to start a move?
    public synchronized boolean canPlay() {
        // Synchronized so callers on other threads see the latest value of the busy flag.
        return canPlay;
    }

    // player move attempt
    public boolean playMove(int m, int n) {

        // Test-and-set under the lock: of two threads calling at once, only one proceeds. The
        // other gets false without touching the board.
        synchronized (this) {
            if (!canPlay)
                return false;
            else
                canPlay = false;
        }

        // An illegal square restores the flag and returns false, so the caller can tell that
        // nothing happened.
        if (board.legalMove(m, n)) {
            board.makeMove(m, n);
            storeMessage("Human's move: " + Board.move2str(m, n));

            // Side indices are 0 and 1, so 1 - currPlayer toggles between them.
            currPlayer = 1 - currPlayer;
            currColor = board.whoseTurn();

            // after human move, now computer's move
            if (board.hasLegalMove()) {
                // Repaints the human move before the engine call, which may block for seconds.
                updateGraphics();
                // The engine is asked only when the side now on move is the computer. With two
                // human sides the turn simply passes.
                if (player[currPlayer] == COMPUTER_PLAYER)
                    playComputerMove();

                // after computer's move, check for game over
                if (!board.hasLegalMove()) {
                    // switchSide, hasLegalMove, switchSide probes the opponent and leaves the side
                    // to move unchanged. The game ends only if neither side can move. If just the
                    // side on move is blocked, its pass is left for a later action.
                    board.switchSide();
                    boolean legalMove = board.hasLegalMove();
                    board.switchSide();
                    if (!legalMove)
                        endGame(); // finish for both have no legal moves
                }

            } else { // next player has no legal moves to play
                // The side that would reply cannot move, so a pass is recorded for it right away.
                board.makePass();

                currPlayer = 1 - currPlayer;
                currColor = board.whoseTurn();
                if (!board.hasLegalMove()) {
                    // If the human also has no move after the pass, the pass is taken back
                    // irreversibly and the turn restored. The record then ends on the last real
                    // move before endGame runs.
                    board.undoMoveIrreversible();

                    currPlayer = 1 - currPlayer;
                    currColor = board.whoseTurn();
                    endGame(); // finish for both have no legal moves
                } else if (player[1 - currPlayer] == COMPUTER_PLAYER) {
                    // After the swap, player[1 - currPlayer] is the side that just passed. The
                    // message is only shown when that side is the computer.
                    frame.getInfoBox().setText("Computer passed.");
                    storeMessage("Computer passed.");
                }
            }

        } else {
            // Illegal move: release the busy flag and report failure; the board is unchanged.
            canPlay = true;
            return false;
        }

        updateGraphics();

        canPlay = true;
        return true;
    }

    // human player passes
    public boolean makePass() {

        synchronized (this) {
            if (!canPlay)
                return false;
            else
                canPlay = false;
        }

        // A pass is accepted only when the side on move has no legal move. Otherwise it prints a
        // warning, releases the flag and returns false.
        if (board.hasLegalMove()) {
            System.out.println("Warning: Trying to pass while having legal moves !");
            canPlay = true;
            return false;
        }

        // Unlike the no-move branch of playMove, this pass stays in the record even if the game
        // ends just below.
        board.makePass();
        storeMessage("Human passed.");
        currPlayer = 1 - currPlayer;
        currColor = board.whoseTurn();
        updateGraphics();

        // Both sides blocked right after the human pass means the game is over.
        if (!board.hasLegalMove()) {
            endGame(); // finish for both have no legal moves

        } else if (player[currPlayer] == COMPUTER_PLAYER) {

            // The computer replies at once when it is its turn. Its own possible pass is left for
            // the next action.
            playComputerMove();

            // after computer's move, check for game over
            if (!board.hasLegalMove()) {
                board.switchSide();
                boolean legalMove = board.hasLegalMove();
                board.switchSide();
                if (!legalMove)
                    endGame(); // finish for both have no legal moves
            }
        }

        updateGraphics();

        canPlay = true;
        return true;
    }

    /**
     * Only marks that a computer side may now be on move. The engine is started later by
     * makeComMove.
     */
    public void rolesSwapped() {
        waitingToStart = true;
    }

    // allow com player to move first after certain player switches
    public void makeComMove() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        // Same flow as the reply step of playMove. It is used when the computer must move without
        // a preceding human move, for example after a role swap or undo.
        if (board.hasLegalMove()) {
            playComputerMove();

            // after computer's move, check for game over
            if (!board.hasLegalMove()) {
                board.switchSide();
                boolean legalMove = board.hasLegalMove();
                board.switchSide();
                if (!legalMove)
                    endGame(); // finish for both have no legal moves
            }

        } else { // com player has no legal moves to play
            board.makePass();

            currPlayer = 1 - currPlayer;
            currColor = board.whoseTurn();
            if (!board.hasLegalMove()) {
                board.undoMoveIrreversible();

                currPlayer = 1 - currPlayer;
                currColor = board.whoseTurn();
                endGame(); // finish for both have no legal moves
            } else {
                frame.getInfoBox().setText("Computer passed.");
                storeMessage("Compter passed.");
            }
        }

        updateGraphics();

        canPlay = true;
    }

    // self play - com plays both sides after button press. turn off with stop computer thinking
    public void selfPlay() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }
        // The flag is set only after canPlay is claimed, so a second selfPlay call returns before
        // touching it.
        isSelfPlaying = true;
        
        // Wall-clock start for the total time appended when self play ends.
        long startTime = new java.util.Date().getTime();

        // The loop continues only while the side on move is a computer. With one human side it
        // stops when that side is on move.
        while (isSelfPlaying && player[currPlayer] == COMPUTER_PLAYER) {

            updateGraphics();

            // Each pass through the loop plays one ply or one pass and repaints first, so every
            // move becomes visible.
            if (board.hasLegalMove()) {
                // a failed engine call leaves the same side to move, so self play ends
                if (!playComputerMove())
                    isSelfPlaying = false;

                // after computer's move, check for game over
                if (!board.hasLegalMove()) {
                    board.switchSide();
                    boolean legalMove = board.hasLegalMove();
                    board.switchSide();
                    if (!legalMove) {
                        isSelfPlaying = false;
                        endGame(); // finish for both have no legal moves
                    }
                }

            } else { // current player has no legal moves to play
                // The blocked computer side passes. If the other side is also blocked, the pass is
                // removed and the game ends, as in playMove.
                board.makePass();

                currPlayer = 1 - currPlayer;
                currColor = board.whoseTurn();
                if (!board.hasLegalMove()) {
                    board.undoMoveIrreversible();

                    currPlayer = 1 - currPlayer;
                    currColor = board.whoseTurn();
                    isSelfPlaying = false;
                    endGame(); // finish for both have no legal moves

                } else {
                    frame.getInfoBox().setText("Computer passed.");
                    storeMessage("Computer passed.");
                }
            }
        }
        
        long endTime = new java.util.Date().getTime();
        // The milliseconds are cut to hundredths of a second by integer division before scaling.
        // For example, 12345 ms gives 1234, then 12.34 sec.
        double timeSec = ((double) ((endTime - startTime) / 10)) / 100;
        frame.getInfoBox().append("\nTotal time: " + timeSec + " sec. ");
        
        isSelfPlaying = false;

        // Leaves the computer ready to be restarted by the user instead of starting another
        // search.
        waitingToStart = true;
        updateGraphics();

        canPlay = true;
    }

    // force self play off without waiting
    public void stopSelfPlay() {
        // Does not kill the engine. The search in progress finishes, and selfPlay exits its loop
        // afterwards.
        isSelfPlaying = false;
        frame.updateButtons(1);
    }

    // force self play off also do stop computer, used by newGame()
    public void stopSelfPlayForced() {
        // Also destroys the running engine process, so the current playComputerMove call ends
        // through one of its error branches rather than waiting for the search.
        isSelfPlaying = false;
        frame.updateButtons(1);
        stopComputerThinking();
    }

    public boolean isSelfPlaying() {
        return isSelfPlaying;
    }

    // stops the running engine process, waits until the current action finishes, then undoes
    public void undo() {
        // Undo is ignored while self play runs. The user has to stop it first.
        if (isSelfPlaying) // not undo when self playing
            return;

        // Set before the engine is killed so that a move it still reports is not applied. It is
        // cleared only after the busy action has released canPlay.
        comNoMove = true;
        stopComputerThinking();
        // Polls every 10 ms until the interrupted action releases the flag. An
        // InterruptedException only ends the current sleep.
        while (!canPlay) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        comNoMove = false;
        // The synchronized part does the actual undo, and it claims canPlay itself.
        undo_sync();
    }

    public void undo_sync() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        // Number of plies taken back, used in the info box text.
        int moveCount = 0;

        // board.undoMove returns false when there is no ply to take back. Then no state changes
        // and moveCount stays 0.
        if (board.undoMove()) {

            currPlayer = 1 - currPlayer;
            currColor = board.whoseTurn();
            moveCount++;
            // Against the computer, a second ply is taken back so the human is on move again. For
            // example, after a human move and a computer reply, the first undo removes the reply
            // and this step removes the human move.
            if (player[currPlayer] == COMPUTER_PLAYER && player[1 - currPlayer] == HUMAN_PLAYER) {
                if (board.undoMove()) {
                    currPlayer = 1 - currPlayer;
                    currColor = board.whoseTurn();
                    moveCount++;
                }
            }
            // Any undone ply leaves a position where play can continue, so the ended flag is
            // cleared.
            gameEnded = false;
        }

        // With keepMessages, the message stored for the new move number replaces the plain undo
        // count.
        if (keepMessages && hasAvailMessage()) {
            displayStoredMessage();
        } else {
            frame.getInfoBox().setText("Undo " + moveCount + ((moveCount <= 1) ? " move. " : " moves."));
        }
        // Does not start the engine. The computer side waits to be started.
        if (player[currPlayer] == COMPUTER_PLAYER)
            waitingToStart = true;

        updateGraphics();

        canPlay = true;
    }

    public void undoAll() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        // Board.undoAll reports how many plies it took back. That count is used for the message
        // below.
        int moveCount = board.undoAll();

        if (keepMessages && hasAvailMessage()) {
            displayStoredMessage();
        } else {
            frame.getInfoBox().setText("Undo " + moveCount + ((moveCount <= 1) ? " move. " : " moves."));
        }
        updateGraphics();

        // Back at the start position, side 0 is on move, matching the constructor and newGame.
        currPlayer = 0;
        currColor = board.whoseTurn();
        gameEnded = false;
        if (player[currPlayer] == COMPUTER_PLAYER)
            waitingToStart = true;

        updateGraphics();

        canPlay = true;
    }

    public void redo() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        int moveCount = 0;

        // Mirrors undo_sync. Against the computer, two plies are redone so the human is on move
        // again.
        if (board.redoMove()) {

            currPlayer = 1 - currPlayer;
            currColor = board.whoseTurn();
            moveCount++;
            if (player[currPlayer] == COMPUTER_PLAYER && player[1 - currPlayer] == HUMAN_PLAYER) {
                if (board.redoMove()) {
                    currPlayer = 1 - currPlayer;
                    currColor = board.whoseTurn();
                    moveCount++;
                }
            }

            // Messages are only shown when at least one ply was redone.
            if (keepMessages && hasAvailMessage()) {
                displayStoredMessage();
            } else {
                frame.getInfoBox().setText("Redo " + moveCount + ((moveCount <= 1) ? " move. " : " moves."));
            }
        }

        // A redo can land on a final position, so game over is checked again here, once per game.
        if (!gameEnded && !board.hasLegalMove()) {

            // Same two-sided check as after a computer move. endGame runs only when neither side
            // has a move.
            board.switchSide();
            boolean opponentHasLegalMove = board.hasLegalMove();
            board.switchSide();

            if (!opponentHasLegalMove) {
                endGame();
            }
        }

        // If the computer is on move after redo, it waits to be started, as after undo.
        if (player[currPlayer] == COMPUTER_PLAYER)
            waitingToStart = true;

        updateGraphics();

        canPlay = true;
    }

    public void redoAll() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        // Board.redoAll reports how many plies it replayed.
        int moveCount = board.redoAll();

        if (keepMessages && hasAvailMessage()) {
            displayStoredMessage();
        } else {
            frame.getInfoBox().setText("Redo " + moveCount + ((moveCount <= 1) ? " move. " : " moves."));
        }

        // Every redone ply flips the side, so only the parity of moveCount matters. For example,
        // currPlayer 1 with 5 plies gives 6 & 1 = 0.
        currPlayer = (currPlayer + moveCount) & 1;
        currColor = board.whoseTurn();

        // A full redo may end on a final position. The gameEnded test keeps endGame from running
        // twice.
        if (!gameEnded && !board.hasLegalMove()) {

            board.switchSide();
            boolean opponentHasLegalMove = board.hasLegalMove();
            board.switchSide();

            if (!opponentHasLegalMove) {
                endGame();
            }
        }

        if (player[currPlayer] == COMPUTER_PLAYER)
            waitingToStart = true;

        updateGraphics();

        canPlay = true;
    }

    public void updateGraphics() {
        // Paints right away through getGraphics instead of queueing a repaint. The board is then
        // visible while this thread goes on to a long engine call.
        frame.paint(frame.getGraphics());

        // Consistency check only. It prints when the rule currColor == currPlayer + 1 is broken
        // and changes nothing.
        if (currColor != currPlayer + 1) {
            System.out.println("Error Warning: CurrColor and CurrPlayer mismatch in Game.java");
        }
    }

    public Board getBoard() {
        return board;
    }

    public int getCurrPlayer() {
        return currPlayer;
    }

    public int getCurrColor() {
        return currColor;
    }

    public boolean isWaitingToStart() {
        return waitingToStart;
    }

    public boolean hasEnded() {
        return gameEnded;
    }

    public void stopComputerThinking() {
        try {
            // Kills the process most recently stored in engine. The NullPointerException catch
            // covers the case where no process was ever created.
            engine.destroy();
        } catch (NullPointerException e) {
        }
    }

    public void terminate() {
        stopComputerThinking();
    }

    /**
     * The whole method holds the object lock, so no other action can claim canPlay between the
     * wait and the reset. The busy action sets canPlay back without the lock, which lets the wait
     * loop finish.
     */
    public synchronized void newGame() {
        boolean wasBusy = false;
        // A running action, such as a search or self play, is stopped and waited for before the
        // board is replaced.
        if (!canPlay) {
            comNoMove = true;
            stopSelfPlayForced();
            wasBusy = true;
            while (!canPlay) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            comNoMove = false;
        }

        // A new Board built from the current mirroredStart setting replaces the old one. Nothing
        // from the old game is kept.
        board = new Board(mirroredStart);
        currPlayer = 0;
        currColor = Board.BLACK;
        waitingToStart = false;
        gameEnded = false;
        // A computer first player waits to be started rather than moving immediately.
        if (player[0] == COMPUTER_PLAYER)
            waitingToStart = true;

        frame.initNewGame();

        // Old messages are invalidated. Slot 0 keeps the start message.
        for (int i = 1; i < 120; i++)
            messageAvailable[i] = false;

        // After an interrupted action the window is repainted here. Otherwise the repaint is left
        // to the frame.
        if (wasBusy) updateGraphics();
    }

    public void loadGame() {
        // Claims the busy flag like the other actions. Every path below ends by releasing it,
        // including cancel.
        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        boolean errorParsing = false;
        boolean errorFile = false;

        // The dialog is modal. getFile returns null when the user cancels, and loading then stops.
        FileDialog dialog = new FileDialog(frame, "Load Game", FileDialog.LOAD);
        dialog.setVisible(true);
        String fileName = dialog.getFile();

        if (fileName == null) {
            canPlay = true;
            return;
        }

        frame.getInfoBox().setText("Loading...");
        try {
            File file = new File(dialog.getDirectory() + fileName);
            char buffer[] = new char[1000];
            try (FileReader reader = new FileReader(file)) { // will throw IOException
                reader.read(buffer);
            }
            String data = new String(buffer);
            // Token layout: [0] mirrored flag (nonzero means mirrored), [1] current turn, [2] last
            // recorded turn, then one token per ply from index 3.
            String tokens[] = data.split(" ");

            try {
                if (tokens.length < 3) { // wrong format
                    errorParsing = true;
                } else {
                    boolean mirrored = (Integer.parseInt(tokens[0]) != 0);
                    int currTurn = Integer.parseInt(tokens[1]);
                    int lastTurn = Integer.parseInt(tokens[2]);

                    // The turns must satisfy 0 <= currTurn <= lastTurn <= 120. An error here skips
                    // the replay, and the parse error is reported below.
                    if (0 > currTurn || currTurn > lastTurn || lastTurn > 120)
                        errorParsing = true;
                    // Plies 1 to lastTurn sit at token indices 3 to lastTurn + 2, so at least
                    // lastTurn + 3 tokens are needed. For example, lastTurn 4 needs 7 tokens.
                    if (lastTurn + 3 > tokens.length)
                        errorParsing = true;

                    if (!errorParsing) { // no error, try making the moves
                        // The moves are replayed on a separate board, so the current game stays as
                        // it is if any token turns out invalid.
                        Board tempBoard = new Board(mirrored);

                        for (int i = 1; i <= lastTurn; i++) {

                            // A "pass" token is accepted only where the replayed position has no
                            // legal move, the same rule as makePass.
                            if (tokens[i + 2].equals("pass")) {
                                if (tempBoard.hasLegalMove()) { // error: trying to pass while have legal move
                                    errorParsing = true;
                                    break;
                                }
                                tempBoard.makePass();
                            } else {
                                char moveString[] = tokens[i + 2].toCharArray();
                                // Each move token must be exactly two characters.
                                if (moveString.length != 2) { // error: invalid move format (but lastTurn and tokens.length still match!)
                                    errorParsing = true;
                                    break;
                                }
                                // Column letter and row digit become 0-based coordinates. For
                                // example, "d3" gives m = 3 and n = 2. legalMove then rejects
                                // anything off the board or illegal.
                                int m = moveString[0] - 'a'; // move string ranges from a1 to h8
                                int n = moveString[1] - '1';

                                if (tempBoard.legalMove(m, n)) {
                                    tempBoard.makeMove(m, n);
                                } else { // error: invalid move (but format matches)
                                    errorParsing = true;
                                    break;
                                }
                            }
                        }

                        if (!errorParsing && !errorFile) {
                            // A recorded PASS is written as "pass". Passes recorded after
                            // the game is already over are dropped. currTurn is clamped so it
                            // never exceeds the shortened lastTurn.
                            while (tempBoard.gameOver() && tempBoard.getLastMove() == Board.PASS) { // undo all pass where game already finished
                                // Trailing passes in a finished game are removed one by one. For
                                // example, lastTurn 61 and currTurn 61, with a pass at 61 after
                                // the final move, become 60 and 60.
                                tempBoard.undoMoveIrreversible();
                                if (currTurn > --lastTurn)
                                    currTurn = lastTurn;
                            }
                            // all moves valid, can load !
                            tempBoard.undo(lastTurn - currTurn);
                            // tempBoard was stepped back by lastTurn - currTurn plies just above,
                            // so the loaded position is turn currTurn. For example, lastTurn 30
                            // and currTurn 24 give 6 plies back. The board is swapped in only
                            // after all checks passed.
                            board = tempBoard;
                            // The ended flag comes from the loaded position, so loading a finished
                            // game does not call endGame again.
                            gameEnded = board.gameOver();
                            // Derives the side index from the color with the same currColor ==
                            // currPlayer + 1 rule that updateGraphics checks.
                            currPlayer = board.whoseTurn() - 1;
                            currColor = board.whoseTurn();
                            if (player[currPlayer] == COMPUTER_PLAYER)
                                waitingToStart = true;
                            // The frame keeps its own board reference, so the new board must be
                            // handed to it before repainting.
                            frame.setBoard(board);
                            frame.getInfoBox().setText("Game loaded");
                            updateGraphics();
                            // update status of message storages
                            for (int i = 1; i < 120; i++)
                                messageAvailable[i] = false;
                        }
                    }
                }

            } catch (NumberFormatException e) {
                // A non-numeric header token counts as an invalid file.
                errorParsing = true;
            }

        } catch (IOException e) {
            errorFile = true;
        }

        // A read failure is reported in preference to a parse error. A successful load already
        // showed "Game loaded".
        if (errorFile) {
            frame.getInfoBox().append("\nCannot read from file " + fileName + "!");
        } else if (errorParsing) {
            frame.getInfoBox().append("\nInvalid save file!");
        }

        canPlay = true;
    }

    public void saveGame() {

        synchronized (this) {
            if (!canPlay)
                return;
            else
                canPlay = false;
        }

        boolean errorFile = false;

        // Same modal dialog flow as loadGame. Cancel releases the flag and returns.
        FileDialog dialog = new FileDialog(frame, "Save Game", FileDialog.SAVE);
        dialog.setVisible(true);
        String fileName = dialog.getFile();

        if (fileName == null) {
            canPlay = true;
            return;
        }

        try {
            File file = new File(dialog.getDirectory() + fileName);
            // The file is truncated or created. The format written below is the one loadGame
            // parses.
            FileWriter writer = new FileWriter(file); // will throw IOException

            // format:
            // mirrored? currTurn lastTurn move1 move2 move3... (moves as a1 to h8, or "pass")
            writer.write((board.isMirrored() ? "1 " : "0 "));
            // getM() is written as the current turn and getTop() as the last recorded turn. Plies
            // after the current position are saved too, so loadGame can restore them behind the
            // current one.
            writer.write(board.getM() + " " + board.getTop() + " ");
            for (int i = 1; i <= board.getTop(); i++) {
                // Each recorded ply is either Board.PASS or a square index.
                int moveValue = board.getRecordedMove(i);
                if (moveValue == Board.PASS) {
                    writer.write("pass ");
                } else {
                    char moveString[] = new char[2];
                    // The square index holds the column in its low 3 bits and the row above them.
                    // For example, 19 gives 19 & 7 = 3, so 'd', and 19 >> 3 = 2, so '3': "d3".
                    // This is the inverse of the mapping in loadGame.
                    moveString[0] = (char) ((moveValue & 7) + 'a'); // x coordinate, ranges from a(97) to h(104)
                    moveString[1] = (char) ((moveValue >> 3) + '1'); // y coordinate, ranges from 1 to 8
                    writer.write(moveString);
                    writer.write(" ");
                }
            }
            writer.flush();
            writer.close();

        } catch (IOException e) {
            System.out.println("Warning: Error writing to file " + fileName + ". Message: " + e.getMessage());
            frame.getInfoBox().setText("Can't write to file " + fileName + "!");
            errorFile = true;
        }

        if (!errorFile) {
            frame.getInfoBox().append("\nGame saved");
        }

        canPlay = true;
    }

    public void saveSettings() {
        try {
            // Creates the file if it is missing, then writes only if it is writable. Failures are
            // printed to the console and never shown in the window.
            File file = new File(SETTINGS_FILE_NAME);
            if (!file.exists())
                file.createNewFile();

            if (file.canWrite()) {
                FileWriter writer = new FileWriter(file);

                // One "name value" pair per line with CRLF endings, and booleans written as
                // true/false. The blank line splits into a single empty token, which loadSettings
                // skips for having fewer than two tokens.
                writer.write("searchDepth " + searchDepth + "\r\n"
                        + "endGameDepth " + endGameDepth + "\r\n"
                        + "timeDependent " + timeDependent + "\r\n"
                        + "softTimeLimit " + softTimeLimit + "\r\n"
                        + "hardTimeLimit " + hardTimeLimit + "\r\n"
                        + "smartPlay " + smartPlay + "\r\n"
                        + "randomnessLevel " + randomnessLevel + "\r\n"
                        + "\r\n"
                        + "showAvailMoves " + showAvailMoves + "\r\n"
                        + "showLastMove " + showLastMove + "\r\n"
                        + "showStat " + showStat + "\r\n"
                        + "mirroredStart " + mirroredStart + "\r\n"
                        + "saveSettings " + saveSettings + "\r\n"
                        + "scaleEval " + scaleEval + "\r\n"
                        + "keepMessages " + keepMessages + "\r\n"
                        + "showScoreInEval " + showScoreInEval + "\r\n"
                        + "saveLastGame " + saveLastGame + "\r\n"
                        + "leftClickToPass " + leftClickToPass + "\r\n"
                        + "rightClickToPass " + rightClickToPass + "\r\n"
                        + "rightClickForForcedMove " + rightClickForForcedMove + "\r\n"
                );
                writer.flush();
                writer.close();
                // The confirmation is added to the existing info box text.
                frame.getInfoBox().append("\nSettings saved");

            } else {
                System.out.println("Warning: Cannot write to " + SETTINGS_FILE_NAME);
            }

        } catch (IOException e) {
            System.out.println("Warning: Cannot write to " + SETTINGS_FILE_NAME + ". Message: " + e.getMessage());
        }

    }

    public void loadSettings() {
        try {
            File file = new File(SETTINGS_FILE_NAME);
            
            // A missing or unreadable file leaves every setting at its current value without any
            // message.
            if (file.exists() && file.canRead()) {
                // The buffer is sized from the file length in bytes. That equals the character
                // count for the plain ASCII text saveSettings writes.
                char data[] = new char[(int) file.length()];
                try (FileReader reader = new FileReader(file)) {
                    reader.read(data);
                }
                String strData = new String(data);
                // Lines are split on CRLF only, as saveSettings writes them. With other line
                // endings the whole file stays one entry, and at most the first name is applied.
                String settings[] = strData.split("\r\n");

                for (int i = 0; i < settings.length; i++) {
                    try {
                        String tokens[] = settings[i].split(" ");
                        // Extra tokens after the value are ignored. Names not listed below are
                        // skipped silently.
                        if (tokens.length >= 2) {

                            String var = tokens[0];
                            String val = tokens[1];

                            if (var.equals("searchDepth")) {
                                int n = Integer.parseInt(val);
                                // Non-positive depths are ignored, so the previous value stays.
                                if (n > 0) searchDepth = n;

                            } else if (var.equals("endGameDepth")) {
                                int n = Integer.parseInt(val);
                                if (n > 0) endGameDepth = n;
                            } else if (var.equals("timeDependent")) {
                                // Boolean.valueOf gives true only for "true" in any letter case.
                                // Any other text sets the flag to false.
                                timeDependent = Boolean.valueOf(val);
                            } else if (var.equals("softTimeLimit")) {
                                int n = Integer.parseInt(val);
                                // Zero is accepted and means no limit. playComputerMove skips a
                                // zero soft or hard limit.
                                if (n >= 0) softTimeLimit = n;
                            } else if (var.equals("hardTimeLimit")) {
                                int n = Integer.parseInt(val);
                                if (n >= 0) hardTimeLimit = n;
                            } else if (var.equals("smartPlay")) {
                                smartPlay = Boolean.valueOf(val);
                            } else if (var.equals("randomnessLevel")) {
                                int n = Integer.parseInt(val);
                                // Any level from 0 to 9 is accepted and passed to the engine
                                // unchanged.
                                if (n >= 0 && n <= 9) randomnessLevel = n;
                            } else if (var.equals("showAvailMoves")) {
                                showAvailMoves = Boolean.valueOf(val);
                            } else if (var.equals("showLastMove")) {
                                showLastMove = Boolean.valueOf(val);
                            } else if (var.equals("showStat")) {
                                showStat = Boolean.valueOf(val);
                            } else if (var.equals("mirroredStart")) {
                                mirroredStart = Boolean.valueOf(val);
                            } else if (var.equals("saveSettings")) {
                                saveSettings = Boolean.valueOf(val);
                            } else if (var.equals("scaleEval")) {
                                scaleEval = Boolean.valueOf(val);
                            } else if (var.equals("keepMessages")) {
                                keepMessages = Boolean.valueOf(val);
                            } else if (var.equals("showScoreInEval")) {
                                showScoreInEval = Boolean.valueOf(val);
                            } else if (var.equals("saveLastGame")) {
                                saveLastGame = Boolean.valueOf(val);
                            } else if (var.equals("leftClickToPass")) {
                                leftClickToPass = Boolean.valueOf(val);
                            } else if (var.equals("rightClickToPass")) {
                                rightClickToPass = Boolean.valueOf(val);
                            } else if (var.equals("rightClickForForcedMove")) {
                                rightClickForForcedMove = Boolean.valueOf(val);
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    public void recreateFrame() {
        // The new frame is built on the same board and game. Settings read by the frame at
        // construction take effect here.
        frame.dispose();
        frame = new OthelloFrame(Util.WINDOW_TITLE, board, this);
    }

    // private methods

    // query engine for move, and update the board with engine's move.
    private boolean playComputerMove() {

        // Runs the engine once per search depth, with iterative deepening, and applies the last
        // move it reported. It returns false when an engine call fails or when no valid move or
        // completed search came back. When comNoMove is set it returns true without moving.
        boolean status = true;

        waitingToStart = false;
        // Updates the buttons before the search starts.
        frame.updateButtons(1);
        // The previous cursor is saved so it can be restored after the search, since every loop
        // exit reaches the restore at the end.
        Cursor saveCur = frame.getCursor();
        frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // The game so far as a string, passed to every engine call with -gm.
        String compressedTranscript = board.getStringEncoding();

        TextArea infoBox = frame.getInfoBox();
        infoBox.setText("Computer is thinking...");

        // Without iterative deepening, the first and only iteration uses the full configured
        // depths.
        int cmdSearchDepth = searchDepth;
        int cmdEndGameDepth = endGameDepth;
        int actualSearchDepth = 0;

        // A timed search always deepens iteratively, so the flag is turned on here as well. Both
        // depths start at the smaller of the setting and the START_ constant.
        if (timeDependent || iterativeDeepening) {
            cmdSearchDepth = Math.min(searchDepth, START_DEPTH);
            cmdEndGameDepth = Math.min(endGameDepth, START_E_DEPTH);
            iterativeDeepening = true;
        }

        // Time limit in miliseconds
        int timeLimit = 10000000;
        // The limit is in ms, and 10,000,000 means no limit. A nonzero hard limit replaces it. A
        // nonzero soft limit replaces that when the search is timed and the soft limit is smaller
        // or no hard limit is set.
        if (hardTimeLimit != 0) {
            timeLimit = hardTimeLimit;
        }
        if (timeDependent && softTimeLimit != 0 && (softTimeLimit < hardTimeLimit || hardTimeLimit == 0)) {
            timeLimit = softTimeLimit;
        }
        // Smart play doubles the budget, with the hard limit as a ceiling. For example, soft 2000
        // with no hard limit gives 4000 ms. Untimed, it gives 20,000,000, so no -tm is passed.
        if (smartPlay) {
            // The compound assignment multiplies as a double and narrows back to int.
            timeLimit *= SMART_PLAY_SPENDING_FACTOR;
            if (hardTimeLimit != 0 && hardTimeLimit < timeLimit) {
                timeLimit = hardTimeLimit;
            }
        }

        long startTime = new java.util.Date().getTime();
        // A value outside 0 to 63 stays here when no iteration returns a move, so the legality
        // check after the loop rejects it.
        int moveRes = 99; // initialize move recommendation
        String moveStr = "";
        int nodeCount = 0;
        double evaluation = 0;
        String engineCmd = "";

        // lowest Max Depth honored is for boards with MIN_EMPTIES_FOR_EVALUATION-2 empty squares
        int maxD = Math.min(searchDepth, Math.max(4, board.getEmptyCount() - MIN_EMPTIES_FOR_EVALUATION));
        
        // Ensures at least one engine call even when the starting depths already exceed their
        // caps.
        boolean firstRun = true;
        // maxD caps the midgame depth. For example, searchDepth 8 with 40 empties gives min(8,
        // max(4, 28)) = 8, and with 14 empties gives min(8, max(4, 2)) = 4.
        int currD = cmdSearchDepth;
        int currE = cmdEndGameDepth;

        // start iterative deepening
        while (firstRun || currD <= maxD || currE <= endGameDepth) {

            // 64 minus total discs is the number of empty squares. An endgame depth within 2 of it
            // is a win/draw/loss search, and one at or above it is a full solve. For example, with
            // 20 empties, currE 18 is WDL and currE 20 solves.
            if (currD <= maxD || currE >= 64 - board.getTotalDiscCount() - 2) { // also search at normal depth if either not reach defined depth yet or reach wdl or beyond already

                firstRun = false;
                // currD was raised by 2 after the last search, so stepping back repeats the
                // deepest midgame depth allowed while the endgame depth keeps growing.
                if (currD > maxD) { // if this happens, it necesarily means currE >= 64 - board.getTotalDiscCount() - 2
                    currD -= 2;
                }
                // The endgame depth never goes past the configured cap.
                if (currE > endGameDepth) {
                    currE = endGameDepth;
                }

                // Check if there is time left
                int currTime = (int) (new java.util.Date().getTime() - startTime);
                // Remaining budget for this iteration. Only this remainder is passed as -tm, so
                // the whole loop stays within timeLimit.
                int timeLimitCurr = timeLimit - currTime;
                // In a timed smart-play search, no new iteration starts after 10% of the budget is
                // used. For example, with 4000 ms no further depth starts after 400 ms.
                if (timeLimitCurr > 0
                        && !(smartPlay && timeDependent && currTime > timeLimit * 0.1)) { // After certain wasted time, cut further search
                    // A fresh engine process is built for each depth from the executable path,
                    // depths, randomness, optional time limit and the transcript.
                    engineCmd = engineFile; // engine cmd line
                    engineCmd += " -D " + currD; // set depth in plies
                    engineCmd += " -E " + currE; // set endgame depth in plies
                    engineCmd += " -t -st";
                    engineCmd += " -r " + randomnessLevel; // randomness level
                    // The no-limit value is never sent, so an untimed search has no -tm flag.
                    if (timeLimitCurr < 10000000) {
                        engineCmd += " -tm " + timeLimitCurr; // set time limit
                    }
                    
                    engineCmd += " -gm " + compressedTranscript; // pass transcript to engine

                    int cmdStatus = 0; // engine command return status

                    // Engine eval info
                    int engineEval = 999; // evaluation from engine and search result
                    double actualEval = 999; // actual eval (for display), in disc difference
                    int gameStage = 999;
                    int numKNodes = 0; // no nodes yet
                    double currTimeDouble = 0.0;

                    // try to recieve move command from engine
                    try {

                        // running status message
                        if (showStat) {
                            // The label depends on how the endgame depth compares with the empty
                            // count: a plain depth, a win/draw/loss search, or a full solve.
                            if (currE < 64 - board.getTotalDiscCount() - 2) {
                                infoBox.append("\nTry depth " + currD + "... ");
                            } else if (currE < 64 - board.getTotalDiscCount()) {
                                infoBox.append("\nTry WDL... ");
                            } else {
                                infoBox.append("\nTry solving... ");
                            }
                        }

                        // call engine for move
                        engine = Runtime.getRuntime().exec(engineCmd); // execute engine

                        // retrieve engine output
                        InputStream engineOut = engine.getInputStream();
                        // The process is kept in the engine field so stopComputerThinking on
                        // another thread can kill it. The next read then returns null and lands in
                        // the NullPointerException branch.
                        InputStreamReader reader = new InputStreamReader(engineOut);
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String outputStr = bufferedReader.readLine();
                        // The reply is one space-separated line. Field 0 is the move, and with at
                        // least 7 fields: 1 node count, 2 depth, 3 eval as a double, 4 eval as an
                        // int, 6 search status.
                        String[] splitStr = outputStr.split(" ");

                        int engineMove = Integer.parseInt(splitStr[0]);

                        // 64 means no depth finished within the time limit. The loop stops, and
                        // moveRes keeps the move from the previous iteration, if any.
                        if (engineMove == 64) {
                            // engine reach the given time limit without finishing at least 1 depth
                            if (showStat) {
                                infoBox.append((smartPlay ? "Abort" : "Time out"));
                            }
                            break;
                        }
                        // moveRes changes only after a real move arrives, so a later aborted
                        // iteration keeps the best move found so far.
                        moveRes = engineMove;

                        // get the move string from recommendation
                        moveStr = "" + (char) ((moveRes & 7) + 'A') + ((moveRes >> 3) + 1);
                        // moveStr uses an uppercase column and a 1-based row. For example, 19
                        // gives "D3". Node count, evals and timing are read only when the full
                        // statistics are present.
                        if (splitStr.length >= 7) {

                            // get node count
                            nodeCount += Integer.parseInt(splitStr[1]);

                            // depth field, only validated
                            Integer.parseInt(splitStr[2]);

                            // engine eval
                            double dblEngineEval = Double.parseDouble(splitStr[3]);
                            // Eval encoding used below: below 999 is an exact score, above 999 is
                            // a win/draw/loss bound stored above bit 10, and exactly 999 means
                            // only the double estimate applies.
                            engineEval = Integer.parseInt(splitStr[4]);

                            // time count
                            long endTime = new java.util.Date().getTime();
                            // Elapsed time counts from before the first iteration, so time and
                            // speed cover all depths so far, just as nodeCount adds up over
                            // iterations.
                            currTimeDouble = (double) (endTime - startTime) / 1000;

                            // search status
                            cmdStatus = Integer.parseInt(splitStr[6]);

                            // knodes per second search speed
                            if (currTimeDouble != 0) {
                                // Thousands of nodes per second. For example, 2,500,000 nodes in
                                // 2.0 s gives 1250.
                                numKNodes = (int) (nodeCount / (1000.0 * currTimeDouble));
                            }

                            // string format for time and speed
                            DecimalFormat df2 = new DecimalFormat("0.00");
                            // Same pattern as df2.
                            DecimalFormat df3 = new DecimalFormat("0.00");
                            DecimalFormat df4 = new DecimalFormat("0.0");

                            // display stats
                            if (showStat) {
                                infoBox.setText(""); // clear what is displayed

                                // At move 0 and 1 an opening name replaces the depth line.
                                if (board.getM() == 0) {
                                    infoBox.append("* Indifferent Opening *");
                                } else if (board.getM() == 1) {
                                    // 18, 21, 42 and 45 decode to C3, F3, C6 and F6. Otherwise the
                                    // sign of the double eval chooses between the other two names.
                                    if (moveRes == 18 || moveRes == 21
                                            || moveRes == 42 || moveRes == 45) {
                                        infoBox.append("* Diagonal Opening *");
                                    } else if (dblEngineEval < 0) {
                                        infoBox.append("* Parallel Opening *");
                                    } else {
                                        infoBox.append("* Perpendicular Opening *");
                                    }
                                } else {
                                    // Once the search reaches the empty count or the result is
                                    // exact, the depth shown is the number of empties rather than
                                    // currD.
                                    if (currE >= 64 - board.getTotalDiscCount() || engineEval < 999) {
                                        infoBox.append("Depth: " + (64 - board.getTotalDiscCount())); // number of empty squares for endgame search or if solved
                                    } else {
                                        infoBox.append("Depth: " + currD);
                                    }
                                }

                                infoBox.append("\nBest move: " + moveStr);

                                // number of nodes
                                if (nodeCount < 1_000_000) {
                                    // Below a million the count is shown in whole K, for example
                                    // 523,999 as 523K. From 1M to 10M it uses two decimals
                                    // (2.35M), and above that one decimal.
                                    infoBox.append("\nSearched: " + nodeCount / 1000 + "K nodes");
                                } else if (nodeCount >= 10_000_000) {
                                    double mnode = ((double) nodeCount) / 1000000;
                                    infoBox.append("\nSearched: " + df4.format(mnode) + "M nodes");
                                } else {
                                    double mnode = ((double) nodeCount) / 1000000;
                                    infoBox.append("\nSearched: " + df2.format(mnode) + "M nodes");
                                }

                                // time required
                                infoBox.append("\nTime: " + df2.format(currTimeDouble) + " sec.");
                                // Below 0.01 s the speed is shown as N/A.
                                if (currTimeDouble >= 0.01) {
                                    infoBox.append("\nSpeed: " + numKNodes + " Kn/s");
                                } else {
                                    infoBox.append("\nSpeed: N/A");
                                }

                                // With showScoreInEval, the final disc counts are 32 ± eval/2
                                // using integer division. For example, +10 gives 37 - 27 and +5
                                // gives 34 - 30.
                                if (engineEval < 999) { // exact score
                                    infoBox.append("\nEval: " + (engineEval > 0 ? "+" : "") + engineEval);
                                    if (showScoreInEval) {
                                        infoBox.append(" (" + (32 + engineEval / 2) + " - " + (32 - engineEval / 2) + ")");
                                    }
                                } else if (engineEval > 999) { // Quick W/D/L bound
                                    // Only the part above the low 10 bits is shown. For example,
                                    // 2048 >> 10 = 2 gives ">= +2".
                                    infoBox.append("\nEval: >= +" + (engineEval >> 10));
                                } else if (dblEngineEval != 999) { // otherwise search dependent estimate
                                    actualEval = dblEngineEval;
                                    // The raw disc difference is shown when scaling is off or the
                                    // status is 2 or -2. Otherwise the square-root scaling
                                    // applies.
                                    if (!scaleEval || cmdStatus == 2 || cmdStatus == -2) {
                                        infoBox.append("\nEval: " + (actualEval > 0 ? "+" : "") + df3.format(actualEval));
                                    } else {
                                        infoBox.append("\nEval: " + (actualEval > 0 ? "+" : "") + df3.format(scaleEvaluation(actualEval)));
                                    }

                                    // Quick WDL info (only if trying to search at WDL before engine returned)
                                    int emptyCount = 64 - board.getTotalDiscCount();
                                    // The win/draw/loss label appears only while the endgame depth
                                    // is within 2 of the empties but not yet a full solve.
                                    if (currE + 2 >= emptyCount && currE < emptyCount && cmdStatus != 999) {
                                        infoBox.append((actualEval > 0 ? " (Win)" : (actualEval < 0 ? " (Loss)" : " (Draw)")));
                                    }
                                } else {
                                    infoBox.append("\nEval: 0.0");
                                }
                            }
                        }
                        // Waits for the process to exit before the next iteration. A nonzero exit
                        // code is only printed.
                        int exitCode = engine.waitFor();
                        if (exitCode != 0) {
                            System.out.println("Warnig: Engine return value is " + exitCode);
                        }

                    } catch (IOException e) { // io error
                        // A failed exec stops the loop. The move from any earlier iteration stays
                        // in moveRes.
                        sendEngineError("Cannot execute engine/othello");
                        status = false;
                        break;

                    } catch (InterruptedException e) { // interrupted
                        // The wait was interrupted, so the process is killed before the loop ends.
                        if (engine != null) {
                            engine.destroy();
                        }
                        infoBox.append("\n(Interrupted at Depth " + currD + ")");
                        status = false;
                        break;

                    } catch (NumberFormatException e) { // engine sent invalid response
                        // A malformed reply field kills the process and ends the search.
                        sendEngineError("Invalid Response from Engine. " + e.getMessage());
                        if (engine != null) {
                            engine.destroy();
                        }
                        status = false;
                        break;

                    } catch (NullPointerException e) { // engine was killed before move recieved
                        // Reached when the process was killed and readLine returned null, as with
                        // stopComputerThinking during undo or newGame.
                        infoBox.append("\n(Interrupted at Depth " + currD + ")");
                        status = false;
                        break;
                    }

                    // after engine returned and there is no error
                    actualSearchDepth = currD;

                    // if reach endgame search or evaluation is known, break
                    if (currE >= 64 - board.getTotalDiscCount()) {
                        // The game was searched to its end. Deeper iterations would change
                        // nothing, so the endgame depth is reported.
                        actualSearchDepth = currE;
                        break;
                    }
                    // An exact or bounded result, or an opening move at move 0 or 1, ends the
                    // deepening after one iteration.
                    if (engineEval < 999 || board.getM() < 2) { // eval known (solved or WDL) or opening move
                        break;

                    } else { // try to search deeper
                        // Both depths grow together by 2 plies per iteration.
                        currD += 2;
                        currE += 2;
                    }

                } else { // out of time for another iteration
                    // The budget is used up, so the move from the last finished iteration stands.
                    break;
                }

            } else { // midgame depth limit reached: only deepen the endgame search
                // No engine call at this step. The endgame depth climbs 2 at a time until it
                // reaches the WDL range or passes endGameDepth, which ends the loop.
                currE += 2;
            }
        }

        // end of searching, legal move validity check
        if (!board.legalMove(moveRes)) {
            // Checks the final move before the board is touched. The leftover 99 from a search
            // that never produced a move fails here.
            sendEngineError("Illegal Move Received from Engine. Value: " + moveRes + "\ncmd: " + engineCmd);
            status = false;

        } else if (actualSearchDepth == 0) {
            // actualSearchDepth stays 0 until one iteration completes without error.
            sendEngineError("No Search Completed");
            status = false;

        } else if (!comNoMove) {

            // With statistics off, the info box only shows the move.
            if (!showStat) {
                infoBox.setText("Computer's Move: " + moveStr);
            }

            // The move is made before storeMessage, so the text is filed under the new move number
            // and undo/redo to that position shows it again.
            board.makeMove(moveRes);
            storeMessage(infoBox.getText());

            currPlayer = 1 - currPlayer;
            currColor = board.whoseTurn();
        }

        // The cursor is restored on every path that leaves the loop, whatever the status.
        frame.setCursor(saveCur);
        return status;
    }

    private void updateGUI() {
        // Queues a repaint, unlike the immediate paint in updateGraphics.
        frame.repaint();
    }

    private void sendEngineError(String str) {
        // Engine problems are printed to the console only. Callers show their own text in the info
        // box.
        System.out.println("Engine Error Message: " + str);
    }

    private void endGame() {
        // Only marks the game as ended and reports the result. The board and turn state are left
        // as they are.
        gameEnded = true;
        int bDiscCount = board.getDiscCount(Board.BLACK);
        int wDiscCount = board.getDiscCount(Board.WHITE);
        String endGameMsg = "";
        // The winner is credited with the empty squares: 64 minus the loser's discs. For example,
        // black 30, white 20 and 14 empty gives "BLACK WINS BY: 44 - 20". A draw shows the raw
        // counts.
        if (bDiscCount > wDiscCount) {
            endGameMsg = "BLACK WINS BY: " + (64 - wDiscCount) + " - " + wDiscCount;
        } else if (bDiscCount < wDiscCount) {
            endGameMsg = "WHITE WINS BY: " + (64 - bDiscCount) + " - " + bDiscCount;
        } else {
            endGameMsg = "GAME IS DRAWN AT: " + bDiscCount + " - " + wDiscCount;
        }
        frame.getInfoBox().append("\n" + endGameMsg);

        // Each finished game overwrites the last-game log when that setting is on.
        if (saveLastGame) saveLastGame();
    }

    private double scaleEvaluation(double eval) {
        // Zero is returned directly because eval / |eval| would be 0/0 there.
        if (eval == 0) {
            return eval;
        } else {
            // Sign times 10 times the square root of the size. For example, 4 gives 20 and -2.25
            // gives -15.
            return (((eval / Math.abs(eval)) * 10) * Math.sqrt(Math.abs(eval)));
        }
    }

    private void storeMessage(String message) {
        // Files the text under the move number current after the move. Callers must store only
        // after the board has changed.
        messages[board.getM()] = message;
        messageAvailable[board.getM()] = true;
    }

    private void displayStoredMessage() {
        // Shows the stored text for the current move number, or clears the box when none is
        // stored.
        if (hasAvailMessage()) {
            frame.getInfoBox().setText(messages[board.getM()]);
        } else {
            frame.getInfoBox().setText("");
        }
    }

    private boolean hasAvailMessage() {
        // Only the flag array is checked. Text left from an earlier game is ignored once its flag
        // is cleared.
        return messageAvailable[board.getM()];
    }

    private void saveLastGame() {

        // Relative to the working directory. If the savegame directory is missing, FileWriter
        // throws, and the error is only printed.
        String fileName = "savegame/lastgame.log";
        try {
            File file = new File(fileName);
            // Same format as saveGame except for the current turn, so loading this file opens the
            // game at its start position with all moves after it.
            FileWriter writer = new FileWriter(file); // will throw IOException

            // format:
            // mirrored? currTurn lastTurn move1 move2 move3... (moves as a1 to h8, or "pass")
            
            // mirrored?
            writer.write((board.isMirrored() ? "1 " : "0 "));

            // currturn: always 0
            writer.write("0 ");

            // last turn
            writer.write(board.getTop() + " ");

            // Same move encoding as saveGame, for example 19 written as "d3" and a pass as "pass".
            for (int i = 1; i <= board.getTop(); i++) {
                int moveValue = board.getRecordedMove(i);
                if (moveValue == Board.PASS) {
                    writer.write("pass ");
                } else {
                    char moveString[] = new char[2];
                    moveString[0] = (char) ((moveValue & 7) + 'a'); // x coordinate, ranges from a(97) to h(104)
                    moveString[1] = (char) ((moveValue >> 3) + '1'); // y coordinate, ranges from 1 to 8
                    writer.write(moveString);
                    writer.write(" ");
                }
            }
            writer.flush();
            writer.close();

        } catch (IOException e) {
            System.out.println("Warning: Error writing to file " + fileName + ". Message: " + e.getMessage());
        }
    }
}
