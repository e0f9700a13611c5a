/*
 * Wraps the lead popup layout and resolves its five required TextViews into final fields. Both
 * inflate overloads end in bind. bind checks each ID in a fixed order and builds the object only
 * if all are present; otherwise it throws with the first missing ID's resource name. The root must
 * be a LinearLayout because bind casts it.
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

/**
 * Bindings for the popup_lead.xml popup layout.
 */
public final class PopupLeadBinding implements ViewBinding {
    /**
     * Root of the popup layout, returned by getRoot to satisfy ViewBinding.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * Set only through the private constructor after bind has found each view, so each is non-null
     * for the binding's lifetime.
     */
    @NonNull public final TextView popBadge;
    @NonNull public final TextView popBiz;
    @NonNull public final TextView popMeta;
    @NonNull public final TextView popName;
    @NonNull public final TextView popNote;

    private PopupLeadBinding(@NonNull LinearLayout rootView, @NonNull TextView popBadge,
            @NonNull TextView popBiz, @NonNull TextView popMeta, @NonNull TextView popName,
            @NonNull TextView popNote) {
        this.rootView = rootView;
        this.popBadge = popBadge;
        this.popBiz = popBiz;
        this.popMeta = popMeta;
        this.popName = popName;
        this.popNote = popNote;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopupLeadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopupLeadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps this method returning the popup root instead of the parent;
        // attaching happens on the next lines when asked.
        View root = inflater.inflate(R.layout.popup_lead, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopupLeadBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up, so the code after the block can name whichever view was
        // missing.
        int id;
        // A failed lookup breaks out of this block and skips the return, so control falls through
        // to the throw after it. The lookups run in the order shown, so the first absent ID is the
        // one reported.
        missingId: {
            id = R.id.popBadge;
            TextView popBadge = ViewBindings.findChildViewById(rootView, id);
            if (popBadge == null) {
                break missingId;
            }

            id = R.id.popBiz;
            TextView popBiz = ViewBindings.findChildViewById(rootView, id);
            if (popBiz == null) {
                break missingId;
            }

            id = R.id.popMeta;
            TextView popMeta = ViewBindings.findChildViewById(rootView, id);
            if (popMeta == null) {
                break missingId;
            }

            id = R.id.popName;
            TextView popName = ViewBindings.findChildViewById(rootView, id);
            if (popName == null) {
                break missingId;
            }

            id = R.id.popNote;
            TextView popNote = ViewBindings.findChildViewById(rootView, id);
            if (popNote == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root; other root types throw ClassCastException.
            return new PopupLeadBinding((LinearLayout) rootView, popBadge, popBiz, popMeta, popName,
                    popNote);
        }
        // getResourceName turns the failing numeric ID into its package:type/entry name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
