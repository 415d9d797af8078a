/*
 * Declares the native entry points behind XKCoreWrapper and loads the libraries they live in.
 */
package com.nortevia.xecurekeypad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

public class XKCoreWrapperToJni {
	public native String getEncryptedData(String sessionID, String tokenNum, byte[] key);
	public native String getIndex(String sessionID);
	public native String getIndexE2E(String sessionID);
	public native String getIndexText(String xecureType);
	public native int getLastErrorCode();
	public native String getLastErrorMessage();
	public native String getUnpackedData(String sessionID, String indexData);
	public native String makeIndex(String sessionID, String xecureType);
	public native String makeIndexE2E(String xecureType, String sessionID);
	public native void putIndex(String index);

	@SuppressLint("NewApi")
	public static void initializeLibrary(Activity context)
	{
		String path = null;
		// Above SDK 9 the application's native library directory is used; otherwise the path is
		// the "lib" folder under the data directory.
		if (Build.VERSION.SDK_INT > 9) {
			path	= context.getApplicationInfo().nativeLibraryDir;
		} else {
			path	= context.getApplicationInfo().dataDir + "/lib";
		}
		String cryptoPath	= path + "/libXecureCrypto.so";

		// The crypto library is loaded before the JNI core, and its path is then handed to
		// initializeObject. None of the native methods can be called until libXKCore_jni.so has
		// been loaded.
		System.load(cryptoPath);		
		System.load(path + "/libXKCore_jni.so");
		initializeObject(cryptoPath);
	}

	public static void releaseLibrary()
	{
		releaseObject();
	}

	private static native void initializeObject(String path);
	private static native void releaseObject();
}
