/*
 * Binds the weather_loading layout: a FrameLayout root holding two required ImageViews. It can be
 * inflated on its own, or bound to an existing view, as FragmentWebviewWebBinding.bind does for
 * its nested loading view. bind looks up both images by id and throws a NullPointerException
 * naming the first missing id, so an instance never holds a null view.
 */
package kr.galrirel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.player.R;

public final class WeatherLoadingBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root to FrameLayout, so the layout's top element must be
   * one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivWeatherLoadingBackground;

  @NonNull
  public final ImageView ivWeatherLoadingLogo;

  private WeatherLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivWeatherLoadingBackground, @NonNull ImageView ivWeatherLoadingLogo) {
    this.rootView = rootView;
    this.ivWeatherLoadingBackground = ivWeatherLoadingBackground;
    this.ivWeatherLoadingLogo = ivWeatherLoadingLogo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeatherLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeatherLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forwarded as false; attaching happens through addView, so a true flag with
    // a null parent throws there.
    View root = inflater.inflate(R.layout.weather_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherLoadingBinding bind(@NonNull View rootView) {
    int id;
    // The background image is checked before the logo, so if both are absent the error names the
    // background id.
    missingId: {
      id = R.id.ivWeatherLoadingBackground;
      ImageView ivWeatherLoadingBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivWeatherLoadingBackground == null) {
        break missingId;
      }

      id = R.id.ivWeatherLoadingLogo;
      ImageView ivWeatherLoadingLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivWeatherLoadingLogo == null) {
        break missingId;
      }

      // The FrameLayout cast throws ClassCastException if the root has another type.
      return new WeatherLoadingBinding((FrameLayout) rootView, ivWeatherLoadingBackground,
          ivWeatherLoadingLogo);
    }
    // getResourceName maps the stored id to its resource name, which ends up in the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
