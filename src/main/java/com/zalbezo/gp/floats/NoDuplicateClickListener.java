/*
 * Single-method callback that receives the view that was tapped.
 */
package com.zalbezo.gp.floats;

import android.view.View;

/**
 * Tap on a float window; the window calls it only for a tap that is not a drag.
 */
public interface NoDuplicateClickListener {
    void onClick(View v);
}
