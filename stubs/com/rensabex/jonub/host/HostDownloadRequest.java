package com.rensabex.jonub.host;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Stand-in for the device's download service (host, not app): a Robolectric shadow of
 * DownloadManager.Request. As a device does for an app that targets SDK 28, the public folder
 * is made under external storage, whatever its name; Robolectric's own shadow refuses
 * non-standard folders and resolves them against the machine's real root.
 */
@Implements(DownloadManager.Request.class)
public class HostDownloadRequest extends ShadowDownloadManager.ShadowRequest {

	@RealObject
	private DownloadManager.Request request;

	@Implementation
	@Override
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		File dir = new File(Environment.getExternalStorageDirectory(), dirType);
		dir.mkdirs();
		setDestinationFromBase(dir, subPath);
		return request;
	}
}
