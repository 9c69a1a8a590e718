/*
 * Checks PackageManagerCompat end to end under Robolectric. The stub services are installed and
 * one process with two signers is declared. The package binder is then fetched through
 * ServiceManagerCompat and wrapped as IPackageManager for both lookups.
 */
package com.vellatia.bp.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.vellatia.bp.stubs.SystemServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerCompatTest {

	@Test
	public void packageInfoComesFromThePackageService() {
		SystemServices.install();
		SystemServices.run(10002, 2002, "com.example.two", new Signature("0a0b"), new Signature("0c0d"));
		IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManagerCompat.getService("package"));
		assertEquals(2, PackageManagerCompat.getPackageInfo(pm, "com.example.two", PackageManager.GET_SIGNATURES).signatures.length);
		// The stub turns NameNotFoundException into null, so an unknown package gives null rather
		// than an exception.
		assertNull(PackageManagerCompat.getPackageInfo(pm, "com.example.none", PackageManager.GET_SIGNATURES));
	}
}
