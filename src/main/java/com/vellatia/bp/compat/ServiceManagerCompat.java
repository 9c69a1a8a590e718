/*
 * Fetches a named system binder by reflection, calling the static ServiceManager.getService with a
 * null receiver. A missing class makes findMethod return null, so every failure ends as null.
 */
package com.vellatia.bp.compat;

import android.os.IBinder;

import com.vellatia.bp.utils.Utils;

import java.lang.reflect.Method;

public class ServiceManagerCompat {

	/**
	 * The named system service from the hidden android.os.ServiceManager, or null when it can't be had.
	 */
	public static IBinder getService(String name) {
		Method method = Utils.findMethod(Utils.findClass("android.os.ServiceManager"), "getService", new Class<?>[]{String.class});
		try {
			return (IBinder)method.invoke(null, name);
		} catch (Exception e) {
			return null;
		}
	}
}
