/*
 * Gives typed access to the activity_review layout: a LinearLayout root plus ten children found by
 * bind, including two MaterialButtons from the Material components library and an EditText.
 * inflate creates the tree from the layout and delegates to bind, and bind can also take a tree
 * already inflated. Lookups run in the declared order, the first missing id ends binding with an
 * exception, and a successful binding keeps final references that never change.
 */
package com.galvinix.calls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvinix.calls.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityReviewBinding implements ViewBinding {
  /**
   * Returned by getRoot(), narrowed to LinearLayout by the cast at the end of bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnIgnore;

  @NonNull
  public final MaterialButton btnPush;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final TextView errorNote;

  /**
   * The binding only stores this reference; it neither reads nor writes the field's text.
   */
  @NonNull
  public final EditText pointersEdit;

  @NonNull
  public final TextView rvSub;

  @NonNull
  public final TextView rvTitle;

  @NonNull
  public final TextView toggleTranscript;

  @NonNull
  public final TextView transcriptFull;

  private ActivityReviewBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnIgnore, @NonNull MaterialButton btnPush,
      @NonNull MaterialButton btnRetry, @NonNull TextView errorNote,
      @NonNull EditText pointersEdit, @NonNull TextView rvSub, @NonNull TextView rvTitle,
      @NonNull TextView toggleTranscript, @NonNull TextView transcriptFull) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnIgnore = btnIgnore;
    this.btnPush = btnPush;
    this.btnRetry = btnRetry;
    this.errorNote = errorNote;
    this.pointersEdit = pointersEdit;
    this.rvSub = rvSub;
    this.rvTitle = rvTitle;
    this.toggleTranscript = toggleTranscript;
    this.transcriptFull = transcriptFull;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps attaching under this method's control. The inflater only derives
    // layout params from parent, and the branch below adds the root when asked, which throws
    // NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.activity_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReviewBinding bind(@NonNull View rootView) {
    // Set before every lookup so that, when a break leaves the block, it names the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnIgnore;
      TextView btnIgnore = ViewBindings.findChildViewById(rootView, id);
      if (btnIgnore == null) {
        break missingId;
      }

      id = R.id.btnPush;
      // A found view of a class other than MaterialButton fails at this assignment with
      // ClassCastException, since the generic result is cast to the variable's type.
      MaterialButton btnPush = ViewBindings.findChildViewById(rootView, id);
      if (btnPush == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.errorNote;
      TextView errorNote = ViewBindings.findChildViewById(rootView, id);
      if (errorNote == null) {
        break missingId;
      }

      id = R.id.pointersEdit;
      EditText pointersEdit = ViewBindings.findChildViewById(rootView, id);
      if (pointersEdit == null) {
        break missingId;
      }

      id = R.id.rvSub;
      TextView rvSub = ViewBindings.findChildViewById(rootView, id);
      if (rvSub == null) {
        break missingId;
      }

      id = R.id.rvTitle;
      TextView rvTitle = ViewBindings.findChildViewById(rootView, id);
      if (rvTitle == null) {
        break missingId;
      }

      id = R.id.toggleTranscript;
      TextView toggleTranscript = ViewBindings.findChildViewById(rootView, id);
      if (toggleTranscript == null) {
        break missingId;
      }

      id = R.id.transcriptFull;
      TextView transcriptFull = ViewBindings.findChildViewById(rootView, id);
      if (transcriptFull == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The root is then cast, so a root other than a
      // LinearLayout fails here rather than earlier.
      return new ActivityReviewBinding((LinearLayout) rootView, btnBack, btnIgnore, btnPush,
          btnRetry, errorNote, pointersEdit, rvSub, rvTitle, toggleTranscript, transcriptFull);
    }
    // Example: if transcriptFull is absent, nine lookups succeed, id is R.id.transcriptFull, and
    // the exception text ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
