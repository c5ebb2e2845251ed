/**
 * Paginator that ignores page markers and, by default, scrolls one line per key action. update
 * does nothing until Main.timeIfElapsed gives a non-negative time for lastUpdate and 800.
 * lastUpdate moves only when a scroll happens, so scrolls are spaced out.
 */
public final class Selector extends Paginator {
   public Selector() {
      this.breakOnMarker = false;
   }

   public final void update() {
      long now = Main.timeIfElapsed(lastUpdate, 800);
      if(now < 0L) {
         return;
      }

      int action = Main.pollKeyAction();
      int previousFirst = firstLine;
      if(action == 1) {
         // breakOnMarker is public and can be set back to true. In that case moves go a whole page
         // at a time, as in Paginator.
         if(this.breakOnMarker) {
            this.rewindLine();
         } else {
            --firstLine;
         }
      } else if(action == 4) {
         firstLine += this.breakOnMarker?lineCount:1;
      }

      if(firstLine < 0) {
         firstLine = 0;
      } else if(firstLine > previousFirst && !isReady()) {
         firstLine = previousFirst;
      }

      if(firstLine != previousFirst) {
         this.layoutLines();
         Main.setRepaintNeeded(true);
         lastUpdate = now;
      }

   }
}
