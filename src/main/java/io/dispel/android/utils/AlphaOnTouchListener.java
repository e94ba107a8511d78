/*
 * Dims a touched view to half opacity while a finger is down and restores full opacity when the
 * gesture ends or is cancelled.
 */
package io.dispel.android.utils;

import android.view.MotionEvent;
import android.view.View;

public class AlphaOnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.5f);
        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
            v.setAlpha(1.0f);
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the alpha change.
        return false;
    }
}
