/*
 * When its dialog appears, it focuses the text field and starts a FocusRetryRunnable, which
 * retries MainActivity.showKeyboard through the shared handler while it keeps returning -1.
 */
package com.mivazo.radio.bosna;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

// focuses the text field when the dialog is shown
class DialogShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;
    final EditText text;
    final Handler handler;
    DialogShowListener(MainActivity activity, EditText text, Handler handler) {
        this.activity = activity;
        this.text = text;
        this.handler =  handler;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        text.requestFocus();
        new FocusRetryRunnable(this).run();
    }
}
