// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the regions created in this process; callbacks come from the main looper.
 */
public class OfflineManager {
  private static OfflineManager instance;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OfflineRegion> regions = new ArrayList<>();
  private long nextId = 1;

  public interface ListOfflineRegionsCallback {
    void onList(OfflineRegion[] offlineRegions);

    void onError(String error);
  }

  public interface CreateOfflineRegionCallback {
    void onCreate(OfflineRegion offlineRegion);

    void onError(String error);
  }

  private OfflineManager() {
  }

  public static synchronized OfflineManager getInstance(Context context) {
    if (instance == null) {
      instance = new OfflineManager();
    }
    return instance;
  }

  public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
    final OfflineRegion[] list;
    synchronized (regions) {
      list = regions.toArray(new OfflineRegion[0]);
    }
    handler.post(() -> callback.onList(list));
  }

  public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
                                  final CreateOfflineRegionCallback callback) {
    final OfflineRegion region;
    synchronized (regions) {
      region = new OfflineRegion(this, nextId++, definition, metadata);
      regions.add(region);
    }
    handler.post(() -> callback.onCreate(region));
  }

  boolean remove(OfflineRegion region) {
    synchronized (regions) {
      return regions.remove(region);
    }
  }
}
