/*
 * Calls MainActivity.showKeyboard once per run and, while it returns -1, reposts itself on the
 * listener's handler 200 ms later, at most ten times, so eleven attempts over about two seconds.
 */
package com.mivazo.radio.bosna;

// retries every 200 ms, at most 10 times, while showKeyboard returns -1
class FocusRetryRunnable implements Runnable {
    final DialogShowListener listener;
    int retryCount;

    FocusRetryRunnable(DialogShowListener listener) {
        this.listener = listener;
        this.retryCount = 0;
    }
    @Override
    public void run() {
        if (MainActivity.showKeyboard(this.listener.activity, this.listener.text) == -1 && this.retryCount < 10) {
            this.listener.handler.postDelayed(this, 200L);
            this.retryCount++;
        }
    }
}
