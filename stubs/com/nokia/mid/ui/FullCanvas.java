// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), a device API that no registry serves:
// a Canvas that asks the host for full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands stay allowed here; Nokia's FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
