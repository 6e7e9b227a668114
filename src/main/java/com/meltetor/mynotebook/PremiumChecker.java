/*
 * Reports premium status by asking the PackageManager whether an activity with a fixed component
 * name, in a separate package, resolves on the device.
 */
package com.meltetor.mynotebook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PremiumChecker {
	
	public boolean isPremium(Context context) {
		boolean premium=true;
		
		Intent testKey = new Intent("android.intent.action.MAIN");
		testKey.setComponent(new ComponentName("com.meltetor.mykey", "com.meltetor.mykey.PremiumKey"));
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(testKey, 0x10000);
		// Any matching activity counts as premium, and the initial true is always overwritten by
		// this check.
		if (list.size() > 0) {
			premium = true;
		} else {
			premium = false;
		}
		
		return premium;
	}

}
