/*
 * Detects at construction which vendor lighting API the handset provides and routes on/off
 * requests to it; when none is found, setBacklight does nothing and isSupported reports false.
 */
import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Light;

public class BacklightController {

   private byte backlightType = 0;

   /**
    * Each successful probe overwrites the previous result, so the later check wins when several
    * classes exist: Motorola over Nokia over Siemens.
    */
   public BacklightController() {
      try {
         Class.forName("com.siemens.mp.game.Light");
         backlightType = 1;
      } catch(Exception e) { }
      try {
         Class.forName("com.nokia.mid.ui.DeviceControl");
         backlightType = 2;
      } catch(Exception e) { }
      try {
         Class.forName("com.motorola.multimedia.Lighting");
         backlightType = 3;
      } catch(Exception e) { }
   }

   public final boolean isSupported() {
      return backlightType != 0;
   }

   public final void setBacklight(boolean on) {
      switch(backlightType) {
         case 1: // Siemens
            if(on) Light.setLightOn();
               else Light.setLightOff();
            break;
         case 2: // Nokia
            // Light number 0, the display backlight, is set to level 100 or level 0.
            if(on) DeviceControl.setLights(0, 100);
               else DeviceControl.setLights(0, 0);
            break;
         case 3: // Motorola
            if(on) Lighting.backlightOn();
               else Lighting.backlightOff();
            break;
      }
   }

}
