/*
 * Holds the window title and the colors used to draw the game window, as static final fields of an
 * abstract class, so callers read them directly without creating an instance.
 */
package prineVik;

import java.awt.Color;

/**
 * Shared GUI constants: window title and colors.
 **/
public abstract class Util {
  
  public static final String WINDOW_TITLE = "MiddOthello";
  
  /**
   * Each Color takes red, green and blue components from 0 to 255.
   */
  public static final Color BOARD_BACKGROUND = new Color(58,128,68);
  public static final Color FOUR_DOTS = new Color(35,80,45);
  public static final Color BOARD_GRID = new Color(42,92,52);
  public static final Color BOARD_FRAME = new Color(140,107,82);
  /**
   * These are AWT colors, separate from Board's byte piece constants of the same names.
   */
  public static final Color BLACK = new Color(24,24,24);
  public static final Color WHITE = new Color(250,250,250);
  public static final Color LAST_MOVE_DOT = new Color(0,0,255);
  public static final Color LEGAL_MOVE_CROSS = new Color(255,63,63);
  public static final Color LABEL = new Color(74,41,0);
  public static final Color WINDOW_BACKGROUND = new Color(212,208,200);
  public static final Color TABLE_BACKGROUND = new Color(195,165,95);
}
