/*
 * Turns a direction press from the on-screen DPad into key events sent through the activity, and
 * keeps the overlay visible while presses continue. The calling thread shows the overlay and
 * reschedules its hide task. A new background thread then sends the key, pauses, and sends it
 * again. Directions outside 0 to 4 only show the overlay and reschedule the hide.
 */
package app.tv.playback;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.common.DpadView;

/**
 * Wires the on-screen DPad overlay buttons to send synthetic key events.
 */
public final class DpadKeyListener implements DpadView.DirectionListener {
    public final MainActivity activity;

    public DpadKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    // Directions: 0 down, 1 left, 2 up, 3 right, 4 center.
    @Override
    public final void onDirection(int direction) {
        MainActivity a = activity;
        a.contentFrame.hasFocusable();
        a.dpadOverlay.setVisibility(View.VISIBLE);
        Handler handler = a.dpadHandler;
        Runnable resetTask = a.hideDpadRunnable;
        // Removing the old hide task before posting keeps only one pending, so repeated presses
        // keep the overlay up until 5 seconds after the last press.
        handler.removeCallbacks(resetTask);
        handler.postDelayed(resetTask, 5000L);

        // Each press starts its own thread, so presses in quick succession send their keys
        // concurrently.
        Thread t;
        switch (direction) {
            case 4:
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SystemClock.uptimeMillis();
                            // The first send depends on the content frame having something
                            // focusable; when it doesn't, only the second, unconditional send
                            // happens, so a press gives one or two key events.
                            if (activity.contentFrame.hasFocusable())
                                a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
                            try {
                                // Center uses a 20 ms pause instead of the arrows' 200 ms; an
                                // interrupted sleep is printed and the second send still happens.
                                Thread.sleep(20L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
                        } catch (Exception ex) {
                            // Exceptions from the sends are printed here and end only this thread;
                            // onDirection has already returned by then.
                            ex.printStackTrace();
                        }
                    }
                });
                break;
            case 3:
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SystemClock.uptimeMillis();
                            // Arrow keys also skip the first send while the overlay manager's menu
                            // is visible; the second send after the 200 ms pause ignores both
                            // checks.
                            if (activity.contentFrame.hasFocusable() &&
                                    !activity.overlayManager.menu.visible)
                                a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                break;
            case 0:
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SystemClock.uptimeMillis();
                            // Same guard as the right arrow, applied to the down key.
                            if (activity.contentFrame.hasFocusable() &&
                                    !activity.overlayManager.menu.visible)
                                a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                break;
            case 1:
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SystemClock.uptimeMillis();
                            // Same guard as the right arrow, applied to the left key.
                            if (activity.contentFrame.hasFocusable() &&
                                    !activity.overlayManager.menu.visible)
                                a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                break;
            case 2:
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SystemClock.uptimeMillis();
                            // Same guard as the right arrow, applied to the up key.
                            if (activity.contentFrame.hasFocusable() &&
                                    !activity.overlayManager.menu.visible)
                                a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            SystemClock.uptimeMillis();
                            a.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                break;
            default:
                return;
        }
        // The chosen task runs off the calling thread, so onDirection returns before any key is
        // sent.
        t.start();
    }
}
