package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TextView;

import com.galvera.Galvera.communication.ActivityResultCallback;
import com.galvera.Galvera.communication.CurrentActivity;
import com.galvera.Galvera.device.DeviceLog;

/**
 * Stand-in for the SDK's browse and sharing screens (its web/community UI, which can't be had here).
 * It opens a plain placeholder Activity that shows what was asked, and hands its answer to the
 * caller's callback when it finishes.
 */
public final class ActivityLauncher {
    public enum LaunchMode {
        NEW_ACTIVITY, OLD_OR_NEW_ACTIVITY
    }

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_REQUEST_CODE = "requestCode";
    static final String EXTRA_TOKEN = "token";

    private static final SparseArray<ActivityResultCallback> callbacks = new SparseArray<ActivityResultCallback>();
    private static int nextToken = 1;

    private ActivityLauncher() {
    }

    public static void openPath(String path, LaunchMode mode, ActivityResultCallback callback) {
        open(new Intent().putExtra(EXTRA_SCREEN, "path").putExtra(EXTRA_PATH, path), mode, callback);
    }

    public static void openSharing(LaunchMode mode, ActivityResultCallback callback, int requestCode) {
        open(new Intent().putExtra(EXTRA_SCREEN, "sharing").putExtra(EXTRA_REQUEST_CODE, requestCode), mode,
            callback);
    }

    private static synchronized void open(Intent intent, LaunchMode mode, ActivityResultCallback callback) {
        final Activity activity = CurrentActivity.getActivity();
        if (activity == null) {
            DeviceLog.error("No current Activity to open " + intent.getStringExtra(EXTRA_SCREEN));
            return;
        }
        final int token = nextToken++;
        callbacks.put(token, callback);
        intent.setClass(activity, Screen.class).putExtra(EXTRA_MODE, mode.name()).putExtra(EXTRA_TOKEN, token);
        if (mode == LaunchMode.OLD_OR_NEW_ACTIVITY) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
    }

    private static synchronized ActivityResultCallback take(int token) {
        final ActivityResultCallback callback = callbacks.get(token);
        callbacks.remove(token);
        return callback;
    }

    /** The placeholder screen: it shows the request; answer() or finish() ends it. */
    public static class Screen extends Activity {
        private int resultCode = RESULT_CANCELED;
        private Intent resultData;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final TextView text = new TextView(this);
            final Bundle extras = getIntent().getExtras();
            text.setText(getIntent().getStringExtra(EXTRA_SCREEN) + " "
                + (extras == null ? "" : extras.getString(EXTRA_PATH, "")));
            setContentView(text);
        }

        /** Ends the screen with this answer for the caller. */
        public void answer(int code, Intent data) {
            this.resultCode = code;
            this.resultData = data;
            setResult(code, data);
            finish();
        }

        @Override
        public void finish() {
            final ActivityResultCallback callback = take(getIntent().getIntExtra(EXTRA_TOKEN, 0));
            super.finish();
            if (callback != null) {
                final Bundle extras = this.resultData == null ? null : this.resultData.getExtras();
                callback.onResult(this.resultCode, this.resultData, extras == null ? new Bundle() : extras);
            }
        }
    }
}
