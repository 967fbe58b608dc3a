/*
 * Keeps one shared StartupTimer in a static map, created on first request under a fixed key.
 */
package app.wellafen;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class TimerRegistry {


  static {
    TimeUnit.SECONDS.toMillis(6);
  }

  public static final HashMap<String, StartupTimer> timers = new HashMap<>();

  public static StartupTimer getStartUpTimer() {
    String key = "start_up_timer";
    if (timers.get(key) != null) {
      return timers.get(key);
    }

    // The marker constructor sets initialized; startTimeMs stays -1 until start() runs.
    StartupTimer timer = new StartupTimer(0);
    timers.put(key, timer);
    return timer;
  }
}
