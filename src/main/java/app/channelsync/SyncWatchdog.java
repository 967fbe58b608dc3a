/*
 * Polls every 10 ms whether the import result's serviceNames already holds the service's name, and
 * returns as soon as it does. Each pass takes 10 from the shared syncManager.intervalMillis and
 * stops once the value drops below zero. A start of 30 allows passes at 20, 10 and 0 before
 * returning on the fourth. A null result or an interrupted sleep also ends the loop.
 */
package app.channelsync;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.sync.EpgDataFetcher;
import com.solrorio.tuner.util.EpgParser;

import java.util.ArrayList;

public final class SyncWatchdog implements Runnable {
  public final EpgDataFetcher syncManager;
  public final EpgParser.ImportResult jellyfinExists;
  public final IptvService service;

  public SyncWatchdog(EpgDataFetcher syncManager, EpgParser.ImportResult jellyfinExists, IptvService service) {
    this.syncManager = syncManager;
    this.jellyfinExists = jellyfinExists;
    this.service = service;
  }

  @Override
  public final void run() {
    processWatchdog(this.jellyfinExists, this.service);
  }

  private void processWatchdog(EpgParser.ImportResult jellyfinExists, IptvService service) {
    while (true) {
      try {
        ArrayList<?> serviceNames = jellyfinExists.serviceNames;
        boolean exists;
        try {
          exists = !serviceNames.isEmpty() && serviceNames.contains(service.getServiceName());
        } catch (Exception e) {
          e.printStackTrace();
          exists = false;
        }
        if (exists) {
          service.getServiceName();
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
      try {
        Thread.sleep(10L);
      } catch (Exception e) {
        return;
      }
      EpgDataFetcher epgDataFetcher = this.syncManager;
      epgDataFetcher.intervalMillis -= 10;
      if (epgDataFetcher.intervalMillis < 0) return;
      if (epgDataFetcher.intervalMillis % 500 == 0) {
        int percentComplete = (5000 - epgDataFetcher.intervalMillis) / 10;
      }
    }
  }
}
