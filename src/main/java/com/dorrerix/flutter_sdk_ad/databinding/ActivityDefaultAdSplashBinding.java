// In the form that view binding generates for res/layout/activity_default_ad_splash.xml.
package com.dorrerix.flutter_sdk_ad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import com.dorrerix.flutter_sdk_ad.R;

/**
 * Wraps the inflated activity_default_ad_splash layout: a FrameLayout root and the adLayout
 * container inside it.
 */
public final class ActivityDefaultAdSplashBinding {
  private final FrameLayout rootView;

  public final FrameLayout adLayout;

  private ActivityDefaultAdSplashBinding(FrameLayout rootView, FrameLayout adLayout) {
    this.rootView = rootView;
    this.adLayout = adLayout;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityDefaultAdSplashBinding inflate(LayoutInflater inflater) {
    // A null parent with attachToRoot false returns the layout's own root unattached; the caller
    // must still place getRoot on screen.
    View root = inflater.inflate(R.layout.activity_default_ad_splash, null, false);
    return new ActivityDefaultAdSplashBinding((FrameLayout) root, root.findViewById(R.id.adLayout));
  }
}
