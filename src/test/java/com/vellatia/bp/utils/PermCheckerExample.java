/*
 * Prints checkPermission verdicts instead of asserting them. The callers are root, system, two
 * declared app processes shown with their signers' SHA-1 digests, and a caller with no process. It
 * ends with the name Utils reports for this JVM's own pid.
 */
package com.vellatia.bp.utils;

import android.content.pm.Signature;

import com.vellatia.bp.stubs.SystemServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host's part under Robolectric and prints PermChecker's verdicts.
 * Run with: mvn -q test -Dtest=PermCheckerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PermCheckerExample {

	@Test
	public void run() {
		final Signature one = new Signature("308201a4a003020102");
		final Signature two = new Signature("308201b5a003020102");
		SystemServices.install();
		SystemServices.run(10001, 2001, "com.example.one", one);
		// com.example.two carries both certificates, so it differs from com.example.one only by
		// the second signer.
		SystemServices.run(10002, 2002, "com.example.two", one, two);
		PermChecker checker = new PermChecker();
		System.out.println("root (uid 0): " + checker.checkPermission(0, 1));
		System.out.println("system (uid 1000): " + checker.checkPermission(1000, 500));
		final String oneSha1 = Utils.digest(one.toByteArray(), "SHA1");
		System.out.println("com.example.one, signed by " + oneSha1 + ": " + checker.checkPermission(10001, 2001));
		System.out.println("com.example.two, signed by " + oneSha1
			+ " and " + Utils.digest(two.toByteArray(), "SHA1") + ": " + checker.checkPermission(10002, 2002));
		// No run call declared uid 10003 or pid 2003, so the activity stub lists no such process.
		System.out.println("uid 10003 pid 2003, no such process: " + checker.checkPermission(10003, 2003));
		// ProcessHandle gives the real pid as a long; it is cast to int for getProcName.
		final int pid = (int)ProcessHandle.current().pid();
		System.out.println("this JVM (pid " + pid + "): " + Utils.getProcName(pid));
	}
}
