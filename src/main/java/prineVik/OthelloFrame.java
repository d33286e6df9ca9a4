/*
 * Builds the game window on AWT. It paints the table from the Board it holds, turns clicks,
 * buttons and menu items into calls on the Game, and shows the Game's messages in a text area.
 * Game actions started from the board, most buttons and the load and save items go through act,
 * which runs each on a new thread and counts it in actions. updateButtons reads that count, so the
 * busy button layout holds until the last such action ends. Menu items read the Game's settings
 * once, when the menus are built, and write them back when chosen.
 */
package prineVik;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

// The main window of a Game: the board, the info box, the buttons and the menus.
public class OthelloFrame extends Frame {

    // LAYOUT, in pixels from the top left corner inside the window's insets
    public static final int SQUARE = 50;                            // size of one square
    public static final int BOARD_EDGE = 24;                        // width of the board frame
    public static final int BOARD_LEFT = 40 + BOARD_EDGE;           // left side of square A1
    public static final int BOARD_TOP = 30 + BOARD_EDGE;            // top side of square A1
    /**
     * 528 pixels: the 400-pixel grid plus a 40-pixel margin and the 24-pixel frame on each side.
     */
    public static final int TABLE_WIDTH = 2 * BOARD_LEFT + 8 * SQUARE;
    /**
     * 568 pixels: the board top at 54, the 400-pixel grid, the lower frame edge and 90 pixels
     * below it for the three status lines that paint draws.
     */
    public static final int TABLE_HEIGHT = BOARD_TOP + 8 * SQUARE + BOARD_EDGE + 90;

    /**
     * The board that paint draws and updateButtons asks about; initNewGame and setBoard replace
     * it, so it need not stay the object given to the constructor.
     */
    private Board board;
    private Game game;
    private TextArea infoBox;
    /**
     * These are kept so updateButtons can switch them; New game is not kept and is never disabled.
     */
    private Button undoButton, redoButton, undoAllButton, redoAllButton, passButton, startButton,
            selfPlayButton, stopButton;

    // actions started by this window that have not ended yet
    private final AtomicInteger actions = new AtomicInteger();

    public OthelloFrame(String title, Board board, Game game) {
        super(title);
        this.board = board;
        this.game = game;
        setBackground(Util.WINDOW_BACKGROUND);
        addMenus();

        // An InfoBox rather than a plain TextArea, so that text changes made by the Game from
        // action threads are carried out on the event thread.
        infoBox = new InfoBox();
        infoBox.setEditable(false);
        // Three rows of three cells, filled by the nine buttons below in the order they are added.
        Panel buttons = new Panel(new GridLayout(3, 3, 4, 4));
        addButton(buttons, "New game", () -> act(game::newGame));
        undoButton = addButton(buttons, "Undo", () -> act(game::undo));
        redoButton = addButton(buttons, "Redo", () -> act(game::redo));
        undoAllButton = addButton(buttons, "Undo all", () -> act(game::undoAll));
        redoAllButton = addButton(buttons, "Redo all", () -> act(game::redoAll));
        passButton = addButton(buttons, "Pass", () -> act(game::makePass));
        startButton = addButton(buttons, "Start", () -> act(() -> {
            // Checked again when the thread runs, because the Game may have left the waiting state
            // after the button was enabled; the computer is only asked to move while the Game
            // still waits to start.
            if (game.isWaitingToStart())
                game.makeComMove();
        }));
        selfPlayButton = addButton(buttons, "Self play", () -> act(game::selfPlay));
        // Stop runs directly on the event thread rather than through act, so it is not counted in
        // actions and does not wait behind the action it is meant to end.
        stopButton = addButton(buttons, "Stop", () -> {
            if (game.isSelfPlaying())
                game.stopSelfPlay();
            else
                game.stopComputerThinking();
        });
        // The side panel takes the east edge of the frame's default BorderLayout, leaving the rest
        // of the window free for the table that paint draws on the frame itself.
        Panel side = new Panel(new BorderLayout(0, 8));
        side.add(infoBox, BorderLayout.CENTER);
        side.add(buttons, BorderLayout.SOUTH);
        add(side, BorderLayout.EAST);

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                boardClicked(e);
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Settings are saved before terminate is called, and System.exit then ends the
                // JVM, including any action threads still running.
                if (game.saveSettings)
                    game.saveSettings();
                game.terminate();
                System.exit(0);
            }
        });

        // addNotify creates the native peer so that getInsets returns the real border sizes;
        // without a peer the insets are zero and the window would come out too small. The width is
        // the two side borders, 528 for the table, the side panel's preferred width and a 10-pixel
        // gap.
        addNotify();
        Insets in = getInsets();
        setSize(in.left + in.right + TABLE_WIDTH + side.getPreferredSize().width + 10,
                in.top + in.bottom + TABLE_HEIGHT);
        // This must come after every button exists, because updateButtons touches each one; state
        // 0 with no actions gives the idle layout.
        updateButtons(0);
        setVisible(true);
    }

    public TextArea getInfoBox() {
        return infoBox;
    }

    // the game has made a new board: show it with an empty info box
    public void initNewGame() {
        board = game.getBoard();
        infoBox.setText("");
        repaint();
    }

    // the game has loaded a board
    public void setBoard(Board board) {
        this.board = board;
        repaint();
    }

    // Sets which buttons can be pressed. While the computer thinks (state 1) or an action of this
    // window runs, only New game, Undo (not in self play) and Stop; else from the game's state.
    public void updateButtons(int state) {
        // Any state other than 1 counts as idle unless an action of this window is still running.
        // For example, with state 0 and one action pending, only Stop is enabled, along with Undo
        // if the Game is not self playing.
        boolean busy = state == 1 || actions.get() > 0;
        boolean open = !game.hasEnded();
        // The side to move indexes game.player, where index 0 is the side the menus call Black;
        // Self play is offered only when that side is a computer player.
        boolean computerToMove = game.player[game.getCurrPlayer()] == Game.COMPUTER_PLAYER;
        // While busy, Undo depends only on self play and ignores board.canUndo; when idle, it
        // follows the board.
        undoButton.setEnabled(busy ? !game.isSelfPlaying() : board.canUndo());
        undoAllButton.setEnabled(!busy && board.canUndo());
        redoButton.setEnabled(!busy && board.canRedo());
        redoAllButton.setEnabled(!busy && board.canRedo());
        passButton.setEnabled(!busy && open);
        startButton.setEnabled(!busy && open && game.isWaitingToStart());
        selfPlayButton.setEnabled(!busy && open && computerToMove);
        stopButton.setEnabled(busy);
    }

    // draws the table: the board with its discs and marks, the disc counts, the turn and the engine
    public void paint(Graphics g) {
        // A new image is made on each paint; createImage returns null while the frame has no peer.
        Image image = createImage(TABLE_WIDTH, TABLE_HEIGHT);
        if (g == null || image == null)
            return; // the window is not shown
        Insets in = getInsets();
        // The whole table is drawn into the image and then copied by a single drawImage at the
        // insets, so table coordinates start at 0,0 inside the border.
        Graphics t = image.getGraphics();
        t.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        FontMetrics fm = t.getFontMetrics();

        t.setColor(Util.TABLE_BACKGROUND);
        t.fillRect(0, 0, TABLE_WIDTH, TABLE_HEIGHT);
        t.setColor(Util.BOARD_FRAME);
        // The frame square begins at 40,30 and is 448 pixels wide, the grid plus one BOARD_EDGE on
        // each side.
        t.fillRect(BOARD_LEFT - BOARD_EDGE, BOARD_TOP - BOARD_EDGE, 8 * SQUARE + 2 * BOARD_EDGE,
                8 * SQUARE + 2 * BOARD_EDGE);
        t.setColor(Util.BOARD_BACKGROUND);
        t.fillRect(BOARD_LEFT, BOARD_TOP, 8 * SQUARE, 8 * SQUARE);

        // grid, column letters and row numbers
        for (int i = 0; i <= 8; i++) {
            t.setColor(Util.BOARD_GRID);
            t.drawLine(BOARD_LEFT + i * SQUARE, BOARD_TOP, BOARD_LEFT + i * SQUARE, BOARD_TOP + 8 * SQUARE);
            t.drawLine(BOARD_LEFT, BOARD_TOP + i * SQUARE, BOARD_LEFT + 8 * SQUARE, BOARD_TOP + i * SQUARE);
            if (i < 8) {
                String letter = "" + (char) ('A' + i), number = "" + (i + 1);
                t.setColor(Util.LABEL);
                // Each letter is centred in its column and set in the frame strip above the grid.
                // For example, column C (i = 2) with a letter 10 pixels wide starts at 64 + 100 +
                // 20 = 184.
                t.drawString(letter, BOARD_LEFT + i * SQUARE + (SQUARE - fm.stringWidth(letter)) / 2,
                        BOARD_TOP - (BOARD_EDGE - fm.getAscent()) / 2 - 2);
                // Each row number is centred in the 24-pixel strip left of the grid, whose centre
                // is at BOARD_LEFT - 12.
                t.drawString(number, BOARD_LEFT - (BOARD_EDGE + fm.stringWidth(number)) / 2,
                        BOARD_TOP + i * SQUARE + (SQUARE + fm.getAscent()) / 2 - 2);
            }
        }
        t.setColor(Util.FOUR_DOTS);
        for (int x = 2; x <= 6; x += 4)
            for (int y = 2; y <= 6; y += 4)
                t.fillOval(BOARD_LEFT + x * SQUARE - 4, BOARD_TOP + y * SQUARE - 4, 9, 9);

        // discs, legal moves and the last move
        boolean[] legal = new boolean[64];
        // Flags are filled by square index, for the side to move on the board that is drawn.
        board.findLegalMoves(legal);
        for (int square = 0; square < 64; square++) {
            // Square indexes run row by row from A1 = 0, so square 19 gives x 3 and y 2, which is
            // D3.
            Point xy = Board.conv1to2(square);
            int left = BOARD_LEFT + xy.x * SQUARE, top = BOARD_TOP + xy.y * SQUARE;
            int cx = left + SQUARE / 2, cy = top + SQUARE / 2;
            int piece = board.getPiece(square);
            if (piece != Board.EMPTY) {
                t.setColor(piece == Board.BLACK ? Util.BLACK : Util.WHITE);
                // A disc is inset 4 pixels from each edge of its square, giving a 42-pixel
                // diameter.
                t.fillOval(left + 4, top + 4, SQUARE - 8, SQUARE - 8);
            } else if (game.showAvailMoves && legal[square]) {
                t.setColor(Util.LEGAL_MOVE_CROSS);
                t.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
                t.drawLine(cx - 5, cy + 5, cx + 5, cy - 5);
            }
            // The last-move dot is drawn after the disc, so it sits on top of it.
            if (game.showLastMove && board.getLastMove() == square) {
                t.setColor(Util.LAST_MOVE_DOT);
                t.fillOval(cx - 5, cy - 5, 11, 11);
            }
        }

        // disc counts, turn and engine
        int y = BOARD_TOP + 8 * SQUARE + BOARD_EDGE + 25;
        t.setColor(Util.LABEL);
        t.drawString("Black: " + board.getDiscCount(Board.BLACK) + "    White: "
                + board.getDiscCount(Board.WHITE), BOARD_LEFT - BOARD_EDGE, y);
        t.drawString(game.hasEnded() ? "Game over"
                : (board.whoseTurn() == Board.BLACK ? "Black" : "White") + " to move", BOARD_LEFT - BOARD_EDGE, y + 22);
        t.drawString("Engine: " + game.engineVer, BOARD_LEFT - BOARD_EDGE, y + 44);
        t.dispose();
        g.drawImage(image, in.left, in.top, null);
    }

    // a click on a square: left plays it or passes, right passes or plays a forced move
    private void boardClicked(MouseEvent e) {
        Insets in = getInsets();
        // floorDiv keeps clicks left of or above the grid negative. For example, 10 pixels left of
        // A gives -1, which onBoard refuses, whereas plain division would give 0 and select column
        // A. A click at BOARD_LEFT + 160 gives column 3, D.
        int x = Math.floorDiv(e.getX() - in.left - BOARD_LEFT, SQUARE);
        int y = Math.floorDiv(e.getY() - in.top - BOARD_TOP, SQUARE);
        if (!Board.onBoard(x, y))
            return;
        if (e.getButton() == MouseEvent.BUTTON1) {
            // playMove returns false for an illegal square. The pass is made only if the option is
            // on and the side to move has no legal move, so clicking A1 at the start changes
            // nothing.
            act(() -> {
                if (!game.playMove(x, y) && game.leftClickToPass && !board.hasLegalMove())
                    game.makePass();
            });
        } else if (e.getButton() == MouseEvent.BUTTON3) {
            // This overload fills the first count entries with square indexes and returns the
            // count.
            int[] legal = new int[64];
            int count = board.findLegalMoves(legal);
            // With no legal move, a right click passes; with exactly one, it plays that move; with
            // more than one, it does nothing.
            if (count == 0 && game.rightClickToPass)
                act(game::makePass);
            else if (count == 1 && game.rightClickForForcedMove) {
                Point xy = Board.conv1to2(legal[0]);
                act(() -> game.playMove(xy.x, xy.y));
            }
        }
    }

    // runs a Game action on a thread of its own, so that the window keeps painting and Stop works
    private void act(Runnable action) {
        // The count goes up before the thread starts, so any updateButtons call made meanwhile
        // already sees the window as busy.
        actions.incrementAndGet();
        new Thread(() -> {
            try {
                action.run();
            } finally {
                // This runs in finally, even if the action throws, so the count cannot stay above
                // zero. It decreases before updateButtons, so the last action to end finds the
                // count at zero and restores the idle layout.
                actions.decrementAndGet();
                updateButtons(0);
            }
        }).start();
    }

    private Button addButton(Panel panel, String label, Runnable action) {
        Button button = new Button(label);
        // The listener runs on the event thread; the callers wrap slow work in act themselves.
        button.addActionListener(e -> action.run());
        panel.add(button);
        return button;
    }

    private void addMenus() {
        MenuBar bar = new MenuBar();

        Menu gameMenu = new Menu("Game");
        // Loading and saving go through act. Save settings and New window run directly on the
        // event thread, so they have finished by the time the click's dispatch returns.
        addItem(gameMenu, "Load game...", () -> act(game::loadGame));
        addItem(gameMenu, "Save game...", () -> act(game::saveGame));
        addItem(gameMenu, "Save settings", game::saveSettings);
        addItem(gameMenu, "New window", game::recreateFrame);
        bar.add(gameMenu);

        Menu players = new Menu("Players");
        String[] kinds = { "Human", "Computer" };
        int[] kindValues = { Game.HUMAN_PLAYER, Game.COMPUTER_PLAYER };
        for (int i = 0; i < 2; i++) {
            // This is a copy of i, because the lambda below needs a variable that does not change;
            // i has moved on by the time an item is chosen.
            int side = i;
            players.add(choices(i == 0 ? "Black" : "White", kinds, kindValues, game.player[i], v -> {
                game.player[side] = v;
                // updateButtons follows rolesSwapped, so Start and Self play reflect the new roles
                // at once.
                game.rolesSwapped();
                updateButtons(0);
            }));
        }
        bar.add(players);

        Menu search = new Menu("Search");
        // Items 1 to MAX_SEARCH_DEPTH inclusive; with names null, each label is its number.
        search.add(choices("Search depth", null, IntStream.rangeClosed(1, Game.MAX_SEARCH_DEPTH).toArray(),
                game.searchDepth, v -> game.searchDepth = v));
        search.add(choices("Endgame depth", null, IntStream.rangeClosed(1, Game.MAX_END_GAME_DEPTH).toArray(),
                game.endGameDepth, v -> game.endGameDepth = v));
        addOption(search, "Time-dependent search", game.timeDependent, b -> game.timeDependent = b);
        addTimeLimit(search, "Soft time limit", () -> game.softTimeLimit, v -> game.softTimeLimit = v);
        addTimeLimit(search, "Hard time limit", () -> game.hardTimeLimit, v -> game.hardTimeLimit = v);
        addOption(search, "Smart play", game.smartPlay, b -> game.smartPlay = b);
        // Names are matched to R_LEVELS by position, so this array must have at least as many
        // entries as R_LEVELS has values.
        search.add(choices("Randomness", new String[] { "None", "Known openings", "Small", "Medium", "Large" },
                Game.R_LEVELS, game.randomnessLevel, v -> game.randomnessLevel = v));
        bar.add(search);

        Menu options = new Menu("Options");
        addOption(options, "Show legal moves", game.showAvailMoves, b -> game.showAvailMoves = b);
        addOption(options, "Show last move", game.showLastMove, b -> game.showLastMove = b);
        addOption(options, "Show search statistics", game.showStat, b -> game.showStat = b);
        addOption(options, "Show score in evaluation", game.showScoreInEval, b -> game.showScoreInEval = b);
        addOption(options, "Scale evaluation", game.scaleEval, b -> game.scaleEval = b);
        addOption(options, "Keep messages", game.keepMessages, b -> game.keepMessages = b);
        addOption(options, "Mirrored start (next new game)", game.mirroredStart, b -> game.mirroredStart = b);
        addOption(options, "Save last game", game.saveLastGame, b -> game.saveLastGame = b);
        addOption(options, "Save settings on exit", game.saveSettings, b -> game.saveSettings = b);
        addOption(options, "Left click to pass", game.leftClickToPass, b -> game.leftClickToPass = b);
        addOption(options, "Right click to pass", game.rightClickToPass, b -> game.rightClickToPass = b);
        addOption(options, "Right click for forced move", game.rightClickForForcedMove,
                b -> game.rightClickForForcedMove = b);
        bar.add(options);

        setMenuBar(bar);
    }

    private void addItem(Menu menu, String label, Runnable action) {
        MenuItem item = new MenuItem(label);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    // a check box that sets a flag of the game and redraws the board
    private void addOption(Menu menu, String label, boolean state, Consumer<Boolean> set) {
        CheckboxMenuItem item = new CheckboxMenuItem(label, state);
        item.addItemListener(e -> {
            set.accept(e.getStateChange() == ItemEvent.SELECTED);
            // The repaint makes options such as Show legal moves and Show last move take effect on
            // the board at once.
            repaint();
        });
        menu.add(item);
    }

    // a submenu with one check box a value, the chosen one checked (names null: the values)
    private Menu choices(String label, String[] names, int[] values, int current, IntConsumer set) {
        Menu menu = new Menu(label);
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            // Only the item equal to the current value starts checked; if the current value is not
            // among the values, none is checked.
            CheckboxMenuItem item = new CheckboxMenuItem(names == null ? "" + value : names[i], value == current);
            item.addItemListener(e -> {
                // A CheckboxMenuItem toggles itself, so this loop makes the submenu behave like
                // radio buttons and re-checks an item that was clicked while already checked. For
                // example, with 3 checked, choosing 5 unchecks 3, checks 5 and sets 5.
                for (int j = 0; j < menu.getItemCount(); j++)
                    ((CheckboxMenuItem) menu.getItem(j)).setState(menu.getItem(j) == item);
                set.accept(value);
            });
            menu.add(item);
        }
        return menu;
    }

    // an item that asks for a time limit in ms; one that is not a number or below 0 is refused
    private void addTimeLimit(Menu menu, String name, IntSupplier get, IntConsumer set) {
        // The label shows the value read when the menu is built; it is refreshed after every
        // dialog.
        MenuItem item = new MenuItem(name + ": " + get.getAsInt() + " ms...");
        item.addActionListener(e -> {
            // The dialog is modal, so setVisible(true) below blocks until Enter, OK or closing the
            // window hides it.
            Dialog dialog = new Dialog(this, name, true);
            TextField field = new TextField("" + get.getAsInt(), 10);
            field.addActionListener(a -> dialog.setVisible(false));
            Button ok = new Button("OK");
            ok.addActionListener(a -> dialog.setVisible(false));
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent w) {
                    field.setText("" + get.getAsInt()); // closed: keep the old value
                    dialog.setVisible(false);
                }
            });
            dialog.add(new Label(name + " in ms, 0 for none:"), BorderLayout.NORTH);
            dialog.add(field, BorderLayout.CENTER);
            dialog.add(ok, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // Once the modal call returns, the dialog is disposed, and the text it held is read
            // afterwards.
            dialog.dispose();
            try {
                // The text is trimmed before parsing, so " 1500 " sets 1500. A value of "-5" is
                // ignored, and "abc" raises NumberFormatException, which is swallowed, leaving the
                // old value.
                int n = Integer.parseInt(field.getText().trim());
                if (n >= 0)
                    set.accept(n);
            } catch (NumberFormatException ex) {
            }
            // The label is refreshed from the getter, so after a refused input it still shows the
            // old value.
            item.setLabel(name + ": " + get.getAsInt() + " ms...");
        });
        menu.add(item);
    }

    // The info box. Game writes to it from the action threads, but a text area's peer may only be
    // changed on the event thread (else painting it can fail and end the action), so each change
    // is made there and awaited.
    private static class InfoBox extends TextArea {
        InfoBox() {
            // 16 rows by 32 columns, with a vertical scroll bar only.
            super("", 16, 32, TextArea.SCROLLBARS_VERTICAL_ONLY);
        }

        /**
         * Only setText and append are routed; getText is inherited and reads the text directly.
         */
        public void setText(String text) {
            onEventThread(() -> super.setText(text));
        }

        public void append(String text) {
            onEventThread(() -> super.append(text));
        }

        private static void onEventThread(Runnable change) {
            // EventQueue.invokeAndWait throws an Error when called on the dispatch thread, so a
            // change made there runs directly.
            if (EventQueue.isDispatchThread()) {
                change.run();
                return;
            }
            try {
                EventQueue.invokeAndWait(change);
            } catch (InterruptedException | InvocationTargetException e) {
                // The failure is rethrown unchecked to the thread that asked for the change; for
                // an action thread, act's finally still lowers the count.
                throw new RuntimeException(e);
            }
        }
    }
}
