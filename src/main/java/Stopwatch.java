/*
 * Pausable millisecond counter. Its time source is the system clock, or another Stopwatch's
 * elapsed value when a source is given, so stopwatches can be chained. The state is 0 for reset, 1
 * for running and 2 for paused. Paused spans are added to accumulated and subtracted from elapsed.
 * elapsed changes only when update runs.
 */
import java.util.Random;

public final class Stopwatch {
   private long pauseTime;
   private long accumulated;
   private long lastStart;
   private int state = 0;
   private Stopwatch source;
   public int elapsed;
   public static Random random = new Random();

   public Stopwatch(Stopwatch source) {
      this.source = source;
   }

   public static final int nextRandomInt() {
      return random.nextInt();
   }

   public final void resume() {
      long now = this.now();
      switch(this.state) {
      // Start time is recorded only from reset. The case then falls through to the break.
      case 0:
         this.lastStart = now;
      case 1:
      default:
         break;
      case 2:
         // Paused at 5000 and resumed at 7000 adds 2000.
         this.accumulated += now - this.pauseTime;
      }

      this.state = 1;
      this.update();
   }

   public final void pause() {
      if(this.state == 1) {
         this.update();
         this.pauseTime = this.now();
         this.state = 2;
      }
   }

   public final void reset() {
      this.elapsed = 0;
      this.pauseTime = 0L;
      this.lastStart = 0L;
      this.accumulated = 0L;
      this.state = 0;
   }

   public final void update() {
      if(this.state == 1) {
         long now = this.now();
         // With lastStart 1000, accumulated 2000 and now 10000, elapsed is 7000.
         this.elapsed = (int)(now - this.lastStart - this.accumulated);
      }

   }

   private final long now() {
      return this.source == null?System.currentTimeMillis():this.source.elapsed;
   }
}
