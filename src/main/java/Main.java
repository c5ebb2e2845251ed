/*
 * Runs a small tile game as a MIDlet. startApp builds the clock, canvas, level and first text box,
 * then a thread calls update every 40 ms. Each pass handles FIRE, runs the text box and the active
 * sprites, and asks the canvas to repaint. Sprites live in a doubly linked list sorted by layer,
 * headed by firstSprite, while levelSprites keeps every level sprite in file order. Most state is
 * static and shared through static methods. The Graphics saved by paintScreen is the one the box
 * and drawing helpers draw on, so they use the latest paint's Graphics.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
   private static final int TILE_SIZE = 16;
   public static final int UNITS_PER_TILE = 49152;
   /**
    * 3072 units a pixel, 49152 / 16, so the tile at x 2 starts at 98304 units, pixel 32.
    */
   private static final int UNITS_PER_PIXEL = UNITS_PER_TILE / TILE_SIZE;
   // The text box: width in the high 32 bits, height in the low, in pixels
   private static final long TEXT_BOX = (long)160 << 32 | 56;
   /**
    * Created on the first startApp. pauseApp and hiding the canvas pause it, and showing the
    * canvas or a later startApp resumes it.
    */
   public static Stopwatch gameClock;
   public static int viewLeft;
   public static int viewTop;
   /**
    * Index of the last tile column that fits on screen: a 176-pixel-wide canvas gives (176 - 1) /
    * 16 = 10.
    */
   public static int viewRight;
   /**
    * Last visible tile row: a 220-pixel-high canvas gives 219 / 16 = 13.
    */
   public static int viewBottom;
   private static GameCanvas canvas;
   private static Graphics graphics;
   /**
    * Head of the layer-sorted list, or null when it is empty.
    */
   private static Sprite firstSprite;
   private static Vector levelSprites;
   private static int mapWidth;
   private static int mapHeight;
   /**
    * One bit per flag number, set by triggerSprite and cleared only by loadLevel.
    */
   private static int flags;
   /**
    * Game action of the latest key press, 0 for none. update consumes FIRE, and pollKeyAction
    * consumes anything.
    */
   private static int keyAction;
   private static long lastInput;
   private static boolean repaintNeeded;
   private static boolean fullRepaintNeeded;
   /**
    * fullRepaintNeeded is the pending request, and fullRedraw is its value for the paint in
    * progress.
    */
   private static boolean fullRedraw;
   private Paginator textBox;
   /**
    * Which of the three texts opens next, 0 to 2.
    */
   private int textIndex;
   /**
    * Tells a first start from a resume, and keeps the loop thread running.
    */
   private boolean running;

   protected void startApp() {
      // A later startApp only resumes the clock, and the level and text are kept.
      if(this.running) {
         gameClock.resume();
         return;
      }

      this.running = true;
      gameClock = new Stopwatch(null);
      gameClock.resume();
      canvas = new GameCanvas(this);
      viewRight = (canvas.getWidth() - 1) / TILE_SIZE;
      viewBottom = (canvas.getHeight() - 1) / TILE_SIZE;
      this.loadLevel();
      this.openTextBox();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(this).start();
   }

   protected void pauseApp() {
      gameClock.pause();
   }

   protected void destroyApp(boolean unconditional) {
      this.running = false;
   }

   public void run() {
      // Ends after destroyApp clears running, at most one pass and one 40 ms sleep later.
      while(this.running) {
         this.update();

         try {
            Thread.sleep(40L);
         } catch(InterruptedException e) {
         }
      }

   }

   // One pass of the game loop
   final void update() {
      gameClock.update();
      // FIRE is cleared so it acts once. A result of -128 opens the next text in the cycle, and
      // any other result makes the box advance.
      if(keyAction == Canvas.FIRE) {
         keyAction = 0;
         if(this.textBox.getResult() == -128) {
            this.openTextBox();
         } else {
            this.textBox.advance();
         }
      }

      this.textBox.update();

      // Sprites run in layer order, and inactive ones are skipped.
      for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.next) {
         if(sprite.active) {
            sprite.tick();
         }
      }

      // While Sprite.count is above zero, every pass asks for a full repaint.
      if(Sprite.count > 0) {
         setRepaintNeeded(true);
      }

      // The canvas is asked only when something flagged a repaint since the last paint.
      if(repaintNeeded) {
         canvas.requestRepaint();
      }

   }

   private void openTextBox() {
      // Index 0 gives an Advancer, 1 a Paginator and 2 a Selector, each read from /text plus the
      // index plus .txt. The index then wraps, so the fourth call reads /text0.txt again.
      this.textBox = this.textIndex == 0?new Advancer():(this.textIndex == 1?new Paginator():new Selector());
      this.textBox.initPage(TEXT_BOX, Font.STYLE_PLAIN, 0xffffff, 0);
      this.textBox.setText(this.readText("/text" + this.textIndex + ".txt"));
      this.textIndex = (this.textIndex + 1) % 3;
      // Full repaint, so the arrows are redrawn with the new box.
      setRepaintNeeded(true);
   }

   private String readText(String name) {
      StringBuffer text = new StringBuffer();
      InputStream input = this.getClass().getResourceAsStream(name);

      try {
         // Each byte becomes one char, so a multi-byte UTF-8 character turns into several chars.
         for(int c = input.read(); c >= 0; c = input.read()) {
            text.append((char)c);
         }

         input.close();
      } catch(IOException e) {
         // An I/O failure is rethrown unchecked, keeping only its message.
         throw new RuntimeException(e.getMessage());
      }

      return text.toString();
   }

   // The level: the map's width and height in tiles, then a sprite a line: type, x, y and
   // the flag number (triggers) or the velocity's x and y in units a tick (movers)
   private void loadLevel() {
      String level = this.readText("/level.txt");
      // One slot per character is enough, since each number takes at least one character.
      int[] values = new int[level.length()];
      int count = 0;
      int start = -1;

      // Any char up to a space, line breaks and tabs included, separates numbers. Running on to i
      // == length flushes a number that ends the text.
      for(int i = 0; i <= level.length(); ++i) {
         if(i < level.length() && level.charAt(i) > ' ') {
            if(start < 0) {
               start = i;
            }
         } else if(start >= 0) {
            // parseInt throws NumberFormatException on a token that is not an integer.
            values[count++] = Integer.parseInt(level.substring(start, i));
            start = -1;
         }
      }

      mapWidth = values[0];
      mapHeight = values[1];
      firstSprite = null;
      levelSprites = new Vector();
      flags = 0;

      // Each record uses 4 values for types up to 12 and 5 above: "3 2 5 0" is type 3 on tile (2,
      // 5) with flag 0, and "13 1 1 6144 0" is a type-13 sprite with velocity (6144, 0).
      for(int i = 2; i < count; ) {
         int type = values[i];
         // Tile (2, 5) becomes x 98304, y 245760 units.
         long position = packPosition(values[i + 1], values[i + 2]);
         Sprite sprite;
         if(type <= 12) {
            sprite = Sprite.createIndexed(this, type, values[i + 3]);
            sprite.setPosition(position);
            i += 4;
         } else {
            // The mask keeps a negative y velocity from filling the high half with ones, so (6144,
            // -1) packs to 6144 << 32 | 0xffffffff.
            sprite = Sprite.createMoving(this, type, position, (long)values[i + 3] << 32 | values[i + 4] & 0xffffffffL);
            i += 5;
         }

         // File order makes code -1 in spriteForCode the first record.
         levelSprites.addElement(sprite);
      }

   }

   public final void paintScreen(Graphics graphics, int width, int height) {
      Main.graphics = graphics;
      // The full request is consumed here, and requests made while painting count for the next
      // paint.
      fullRedraw = fullRepaintNeeded;
      fullRepaintNeeded = false;
      repaintNeeded = false;
      // On a 176 by 220 screen the box sits at x (176 - 160) / 2 = 8, y 220 - 56 - 4 = 160.
      int boxX = (width - boxWidth(TEXT_BOX)) / 2;
      int boxY = height - boxHeight(TEXT_BOX) - 4;
      // Only a full redraw clears the screen and draws sprites and arrows. Otherwise just the text
      // box is drawn over the last frame.
      if(fullRedraw) {
         graphics.setColor(PaletteTable.colors[0]);
         graphics.fillRect(0, 0, width, height);

         // List order is layer order, so higher layers paint over lower ones.
         for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.next) {
            if(sprite.visible) {
               sprite.draw();
            }
         }

         graphics.setColor(0xffffff);
         if(Paginator.hasMore()) {
            // Upward triangle with its tip at the box top, x width - 5, which is 171 on a 176-wide
            // screen.
            graphics.fillTriangle(width - 5, boxY, width - 8, boxY + 4, width - 2, boxY + 4);
         }

         if(Paginator.isReady()) {
            int bottom = boxY + boxHeight(TEXT_BOX);
            // Downward triangle with its tip at the box bottom, y 216 for a box at 160.
            graphics.fillTriangle(width - 5, bottom, width - 8, bottom - 4, width - 2, bottom - 4);
         }
      }

      this.textBox.drawAt(graphics, boxX, boxY);
   }

   public static boolean isFullRedraw() {
      return fullRedraw;
   }

   public static void setRepaintNeeded(boolean full) {
      // A full request stays pending until the next paint, so a later partial request can't
      // downgrade it.
      fullRepaintNeeded = fullRepaintNeeded || full;
      repaintNeeded = true;
   }

   public static void onTextStateChanged() {
      setRepaintNeeded(true);
   }

   public static void onPageChanged() {
      setRepaintNeeded(true);
   }

   public static void onShowNotify() {
      gameClock.resume();
   }

   public static void onHideNotify() {
      gameClock.pause();
   }

   public static long currentTime() {
      return System.currentTimeMillis();
   }

   public static long timeIfElapsed(long since, int delay) {
      long now = currentTime();
      // With since 1000 and delay 800, now 1700 gives -1 and now 1800 gives 1800.
      return now - since >= delay?now:-1L;
   }

   public static int min(int first, int second) {
      return Math.min(first, second);
   }

   public static void onKeyPressed(int keyCode) {
      lastInput = currentTime();
      // Only the latest press is kept, and one not yet consumed is overwritten.
      keyAction = canvas.getGameAction(keyCode);
   }

   public static void onKeyReleased(int keyCode) {
      lastInput = currentTime();
   }

   public static long lastInputTime() {
      return lastInput;
   }

   public static int pollKeyAction() {
      int action = keyAction;
      keyAction = 0;
      // The key is cleared whatever it was. UP maps to 1, DOWN to 4, and anything else, FIRE
      // included, to 0.
      return action == Canvas.UP?1:(action == Canvas.DOWN?4:0);
   }

   public static int boxWidth(long id) {
      return (int)(id >> 32);
   }

   public static int boxHeight(long id) {
      return (int)id;
   }

   public static void beginTextBox(long id, int x, int y) {
      // Pair with endTextBox. Until then coordinates are relative to the box's top left, and
      // drawing is clipped to the box.
      graphics.translate(x, y);
      graphics.setClip(0, 0, boxWidth(id), boxHeight(id));
   }

   public static void endTextBox() {
      // Subtracting the current translation returns the origin to 0, 0 whatever was translated
      // before, and the clip goes back to the whole canvas.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
   }

   public static int fontStateAt(int previous, String text, int offset, int color, int style) {
      // previous, text, offset and color are ignored, so the state is just the font style.
      return style;
   }

   public static int lineHeight(int fontState) {
      return Font.getFont(Font.FACE_SYSTEM, fontState, Font.SIZE_MEDIUM).getHeight();
   }

   // Characters from offset that make the next line: through a line break or a page marker,
   // or the words that fit in width
   public static int measureLine(int fontState, int width, String text, int offset) {
      Font font = Font.getFont(Font.FACE_SYSTEM, fontState, Font.SIZE_MEDIUM);
      int wordEnd = offset;

      for(int i = offset; i < text.length(); ++i) {
         // A line break counts as the line's last character, so "ab\ncd" at offset 0 gives 3.
         if(text.charAt(i) == '\n') {
            return i + 1 - offset;
         }

         // A page marker counts whole, its three characters included.
         if(text.startsWith("{p}", i)) {
            return i + 3 - offset;
         }

         // Spaces aren't measured, and wordEnd moves past each one, so a wrapped line keeps its
         // trailing space.
         if(text.charAt(i) == ' ') {
            wordEnd = i + 1;
         } else if(font.substringWidth(text, offset, i + 1 - offset) > width) {
            // The width is measured from offset through i. When it is too wide, the line ends
            // after the last space. A single word wider than the box is cut before i, keeping at
            // least one character so the caller always moves on: width 1 gives 1.
            return wordEnd > offset?wordEnd - offset:Math.max(i - offset, 1);
         }
      }

      // The rest of the text, or 0 when offset is already at its end.
      return text.length() - offset;
   }

   public static void drawTextLines(Graphics graphics, int x, int y, String text, int offset, short[] lengths, int first, int count, int color, int style, int anchor) {
      Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
      graphics.setColor(color);
      graphics.setFont(font);

      // offset must be where line first starts. Each line then advances it by its full stored
      // length, breaks and markers included.
      for(int line = first; line < first + count; ++line) {
         int end = offset;
         // Stops at a line break or any '{', so neither a break nor a page marker is drawn, nor
         // anything after a '{' on that line.
         while(end < offset + lengths[line] && text.charAt(end) != '\n' && text.charAt(end) != '{') {
            ++end;
         }

         graphics.drawSubstring(text, offset, end - offset, x, y, anchor);
         offset += lengths[line];
         y += font.getHeight();
      }

   }

   public static long packPosition(int x, int y) {
      // x goes to the high 32 bits and y to the low, and the mask stops a negative y from setting
      // the high half. The multiplication is int arithmetic, so tile numbers must stay at most
      // 43690.
      return (long)(x * UNITS_PER_TILE) << 32 | y * UNITS_PER_TILE & 0xffffffffL;
   }

   public static boolean isValidPosition(long position) {
      int x = (int)(position >> 32);
      int y = (int)position;
      // Valid inside the map: 0 up to, but not including, the width or height times
      // UNITS_PER_TILE.
      return x >= 0 && y >= 0 && x < mapWidth * UNITS_PER_TILE && y < mapHeight * UNITS_PER_TILE;
   }

   public static void placeSprite(Sprite sprite) {
      // Placing an active sprite again does nothing, so it is never linked twice.
      if(!sprite.active) {
         sprite.activate();
         insertSprite(sprite, null, firstSprite);
      }

   }

   public static void removeSprite(Sprite sprite) {
      unlinkSprite(sprite);
      sprite.deactivate();
   }

   public static void unlinkSprite(Sprite sprite) {
      // Moving the head on keeps firstSprite valid when the first sprite leaves.
      if(firstSprite == sprite) {
         firstSprite = sprite.next;
      }

      Sprite.link(sprite.prev, sprite.next);
   }

   // Links the sprite in after the sprites of its layer and lower ones, searching from previous and next
   public static void insertSprite(Sprite sprite, Sprite previous, Sprite next) {
      int layer = sprite.getLayer();
      // previous and next must be neighbours. This walk backs up past higher layers, and the next
      // one moves forward past equal and lower ones. With layers 1, 2, 2, 3 and a layer-2 sprite
      // inserted from the head, it lands between the second 2 and the 3.
      while(previous != null && previous.getLayer() > layer) {
         next = previous;
         previous = previous.prev;
      }

      while(next != null && next.getLayer() <= layer) {
         previous = next;
         next = next.next;
      }

      Sprite.link(previous, sprite);
      Sprite.link(sprite, next);
      // No predecessor means it becomes the head.
      if(previous == null) {
         firstSprite = sprite;
      }

   }

   public static void moveSprite(Sprite sprite, long oldPosition) {
      // Every move asks for a full repaint.
      setRepaintNeeded(true);
   }

   public static Sprite spriteForCode(byte code) {
      // Codes are negative: -1 gives the first level sprite and -6 the sixth. A code of 0 or above
      // is out of range.
      return (Sprite)levelSprites.elementAt(-code - 1);
   }

   public static boolean isFlagSet(int flag) {
      // Java shifts an int by the low five bits of the count, so flag 32 would test bit 0.
      return (flags & 1 << flag) != 0;
   }

   public static void triggerSprite(Sprite trigger) {
      // A set flag makes the trigger inert, so each flag fires at most once.
      if(isFlagSet(trigger.param)) {
         return;
      }

      for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.next) {
         // Another solid sprite with the trigger's x and y sets the flag and starts a timed sprite
         // of the trigger's type plus 12 at its position. Only the first match counts.
         if(sprite != trigger && sprite.isSolid() && sprite.getX() == trigger.getX() && sprite.getY() == trigger.getY()) {
            flags |= 1 << trigger.param;
            Sprite.createTimed(trigger.game, trigger.type + 12, trigger.position);
            return;
         }
      }

   }

   // Animations 84 to 90 (the movers): long enough to cross the map
   public static int animationLength(int anim) {
      // Returns the same 10000 whatever anim is.
      return 10000;
   }

   // The art is missing: a disc in the colour, mixed with the background by alpha percent
   public static void drawEffect(Sprite sprite, int image, int frame, int color, int size, int alpha) {
      int background = PaletteTable.colors[0];
      int mixed = 0;

      for(int shift = 0; shift < 24; shift += 8) {
         // Blends each of the three colour bytes. Red 255 over a background red of 0 at alpha 40
         // gives (255 * 40 + 0 * 60) / 100 = 102. Alpha 100 gives the colour, and 0 the
         // background.
         mixed |= ((color >> shift & 255) * alpha + (background >> shift & 255) * (100 - alpha)) / 100 << shift;
      }

      graphics.setColor(mixed);
      // Fixed units divided by 3072 give pixels. The disc is centred in its tile, so size 10 is
      // offset (16 - 10) / 2 = 3.
      graphics.fillArc(sprite.getXFixed() / UNITS_PER_PIXEL + (TILE_SIZE - size) / 2, sprite.getYFixed() / UNITS_PER_PIXEL + (TILE_SIZE - size) / 2, size, size, 0, 360);
   }

   // The art is missing: a square one tile wide
   public static void drawAnimation(Sprite sprite, int anim, int time) {
      graphics.setColor(0xffffff);
      // anim and time are not used, so every animation draws the same square.
      graphics.fillRect(sprite.getXFixed() / UNITS_PER_PIXEL, sprite.getYFixed() / UNITS_PER_PIXEL, TILE_SIZE, TILE_SIZE);
   }
}
