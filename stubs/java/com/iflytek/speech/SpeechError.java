/*
 * Stand-in for the iFlytek speech library: SpeechError, the error a recognition session ends with
 * (RecognizerDialogListener.onEnd gets null when the session ended normally).
 */
package com.iflytek.speech;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	public SpeechError(String description) {
		super(description);
	}
}
