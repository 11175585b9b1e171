// Stand-in for the Motorola phones' lighting API (com.motorola.multimedia.Lighting), which no
// registry serves: there is no backlight here, so it prints the state asked for.
package com.motorola.multimedia;

public class Lighting {

   public static void backlightOn() {
      System.out.println("backlight (Motorola): on");
   }

   public static void backlightOff() {
      System.out.println("backlight (Motorola): off");
   }
}
