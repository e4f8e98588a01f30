package com.mivazo.radio.bosna;

import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;

// after the update flow returns OK, offers to restart once the update is ready
class InstallResultListener implements androidx.activity.result.b_2 {
    final MainActivity activity;

    private void onUpdateClick(View v) {
        MainActivity.getUpdateManager(this.activity).b();
    }

    private void onInstallStateChanged(InstallState state) {
        // State 11 is treated as the download being ready, the point where the restart snackbar is
        // offered.
        if (state.c() == 11) {
            // Duration -2 keeps the snackbar until the user acts on it.
            Snackbar bar = Snackbar.k0(this.activity.findViewById(R.id.drawer_layout), this.activity.getString(R.string.update_spremno), -2);
            bar.m0(this.activity.getText(R.string.update_startuj), new View.OnClickListener() {
                @Override  // android.view.View.OnClickListener
                public final void onClick(View view) {
                    InstallResultListener.this.onUpdateClick(view);
                }
            });
            bar.o0(Color.BLACK);
            bar.n0(Color.WHITE);
            bar.r0(Color.WHITE);
            bar.V();
        }
    }

    @Override  // androidx.activity.result.b_2
    public void a(Object result) {
        onActivityResult((androidx.activity.result.a_2) result);
    }

    public void onActivityResult(androidx.activity.result.a_2 result) {
        // -1 is Activity.RESULT_OK; any other result, such as the user declining, registers no
        // listener.
        if (result.h() == -1) {
            MainActivity mainActivity = this.activity;
            mainActivity.showMessage(mainActivity.getString(R.string.update_zapoceto));
            // A new listener is registered on each OK result and none is removed here.
            m6.b_2 lambdaInstallStateUpdatedListener = state -> onInstallStateChanged((InstallState) state);
            MainActivity.getUpdateManager(this.activity).d(lambdaInstallStateUpdatedListener);
        }
    }

    InstallResultListener(MainActivity a) {
        this.activity = a;
    }
}
