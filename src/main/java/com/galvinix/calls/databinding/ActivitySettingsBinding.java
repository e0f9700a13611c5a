/*
 * Binds the activity_settings layout, whose root is a ScrollView, to seventeen typed children:
 * TextViews, MaterialButtons, a LinearLayout, an EditText and a MaterialSwitch. inflate reads the
 * layout and passes the tree to bind, the one place instances are made. bind searches each id in
 * declaration order and returns only a fully populated instance, throwing on the first missing
 * view. After construction every field is final, so a binding stays tied to one tree and must be
 * rebuilt if the layout is inflated again.
 */
package com.galvinix.calls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvinix.calls.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Typed as ScrollView, the class bind casts the root to, so getRoot() returns it without a
   * further cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Stored as a LinearLayout, so callers can change its children or visibility directly. bind only
   * checks that a view with this id exists and is of this class.
   */
  @NonNull
  public final LinearLayout advancedBox;

  @NonNull
  public final TextView btnAutoRecord;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnBattery;

  @NonNull
  public final TextView btnFolder;

  @NonNull
  public final TextView btnFsi;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final TextView btnOverlay;

  @NonNull
  public final TextView btnPermissions;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final TextView diagText;

  @NonNull
  public final EditText inputServer;

  @NonNull
  public final TextView loggedInAs;

  @NonNull
  public final MaterialSwitch switchAutoPush;

  @NonNull
  public final TextView toggleAdvanced;

  @NonNull
  public final TextView versionText;

  /**
   * Private: bind is the only caller, and it passes eighteen references, the root plus seventeen
   * children, in the same order as the fields.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout advancedBox,
      @NonNull TextView btnAutoRecord, @NonNull TextView btnBack, @NonNull TextView btnBattery,
      @NonNull TextView btnFolder, @NonNull TextView btnFsi, @NonNull MaterialButton btnLogout,
      @NonNull TextView btnOverlay, @NonNull TextView btnPermissions,
      @NonNull MaterialButton btnTest, @NonNull MaterialButton btnUpdate,
      @NonNull TextView diagText, @NonNull EditText inputServer, @NonNull TextView loggedInAs,
      @NonNull MaterialSwitch switchAutoPush, @NonNull TextView toggleAdvanced,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.advancedBox = advancedBox;
    this.btnAutoRecord = btnAutoRecord;
    this.btnBack = btnBack;
    this.btnBattery = btnBattery;
    this.btnFolder = btnFolder;
    this.btnFsi = btnFsi;
    this.btnLogout = btnLogout;
    this.btnOverlay = btnOverlay;
    this.btnPermissions = btnPermissions;
    this.btnTest = btnTest;
    this.btnUpdate = btnUpdate;
    this.diagText = diagText;
    this.inputServer = inputServer;
    this.loggedInAs = loggedInAs;
    this.switchAutoPush = switchAutoPush;
    this.toggleAdvanced = toggleAdvanced;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is inflated without container layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false. The parent only shapes the root's layout params,
    // and the optional addView below attaches it, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Tracks the id being searched; on a break out of the labelled block it still holds the id
    // that was not found.
    int id;
    missingId: {
      id = R.id.advancedBox;
      LinearLayout advancedBox = ViewBindings.findChildViewById(rootView, id);
      if (advancedBox == null) {
        break missingId;
      }

      id = R.id.btnAutoRecord;
      TextView btnAutoRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoRecord == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBattery;
      TextView btnBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnBattery == null) {
        break missingId;
      }

      id = R.id.btnFolder;
      TextView btnFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnFolder == null) {
        break missingId;
      }

      id = R.id.btnFsi;
      TextView btnFsi = ViewBindings.findChildViewById(rootView, id);
      if (btnFsi == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnOverlay;
      TextView btnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlay == null) {
        break missingId;
      }

      id = R.id.btnPermissions;
      TextView btnPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissions == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.diagText;
      TextView diagText = ViewBindings.findChildViewById(rootView, id);
      if (diagText == null) {
        break missingId;
      }

      id = R.id.inputServer;
      EditText inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.loggedInAs;
      TextView loggedInAs = ViewBindings.findChildViewById(rootView, id);
      if (loggedInAs == null) {
        break missingId;
      }

      id = R.id.switchAutoPush;
      // MaterialSwitch comes from the Material components library. As with every lookup, a view
      // with this id but of another class throws ClassCastException at this assignment rather than
      // yielding null.
      MaterialSwitch switchAutoPush = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoPush == null) {
        break missingId;
      }

      id = R.id.toggleAdvanced;
      TextView toggleAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (toggleAdvanced == null) {
        break missingId;
      }

      // Final lookup: reaching the return below means all seventeen children were found.
      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The ScrollView cast runs after every lookup, so a wrong root class surfaces as
      // ClassCastException only when no child is missing.
      return new ActivitySettingsBinding((ScrollView) rootView, advancedBox, btnAutoRecord, btnBack,
          btnBattery, btnFolder, btnFsi, btnLogout, btnOverlay, btnPermissions, btnTest, btnUpdate,
          diagText, inputServer, loggedInAs, switchAutoPush, toggleAdvanced, versionText);
    }
    // Runs only after a break, since success returns inside the block. getResourceName yields the
    // full package:type/entry name, so a missing inputServer gives "Missing required view with ID:
    // " plus the full name of R.id.inputServer, and loggedInAs and later views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
