// In the form that view binding generates for res/layout/activity_security_webview.xml.
package com.dorrerix.sdk.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dorrerix.sdk.common.R;
import com.dorrerix.webview.WVJBWebView;

/**
 * Wraps the inflated activity_security_webview layout: a LinearLayout root holding a back button,
 * a title text and the bridge web view.
 */
public final class ActivitySecurityWebviewBinding {
  private final LinearLayout rootView;

  public final ImageView backButton;

  public final TextView titleText;

  public final WVJBWebView webView;

  /**
   * Private, so instances come only from inflate.
   */
  private ActivitySecurityWebviewBinding(LinearLayout rootView, ImageView backButton,
      TextView titleText, WVJBWebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.titleText = titleText;
    this.webView = webView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivitySecurityWebviewBinding inflate(LayoutInflater inflater) {
    // The root is inflated with no parent and left unattached; each view is looked up by id once,
    // and the root must be a LinearLayout for the cast.
    View root = inflater.inflate(R.layout.activity_security_webview, null, false);
    return new ActivitySecurityWebviewBinding((LinearLayout) root,
        root.findViewById(R.id.backButton), root.findViewById(R.id.titleText),
        root.findViewById(R.id.webView));
  }
}
