/*
 * Holds the driver's fixed names and its four-part version number as constants, read through
 * static getters.
 */
package com.valmeto.fas.jdbc;

final class Version {
	private static final int FILEVERSION_MAJOR = 6;
	private static final int FILEVERSION_FEATURE = 1;
	private static final int FILEVERSION_DEFECT = 1;
	private static final int FILEVERSION_BUILD = 11680;
	private static final String DRIVER_NAME = "Informatica FAS JDBC Driver";
	private static final String SUITE_NAME = "Informatica File Archive";
	/**
	 * The reported version parts mirror the file version parts one to one: 6, 1, 1 and build
	 * 11680.
	 */
	private static final int VERSION_MAJOR = FILEVERSION_MAJOR;
	private static final int VERSION_MINOR = FILEVERSION_FEATURE;
	private static final int VERSION_HOTFIX = FILEVERSION_DEFECT;
	private static final int VERSION_BUILD = FILEVERSION_BUILD;

	/**
	 * Returns a new String on each call rather than the constant itself.
	 */
	static String getName() {
		return new String(DRIVER_NAME);
	}

	static int getMajor() {
		return VERSION_MAJOR;
	}

	static int getMinor() {
		return VERSION_MINOR;
	}

	static int getHotfix() {
		return VERSION_HOTFIX;
	}

	static int getBuild() {
		return VERSION_BUILD;
	}

	static String getSuiteName() {
		return new String(SUITE_NAME);
	}

}
