/*
 * Gives a device a default sendCommand. It turns the two audio-focus commands into AudioManager
 * calls on the application's audio service, using one shared listener.
 */
package app.dvr.device;

import android.content.Context;
import android.media.AudioManager;

import app.lib.system.AppHolder;

/**
 * A device whose playback sound takes the audio focus: PlayingActivity sends "request_audio_focus"
 * on resume and "abandon_audio_focus" on pause.
 */
public interface AudioFocusDevice {

	/**
	 * One shared listener, so abandonAudioFocus releases the request made with it; focus changes
	 * are ignored.
	 */
	AudioManager.OnAudioFocusChangeListener FOCUS_LISTENER = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	default void sendCommand(String command) {
		AudioManager audioManager = (AudioManager) AppHolder.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return;
		}
		// Any other command does nothing.
		if ("request_audio_focus".equals(command)) {
			audioManager.requestAudioFocus(FOCUS_LISTENER, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		} else if ("abandon_audio_focus".equals(command)) {
			audioManager.abandonAudioFocus(FOCUS_LISTENER);
		}
	}
}
