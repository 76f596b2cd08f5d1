/*
 * Shows a camera's preview on a SurfaceView. The constructor applies the parameters and registers
 * for surface callbacks. surfaceCreated binds the surface and starts the preview, and
 * surfaceDestroyed stops it unless recording is set. The recording flags are static, so every
 * instance shares them.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvera.Galvera.device.DeviceLog;

import java.io.IOException;

/**
 * Shows a camera's preview: the given parameters are applied, and the preview runs while the surface
 * exists. While recording, the preview is left running when the surface goes away.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Volatile, so a write on one thread is seen by reads on others.
     */
    private static volatile boolean recording;
    private static volatile boolean successRecording;
    private final Camera camera;

    public CameraPreview(Context context, Camera camera, Camera.Parameters parameters) {
        super(context);
        this.camera = camera;
        this.camera.setParameters(parameters);
        getHolder().addCallback(this);
    }

    public static void setRecording(boolean isRecording) {
        recording = isRecording;
    }

    public static void setSuccessRecording(boolean success) {
        successRecording = success;
    }

    public static boolean getSuccessRecoding() {
        return successRecording;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (IOException | RuntimeException e) {
            DeviceLog.error("Camera preview failed : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // While recording, the preview keeps running with no surface, so a recording that uses the
        // camera goes on.
        if (!recording) {
            try {
                this.camera.stopPreview();
            } catch (RuntimeException e) {
                DeviceLog.error("Camera preview stop failed : " + e.getLocalizedMessage());
            }
        }
    }
}
