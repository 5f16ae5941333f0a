/*
 * Stand-in for the iFlytek speech library: RecognizerDialog, the dialog that listens and hands the
 * recognized words to a RecognizerDialogListener. This host has no microphone, so the person types
 * the words into the dialog's text field (id INPUT_ID, tag "speech_input") and presses the button
 * "说完了" (tag "speech_ok"). The words then reach the listener as a recognizer delivers them: one
 * partial result holding the text, then the last, empty batch, then onEnd(null). Pressing the
 * button with nothing typed ends the session with an empty last batch and onEnd(SpeechError).
 */
package com.iflytek.ui;

import java.util.ArrayList;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

public class RecognizerDialog extends Dialog {
	private static final String TAG = "RecognizerDialog";

	/** Id of the text field the words are typed into. */
	public static final int INPUT_ID = View.generateViewId();
	/** Id of the button that ends the speech. */
	public static final int OK_ID = View.generateViewId();
	public static final String INPUT_TAG = "speech_input";
	public static final String OK_TAG = "speech_ok";

	private final String appId;
	private RecognizerDialogListener listener;
	private String engine = "sms";
	private String engineParams;
	private String grammar;
	private SpeechConfig.RATE sampleRate = SpeechConfig.RATE.rate16k;

	private final TextView tvState;
	private final EditText etWords;

	public RecognizerDialog(Context context, String params) {
		super(context);
		appId = paramValue(params, "appid");
		Log.i(TAG, "recognizer for appid " + appId);
		setTitle("请说话");

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		tvState = new TextView(context);
		root.addView(tvState);

		etWords = new EditText(context);
		etWords.setId(INPUT_ID);
		etWords.setTag(INPUT_TAG);
		etWords.setHint("在此输入要说的话");
		root.addView(etWords, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Button btnOk = new Button(context);
		btnOk.setId(OK_ID);
		btnOk.setTag(OK_TAG);
		btnOk.setText("说完了");
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSpeech();
			}
		});
		root.addView(btnOk, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	/** Value of key in "k1=v1,k2=v2" parameters, or null. */
	private static String paramValue(String params, String key) {
		if (params == null)
			return null;
		for (String pair : params.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equals(key))
				return pair.substring(eq + 1).trim();
		}
		return null;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
		this.engine = engine;
		this.engineParams = params;
		this.grammar = grammar;
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
		this.sampleRate = rate;
	}

	@Override
	public void show() {
		etWords.setText("");
		tvState.setText("正在聆听（" + engine + "，" + sampleRate.getHertz() + " Hz）");
		Log.d(TAG, "listening: engine " + engine + ", params " + engineParams + ", grammar " + grammar
				+ ", rate " + sampleRate);
		super.show();
		etWords.requestFocus();
	}

	private void finishSpeech() {
		String words = etWords.getText().toString().trim();
		tvState.setText("识别中…");
		RecognizerDialogListener l = listener;
		if (l != null) {
			if (words.length() > 0) {
				ArrayList<RecognizerResult> partial = new ArrayList<RecognizerResult>();
				partial.add(new RecognizerResult(words));
				l.onResults(partial, false);
			}
			l.onResults(new ArrayList<RecognizerResult>(), true);
			l.onEnd(words.length() > 0 ? null : new SpeechError("没有检测到说话"));
		}
		if (isShowing())
			dismiss();
	}
}
