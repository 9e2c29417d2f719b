package com.tordenix.screen;

public class TokenGenerator {

	private static Logger log = new Logger(TokenGenerator.class.getSimpleName());
	private static TokenGenerator instance;
	private String seed;
	private int start;
	private int end;
	private long timestamp;

	public TokenGenerator() {
		/**
		 * seed value is hashed to build the token, default is 1
		 */
		seed = "1";
		
		/**
		 * start value is the selection start index, default is 0
		 */
		start = 0;
		/**
		 * end value is the selection end index, default is 14
		 */
		end = 14;
		/**
		 * timestamp value is initiated as 0, default is 0
		 */
		timestamp = 0;
	}
	
	public static TokenGenerator getInstance() {
		if (instance == null) {
			instance = new TokenGenerator();
		}
		return instance;
	}
	
	public void setSeed(String value) {
		seed = value;
	}

	public void setTimestamp(long value) {
		timestamp = value;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Uses the argument, not the stored timestamp. Example with seed "1" and 1000: the first 14
	 * chars of hash("1"), lowercased, then "1000" appended, hashed again and lowercased. The hash
	 * must be at least 14 characters long.
	 */
	public String generateToken(long timestamp) {
		String value = HashUtil.hash(seed).substring(start, end).toLowerCase();
		value += timestamp;
		value = HashUtil.hash(value);
		return value.toLowerCase();
	}
	
}
