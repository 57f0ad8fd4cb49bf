/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.elbenia.obvovan;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.elbenia.android.pushtest.permission.C2D_MESSAGE";
	}
}
