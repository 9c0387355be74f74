// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
  private final TileSet tileSet;
  private final int tileSize;

  public RasterSource(String id, TileSet tileSet, int tileSize) {
    super(id);
    this.tileSet = tileSet;
    this.tileSize = tileSize;
  }

  public TileSet getTileSet() {
    return tileSet;
  }

  public int getTileSize() {
    return tileSize;
  }
}
