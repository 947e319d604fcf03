package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454207$19 implements Runnable {
    final Audio454207 this$0;

    Audio454207$19(Audio454207 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). The track-info fields
        // and dialog 2 are left untouched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
