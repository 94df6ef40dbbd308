/* Stand-in for the maker's request security class com.adventnet.iam.security.ParameterRule: what a request
 * parameter may hold (regex, or any value when null; how often it may occur, maxOccurrences -1 meaning
 * without limit; its length, maxLength -1 meaning without limit). Its type and default value are taken
 * and not checked. */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class ParameterRule {

	private final String name;
	private final String regex;
	private final int minOccurrences;
	private final int maxOccurrences;
	private final int minLength;
	private final int maxLength;

	public ParameterRule(String name, String regex, int minOccurrences, int maxOccurrences, int minLength, int maxLength, String type, String defaultValue) {
		this.name = name;
		this.regex = regex;
		this.minOccurrences = minOccurrences;
		this.maxOccurrences = maxOccurrences;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public String getName() {
		return name;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * The error code of the first value that breaks the rule (MORE_THAN_MAX_LENGTH for one too long,
	 * PATTERN_NOT_MATCHED otherwise), or null when the values (null when the request gives none) keep to it.
	 */
	public String check(String[] values) {
		int count = (values == null) ? 0 : values.length;
		if (count < minOccurrences || (maxOccurrences >= 0 && count > maxOccurrences)) {
			return "PATTERN_NOT_MATCHED";
		}
		for (int i = 0; i < count; i++) {
			String value = values[i];
			if (maxLength >= 0 && value.length() > maxLength) {
				return "MORE_THAN_MAX_LENGTH";
			}
			if (value.length() < minLength || (regex != null && !Pattern.matches(regex, value))) {
				return "PATTERN_NOT_MATCHED";
			}
		}
		return null;
	}
}
