/*
 * Wraps a PackageInfo, keeping its package name, application info and the process names of its
 * declared services. The hasService overloads check whether a service or process record runs in
 * one of those processes. Equality and hashing go by package name alone, so a HashSet holds one
 * entry per package.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import java.util.HashSet;
import java.util.Set;

public class MediaApp{

	private Set<String> serviceProcessNames = new HashSet<String>();
	private String packageName = null;
	private ApplicationInfo applicationInfo = null;

	public MediaApp(PackageInfo packageInfo) {
		this.packageName = packageInfo.packageName;
		applicationInfo = packageInfo.applicationInfo;

		// services is null when the PackageInfo was fetched without service details, leaving the
		// set empty so every hasService call returns false.
		if(packageInfo.services!=null){
			for(ServiceInfo serviceInfo: packageInfo.services){
				serviceProcessNames.add(serviceInfo.processName);
			}
		}

	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public boolean hasService(ServiceInfo serviceInfo){
		return serviceInfo == null ? false: serviceProcessNames.contains(serviceInfo.processName);
	}

	public boolean hasService(ActivityManager.RunningAppProcessInfo serviceInfo){
		return serviceInfo == null ? false: serviceProcessNames.contains(serviceInfo.processName);
	}
	public boolean hasService(ActivityManager.RunningServiceInfo serviceInfo){
		return serviceInfo == null ? false: serviceProcessNames.contains(serviceInfo.process);
	}


	public String getPackageName(){
		return packageName;
	}

	@Override
	public boolean equals(final Object o)
	{
		// A MediaApp matches any other MediaApp with an equal package name, consistent with
		// hashCode below.
		if(o instanceof MediaApp)return ((MediaApp)o).getPackageName().equals(this.getPackageName());
		else	return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return this.getPackageName().hashCode();
	}


}
