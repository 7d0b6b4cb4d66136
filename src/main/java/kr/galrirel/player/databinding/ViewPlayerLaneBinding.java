/*
 * Binds the view_player_lane layout, whose root view is itself the PlayerView. bind looks nothing
 * up: it casts the root and stores it in both fields, so rootView and playerView always refer to
 * the same object.
 */
package kr.galrirel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import kr.galrirel.player.R;

public final class ViewPlayerLaneBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  /**
   * The same instance as rootView, exposed under a typed name.
   */
  @NonNull
  public final PlayerView playerView;

  private ViewPlayerLaneBinding(@NonNull PlayerView rootView, @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlayerLaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPlayerLaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_player_lane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPlayerLaneBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would reject a null root, because the cast passes null
    // through and bind would return a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type fails here with ClassCastException.
    PlayerView playerView = (PlayerView) rootView;

    return new ViewPlayerLaneBinding((PlayerView) rootView, playerView);
  }
}
