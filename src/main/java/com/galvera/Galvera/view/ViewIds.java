package com.galvera.Galvera.view;

import android.view.View;

/** Ids for views that the SDK makes in code. */
public final class ViewIds {
    private ViewIds() {
    }

    public static int generateId() {
        // View.generateViewId gives ids that do not clash with resource ids; it needs API level
        // 17.
        return View.generateViewId();
    }
}
