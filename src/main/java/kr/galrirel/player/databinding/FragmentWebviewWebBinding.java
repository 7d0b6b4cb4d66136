/*
 * Binds the fragment_webview_web layout, whose root holds a WebView and a nested loading layout.
 * bind looks up the nested layout's view and wraps it with WeatherLoadingBinding.bind, so that
 * binding's own required views are checked as well. It then looks up the WebView. weatherRoot
 * needs no lookup because it is the root itself.
 */
package kr.galrirel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.player.R;

public final class FragmentWebviewWebBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding rather than a plain view; its fields reach the children of the included
   * loading layout.
   */
  @NonNull
  public final WeatherLoadingBinding weatherLoading;

  /**
   * The same object as rootView, because bind assigns it from the cast root.
   */
  @NonNull
  public final FrameLayout weatherRoot;

  @NonNull
  public final WebView webview;

  private FragmentWebviewWebBinding(@NonNull FrameLayout rootView,
      @NonNull WeatherLoadingBinding weatherLoading, @NonNull FrameLayout weatherRoot,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.weatherLoading = weatherLoading;
    this.weatherRoot = weatherRoot;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_webview_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewWebBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Looked up first, so if both this view and the WebView are missing, the error names this
      // one.
      id = R.id.weatherLoading;
      View weatherLoading = ViewBindings.findChildViewById(rootView, id);
      if (weatherLoading == null) {
        break missingId;
      }
      // This call can throw on its own, with a message naming one of the inner layout's ids rather
      // than weatherLoading.
      WeatherLoadingBinding binding_weatherLoading = WeatherLoadingBinding.bind(weatherLoading);

      // Cannot be missing, because it is the root view itself; a root that is not a FrameLayout
      // fails this cast with ClassCastException.
      FrameLayout weatherRoot = (FrameLayout) rootView;

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new FragmentWebviewWebBinding((FrameLayout) rootView, binding_weatherLoading,
          weatherRoot, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
