// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
  private final int downloadState;
  private final long completedResourceCount;
  private final long completedResourceSize;
  private final long requiredResourceCount;
  private final boolean requiredResourceCountIsPrecise;

  public OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize,
                             long requiredResourceCount, boolean requiredResourceCountIsPrecise) {
    this.downloadState = downloadState;
    this.completedResourceCount = completedResourceCount;
    this.completedResourceSize = completedResourceSize;
    this.requiredResourceCount = requiredResourceCount;
    this.requiredResourceCountIsPrecise = requiredResourceCountIsPrecise;
  }

  public boolean isComplete() {
    return completedResourceCount >= requiredResourceCount;
  }

  public int getDownloadState() {
    return downloadState;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getCompletedResourceSize() {
    return completedResourceSize;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  public boolean isRequiredResourceCountPrecise() {
    return requiredResourceCountIsPrecise;
  }
}
