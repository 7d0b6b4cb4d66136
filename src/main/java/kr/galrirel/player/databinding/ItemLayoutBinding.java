/*
 * Binds the item_layout layout's five required child views to typed fields beneath a
 * ConstraintLayout root. inflate creates the view and calls bind. bind finds each child by id in
 * order and builds the instance only when none is null. Otherwise it throws a NullPointerException
 * naming the first absent id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.galrirel.player.R;

public final class ItemLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by id as a child, so it is a separate view from rootView.
   */
  @NonNull
  public final ConstraintLayout clCardView;

  @NonNull
  public final ImageView ivType;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final TextView tvSize;

  @NonNull
  public final TextView tvType;

  /**
   * Private; only bind constructs instances, after each argument has been found non-null.
   */
  private ItemLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clCardView, @NonNull ImageView ivType,
      @NonNull TextView tvPosition, @NonNull TextView tvSize, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.clCardView = clCardView;
    this.ivType = ivType;
    this.tvPosition = tvPosition;
    this.tvSize = tvSize;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only informs layout params here; the view is added to it below only
    // if attachToParent is true, and a null parent then throws.
    View root = inflater.inflate(R.layout.item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break leaves id naming the missing view; for example,
    // a missing tvSize after three successful lookups reports tvSize.
    missingId: {
      id = R.id.clCardView;
      ConstraintLayout clCardView = ViewBindings.findChildViewById(rootView, id);
      if (clCardView == null) {
        break missingId;
      }

      id = R.id.ivType;
      ImageView ivType = ViewBindings.findChildViewById(rootView, id);
      if (ivType == null) {
        break missingId;
      }

      id = R.id.tvPosition;
      TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPosition == null) {
        break missingId;
      }

      id = R.id.tvSize;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // Cast throws ClassCastException if the inflated root is not a ConstraintLayout.
      return new ItemLayoutBinding((ConstraintLayout) rootView, clCardView, ivType, tvPosition,
          tvSize, tvType);
    }
    // getResourceName turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
