/*
 * A callback with no arguments; LoginDialog's implementation shows its login chooser again when
 * onDone runs.
 */
package com.zalbezo.gp.ui;

public interface ResultCallback {
	void onDone();
}
