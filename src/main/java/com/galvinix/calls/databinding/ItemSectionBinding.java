/*
 * Wraps the section header layout, whose root view is itself the title TextView, so no child
 * lookup is needed. inflate routes into bind. bind casts the root and passes the same instance as
 * both the root and sectionTitle.
 */
package com.galvinix.calls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galvinix.calls.R;

/**
 * Binding for the item_section.xml header row.
 * The layout's root IS the section TextView itself.
 */
public final class ItemSectionBinding implements ViewBinding {
    @NonNull private final TextView rootView;

    @NonNull public final TextView sectionTitle; // same instance as rootView

    private ItemSectionBinding(@NonNull TextView rootView, @NonNull TextView sectionTitle) {
        this.rootView = rootView;
        this.sectionTitle = sectionTitle;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false so the returned view is the TextView root that bind casts. The parent only
        // supplies layout params, and the view is added to it by hand when asked.
        View root = inflater.inflate(R.layout.item_section, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSectionBinding bind(@NonNull View rootView) {
        // This check makes a null root fail with a NullPointerException naming the parameter,
        // before the cast is reached.
        if (rootView == null) throw new NullPointerException("rootView");
        // A root that is not a TextView throws ClassCastException here, not a missing-ID error.
        TextView tv = (TextView) rootView;
        // sectionTitle IS rootView
        return new ItemSectionBinding(tv, tv);
    }
}
