package com.bravavia;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
