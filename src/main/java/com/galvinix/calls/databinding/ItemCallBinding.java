/*
 * Inflates or wraps the call-row layout and looks up its six required child views once, so callers
 * reach the button and text fields through final fields instead of repeated lookups. Both inflate
 * overloads end in bind. bind checks each child ID in a fixed order and builds the object only
 * when every view is found; otherwise it throws, naming the first missing ID. The root is cast to
 * LinearLayout, so bind needs a view whose root has that type.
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
import com.google.android.material.button.MaterialButton;

/**
 * Bindings for a single call row (item_call.xml).
 */
public final class ItemCallBinding implements ViewBinding {
    /**
     * Root of the row. It is returned by getRoot and is private, so callers reach it only through
     * the ViewBinding interface.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * The child fields are filled only by the private constructor, after bind has found each view,
     * so none is null for the binding's lifetime.
     */
    @NonNull public final MaterialButton btnAction;
    @NonNull public final TextView callName;
    @NonNull public final TextView callPreview;
    @NonNull public final TextView callSub;
    @NonNull public final TextView dirIcon;
    @NonNull public final TextView statusChip;

    /**
     * Private, so an instance can only come from bind, which has already checked that every
     * argument exists.
     */
    private ItemCallBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAction,
            @NonNull TextView callName, @NonNull TextView callPreview, @NonNull TextView callSub,
            @NonNull TextView dirIcon, @NonNull TextView statusChip) {
        this.rootView = rootView;
        this.btnAction = btnAction;
        this.callName = callName;
        this.callPreview = callPreview;
        this.callSub = callSub;
        this.dirIcon = dirIcon;
        this.statusChip = statusChip;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCallBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the XML root's layout params are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false so the inflater returns the row root itself rather than the parent,
        // which is what bind needs; attaching is done by hand below when asked.
        View root = inflater.inflate(R.layout.item_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCallBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up, so that after a failed lookup the code past the
        // labeled block knows which ID to report.
        int id;
        // A failed lookup breaks out of this labeled block, which skips the constructor and falls
        // through to the throw. Because the lookups run in the order shown, only the first missing
        // view is reported.
        missingId: {
            id = R.id.btnAction;
            MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
            if (btnAction == null) {
                break missingId;
            }

            id = R.id.callName;
            TextView callName = ViewBindings.findChildViewById(rootView, id);
            if (callName == null) {
                break missingId;
            }

            id = R.id.callPreview;
            TextView callPreview = ViewBindings.findChildViewById(rootView, id);
            if (callPreview == null) {
                break missingId;
            }

            id = R.id.callSub;
            TextView callSub = ViewBindings.findChildViewById(rootView, id);
            if (callSub == null) {
                break missingId;
            }

            id = R.id.dirIcon;
            TextView dirIcon = ViewBindings.findChildViewById(rootView, id);
            if (dirIcon == null) {
                break missingId;
            }

            id = R.id.statusChip;
            TextView statusChip = ViewBindings.findChildViewById(rootView, id);
            if (statusChip == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout; any other root type throws
            // ClassCastException here.
            return new ItemCallBinding((LinearLayout) rootView, btnAction, callName, callPreview,
                    callSub, dirIcon, statusChip);
        }
        // Turns the numeric ID into its full resource name, of the form package:id/name, for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
