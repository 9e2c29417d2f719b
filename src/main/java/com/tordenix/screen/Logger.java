package com.tordenix.screen;

/**
 * Callers still build their message strings, though nothing is written.
 */
public class Logger {
	private String tag;
	private String logPrefix = "TordenixLog";

	public Logger(String tag) {
		this.tag = tag;
	}

	// logging is disabled; the methods below do nothing
	public void warn(String msg) {
	}

	public void debug(String msg) {
	}


	public void info(String msg) {
	}

}
