/*
 * Drives the tour list (DownloadActivity) on Robolectric and plays the download service by hand. A
 * test clicks a row and reads back the request the list stored under downloadId in the "Prefs"
 * file. It then sets that request's sizes or status and polls the main looper until the list
 * reacts. Each tour's state lives in the same preferences under string_<position>, so tests check
 * both the stored state and the row's texts. Archives land in, and unpack under, the app's folder
 * in external storage. Lists are opened through open() so their myTimer can be cancelled after the
 * test.
 */
package com.rensabex.jonub;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	/**
	 * JUnit makes a new instance for each test, so these fields are read anew every time; mode 0
	 * is the private mode.
	 */
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
	/**
	 * Shadow of the system download service, used to look requests up by id and to count them.
	 */
	ShadowDownloadManager downloads = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
	/**
	 * The folder the list downloads tour<N>.zip into and unpacks tour<N>/ under, as
	 * assertDownloading and the unpacking tests check.
	 */
	File tours = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rensabex.jonub");
	List<DownloadActivity> opened = new ArrayList<>();

	@After
	public void stopTimers() {
		// Cancels each opened list's myTimer so it does not keep running after the test ends.
		for (DownloadActivity list : opened) if (list.myTimer != null) list.myTimer.cancel();
	}

	DownloadActivity open() {
		// setup() takes the activity through create, start and resume and makes it visible; idling
		// then runs whatever was posted to the main looper, so the rows exist before a test reads
		// them.
		DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		opened.add(list);
		return list;
	}

	static View row(DownloadActivity list, int position) {
		ListView lv = list.findViewById(android.R.id.list);
		// Only laid-out rows are children of the ListView, so the child index is the position less
		// the first visible one: with rows 2 onward on screen, position 3 is child 1. A position
		// that is not laid out gives null.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	static String text(DownloadActivity list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	static void click(DownloadActivity list, int position) {
		row(list, position).findViewById(R.id.button1).performClick();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of idle plus a 20 ms sleep, about 5 s in all. Idling runs what other
		// threads posted to the main looper, and the sleep gives them time. The loop stops early
		// once done holds, and the assert fails if it never does.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	String state(int position) {
		// Null when the position has no stored state.
		return prefs.getString("string_" + position, null);
	}

	/** The request that the list last handed to the download service. */
	ShadowDownloadManager.ShadowRequest request() {
		// The id defaults to -1 when nothing is stored yet.
		return Shadow.extract(downloads.getRequest(prefs.getLong("downloadId", -1)));
	}

	/** Plays the download service: the request runs with these sizes. */
	static void run(ShadowDownloadManager.ShadowRequest request, long bytesSoFar, long totalSize) {
		// The service's query answers these sizes and this status for the request's id, and the
		// list turns them into its percentage and megabyte texts.
		request.setTotalSize(totalSize);
		request.setBytesSoFar(bytesSoFar);
		request.setStatus(DownloadManager.STATUS_RUNNING);
	}

	void assertDownloading(int position) {
		// Checks both halves of a started download: the stored state, and that the current request
		// writes to tour<position>.zip.
		assertEquals("downloading", state(position));
		assertEquals(new File(tours, "tour" + position + ".zip").getPath(), request().getDestination().getPath());
	}

	/** Plays the download service: the zip lands at the request's destination, then success. */
	static void succeed(ShadowDownloadManager.ShadowRequest request, String... entries) throws IOException {
		// Names ending in "/" become empty folder entries. Every other entry holds its own name as
		// bytes, which lets a test compare an unpacked file with its name.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(request.getDestination().getPath()))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				if (!entry.endsWith("/")) zip.write(entry.getBytes());
				zip.closeEntry();
			}
		}
		// Success is set only after the stream has closed, so the list never sees a finished
		// status for a half-written zip.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
	}

	@Test
	public void rowsShowStoredStatesAndDropAStaleQueue() {
		// The first open happens before the inqueue state is written, so the second list finds
		// tour 2 queued with nothing running and resets it to notdownloaded.
		open();
		prefs.edit().putString("string_2", "inqueue").apply();
		DownloadActivity list = open();
		// 19 rows, at positions 0 to 18.
		assertEquals(19, list.getListAdapter().getCount());
		assertEquals(context.getResources().getStringArray(R.array.names)[1], text(list, 1, R.id.tv1));
		assertEquals("دانلود به پایان رسید", text(list, 0, R.id.tv2));
		assertEquals("اجرا", text(list, 0, R.id.button1));
		assertEquals("notdownloaded", state(2));
		assertEquals("آماده دانلود", text(list, 2, R.id.tv2));
		assertEquals("دانلود", text(list, 2, R.id.button1));
	}

	@Test
	public void downloadShowsProgressThenUnpacksTheTour() throws Exception {
		DownloadActivity list = open();
		List<String> shown = new ArrayList<>();
		((TextView) row(list, 1).findViewById(R.id.tv2)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		// Clicking a ready row hands its URL to the service with tour1.zip as the destination, and
		// the row's button changes to the cancel label.
		click(list, 1);
		ShadowDownloadManager.ShadowRequest request = request();
		assertEquals(context.getResources().getStringArray(R.array.downloadurls)[1], request.getUri().toString());
		assertEquals(new File(tours, "tour1.zip").getPath(), request.getDestination().getPath());
		assertEquals("لغو", text(list, 1, R.id.button1));

		// 1048576 of 4194304 bytes is 1 MB of 4 MB, so the row should show %25 and 1.0/4.0 mb.
		run(request, 1048576, 4194304);
		waitUntil(() -> text(list, 1, R.id.textView3).equals("%25"));
		assertEquals("1.0/4.0 mb", text(list, 1, R.id.textView4));

		// A folder entry plus one page. After unpacking, the page holds its own name and the zip
		// is deleted.
		succeed(request, "tour1/", "tour1/index.html");
		waitUntil(() -> "extracted".equals(state(1)));
		assertEquals(Arrays.asList("در حال دانلود", "در حال نصب", "دانلود به پایان رسید"), shown);
		assertEquals("اجرا", text(list, 1, R.id.button1));
		assertEquals("tour1/index.html", new String(Files.readAllBytes(new File(tours, "tour1/index.html").toPath())));
		assertFalse(new File(tours, "tour1.zip").exists());
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void queuedToursStartFirstInFirstOut() throws Exception {
		DownloadActivity list = open();
		// Tour 1 starts, and tours 2 and 3 wait in the queue, so only one request exists.
		click(list, 1);
		click(list, 2);
		click(list, 3);
		assertEquals("در  صف دانلود", text(list, 2, R.id.tv2));
		assertEquals("inqueue", state(3));
		assertEquals(1, downloads.getRequestCount());

		// When tour 1 succeeds, the earliest queued tour, 2, starts and tour 3 keeps waiting.
		succeed(request(), "tour1/");
		waitUntil(() -> "downloading".equals(state(2)));
		assertDownloading(2);
		assertEquals("inqueue", state(3));
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void failedRemovedOrBrokenDownloadIsReadyAgainAndTheQueueGoesOn() throws Exception {
		DownloadActivity list = open();
		click(list, 1);
		click(list, 2);
		click(list, 3);
		// A failed request puts its tour back to ready, and the next queued tour, 2, starts.
		request().setStatus(DownloadManager.STATUS_FAILED);
		waitUntil(() -> "downloading".equals(state(2)));
		assertEquals("notdownloaded", state(1));
		assertEquals("آماده دانلود", text(list, 1, R.id.tv2));

		// cancelled from the system's notification: the service drops the request
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(prefs.getLong("downloadId", -1));
		// A request that is gone from the service is treated the same way: tour 2 is ready again
		// and tour 3 starts.
		waitUntil(() -> "downloading".equals(state(3)));
		assertEquals("notdownloaded", state(2));

		// the zip ends midway through its only file
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("tour3/"));
			out.putNextEntry(new ZipEntry("tour3/index.html"));
			// 64 KB of seeded random bytes hardly compress, so cutting the archive at 32768 bytes
			// ends it inside the page's data. The fixed seed gives the same bytes on every run.
			byte[] page = new byte[65536];
			new Random(3).nextBytes(page);
			out.write(page);
		}
		ShadowDownloadManager.ShadowRequest request = request();
		Files.write(Paths.get(request.getDestination().getPath()), Arrays.copyOf(zip.toByteArray(), 32768));
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Unpacking the cut archive fails, so the zip is deleted and the row goes back to ready.
		// Both happen later, so waitUntil checks them together.
		waitUntil(() -> !new File(tours, "tour3.zip").exists() && "آماده دانلود".equals(text(list, 3, R.id.tv2)));
		assertEquals("notdownloaded", state(3));
	}

	@Test
	public void cancelRemovesTheDownloadAndStartsTheNext() {
		DownloadActivity list = open();
		click(list, 1);
		click(list, 2);
		// Saved before the cancel, because downloadId then points at tour 2's request.
		long first = prefs.getLong("downloadId", -1);
		// A second click on the running row cancels it: its request is removed from the service,
		// and the queued tour 2 starts.
		click(list, 1);
		assertNull(downloads.getRequest(first));
		assertEquals("notdownloaded", state(1));
		assertEquals("آماده دانلود", text(list, 1, R.id.tv2));
		assertEquals("دانلود", text(list, 1, R.id.button1));
		assertDownloading(2);
	}

	@Test
	public void runOpensAnExtractedTour() {
		DownloadActivity list = open();
		// Tour 0 is unpacked from the start, so its button opens the Webview on its index page.
		click(list, 0);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Webview.class.getName(), started.getComponent().getClassName());
		assertEquals("file:///" + new File(tours, "tour0/index.html"), started.getStringExtra("value"));
	}

	@Test
	public void reopenedListResumesTheRunningDownloadAndItsQueue() throws Exception {
		// Built without open(), so its timer is cancelled by hand before the activity is
		// destroyed.
		ActivityController<DownloadActivity> first = Robolectric.buildActivity(DownloadActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		click(first.get(), 1);
		click(first.get(), 2);
		// the app's process ends while the service goes on downloading
		first.get().myTimer.cancel();
		first.pause().stop().destroy();

		// The new list picks up the queue and the running request from the stored states and
		// downloadId. It follows that same request: 1048576 of 2097152 bytes shows %50.
		DownloadActivity list = open();
		assertEquals("در  صف دانلود", text(list, 2, R.id.tv2));
		ShadowDownloadManager.ShadowRequest request = request();
		run(request, 1048576, 2097152);
		waitUntil(() -> text(list, 1, R.id.textView3).equals("%50"));

		succeed(request, "tour1/");
		waitUntil(() -> "downloading".equals(state(2)));
		assertDownloading(2);
	}

	@Test
	public void unpackingSkipsEntriesOutsideTheToursFolder() throws Exception {
		DownloadActivity list = open();
		click(list, 1);
		// Entries starting with ../ would land in the folder above tours. They are skipped, while
		// tour1's own entries still unpack.
		succeed(request(), "../outside/", "../outside.txt", "tour1/", "tour1/index.html");
		waitUntil(() -> "extracted".equals(state(1)));
		assertTrue(new File(tours, "tour1/index.html").exists());
		assertFalse(new File(tours.getParentFile(), "outside").exists());
		assertFalse(new File(tours.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void backReturnsToTheGallery() {
		DownloadActivity list = open();
		// Back opens the gallery screen with only the reorder-to-front flag, which brings an
		// existing instance forward instead of stacking a new one.
		list.onBackPressed();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Page2.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
	}
}
