package com.mivazo.radio.bosna;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

// after the update flow returns OK, offers to restart once the update is ready
class InstallResultListener implements ActivityResultCallback<ActivityResult> {
    final MainActivity activity;
    // one listener: registered once however often the flow returns OK, removed once the download
    // is ready
    private final InstallStateUpdatedListener stateListener = state -> onInstallStateChanged(state);

    private void onUpdateClick(View v) {
        MainActivity.getUpdateManager(this.activity).completeUpdate();
    }

    private void onInstallStateChanged(InstallState state) {
        // Once the download is ready, the restart snackbar is offered.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            MainActivity.getUpdateManager(this.activity).unregisterListener(stateListener);
            // The snackbar stays until the user acts on it.
            Snackbar bar = Snackbar.make(this.activity.findViewById(R.id.drawer_layout), this.activity.getString(R.string.update_spremno), Snackbar.LENGTH_INDEFINITE);
            bar.setAction(this.activity.getText(R.string.update_startuj), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InstallResultListener.this.onUpdateClick(view);
                }
            });
            bar.setBackgroundTint(Color.BLACK);
            bar.setActionTextColor(Color.WHITE);
            bar.setTextColor(Color.WHITE);
            bar.show();
        }
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Any other result, such as the user declining, registers no listener.
        if (result.getResultCode() == Activity.RESULT_OK) {
            this.activity.showMessage(this.activity.getString(R.string.update_zapoceto));
            MainActivity.getUpdateManager(this.activity).registerListener(stateListener);
        }
    }

    InstallResultListener(MainActivity activity) {
        this.activity = activity;
    }
}
