/*
 * Tests the gallery screen (Page2) on Robolectric, together with the screens it opens: Webview,
 * JniActivity and the tour list. Each test gets a Page2 that has already gone through setup in the
 * field initializers, so its first-run seeding of tour states into the "Prefs" file has happened
 * before the test body runs. Tests of how a tour opens write a state under string_<position>,
 * click, and then read the latest dialog or the next started intent. select() and clickNegative()
 * idle the main looper so that posted callbacks have run before the checks.
 */
package com.rensabex.jonub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Page2Test {

	/**
	 * Field initializers run for every test, so each test has its own newly set-up Page2.
	 */
	Page2 page = Robolectric.buildActivity(Page2.class).setup().get();
	SharedPreferences prefs = page.getSharedPreferences("Prefs", 0);
	Gallery gallery = page.findViewById(R.id.gallery1);
	ImageButton bigImage = page.findViewById(R.id.image1);

	String tourUrl(int position) {
		return "file:///" + new File(Environment.getExternalStorageDirectory(), "Android/data/com.rensabex.jonub/tour" + position + "/index.html");
	}

	void assertStarted(Class<?> activity, int flags) {
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(activity.getName(), started.getComponent().getClassName());
		// Flags are compared exactly, so 0 means the intent set none.
		assertEquals(flags, started.getFlags());
	}

	void select(int position) {
		// The selection callback is posted, so idling runs it before the name and image are
		// checked.
		gallery.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void clickNegative(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog's button handling goes through the main looper; idling lets the listener and
		// the dismissal run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * At xhdpi, 1 dp is 2 px, so the gallery's width of 360 is half the screen's 720.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void startSeedsStatesAndScalesTheGalleryFromTheScreenWidth() {
		// The first run stores extracted for tour 0 and notdownloaded for tours 1 through 19.
		assertEquals("extracted", prefs.getString("string_0", null));
		for (int n = 1; n < 20; n++) assertEquals("notdownloaded", prefs.getString("string_" + n, null));
		assertEquals(19, gallery.getAdapter().getCount());
		// The adapter builds its views from the p<position> drawables, here p0 for the first.
		ImageView first = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		assertEquals(R.drawable.p0, shadowOf(first.getDrawable()).getCreatedFromResId());
		// 720x1280 px is 16:9, so every size is a plain fraction of 720
		assertEquals(360, gallery.getLayoutParams().width);
		assertEquals(349, bigImage.getLayoutParams().width);
	}

	@Test
	public void statesAreSeededOnlyOnTheFirstRun() {
		prefs.edit().putString("string_3", "extracted").apply();
		// The field initializer already ran the first start; this second start must keep the
		// stored value rather than seed it again.
		Robolectric.buildActivity(Page2.class).setup();
		assertEquals("extracted", prefs.getString("string_3", null));
	}

	@Test
	public void pickingATourShowsItsImageAndName() {
		// Picking position 5 sets the name from the names array and the big image's background to
		// p5.
		select(5);
		assertEquals(page.getResources().getStringArray(R.array.names)[5], ((TextView) page.findViewById(R.id.textView1)).getText().toString());
		assertEquals(R.drawable.p5, shadowOf(bigImage.getBackground()).getCreatedFromResId());
	}

	@Test
	public void openingATourActsOnItsState() {
		select(1);
		// Tour 1 is notdownloaded, so clicking the big image offers a download; the negative
		// button opens the tour list.
		bigImage.performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("اطلاعات تور کامل نیست، آیا قصد دانلود دارید؟", shadowOf(offer).getMessage().toString());
		clickNegative(offer);
		assertStarted(DownloadActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		prefs.edit().putString("string_1", "downloading").apply();
		bigImage.performClick();
		assertEquals("برنامه در حال دانلود  اطلاعات  این تور می باشد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		prefs.edit().putString("string_1", "notextracted").apply();
		bigImage.performClick();
		assertEquals("برنامه در حال نصب  اطلاعات  این تور می باشد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Only an extracted tour opens, in the Webview at its tourUrl.
		prefs.edit().putString("string_1", "extracted").apply();
		bigImage.performClick();
		assertEquals(tourUrl(1), shadowOf(page).getNextStartedActivity().getStringExtra("value"));

		// A gallery click opens only the item already picked
		gallery.performItemClick(null, 1, 1);
		assertEquals(tourUrl(1), shadowOf(page).getNextStartedActivity().getStringExtra("value"));
		gallery.performItemClick(null, 2, 2);
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void tourZeroOpensItsShippedPage() throws Exception {
		// Tour 0 opens without any download: the file its URL points to has the same bytes as the
		// app's asset tour0/index.html.
		gallery.performItemClick(null, 0, 0);
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Webview.class.getName(), started.getComponent().getClassName());
		File index = new File(Uri.parse(started.getStringExtra("value")).getPath());
		try (InputStream shipped = page.getAssets().open("tour0/index.html")) {
			assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(index.toPath()));
		}
	}

	@Test
	public void webviewLoadsTheUrlItGets() {
		Intent intent = new Intent(page, Webview.class).putExtra("value", tourUrl(0));
		// Webview's only content child is the WebView, and it loads exactly the value extra.
		Webview webview = Robolectric.buildActivity(Webview.class, intent).setup().get();
		WebView view = (WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(tourUrl(0), shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void scoreAsksBazaarForThisAppsPage() {
		// The rate button sends ACTION_EDIT with the store's details URI for this app, aimed at
		// the store's package.
		page.findViewById(R.id.Score).performClick();
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals("bazaar://details?id=com.rensabex.jonub", started.getDataString());
		assertEquals("com.farsitel.bazaar", started.getPackage());
	}

	@Test
	public void exitButtonAndFirstMenuItemOpenTheDownloadList() {
		page.findViewById(R.id.exit).performClick();
		assertStarted(DownloadActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The exit button also sets download_opened to 1.
		assertEquals(1, page.download_opened);
		shadowOf(page).clickMenuItem(R.id.item1);
		assertStarted(DownloadActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	@Test
	public void downloadButtonAndMenusOpenTheAboutScreen() {
		// The download button and item2 open the about screen with no flags, and item1 of the tour
		// list's menu opens it too; that screen shows R.string.about in its first content view.
		page.findViewById(R.id.download).performClick();
		assertStarted(JniActivity.class, 0);
		shadowOf(page).clickMenuItem(R.id.item2);
		assertStarted(JniActivity.class, 0);
		DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.item1);
		assertEquals(JniActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		JniActivity about = Robolectric.buildActivity(JniActivity.class).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about), text.getText().toString());
	}

	@Test
	public void leavingAsksFirst() {
		// The first back press only shows a toast, and the page stays open.
		page.onBackPressed();
		assertEquals("برای خروج، دوباره دکمه بازگشت را فشار دهید.", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());

		// item3 asks for confirmation; the negative button closes the dialog and the page stays
		// open.
		shadowOf(page).clickMenuItem(R.id.item3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("آیا مایل به خروج می باشید؟", shadowOf(ask).getMessage().toString());
		clickNegative(ask);
		assertFalse(ask.isShowing());
		assertFalse(page.isFinishing());
	}
}
