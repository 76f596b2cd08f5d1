package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/** The answer of a screen that the SDK opened; extras is never null. */
public interface ActivityResultCallback {
    /**
     * Only extras is promised non-null here, so resultData needs a null check.
     */
    void onResult(int resultCode, Intent resultData, Bundle extras);
}
