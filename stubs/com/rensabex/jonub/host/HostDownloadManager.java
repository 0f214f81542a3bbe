package com.rensabex.jonub.host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's download service (host, not app): a Robolectric shadow of
 * DownloadManager whose query answers each asked-for request's status, bytes so far and total
 * size, as set on its HostDownloadRequest. Robolectric's own cursor answers 0 for the sizes.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES });
		for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
			DownloadManager.Request request = getRequest(id);
			if (request != null) {
				ShadowRequest shadow = Shadow.extract(request);
				cursor.addRow(new Object[] { id, shadow.getStatus(), shadow.getBytesSoFar(), shadow.getTotalSize() });
			}
		}
		return cursor;
	}
}
