/*
 * Static helpers: reading a process command line from /proc, reflective class and method lookup,
 * and hex encoding of a message digest, which PermChecker uses to compare certificate SHA-1
 * values. Errors are printed or swallowed and come back as null or an empty string.
 */
package com.vellatia.bp.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class Utils {

	public static String getProcName(int pid) {
		File procFile = new File(String.format("/proc/%d/cmdline", pid));
		if(!procFile.exists()) {
			return null;
		}
		
		InputStream is = null;
		try {
			is = new FileInputStream(procFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// An empty file makes readLine return null; the resulting exception is caught and the
			// method returns null. trim strips leading and trailing control characters such as
			// NUL.
			return reader.readLine().trim();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
		}
		return null;
	}
	
	public static Class<?> findClass(String className) {
		Class<?> cls = null;
		try {
			// Returns null if the class cannot be loaded.
			cls = Class.forName(className);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cls;
	}
	
	public static Method findMethod(Class<?> cls, String funcName, Class<?>[] parms) {
		Method method = null;
		try {
			if(cls != null) {
				// Only public methods, including inherited ones, are found; a null class or a
				// failed lookup gives null.
				method = cls.getMethod(funcName, parms);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return method;
	}
	
	public static String digest(byte[] data, String hashSch) {
		String strHashVal = "";
		try {
			MessageDigest md = MessageDigest.getInstance(hashSch);
			data = md.digest(data);

			/* 把摘要转换成16进制字符串 */
			StringBuffer hexValue = new StringBuffer(2 * data.length);
			for (int i = 0; i < data.length; i++) {
				// Masking gives the unsigned value and the padding keeps two digits per byte, e.g.
				// byte -5 becomes "fb" and byte 10 becomes "0a". SHA-1 output therefore gives 40
				// characters.
				int val = data[i] & 0xFF;
				if (val < 0x10)
					hexValue.append("0");
				hexValue.append(Integer.toHexString(val));
			}
			strHashVal = hexValue.toString();
		} catch (Exception e) {
			// An unknown algorithm name or any other failure returns an empty string instead of
			// throwing.
			strHashVal = "";
		}
		return strHashVal;
	}

}
