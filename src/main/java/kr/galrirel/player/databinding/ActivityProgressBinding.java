/*
 * Wraps the views of the activity_progress layout in one object, so callers reach them through
 * typed fields instead of repeated lookups. Both inflate methods create the layout and hand its
 * root to bind. bind resolves each required child by id and builds the instance only after every
 * lookup has succeeded. If any child is absent, bind throws a NullPointerException that names that
 * child's resource, so an instance never holds a null view. All fields are final and set once in
 * the private constructor.
 */
package kr.galrirel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.player.R;

public final class ActivityProgressBinding implements ViewBinding {
  /**
   * Same object that getRoot returns; bind casts the inflated root to ConstraintLayout, so the
   * layout's top element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivTextLogo;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvVersion;

  /**
   * The six viewProgress fields are looked up one by one, and bind requires all six to be present.
   */
  @NonNull
  public final View viewProgress1;

  @NonNull
  public final View viewProgress2;

  @NonNull
  public final View viewProgress3;

  @NonNull
  public final View viewProgress4;

  @NonNull
  public final View viewProgress5;

  @NonNull
  public final View viewProgress6;

  @NonNull
  public final ImageView viewSetting;

  /**
   * Private, so bind is the only way to build an instance, and by then every argument has already
   * been checked for null.
   */
  private ActivityProgressBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivTextLogo,
      @NonNull PlayerView playerView, @NonNull TextView tvVersion, @NonNull View viewProgress1,
      @NonNull View viewProgress2, @NonNull View viewProgress3, @NonNull View viewProgress4,
      @NonNull View viewProgress5, @NonNull View viewProgress6, @NonNull ImageView viewSetting) {
    this.rootView = rootView;
    this.ivTextLogo = ivTextLogo;
    this.playerView = playerView;
    this.tvVersion = tvVersion;
    this.viewProgress1 = viewProgress1;
    this.viewProgress2 = viewProgress2;
    this.viewProgress3 = viewProgress3;
    this.viewProgress4 = viewProgress4;
    this.viewProgress5 = viewProgress5;
    this.viewProgress6 = viewProgress6;
    this.viewSetting = viewSetting;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view is created without parent layout params and is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false, so the inflater can take layout parameters from it while
    // attaching is left to the step below. When attachToParent is true the parent must be
    // non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProgressBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when the block is left early it still holds the id of the
    // first view that was not found.
    int id;
    // A break skips the return and falls through to the throw below; reaching the end of the block
    // means all ten lookups succeeded.
    missingId: {
      id = R.id.ivTextLogo;
      ImageView ivTextLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTextLogo == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.viewProgress1;
      View viewProgress1 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress1 == null) {
        break missingId;
      }

      id = R.id.viewProgress2;
      View viewProgress2 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress2 == null) {
        break missingId;
      }

      id = R.id.viewProgress3;
      View viewProgress3 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress3 == null) {
        break missingId;
      }

      id = R.id.viewProgress4;
      View viewProgress4 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress4 == null) {
        break missingId;
      }

      id = R.id.viewProgress5;
      View viewProgress5 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress5 == null) {
        break missingId;
      }

      id = R.id.viewProgress6;
      View viewProgress6 = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress6 == null) {
        break missingId;
      }

      id = R.id.viewSetting;
      ImageView viewSetting = ViewBindings.findChildViewById(rootView, id);
      if (viewSetting == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout.
      return new ActivityProgressBinding((ConstraintLayout) rootView, ivTextLogo, playerView,
          tvVersion, viewProgress1, viewProgress2, viewProgress3, viewProgress4, viewProgress5,
          viewProgress6, viewSetting);
    }
    // Example: ivTextLogo and playerView are found but tvVersion is absent. The block breaks with
    // id equal to R.id.tvVersion, and getResourceName turns that id into the full resource name
    // used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
