package com.syrotro.xutils.util;

import java.io.Closeable;

public class IOUtils {

	/** Closes a stream or cursor, if there is one, ignoring any failure. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable e) {
				LogUtils.e(e.getMessage(), e);
			}
		}
	}
}
