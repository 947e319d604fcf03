package com.mivorio.dev710560.app880775;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread while started, e.g. to blink a label. */
public class BlinkController {
	private static final int INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeat, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
