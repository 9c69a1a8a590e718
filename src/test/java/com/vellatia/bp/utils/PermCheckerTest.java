/*
 * Tests PermChecker with and without the stub system services. With both services unavailable, the
 * constructor is expected to kill the current process, yet root and system uids still pass. With
 * the stubs installed, the declared app callers are refused, and so is a uid and pid pair that
 * matches no process.
 */
package com.vellatia.bp.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;
import android.os.Process;

import com.vellatia.bp.stubs.SystemServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PermCheckerTest {

	@Test
	public void rootAndSystemPassWithoutServices() {
		// Robolectric keeps added services from test to test.
		ShadowServiceManager.setServiceAvailability("activity", false);
		ShadowServiceManager.setServiceAvailability("package", false);
		// Both services must be switched off before construction, since the kill check below
		// depends on it.
		PermChecker checker = new PermChecker();
		// Without the system services the checker ends its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(checker.checkPermission(0, 100));
		assertTrue(checker.checkPermission(1000, 100));
	}

	@Test
	public void appCallersWithoutOneExpectedSignerAreRefused() {
		SystemServices.install();
		SystemServices.run(10001, 2001, "com.example.one", new Signature("0a0b"));
		SystemServices.run(10002, 2002, "com.example.two", new Signature("0a0b"), new Signature("0c0d"));
		PermChecker checker = new PermChecker();
		// With both services present, the constructor leaves the process alive.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// Both of these uid and pid pairs match a declared process, unlike the last check, which
		// pairs uid 10001 with com.example.two's pid.
		assertFalse(checker.checkPermission(10001, 2001));
		assertFalse(checker.checkPermission(10002, 2002));
		// No running process has this uid and pid.
		assertFalse(checker.checkPermission(10001, 2002));
	}
}
