/*
 * Builds the editor's button bar from a layout and turns taps into editor actions. Face-cam and
 * microphone taps either open the matching recorder on the attached VideoEditorView or, when its
 * permission flags are missing and the SDK is 23 or higher, request permissions with a named
 * callback. Browse and share taps dispatch an event, then open a path or the sharing screen
 * through ActivityLauncher. The bar is re-inflated on every configuration change, and the player
 * must be a VideoEditorView for the face-cam and microphone taps to work.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultCallback;
import com.galvera.Galvera.communication.EventDispatcher;
import com.galvera.Galvera.config.StringResources;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.ViewIds;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayListener;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;

public final class EditorButtons extends PlayerOverlay implements View.OnClickListener, OverlayListener {
    private RelativeLayout container;
    private View browseButton;
    private View shareButton;
    private View faceCamButton;
    private View microphoneButton;

    public EditorButtons(Context context) {
        super(context);
        // The bar is kept out of the recording, error and idle states, and STARTED is added only
        // once it attaches to a player.
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.RECORDING);
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        this.container = new RelativeLayout(context);
        this.container.setId(ViewIds.generateId());
        this.buildButtons();
    }

    /**
     * Called from the constructor and again on each configuration change, so it rebuilds from
     * scratch. Buttons whose conditions fail keep the visibility the layout gives them and get no
     * click listener.
     */
    private void buildButtons() {
        // Clearing first keeps a rebuild from stacking a second inflated layout on top of the old
        // one.
        this.container.removeAllViews();
        View buttons = this.inflate(R.layout.galvera_editor_buttons);
        this.container.addView(buttons);
        this.browseButton = this.container.findViewById(R.id.editorBrowseButton);
        this.shareButton = this.container.findViewById(R.id.editorShareButton);
        // && binds tighter than ||. The face-cam button is shown when camera and audio permissions
        // and a front camera exist on SDK 18 or later. It is also shown when a front camera exists
        // on SDK 23 or later, whatever the current grants, since tapping it can then request them.
        if ((GalveraDevice.hasCameraPermission() && GalveraDevice.hasRecordAudioPermission()
            && GalveraDevice.hasFrontFacingCamera())
            && Build.VERSION.SDK_INT >= 18 || GalveraDevice.hasFrontFacingCamera() && Build.VERSION.SDK_INT >= 23) {
            this.faceCamButton = this.container.findViewById(R.id.galveraShowFaceCamButton);
            this.faceCamButton.setOnClickListener(this);
            this.faceCamButton.setVisibility(View.VISIBLE);
        }
        // Reads as (audio permission and microphone and SDK 18+) or SDK above 22, so on SDK 23+
        // the microphone button is shown without the permission or a detected microphone.
        if (GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasMicrophone() && Build.VERSION.SDK_INT >= 18
            || Build.VERSION.SDK_INT > 22) {
            this.microphoneButton = this.container.findViewById(R.id.galveraShowMicrophoneAvatar);
            this.microphoneButton.setOnClickListener(this);
            this.microphoneButton.setVisibility(View.VISIBLE);
        }
        this.browseButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        // Each rebuild gives the container a fresh generated id, replacing the one set in the
        // constructor.
        this.container.setId(ViewIds.generateId());
    }

    @Override
    public final void onAttachedToPlayer(GalveraGenericVideoPlayerView player) {
        // The bar becomes visible in the STARTED state only after it is attached.
        this.addVisibleState(GalveraGenericVideoPlayerView.State.STARTED);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.container.setLayoutParams(containerParams);
        super.onAttachedToPlayer(player);
    }

    @Override
    public final void onConfigurationChanged(GalveraGenericVideoPlayerView player,
                                             Configuration newConfig) {
        this.buildButtons();
    }

    @Override
    public final void addListener(OverlayListener listener) {
        // Locking on the list itself keeps add and remove from interleaving with any other code
        // that locks the same list.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(OverlayListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public final View getView() {
        return this.container;
    }

    @Override
    public final String getName() {
        return "editorbuttons";
    }

    @Override
    public final void onClick(View view) {
        // The face-cam and microphone checks are separate ifs, while browse and share form one
        // else-if chain. A given view matches at most one branch.
        if (view == this.faceCamButton) {
            VideoEditorView p = (VideoEditorView) this.player;
            // Both flags are needed because the face-cam records camera video with microphone
            // audio. Below SDK 23 with a flag missing, the tap does nothing.
            if (p.hasAudioPermission && p.hasCameraPermission) {
                p.showFaceCam();
            } else if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = {
                  Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // The callback target is set before the request so the editor view named as target
                // can receive the named method's result.
                GalveraDevice.PermissionActivity.setCallbackTarget(p);
                GalveraDevice.requestPermissions("GalveraVideoEditor", "onFaceCamButtonClicked",
                    permissions);
            }
        }
        if (view == this.microphoneButton) {
            VideoEditorView p = (VideoEditorView) this.player;
            if (p.hasAudioPermission) {
                p.showMicrophone();
            } else if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = {
                  Manifest.permission.RECORD_AUDIO};
                GalveraDevice.PermissionActivity.setCallbackTarget(p);
                GalveraDevice.requestPermissions("GalveraVideoEditor", "onMicrophoneButtonClicked",
                    permissions);
            }
        }
        if (view == this.browseButton) {
            EventDispatcher.dispatch(this.player, "galveraButtonPressed");
            // The default path comes from StringResources under kGalveraDefaultPathKey, and the
            // result callback below ignores every outcome.
            final String dataUri = StringResources.get("kGalveraDefaultPathKey");
            ActivityLauncher.openPath(dataUri, ActivityLauncher.LaunchMode.OLD_OR_NEW_ACTIVITY,
                new ActivityResultCallback() {
                    @Override
                    public final void onResult(int resultCode, Intent resultData, Bundle extras) {}
                });
        } else if (view == this.shareButton) {
            // When sharing is not allowed the tap does nothing, not even the event dispatch.
            if (Galvera.canShowSharing()) {
                EventDispatcher.dispatch(this.player, "shareReplayButtonPressed");
                final ActivityResultCallback launchListener = new ActivityResultCallback() {
                    @Override
                    public final void onResult(int resultCode, Intent resultData, Bundle extras) {
                        // Only result code 50001 is acted on. The path is read from extras,
                        // falling back to the default path key. Passing this as the callback means
                        // a later 50001 result opens a path the same way again.
                        if (resultCode == 50001) {
                            String filePath = extras.getString("path",
                                StringResources.get("kGalveraDefaultPathKey"));
                            ActivityLauncher.openPath(filePath,
                                ActivityLauncher.LaunchMode.OLD_OR_NEW_ACTIVITY, this);
                        }
                    }
                };
                ActivityLauncher.openSharing(ActivityLauncher.LaunchMode.NEW_ACTIVITY, launchListener,
                    17);
            }
        }
    }
}
