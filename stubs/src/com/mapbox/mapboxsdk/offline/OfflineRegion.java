// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Geometry;
import com.mapbox.turf.TurfMeasurement;

/**
 * A region of the offline manager. Set active, it "downloads" at once: its observer gets a status
 * whose completed count equals the required count, the number of tiles that cover the definition's
 * bounds over its zoom range. Callbacks come from the main looper.
 */
public class OfflineRegion {
  public static final int STATE_INACTIVE = 0;
  public static final int STATE_ACTIVE = 1;

  public interface OfflineRegionObserver {
    void onStatusChanged(OfflineRegionStatus status);

    void onError(OfflineRegionError error);

    void mapboxTileCountLimitExceeded(long limit);
  }

  public interface OfflineRegionStatusCallback {
    void onStatus(OfflineRegionStatus status);

    void onError(String error);
  }

  public interface OfflineRegionDeleteCallback {
    void onDelete();

    void onError(String error);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final OfflineManager manager;
  private final long id;
  private final OfflineRegionDefinition definition;
  private final byte[] metadata;
  private final long requiredResourceCount;
  private long completedResourceCount;
  private int downloadState = STATE_INACTIVE;
  private OfflineRegionObserver observer;

  OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
    this.manager = manager;
    this.id = id;
    this.definition = definition;
    this.metadata = metadata;
    this.requiredResourceCount = tileCount(definition);
  }

  /**
   * Only the tiles of the bounding box are counted, over whole zooms from ceil(min) to floor(max),
   * and any other definition type counts 0. The SDK's required count also covers the style's other
   * resources.
   */
  private static long tileCount(OfflineRegionDefinition definition) {
    if (!(definition instanceof OfflineGeometryRegionDefinition)) {
      return 0;
    }
    Geometry geometry = ((OfflineGeometryRegionDefinition) definition).getGeometry();
    double[] bbox = TurfMeasurement.bbox(geometry);
    if (Double.isInfinite(bbox[0]) || Double.isNaN(bbox[0])) {
      return 0;
    }
    long count = 0;
    for (int z = (int) Math.ceil(definition.getMinZoom()); z <= (int) Math.floor(definition.getMaxZoom()); z++) {
      double n = Math.pow(2, z);
      long x0 = (long) Math.floor((bbox[0] + 180.0) / 360.0 * n);
      long x1 = (long) Math.floor((bbox[2] + 180.0) / 360.0 * n);
      long y0 = (long) Math.floor(tileY(bbox[3], n));
      long y1 = (long) Math.floor(tileY(bbox[1], n));
      count += (Math.min(x1, (long) n - 1) - x0 + 1) * (Math.min(y1, (long) n - 1) - y0 + 1);
    }
    return count;
  }

  private static double tileY(double latitude, double n) {
    double latRad = Math.toRadians(latitude);
    return (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;
  }

  public long getId() {
    return id;
  }

  public OfflineRegionDefinition getDefinition() {
    return definition;
  }

  public byte[] getMetadata() {
    return metadata;
  }

  private OfflineRegionStatus status() {
    // Each completed resource is counted as a fixed 1024 bytes, and the count is always marked
    // precise. The SDK reports the bytes it actually stored.
    return new OfflineRegionStatus(downloadState, completedResourceCount, completedResourceCount * 1024,
      requiredResourceCount, true);
  }

  public void setObserver(OfflineRegionObserver observer) {
    this.observer = observer;
  }

  public void setDownloadState(int state) {
    downloadState = state;
    if (state == STATE_ACTIVE) {
      completedResourceCount = requiredResourceCount;
      handler.post(() -> {
        if (observer != null) {
          observer.onStatusChanged(status());
        }
      });
    }
  }

  public void getStatus(final OfflineRegionStatusCallback callback) {
    final OfflineRegionStatus status = status();
    handler.post(() -> callback.onStatus(status));
  }

  public void delete(final OfflineRegionDeleteCallback callback) {
    final boolean removed = manager.remove(this);
    handler.post(() -> {
      if (removed) {
        callback.onDelete();
      } else {
        callback.onError("The region was already deleted");
      }
    });
  }
}
