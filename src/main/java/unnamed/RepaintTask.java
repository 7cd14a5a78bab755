package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/** Timer task that requests a repaint of the main canvas. */
public final class RepaintTask extends TimerTask
{
    public final void run()
    {
        // Swallows any exception so that the Timer thread is not cancelled.
        try
        {
            ((Canvas) ProgressSaver.getCanvas()).repaint();
        }
        catch (Exception e) {}
    }
}
