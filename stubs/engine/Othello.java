// Stand-in for the engine program engine/othello: not a real Othello engine. It answers the
// command lines that Game builds with the move that leaves the side to move the most discs.
import prineVik.Board;

public class Othello {

    public static void main(String[] args) {
        String position = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-vn")) {
                System.out.println("Greedy stand-in engine 1.0");
                return;
            }
            // -D, -E, -t, -st, -r and -tm are taken and not used
            if (args[i].equals("-gm") && i + 1 < args.length) position = args[i + 1];
        }
        if (position == null) {
            System.err.println("usage: othello -vn | othello [options] -gm position");
            System.exit(1);
        }

        // 64 squares, then the side to move; the last move that follows is not needed
        Board board = new Board();
        for (int square = 0; square < 64; square++) board.setPiece(square, position.charAt(square) - '0');
        int side = position.charAt(64) - '0';
        if (side != board.whoseTurn()) board.switchSide();

        int[] legal = new int[64];
        int count = board.findLegalMoves(legal);
        int best = -1, bestDiff = 0, exact = 999;
        for (int i = 0; i < count; i++) {
            board.makeMove(legal[i]);
            int diff = board.getDiscCount(side) - board.getDiscCount(Board.other(side));
            if (best < 0 || diff > bestDiff) {
                best = legal[i];
                bestDiff = diff;
                exact = board.gameOver() ? diff : 999;
            }
            board.undoMove();
        }
        if (best < 0) {
            System.err.println("no legal move");
            System.exit(1);
        }
        // move, nodes, depth, evaluation, exact score, empty squares, status
        System.out.println(best + " " + count + " 1 " + (double) bestDiff + " " + exact + " "
                + board.getEmptyCount() + " 0");
    }
}
