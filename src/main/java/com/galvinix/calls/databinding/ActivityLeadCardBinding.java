/*
 * Binds the activity_lead_card layout to typed references. inflate builds the view tree from the
 * layout resource and hands it to bind, which finds the one required child and wraps it with the
 * root in an instance whose fields never change. The root serves twice, as getRoot() and as
 * leadCardRootContainer, so callers reach one FrameLayout under two names.
 */
package com.galvinix.calls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvinix.calls.R;

public final class ActivityLeadCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout leadCardRoot;

  @NonNull
  public final FrameLayout leadCardRootContainer;

  private ActivityLeadCardBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout leadCardRoot, @NonNull FrameLayout leadCardRootContainer) {
    this.rootView = rootView;
    this.leadCardRoot = leadCardRoot;
    this.leadCardRootContainer = leadCardRootContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLeadCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLeadCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take layout params from parent.
    // Attaching, if asked, happens only in the next step, and a true flag with a null parent fails
    // there with NullPointerException.
    View root = inflater.inflate(R.layout.activity_lead_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLeadCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.leadCardRoot;
      LinearLayout leadCardRoot = ViewBindings.findChildViewById(rootView, id);
      if (leadCardRoot == null) {
        break missingId;
      }

      // No lookup is needed: the container is the root itself, so a root that is not a FrameLayout
      // fails with ClassCastException, and only after leadCardRoot was found.
      FrameLayout leadCardRootContainer = (FrameLayout) rootView;

      return new ActivityLeadCardBinding((FrameLayout) rootView, leadCardRoot,
          leadCardRootContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
