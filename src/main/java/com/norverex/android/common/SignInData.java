/*
 * Carries a username, password and online status for a sign in, plus a mutable reconnect flag and
 * an optional zone.
 */
package com.norverex.android.common;

import android.text.TextUtils;

import com.norverex.core.constants.OnlineConstants;

/**
 * Credentials and options for a sign in.
 */
public class SignInData{
	
	public final String username;
	public final String password;
	public final OnlineConstants.OnlineStatus onlineStatus;
	
	/**
	 * Defaults to false, since no constructor sets it.
	 */
	public boolean isReconnect;
	
	public String zone;
	
	
	
	public SignInData(final String username, final String password, final OnlineConstants.OnlineStatus onlineStatus) {
		this.username = username;
		this.password = password;
		this.onlineStatus = onlineStatus;
	}
	
	/**
	 * Sets the status to STATUS_ONLINE.
	 */
	public SignInData(final String username, final String password) {
		this.username = username;
		this.password = password;
		this.onlineStatus = OnlineConstants.STATUS_ONLINE;
	}

	
	/**
	 * Returns this so it can be chained after a constructor call.
	 */
	public SignInData setZone(String zone) {this.zone = zone; return this;}
	
	@Override
	public String toString() {
		// The password is left out, and zone is appended only when it is neither null nor empty.
		StringBuffer sb = new StringBuffer();
		sb.append("SignInData");
		sb.append(" - un:");
		sb.append(username);
		sb.append(", onlineStatus:");
		sb.append(onlineStatus);
		
		if (!TextUtils.isEmpty(zone)) {
			sb.append(", zone:");
			sb.append(zone);
		}
		
		return sb.toString();
	}
}
