// Stand-in for the Dolby audio device SDK (not served by any registry here): a device without
// Dolby. Getting the processor fails, so the app never sees Dolby as available.
package com.dolby.dap;

import android.content.Context;

public class DolbyAudioProcessing {
	public enum PROFILE { MOVIE, MUSIC, GAME, VOICE }

	public static DolbyAudioProcessing getDolbyAudioProcessing(Context context, PROFILE profile,
			OnDolbyAudioProcessingEventListener listener) {
		throw new UnsupportedOperationException("no Dolby audio processing on this device");
	}

	public void restartSession() {
	}

	public void setEnabled(boolean enabled) {
	}

	public void suspendSession() {
	}
}
