/*
 * Decides whether a calling process, given by uid and pid, may use a service. Root and system uids
 * always pass; any other caller passes only when the first package of its running process has
 * exactly one signing certificate whose SHA-1 hex equals one of two expected strings. Each verdict
 * is cached per uid/pid key in an allow set or a reject set; checkPermission reads both without
 * the lock and fills them under it. When more than ten minutes have passed since the last run,
 * checkPermission starts a thread that calls gc to drop keys whose pid no longer belongs to the
 * recorded uid.
 */
package com.vellatia.bp.utils;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.vellatia.bp.compat.PackageManagerCompat;
import com.vellatia.bp.compat.ServiceManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermChecker {
	private final static boolean DEBUG = true;
	
	private IActivityManager mAm;
	private IPackageManager mPm;

	/**
	 * uid 放在高32位，pid放在低32位
	 */
	private Set<Long> mCacheAllowed;
	/**
	 * Uses the same key packing as mCacheAllowed; because keys are added only after both sets are
	 * checked under the lock, a key sits in at most one of the two sets.
	 */
	private Set<Long> mCacheRejected;
	
	/**
	 * Compared by exact equality with the lowercase hex returned by Utils.digest, so it only
	 * matches in that same form.
	 */
	private String mSigSha1;
	private String mDebugSigSha1;

	private final static String debugSigPart1 = "f9cc66ba";
	private final static String debugSigPart2 = "502d4afa";
	private final static String debugSigPart3 = "f21adcac";
	private final static String debugSigPart4 = "35b1d7c9";
	
	private final static String sigPart1 = "c56c902c";
	private final static String sigPart2 = "b289e63e";
	private final static String sigPart3 = "4b6acaef";
	private final static String sigPart4 = "5c35ba34";

	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private final static long GC_INTERVAL = (10 * 60 * 1000);
	private long mLastGcTime;
	
	private final static char sigSeedChars[] = new char[]{
		57,
		57,
		54,
		49,
		100,
		102,
		51,
		55
		};

	private final static char debugSigSeedChars[] = new char[]{
		53,
		53,
		55,
		53,
		55,
		54,
		50,
		56
		};
	
	public PermChecker() {
		// The seed characters come first, then parts 1 to 4 in order; any change to pieces or
		// order changes the string that checkSignature compares against.
		mSigSha1 = String.valueOf(sigSeedChars) + sigPart1 + sigPart2 + sigPart3 + sigPart4;
		mDebugSigSha1 = String.valueOf(debugSigSeedChars) + debugSigPart1 + debugSigPart2 + debugSigPart3 + debugSigPart4;
		
		// Concurrent sets, because checkPermission reads them outside the lock.
		mCacheAllowed = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		mCacheRejected = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		
		mAm = ActivityManagerNative.asInterface(ServiceManagerCompat.getService("activity"));
		mPm = IPackageManager.Stub.asInterface(ServiceManagerCompat.getService("package"));
		// checkSignature depends on both binders, so the process ends itself rather than keep
		// running with a null service.
		if(mAm==null || mPm==null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		mLastGcTime = System.currentTimeMillis();
	}
	
	private boolean checkRawAPIKey(String apikey) {
		return true;
	}
	
	private long getKey(int uid, int pid) {
		// The uid is cast to long before the shift so it is not lost in 32-bit arithmetic; e.g.
		// uid 10050 and pid 1234 give (10050 << 32) | 1234.
		return ((((long)uid) << 32L) | pid);
	}
	
	private static boolean isDataValid(long key) {
		// Reverses getKey: the shift recovers the uid from the high half and the int cast keeps
		// the low half as the pid. The entry stays valid only while that pid still belongs to that
		// uid.
		int uid = (int)(key >> 32);
		int pid = (int)key;
		return uid==android.os.Process.getUidForPid(pid);
	}
	
	/**
	 * Stale keys are collected first and removed afterwards.
	 */
	private synchronized void gc() {
		final ArrayList<Long> list = new ArrayList<Long>();
		for(Long key: mCacheAllowed) {
			if(!isDataValid(key)) {
				list.add(key);
			}
		}
		mCacheAllowed.removeAll(list);
		list.clear();
		
		for(Long key: mCacheRejected) {
			if(!isDataValid(key)) {
				list.add(key);
			}
		}
		mCacheRejected.removeAll(list);
	}
	
	public boolean checkPermission(int uid, int pid) {
		boolean result = false;
		// Root and system callers skip the caches and never trigger gc scheduling.
		if(uid==android.os.Process.ROOT_UID || uid==android.os.Process.SYSTEM_UID) {
			// root and system
			result = true;
		} else {
			Long key = getKey(uid, pid);
			// A lock-free lookup serves repeat callers without touching the binders.
			if(mCacheAllowed.contains(key)) {
				result = true;
			} else if(mCacheRejected.contains(key)) {
				result = false;
			} else {
				// Checks again under the lock because another thread may have cached this key
				// while this one waited; this also means only one checkSignature call runs at a
				// time per instance.
				synchronized(this) {
					if(mCacheAllowed.contains(key)) {
						result = true;
					} else if(mCacheRejected.contains(key)) {
						result = false;
					} else {
						if(checkSignature(uid, pid)) {
							mCacheAllowed.add(key);
							result = true;
						} else {
							// Rejections are cached as well, so a rejected pid stays rejected
							// until gc finds that it no longer belongs to the uid.
							mCacheRejected.add(key);
							result = false;
						}
					}
				}
			}
			
			final long time = System.currentTimeMillis();
			if((time-mLastGcTime)>GC_INTERVAL) {
				// The timestamp is updated before the thread starts, so later calls in the same
				// interval do not start another gc.
				mLastGcTime = time;
				new Thread() {
					public void run() {
						gc();
					}
				}.start();
			}
		}
		return result;
	}
	
	private boolean checkSignature(int uid, int pid) {
		boolean result = false;
		List<ActivityManager.RunningAppProcessInfo> list = null;
		try {
			list = mAm.getRunningAppProcesses();
		} catch (RemoteException e) {
		}
		// A failed binder call or missing process list counts as a rejection, and the caller
		// caches it.
		if(list==null) {
			return result;
		}
		
		String pkgName = null;
		for(ActivityManager.RunningAppProcessInfo info: list) {
			if(uid!=info.uid || pid!=info.pid) {
				continue;
			}
			// Only the first package of the matching process is checked; a process with no package
			// list is rejected.
			pkgName = (info.pkgList!=null && info.pkgList.length>0)? 
				info.pkgList[0]: null;
			break;
		}
		
		if(pkgName==null) {
			return result;
		}
		
		PackageInfo pi = PackageManagerCompat.getPackageInfo(mPm, pkgName, PackageManager.GET_SIGNATURES);
		if(pi==null) {
			return result;
		}
		// A package with more than one signing certificate never passes, even if one of its
		// certificates matches.
		if(pi.signatures.length==1) {
			final String sigSha1 = Utils.digest(pi.signatures[0].toByteArray(), "SHA1");
			if(sigSha1.equals(mSigSha1) || sigSha1.equals(mDebugSigSha1)) {
				result = true;
			}
		}
		
		return result;
	}
}
