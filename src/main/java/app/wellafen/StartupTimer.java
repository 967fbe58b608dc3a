package app.wellafen;

import android.os.SystemClock;

/**
 * Used for the profiling of start up time
 */
public final class StartupTimer{
  /**
   * Stays -1 until start() records elapsed realtime, which includes time in deep sleep.
   */
  public long startTimeMs = -1;
  public boolean initialized;

  public StartupTimer() {
  }

  public StartupTimer(int marker) {
    this.initialized = true;
  }

  public  void start() {
    startTimeMs = SystemClock.elapsedRealtime();
  }

}
