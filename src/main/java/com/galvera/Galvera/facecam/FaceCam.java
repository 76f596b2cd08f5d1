/*
 * Runs a front-camera preview into a texture owned by the native side and reports session and
 * support state back to it. checkFaceCamSupport runs first on a background thread: it waits for
 * the engine and for recording readiness, then either sets faceCamSupported from a native query or
 * requests camera and audio permissions, and onPermissionResult reruns the check. startSession
 * only does anything once faceCamSupported is true; it opens the camera, binds a SurfaceTexture to
 * the native texture id and starts preview, after which onFrameAvailable signals each new frame.
 * The stop calls clear the started and recording flags first and then tear down the recorder and
 * the camera. The static helpers keep preview settings in the native bridge under string keys and
 * convert preview origins between enum, numeric code and name.
 */
package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.FaceCamMode;
import com.galvera.Galvera.communication.CurrentActivity;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.PermissionListener;
import com.galvera.Galvera.engine.EngineState;
import com.galvera.Galvera.media.tracks.MediaTrackFactory;
import com.galvera.Galvera.media.tracks.MediaTrackSet;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the frame listener of the SurfaceTexture it creates, and as the permission listener
 * while a permission request started by checkFaceCamSupport is outstanding.
 */
@TargetApi(14)
public final class FaceCam implements SurfaceTexture.OnFrameAvailableListener,
		PermissionListener {
	/**
	 * Static, so it is shared by every instance; only stopSessionAsync clears it, and only when
	 * shouldStopRecording is true.
	 */
	public static boolean sessionActive = false;

	/**
	 * Set by startSession to FULL, BASIC or OFF, based on sideMode, textureDisabled and the device
	 * and permission checks.
	 */
	public int targetMode;
	/**
	 * The requested mode, FULL by default; OFF makes startSession choose OFF.
	 */
	public int sideMode;
	public Camera.Size videoSize;
	/**
	 * The value passed to setDisplayOrientation; for a front camera it is the mirrored complement
	 * of displayOrientation.
	 */
	private int rotation;
	public int displayOrientation;
	public String outputPath;

	public boolean faceCamSupported = false;
	public float[] transformMatrix = new float[16];
	/**
	 * Tri-state: null means the last permission callback had no entry for this permission.
	 */
	private Boolean cameraPermitted = null;
	private Boolean audioPermitted = null;

	public Activity activity = null;
	/**
	 * While true, checkFaceCamSupport posts no FACE_CAM_SUPPORT_CHECKED event; onPermissionResult
	 * clears it before rerunning the check.
	 */
	boolean permissionRequested = false;
	/**
	 * Once set, keeps checkFaceCamSupport from issuing another permission request.
	 */
	boolean permissionPending = false;
	public MediaTrackSet cornerInfo = null;
	public boolean audioEnabled = false;
	public boolean textureDisabled = false;
	public Camera camera = null;
	private Camera.CameraInfo cameraInfo = null;
	public SurfaceTexture surfaceTexture = null;
	/**
	 * Keeps startSession from reopening the camera; stopSessionAsync clears it before stopping.
	 */
	public boolean sessionStarted = false;
	public MediaRecorder mediaRecorder = null;
	public boolean recordingActive = false;
	public Camera.Size previewSize;

	/**
	 * faceCamSupported stays false until checkFaceCamSupport or onPermissionResult sets it, so
	 * startSession returns at once before then.
	 */
	public FaceCam() {
		faceCamSupported = false;
		sideMode = FaceCamMode.FULL;
		this.textureDisabled = false;
	}

	/**
	 * Landscape gives a ratio of at least 1 and portrait a ratio of at most 1, e.g. 640 by 480
	 * gives 1.333 and 0.75. Float division means a zero side gives Infinity in landscape, 0 in
	 * portrait, and NaN when both sides are 0.
	 */
	public static float aspectRatio(final int width, final int height,
			final boolean landscape) {
		if (landscape) {
			return (float) Math.max(width, height) / Math.min(width, height);
		} else {
			return (float) Math.min(width, height) / Math.max(width, height);
		}
	}

	/**
	 * The inverse of originFromCode, using codes 0 to 3. A null origin throws NullPointerException
	 * at the switch.
	 */
	public static int originToCode(final GalveraFaceCamPreviewOrigin origin) {
		switch (origin) {
		case TOP_LEFT:
			return 0;
		case TOP_RIGHT:
			return 1;
		case BOTTOM_LEFT:
			return 2;
		case BOTTOM_RIGHT:
			return 3;
		}
		return 0;
	}

	/**
	 * Matches exactly and case-sensitively the names that reportCorner writes; null or an unknown
	 * name gives TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin originFromName(final String name) {
		if (name != null) {
			if (name.equals("BottomRight")) {
				return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			}
			if (name.equals("BottomLeft")) {
				return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			}
			if (name.equals("TopLeft")) {
				return GalveraFaceCamPreviewOrigin.TOP_LEFT;
			}
			if (name.equals("TopRight")) {
				return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
			}
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
	}

	public static boolean isDeviceSupported() {
		return GalveraDevice.isFaceCamSupported();
	}

	/**
	 * Checks only that camera and record-audio permissions are held, not the camera hardware.
	 */
	public static boolean isCameraSupported() {
		return GalveraDevice.hasCameraPermission() &&
				GalveraDevice.hasRecordAudioPermission();
	}

	/**
	 * The gate for FULL mode: video and hardware support plus both permissions.
	 */
	public static boolean canUseFaceCam() {
		return GalveraDevice.isFaceCamVideoSupported() && GalveraDevice.isFaceCamHardwareSupported() &&
				isCameraSupported();
	}

	/**
	 * Each getter here supplies a default for an unset key: visible true, side width 256, border
	 * width 2, position 64,64 and origin code 0.
	 */
	public static boolean isVisible() {
		return GalveraNativeBridge.getBoolean("faceCamPreviewVisible", true);
	}

	public static void setVisible(final boolean visible) {
		GalveraNativeBridge.setBoolean("faceCamPreviewVisible", visible);
	}

	public static void setTextureId(final int textureId) {
		GalveraNativeBridge.setInt("faceCamTargetTextureId", textureId);
	}

	public static void setTextureWidth(final int textureWidth) {
		GalveraNativeBridge.setInt("faceCamTargetTextureWidth", textureWidth);
	}

	public static void setTextureHeight(final int textureHeight) {
		GalveraNativeBridge.setInt("faceCamTargetTextureHeight",
				textureHeight);
	}

	public static void setSideWidth(final int width) {
		GalveraNativeBridge.setInt("faceCamPreviewSideWidth", width);
	}

	public static int getSideWidth() {
		return GalveraNativeBridge.getInt("faceCamPreviewSideWidth", 256);
	}

	public static void setBorderWidth(final int width) {
		GalveraNativeBridge.setInt("faceCamPreviewBorderWidth", width);
	}

	public static int getBorderWidth() {
		return GalveraNativeBridge.getInt("faceCamPreviewBorderWidth", 2);
	}

	public static void setPositionX(final int positionX) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionX", positionX);
	}

	public static int getPositionX() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
	}

	public static void setPositionY(final int positionY) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionY", positionY);
	}

	public static int getPositionY() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
	}

	/**
	 * 0 gives BASIC, 1 FULL and 2 OFF; any other code falls back to FULL.
	 */
	public static int positionFromCode(final int modeCode) {
		switch (modeCode) {
		case 0:
			return FaceCamMode.BASIC;
		case 1:
			return FaceCamMode.FULL;
		case 2:
			return FaceCamMode.OFF;
		default:
			return FaceCamMode.FULL;
		}
	}

	/**
	 * Any unknown code, including the default 0 used by getOrigin, gives TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin originFromCode(final int originCode) {
		switch (originCode) {
		case 1:
			return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
		case 2:
			return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
		case 3:
			return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
		default:
			return GalveraFaceCamPreviewOrigin.TOP_LEFT;
		}
	}

	public static GalveraFaceCamPreviewOrigin getOrigin() {
		return originFromCode(GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0));
	}

	public static void setBorderColor(final GalveraFaceCamColor color) {
		GalveraNativeBridge
		.setFloatArray("faceCamPreviewBorderColor", new float[] {
			color.r, color.g, color.b, color.a });
	}

	public static GalveraFaceCamColor getBorderColor() {
		// Pre-filled with opaque white, which is what comes back for any component the bridge call
		// does not overwrite.
		final float[] components = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		GalveraNativeBridge
		.getFloatArray("faceCamPreviewBorderColor", components);
		return new GalveraFaceCamColor(components[0], components[1],
				components[2], components[3]);
	}

	/**
	 * Reads the corner name that reportCorner stored in the current track set's extra info. A
	 * missing track set, missing info, missing key or a JSONException gives TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin loadSavedOrigin() {
		final GalveraFaceCamPreviewOrigin defaultOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
		final MediaTrackSet ts = MediaTrackFactory.getCurrent();
		if (ts != null) {
			final JSONObject extraInfo = ts.extraInfo;
			if (extraInfo != null) {
				if (extraInfo.has("camera_corner")) {
					String originName = null;
					try {
						originName = (String) extraInfo.get("camera_corner");
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					if (originName != null) {
						return originFromName(originName);
					}
				}
			}
		}
		return defaultOrigin;
	}

	/**
	 * Writes the name that loadSavedOrigin reads back, so a corner survives the round trip. A null
	 * track set is ignored, and errors while storing are swallowed.
	 */
	public static void reportCorner(final GalveraFaceCamPreviewOrigin origin,
			final MediaTrackSet mediaTrackSet) {
		if (mediaTrackSet != null) {
			final String cameraCornerKey = "camera_corner";
			String cameraCorner = null;
			switch (origin) {
			case TOP_LEFT:
				cameraCorner = "TopLeft";
				break;
			case TOP_RIGHT:
				cameraCorner = "TopRight";
				break;
			case BOTTOM_LEFT:
				cameraCorner = "BottomLeft";
				break;
			case BOTTOM_RIGHT:
				cameraCorner = "BottomRight";
				break;
			}

			if (cameraCorner != null) {
				try {
					final JSONObject extraInfo = new JSONObject();
					extraInfo.put(cameraCornerKey, cameraCorner);
					mediaTrackSet.addExtraInfo(extraInfo);
				} catch (final Exception e) {}
			}
		}
	}

	private void startSession() {
		if (sessionStarted) {
			return;
		}

		if (!faceCamSupported) {
			return;
		}

		activity = CurrentActivity.getActivity();

		// FULL needs textures enabled, sideMode FULL and canUseFaceCam; otherwise any sideMode
		// other than OFF gives BASIC if both permissions are held. E.g. textureDisabled with
		// sideMode FULL and permissions granted gives BASIC.
		targetMode = FaceCamMode.OFF;
		if (!textureDisabled && sideMode == FaceCamMode.FULL &&
				canUseFaceCam()) {
			targetMode = FaceCamMode.FULL;
		} else if (sideMode != FaceCamMode.OFF &&
				isCameraSupported()) {
			targetMode = FaceCamMode.BASIC;
		}

		if (!textureDisabled) {
			// A texture id of 0 or below opens no camera and leaves sessionStarted false, so no
			// start is reported.
			final int textureId = GalveraNativeBridge.callStaticIntMethod(false, "faceCamGetTextureId");

			if (textureId > 0) {
				// openFrontCamera fills this info, and the rotation code below reads its facing
				// and orientation.
				cameraInfo = new Camera.CameraInfo();
				camera = CameraUtils.openFrontCamera(cameraInfo);

				if (camera != null) {
					try {
						Camera.Parameters params = camera.getParameters();

						// Pick a decent size from the list of allowed sizes
						// (preferably 640x480)
						final Camera.Size selectedPreviewSize = CameraUtils.pickPreviewSize(camera, true);
						previewSize = selectedPreviewSize;
						videoSize = CameraUtils.pickPreviewSize(camera, false);
						// selectedPreviewSize may be null when no size qualifies; the resulting
						// exception is caught below, where the camera is released.
						params.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);

						camera.setParameters(params);

						if (activity != null) {
							try {
								final int degrees;
								switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
								case Surface.ROTATION_90:
									degrees = 90;
									break;
								case Surface.ROTATION_180:
									degrees = 180;
									break;
								case Surface.ROTATION_270:
									degrees = 270;
									break;
								default:
									degrees = 0;
									break;
								}

								// Adding the display rotation and then taking 360 minus the sum
								// undoes the front camera's mirroring. E.g. sensor orientation 270
								// at rotation 0 gives displayOrientation 270 and rotation 90.
								if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
									rotation = (cameraInfo.orientation + degrees) % 360;
									displayOrientation = rotation;
									rotation = (360 - rotation) % 360;
								} else {
									rotation = (cameraInfo.orientation -
											degrees + 360) % 360;
									displayOrientation = rotation;
								}
								// A failure while rotating is ignored, and preview setup goes on
								// without rotation.
								camera.setDisplayOrientation(rotation);
							} catch (final RuntimeException e) {}
						}

						// Created only once per session; stopSession nulls it, so the next start
						// binds a new texture to the current texture id.
						if (surfaceTexture == null) {
							surfaceTexture = new SurfaceTexture(textureId);
							surfaceTexture.setOnFrameAvailableListener(this);
						}
					} catch (final Exception e) {
						// Camera setup failed
						camera.release();
						// With camera null, the block below is skipped and the session is not
						// marked started.
						camera = null;
					}
				}

				// A failed preview start releases the camera and leaves sessionStarted false.
				if (camera != null && surfaceTexture != null) {
					try {
						camera.setPreviewTexture(surfaceTexture);
						camera.startPreview();

						sessionStarted = true;
					} catch (final IOException e) {
						e.printStackTrace();
						camera.release();
						camera = null;
					}
				}
			}
		} else {
			// With textures disabled, the session counts as started without opening any camera.
			sessionStarted = true;
		}

		// The native side is told on the calling thread, and the event is posted to the UI thread.
		if (sessionStarted) {
			GalveraNativeBridge.callStaticVoidMethod(false, true,
					"faceCamStartSession");
			CurrentActivity.getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							CurrentActivity.sendEvent(CurrentActivity.Event.FACE_CAM_SESSION_STARTED);
						}
					});
		}
	}

	/**
	 * Stops preview, detaches the texture and releases the camera. The native stop call and the
	 * event happen even when no camera was open.
	 */
	private void stopSession() {
		if (camera != null) {
			camera.stopPreview();
			try {
				camera.setPreviewTexture(null);
			} catch (final IOException e) {
			}

			if (camera != null) {
				camera.release();
				camera = null;
			}
		}

		// Clearing the texture also stops onFrameAvailable from forwarding frames that arrive
		// late.
		surfaceTexture = null;

		GalveraNativeBridge.callStaticVoidMethod(false, true,
				"faceCamStopSession");
		CurrentActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CurrentActivity.sendEvent(CurrentActivity.Event.FACE_CAM_SESSION_STOPPED);
			}
		});
	}

	/**
	 * Stop, reset and release each have their own try, so a failure in one does not skip the next.
	 * A failed stop deletes the file at outputPath.
	 */
	private void stopRecording() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (final Exception e) {
				final File file = new File(outputPath);
				if (file.exists()) {
					file.delete();
				}
				DeviceLog.error("Live FaceCam stop failed : " +
						e.getLocalizedMessage());
			}
			try {
				mediaRecorder.reset();
			} catch (final Exception e) {
				DeviceLog.error("Live FaceCam reset failed : " +
						e.getLocalizedMessage());
			}
			try {
				mediaRecorder.release();
			} catch (final Exception e) {
				DeviceLog.error("Release failed : " + e.getLocalizedMessage());
			}
			mediaRecorder = null;
			outputPath = null;
		}
	}

	/**
	 * On a new thread, polls once a second for up to 10 seconds until the engine is READY. With
	 * permissions held, it then polls recording readiness for up to another 10 seconds before
	 * asking the native side. An interrupt ends a wait loop early.
	 */
	public final void checkFaceCamSupport() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int timeout = 10000;
				final float t0 = SystemClock.uptimeMillis();
				boolean proceed = EngineState.current == EngineState.Values.READY;
				try {
					while (!proceed && SystemClock.uptimeMillis() - t0 < timeout) {
						Thread.sleep(1000);
						proceed = EngineState.current == EngineState.Values.READY;
					}
				} catch (final Exception ex) {}
				if (proceed) {
					final float t1 = SystemClock.uptimeMillis();
					boolean initialized = GalveraNativeBridge
							.isReadyForRecording();

					if (isCameraSupported()) {
						try {
							while (!initialized &&
									SystemClock.uptimeMillis() - t1 < timeout) {
								Thread.sleep(1000);
								initialized = GalveraNativeBridge
										.isReadyForRecording();
							}
						} catch (final Exception ex) {}
						// Queried even if recording readiness timed out.
						faceCamSupported = GalveraNativeBridge.callStaticBooleanMethod(false,
								"isFaceCamNativeSupported");
					} else if (!permissionPending) {
						GalveraDevice.PermissionActivity.setListener(FaceCam.this);
						// Below API 23 no request is made and permissionRequested stays false, so
						// the event below reports faceCamSupported, which is false unless set
						// earlier.
						if (Build.VERSION.SDK_INT >= 23 && !permissionPending) {
							permissionRequested = true;
							permissionPending = true;
							GalveraDevice.requestPermissions("GalveraLiveFacecam", "livefacecamVideo",
									new String[] { android.Manifest.permission.CAMERA,
									android.Manifest.permission.RECORD_AUDIO });
						}
					}
				}
				// Reports 1 or 0 to the UI unless a permission request is still outstanding.
				if (!permissionRequested) {
					CurrentActivity.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CurrentActivity.sendEvent(CurrentActivity.Event.FACE_CAM_SUPPORT_CHECKED,
									new Integer(faceCamSupported
											? 1
											: 0));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Permissions are matched by substring. If both are granted, the rerun check takes the
	 * isCameraSupported path and sets faceCamSupported from the native query. If either is denied,
	 * permissionPending blocks a new request and the rerun check reports 0.
	 */
	@Override
	public final void onPermissionResult(final String tag, final String[] permissions, final int[] grantResults) {
		GalveraDevice.PermissionActivity.setListener(null);

		cameraPermitted = null;
		audioPermitted = null;
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].contains(android.Manifest.permission.CAMERA)) {
				cameraPermitted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
			if (permissions[i].contains(android.Manifest.permission.RECORD_AUDIO)) {
				audioPermitted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
		}
		// An interrupted request reports no results; treat missing ones as denied
		faceCamSupported = Boolean.TRUE.equals(cameraPermitted) && Boolean.TRUE.equals(audioPermitted);
		permissionRequested = false;
		checkFaceCamSupport();
	}

	public final void startSessionAsync(boolean onUiThread) {
		if (onUiThread) {
			// Run everything on the main thread
			CurrentActivity.getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							startSession();
						}
					});
		} else {
			// Run everything on the calling thread
			startSession();
		}
	}

	/**
	 * Does nothing unless a session is started. The recording stop is queued before the session
	 * stop, so on the UI thread they run in that order.
	 */
	public final void stopSessionAsync(final boolean shouldStopRecording, final boolean onUiThread) {
		if (sessionStarted) {
			sessionStarted = false;
			if (shouldStopRecording) {
				sessionActive = false;
				activity = null;
			}
			stopRecordingAsync(onUiThread);
			if (onUiThread) {
				// Run everything on the main thread
				CurrentActivity.getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								stopSession();
							}
						});
			} else {
				// Run everything on the calling thread
				stopSession();
			}
		}
	}

	/**
	 * Clears the flag before stopping, so a repeated call does not stop the recorder twice.
	 */
	public final void stopRecordingAsync(final boolean onUiThread) {
		if (recordingActive) {
			recordingActive = false;
			if (onUiThread) {
				// Run everything on the main thread
				CurrentActivity.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopRecording();
					}
				});
			} else { // Run everything on the calling thread
				stopRecording();
			}
		}
	}

	public final float getMicLevel() {
		if (audioEnabled && mediaRecorder != null && recordingActive) {
			// Converts the peak amplitude to decibels against a 16-bit full scale: 32767 gives 0
			// dB, 16384 about -6 dB, and 0 gives negative infinity. When not recording the level
			// is -100.
			return (float)(20 * Math.log10(mediaRecorder.getMaxAmplitude() / 32767.0));
		}
		return -100f;
	}

	@Override
	public final void onFrameAvailable(final SurfaceTexture surfaceTexture) {
		// Frames are forwarded only while a texture is held, so frames after stopSession are
		// dropped.
		if (this.surfaceTexture != null) {
			GalveraNativeBridge.callStaticVoidMethod(false, true,
					"faceCamTextureReady");
		}
	}
}
