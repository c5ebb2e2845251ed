/*
 * Checks Main on a headless MicroEmulator device, through its static state and its painted pixels.
 * Each test starts a game and stops its loop thread, then calls update and paint itself, so timing
 * is in the test's hands. press sends a key through the canvas and runs one pass. Paints go into a
 * 176 by 220 image compared against the background colour and white. Sprite time comes from a
 * Stopwatch whose parent's elapsed field the test sets, and text time from moving
 * Paginator.lastUpdate back. Expected strings and positions depend on the text and level
 * resources.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DeviceControl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.*;

public class MainTest {
   /**
    * Key codes for keyPressed. The device's getGameAction must map them to UP, DOWN and FIRE for
    * press to act.
    */
   private static final int UP = -1;
   private static final int DOWN = -2;
   private static final int FIRE = -5;
   /**
    * Palette colour 0, which a full redraw fills the screen with.
    */
   private static final int BACKGROUND = PaletteTable.colors[0];

   /**
    * Installs the device once for the class, before any test creates a Display, Font or Image.
    */
   @BeforeClass
   public static void device() throws Exception {
      // A headless device, whose display component takes no repaints (tests paint by hand)
      EmulatorContext context = new EmulatorContext() {
         private FontManager fonts = new J2SEFontManager();
         private DeviceDisplay display = new J2SEDeviceDisplay(this);
         private InputMethod input = new J2SEInputMethod();
         private DisplayComponent component = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener listener) { }
            public void removeDisplayRepaintListener(DisplayRepaintListener listener) { }
            public MutableImage getDisplayImage() { return null; }
            public void repaintRequest(int x, int y, int width, int height) { }
         };
         public DisplayComponent getDisplayComponent() { return component; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return display; }
         public FontManager getDeviceFontManager() { return fonts; }
         public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
         public boolean platformRequest(String url) { return false; }
      };
      DeviceFactory.setDevice(DeviceImpl.create(context, MainTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
   }

   // Starts the game, then stops its loop thread, so that the test runs the loop's passes itself
   private static Main start() throws Exception {
      Main main = new Main();
      main.startApp();
      // destroyApp clears running, and the 100 ms wait outlasts the loop's 40 ms sleep, so the
      // thread has ended before the test's own update calls.
      main.destroyApp(true);
      Thread.sleep(100);
      return main;
   }

   private static GameCanvas canvas(Main main) {
      // The canvas startApp made current.
      return (GameCanvas)Display.getDisplay(main).getCurrent();
   }

   private static void press(Main main, int keyCode, int times) {
      for(int i = 0; i < times; ++i) {
         // keyPressed is followed by a single update, so each press is one pass and a FIRE is
         // handled within it.
         canvas(main).keyPressed(keyCode);
         main.update();
      }
   }

   private static Image paint(Main main) {
      // With this size, Main's box arithmetic puts the text box at x 8, y 160.
      Image screen = Image.createImage(176, 220);
      canvas(main).paint(screen.getGraphics());
      return screen;
   }

   private static int pixel(Image screen, int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Drops the alpha byte so colours compare as plain RGB.
      return rgb[0] & 0xffffff;
   }

   private static boolean blank(Image screen, int x, int y, int width, int height) {
      int[] rgb = new int[width * height];
      screen.getRGB(rgb, 0, width, x, y, width, height);
      for(int i = 0; i < rgb.length; ++i) {
         // Any pixel other than the background fails the check.
         if((rgb[i] & 0xffffff) != BACKGROUND) {
            return false;
         }
      }
      return true;
   }

   private static Sprite first(Sprite any) {
      // Walks back to the head, so counting covers the whole list from any member.
      while(any.prev != null) {
         any = any.prev;
      }
      return any;
   }

   private static int countSprites(Sprite any, int type) {
      int count = 0;
      for(Sprite sprite = first(any); sprite != null; sprite = sprite.next) {
         count += sprite.type == type?1:0;
      }
      return count;
   }

   @Test
   public void startShowsTheFieldAndTheFirstTextFullScreen() throws Exception {
      Main main = start();
      assertEquals(220, canvas(main).getHeight());
      main.update();
      Image screen = paint(main);
      // (100, 20) shows the field's background, and the first text line fills part of the strip at
      // the box's top left.
      assertEquals(BACKGROUND, pixel(screen, 100, 20));
      assertEquals(0xffffff, pixel(screen, 8, 40));
      assertFalse(blank(screen, 8, 160, 80, 14));
   }

   @Test
   public void typewriterRevealsACharacterEvery30MillisecondsAndFireTurnsPages() throws Exception {
      Main main = start();
      main.update();
      int typed = Paginator.partialLength;
      long since = Paginator.lastUpdate;
      Thread.sleep(100);
      main.update();
      // One character each 30 ms of lastUpdate's advance.
      assertEquals(typed + (Paginator.lastUpdate - since) / 30, Paginator.partialLength);
      // The first FIRE reveals the page: cursor on its last line, fully typed.
      press(main, FIRE, 1);
      main.update();
      assertEquals(Paginator.lineCount - 1, Paginator.cursor);
      assertEquals(Paginator.lineLengths[Paginator.cursor], Paginator.partialLength);
      // The second FIRE turns the page, with the cursor back on its first line.
      press(main, FIRE, 1);
      assertTrue(Paginator.sourceText.startsWith("A woken", Paginator.textOffset));
      assertEquals(Paginator.firstLine, Paginator.cursor);
      press(main, FIRE, 3);
      assertTrue(Paginator.sourceText.startsWith("Fire shows", Paginator.textOffset));
      // FIRE at the end of the first text opens the next one, from /text1.txt.
      press(main, FIRE, 1);
      assertTrue(Paginator.sourceText.startsWith("Down turns"));
   }

   @Test
   public void pagesWrapWordsTurnAtMarkersAndStopAtTheEnds() throws Exception {
      Main main = start();
      // Six FIRE presses, counted as in the previous test, open the second text.
      press(main, FIRE, 6);
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      String text = Paginator.sourceText;
      String line = text.substring(0, Paginator.lineLengths[0]);
      // The first line ends in a space and fits in 160 pixels, and adding the next word would not
      // fit.
      assertTrue(line.endsWith(" ") && font.stringWidth(line.trim()) <= 160);
      assertTrue(font.stringWidth(text.substring(0, text.indexOf(' ', line.length()))) > 160);
      Image screen = paint(main);
      // x 171 is width - 5. y 163 lies in the upper arrow, and y 213 in the lower one, whose tip
      // is at 216.
      assertEquals(BACKGROUND, pixel(screen, 171, 163));
      assertEquals(0xffffff, pixel(screen, 171, 213));
      String end = text.substring(line.length(), text.indexOf("{p}"));
      // The second line, at y 174, is drawn only up to the marker, and the rest of that line stays
      // background.
      assertTrue(blank(screen, 9 + font.stringWidth(end), 174, 160 - font.stringWidth(end), 14));
      press(main, DOWN, 1);
      // DOWN turns to the page after the marker.
      assertTrue(text.startsWith("A marker", Paginator.textOffset));
      assertTrue(Paginator.hasMore());
      press(main, UP, 2);
      assertEquals(0, Paginator.firstLine);
      press(main, DOWN, 5);
      // Five DOWN presses reach the last page, where the arrows swap.
      assertTrue(text.startsWith("Fire opens", Paginator.textOffset));
      screen = paint(main);
      assertEquals(0xffffff, pixel(screen, 171, 163));
      assertEquals(BACKGROUND, pixel(screen, 171, 213));
   }

   @Test
   public void listScrollsOneLineAtMostEvery800Milliseconds() throws Exception {
      Main main = start();
      // Ten FIRE presses reach the third text, a list.
      press(main, FIRE, 10);
      assertTrue(Paginator.sourceText.startsWith("Markers\n"));
      // Moving lastUpdate back fakes elapsed time. 700 ms is too soon, so DOWN doesn't scroll.
      Paginator.lastUpdate -= 700;
      press(main, DOWN, 1);
      assertEquals(0, Paginator.firstLine);
      Paginator.lastUpdate -= 100;
      // At 800 ms a plain update with no new key scrolls one line.
      main.update();
      assertEquals(1, Paginator.firstLine);
      // A DOWN straight after a scroll is held back.
      press(main, DOWN, 1);
      assertEquals(1, Paginator.firstLine);
      for(int i = 0; i < 2; ++i) {
         Paginator.lastUpdate -= 800;
         press(main, UP, 1);
      }
      assertEquals(0, Paginator.firstLine);
      for(int i = 0; i < 10; ++i) {
         Paginator.lastUpdate -= 800;
         press(main, DOWN, 1);
      }
      // Scrolling stops with firstLine plus lineCount at 8.
      assertEquals(8, Paginator.firstLine + Paginator.lineCount);
      assertFalse(Paginator.isReady());
   }

   @Test
   public void spritesMoveStopTriggerRippleAndVanish() throws Exception {
      Main main = start();
      Stopwatch time = new Stopwatch(null);
      // gameClock now reads a parent clock that the test advances by hand, 40 ms a pass like the
      // loop.
      Main.gameClock = new Stopwatch(time);
      Main.gameClock.resume();
      // Codes -1, -5, -6 and -7 are the 1st, 5th, 6th and 7th level records.
      Sprite trigger = Main.spriteForCode((byte)-1);
      Sprite hidden = Main.spriteForCode((byte)-5);
      Sprite mover = Main.spriteForCode((byte)-6);
      Sprite climber = Main.spriteForCode((byte)-7);
      int layer = 0;
      // The list must never fall in layer from head to tail.
      for(Sprite sprite = first(trigger); sprite != null; sprite = sprite.next) {
         assertTrue(sprite.getLayer() >= layer);
         layer = sprite.getLayer();
      }
      long position = mover.position;
      time.elapsed += 40;
      main.update();
      // One 40 ms tick moves the mover 6144 units along x, an eighth of a tile or 2 pixels.
      assertEquals(position + ((long)6144 << 32), mover.position);
      assertTrue(trigger.visible);
      assertFalse(hidden.visible);
      for(int i = 0; i < 30; ++i) {
         time.elapsed += 40;
         main.update();
      }
      // Type 20 is the timed sprite triggerSprite makes. One exists after 31 ticks, and none 120
      // ticks later.
      assertEquals(1, countSprites(trigger, 20));
      for(int i = 0; i < 120; ++i) {
         time.elapsed += 40;
         main.update();
      }
      assertEquals(0, countSprites(trigger, 20));
      assertTrue(Main.isFlagSet(0) && Main.isFlagSet(1) && !Main.isFlagSet(3));
      Image screen = paint(main);
      assertNotEquals(pixel(screen, 9 * 16 + 8, 8 * 16 + 8), pixel(screen, 3 * 16 + 8, 2 * 16 + 8));
      // The mover has stopped at x 15, and the climber has reached row 0.
      assertEquals(0L, mover.velocity);
      assertEquals(15, mover.getX());
      assertEquals(0, climber.getY());
      assertTrue(mover.active);
      // 10100 ms passes the 10000 ms animation length, so the mover is deactivated.
      time.elapsed = 10100;
      main.update();
      assertFalse(mover.active);
   }

   @Test
   public void gameClockStandsStillWhileTheCanvasIsHidden() throws Exception {
      Main main = start();
      // hideNotify pauses the clock, so the 200 ms sleep adds nothing.
      canvas(main).hideNotify();
      main.update();
      int hidden = Main.gameClock.elapsed;
      Thread.sleep(200);
      main.update();
      assertEquals(hidden, Main.gameClock.elapsed);
      // pauseApp while hidden, then showNotify resumes: the 20 ms sleep counts, and the hidden 200
      // ms don't.
      main.pauseApp();
      canvas(main).showNotify();
      Thread.sleep(20);
      main.update();
      assertTrue(Main.gameClock.elapsed - hidden >= 20 && Main.gameClock.elapsed - hidden < 200);
      // A clock on a parent already at 5000 starts from 0, so time before its first resume isn't
      // counted.
      Stopwatch time = new Stopwatch(null);
      time.elapsed = 5000;
      Stopwatch clock = new Stopwatch(time);
      clock.pause();
      clock.resume();
      assertEquals(0, clock.elapsed);
   }

   @Test
   public void lightsAreSetOnAtMostEveryFiveSeconds() throws Exception {
      Main main = start();
      // levels[0] keeps the last level set for light 0. The first paint sets 100, and a second
      // paint straight after sets nothing, as five seconds haven't passed.
      DeviceControl.levels[0] = 0;
      paint(main);
      assertEquals(100, DeviceControl.levels[0]);
      DeviceControl.levels[0] = 0;
      paint(main);
      assertEquals(0, DeviceControl.levels[0]);
   }

   @Test
   public void measureLineEndsAtBreaksAndCutsWordsWiderThanTheBox() throws Exception {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
      // A 52-letter word with no spaces is cut after more than one character, within 160 pixels.
      int cut = Main.measureLine(Font.STYLE_PLAIN, 160, word, 0);
      assertTrue(cut > 1 && cut < word.length() && font.substringWidth(word, 0, cut) <= 160);
      assertEquals(3, Main.measureLine(Font.STYLE_PLAIN, 160, "ab\ncd", 0));
      // A box 1 pixel wide still yields one character.
      assertEquals(1, Main.measureLine(Font.STYLE_PLAIN, 1, word, 0));
   }
}
