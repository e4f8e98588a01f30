package com.mivazo.radio.bosna;

import android.graphics.Color;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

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
        // State 11 is treated as the download being ready, the point where the restart snackbar is
        // offered.
        if (state.installStatus() == 11) {
            MainActivity.getUpdateManager(this.activity).unregisterListener(stateListener);
            // Duration -2 keeps the snackbar until the user acts on it.
            Snackbar bar = Snackbar.make(this.activity.findViewById(R.id.drawer_layout), this.activity.getString(R.string.update_spremno), -2);
            bar.setAction(this.activity.getText(R.string.update_startuj), new View.OnClickListener() {
                @Override  // android.view.View.OnClickListener
                public final void onClick(View view) {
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
        // -1 is Activity.RESULT_OK; any other result, such as the user declining, registers no
        // listener.
        if (result.getResultCode() == -1) {
            MainActivity mainActivity = this.activity;
            mainActivity.showMessage(mainActivity.getString(R.string.update_zapoceto));
            MainActivity.getUpdateManager(this.activity).registerListener(stateListener);
        }
    }

    InstallResultListener(MainActivity a) {
        this.activity = a;
    }
}
