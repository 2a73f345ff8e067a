import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Word wrapping for the font's widths. */
public final class TextWrap {

  /**
   * Splits text into lines no wider than width. A line break starts a new line and a blank line
   * stays as "". A word wider than width stands alone on its line. The lines are added to lines,
   * or to a new list when it is null.
   */
  public static String[] wrap(String text, Font font, Vector lines, int width) {
    if (lines == null) {
      lines = new Vector();
    }
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String line = "";
      int i = start;
      while (i < end) {
        int space = text.indexOf(' ', i);
        if (space < 0 || space > end) {
          space = end;
        }
        String word = text.substring(i, space);
        String joined = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && font.stringWidth(joined) > width) {
          lines.addElement(line);
          line = word;
        } else {
          line = joined;
        }
        i = space + 1;
      }
      lines.addElement(line);
      start = end + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
