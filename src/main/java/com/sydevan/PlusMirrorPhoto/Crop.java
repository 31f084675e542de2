/*
 * Lets the user crop and rotate the photo held in Global, then hands it to Apply_Style. onCreate
 * shows the Global bitmap in a CropImageView, and the right arrow starts SaveCropTask. In the
 * background, that task takes the crop, shrinks it to fit the screen, stores it back in Global,
 * and writes the style and a Base64 PNG of the crop to shared preferences. Only after that commit
 * does onPostExecute start Apply_Style, which reads the same preferences. The left arrow returns
 * to MainActivity.
 */
package com.sydevan.PlusMirrorPhoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

public class Crop extends Activity {

	CropImageView cropImageView;
	Global global;
	ImageView left_arrow,right_arrow;
	ProgressDialog progress;
	Bitmap croppedImage;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	/**
	 * Both aspect values start at 10 and survive activity recreation through the save and restore
	 * callbacks.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	private static final String PREFS_NAME="preference";
	
	@Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
        bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the keys written in onSaveInstanceState; a missing key reads as 0.
        mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
    }
		
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView on the next lines, or the call throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_crop);
		
		//*****************************START ADVERTISMENT CODE*****************************//		
		
		RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
		
        if (adContainer != null) {         
            adContainer.addView(MainActivity.admob.getBannerAd(this,getString(R.string.banner_id)));				
		}
        
		//*****************************END ADVERTISMENT CODE*****************************//		
		
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// One editor is kept and filled by SaveCropTask before its commit.
		editor=settings.edit();
		
		global= (Global)getApplicationContext();
		
		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		// Global must already hold the chosen photo; this screen does not load one itself.
		cropImageView.setImageBitmap(global.getBitmap());
		
		left_arrow = (ImageView) findViewById(R.id.imageView1);
		right_arrow = (ImageView) findViewById(R.id.imageView2);
		
		left_arrow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(Crop.this,MainActivity.class);
				startActivity(i);
				// finish removes the crop screen, so going back does not return to it.
				finish();
			}
		});
		
		right_arrow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				new SaveCropTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
		}); 

		Button mButtonRotate = (Button) findViewById(R.id.Button_rotate);

		mButtonRotate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each press turns the image a further 90 degrees.
				cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
			}
		});
		
	}

	/**
	 * PNG is lossless, so the quality argument has no effect. Base64.DEFAULT inserts line breaks,
	 * and Apply_Style's decode with Base64.DEFAULT accepts them.
	 */
	public static String encodeTobase64(Bitmap image)
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] b = baos.toByteArray();
	    String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

	    Log.d("Image Log:", imageEncoded);
	    return imageEncoded;
	}
	
	
	/**
	 * Crops, resizes and stores the image off the UI thread, then opens Apply_Style.
	 */
	class SaveCropTask extends AsyncTask<Void, Void, Void> {	               
        /**
         * Before starting background thread Show Progress Bar Dialog
         * */
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			
			progress = ProgressDialog.show(Crop.this, "", "Please wait...");
			// Not cancelable, so the user cannot dismiss the dialog before the preferences are
			// written.
			progress.setCancelable(false);
			
			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				progress.dismiss();
			} catch (Exception e) {
			}
			
			// Started only here, after doInBackground has committed, so Apply_Style finds the new
			// image.
			Intent i=new Intent(Crop.this,Apply_Style.class);
			
			startActivity(i);
			finish();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("asynk call ", "from");
				
					
			DisplayMetrics displaymetrics = new DisplayMetrics();
			// The screen size in pixels sets the upper bound for the crop's size.
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			
			int height = displaymetrics.heightPixels;
			int width = displaymetrics.widthPixels;
			
			croppedImage = cropImageView.getCroppedImage();
			Log.i("width", ""+croppedImage.getWidth());
			Log.i("height", ""+croppedImage.getHeight());
			
			// When either side reaches the screen size, both axes are scaled by the same factor
			// so the crop fits the screen and keeps its aspect ratio. A 2000x1500 crop on a
			// 1080x1920 screen scales by 0.54 to 1080x810.
			if (croppedImage.getWidth() >= width || croppedImage.getHeight() >= height) {
				float scale = Math.min((float) width / croppedImage.getWidth(), (float) height / croppedImage.getHeight());
				croppedImage = getResizedBitmap(croppedImage, Math.round(croppedImage.getHeight() * scale), Math.round(croppedImage.getWidth() * scale));	
			}
			
			Log.i("width", ""+croppedImage.getWidth());
			Log.i("height", ""+croppedImage.getHeight());
			
			// Global keeps the resized crop in memory, while Apply_Style reads its own copy from
			// the preferences.
			global.setBitmap(croppedImage);
			
			// Only Style1 and Style2 are written; any other value leaves the stored "Style" entry
			// as it was.
			if (global.getStyle().matches("Style1")) {
				
				editor.putString("Style", "Style1");

			}else if (global.getStyle().matches("Style2")) {

				editor.putString("Style", "Style2");
				
			}	

			// Stored as Base64 PNG text under "image", which Apply_Style decodes in onCreate.
			editor.putString("image", encodeTobase64(croppedImage));
			// commit writes synchronously, which is fine on this background thread and means the
			// data is on disk before onPostExecute runs.
			editor.commit();
			
			Log.i("preference set...", "ok");
			return null;
		}
	
	}	

	//Function that takes the dimensions you want to resize your image to and scales it.
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    // The arguments are in the order height, then width. Each axis gets its own factor, so the
	    // aspect ratio changes unless the caller keeps the sizes proportional: 2000x1500 resized
	    // to width 1000 and height 500 scales x by 0.5 and y by 1/3.
	    int width = bm.getWidth();
	    int height = bm.getHeight();

	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
	
	
	@Override	
	public void onPause(){
		super.onPause();		
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.crop, menu);
		return true;
	}

}
