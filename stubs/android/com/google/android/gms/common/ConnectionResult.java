/*
 * Stand-in of Google Play services' ConnectionResult (not served by the package registry): the
 * result code that GooglePlayServicesUtil gives and a failed connection hands on.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
