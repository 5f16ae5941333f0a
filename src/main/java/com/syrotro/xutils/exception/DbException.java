package com.syrotro.xutils.exception;

/**
 * Thrown when a database statement or the mapping of an entity fails.
 */
public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
