/*
 * Fetches package info through the hidden IPackageManager by reflection, picking the
 * getPackageInfo overload that matches the SDK and always asking for user 0. Any failure,
 * including a missing method, collapses to null.
 */
package com.vellatia.bp.compat;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.vellatia.bp.utils.Utils;

import java.lang.reflect.Method;

public class PackageManagerCompat {

	/**
	 * The package's info for user 0, or null when the package is unknown or the call fails.
	 */
	public static PackageInfo getPackageInfo(IPackageManager pm, String packageName, int flags) {
		// Android 13 widened the flags to long.
		final boolean longFlags = Build.VERSION.SDK_INT>=33;
		Method method = Utils.findMethod(IPackageManager.class, "getPackageInfo",
			new Class<?>[]{String.class, longFlags? long.class: int.class, int.class});
		try {
			// A null method from findMethod also lands in the catch.
			return (PackageInfo)method.invoke(pm, packageName, longFlags? (Object)(long)flags: (Object)flags, 0);
		} catch (Exception e) {
			return null;
		}
	}
}
