/*
 * Stand-in for the iFlytek speech library: SpeechConfig, the sample rates a recognizer records at.
 */
package com.iflytek.speech;

public class SpeechConfig {
	public enum RATE {
		rate8k(8000), rate11k(11025), rate16k(16000), rate22k(22050);

		private final int hertz;

		RATE(int hertz) {
			this.hertz = hertz;
		}

		public int getHertz() {
			return hertz;
		}
	}
}
