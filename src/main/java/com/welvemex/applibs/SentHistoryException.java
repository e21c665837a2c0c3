/*
 * Checked exception that carries a Reason saying whether a sent history is missing or may be
 * incorrect; each constructor pairs a usual message or cause form with a Reason.
 */
package com.welvemex.applibs;

public class SentHistoryException extends Exception {

	/**
	 * 何が原因でこの例外が発生したかを表す事由です。
	 */
	public static enum Reason {
		SENT_HISTORY_DOES_NOT_EXIST,
		SENT_HISTORY_MAY_BE_INCORRECT
	}

	private static final long serialVersionUID = 1L;
	public Reason reason;

	public SentHistoryException(Reason reason) {
		this.reason = reason;
	}

	public SentHistoryException(String message, Reason reason) {
		super(message);
		this.reason = reason;
	}

	public SentHistoryException(String message, Throwable cause, Reason reason) {
		super(message, cause);
		this.reason = reason;
	}

	public SentHistoryException(Throwable cause, Reason reason) {
		super(cause);
		this.reason = reason;
	}

	/**
	 * 発生原因を取得します。
	 * @return 発生原因
	 */
	public Reason getReason() {
		return reason;
	}

	@Override
	public String toString() {
		// Appends the reason so it appears alongside the message.
		return super.toString() + " Reason: " + reason;
	}
}
