// Stand-in for the Dolby audio device SDK's listener (not served by any registry here).
package com.dolby.dap;

public interface OnDolbyAudioProcessingEventListener {
	void onDolbyAudioProcessingClientConnected();

	void onDolbyAudioProcessingClientDisconnected();

	void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile);

	void onDolbyAudioProcessingEnabled(boolean enabled);
}
