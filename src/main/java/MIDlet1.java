/*
 * MIDlet entry point: the first startApp builds the backlight controller, utilities and game into
 * static fields, pauseApp stops the slideshow and marks the next start as a resume, and destroyApp
 * tears the game down and clears the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {

   public static MIDlet1 instance = null;
   public static Game game;
   public static BacklightController backlight;
   public static TextCodec textCodec;
   public static ReaderUtil utils;
   private boolean resuming = false;

   public MIDlet1() { instance = this; }

   public final void startApp() {
      // A resume after a pause keeps the existing game instead of building a new one.
      if(resuming) {
         resuming = false;
      } else {
         System.gc();
         backlight = new BacklightController();
         ReaderUtil.setBacklight(true);
         utils = new ReaderUtil();
         ReaderUtil.collectGarbage();
         game = new Game();
      }
   }
   public final void pauseApp() { resuming = true; game.stopSlideshow(); }
   public final void destroyApp(boolean unconditional) {
      game.destroy();
      Display.getDisplay(this).setCurrent(null);
      game = null;
   }

   public static final void quit() { instance.destroyApp(true); instance.notifyDestroyed(); instance = null; }

}
