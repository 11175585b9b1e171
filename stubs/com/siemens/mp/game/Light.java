// Stand-in for the Siemens phones' backlight API (com.siemens.mp.game.Light), which no registry
// serves: there is no backlight here, so it prints the state asked for.
package com.siemens.mp.game;

public class Light {

   public static void setLightOn() {
      System.out.println("backlight (Siemens): on");
   }

   public static void setLightOff() {
      System.out.println("backlight (Siemens): off");
   }
}
