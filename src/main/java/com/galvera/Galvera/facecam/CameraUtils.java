package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.hardware.Camera;

import java.util.List;

public final class CameraUtils {
	@TargetApi(9)
	public static Camera openFrontCamera(final Camera.CameraInfo cameraInfo) {
		// Any failure while enumerating cameras, including a missing hardware service, yields null
		// rather than propagating.
		try {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						// A front camera that is busy or fails to open is skipped so a later front
						// camera can still be tried.
						return Camera.open(i);
					} catch (final RuntimeException e) {}
				}
			}
		} catch (final Exception e) {}
		return null;
	}

	/**
	 * When forPreview is false, supported video sizes are preferred; devices that report null fall
	 * back to preview sizes.
	 */
	public static Camera.Size pickPreviewSize(final Camera camera, final boolean forPreview) {
		Camera.Size bestSize = null;
		if (camera != null) {
			List<Camera.Size> sizes = null;
			if (!forPreview) {
				sizes = camera.getParameters().getSupportedVideoSizes();
			}

			if (sizes == null) {
				sizes = camera.getParameters().getSupportedPreviewSizes();
			}

			// Pick a decent size from the list of allowed sizes
			// (preferably 640x480)
			for (final Camera.Size s : sizes) {
				if (s.width == 640 && s.height == 480) {
					return s;
				}
				// Keeps the last size with width strictly between 320 and 720, so list order
				// decides the fallback; null if none qualifies.
				if ((s.width > 320) && (s.width < 720)) {
					bestSize = s;
				}
			}
		}
		return bestSize;
	}
}
