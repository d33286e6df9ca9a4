/*
 * Unit tests of Board rules on hand-made positions: legal moves, flips in several directions,
 * passes, undo and redo with the kept redo line, the string encoding and game over. Squares are
 * numbered row by row from A1 = 0, so 19 is D3, and makeMove and legalMove take the column and
 * then the row.
 */
package prineVik;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {

    private static int[] legalMoves(Board board) {
        int[] legal = new int[64];
        // findLegalMoves returns how many entries it filled, and copyOf trims the array to that
        // count, so the assertions compare only the moves found, in the order the board reports
        // them.
        return java.util.Arrays.copyOf(legal, board.findLegalMoves(legal));
    }

    // an empty board with the given squares set, black to move
    private static Board position(int... squaresAndPieces) {
        // A new Board holds the start discs, so every square is cleared first. The arguments are
        // square-and-piece pairs; an odd count would fail on the last pair.
        Board board = new Board();
        for (int square = 0; square < 64; square++)
            board.setPiece(square, Board.EMPTY);
        for (int i = 0; i < squaresAndPieces.length; i += 2)
            board.setPiece(squaresAndPieces[i], squaresAndPieces[i + 1]);
        return board;
    }

    @Test
    public void legalMovesAtStandardAndMirroredStart() {
        assertArrayEquals(new int[] { 19, 26, 37, 44 }, legalMoves(new Board())); // D3 C4 F5 E6
        assertArrayEquals(new int[] { 20, 29, 34, 43 }, legalMoves(new Board(true))); // E3 F4 C5 D6
    }

    @Test
    public void moveFlipsInSeveralDirections() {
        // D4 empty; white discs to its right, below and below right, each closed by black
        Board board = position(28, Board.WHITE, 29, Board.BLACK, 35, Board.WHITE, 43, Board.BLACK,
                36, Board.WHITE, 45, Board.BLACK);
        // Black at D4 (27) closes E4 (28) with F4, D5 (35) with D6 and E5 (36) with F6. That gives
        // black its 3 discs plus 3 flipped plus the new one, 7 in all, and leaves white with 0.
        board.makeMove(3, 3);
        assertEquals(7, board.getDiscCount(Board.BLACK));
        assertEquals(0, board.getDiscCount(Board.WHITE));
        assertEquals(Board.WHITE, board.whoseTurn());
    }

    @Test
    public void legalMoveRefusesTakenOffBoardAndUnsandwichedSquares() {
        Board board = new Board();
        assertFalse(board.legalMove(3, 3)); // D4 is taken
        assertFalse(board.legalMove(-1, 2));
        assertFalse(board.legalMove(8, 3));
        assertFalse(board.legalMove(0, 0)); // A1 sandwiches nothing
        assertTrue(board.legalMove(3, 2));
    }

    @Test
    public void passCanBeUndoneAndRedone() {
        // Black on B1 cannot close the white disc on A1 against the edge, but white can play C1,
        // closing B1.
        Board board = position(0, Board.WHITE, 1, Board.BLACK); // black can't move, white can
        assertFalse(board.hasLegalMove());
        board.makePass();
        assertEquals(Board.WHITE, board.whoseTurn());
        assertEquals(Board.PASS, board.getLastMove());
        assertTrue(board.undoMove());
        assertEquals(Board.BLACK, board.whoseTurn());
        assertEquals(0, board.getM());
        assertTrue(board.redoMove());
        assertEquals(Board.WHITE, board.whoseTurn());
        assertEquals(1, board.getM());
        assertEquals(0, board.getN());
    }

    @Test
    public void replayKeepsRedoLineAndAnotherMoveCutsIt() {
        Board board = new Board();
        board.makeMove(3, 2); // D3
        board.makeMove(2, 2); // C3
        // Both moves are taken back, and C3 and D3 stay on the redo line.
        board.undo(2);
        // Replaying the recorded first move keeps the line, so the top stays at 2.
        board.makeMove(3, 2); // D3 again
        assertTrue(board.canRedo());
        assertEquals(2, board.getTop());
        // C5 differs from the recorded second move, so the line is cut and move 2 becomes 34,
        // which is C5.
        board.makeMove(2, 4); // C5 instead of C3
        assertFalse(board.canRedo());
        assertEquals(34, board.getRecordedMove(2));
        assertEquals(Board.WHITE, board.getPiece(2, 4));
    }

    @Test
    public void undoMoveIrreversibleLeavesNothingToRedo() {
        Board board = new Board();
        board.makeMove(3, 2);
        assertTrue(board.undoMoveIrreversible());
        assertFalse(board.canRedo());
        assertEquals(0, board.getTop());
        assertFalse(board.undoMoveIrreversible());
    }

    @Test
    public void stringEncodingAfterMoveAndPass() {
        Board board = new Board();
        board.makeMove(3, 2); // D3 flips D4
        char[] squares = "0".repeat(64).toCharArray();
        // One digit per square in index order: '1' for black, '2' for white. After D3, black holds
        // 19, 27, 28 and 35, and white holds 36.
        squares[19] = squares[27] = squares[28] = squares[35] = '1';
        squares[36] = '2';
        assertEquals(new String(squares) + "229", board.getStringEncoding());

        Board blocked = position(0, Board.WHITE, 1, Board.BLACK);
        blocked.makePass();
        assertEquals("21" + "0".repeat(62) + "299", blocked.getStringEncoding());
    }

    @Test
    public void gameOverOnlyWhenNeitherSideCanMove() {
        assertFalse(new Board().gameOver());
        Board board = position(0, Board.WHITE, 1, Board.BLACK);
        assertFalse(board.gameOver()); // black is blocked, white is not
        assertEquals(Board.BLACK, board.whoseTurn());
        board.makePass();
        // C1 flips B1, the only black disc, so neither side has a move left.
        board.makeMove(2, 0); // C1 takes the last black disc
        assertTrue(board.gameOver());
    }
}
