/*
 * Binds the activity_setting layout's twenty-three required child views, plus its root, to typed
 * final fields. inflate creates the layout, optionally attaches it, and passes the root to bind.
 * bind looks each child up by id in a fixed order and stops at the first one that is missing. When
 * that happens it throws a NullPointerException built from that id's resource name. An instance
 * exists only when every lookup succeeded, so callers can use any field without a null check.
 */
package kr.galrirel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import kr.galrirel.player.R;

public final class ActivitySettingBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the inflated root to ConstraintLayout, so the layout's top
   * element must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A child found by its own id, so it is a different view from rootView even though both are
   * ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout cl;

  @NonNull
  public final AppCompatEditText etAPIKey;

  @NonNull
  public final AppCompatEditText etDeviceID;

  @NonNull
  public final AppCompatEditText etSiteID;

  @NonNull
  public final FrameLayout flScreenPreview;

  @NonNull
  public final ImageView ivApi;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCallKeeper;

  @NonNull
  public final ImageView ivDisplayId;

  @NonNull
  public final ImageView ivGpsEnabled;

  @NonNull
  public final ImageView ivMinimize;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivSiteId;

  @NonNull
  public final ImageView ivUpLoadLog;

  @NonNull
  public final LinearLayout llTitle;

  @NonNull
  public final RecyclerView rvLayout;

  @NonNull
  public final TextInputLayout tilAPIKey;

  @NonNull
  public final TextInputLayout tilDisplayId;

  @NonNull
  public final TextInputLayout tilSiteId;

  @NonNull
  public final TextView tvKeyTitle;

  @NonNull
  public final TextView tvLayoutTitle;

  @NonNull
  public final TextView tvScreenSize;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private: instances come only from bind, which passes every argument only after a non-null
   * lookup. The argument order must match the call in bind.
   */
  private ActivitySettingBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout cl,
      @NonNull AppCompatEditText etAPIKey, @NonNull AppCompatEditText etDeviceID,
      @NonNull AppCompatEditText etSiteID, @NonNull FrameLayout flScreenPreview,
      @NonNull ImageView ivApi, @NonNull ImageView ivBack, @NonNull ImageView ivCallKeeper,
      @NonNull ImageView ivDisplayId, @NonNull ImageView ivGpsEnabled,
      @NonNull ImageView ivMinimize, @NonNull ImageView ivMore, @NonNull ImageView ivSiteId,
      @NonNull ImageView ivUpLoadLog, @NonNull LinearLayout llTitle,
      @NonNull RecyclerView rvLayout, @NonNull TextInputLayout tilAPIKey,
      @NonNull TextInputLayout tilDisplayId, @NonNull TextInputLayout tilSiteId,
      @NonNull TextView tvKeyTitle, @NonNull TextView tvLayoutTitle, @NonNull TextView tvScreenSize,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.cl = cl;
    this.etAPIKey = etAPIKey;
    this.etDeviceID = etDeviceID;
    this.etSiteID = etSiteID;
    this.flScreenPreview = flScreenPreview;
    this.ivApi = ivApi;
    this.ivBack = ivBack;
    this.ivCallKeeper = ivCallKeeper;
    this.ivDisplayId = ivDisplayId;
    this.ivGpsEnabled = ivGpsEnabled;
    this.ivMinimize = ivMinimize;
    this.ivMore = ivMore;
    this.ivSiteId = ivSiteId;
    this.ivUpLoadLog = ivUpLoadLog;
    this.llTitle = llTitle;
    this.rvLayout = rvLayout;
    this.tilAPIKey = tilAPIKey;
    this.tilDisplayId = tilDisplayId;
    this.tilSiteId = tilSiteId;
    this.tvKeyTitle = tvKeyTitle;
    this.tvLayoutTitle = tvLayoutTitle;
    this.tvScreenSize = tvScreenSize;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns the view the binding was built from; for inflate callers this is the view that was
   * inflated or attached.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the result has no parent and no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed to the inflater as false. Attaching happens through addView
    // below, so a true value with a null parent throws at that call.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Building goes through bind, so a layout edit that drops or renames a required id fails here
    // with the missing-view exception.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after an early break it names the first absent view.
    int id;
    // Lookups run in declaration order, for example cl first and tvVersion last. If both etSiteID
    // and ivMore were absent, the error would name etSiteID, because it is checked earlier.
    missingId: {
      id = R.id.cl;
      ConstraintLayout cl = ViewBindings.findChildViewById(rootView, id);
      if (cl == null) {
        break missingId;
      }

      id = R.id.etAPIKey;
      AppCompatEditText etAPIKey = ViewBindings.findChildViewById(rootView, id);
      if (etAPIKey == null) {
        break missingId;
      }

      id = R.id.etDeviceID;
      AppCompatEditText etDeviceID = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceID == null) {
        break missingId;
      }

      id = R.id.etSiteID;
      AppCompatEditText etSiteID = ViewBindings.findChildViewById(rootView, id);
      if (etSiteID == null) {
        break missingId;
      }

      id = R.id.flScreenPreview;
      FrameLayout flScreenPreview = ViewBindings.findChildViewById(rootView, id);
      if (flScreenPreview == null) {
        break missingId;
      }

      id = R.id.ivApi;
      ImageView ivApi = ViewBindings.findChildViewById(rootView, id);
      if (ivApi == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivCallKeeper;
      ImageView ivCallKeeper = ViewBindings.findChildViewById(rootView, id);
      if (ivCallKeeper == null) {
        break missingId;
      }

      id = R.id.ivDisplayId;
      ImageView ivDisplayId = ViewBindings.findChildViewById(rootView, id);
      if (ivDisplayId == null) {
        break missingId;
      }

      id = R.id.ivGpsEnabled;
      ImageView ivGpsEnabled = ViewBindings.findChildViewById(rootView, id);
      if (ivGpsEnabled == null) {
        break missingId;
      }

      id = R.id.ivMinimize;
      ImageView ivMinimize = ViewBindings.findChildViewById(rootView, id);
      if (ivMinimize == null) {
        break missingId;
      }

      id = R.id.ivMore;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ivSiteId;
      ImageView ivSiteId = ViewBindings.findChildViewById(rootView, id);
      if (ivSiteId == null) {
        break missingId;
      }

      id = R.id.ivUpLoadLog;
      ImageView ivUpLoadLog = ViewBindings.findChildViewById(rootView, id);
      if (ivUpLoadLog == null) {
        break missingId;
      }

      id = R.id.llTitle;
      LinearLayout llTitle = ViewBindings.findChildViewById(rootView, id);
      if (llTitle == null) {
        break missingId;
      }

      // findChildViewById is generic, so the assignment carries an implicit cast. A view with this
      // id but of another type throws ClassCastException instead of the missing-view error.
      id = R.id.rvLayout;
      RecyclerView rvLayout = ViewBindings.findChildViewById(rootView, id);
      if (rvLayout == null) {
        break missingId;
      }

      id = R.id.tilAPIKey;
      TextInputLayout tilAPIKey = ViewBindings.findChildViewById(rootView, id);
      if (tilAPIKey == null) {
        break missingId;
      }

      id = R.id.tilDisplayId;
      TextInputLayout tilDisplayId = ViewBindings.findChildViewById(rootView, id);
      if (tilDisplayId == null) {
        break missingId;
      }

      id = R.id.tilSiteId;
      TextInputLayout tilSiteId = ViewBindings.findChildViewById(rootView, id);
      if (tilSiteId == null) {
        break missingId;
      }

      id = R.id.tvKeyTitle;
      TextView tvKeyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyTitle == null) {
        break missingId;
      }

      id = R.id.tvLayoutTitle;
      TextView tvLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLayoutTitle == null) {
        break missingId;
      }

      id = R.id.tvScreenSize;
      TextView tvScreenSize = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenSize == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only after all twenty-three checks pass; the cast of rootView throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new ActivitySettingBinding((ConstraintLayout) rootView, cl, etAPIKey, etDeviceID,
          etSiteID, flScreenPreview, ivApi, ivBack, ivCallKeeper, ivDisplayId, ivGpsEnabled,
          ivMinimize, ivMore, ivSiteId, ivUpLoadLog, llTitle, rvLayout, tilAPIKey, tilDisplayId,
          tilSiteId, tvKeyTitle, tvLayoutTitle, tvScreenSize, tvVersion);
    }
    // getResourceName converts the numeric id into the full resource name, so the message points
    // at the exact layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
