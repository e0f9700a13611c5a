/*
 * Turns the activity_login layout into one object holding a LinearLayout root and fifteen TextView
 * children. Either inflate method builds the tree and hands it to bind, which also accepts a tree
 * inflated elsewhere. bind looks up each child by id in a fixed order and builds the instance only
 * when every lookup succeeds; otherwise it throws. Fields are final and set once by the private
 * constructor, so a binding never points at a different view later.
 */
package com.galvinix.calls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvinix.calls.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView k0;

  @NonNull
  public final TextView k1;

  @NonNull
  public final TextView k2;

  @NonNull
  public final TextView k3;

  @NonNull
  public final TextView k4;

  @NonNull
  public final TextView k5;

  @NonNull
  public final TextView k6;

  @NonNull
  public final TextView k7;

  @NonNull
  public final TextView k8;

  @NonNull
  public final TextView k9;

  @NonNull
  public final TextView kDel;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final TextView loginPhone;

  @NonNull
  public final TextView loginPin;

  @NonNull
  public final TextView loginStatus;

  /**
   * Private, so instances come only from bind, which calls it after all fifteen lookups have
   * returned non-null views.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView k0,
      @NonNull TextView k1, @NonNull TextView k2, @NonNull TextView k3, @NonNull TextView k4,
      @NonNull TextView k5, @NonNull TextView k6, @NonNull TextView k7, @NonNull TextView k8,
      @NonNull TextView k9, @NonNull TextView kDel, @NonNull TextView loginError,
      @NonNull TextView loginPhone, @NonNull TextView loginPin, @NonNull TextView loginStatus) {
    this.rootView = rootView;
    this.k0 = k0;
    this.k1 = k1;
    this.k2 = k2;
    this.k3 = k3;
    this.k4 = k4;
    this.k5 = k5;
    this.k6 = k6;
    this.k7 = k7;
    this.k8 = k8;
    this.k9 = k9;
    this.kDel = kDel;
    this.loginError = loginError;
    this.loginPhone = loginPhone;
    this.loginPin = loginPin;
    this.loginStatus = loginStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asks to attach. The inflater only
    // uses parent to create the root's layout params, and the addView below does the attaching.
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. Leaving the labelled block through any break keeps
    // the id that failed, and the code after the block turns that id into the error message.
    int id;
    missingId: {
      id = R.id.k0;
      // findChildViewById is generic, so the declared TextView type supplies the cast. A null
      // result means no view with this id under rootView, while a view of another class fails with
      // ClassCastException instead.
      TextView k0 = ViewBindings.findChildViewById(rootView, id);
      if (k0 == null) {
        break missingId;
      }

      id = R.id.k1;
      TextView k1 = ViewBindings.findChildViewById(rootView, id);
      if (k1 == null) {
        break missingId;
      }

      id = R.id.k2;
      TextView k2 = ViewBindings.findChildViewById(rootView, id);
      if (k2 == null) {
        break missingId;
      }

      id = R.id.k3;
      TextView k3 = ViewBindings.findChildViewById(rootView, id);
      if (k3 == null) {
        break missingId;
      }

      id = R.id.k4;
      TextView k4 = ViewBindings.findChildViewById(rootView, id);
      if (k4 == null) {
        break missingId;
      }

      id = R.id.k5;
      TextView k5 = ViewBindings.findChildViewById(rootView, id);
      if (k5 == null) {
        break missingId;
      }

      id = R.id.k6;
      TextView k6 = ViewBindings.findChildViewById(rootView, id);
      if (k6 == null) {
        break missingId;
      }

      id = R.id.k7;
      TextView k7 = ViewBindings.findChildViewById(rootView, id);
      if (k7 == null) {
        break missingId;
      }

      id = R.id.k8;
      TextView k8 = ViewBindings.findChildViewById(rootView, id);
      if (k8 == null) {
        break missingId;
      }

      id = R.id.k9;
      TextView k9 = ViewBindings.findChildViewById(rootView, id);
      if (k9 == null) {
        break missingId;
      }

      id = R.id.kDel;
      TextView kDel = ViewBindings.findChildViewById(rootView, id);
      if (kDel == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginPhone;
      TextView loginPhone = ViewBindings.findChildViewById(rootView, id);
      if (loginPhone == null) {
        break missingId;
      }

      id = R.id.loginPin;
      TextView loginPin = ViewBindings.findChildViewById(rootView, id);
      if (loginPin == null) {
        break missingId;
      }

      id = R.id.loginStatus;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a missing view is reported before a
      // root of the wrong class, which would fail here with ClassCastException.
      return new ActivityLoginBinding((LinearLayout) rootView, k0, k1, k2, k3, k4, k5, k6, k7, k8,
          k9, kDel, loginError, loginPhone, loginPin, loginStatus);
    }
    // getResourceName gives the full resource name (package, type and entry). A tree lacking
    // loginPin therefore yields "Missing required view with ID: " followed by the name of
    // R.id.loginPin, and loginStatus is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
