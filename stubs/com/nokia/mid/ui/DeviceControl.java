// Stand-in for the Nokia phones' device API (com.nokia.mid.ui.DeviceControl), which no registry
// serves: there is no backlight here, so it prints the level asked for.
package com.nokia.mid.ui;

public class DeviceControl {

   public static void setLights(int light, int level) {
      System.out.println("backlight (Nokia): light " + light + " at " + level);
   }
}
