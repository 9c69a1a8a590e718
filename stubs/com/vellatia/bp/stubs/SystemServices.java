/*
 * Stand-in for the Android system server's "activity" and "package" binder services, which the
 * test host (Robolectric) does not serve through ServiceManager. It answers only the members that
 * PermChecker calls, by handing on to Robolectric's ActivityManager and PackageManager. Test class
 * path only.
 */
package com.vellatia.bp.stubs;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IActivityManager;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class SystemServices {

	public static void install() {
		final ActivityManager am = activityManager();
		final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		add("activity", IActivityManager.class, "getRunningAppProcesses", new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return am.getRunningAppProcesses();
			}
		});
		add("package", IPackageManager.class, "getPackageInfo", new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				try {
					// The user id in args[2] is ignored and the flags are narrowed to int, unlike
					// the real service, which looks the package up for that user.
					return pm.getPackageInfo((String)args[0], ((Long)args[1]).intValue());
				} catch (PackageManager.NameNotFoundException e) {
					// The real service answers null for an unknown package.
					return null;
				}
			}
		});
	}

	/**
	 * Declares a running app process whose only package is signed by the given certificates.
	 */
	public static void run(int uid, int pid, String packageName, Signature... signers) {
		final ActivityManager am = activityManager();
		RunningAppProcessInfo info = new RunningAppProcessInfo(packageName, pid, new String[]{packageName});
		info.uid = uid;
		List<RunningAppProcessInfo> list = new ArrayList<RunningAppProcessInfo>(am.getRunningAppProcesses());
		list.add(info);
		Shadows.shadowOf(am).setProcesses(list);
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.signatures = signers;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	private static ActivityManager activityManager() {
		return (ActivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	}

	private static <T extends IInterface> void add(String name, final Class<T> type, final String member, final InvocationHandler handler) {
		ShadowServiceManager.addBinderService(name, type, type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Any other member throws UnsupportedOperationException, unlike the real services,
				// which implement the whole interface.
				if(!method.getName().equals(member)) {
					throw new UnsupportedOperationException(method.getName());
				}
				return handler.invoke(proxy, method, args);
			}
		})));
	}
}
