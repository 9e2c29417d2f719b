/*
 * Checks four permissions the ad code needs and logs each one that is denied. All four are
 * checked, not just the first denied one, so every missing permission appears in the log, and the
 * method returns false if any of them is denied.
 */
package com.tordenix.screen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

 public class PermissionChecker {
	 
	  public static boolean checkPermissions(Context context) {
		  boolean ret = true;
		  
		  if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
			   Log.e("AdSDK", "Lack of android.permission.WRITE_EXTERNAL_STORAGE permissions!");
			   ret = false;
		  }
		  
		  if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.INTERNET")) {
			   Log.e("AdSDK", "Lack of android.permission.INTERNET permissions!");
			   ret = false;
		  }
		  
		  if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")) {
			   Log.e("AdSDK", "Lack of android.permission.READ_PHONE_STATE permission!");
			   ret = false;
		  }
		  
		  if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")) {
			   Log.e("AdSDK", "Lack of android.permission.ACCESS_NETWORK_STATE permission!");
			   ret = false;
		  }
		  
		  return ret;
	  }
	  
	  
	 }
