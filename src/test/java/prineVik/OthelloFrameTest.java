/*
 * Runs the real Game window and drives it with synthetic mouse, button and menu events on the test
 * thread. Each test starts a fresh Game with default settings, and the user's settings file is
 * moved aside for the whole class. Actions run on their own threads, so the tests poll with
 * waitFor and waitUntil, or pause for a fixed half second when nothing is expected to change. File
 * dialogs are answered by finding the shown FileDialog and filling in the path.
 */
package prineVik;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program in its window, in the project root (engine/othello, savegame/), under a display.
public class OthelloFrameTest {

    /**
     * This is the settings file the Game reads and writes; KEPT_SETTINGS holds the user's copy
     * while the tests run.
     */
    private static final File SETTINGS = new File(Game.SETTINGS_FILE_NAME);
    private static final File KEPT_SETTINGS = new File(Game.SETTINGS_FILE_NAME + ".kept");

    private Game game;
    private OthelloFrame frame;

    // the tests start from the default settings; the user's settings file is put back after them
    @BeforeClass
    public static void keepSettings() {
        // If there is no settings file, the rename fails quietly, and restoreSettings then has
        // nothing to move back.
        SETTINGS.renameTo(KEPT_SETTINGS);
    }

    @AfterClass
    public static void restoreSettings() {
        // The file the tests wrote is deleted before the kept copy is moved back under its name.
        SETTINGS.delete();
        KEPT_SETTINGS.renameTo(SETTINGS);
    }

    @Before
    public void start() {
        // An earlier test may have saved settings, so the file is deleted so that the new Game
        // starts from defaults.
        SETTINGS.delete();
        game = new Game();
        // Creating a Game opens its window, which is found here by searching the open frames.
        frame = newestFrame();
    }

    @After
    public void close() {
        game.terminate();
        // Disposed frames are no longer displayable, so newestFrame skips them in later tests.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    private static OthelloFrame newestFrame() {
        // This takes the last displayable OthelloFrame in the order Frame.getFrames lists them.
        OthelloFrame newest = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof OthelloFrame && f.isDisplayable())
                newest = (OthelloFrame) f;
        return newest;
    }

    private static <T> T waitFor(Supplier<T> found) {
        // The supplier is polled every 20 ms for up to 120 seconds. Null and Boolean.FALSE mean
        // not yet; any other value is returned, so a Supplier<Boolean> ends on TRUE.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        throw new AssertionError("timed out");
    }

    // waits until the action started in the window has changed the game as expected and ended
    private void waitUntil(Supplier<Boolean> done) {
        // A board check alone can pass while the action thread is still running, for example after
        // the human move and before the reply, so canPlay is also required.
        waitFor(() -> done.get() && game.canPlay());
    }

    private void click(int x, int y, int button) {
        Insets in = frame.getInsets();
        // The press lands 10 pixels right of and below the square's top-left corner, so the
        // floorDiv in boardClicked maps it back to x and y. The modifier mask matches the button.
        frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK,
                in.left + OthelloFrame.BOARD_LEFT + x * OthelloFrame.SQUARE + 10,
                in.top + OthelloFrame.BOARD_TOP + y * OthelloFrame.SQUARE + 10, 1, false, button));
    }

    private void press(String label) {
        Button button = findButton(frame, label);
        // dispatchEvent runs the button's action listener on this thread, and that listener starts
        // the action thread through act.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
    }

    private static Button findButton(Container container, String label) {
        for (Component c : container.getComponents()) {
            // The search is depth first through nested containers; null means no button anywhere
            // has that label.
            if (c instanceof Button && ((Button) c).getLabel().equals(label))
                return (Button) c;
            Button inside = c instanceof Container ? findButton((Container) c, label) : null;
            if (inside != null)
                return inside;
        }
        return null;
    }

    // a menu item by its path, such as "Players", "Black", "Computer"
    private static MenuItem item(OthelloFrame frame, String... path) {
        MenuBar bar = frame.getMenuBar();
        Menu menu = null;
        // Finds the top-level menu by its label; the first path element names it.
        for (int m = 0; m < bar.getMenuCount(); m++)
            if (bar.getMenu(m).getLabel().equals(path[0]))
                menu = bar.getMenu(m);
        for (int p = 1; p < path.length; p++)
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i).getLabel().equals(path[p])) {
                    if (p == path.length - 1)
                        return menu.getItem(i);
                    // Descends into the submenu and breaks to match the next path element; the
                    // item on the last element is returned.
                    menu = (Menu) menu.getItem(i);
                    break;
                }
        throw new AssertionError("no menu item " + Arrays.toString(path));
    }

    private void choose(String... path) {
        MenuItem item = item(frame, path);
        if (item instanceof CheckboxMenuItem) {
            // The state is flipped by hand because dispatching an ItemEvent does not change the
            // checkbox. The listeners read getStateChange, so SELECTED is sent for an item that
            // becomes checked.
            boolean state = !((CheckboxMenuItem) item).getState();
            ((CheckboxMenuItem) item).setState(state);
            item.dispatchEvent(new ItemEvent((CheckboxMenuItem) item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
                    state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        } else {
            // Plain items run their listener here, so Save settings has finished before choose
            // returns, while Load and Save start an action thread.
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
        }
    }

    // answers the file dialog that the running action opens, as a user picking the file would
    private static void answerFileDialog(File file) {
        // Waits until the action thread has shown its dialog.
        FileDialog dialog = waitFor(() -> (FileDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof FileDialog && w.isShowing()).findFirst().orElse(null));
        // The trailing separator marks the path as a directory.
        dialog.setDirectory(file.getAbsoluteFile().getParent() + File.separator);
        dialog.setFile(file.getName());
        dialog.setVisible(false);
        // a hide that comes before the shown dialog starts its modal loop leaves that loop waiting
        pause();
        dialog.setVisible(false);
    }

    private static void pause() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }

    @Test
    public void humanMoveGetsEngineReplyAndIllegalSquareChangesNothing() {
        // A1 is illegal and black has moves, so nothing should change; with nothing to wait for,
        // the test pauses instead.
        click(0, 0, MouseEvent.BUTTON1); // A1
        pause();
        assertEquals(0, game.getBoard().getM());
        assertEquals("", frame.getInfoBox().getText());

        click(3, 2, MouseEvent.BUTTON1); // D3
        // Two moves are expected: black's D3 and the computer's reply for white.
        waitUntil(() -> game.getBoard().getM() == 2);
        assertEquals(Board.WHITE, game.getBoard().getPiece(2, 2)); // the stand-in takes C3
        assertTrue(frame.getInfoBox().getText().contains("Best move: C3"));
        assertEquals(Board.BLACK, game.getBoard().whoseTurn());
    }

    @Test
    public void undoRedoAndAllTakeBothMovesBackAndBringThemAgain() {
        click(3, 2, MouseEvent.BUTTON1);
        waitUntil(() -> game.getBoard().getM() == 2);
        String afterReply = game.getBoard().getStringEncoding();

        press("Undo");
        // One Undo goes back to move 0, taking back both moves.
        waitUntil(() -> game.getBoard().getM() == 0);
        assertEquals(new Board().getStringEncoding(), game.getBoard().getStringEncoding());
        press("Redo");
        waitUntil(() -> game.getBoard().getM() == 2);
        assertEquals(afterReply, game.getBoard().getStringEncoding());

        press("Undo all");
        waitUntil(() -> game.getBoard().getM() == 0);
        press("Redo all");
        waitUntil(() -> game.getBoard().getM() == 2);
        assertEquals(afterReply, game.getBoard().getStringEncoding());
        // Index 0 is the side the menus call Black, so the move is black's again.
        assertEquals(0, game.getCurrPlayer());
    }

    @Test
    public void rightClickPassesOnlyWithoutLegalMoveAndPlaysForcedMoveWhenSet() {
        // With White set to Human, no computer reply follows a move.
        choose("Players", "White", "Human");
        // A right click uses its square only for the onBoard check, so 5,5 stands for any square.
        click(5, 5, MouseEvent.BUTTON3);
        pause();
        assertEquals(0, game.getBoard().getM()); // black has moves: no pass

        Board board = game.getBoard(); // black is blocked, white has one move: C1
        // The Game's own board is changed in place, so the window acts on this position.
        for (int square = 0; square < 64; square++)
            board.setPiece(square, Board.EMPTY);
        board.setPiece(0, Board.WHITE);
        board.setPiece(1, Board.BLACK);
        click(5, 5, MouseEvent.BUTTON3);
        // Black has no legal move, so the right click passes.
        waitUntil(() -> board.whoseTurn() == Board.WHITE);
        assertEquals(Board.PASS, board.getLastMove());

        // White now has exactly one move, C1, but playing a forced move by right click is off by
        // default.
        click(5, 5, MouseEvent.BUTTON3);
        pause();
        assertEquals(Board.EMPTY, board.getPiece(2, 0)); // forced moves are not played by default
        choose("Options", "Right click for forced move");
        click(5, 5, MouseEvent.BUTTON3);
        waitUntil(() -> board.getPiece(2, 0) == Board.WHITE);
        // C1 takes the last black disc, so the game is over.
        assertTrue(game.hasEnded());
    }

    @Test
    public void newGameDuringSelfPlayStopsItAndGivesStartPosition() {
        // White is a computer by default, as the reply in the first test shows, so both sides now
        // play.
        choose("Players", "Black", "Computer");
        press("Self play");
        waitFor(() -> game.getBoard().getN() >= 2);
        Board playing = game.getBoard();
        press("New game");
        // New game gives a new Board object, and self play must have stopped.
        waitUntil(() -> game.getBoard() != playing && !game.isSelfPlaying());
        pause();
        assertEquals(0, game.getBoard().getM());
        assertEquals(new Board().getStringEncoding(), game.getBoard().getStringEncoding());
        assertTrue(game.isWaitingToStart());
    }

    @Test
    public void saveThenLoadGivesBackPositionAndRecord() throws Exception {
        // With both sides human, the two moves are exactly the clicks.
        choose("Players", "White", "Human");
        click(3, 2, MouseEvent.BUTTON1); // D3
        waitUntil(() -> game.getBoard().getM() == 1);
        click(2, 2, MouseEvent.BUTTON1); // C3
        waitUntil(() -> game.getBoard().getM() == 2);
        // Undo leaves C3 on the redo line, and the save should keep it.
        press("Undo");
        waitUntil(() -> game.getBoard().getM() == 1);
        String position = game.getBoard().getStringEncoding();

        File saved = File.createTempFile("othello", ".sav");
        saved.deleteOnExit();
        choose("Game", "Save game...");
        answerFileDialog(saved);
        waitUntil(() -> frame.getInfoBox().getText().contains("Game saved"));

        press("New game");
        // A top of 0 means the new game has an empty record.
        waitUntil(() -> game.getBoard().getTop() == 0);
        choose("Game", "Load game...");
        answerFileDialog(saved);
        // The loaded record holds both moves, with C3 still on the redo line, while the position
        // is after move 1.
        waitUntil(() -> game.getBoard().getTop() == 2);
        assertEquals(position, game.getBoard().getStringEncoding());
        assertEquals(19, game.getBoard().getRecordedMove(1));
        // D3 is 19 and C3 is 18.
        assertEquals(18, game.getBoard().getRecordedMove(2));
        press("Redo");
        waitUntil(() -> game.getBoard().getM() == 2);
        assertEquals(Board.WHITE, game.getBoard().getPiece(2, 2));
    }

    @Test
    public void brokenSaveFileIsRefusedAndGameStays() throws Exception {
        click(3, 2, MouseEvent.BUTTON1);
        waitUntil(() -> game.getBoard().getM() == 2);
        Board before = game.getBoard();
        String position = before.getStringEncoding();

        File broken = File.createTempFile("othello", ".sav");
        broken.deleteOnExit();
        // This content is not a valid save file.
        Files.writeString(broken.toPath(), "0 1 1 z9 ");
        choose("Game", "Load game...");
        answerFileDialog(broken);
        waitUntil(() -> frame.getInfoBox().getText().contains("Invalid save file!"));
        // The same Board object remains, so the refused load replaced nothing.
        assertSame(before, game.getBoard());
        assertEquals(position, game.getBoard().getStringEncoding());
    }

    @Test
    public void menuSettingIsSavedAndReadBackByNewGame() {
        // Show last move is on by default, so choosing it turns it off.
        choose("Options", "Show last move");
        choose("Search", "Search depth", "3");
        assertFalse(game.showLastMove);
        // Save settings runs on this thread, so the file already exists here.
        choose("Game", "Save settings");
        assertTrue(SETTINGS.exists());

        // The second Game reads the saved file, and its window is the newest frame.
        Game next = new Game();
        assertFalse(next.showLastMove);
        assertEquals(3, next.searchDepth);
        assertFalse(((CheckboxMenuItem) item(newestFrame(), "Options", "Show last move")).getState());
        assertTrue(((CheckboxMenuItem) item(newestFrame(), "Search", "Search depth", "3")).getState());
    }

    @Test
    public void computerToMoveWaitsForStart() {
        choose("Players", "Black", "Computer");
        // With Black set to Computer and to move, the Game waits for Start instead of moving.
        assertTrue(game.isWaitingToStart());
        assertEquals(0, game.getBoard().getM());
        press("Start");
        waitUntil(() -> game.getBoard().getM() == 1);
        assertEquals(Board.BLACK, game.getBoard().getPiece(3, 2)); // the stand-in takes D3
    }

    @Test
    public void selfPlayPlaysGameOutAndSavesIt() throws Exception {
        choose("Players", "Black", "Computer");
        // Search depth 1 and endgame depth 1 for both computer sides.
        choose("Search", "Search depth", "1");
        choose("Search", "Endgame depth", "1");
        press("Self play");
        waitUntil(() -> game.hasEnded() && !game.isSelfPlaying());
        assertTrue(game.getBoard().gameOver());
        assertTrue(frame.getInfoBox().getText().matches("(?s).*(WINS BY|IS DRAWN AT).*"));

        Board played = game.getBoard();
        press("New game");
        waitUntil(() -> game.getBoard() != played);
        choose("Game", "Load game...");
        // The path is relative to the project root, where the Game writes the finished game.
        answerFileDialog(new File("savegame/lastgame.log"));
        waitUntil(() -> game.getBoard().getTop() == played.getTop());
        // Every recorded move of the played game must match the loaded one, from 1 to the top.
        for (int i = 1; i <= played.getTop(); i++)
            assertEquals(played.getRecordedMove(i), game.getBoard().getRecordedMove(i));
    }
}
