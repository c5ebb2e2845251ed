/**
 * Reveals a page of text one character at a time for a typewriter effect, using the line cache and
 * cursor state it shares with Paginator. update() adds characters to the current line as time
 * passes. Once a line is complete, the next update moves the cursor to the following line and
 * lowers the draw position by that line's height. It stops when the page's last line is fully
 * shown.
 */
public final class Advancer extends Paginator {
   public Advancer() {
      this.scrolling = true;
   }
   
   public final boolean isFinished() {
      // Finished only when the cursor is on the page's last line and every character of that line
      // is revealed.
      return cursor == firstLine + lineCount - 1 && partialLength >= lineLengths[cursor];
   }

   public final void update() {
      if(!this.isFinished()) {
         this.revealText();
      }

   }

   // Reveals the current line a few characters at a time and moves on once the line is complete
   private void revealText() {
      boolean lineComplete = partialLength >= lineLengths[cursor];
      if(lineComplete) {
         partialLength = 0;
         int fontState = Main.fontStateAt(-1, sourceText, consumedChars, color, style);
         scrollPos += Main.lineHeight(fontState);
         consumedChars += lineLengths[cursor];
         ++cursor;
      } else {
         long now = Main.currentTime();
         // One character is added per 30 ms. For example, 95 ms since lastUpdate gives 3 steps.
         // lastUpdate stays put while steps is 0, so short intervals add up until they make a full
         // step.
         int steps = (int)((now - lastUpdate) / 30L);
         partialLength = Main.min(partialLength + steps, lineLengths[cursor]);
         if(steps > 0) {
            lastUpdate = now;
         }
      }

      boolean finished = this.isFinished();
      if(finished) {
         Main.onTextStateChanged();
      }

      Main.setRepaintNeeded(finished);
   }
}
