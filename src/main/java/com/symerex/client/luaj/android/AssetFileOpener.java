/*
 * Lets LuaJ load resources from the Android asset store: findResource opens the named asset and
 * returns null instead of throwing when opening fails.
 */
package com.symerex.client.luaj.android;

import android.content.res.AssetManager;

import java.io.InputStream;

import org.luaj.vm2.lib.ResourceFinder;

public final class AssetFileOpener implements ResourceFinder {
	private final AssetManager assets;

	public AssetFileOpener(AssetManager assets) {
		this.assets = assets;
	}

	@Override
	public final InputStream findResource(String name) {
		InputStream stream = null;
		try {
			stream = assets.open(name);
		} catch (Exception ignore) {}
		return stream;
	}
}
