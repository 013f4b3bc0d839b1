import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Draws the HUD pieces of the game canvas: the title bar, the footer credit line with its
// scrolling text, the left, right and OK buttons, and a rank label.
final class GameCanvas extends Canvas implements Runnable, PlayerListener {

  static GameCanvas self;

  static boolean ready = false;

  static String[] status_text = {
    "loading",
  };

  static int        game_state;

  static int        cam_pos_y = 0;

  static int        phase2;

  static Font       fnt_small  = Font.getFont (Font.FACE_MONOSPACE,
                                               Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static Font       fnt_bold   = Font.getFont (Font.FACE_MONOSPACE,
                                               Font.STYLE_BOLD, Font.SIZE_SMALL);

  static Graphics  g = null;

  // Draws on the shared graphics field; the parameter is not used.
  static void drawLeftButton (Graphics graphics, int arg, String name) {
    // Needs self and the shared g set before the call.
    g.setFont           (fnt_bold);
    g.setColor          (0xFFFFFF);
    // Positions are on a 128 by 128 grid scaled to the canvas; at width 240, x 20 becomes 37. A
    // larger arg moves the button up.
    g.drawString        (name, 20 * self.getWidth() / 128, (105 - arg) * self.getHeight() / 128, Graphics.TOP | Graphics.LEFT);
    drawDiagonalHatch (g, 6 * self.getWidth() / 128, (107-arg) * self.getHeight() / 128, 32, 11 * self.getWidth() / 128, 6 * self.getHeight() / 128);
  }

  static void drawOkButton (Graphics g) {
    // The right button draws through the shared field, not this parameter.
    drawRightButton (g, 0, "ok");
  }

  // Draws on the shared graphics field; the parameter is not used.
  static void drawRightButton (Graphics graphics, int arg, String name) {
    g.setFont           (fnt_bold);
    g.setColor          (0xFFFFFF);
    g.drawString        (name, 108 * self.getWidth() / 128, (105 - arg) * self.getHeight() / 128, Graphics.TOP | Graphics.RIGHT);
    drawDiagonalHatch (g, 111 * self.getWidth() / 128, (107-arg) * self.getHeight() / 128, 32, 11 * self.getWidth() / 128, 6 * self.getHeight() / 128);
  }

  /**
   * Values 0 to 5 map to D up to S+; anything else, including negatives, gives an empty string.
   */
  static String rankLabel(int pts_total) {
    if (pts_total == 0) {
      return "D";
    } else if (pts_total == 1) {
      return "C";
    } else if (pts_total == 2) {
      return "B";
    } else if (pts_total == 3) {
      return "A";
    } else if (pts_total == 4) {
      return "S";
    } else if (pts_total == 5) {
      return "S+";
    } else {
      return "";
    }
  }

  static void drawTitleBar(Graphics g, String string) {
      // The darker rectangle goes first so the lighter bar painted over it leaves an edge showing.
      g.setColor (0x3B3B3B);
      g.fillRect (1, 1, self.getWidth() - 6 - 4, 11 * self.getHeight() / 128 + 4);
      g.setColor (0x7D7D7D);
      g.fillRect (3, 3, self.getWidth() - 6, 11 * self.getHeight() / 128);
      g.setColor (0xFFFFFF);
      g.setFont  (fnt_bold);
      g.drawString (string, self.getWidth() / 2, 4 * self.getHeight() / 128, Graphics.HCENTER | Graphics.TOP);
  }

  static void drawFooter(Graphics g) {
    g.setColor  (0x828282);
    g.fillRect  (0, self.getHeight() - 9 * self.getHeight() / 128, self.getWidth(), 9 * self.getHeight() / 128);
    g.setColor  (0xBCBCBC);
    g.setFont   (fnt_small);
    // The text x starts at width plus 10 and moves one pixel left per call, repeating every width
    // plus five space widths; with width 128 and a 5-pixel space the period is 153, so x runs from
    // 138 down to -14.
    g.drawString (
            "examplesoft 2011",
            self.getWidth() + 5 * 2 - (phase2 %
                                       (self.getWidth() + 5 * fnt_small.charWidth(' ')))
            ,
            self.getHeight() - 9 * self.getHeight() / 128 - 1,
            Graphics.TOP | Graphics.LEFT);


    // Second copy one period behind, so the scrolling text wraps around.
    if (phase2 > self.getWidth() / 2) {
        g.drawString (
            "examplesoft 2011",
            self.getWidth() + 5 * 2 - (phase2 %
                                       (self.getWidth() + 5 * fnt_small.charWidth(' '))
                                      )
            - (self.getWidth() + 5 * fnt_small.charWidth(' '))
            ,
            self.getHeight() - 9 * self.getHeight() / 128 - 1,
            Graphics.TOP | Graphics.LEFT);
    }

    // Counts up on every call and is never reset here.
    phase2++;
  }
}
