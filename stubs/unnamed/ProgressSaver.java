package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's client library, which cannot be had here. It serves no ads: its
 * one screen shows a plain notice over the game and hands the display back on any key or tap.
 */
public final class ProgressSaver extends Canvas {
  private static ProgressSaver canvas;
  private final Display display;
  private Displayable previous;
  private Timer timer;
  
  private ProgressSaver(MIDlet midlet) {
    display = Display.getDisplay(midlet);
  }
  
  /** Makes the ad screen; 0 lets the MIDlet go on. */
  public static int initialize(MIDlet midlet) {
    canvas = new ProgressSaver(midlet);
    return 0;
  }
  
  public static ProgressSaver getCanvas() {
    return canvas;
  }
  
  /** Puts the ad screen over the current one and repaints it every 100 ms while it shows. */
  public final void show() {
    previous = display.getCurrent();
    display.setCurrent(this);
    timer = new Timer();
    timer.schedule(new RepaintTask(),0,100);
  }
  
  private void close() {
    timer.cancel();
    display.setCurrent(previous);
  }
  
  protected final void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(0);
    g.drawString("Advertisement (stand-in)",getWidth() / 2,getHeight() / 2,Graphics.HCENTER | Graphics.BASELINE);
  }
  
  protected final void keyPressed(int keyCode) {
    close();
  }
  
  protected final void pointerPressed(int x, int y) {
    close();
  }
}
