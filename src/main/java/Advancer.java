public final class Advancer extends Paginator {
   public Advancer() {
      this.scrolling = true;
   }
   
   public final boolean isFinished() {
      boolean finished;
      if(cursor != firstLine + lineCount - 1 || partialLength < lineLengths[cursor]) {
         finished = false;
      } else {
         finished = true;
      }

      return finished;
   }

   public final void update() {
      if(!this.isFinished()) {
         this.revealText();
      }

   }

   // Reveals the current line a few characters at a time and moves on once the line is complete
   private void revealText() {
      boolean lineComplete = partialLength >= lineLengths[cursor];
      long now;
      if(lineComplete) {
         partialLength = 0;
         int fontState = Main.fontStateAt(-1, sourceText, consumedChars, color, style);
         scrollPos = scrollPos + Main.lineHeight(fontState) + 0;
         consumedChars += lineLengths[cursor];
         ++cursor;
      } else {
         now = Main.currentTime();
         int steps = (int)((now - lastUpdate) / 30L);
         partialLength = Main.min(partialLength + steps, lineLengths[cursor]);
         if(steps > 0) {
            lastUpdate = now;
         }
      }

      boolean finished;
      if(this.isFinished()) {
         Main.onTextStateChanged();
         finished = true;
      } else {
         finished = false;
      }

      Main.setRepaintNeeded(finished);
   }
}
