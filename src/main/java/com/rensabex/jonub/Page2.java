/*
 * Home screen for 19 tours shown in a horizontal Gallery, where the centered item sets a large
 * image button and a caption. Each tour's state is kept in SharedPreferences "Prefs" under
 * string_<position> as notdownloaded, downloading, notextracted or extracted. Only an extracted
 * tour opens, in Webview, from index.html under the app's external-storage folder; the other
 * states show a dialog that may lead to DownloadActivity. onCreate seeds these keys on first
 * launch and sizes every view from one scaled screen width. The exit paths finish DownloadActivity
 * when download_opened is set, then end the process.
 */
package com.rensabex.jonub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Page2 extends Activity {

	/**
	 * Base width in pixels set by onCreate's scaling; every view size and margin, and the gallery
	 * item size in ImageAdapter, is a fraction of it, so it must be set before the adapter builds
	 * views.
	 */
	int displayWidth;
	Typeface yekan;
	/**
	 * Nineteen thumbnails in position order. A position indexes this array, the saveurls and names
	 * string arrays and the prefs key string_<position>, and onItemSelected looks up drawable
	 * "p"+position, so all of these must stay aligned.
	 */
	Integer[] imageIDs = { R.drawable.p0, R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5,
			               R.drawable.p6, R.drawable.p7, R.drawable.p8, R.drawable.p9, R.drawable.p10, R.drawable.p11,
	                       R.drawable.p12, R.drawable.p13, R.drawable.p14, R.drawable.p15, R.drawable.p16, R.drawable.p17, R.drawable.p18};

	/**
	 * Read when the activity object is built; both the tour paths and saveurls_string start from
	 * it.
	 */
	File root = Environment.getExternalStorageDirectory(); 
	/**
	 * Position last recorded by selection or click; onItemClick compares the tapped position
	 * against it before opening a tour.
	 */
	int item_num = 0;
	TextView txt;
	String saveurls_string;
	/**
	 * Set to 1 whenever this activity starts DownloadActivity; the exit paths then call finish on
	 * DownloadActivity.myact, so that static is only touched after DownloadActivity was opened
	 * from here.
	 */
	public int download_opened;
	/**
	 * The first back press sets it and a Handler clears it after 3000 ms, so only a second press
	 * inside that window exits.
	 */
	boolean doubleBackToExitPressedOnce = false;
	TextView alert_content;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page2);
        
        alert_content = new TextView(this);
               
        File app_folder = new File("/Android/data/com.rensabex.jonub/");
        // File drops the trailing slash, so this gives root + "/Android/data/com.rensabex.jonub/".
        saveurls_string = root.getAbsolutePath()+app_folder+"/";
        
        SharedPreferences shared = getSharedPreferences("Prefs", MODE_PRIVATE);
        // string_19 is the last key written by save_first_prefs' loop; on a first launch it is
        // missing, getString returns the "" default and the seeding runs.
        String first_prefs = (shared.getString("string_19", ""));
        if(first_prefs=="")
        {
        	save_first_prefs();
        }
        
        // Font loaded from the assets and applied to the caption view txt below.
        yekan = Typeface.createFromAsset(getAssets(), "fonts/W_yekan Bold.TTF");
		
        // Scale the layout relative to a 16:9 screen
        Display display = getWindowManager().getDefaultDisplay();
        // Pixel size of the default display. In landscape, 1280x720 gives height/width 0.5625,
        // ratio 1.215, scale 0.392 and a base of 502.
        float width = display.getWidth();
		float height = display.getHeight();
		// Portrait 720x1280 gives ratio 0 and a base of 720. 720x1440 gives ratio -0.222, scale
		// 1.111 and a base of 800, so taller screens get a larger base.
		double ratio = (16.0/9.0) - (height/width);
		float scale = (float) (1.0 - (ratio/2.0));
		displayWidth = (int) (width*scale);
		
		// Each block below reads a view's RelativeLayout params, overwrites its margins and size
		// as fractions of displayWidth, and sets them back. At a base of 720, image1 becomes a
		// 349-pixel square with a 187-pixel top margin.
		ImageButton imageView = (ImageButton) findViewById(R.id.image1);
		RelativeLayout.LayoutParams lp_imageView = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		lp_imageView.topMargin = (int) (displayWidth * 0.260);
		lp_imageView.width = (int) (displayWidth * 0.486);
		lp_imageView.height = (int) (displayWidth * 0.486);
		imageView.setLayoutParams(lp_imageView);
		
		ImageButton Score = (ImageButton) findViewById(R.id.Score);
		RelativeLayout.LayoutParams lp_Score = (RelativeLayout.LayoutParams) Score.getLayoutParams();
		lp_Score.bottomMargin = (int) (displayWidth * 0.076);
		lp_Score.width = (int) (displayWidth * 0.111);
		lp_Score.height = (int) (displayWidth * 0.111);
		Score.setLayoutParams(lp_Score);
		
		ImageButton exit = (ImageButton) findViewById(R.id.exit);
		RelativeLayout.LayoutParams lp_exit = (RelativeLayout.LayoutParams) exit.getLayoutParams();
		lp_exit.bottomMargin = (int) (displayWidth * 0.055);
		lp_exit.rightMargin = (int) (displayWidth * 0.173);
		lp_exit.width = (int) (displayWidth * 0.152);
		lp_exit.height = (int) (displayWidth * 0.152);
		exit.setLayoutParams(lp_exit);
		
		ImageButton download = (ImageButton) findViewById(R.id.download);
		RelativeLayout.LayoutParams lp_download = (RelativeLayout.LayoutParams) download.getLayoutParams();
		lp_download.bottomMargin = (int) (displayWidth * 0.055);
		lp_download.leftMargin = (int) (displayWidth * 0.173);
		lp_download.width = (int) (displayWidth * 0.152);     
		lp_download.height = (int) (displayWidth * 0.152);
		download.setLayoutParams(lp_download);
		
		ImageView txt_bg = (ImageView) findViewById(R.id.imageView1);
		RelativeLayout.LayoutParams lp_txt_bg = (RelativeLayout.LayoutParams) txt_bg.getLayoutParams();
		lp_txt_bg.topMargin = (int) (displayWidth * 0.029);
		lp_txt_bg.width = (int) (displayWidth * 0.530);
		lp_txt_bg.height = (int) (displayWidth * 0.116);
		txt_bg.setLayoutParams(lp_txt_bg);
		
		ImageView nimdayere = (ImageView) findViewById(R.id.nimdayere);
		RelativeLayout.LayoutParams lp_nimdayere = (RelativeLayout.LayoutParams) nimdayere.getLayoutParams();
		lp_nimdayere.topMargin = (int) (displayWidth * 0.430);
		lp_nimdayere.width = (int) (displayWidth * 0.777);
		lp_nimdayere.height = (int) (displayWidth * 0.156);
		nimdayere.setLayoutParams(lp_nimdayere);
		
		txt = (TextView) findViewById(R.id.textView1);
		RelativeLayout.LayoutParams lp_txt = (RelativeLayout.LayoutParams) txt.getLayoutParams();
		lp_txt.width = (int) (displayWidth * 0.530);
		lp_txt.height = (int) (displayWidth * 0.116);
		txt.setLayoutParams(lp_txt);
		txt.setTypeface(yekan);
		
		// At a base of 720 the gallery is 360 by 102 pixels with a 659-pixel top margin and
		// 19-pixel spacing between items.
		Gallery gallery = (Gallery) findViewById(R.id.gallery1);
		RelativeLayout.LayoutParams lp_gallery = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
		lp_gallery.width = (int) (displayWidth * 0.500);
		lp_gallery.height = (int) (displayWidth * 0.143);
		lp_gallery.topMargin = (int) (displayWidth * 0.916);
		gallery.setLayoutParams(lp_gallery);
		gallery.setSpacing((int) (displayWidth * 0.027));  
		gallery.setAdapter(new ImageAdapter(this));
		
		
		// Sends an ACTION_EDIT intent carrying a details URI for this app's package to one
		// specific store package.
		Score.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.parse("bazaar://details?id=" + "com.rensabex.jonub"));
				intent.setPackage("com.farsitel.bazaar");
				startActivity(intent);
			}
			});
		
		// The button with id exit opens DownloadActivity and records download_opened;
		// REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download_opened = 1;
				Intent i = new Intent(Page2.this,DownloadActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
			});
		
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button with id download opens JniActivity.
				Intent i = new Intent(Page2.this,JniActivity.class);
				startActivity(i);
			}
			});
		
		// Selection drives the display: it swaps image1's background to drawable p<position>, sets
		// the caption from names, and rebinds image1's click listener to this position's
		// index.html. Tapping the large image therefore opens whichever tour is currently
		// selected.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {
			String[] saveurls_Array = getResources().getStringArray(R.array.saveurls);
			String[] names = getResources().getStringArray(R.array.names);
			getSharedPreferences("Prefs", MODE_PRIVATE);
			// Tour page path is root/Android/data/com.rensabex.jonub/<saveurls[position]>/index.html.
			final File dir = new File(root.getAbsolutePath() + "/Android/data/com.rensabex.jonub/" + saveurls_Array[position]);
			final File index_file = new File(dir,"index.html");
			String imageName = "p" + String.valueOf(position);
			// Looked up by name at runtime, so the drawable for position 5 must be named p5,
			// matching imageIDs[5].
			int image_res_ID = getResources().getIdentifier(imageName, "drawable", Page2.this.getPackageName());
			ImageButton imageView = (ImageButton) findViewById(R.id.image1);
			imageView.setBackgroundResource(image_res_ID);
			imageView.setOnClickListener(new menu_Button_OnClickListener(index_file, position));
			txt.setText(names[position]);
			item_num = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}});
		
		// Opens the tour only if the tapped position already equals item_num. Since item_num is
		// updated afterwards, the first tap on a different item only records it.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(item_num == position)
				{
				String[] saveurls_Array = getResources().getStringArray(R.array.saveurls);
				getResources().getStringArray(R.array.names);
				getSharedPreferences("Prefs", MODE_PRIVATE);
				final File dir = new File(root.getAbsolutePath() + "/Android/data/com.rensabex.jonub/" + saveurls_Array[position]);
				final File index_file = new File(dir,"index.html");
				execute_tour(index_file, position); 
				}
				item_num = position;
				}		
			
		});
	}
	
	/**
	 * Reads the tour's status string and maps it to 0..3. Any other value, including the "wnok"
	 * default for a missing key, maps to -1, which does nothing. State 0 asks whether to download,
	 * 1 and 2 show a wait message, and 3 opens the page.
	 */
	public void execute_tour(File index_file, int position){
		SharedPreferences shared = getSharedPreferences("Prefs", MODE_PRIVATE);
		String tour_status = (shared.getString("string_"+String.valueOf(position), "wnok"));
		int tour_switch;
		
		switch (tour_status) {
			case "notdownloaded": tour_switch = 0; break;
			case "downloading": tour_switch = 1; break;
			case "notextracted": tour_switch = 2; break;
			case "extracted": tour_switch = 3; break;
			default: tour_switch = -1;
		}
		
		switch (tour_switch) {
			// For notdownloaded, the negative button opens DownloadActivity and sets
			// download_opened; the positive button only closes the dialog.
			case 0: AlertDialog.Builder alertDialog = new AlertDialog.Builder(Page2.this);
            alertDialog.setTitle("بارگزاری اطلاعات");
            alertDialog.setMessage("اطلاعات تور کامل نیست، آیا قصد دانلود دارید؟");
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setNegativeButton("بله",new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface d, int arg1) {
            		download_opened=1;
                    Intent i = new Intent(Page2.this,DownloadActivity.class);
    				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    				startActivity(i);
                    }
            	});
            alertDialog.setPositiveButton("خیر",new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface  dialog ,int arg1){
                    	dialog.cancel();
                     }
                   });
             alertDialog.show();
             break;
			case 1: AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(Page2.this);
            	alertDialog2.setTitle("بارگزاری اطلاعات");
            	alertDialog2.setMessage("برنامه در حال دانلود  اطلاعات  این تور می باشد");
            	alertDialog2.setIcon(R.drawable.ic_launcher);
            	alertDialog2.setPositiveButton("کمی صبور باشید",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface  dialog ,int arg1){
                        dialog.cancel();
                        	}
                    });
            	alertDialog2.show();
            	break; 
			case 2: AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(Page2.this);
	        	alertDialog3.setTitle("بارگزاری اطلاعات");
	        	alertDialog3.setMessage("برنامه در حال نصب  اطلاعات  این تور می باشد");
	        	alertDialog3.setIcon(R.drawable.ic_launcher);
	        	alertDialog3.setPositiveButton("اندکی صبور باشید",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface  dialog ,int arg1){
	                    dialog.cancel();
	                    	}
	                });
	        	alertDialog3.show();
	        	break;
			case 3: String webViewUrl = "file:///" + index_file;
				Intent i = new Intent(getApplicationContext(), Webview.class);
		        i.putExtra("value", webViewUrl);
		        startActivity(i);
		        break;
			default: break;
		}
	}
	
	/**
	 * Serves the 19 entries of imageIDs to the gallery; both the item and its id are the position
	 * itself.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private int itemBackground;
		
		public ImageAdapter(Context c) {
			context = c;  
		}

		public int getCount() {
			return imageIDs.length;
		}

		public Object getItem(int position) {
			return position;
			}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new ImageView on every call, sized as a square of displayWidth*0.143 (102
		 * pixels at a base of 720).
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(imageIDs[position]);
			imageView.setLayoutParams(new Gallery.LayoutParams((int) (displayWidth * 0.143),(int) (displayWidth * 0.143)));
			imageView.setBackgroundResource(itemBackground);
			return imageView;
		}
	}
	
	/**
	 * Click handler for image1, created anew on each selection with that item's index.html and
	 * position. onClick rereads the status at click time, so a tour that finishes extracting after
	 * selection opens without reselecting; its mapping and dialogs match execute_tour.
	 */
	public class menu_Button_OnClickListener implements View.OnClickListener
	{
		int position;
		File index_file;
		String webViewUrl;
		
		public menu_Button_OnClickListener(File index, int posi){
		index_file = index;
		position = posi;
		}

	    @Override
	    public void onClick(View v)
	    {
	    	SharedPreferences shared = getSharedPreferences("Prefs", MODE_PRIVATE);
			String tour_status = (shared.getString("string_"+String.valueOf(position), "wnok"));
			int tour_switch = 0;
			
			switch (tour_status) {
				case "notdownloaded": tour_switch = 0; break;
				case "downloading": tour_switch = 1; break;
				case "notextracted": tour_switch = 2; break;
				case "extracted": tour_switch = 3; break;
				default: tour_switch = -1;
			}
			
			switch (tour_switch) {
				case 0: AlertDialog.Builder alertDialog = new AlertDialog.Builder(Page2.this);
	            alertDialog.setTitle("بارگزاری اطلاعات");
	            alertDialog.setMessage("اطلاعات تور کامل نیست، آیا قصد دانلود دارید؟");
	            alertDialog.setIcon(R.drawable.ic_launcher);
	            alertDialog.setNegativeButton("بله",new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface d, int arg1) {
	            		download_opened=1;
	                    Intent i = new Intent(Page2.this,DownloadActivity.class);
	    				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    				startActivity(i);
	                    }
	            	});
	            alertDialog.setPositiveButton("خیر",new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface  dialog ,int arg1){
	                    	dialog.cancel();
	                     }
	                   });
	             alertDialog.show();
	             break;
				case 1: AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(Page2.this);
	            	alertDialog2.setTitle("بارگزاری اطلاعات");
	            	alertDialog2.setMessage("برنامه در حال دانلود  اطلاعات  این تور می باشد");
	            	alertDialog2.setIcon(R.drawable.ic_launcher);
	            	alertDialog2.setPositiveButton("کمی صبور باشید",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface  dialog ,int arg1){
	                        dialog.cancel();
	                        	}
	                    });
	            	alertDialog2.show();
	            	break; 
				case 2: AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(Page2.this);
		        	alertDialog3.setTitle("بارگزاری اطلاعات");
		        	alertDialog3.setMessage("برنامه در حال نصب  اطلاعات  این تور می باشد");
		        	alertDialog3.setIcon(R.drawable.ic_launcher);
		        	alertDialog3.setPositiveButton("اندکی صبور باشید",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface  dialog ,int arg1){
		                    dialog.cancel();
		                    	}
		                });
		        	alertDialog3.show();
		        	break;
				// Same URL form as execute_tour, built from the index_file captured at
				// construction.
				case 3: webViewUrl = "file:///" + index_file;
					Intent i = new Intent(getApplicationContext(), Webview.class);
			        i.putExtra("value", webViewUrl);
			        startActivity(i);
			        break;
				default: break;
			}
	    }
	}
	
	/**
	 * Writes keys string_0..string_19 as "notdownloaded", which is one more key than imageIDs has
	 * entries. It then marks tour 0 "extracted" so it opens without a download, and puts tour 0's
	 * page from the assets where an unpacked tour lies. The later put overrides the loop's value
	 * for string_0.
	 */
	public void save_first_prefs()
	{
		SharedPreferences shared = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		for(int x=0 ; x<20 ; x++)
		{
			String name = "string_"+String.valueOf(x);
			editor.putString(name, "notdownloaded");
			editor.apply();
		}
		editor.putString("string_0", "extracted");
		editor.apply();
		// saveurls[0] names both the asset folder and the subfolder under saveurls_string, so tour
		// 0's page lands at the path onItemSelected builds for position 0.
		String tour0 = getResources().getStringArray(R.array.saveurls)[0];
		// Creates the missing parent folders; without them the FileOutputStream below could not
		// open its target.
		new File(saveurls_string + tour0).mkdirs();
		// Try-with-resources closes both streams. The loop copies 1024-byte chunks until read
		// returns -1, and an IOException is only printed while string_0 stays "extracted".
		try (InputStream is = getAssets().open(tour0 + "/index.html");
				FileOutputStream fout = new FileOutputStream(saveurls_string + tour0 + "/index.html")) {
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1) fout.write(buffer, 0, count);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// A second press inside the 3000 ms window ends the process. System.exit does not return,
		// so the arming code below runs only on the first press.
		if (doubleBackToExitPressedOnce) {
			if(download_opened==1)
				{
					DownloadActivity.myact.finish();
				}
        System.exit(0);
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "برای خروج، دوباره دکمه بازگشت را فشار دهید.", Toast.LENGTH_SHORT).show();
	
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			doubleBackToExitPressedOnce = false;
			}
		}, 3000);
	}

	/**
	 * Exit confirmation used by menu item3. The positive button exits the same way as a double
	 * back press, and the negative button only closes the dialog.
	 */
	public void backButtonHandler(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder( Page2.this );
		alertDialog.setTitle("خروج");
		alertDialog.setMessage("آیا مایل به خروج می باشید؟");
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setNegativeButton("خیر",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int arg1) {
				d.cancel();
			}});
		alertDialog.setPositiveButton("بله",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface  dialog ,int arg1){
				if(download_opened==1)
				{
					DownloadActivity.myact.finish();
				}
				System.exit(0);
			}});
		alertDialog.show();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu built from R.menu.main; returning true lets it show.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Same action as the exit button: opens DownloadActivity and sets download_opened so
		// exit also finishes it.
		case R.id.item1:
			download_opened=1;
			Intent i = new Intent(Page2.this, DownloadActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			return true;
		case R.id.item2:
			// Same as the download button: opens JniActivity.
			Intent i2 = new Intent(Page2.this, JniActivity.class);
			startActivity(i2);
			return true;
		case R.id.item3:
			// Asks for confirmation before exiting, through backButtonHandler's dialog.
			backButtonHandler();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
