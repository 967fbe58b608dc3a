/*
 * Turns presses on the on-screen directional pad into real key events. Each press keeps the pad
 * visible, restarts its auto-hide timer, and starts a short-lived thread that injects a key down
 * and then a key up through Instrumentation. Codes 0 to 4 map to down, left, up, right and centre;
 * any other code only refreshes the pad. The injected key codes are the ones MainKeyListener
 * switches on for moving between tiles and opening the tile menu.
 */
package multiview;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tv.common.DpadView;

public final class DpadKeyHandler
    implements DpadView.OnDpadKeyListener
{
    public final MultiviewActivity activity;
    /**
     * Used only from worker threads, since sendKeySync waits until the event has been handled and
     * may not run on the main thread.
     */
    public final Instrumentation instrumentation;

    public DpadKeyHandler(MultiviewActivity multiviewActivity, Instrumentation instrumentation1)
    {
        activity = multiviewActivity;
        instrumentation = instrumentation1;
    }

    // Shows the on-screen pad again and injects the matching key as a down/up pair on a worker thread.
    @Override
    public final void onDpadKey(int i)
    {
        activity.dpadView.setVisibility(0);
        Handler handler = activity.hideHandler;
        // Removing the pending hide task before reposting it makes the five-second countdown start
        // over on each press instead of stacking several hide tasks.
        handler.removeCallbacks(activity.hideControlsTask);
        handler.postDelayed(activity.hideControlsTask, 5000L);
        // Code 0 is handled by the else branch at the end; codes above 4 or below 0 start no
        // thread.
        if (i != 0)
        {
            if (i == 1)
            {
                (new Thread(new Runnable() {

                    public final void run()
                    {
                        try
                        {
                            SystemClock.uptimeMillis();
                            try
                            {
                                // The thread waits 200 ms before injecting; an interrupted sleep
                                // is printed and the key is still sent.
                                Thread.sleep(200L);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            // Action 0 is ACTION_DOWN and action 1 ACTION_UP, so code 1 yields a
                            // full click of key code 21, DPAD_LEFT, with the down always sent
                            // first.
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 0, 21, 0, 0, 9, 105, 8, 513));
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 1, 21, 0, 0, 9, 105, 8, 513));
                            return;
                        }
                        catch (Exception exception1)
                        {
                            // If the down event throws, the up call is skipped and only the trace
                            // is printed.
                            exception1.printStackTrace();
                        }
                    }
                })).start();
                return;
            }
            if (i == 2)
            {
                (new Thread(new Runnable() {

                    public final void run()
                    {
                        try
                        {
                            SystemClock.uptimeMillis();
                            try
                            {
                                Thread.sleep(200L);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            // Code 2 sends key code 19, DPAD_UP, as the same down/up pair.
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 0, 19, 0, 0, 9, 103, 8, 513));
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 1, 19, 0, 0, 9, 103, 8, 513));
                            return;
                        }
                        catch (Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    }
                })).start();
                return;
            }
            if (i == 3)
            {
                (new Thread(new Runnable() {

                    public final void run()
                    {
                        try
                        {
                            SystemClock.uptimeMillis();
                            try
                            {
                                Thread.sleep(200L);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            // Code 3 sends key code 22, DPAD_RIGHT, as the same down/up pair.
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 0, 22, 0, 0, 9, 106, 8, 513));
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 1, 22, 0, 0, 9, 106, 8, 513));
                            return;
                        }
                        catch (Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    }
                })).start();
                return;
            }
            if (i == 4)
            {
                (new Thread(new Runnable() {

                    public final void run()
                    {
                        try
                        {
                            SystemClock.uptimeMillis();
                            try
                            {
                                // The centre key waits only 20 ms instead of 200 ms before its
                                // pair.
                                Thread.sleep(20L);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            // Code 4 sends key code 23, DPAD_CENTER, which MainKeyListener treats
                            // like Enter.
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 0, 23, 0, 0, 9, 353, 8, 513));
                            instrumentation.sendKeySync(new KeyEvent(0L, 0L, 1, 23, 0, 0, 9, 353, 8, 513));
                            return;
                        }
                        catch (Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    }
                })).start();
            }
        } else
        {
            (new Thread(new Runnable() {

                public final void run()
                {
                    try
                    {
                        SystemClock.uptimeMillis();
                        try
                        {
                            Thread.sleep(200L);
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        SystemClock.uptimeMillis();
                        // Code 0 sends key code 20, DPAD_DOWN, as the same down/up pair.
                        instrumentation.sendKeySync(new KeyEvent(0L, 0L, 0, 20, 0, 0, 9, 108, 8, 513));
                        instrumentation.sendKeySync(new KeyEvent(0L, 0L, 1, 20, 0, 0, 9, 108, 8, 513));
                        return;
                    }
                    catch (Exception exception1)
                    {
                        exception1.printStackTrace();
                    }
                }
            })).start();
        }
    }
}
