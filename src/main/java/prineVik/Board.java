package prineVik;

import java.awt.Point;

/**
 * Takes care of all "legal board" things: discs, turn, and the move record with undo/redo.
 *
 * Board is {(0,0),...,(7,7)} with:
 *
 * (0,0)...(7,0)
 *    .       .
 *    .       .
 *    .       .
 * (0,7)...(7,7)
 */

public class Board {
  
  /// Pieces.
  /// Can be a manually set board's complete collection of discs, or a single disc's content
  public static final byte EMPTY = 0;
  public static final byte BLACK = 1;
  public static final byte WHITE = 2;
  /**
   * PASS lies outside 0..63, so a moves[] entry can never be mistaken for a square, and print()
   * never marks it on the grid.
   */
  public static final byte PASS = 89;//outside the 0..63 square range

  /// Given a square x,y, pierce through (x+dx,y+dy) to find a potential other and mine sandwich
  public static final byte [][] DIRECTION = 
    { {  1 ,  0 },	/// Right
      {  1 ,  1 },      /// Right-down
      {  0 ,  1 },      /// Down
      { -1 ,  1 },      /// Left-down
      { -1 ,  0 },      /// Left
      { -1 , -1 },      /// Left-up
      {  0 , -1 },      /// Up
      {  1 , -1 } };	/// Up-right
  
  //Board contents, moves, current ply/move fields
  private byte[][] boards;
  private byte[] moves;
  private int plies;
  private int moveIndex; //for undo/redo
  private int highestMove; //for redo
  private byte turn;
  private boolean mirrored;
  
  public Board () { this(false); }
  public Board(boolean mirror){
    // One snapshot per ply: boards[0] is the opening and boards[60] the full board. The current
    // board is boards[plies], so undo and redo only move the index and never copy.
    boards = new byte[61][64];
    // Passes take slots here without adding a ply, so this array is longer than boards.
    moves = new byte[128]; //that should be more than enough!
    plies = 0;
    moveIndex = 0;
    highestMove = 0;
    turn = 1;
    mirrored = mirror;
    byte[] b = boards[0];
    for (int i = 0; i < 64; i++) b[i] = EMPTY;
    //Traditional Othello has center squares D4, E5, D5, E4
    //Either standard: D4,E5: white  E4,D5: black
    //or mirrored:     D4,E5: black  E4,D5: white
    if (mirrored) {
      b[27] = BLACK;//D4
      b[28] = WHITE;//E4
      b[35] = WHITE;//D5
      b[36] = BLACK;//E5
    } else { //standard
      b[27] = WHITE;//D4
      b[28] = BLACK;//E4
      b[35] = BLACK;//D5
      b[36] = WHITE;//E5
    }
    // This sentinel pass at index 0 is where undo stops; getLastMove() returns it when no move has
    // been made.
    moves[0] = PASS; //we'll say you can't undo this initial 'pass'
  }
  
  /// set the piece at this index to this piece
  public void setPiece(int square, int piece) { boards[plies][square] = (byte) piece; }
  
  /// Specifying x and y takes longer: need to calculate the index first!
  /// set the piece at this x and y to this piece
  public void setPiece(int x, int y, int piece){ this.setPiece(conv2to1(x,y), piece); }
  
  /// get the piece at this index
  public int getPiece(int square) { return boards[plies][square]; }
  
  /// get the piece at this x and y coordinate
  public int getPiece(int x, int y) { return boards[plies][conv2to1(x,y)]; }
  
  /// switch this square's piece
  public void flipPiece(int square) { boards[plies][square] = other(boards[plies][square]); }
  
  /// switch the piece at this square
  public void flipPiece(int x, int y){ this.flipPiece(conv2to1(x,y)); }
  
  /// how many BLACK or WHITE are currently on the board
  public int getDiscCount(int piece) {
    int discs = 0;
    byte[] b = boards[plies];
    for (int i = 0; i < 64; i++) if (b[i] == piece) discs++;
    return discs;
  }
  
  /// total discs on the board
  public int getTotalDiscCount() { return plies+4; }
  
  /// the number of empty squares left on the board (inverse of game-stage N)
  public int getEmptyCount() { return 60 - plies; }
  
  /// Can check index from 0 to getTop() to see the moves recorded in this game
  /// Note that will include un-done moves, if this player has done any Undos
  public int getRecordedMove(int index) { return moves[index]; }
  
  /// How many discs have been placed in this game (passes are not counted)
  public int getN () { return plies; }
  
  /// The current 'move pointer': moves[M] is the last 'move' performed, including passes
  /// Because passes are counted, this may exceed getN().
  public int getM () { return moveIndex; }
  
  /// The fullest game has been recorded in moves[top], even if you're not fully redone()
  public int getTop () { return highestMove; }
  
  /// Whose turn is it? returns the 'byte' BLACK or WHITE
  public int whoseTurn(){ return turn; }
  
  /// is this game in mirrored mode?
  public boolean isMirrored() { return mirrored; }
  
  /// The most recent move, or if none, then we will return PASS, which can easily be checked
  public int getLastMove () {
    return moves[moveIndex]; // if undo'ed, this will be the latest un-undo-ed move
  }
  
  /// (x,y) is a legal position, and is empty, and makes a traditional-legal sandwich?
  public boolean legalMove(int x, int y) {
    byte[] b = boards[plies];
    byte square = conv2to1(x,y);
    // conv2to1 is only arithmetic; b[square] is read only after the range checks pass.
    if (x < 0 || x > 7 || y < 0 || y > 7 || b[square] != EMPTY) return false; //not legal nor empty
    
    //because this is an empty square, check if it's legal
    for (int i = 0; i < 8; i++) {
      //the neighbour in this direction must belong to the other player
      byte dx = DIRECTION[i][0];
      byte dy = DIRECTION[i][1];
      // The scan starts two squares out because the neighbour must be the opponent's. If that
      // second square is off the board, this direction cannot sandwich.
      int xx = x + 2*dx;
      int yy = y + 2*dy;
      if (onBoard(xx,yy) && b[conv2to1(x+dx,y+dy)] == other(turn)) {//this also saves on where we start the condition
    	 
    	// go until we see our color
    	while (onBoard(xx,yy) && b[conv2to1(xx,yy)] == other(turn)) { xx += dx; yy += dy; }
        if (onBoard(xx,yy) && b[conv2to1(xx,yy)] == turn) return true;//legal! invalid is: your-line, or hit-wall
      }
    }
    return false; //this x y is not a legal move
  }
  
  /// Can just use one coordinate index for you
  public boolean legalMove(int i){
    Point square = conv1to2(i); //conv1to2
    return legalMove(square.x, square.y);
  }
  
  /// Compute which moves are legal for turn, record in provided array
  public int findLegalMoves (boolean [] legal){
    int nlegal = 0;
    for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
      byte square = conv2to1(x,y);
      legal[square] = legalMove(x,y);
      if (legal[square]) nlegal++;
    }
    return nlegal;
  }
  
  /// Record the squares of legal moves in the given array, which must be large enough
  public int findLegalMoves (int [] legal){
    int nlegal = 0;
    for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
      byte square = conv2to1(x,y);
      if (legalMove(x,y)) legal[nlegal++] = square;
    }
    return nlegal;
  }
  
  public boolean hasLegalMove(){ return findLegalMoves(new boolean[64]) > 0; }
  
  /// The game is over when neither side has a legal move
  public boolean gameOver(){
    
    if (hasLegalMove()) return false; //early escape condition
    // legalMove() reads turn, so the turn is flipped briefly and must be flipped back before
    // returning.
    switchSide(); //check the other side
    boolean gameOver = !hasLegalMove();
    switchSide(); //return board to its original appearance (no turn switch!)
    return gameOver;
  }
  
  /// Make a move, flip appropriate pieces, switch turn
  public void makeMove (int x, int y) {
    
    byte[] b = boards[plies];
    // This writes the next snapshot, overwriting whatever a later redo would have shown for that
    // ply.
    byte[] B = boards[plies+1];
    byte square = conv2to1(x,y);
    int flipped = 0; //check if we flipped anything at all...
    for (int q = 0; q < 64; q++) B[q] = b[q];//make a copy over, only differences remain to flip!
    
    for (int i = 0; i < 8; i++) {
      //temporary coordinates, not Point because they might not be onBoard()
      byte dx = DIRECTION[i][0];
      byte dy = DIRECTION[i][1];
      int xx = x + 2*dx;
      int yy = y + 2*dy;
      //sandwich test
      //byte pattern: other*  turn
      if (onBoard(xx,yy) && b[conv2to1(x+dx,y+dy)] == other(turn)) {
        //this also saves on where we start the condition

        //continue until a non-other piece or end-of-board
    	while (onBoard(xx,yy) && b[conv2to1(xx,yy)] == other(turn)) { xx += dx; yy += dy; }
        if (onBoard(xx,yy) && b[conv2to1(xx,yy)] == turn) {
          
          //walk back toward the start square, flipping the other player's discs
          int xxx = xx - dx;
          int yyy = yy - dy;
          // The walk stops at the placed square because it is still EMPTY in b. B[square] is only
          // set after all directions are done.
          while (b[conv2to1(xxx,yyy)] == other(turn)) {
            B[conv2to1(xxx,yyy)] = turn;
            xxx -= dx;
            yyy -= dy;
            flipped++;
          }
        }
      }
    }
    
    // An illegal move ends the whole process rather than returning.
    if (flipped == 0) {
      System.err.println("ERROR: Illegal move received in makeMove()!");
      System.exit(1);
    }
    
    B[square] = turn;
    turn = other(turn);
    
    //keep track of moves and undo, etc
    plies++;
    moveIndex++;
    // Replaying the recorded move keeps the redo line and its later snapshots. Any other move cuts
    // the line at this point.
    if (moveIndex > highestMove || moves[moveIndex] != square) {
      highestMove = moveIndex;
      moves[moveIndex] = square;
    }
  }
  
  /// Can just use one coordinate index for you
  public void makeMove(int i){
    Point square = conv1to2(i); //conv1to2
    makeMove(square.x, square.y);
  }
  
  public void makePass () {
    moveIndex++; //be edit-able for UNDO/REDO
    turn = other(turn); //switch turn
    // This is the same redo-line rule as in makeMove(), with PASS as the recorded move.
    if (moveIndex > highestMove || moves[moveIndex] != PASS) {
      highestMove = moveIndex;
      moves[moveIndex] = PASS; //this invalid position is for PASS moves
    }
  }
  
  /// Switch turn without a valid move
  public void switchSide(){
    turn = other(turn);//switch turn
  }
  
  /// undoMove
  public boolean undoMove(){
    if (moveIndex == 0) return false;//no more moves to undo
    // A pass changed no board, so plies stays and only the turn and move pointer go back.
    if (moves[moveIndex] == PASS) {
      moveIndex--;
      turn = other(turn);
    } else {
      moveIndex--;
      plies--;
      turn = other(turn);
    }
    return true;//signal we undid
  }
  
  public boolean undoMoveIrreversible(){
	    if (moveIndex == 0) return false;//no more moves to undo
	    if (moves[moveIndex] == PASS) {
	      moveIndex--;
	      turn = other(turn);
	    } else {
	      moveIndex--;
	      plies--;
	      turn = other(turn);
	    }
	    // Unlike undoMove(), this drops everything after the pointer, so it cannot be redone.
	    highestMove = moveIndex;
	    return true;//signal we undid
	  }
  
  /// redoMove
  public boolean redoMove(){
    if (moveIndex == highestMove) return false;//no more moves to redo
    // This relies on boards[plies+1] still holding the snapshot from when the move was first made.
    if (moves[moveIndex+1] == PASS) {
      moveIndex++;
      turn = other(turn);
    } else {
      moveIndex++;
      plies++;
      turn = other(turn);
    }
    return true;//signal we redid
  }
  
  /// undo everything you can
  public int undoAll() {
    int i = 0;
    while (undoMove()) i++;
    return i;
  }
  
  /// redo everything you can
  public int redoAll() {
    int i = 0;
    while (redoMove()) i++;
    return i;
  }
  
  /// undo exactly (up to) n moves. Return the count you really undid.
  public int undo (int n) {
    int i = 0;
    while (i < n && undoMove()) i++;
    return i;
  }
  
  /// redo exactly (up to) n moves. Return the count you really redid.
  public int redo (int n) {
    int i = 0;
    while (i < n && redoMove()) i++;
    return i;
  }
  
  /// gets textual copy of the entire board, as well as who-is-turn and last move
  /// (does not encode moves, if they've undo'ed alot, they can't be decoded)
  public String getStringEncoding(){
    String s = "";
    byte[] b = boards[plies];//read the most recent board
    for (int i = 0; i < 64; i++) s += b[i];//contents
    s += turn;
    // The offset forces two digits, for example square 0 gives "10", square 63 gives "73" and PASS
    // gives "99". With 64 one-digit cells and one turn digit that makes 67 characters.
    s += 10 + moves[moveIndex];
    // Any cell or turn value of 10 or more lengthens the string and ends the process.
    if (s.length() != 67) {
      System.out.println("ERROR: length == " + s.length());
      System.exit(1);
    }
    return s;
  }
  
  public boolean canUndo(){ return moveIndex > 0; }
  public boolean canRedo(){ return moveIndex < highestMove; }
  
  /// Convert both-index board point to one-index square
  public static byte conv2to1(int x, int y) { return (byte)(x + (y<<3)); }

  /// Convert one-index square to both-index board point
  public static Point conv1to2(int i) { return new Point(i&7, i>>3); }
  
  /**
   * This swaps 1 and 2. EMPTY gives 3, so it only means anything for BLACK or WHITE.
   */
  public static byte other(int piece) { return (byte)(3 - piece); }
  
  public static boolean onBoard(int x, int y) { return (0 <= x && x < 8 && 0 <= y && y < 8); }
  
  public static String move2str(int square) { 
    // Adding 65 turns the column into a letter from 'A', for example 35 gives "D5".
    return ""+(char)((square&7)+65) + ((square>>3)+1);
  }
  
  public static String move2str(int x,int y) { 
    return ""+(char)(x+65) + (y+1);
  }

/// Pretty-print the Board, black, white, legal, last-move!
  public void print () {
    boolean [] legal = new boolean[64];
    findLegalMoves(legal);
    byte[] b = boards[plies];
    int lastMove = moves[moveIndex]; //current last move, marked with parentheses
    int bc = getDiscCount(BLACK), wc = getDiscCount(WHITE);
    System.out.print("\n     A B C D E F G H\n");
    for (int y = 0; y < 8; y++) {
      // A last move in column A needs its opening parenthesis in the row label's gap.
      if (lastMove == 8 * y) System.out.print("  "+ (y+1) + " (");
      else System.out.print("  "+ (y+1) + "  ");
      for (int x = 0; x < 8; x++) {
        byte square = conv2to1(x,y);
        String s = "";
        if (b[square] == BLACK) s = "X";
        else if (b[square] == WHITE) s = "O";
        else if (legal[square]) s = "+"; //legal move marker
        else s = ".";
        // The opening parenthesis goes in the gap before the last-move cell. At x == 7 the next
        // square starts a new row, which the row label check above handles.
        if (square + 1 == lastMove && x != 7) System.out.print(s+"(");
        else if (square == lastMove) System.out.print(s+")");
        else System.out.print(s + " ");
      }
      // The disc counts are printed beside the first two rows.
      if (y == 0) System.out.print("\tBlack: " + bc);
      else if (y == 1) System.out.print("\tWhite: " + wc);
      System.out.print("\n");
    }
    System.out.print("\n");
  }
}
