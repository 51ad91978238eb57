package com.obmetra.jsputils;

/**
 * The program's own HTTP types, in place of the Apache HTTP classes that Android dropped.
 */
public class ApacheHttpCompat {
	/**
	 * One HTTP header.
	 */
	public static class Header {
		final String _strName;
		final String _strValue;

		public Header(String strName, String strValue) {
			_strName = strName;
			_strValue = strValue;
		}

		public String getName() {
			return _strName;
		}

		public String getValue() {
			return _strValue;
		}

		@Override
		public String toString() {
			return _strName + ": " + _strValue;
		}
	}
}
