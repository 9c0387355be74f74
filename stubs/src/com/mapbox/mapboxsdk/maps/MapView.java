// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A plain FrameLayout holding one MapboxMap. getMapAsync hands the map over from the main looper;
 * a tap or a long press on the view reaches the map's click or long-click listeners.
 */
public class MapView extends FrameLayout {
  private final MapboxMap mapboxMap = new MapboxMap(this);
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final GestureDetector gestureDetector;
  private boolean destroyed;
  private int maximumFps;

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return mapboxMap.onTap(new PointF(e.getX(), e.getY()));
      }

      @Override
      public void onLongPress(MotionEvent e) {
        mapboxMap.onLongPress(new PointF(e.getX(), e.getY()));
      }
    });
  }

  public void getMapAsync(final OnMapReadyCallback callback) {
    handler.post(() -> {
      if (!destroyed) {
        callback.onMapReady(mapboxMap);
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
  }

  public void setMaximumFps(int maximumFps) {
    this.maximumFps = maximumFps;
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onSaveInstanceState(Bundle outState) {
  }

  public void onLowMemory() {
  }

  public void onDestroy() {
    destroyed = true;
    mapboxMap.onDestroy();
  }
}
