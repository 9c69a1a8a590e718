/*
 * Pins the Utils behaviour the compat and checker code relies on. These are padded hex digests, an
 * empty result for an unknown algorithm, the process name taken from cmdline, and null rather than
 * an exception on failed lookups.
 */
package com.vellatia.bp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class UtilsTest {

	@Test
	public void digestIsPaddedLowercaseHex() {
		// SHA-1("abc") holds the byte 0x06, which needs its leading zero.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.digest("abc".getBytes(), "SHA1"));
		// An unknown algorithm gives an empty string rather than an exception.
		assertEquals("", Utils.digest("abc".getBytes(), "NO-SUCH-DIGEST"));
	}

	@Test
	public void procNameIsTheCmdline() throws Exception {
		// trim strips the trailing NUL because it removes characters up to U+0020. NULs between
		// arguments stay in the expected value.
		final String cmdline = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline"))).trim();
		assertEquals(cmdline, Utils.getProcName((int)ProcessHandle.current().pid()));
		// No process has pid Integer.MAX_VALUE, so the name is null.
		assertNull(Utils.getProcName(Integer.MAX_VALUE));
	}

	@Test
	public void findClassAndMethod() {
		assertEquals(String.class, Utils.findClass("java.lang.String"));
		assertNotNull(Utils.findMethod(String.class, "length", new Class<?>[0]));
		assertNull(Utils.findClass("java.lang.NoSuchClass"));
		assertNull(Utils.findMethod(String.class, "noSuchMethod", new Class<?>[0]));
		// A null class gives null too, which ServiceManagerCompat relies on when findClass fails.
		assertNull(Utils.findMethod(null, "length", new Class<?>[0]));
	}
}
