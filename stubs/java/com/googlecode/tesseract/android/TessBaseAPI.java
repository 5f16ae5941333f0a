/*
 * Stand-in for the tess-two OCR library: TessBaseAPI, as the app calls it. It hands the image on to
 * Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-eng): setImage writes the bitmap
 * as a PNG file, getUTF8Text runs "tesseract <png> stdout -l <lang> --psm 7" (one line of text, as in
 * one box of an invoice) and returns its text trimmed of surrounding white space.
 * The data path the app names is used only when it holds <lang>.traineddata (directly or in a
 * tessdata folder); otherwise tesseract's own language data is used.
 */
package com.googlecode.tesseract.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.util.Log;

public class TessBaseAPI {
	private static final String TAG = "TessBaseAPI";
	private static final String TESSERACT = "tesseract";

	private String language;
	private String tessdataDir;
	private File imageFile;

	/**
	 * Chooses the language (tesseract's names, e.g. "eng" or "eng+chi_sim") and checks that tesseract
	 * has its data. Returns false when it has not or when tesseract cannot be run.
	 */
	public boolean init(String dataPath, String language) {
		end();
		String lang = language == null ? "" : language.trim();
		if (lang.length() == 0)
			return false;
		tessdataDir = null;
		if (dataPath != null) {
			File dir = new File(dataPath);
			String first = lang.split("\\+")[0];
			if (new File(dir, first + ".traineddata").isFile())
				tessdataDir = dir.getAbsolutePath();
			else if (new File(new File(dir, "tessdata"), first + ".traineddata").isFile())
				tessdataDir = new File(dir, "tessdata").getAbsolutePath();
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(TESSERACT);
		if (tessdataDir != null) {
			cmd.add("--tessdata-dir");
			cmd.add(tessdataDir);
		}
		cmd.add("--list-langs");
		String out = run(cmd);
		if (out == null)
			return false;
		List<String> known = new ArrayList<String>();
		for (String line : out.split("\\r?\\n"))
			known.add(line.trim());
		for (String one : lang.split("\\+")) {
			if (!known.contains(one)) {
				Log.e(TAG, "tesseract has no data for language " + one);
				return false;
			}
		}
		this.language = lang;
		return true;
	}

	/** Keeps a copy of the bitmap's pixels (as a PNG file) for the next getUTF8Text. */
	public void setImage(Bitmap bitmap) {
		clear();
		try {
			File file = File.createTempFile("tess", ".png");
			OutputStream os = new FileOutputStream(file);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os))
					throw new IOException("bitmap could not be written as PNG");
			} finally {
				os.close();
			}
			imageFile = file;
		} catch (IOException e) {
			Log.e(TAG, "setImage: " + e);
		}
	}

	/** Text of the image set last, or null when no image is set or tesseract fails. */
	public String getUTF8Text() {
		if (language == null || imageFile == null)
			return null;
		List<String> cmd = new ArrayList<String>();
		cmd.add(TESSERACT);
		if (tessdataDir != null) {
			cmd.add("--tessdata-dir");
			cmd.add(tessdataDir);
		}
		cmd.add(imageFile.getAbsolutePath());
		cmd.add("stdout");
		cmd.add("-l");
		cmd.add(language);
		cmd.add("--psm");
		cmd.add("7");
		String out = run(cmd);
		return out == null ? null : out.trim();
	}

	/** Forgets the image and removes its file. */
	public void clear() {
		if (imageFile != null) {
			imageFile.delete();
			imageFile = null;
		}
	}

	/** Releases the engine: the image and the language are forgotten. */
	public void end() {
		clear();
		language = null;
		tessdataDir = null;
	}

	/** Runs the command; its standard output when it exits with 0, null otherwise. */
	private static String run(List<String> cmd) {
		try {
			Process p = new ProcessBuilder(cmd).start();
			p.getOutputStream().close();
			String out = readAll(p.getInputStream());
			String err = readAll(p.getErrorStream());
			int code = p.waitFor();
			if (code != 0) {
				Log.e(TAG, cmd + " exited with " + code + ": " + err.trim());
				return null;
			}
			return out;
		} catch (IOException e) {
			Log.e(TAG, "cannot run " + cmd + ": " + e);
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
