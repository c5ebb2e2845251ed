// Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), a device API that no registry serves:
// there is no light here, so it only keeps the level last given for each light.
package com.nokia.mid.ui;

public class DeviceControl {
   public static final int[] levels = new int[1];

   public static void setLights(int light, int level) {
      levels[light] = level;
   }
}
