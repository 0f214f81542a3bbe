/*
 * A list screen where the user downloads, installs and opens tours, one row per entry in
 * R.array.names. Each row's state lives in the "Prefs" SharedPreferences under "string_<position>"
 * and moves through notdownloaded, inqueue, downloading, notextracted and extracted.
 * download_int_list is the download queue: its head is fetched through DownloadManager while a
 * Timer polls progress every 100 ms. On success the zip is unpacked on a background thread into
 * the app folder on external storage, and the next queued tour starts. getView rebuilds each row
 * from its stored state and resumes polling, and an extracted tour opens its index.html in
 * Webview.
 */
package com.rensabex.jonub;

import android.app.DownloadManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadActivity extends ListActivity{

	ListView lv;


	/**
	 * Set in onCreate to the instance being created.
	 */
	public static DownloadActivity myact;
	/**
	 * Id of the one DownloadManager request being polled; each new enqueue overwrites it. It is
	 * also stored under "downloadId" so getView can resume polling in a new instance.
	 */
	long downloadId;
	/**
	 * Last status read by the polling task; it keeps its value between ticks.
	 */
	int status;
	Timer myTimer;
	long bytes_downloaded = 0;
	long bytes_total = 1;
	/**
	 * Percent 0 to 100 derived from the two byte counters, e.g. 5242880 of 10485760 bytes gives
	 * 50.
	 */
	int dl_progress = 0;

	/**
	 * Set by cancel_download so that ticks still in flight stop refreshing status and drawing
	 * progress.
	 */
	boolean is_download_cancled;
	/**
	 * Becomes true on the first poll tick and false when polling stops on success or cancel;
	 * getView checks it so that redrawing a downloading row does not start a second poller.
	 */
	boolean timer_is_running = false;

	private Button bt;
	public String string_from_prefs;

	/**
	 * Sizes the per-row arrays and the keys "string_0" to "string_19" that save_first_prefs seeds.
	 */
	int number_of_tours = 20; // listView


	String Items[] = new String[number_of_tours];


	/**
	 * Filled from R.array.saveurls in getView; each entry is the tour's folder under the app
	 * folder, where index.html is looked up.
	 */
	String[] saveurls_Array = new String[number_of_tours]; // the path that its files will be save in the path
	/**
	 * Filled from R.array.downloadurls in getView and read by start_download.
	 */
	String[] Downloadurls_Array = new String[number_of_tours]; //the Urls that will be download

	private TextView size_text;
	private TextView status_text;
	private TextView percent_text;
	private ProgressBar pb;

	Typeface yekan;
	DownloadManager.Request request;

	String saveurls_string;

	/**
	 * Latest view built by getView for each position; the state methods reach a row through this
	 * array, so a row must have been built before it can be updated.
	 */
	View List_items_Array[] = new View[number_of_tours];

	File zip_tour_file;

	/**
	 * Download queue of positions. Index 0 is the active download, and completion and cancel both
	 * remove index 0. A non-empty list means a download is in progress.
	 */
	ArrayList<Integer> download_int_list = new ArrayList<Integer>();

	File root = android.os.Environment.getExternalStorageDirectory();

	/**
	 * Display size in pixels from onCreate; every margin and size in getView is a fraction of the
	 * width.
	 */
	int  displayWidth, displayheight;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download); 


		SharedPreferences shared = this.getSharedPreferences("Prefs", 
				Context.MODE_PRIVATE); //read Prefs states

		// save "notdownlaoed" in prefs for the first time

		if ((shared.getString("string_"+String.valueOf(number_of_tours-1), "")) == "") {

			// Seeds every tour's state on first launch so that each row finds a stored value.
			save_first_prefs(); 

		}


		myact = this;

		// getView builds every row and applies its stored state, so the state restore below and
		// the font must be ready before rows are drawn.
		setListAdapter(new List_Array_Adaptere(this, 
				android.R.layout.simple_list_item_1, 
				R.id.tv1, 
				getResources().getStringArray(R.array.names)));




		// if items are queued but nothing is downloading, reset the queued items
		boolean downloading_found=false;
		// Scans keys "string_0" to "string_18". A queued entry only starts when the head download
		// finishes or is cancelled, so entries left queued with no active download would never
		// start.
		boolean inqueue_found=false;
		String tour_stat;

		for (int x=0; x<number_of_tours-1;x++){

			tour_stat =shared.getString("string_"+String.valueOf(x), "wnok");

			switch (tour_stat) {
			case "downloading":
				downloading_found=true;
				break;
			case "inqueue":
				if (inqueue_found==false)inqueue_found=true;
				break;
			}
		}

		// Queued entries with no active download are set back to notdownloaded so that their rows
		// offer the download button again.
		if (inqueue_found == true && downloading_found == false) {

			for (int x=0; x<number_of_tours-1;x++){

				tour_stat =shared.getString("string_"+String.valueOf(x), "wnok");

				switch (tour_stat) {
				case "inqueue":
					// Each reset entry gets its own editor and apply call.
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("string_"+String.valueOf(x), "notdownloaded"); 
					editor.apply();
					break;
				}

			}
		}



		// Listview width and hight

		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();  
		displayheight = display.getHeight();  


		lv = (ListView) findViewById(android.R.id.list);    


		android.widget.RelativeLayout.LayoutParams   lp_lv=(android.widget.RelativeLayout.LayoutParams)lv.getLayoutParams();    
		// Top margin 0 and bottom margin 30% of the width, e.g. 324 px on a 1080 px wide display.
		lp_lv.topMargin = (int) (displayWidth*0);
		lp_lv.bottomMargin = (int) (displayWidth*0.3);



		// Used for tour names, status text and buttons in getView.
		yekan = Typeface.createFromAsset(getAssets(), "fonts/W_yekan Bold.TTF");


	}



	public void notdownloaded(int position){

		// Resets the row to the ready state: zero progress, the download label and an enabled
		// button.
		View item=List_items_Array[position];


		status_text = (TextView) item.findViewById(R.id.tv2);
		status_text.setText("آماده دانلود");


		percent_text = (TextView) item.findViewById(R.id.textView3);

		percent_text.setText("%0");
		percent_text.setVisibility(-1);


		size_text = (TextView) item.findViewById(R.id.textView4);
		size_text.setText("0/0");
		size_text.setVisibility(-1);

		pb = (ProgressBar) item.findViewById(R.id.progressbar);
		android.widget.RelativeLayout.LayoutParams   lpt=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();    

		pb.setLayoutParams(lpt);
		pb.setProgress(0);
		pb.setVisibility(-1);

		bt = (Button) item.findViewById(R.id.button1);
		bt.setText("دانلود");
		bt.setEnabled(true);
		// The listener reads the stored state at click time, so the same listener starts a
		// download or opens the tour depending on the prefs value.
		bt.setOnClickListener(new List_Array_Button_OnClickListener(position));



	}






	/**
	 * The caller must already have put position at the head of download_int_list, because
	 * downloadcomplete and cancel_download remove index 0 when this download ends.
	 */
	protected void start_download(final int position){
		String download_url =Downloadurls_Array[position];
		String download_name = Items[position];
		// Relative to external storage. The zip therefore lands as tour<position>.zip in the
		// folder that getView stores in saveurls_string, which is where unpackZip and the extract
		// timer look for it.
		String save_url ="/Android/data/com.rensabex.jonub/";


		// The state is saved before enqueueing, so a redraw during the request already shows the
		// row as downloading.
		save_prefs(position, "downloading");
		request = new DownloadManager.Request(Uri.parse(download_url));
		request.setDescription(download_name);
		request.setTitle("مشاهد العشاق");

		// allowScanningByMediaScanner and the completion notification mode need API 11 or later.
		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalPublicDir(save_url,"tour"+ position + ".zip");


		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		downloadId = manager.enqueue(request);

		SharedPreferences shared = this.getSharedPreferences("Prefs", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// Persisted so that a later instance, via getView, can poll the same request.
		editor.putLong("downloadId", downloadId);
		editor.apply();



		loop(position);


	} 

	/**
	 * Resets the cancel flag, shows the downloading row, then polls the request every 100 ms with
	 * no initial delay. The task runs on the Timer thread, so every view change is posted with
	 * runOnUiThread.
	 */
	protected void loop(final int position) {

		is_download_cancled=false;
		downloading_state(position);

		try {
			myTimer = new Timer();
			myTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					timer_is_running=true;

					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);
					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					// Query filtered to downloadId; the cursor has at most one row.
					Cursor cursor = manager.query(q);


					// After a cancel, status is not refreshed, so the switch below sees the last
					// polled value. A download removed outside the app (from its notification) has
					// no row and is handled as failed.
					if (!is_download_cancled) status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED; 


					if(status==DownloadManager.STATUS_RUNNING && !is_download_cancled){



						// Progress is read only while running, e.g. 3145728 of 12582912 bytes
						// gives (3145728*100)/12582912 = 25.
						bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

					}

					// Closed before the switch; the values it needs are already copied into
					// fields.
					cursor.close();

					try {
						// Pending and paused statuses match no case, so the timer keeps polling
						// until the status changes.
						switch(status){
						case DownloadManager.STATUS_RUNNING:

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!is_download_cancled) set_Download_Progressbar(position); //showing progress for downloading items
								}
							});

							break;

						case DownloadManager.STATUS_SUCCESSFUL:

							// Cancelling inside the task stops later ticks, so downloadcomplete is
							// posted only once.
							myTimer.cancel();
							myTimer.purge();
							timer_is_running=false;



							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadcomplete(position);
								}
							});

							break;

						case DownloadManager.STATUS_FAILED:

							// Stops later ticks from posting this again; the cancel below purges
							// the timer and frees the row and the queue as "لغو" would.
							myTimer.cancel();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Reuses the cancel button's logic; its onClick does not read
									// the view, so null is passed.
									new cancele_download(position).onClick(null);
								}
							});

							break;

						}
					}
					catch (Exception e) {

					}
				}


			}, 0, 100);




		} catch (Exception e) {

		}

	}

	/**
	 * Runs on the UI thread. It marks the tour as installing, unpacks in the background, then
	 * frees the queue head at once, so the next download runs while this zip is still being
	 * extracted.
	 */
	protected void downloadcomplete(final int position) {

		save_prefs(position, "notextracted");

		notextracted_state(position);




		// unzip and delete .zip file after download

		final AtomicBoolean unpacked = new AtomicBoolean();

		// Unpacking runs off the UI thread; the only link back is the AtomicBoolean and the
		// deletion of the zip.
		Thread t = new Thread(new Runnable() {
			public void run() {


				// The result is kept for the extract timer below, which watches for the zip's
				// deletion; the zip is deleted either way.
				unpacked.set(unpackZip(saveurls_string,"tour"+String.valueOf(position)+".zip"));


//////////// delete .zip file///////////
				File zip_file = new File(saveurls_string+"/tour"+String.valueOf(position)+".zip");

				zip_file.delete();

			}
		});
		// The extract timer below must see the zip disappear, which this thread does after it
		// records the result.
		t.start();





		// timer to check if downloaded file is extracted or not
		final Timer extractTimer = new Timer();

		// Polls every 100 ms. The zip's disappearance is the only signal that extraction has
		// ended; it switches the row and prefs to "extracted", or back to "notdownloaded" when
		// unpacking failed.
		extractTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				File zip_file = new File(saveurls_string+"/tour"+String.valueOf(position)+".zip");// make a file for current downlodings, the other files dont matters! so i dont use an array to loop and check

				if (!zip_file.exists()) {

					extractTimer.cancel();
					extractTimer.purge();


					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The result is set before the zip is deleted on the same thread, so
							// once the zip is gone this read gives the unpack result.
							if (unpacked.get()) {
								extracted(position);
								save_prefs(position, "extracted");
							} else {
								save_prefs(position, "notdownloaded");
								notdownloaded(position);
							}

						}
					});


				}


			}
		}, 0, 100);



		// Removes this tour, which start_download has kept at the head of the queue.
		download_int_list.remove(0);

		if (download_int_list.size() > 0) {

			// Starts the next queued tour; it stays at index 0 until its own completion or cancel.
			start_download(download_int_list.get(0));

		}

	}
	/**
	 * Reads path + zipname, so path must end with a separator, as saveurls_string does. Each entry
	 * is written under path, and entries that resolve outside path are skipped. Returns false on
	 * any IOException, which leaves earlier entries written, and true otherwise. File entries rely
	 * on their folders already existing, e.g. from earlier directory entries.
	 */
	private boolean unpackZip(String path, String zipname)
	{       
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try 
		{
			String filename;
			File base = new File(path);
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			// Entries are copied 1024 bytes at a time.
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) 
			{
				filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File folder = new File(path + filename);
					// Skips directory entries such as "../x/" that would resolve outside the
					// target folder.
					if (!isInsideFolder(base, folder)) {
						continue;
					}
					folder.mkdirs();
					continue;
				}

				File outFile = new File(path + "/" + filename);
				// Same check for files, e.g. entry "../../evil.txt" is not written while
				// "tour3/index.html" is.
				if (!isInsideFolder(base, outFile)) {
					continue;
				}

				// Only the current entry's stream is held here; the finally block closes whichever
				// stream was opened last.
				fout = new FileOutputStream(outFile);

				while ((count = zis.read(buffer)) != -1) 
				{
					fout.write(buffer, 0, count);             
				}

				fout.close();               
				zis.closeEntry();
			}

			zis.close();
		}

		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try {
				if (fout != null) fout.close();
				if (zis != null) zis.close();
			} catch (IOException e) {
			}
		}

		return true;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The separator is
	 * appended to the prefix so that base "/a/tour" does not match "/a/tour2/x"; target
	 * "/a/tour/x" does match.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}




	/// shared prefrence helpers
	public void save_first_prefs(){ // first save "notdownloaded" in Prefs




		SharedPreferences shared = this.getSharedPreferences("Prefs", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();


		// Writes notdownloaded for positions 0 to 19.
		for (int x=0; x<number_of_tours;x++){

			String name = "string_"+String.valueOf(x);


			editor.putString(name, "notdownloaded"); 
			editor.apply();
		}
		// Position 0 then overrides to extracted, so the first tour can be opened with no
		// download.
		editor.putString("string_"+String.valueOf(0), "extracted");
		editor.apply();

	}






	/**
	 * The default "wnok" matches no state in getView's switch, so a row without a stored value
	 * keeps its inflated layout. The value is also left in string_from_prefs.
	 */
	public String read_prefs(int position){ // read Prefe of Listview

		SharedPreferences shared = this.getSharedPreferences("Prefs",
				Context.MODE_PRIVATE);

		string_from_prefs = shared.getString("string_"+String.valueOf(position), "wnok");

		return string_from_prefs;
	}



	/**
	 * apply updates the in-memory prefs at once and writes to disk asynchronously, so a read right
	 * after this call already sees the new state.
	 */
	public void save_prefs(int position, String state){ // save position and state for listview istems

		SharedPreferences shared = this.getSharedPreferences("Prefs", 
				Context.MODE_PRIVATE);


		SharedPreferences.Editor editor = shared.edit();
		editor.putString("string_"+String.valueOf(position), state);
		editor.apply();

	}


	/// shared prefrence helpers end here 



	public void extracted(int position){

		// Shows the finished row; its button now carries the open label and the shared click
		// listener, which opens the tour because the stored state is extracted.
		View item=List_items_Array[position];

		status_text = (TextView) item.findViewById(R.id.tv2);
		status_text.setText("دانلود به پایان رسید");

		percent_text = (TextView) item.findViewById(R.id.textView3);
		percent_text.setVisibility(-1);

		size_text = (TextView) item.findViewById(R.id.textView4);
		size_text.setVisibility(-1);

		pb = (ProgressBar) item.findViewById(R.id.progressbar);
		pb.setVisibility(-1);

		android.widget.RelativeLayout.LayoutParams   lpt=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();    

		pb.setLayoutParams(lpt);



		bt = (Button) item.findViewById(R.id.button1);
		bt.setText("اجرا");
		bt.setEnabled(true);
		bt.setVisibility(1);
		bt.setOnClickListener(new List_Array_Button_OnClickListener(position));

	}

	public void downloading_state(int position){

		View item=List_items_Array[position];

		status_text = (TextView) item.findViewById(R.id.tv2);
		status_text.setText("در حال دانلود");

		// Draws the current byte counters, so a row restored by getView shows the last polled
		// values until the next tick.
		set_Download_Progressbar(position); //showing progress for downloading items

		bt = (Button) item.findViewById(R.id.button1);
		bt.setText("لغو");
		bt.setEnabled(true);
		// From here the row's button cancels rather than starts the download.
		bt.setOnClickListener(new cancele_download(position));

	}

	/**
	 * Called on the UI thread, both from downloading_state and from each poll tick while the
	 * download is running.
	 */
	public void set_Download_Progressbar(int position){

		View item=List_items_Array[position];

		float mb_float_total;
		float mb_float_downloaded;
		double rounded_float_downloaded;
		double rounded_float_total;

		percent_text = (TextView) item.findViewById(R.id.textView3);
		percent_text.setText("%"+String.valueOf(dl_progress));




		// 1048576 bytes is one MiB.
		mb_float_total =(bytes_total /1048576f);
		mb_float_downloaded =(bytes_downloaded/1048576f);

		// truncate the megabyte values to two decimals
		rounded_float_total = ((int) (mb_float_total*Math.pow(10,2)))/Math.pow(10,2);
		// Casting to int truncates, e.g. 5500000 bytes is 5.245 MiB, which becomes 524 and then
		// 5.24.
		rounded_float_downloaded = ((int) (mb_float_downloaded*Math.pow(10,2)))/Math.pow(10,2);



		size_text = (TextView) item.findViewById(R.id.textView4);
		size_text.setText(String.valueOf(rounded_float_downloaded)+"/"+String.valueOf(rounded_float_total)+" mb");


		pb = (ProgressBar) item.findViewById(R.id.progressbar);
		android.widget.RelativeLayout.LayoutParams   lpt=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();    

		pb.setLayoutParams(lpt);



		pb.setProgress(dl_progress);




	}


	public void notextracted_state(int position){


		// Installing row: the button is disabled until the extract timer switches the row to
		// extracted or notdownloaded.
		View item=List_items_Array[position];

		status_text = (TextView) item.findViewById(R.id.tv2);
		status_text.setText("در حال نصب");

		percent_text = (TextView) item.findViewById(R.id.textView3);
		percent_text.setVisibility(-1);

		percent_text.setText("%0");

		size_text = (TextView) item.findViewById(R.id.textView4);
		size_text.setVisibility(-1);

		size_text.setText("0/0");



		pb = (ProgressBar) item.findViewById(R.id.progressbar);
		pb.setVisibility(-1);

		pb.setProgress(0);

		android.widget.RelativeLayout.LayoutParams   lpt=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();    
		pb.setLayoutParams(lpt);
		// Counters are cleared so the next download's row starts from zero and does not show this
		// tour's totals.
		dl_progress = 0;
		bytes_downloaded = 0;


		bt = (Button) item.findViewById(R.id.button1);
		bt.setText("دانلود");
		bt.setEnabled(false);


	}




	public void inqueue_state(int position){

		// Queued row with zeroed progress.
		View item=List_items_Array[position];

		status_text = (TextView) item.findViewById(R.id.tv2);
		status_text.setText("در  صف دانلود");

		percent_text = (TextView) item.findViewById(R.id.textView3);
		percent_text.setVisibility(View.VISIBLE);

		percent_text.setText("%0");

		size_text = (TextView) item.findViewById(R.id.textView4);
		size_text.setVisibility(View.VISIBLE);

		size_text.setText("0/0");



		pb = (ProgressBar) item.findViewById(R.id.progressbar);
		android.widget.RelativeLayout.LayoutParams   lpt=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();    
		pb.setLayoutParams(lpt);
		pb.setProgress(0);
		pb.setVisibility(View.VISIBLE);



		bt = (Button) item.findViewById(R.id.button1);
		// The button is disabled, so a queued tour can be neither restarted nor cancelled until it
		// reaches the queue head.
		bt.setEnabled(false);

	}






	public class List_Array_Button_OnClickListener implements View.OnClickListener{ // button of a listview item


		int position;

		public List_Array_Button_OnClickListener(int position) {

			this.position=position;


		}

		@Override
		public void onClick(View v) {


			// Row view built by getView for this position.
			View item=List_items_Array[position]; // current view of listview


			SharedPreferences shared = getSharedPreferences("Prefs", 
					Context.MODE_PRIVATE);




			String tour_status = (shared.getString("string_"+String.valueOf(position), "wnok")); // get last state of current view of listview

			// path to the "index.html" file of the tour

			File dir = new File(root.getAbsolutePath()+"/Android/data/com.rensabex.jonub/"+saveurls_Array[position]);
			// Built from external storage, the app folder and saveurls_Array[position].
			File index_file = new File(dir, "index.html");




			/// button action depends on current listview items state
			switch (tour_status) {

			case "notdownloaded":                             

				// A non-empty queue means another download is active, so this tour is appended and
				// waits.
				if (download_int_list.size() > 0) { // another download is running, so put this item in the queue

					inqueue_state(position); // set the selected item view to inqueue state

					save_prefs(position, "inqueue");

					download_int_list.add(position); // add to downloadId_list
					

				}

				else {
					
					pb = (ProgressBar) item.findViewById(R.id.progressbar);
					android.widget.RelativeLayout.LayoutParams   lpt=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();    

					pb.setLayoutParams(lpt);
					pb.setProgress(0);
					
					percent_text = (TextView) item.findViewById(R.id.textView3);
					percent_text.setVisibility(1);
					
					percent_text.setText("%0");
					
					size_text = (TextView) item.findViewById(R.id.textView4);
					size_text.setVisibility(View.VISIBLE);
					size_text.setText("0/0");
					
					pb.setVisibility(1);

					// Added before start_download so that the remove(0) on completion or cancel
					// removes this position.
					download_int_list.add(position);
					start_download(position);


				}



				break;		


			// Opens the unpacked tour in Webview, passing the file URL as the "value" extra. Other
			// states have no case here and the click does nothing.
			case "extracted": // play downloaded file

				String vurl = "file:///" + index_file;
				Intent i = new Intent(getApplicationContext(), Webview.class);
				i.putExtra("value", vurl);
				startActivity(i);


				break;

			}



		}



	}


	/**
	 * Also run by the polling task when a download fails. It assumes the cancelled position is the
	 * queue head, which holds because only the active download's row carries this listener.
	 */
	public class cancele_download implements View.OnClickListener{ // cancel download if the "cancel" button pushed


		int position;

		public cancele_download(int position) {

			this.position = position;

		}


		@Override
		public void onClick(View v) {



			// The row and prefs are reset before the timer is stopped, so the row shows ready at
			// once.
			save_prefs(position, "notdownloaded");
			notdownloaded(position);

			View item=List_items_Array[position];


			is_download_cancled =true; // stops the downloading timer from updating status and progress

			// Timer.cancel may be called again after the failed branch has already called it.
			myTimer.cancel(); //remove or cancel the current Timer of the downloading item 
			myTimer.purge();

			timer_is_running=false;

			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			// Removing the request also stops DownloadManager's transfer and drops its partial
			// file.
			manager.remove(downloadId);


			dl_progress =0;
			bytes_downloaded = 0;





			// Removes the cancelled head; the next queued tour then starts with its row still
			// showing the queued state until downloading_state redraws it.
			download_int_list.remove(0); // remove the item from downloadId_list 
			// and start the inqueue items' download if it has

			if (download_int_list.size() > 0) {

				start_download(download_int_list.get(0));

			}

		}


	}
	
	
/**
 * Stores the position's state in string_from_prefs when clicked, with "nok" as the default.
 */
public class read_prefs implements  View.OnClickListener{ // in case of there is need to read prefrences


		int position;
		
		public read_prefs(int position) {

			this.position = position;
			
			
		}

		@Override
		public void onClick(View v) {


			SharedPreferences shared = getSharedPreferences("Prefs", 
					Context.MODE_PRIVATE);


			string_from_prefs = (shared.getString("string_"+String.valueOf(position), "nok")); // get last state of current view of listview
			
		
		
		}

	
	}

	

	/**
	 * Inflates a new row for every getView call rather than reusing convertView, so
	 * List_items_Array always holds the view most recently returned for each position.
	 */
	private class List_Array_Adaptere extends ArrayAdapter<String>{

		public List_Array_Adaptere(Context context, int resource,
				int textViewResourceId, String[] strings) {
			super(context, resource, textViewResourceId, strings);


		}



		@Override
		public View getView(final int position, View convertView, ViewGroup parent){

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View item = inflater.inflate(R.layout.redif, parent, false);

			// The resource arrays are reloaded into the fields on every call; start_download and
			// the click listener read them from there.
			Items = getResources().getStringArray(R.array.names);
			Downloadurls_Array = getResources().getStringArray(R.array.downloadurls);
			saveurls_Array = getResources().getStringArray(R.array.saveurls);
			File app_folder = new File("/Android/data/com.rensabex.jonub/");

			// Builds, for example, "/storage/emulated/0/Android/data/com.rensabex.jonub/". File drops
			// the trailing separator from its path, so "/" is appended again.
			saveurls_string =  root.getAbsolutePath()+app_folder + "/";


			TextView tour_name = (TextView) item.findViewById(R.id.tv1);
			tour_name.setText(Items[position]);
			tour_name.setTypeface(yekan);

			TextView tour_status = (TextView) item.findViewById(R.id.tv2);
			tour_status.setTypeface(yekan);


			// Row images are drawables named p<position>, e.g. p3; getIdentifier returns 0 when no
			// such drawable exists.
			String imageName = "p"+String.valueOf(position);
			int image_res_ID = getResources().getIdentifier(imageName, "drawable", getPackageName());

			ImageView iv = (ImageView) item.findViewById(R.id.imageView0001);
			iv.setImageResource(image_res_ID);



			string_from_prefs = read_prefs(position);


			// Stored before the state switch, because each state method finds the row through this
			// array.
			List_items_Array[position] = item;

			// start Listview setmargins
			ImageView iv_bak = (ImageView) item.findViewById(R.id.imageView1); 
			android.widget.RelativeLayout.LayoutParams lp_iv_bak=(android.widget.RelativeLayout.LayoutParams)iv_bak.getLayoutParams(); 
			// Sizes scale with the width, e.g. at 1080 px: side margins 54, top margin 122, height
			// 183, width 972.
			lp_iv_bak.rightMargin = displayWidth/20;
			lp_iv_bak.leftMargin = displayWidth/20;
			lp_iv_bak.topMargin= (int) (displayWidth*0.113);
			lp_iv_bak.height= (int) (displayWidth*0.17);
			lp_iv_bak.width= (int) (displayWidth*0.9);
			iv_bak.setLayoutParams(lp_iv_bak);


			android.widget.RelativeLayout.LayoutParams lp_tour_name=(android.widget.RelativeLayout.LayoutParams)tour_name.getLayoutParams();  
			lp_tour_name.topMargin = displayWidth/52;
			tour_name.setLayoutParams(lp_tour_name);

			android.widget.RelativeLayout.LayoutParams lp_tour_status=(android.widget.RelativeLayout.LayoutParams)tour_status.getLayoutParams();  
			lp_tour_status.bottomMargin = displayWidth/52;
			tour_status.setLayoutParams(lp_tour_status);


			android.widget.RelativeLayout.LayoutParams lp_iv=(android.widget.RelativeLayout.LayoutParams)iv.getLayoutParams();  
			lp_iv.width = (int) (displayWidth*0.142);
			lp_iv.height = (int) (displayWidth*0.142);
			lp_iv.topMargin = (int) (displayWidth*0.013);
			lp_iv.rightMargin = (int) (displayWidth*0.013);
			iv.setLayoutParams(lp_iv);


			pb = (ProgressBar) item.findViewById(R.id.progressbar);
			android.widget.RelativeLayout.LayoutParams lp_pb=(android.widget.RelativeLayout.LayoutParams)pb.getLayoutParams();  
			lp_pb.width = (int) (displayWidth*0.142);
			lp_pb.height = (int) (displayWidth*0.142);
			lp_pb.topMargin = (int) (displayWidth*0.013);
			lp_pb.rightMargin = (int) (displayWidth*0.013);
			pb.setLayoutParams(lp_pb);

			bt = (Button) item.findViewById(R.id.button1);



			android.widget.RelativeLayout.LayoutParams lp_bt=(android.widget.RelativeLayout.LayoutParams)bt.getLayoutParams();   
			lp_bt.width = (int) (displayWidth*0.115);
			lp_bt.height = (int) (displayWidth*0.115);
			lp_bt.leftMargin = (int) (displayWidth*0.028);
			lp_bt.topMargin = (int) (displayWidth*0.028);
			bt.setLayoutParams(lp_bt);
			bt.setTypeface(yekan);



			size_text = (TextView) item.findViewById(R.id.textView4);
			android.widget.RelativeLayout.LayoutParams   lp_size_text=(android.widget.RelativeLayout.LayoutParams)size_text.getLayoutParams(); 
			// Integer division by -14 gives a negative margin that pulls the text up into the row
			// above, e.g. -77 at 1080 px.
			lp_size_text.topMargin = displayWidth/-14;
			lp_size_text.leftMargin = (int) (displayWidth*0.085);
			size_text.setLayoutParams(lp_size_text);

			percent_text = (TextView) item.findViewById(R.id.textView3);
			android.widget.RelativeLayout.LayoutParams   lp_percent_text=(android.widget.RelativeLayout.LayoutParams)percent_text.getLayoutParams(); 
			lp_percent_text.topMargin = displayWidth/-14;
			lp_percent_text.rightMargin = (int) (displayWidth*0.085);
			percent_text.setLayoutParams(lp_percent_text);


			// end Listview setmargins



			// Items state depends on the readed shared preference
			switch(string_from_prefs){ 

			case "extracted":
				extracted(position);



				break;

			// Installing rows keep their inflated layout here; the running extract timer, if any,
			// redraws them.
			case "notextracted":


				break;	


			// A download was active when this row was last saved, e.g. before the activity was
			// recreated: the stored id is restored and polling resumes.
			case "downloading": 



				SharedPreferences shared = getSharedPreferences("Prefs", 
						Context.MODE_PRIVATE);


				// -1 when no id was ever stored.
				downloadId = shared.getLong("downloadId", -1);

				if (!download_int_list.contains(position))
				{
					// Put at the head because completion and cancel remove index 0.
					download_int_list.add(0, position);
				}

				downloading_state(position);

				// Only one poller may run; redrawing the row must not start another.
				if (!timer_is_running) loop(position);

				break;


			case "inqueue":

				inqueue_state(position);
				
				

				// Queued rows are appended in the order getView visits them.
				if (!download_int_list.contains(position))
				{
					download_int_list.add(position);

				}


				break;	



			case "notdownloaded":

				notdownloaded(position);

				break;	


			}


			return item;
		}



	}




	@Override
	protected void onDestroy() {
		// Polling stops with this instance.
		super.onDestroy();
		// A new instance picks polling up again from the stored downloadId in getView.
		if (myTimer != null) myTimer.cancel();
	}



	@Override
	public void onBackPressed() {

		Intent i = new Intent(this, Page2.class);
		// Brings an existing Page2 forward instead of creating another; super.onBackPressed is not
		// called, so this activity is not finished.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);

	}



	@Override
	//create_option_menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.download, menu);
		return true;
	}


	@Override
	//action option_menu
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the selection was handled here.
		boolean returnVal=true;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.item1:
			// item1 opens JniActivity.
			Intent intent1 = new Intent(this, JniActivity.class);
			startActivity(intent1);

			break;  

		default:
			// Other items go to the default handling, whose result is returned.
			returnVal = super.onOptionsItemSelected(item);
		}


		return returnVal;
	}




}
