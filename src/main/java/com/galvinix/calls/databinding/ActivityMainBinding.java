/*
 * Wraps the activity_main layout in an object whose fields reach its LinearLayout root and eleven
 * children of several classes: TextViews, an ImageButton, a RecyclerView, and healthDot kept as a
 * plain View. The path runs inflate then bind, or bind alone for an existing tree. bind finds each
 * child by id in declaration order and either returns a complete instance or throws, so a caller
 * never sees a partly filled binding.
 */
package com.galvinix.calls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvinix.calls.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agentLabel;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final TextView emptyView;

  /**
   * Typed only as View, so callers get the base View methods, and bind accepts a view of any class
   * under this id.
   */
  @NonNull
  public final View healthDot;

  @NonNull
  public final TextView healthText;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TextView setupBanner;

  @NonNull
  public final TextView statReview;

  @NonNull
  public final TextView statSynced;

  @NonNull
  public final TextView statTotal;

  @NonNull
  public final TextView updateBanner;

  /**
   * Reached only from bind, after every required child has been found, so all eleven fields are
   * non-null for the life of the instance.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView agentLabel,
      @NonNull ImageButton btnSettings, @NonNull TextView emptyView, @NonNull View healthDot,
      @NonNull TextView healthText, @NonNull RecyclerView recycler, @NonNull TextView setupBanner,
      @NonNull TextView statReview, @NonNull TextView statSynced, @NonNull TextView statTotal,
      @NonNull TextView updateBanner) {
    this.rootView = rootView;
    this.agentLabel = agentLabel;
    this.btnSettings = btnSettings;
    this.emptyView = emptyView;
    this.healthDot = healthDot;
    this.healthText = healthText;
    this.recycler = recycler;
    this.setupBanner = setupBanner;
    this.statReview = statReview;
    this.statSynced = statSynced;
    this.statTotal = statTotal;
    this.updateBanner = updateBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root has no parent to take layout params
    // from and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout params fit it. Attaching is done by addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block is the single failure exit. Each missing view breaks out with id still
    // set to its own resource id, and the code after the block runs only on that path, since
    // success returns from inside.
    missingId: {
      id = R.id.agentLabel;
      TextView agentLabel = ViewBindings.findChildViewById(rootView, id);
      if (agentLabel == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.healthDot;
      View healthDot = ViewBindings.findChildViewById(rootView, id);
      if (healthDot == null) {
        break missingId;
      }

      id = R.id.healthText;
      TextView healthText = ViewBindings.findChildViewById(rootView, id);
      if (healthText == null) {
        break missingId;
      }

      id = R.id.recycler;
      // As with the other lookups, the class comes from the local variable's type. A view with
      // this id that is not a RecyclerView fails with ClassCastException, not null.
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.setupBanner;
      TextView setupBanner = ViewBindings.findChildViewById(rootView, id);
      if (setupBanner == null) {
        break missingId;
      }

      id = R.id.statReview;
      TextView statReview = ViewBindings.findChildViewById(rootView, id);
      if (statReview == null) {
        break missingId;
      }

      id = R.id.statSynced;
      TextView statSynced = ViewBindings.findChildViewById(rootView, id);
      if (statSynced == null) {
        break missingId;
      }

      id = R.id.statTotal;
      TextView statTotal = ViewBindings.findChildViewById(rootView, id);
      if (statTotal == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      TextView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      // Returning here skips the error code below; the root cast to LinearLayout happens last,
      // after all lookups.
      return new ActivityMainBinding((LinearLayout) rootView, agentLabel, btnSettings, emptyView,
          healthDot, healthText, recycler, setupBanner, statReview, statSynced, statTotal,
          updateBanner);
    }
    // For example, a tree without updateBanner reaches here with id equal to R.id.updateBanner,
    // whose full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
