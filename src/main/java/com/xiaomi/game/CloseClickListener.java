/*
 * Close-button handler that finishes the MainActivity it was built with, ending the reservation
 * screen.
 */
package com.xiaomi.game;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private MainActivity activity;

	CloseClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
