/*
 * Exposes four native entry points from the "csn" library, which is loaded once when the class is
 * initialized. It also provides a static logging callback that formats each message for CSLog.
 */
package de.rennotro.csn;

import android.content.Context;
import android.content.SharedPreferences;

import de.rennotro.cs.CSLog;

public class ControlSurfaceNative {

	public static native int init(Context context, String name, int targetID);

	public static native String getStringParameter(int stringID, int param);

	public static native int prepareMIDI(int targetID);

	/**
	 * The SharedPreferences instance is passed straight to the native side together with the
	 * reduction level.
	 */
	public static native int handleLVL(SharedPreferences sp, int reductionLevel);

	/**
	 * A callerId of -255 means no code is appended to the message. For errors, the code and its
	 * CSLog.errorText are added. For example, s="open" with callerId 5 gives "dll - open: 5
	 * [text]" at level 1, while a non-error gives just "dll - open: 5".
	 */
	private static void nativeLog(String s, int callerId, boolean isError) {
		if (isError)
			CSLog.log(1, "dll - " + s
					+ (callerId == -255 ? ""
							: ": " + callerId + " [" + CSLog.errorText(callerId) + "]"));
		else
			CSLog.debug("dll - " + s
					+ (callerId != -255 ? ": " + callerId : ""));
	}

	static {
		// The static initializer runs before any native method of this class can be linked, so the
		// library must load here or every native call fails.
		System.loadLibrary("csn");
	}

}
