/*
 * Lays out and pages through one text inside a box whose width and height come from Main. Almost
 * all of the state is static, so every instance, including the Advancer and Selector subclasses,
 * works on the same text, page and cursor. The usual order is initPage for box size and style,
 * then setText, which resets and runs layoutLines. After that, update or advance moves firstLine
 * and lays the page out again, and draw renders it. Measured line lengths are cached by line
 * index, so moving back over a line does not measure it again.
 */
import javax.microedition.lcdui.Graphics;

public class Paginator {
   private int defaultResult;
   private boolean compact = false;
   private int maxLines;
   private int lineWidth;
   public boolean scrolling = false;
   public long boxId;
   public boolean wrapping = false;
   public boolean cyclic = false;
   public boolean breakOnMarker = true;
   public int style;
   public int color;
   private static boolean ready;
   public static String sourceText;
   public static int firstLine;
   public static int textOffset;
   /**
    * Character count of each line of the text, up to 100 lines. A value of -1 means the line has
    * not been measured yet.
    */
   public static short[] lineLengths = new short[100];
   public static int lineCount;
   public static long lastUpdate;
   public static int selectedLine;
   public static int pageOffset;
   public static int partialLength;
   public static int cursor;
   public static int consumedChars;
   public static int scrollPos;

   public final void draw(Graphics graphics) {
      this.drawAt(graphics, 0, 0);
   }

   public final void drawAt(Graphics graphics, int x, int y) {
      Main.beginTextBox(this.boxId, x, y);
      int anchor = this.compact?Graphics.TOP | Graphics.HCENTER:Graphics.TOP | Graphics.LEFT;
      if(this.scrolling && !this.isFinished()) {
         // Lines that are already complete are redrawn only on a full redraw. Otherwise only the
         // line being revealed is painted.
         if(Main.isFullRedraw()) {
            Main.drawTextLines(graphics, 0, 0, sourceText, textOffset, lineLengths, firstLine, cursor - firstLine, this.color, this.style, anchor);
         }

         // Draw only the revealed part of the current line
         short savedLength = lineLengths[cursor];
         // The length is shortened only for this one draw. Restoring it on the next line is
         // required, or the cache would keep the partial length and break layout and offsets.
         lineLengths[cursor] = (short)partialLength;
         Main.drawTextLines(graphics, 0, scrollPos, sourceText, consumedChars, lineLengths, cursor, 1, this.color, this.style, anchor);
         lineLengths[cursor] = savedLength;
      } else {
         // selectedLine is normally -1, so y equals pageOffset. A cyclic page starts at maxLines
         // and returns to 0 on the first advance.
         Main.drawTextLines(graphics, 0, selectedLine + pageOffset + 1, sourceText, textOffset, lineLengths, firstLine, lineCount, this.color, this.style, anchor);
      }

      Main.endTextBox();
   }

   /**
    * If the page is still being revealed, this shows it all at once. If the page is finished, it
    * moves to the next page.
    */
   public final void advance() {
      if(!this.isFinished()) {
         for(int i = cursor; i < firstLine + lineCount - 1; ++i) {
            consumedChars += lineLengths[i];
         }

         cursor = firstLine + lineCount - 1;
         partialLength = lineLengths[cursor];
      } else {
         // A cyclic page at a non-zero offset first moves back to offset 0 without changing any
         // lines.
         if(this.cyclic && pageOffset > 0) {
            pageOffset = 0;
         } else {
            firstLine += lineCount;
            if(this.scrolling) {
               partialLength = 0;

               for(int i = cursor; i < firstLine; ++i) {
                  consumedChars += lineLengths[i];
               }

               cursor = firstLine;
               scrollPos = 0;
            }

            // The new page starts one line earlier, on the previous page's last counted line, so a
            // line that only partly fit is shown again.
            if(this.wrapping) {
               selectedLine = -1;
               --firstLine;
            }
         }

         this.layoutLines();
      }

      lastUpdate = Main.currentTime();
      Main.setRepaintNeeded(true);
   }

   /**
    * The base class has nothing to reveal, so it is always finished. Advancer overrides this.
    */
   public boolean isFinished() {
      return true;
   }

   public static boolean isReady() {
      return ready;
   }

   public static boolean hasMore() {
      return firstLine > 0 || selectedLine < -1;
   }

   public final void layoutLines() {
      byte spacing = 0;
      // Starts at 0 when selectedLine is -1.
      int height = selectedLine + 1;
      lineCount = 0;
      // Must run first so that textOffset points to the start of firstLine.
      recalcOffset();
      int offset = textOffset;
      int fontState = -1;

      // Stops at the end of the text, when the box is full, or when the 100-entry cache runs out.
      while(offset < sourceText.length() && height < this.maxLines && firstLine + lineCount < 100) {
         fontState = Main.fontStateAt(fontState, sourceText, offset, this.color, this.style);
         if(lineLengths[firstLine + lineCount] < 0) {
            lineLengths[firstLine + lineCount] = (short)Main.measureLine(fontState, this.lineWidth, sourceText, offset);
         }

         height += Main.lineHeight(fontState) + spacing;
         if(this.wrapping?height < this.maxLines:height <= this.maxLines) {
            offset += lineLengths[firstLine + lineCount];
            if(!this.wrapping) {
               ++lineCount;
            }
         }

         if(this.wrapping) {
            ++lineCount;
         }

         // Stop at a page break marker inside the last line
         int lineStart = offset - lineLengths[firstLine + lineCount - 1];
         int markerIndex = sourceText.indexOf("{p}", lineStart);
         if(markerIndex >= lineStart && markerIndex < offset && this.breakOnMarker) {
            break;
         }
      }

      // More pages exist if text remains and the cache has room. A cyclic wrapping box also counts
      // while textOffset is inside the text. setReady tells Main only when this value changes.
      setReady(offset < sourceText.length() && firstLine + lineCount < 100 || this.wrapping && this.cyclic && textOffset < sourceText.length());
   }

   public final int getResult() {
      // Returns -128 once the last page is fully shown. Otherwise it returns the value given to
      // initPage.
      return !isReady() && this.isFinished()?-128:this.defaultResult;
   }

   /**
    * Sums the cached lengths of every line before firstLine. Those lines must already be measured,
    * or the -1 markers get added in.
    */
   public static void recalcOffset() {
      textOffset = 0;

      for(int i = 0; i < firstLine; ++i) {
         textOffset += lineLengths[i];
      }

   }

   /**
    * Moves firstLine back by as many lines as fit in one box height. It starts from textOffset, so
    * that must match firstLine.
    */
   public final void rewindLine() {
      byte spacing = 0;
      int offset = textOffset;
      int fontState = Main.fontStateAt(-1, sourceText, offset, this.color, this.style);
      int height = spacing + Main.lineHeight(fontState);

      for(boolean markerSeen = false; height <= this.maxLines && firstLine > 0; height += Main.lineHeight(fontState) + spacing) {
         int lineStart = offset - lineLengths[firstLine - 1];
         int markerIndex = sourceText.indexOf("{p}", lineStart);
         if(markerIndex >= lineStart && markerIndex < offset && this.breakOnMarker) {
            // The first marker line is still included because it ends the previous page. Reaching
            // a second marker stops the move.
            if(markerSeen) {
               return;
            }

            markerSeen = true;
         }

         --firstLine;
         offset = lineStart;
         fontState = Main.fontStateAt(-1, sourceText, offset, this.color, this.style);
      }

   }

   /**
    * Clears the line cache and the page position but does not lay out. setText has to follow.
    */
   public final void initPage(long boxId, int style, int color, int defaultResult) {
      this.boxId = boxId;
      this.lineWidth = Main.boxWidth(boxId);
      this.maxLines = Main.boxHeight(boxId);
      this.style = style;
      this.color = color;
      firstLine = 0;
      textOffset = 0;
      ready = true;
      this.defaultResult = defaultResult;
      resetLineLengths();
   }

   public final void setText(String text) {
      sourceText = text;
      // Cached lengths belong to the old text, so they are cleared before the new layout.
      resetLineLengths();
      this.reset();
      this.layoutLines();
   }

   public static void clearText() {
      sourceText = null;
   }

   private static void setReady(boolean value) {
      if(value != ready) {
         ready = value;
         Main.onTextStateChanged();
      }

   }

   private static void resetLineLengths() {
      for(int i = 0; i < 100; ++i) {
         lineLengths[i] = -1;
      }

   }

   public void update() {
      int action = Main.pollKeyAction();
      int previousFirst = firstLine;
      // Action 1 moves back one box height and action 4 moves forward one page. A forward move is
      // undone when no more pages exist.
      if(action == 1) {
         this.rewindLine();
      } else if(action == 4) {
         firstLine += lineCount;
      }

      if(firstLine < 0) {
         firstLine = 0;
      } else if(firstLine > previousFirst && !isReady()) {
         firstLine = previousFirst;
      }

      if(firstLine != previousFirst) {
         this.layoutLines();
         Main.setRepaintNeeded(true);
         Main.onPageChanged();
      }

   }

   private void reset() {
      firstLine = 0;
      textOffset = 0;
      ready = true;
      selectedLine = -1;
      // A cyclic page starts drawn one box height down. See the y offset in drawAt.
      pageOffset = this.cyclic?this.maxLines:0;
      partialLength = 0;
      cursor = 0;
      consumedChars = 0;
      scrollPos = 0;
      // Restarts the reveal timer so Advancer does not count time spent before this text.
      lastUpdate = Main.currentTime();
   }
}
