/*
 * Builds mirror images from a cropped photo and lets the user pick the mirror direction, lay a
 * texture over it, share it or save it. onCreate reads the photo and style that Crop stored in
 * shared preferences as Base64 PNG text. It then wires the direction buttons to Reflection, which
 * flips a copy of the photo and joins it with the source into a picture twice as wide and, for top
 * and down, twice as tall. The static wavebitmap is the texture that overlay and
 * overlay_transparent scale onto a picture: it must be decoded in onCreate before either runs, and
 * a gallery tap replaces it. captureImage renders the on-screen layout to a PNG for sharing and
 * saving.
 */
package com.sydevan.PlusMirrorPhoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dplib.dpUtil;

import java.io.File;
import java.util.Calendar;

public class Apply_Style extends Activity{

	/**
	 * result_Bitmap is the mirror currently shown and is recycled before each rebuild;
	 * received_Bitmap is the decoded source and is kept for the life of the activity.
	 */
	Bitmap result_Bitmap,received_Bitmap; 
	String effect;
	String mImagename;
	File file;
	ImageView left,right,top,down,save,img,overlay_image,share;
	RelativeLayout rl1;
	int imageView_width,imageView_height;
	ProgressDialog progress;
    /**
     * Static so the static helpers overlay and overlay_transparent can read it; it starts as
     * R.drawable.rip and each gallery choice replaces it, so later Style2 rebuilds use the chosen
     * texture.
     */
    static Bitmap wavebitmap;
    Global global;
    
    /**
     * Same preference file Crop writes to; the keys "Style" and "image" read below must match the
     * keys written there.
     */
    private static final String PREFS_NAME="preference";
    
	
// ALL OVERLAY ARRAY ////////////////////////////////////////////////////
	
	Integer[] imageIDs = {
			R.drawable.e0,R.drawable.e1,R.drawable.e2,
			R.drawable.e3,R.drawable.e4,R.drawable.e5,
			R.drawable.e6,R.drawable.e7,R.drawable.e8,
			R.drawable.e9,R.drawable.e10};
	
// ALL OVERLAY ARRAY ////////////////////////////////////////////////////	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature has to be requested before setContentView, or the call throws;
		// the bar is then hidden at once.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();	
		
		global=(Global) getApplicationContext();
		
		SharedPreferences settings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Falls back to Style1 when no style has been stored.
		String theme_flag=settings.getString("Style","Style1");
		String temp=settings.getString("image", "default");
		// Crop encodes with Base64.DEFAULT, so the same flag is used to decode.
		byte[] imageAsBytes = Base64.decode(temp, Base64.DEFAULT);
		received_Bitmap=BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		
		Log.i("style", ""+theme_flag);
		Log.i("image", ""+received_Bitmap);
		Log.i("image width...", ""+received_Bitmap.getWidth());
		Log.i("image height...", ""+received_Bitmap.getHeight());		
		
		// String.matches tests the whole string against a regular expression; these literals hold
		// no special characters, so it works as an equality check. For any other style no layout
		// is set and none of the wiring below happens.
		if (theme_flag.matches("Style1") || theme_flag.matches("Style2")) {
			
			setContentView(R.layout.activity_apply__style_1);
			
			//*****************************START ADVERTISMENT CODE*****************************//		
				
			RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
			
	        if (adContainer != null) {         
	            adContainer.addView(MainActivity.admob.getBannerAd(this,getString(R.string.banner_id)));				
			}
	        
			//*****************************END ADVERTISMENT CODE*****************************//		
	        

			final Gallery g = (Gallery) findViewById(R.id.gallery1);
			// Gallery of overlay textures, one item per entry of imageIDs.
			g.setAdapter(new ImageAdapter(this));
			
			rl1 =(RelativeLayout)findViewById(R.id.rl1);
			img = (ImageView) findViewById(R.id.imageView1);
			share = (ImageView) findViewById(R.id.imageView2);
			overlay_image = (ImageView) findViewById(R.id.imageView3);
			save = (ImageView) findViewById(R.id.imageView4);
			left = (ImageView) findViewById(R.id.imageView5);
			right = (ImageView) findViewById(R.id.imageView6);
			top = (ImageView) findViewById(R.id.imageView7);
			down = (ImageView) findViewById(R.id.imageView8);    		
			// Decoded before the first Reflection call, because the Style2 path and overlay read
			// this static field.
			wavebitmap= BitmapFactory.decodeResource(getResources(), R.drawable.rip);						
			
			// Reads the view's measured size once layout has run; the size read directly in
			// onCreate would still be zero.
			img.getViewTreeObserver().addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Removed on the first call so the size is recorded once, not before every frame.
				img.getViewTreeObserver().removeOnPreDrawListener(this);
				imageView_height = img.getMeasuredHeight();
				imageView_width = img.getMeasuredWidth();

				Log.i("image_view width...",""+imageView_width); 
				Log.i("image_view height...",""+imageView_height); 
		
				return true;
			  }
			});			
			
			// Top is the starting mirror: the photo above its upside-down copy.
			effect="top";
			result_Bitmap=Reflection(received_Bitmap,effect,theme_flag);
			img.setImageBitmap(result_Bitmap);			
			
			left.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
				// Frees the previous mirror's pixels before the next one is built; no drawing
				// happens between here and setImageBitmap, because this handler runs to completion
				// on the UI thread.
				if (result_Bitmap!=null) {
					result_Bitmap.recycle();	
					result_Bitmap=null;
				}	
				
				effect="left";
				result_Bitmap=Reflection(received_Bitmap,effect,theme_flag);
				img.setImageBitmap(result_Bitmap);
					
				}
			});
			
			right.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
				if (result_Bitmap!=null) {
					result_Bitmap.recycle();
					result_Bitmap=null;
				}	
				effect="right";
						
				// The source is flipped horizontally here and again inside Reflection, so the left
				// half shows the mirrored photo and the right half the upright one, the reverse of
				// the left button.
				Bitmap src= received_Bitmap;
			    Matrix matrix = new Matrix();

			    float sx = 1;
			    float sy = 1;

			    // Setup the matrix
			    matrix.preScale(-sx, sy);

			    // Create the flipped Bitmap
			    Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
				
				result_Bitmap=Reflection(dst,effect,theme_flag);
				img.setImageBitmap(result_Bitmap);
				
				// Reflection has already drawn dst into new bitmaps, so this temporary flip can be
				// freed.
				if (dst != null) {
					dst.recycle();
				}

				}
			});	
			
			top.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
					if (result_Bitmap!=null) {
						result_Bitmap.recycle();	
						result_Bitmap=null;
					}				
					effect="top";
					result_Bitmap=Reflection(received_Bitmap,effect,theme_flag);
					img.setImageBitmap(result_Bitmap);
				}
			});
			
			down.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
					if (result_Bitmap!=null) {
						result_Bitmap.recycle();	
						result_Bitmap=null;
					}				
					effect="down";
							
					// Flipped vertically here and again inside Reflection, so the upper half is
					// upside down and the lower half upright, the reverse of the top button.
					Bitmap src= received_Bitmap;
				    Matrix matrix = new Matrix();

				    float sx = 1;
				    float sy = -1;

				    // Setup the matrix
				    matrix.preScale(sx, sy);

				    // Create the flipped Bitmap
				    Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					
					
					result_Bitmap=Reflection(dst,effect,theme_flag);
					img.setImageBitmap(result_Bitmap);
					
					if (dst != null) {
						dst.recycle();
					}
				}
			});
			
			share.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
					Intent shareIntent =  new Intent(Intent.ACTION_SEND);
			        // captureImage writes the layout to a file and returns its Uri, which the
			        // share chooser sends as the stream.
			        Uri uri = captureImage();
			        shareIntent.setType("image/*");
			        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			        startActivity(Intent.createChooser(shareIntent, "Share image using"));
				}
			});		
			
			overlay_image.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Toggles the overlay picker.
					if (g.getVisibility()==View.VISIBLE) {
						g.setVisibility(View.INVISIBLE);
					}else {
						g.setVisibility(View.VISIBLE);
					}
				}
			});
			
			save.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Runs on the thread pool so the file write in captureImage is kept off the UI
					// thread.
					new SaveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}
			});
			
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {      

                    Toast.makeText(getBaseContext(), "pic" + (position + 1) + " selected",
                            Toast.LENGTH_SHORT).show();

                    // position indexes imageIDs directly, because the adapter's count is that
                    // array's length.
                    int imageId = imageIDs[position];	                    

                    wavebitmap= BitmapFactory.decodeResource(getApplicationContext().getResources(),imageId);
                    int alpha_value;                    
                    // Item 0 is drawn fully transparent and so shows no texture; the others are
                    // drawn at 100 of 255, about 39% opacity.
                    if (position==0) {
                    	alpha_value=0;
                    }else {
                    	alpha_value=100;
                    }                	
                    // The textured picture is only displayed and is not stored in result_Bitmap,
                    // so a direction button rebuilds the mirror without it.
                    img.setImageBitmap(overlay_transparent(result_Bitmap,alpha_value));
                }
            });		
		}
	}
	
	@Override	
	public void onPause(){
		super.onPause();
	}

	/**
	 * Adapter for the texture gallery; each item and item id is simply its position.
	 */
	public class ImageAdapter extends BaseAdapter {
		int itemBackground;

		public ImageAdapter(Context c) {
			context = c;
			// A missing attribute yields 0, meaning no item background.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new 150x150 px view is made on every call; convertView is not reused.
			ImageView iv = new ImageView(context);
			iv.setImageResource(imageIDs[position]);
			iv.setLayoutParams(new Gallery.LayoutParams(150, 150));
			iv.setBackgroundResource(itemBackground);
			return iv;
		}

		private Context context;
	}
	
	/**
	 * Saves the on-screen picture off the UI thread while a progress dialog is shown.
	 */
	class SaveImageTask extends AsyncTask<Void, Void, Void> {	               
        /**
         * Before starting background thread Show Progress Bar Dialog
         * */
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();			

			// Kept in the activity field so onPostExecute can close it.
			progress = ProgressDialog.show(Apply_Style.this, "", "Please wait...");
						
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Any exception thrown while dismissing is swallowed.
			try {
				progress.dismiss();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("asynk call ", "from");
			// The returned Uri is not needed when only saving.
			captureImage();
			return null;
		}
	
	}	
	
	/**
	 * Returns a new bitmap that holds the source beside or above a flipped copy. top and down both
	 * flip vertically, and left and right both flip horizontally; callers pre-flip the source to
	 * tell right from left and down from top. For a 400x300 source, left and right give 800x300,
	 * with the source at x 0 and the copy at x 400. Top and down stretch both halves to 800x300
	 * and stack them, giving 800x600.
	 */
	public static Bitmap Reflection(Bitmap originalImage,String effect,String theme_flag) {
			
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Bitmap flippedImage;
		Matrix matrix = new Matrix();

		if (effect.matches("top")) {
			
			matrix.preScale(1f, -1f);
		}else if (effect.matches("down")) {
			matrix.preScale(1f, -1f);
		}else if (effect.matches("right")) {
			matrix.preScale(-1f, 1f);
		}else if (effect.matches("left")) {
			matrix.preScale(-1f, 1f);
		}			
		
		// Create flipped image in matrix
		flippedImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);
		
		// Style2 lays the current texture over the flipped half only.
		if (theme_flag.matches("Style2")) {
			
			flippedImage=overlay(flippedImage);

		}       
		Bitmap result = null;
		if (effect.matches("left") || effect.matches("right")) {
			Log.i("enter", "ok");
			// Twice the width and the same height, so the copy sits to the right of the source.
			result = Bitmap.createBitmap (width + width, height , Bitmap.Config.ARGB_8888);			
			Canvas canvas=new Canvas(result);			

			canvas.drawBitmap(originalImage,0,0,null);//result image is created..all width is increased.	

			Paint defaultpaint =new Paint();
			canvas.drawRect(0,height, width, height, defaultpaint);
			// draw reflection image after original image ends.
			canvas.drawBitmap(flippedImage, width, 0, null);
			Paint paint = new Paint();
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        canvas.drawRect(0, height, width, result.getHeight(), paint);
	        
			Log.i("exit", "ok");	
		}else {
			Bitmap newflippedImage,newbitmap;
			// Both halves are stretched to twice the source width to fill the output's width; for
			// 400x300, each becomes 800x300.
			newflippedImage=Bitmap.createScaledBitmap(flippedImage, 2*width, height, false);
			Bitmap newOriginalImage=Bitmap.createScaledBitmap(originalImage, 2*width, height, false);
			// Twice the height, so the flipped copy fits below the source.
			newbitmap=Bitmap.createBitmap ( 2*width, height+height , Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(newbitmap);

			canvas.drawBitmap( newOriginalImage, 0, 0, null);// get half image which is original.
			Paint defaultpaint =new Paint();
			canvas.drawRect(0, height, width, height, defaultpaint);
			// draw reflection image below the original image. 
			canvas.drawBitmap( newflippedImage, 0, height, null);
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height, width, newbitmap.getHeight(), paint);

			result=newbitmap;	
		}
		
		return result;		
	}
	
	/**
	 * Builds the source above a blurred, textured, upside-down copy, giving the source width by
	 * twice its height. The blur comes from shrinking by 8 with filtering and growing back. Both
	 * sides must be at least 8 px, because a smaller side divides to 0 and a bitmap of zero size
	 * cannot be created.
	 */
	public static Bitmap Reflection_2(Bitmap originalImage) {
			
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Bitmap flippedImage;
		Matrix matrix = new Matrix();

		matrix.preScale(1f,-1f);
		
		// Create flipped image in matrix
		flippedImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);			
		
		// Scale down and back up to blur the reflection
		Bitmap smallTransparentBitmap= Bitmap.createScaledBitmap(flippedImage, flippedImage.getWidth()/8, flippedImage.getHeight()/8, true);
			
		// Integer division can drop up to 7 px per side, so after growing by 8, the next line
		// scales to the exact source size: 403x300 becomes 50x37, then 400x296, then 403x300.
		Bitmap bitmap1 = Bitmap.createScaledBitmap(smallTransparentBitmap, smallTransparentBitmap.getWidth()*8,smallTransparentBitmap.getHeight()*8, true);
		Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, width, height, true);
		
		// Lays the wavebitmap texture over the blurred copy.
		Bitmap allTransparentBitmap = overlay(bitmap2);		
		
		Bitmap newbitmap=Bitmap.createBitmap(width , height+height , Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(newbitmap);

		canvas.drawBitmap( originalImage, 0, 0, null);// get half image which is original.

		Paint defaultpaint =new Paint();
		canvas.drawRect(0, height, width, height, defaultpaint);
		
		// draw reflection image below the original image. 
		canvas.drawBitmap(allTransparentBitmap, 0, height, null);

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));
		
		canvas.drawRect(0, height, width, newbitmap.getHeight(), paint);	
		return newbitmap;
	}
	
	/**
	 * Draws bmp1, then the texture stretched to bmp1's size at full opacity on top, so bmp1 shows
	 * only where the texture itself is transparent. Reads the static wavebitmap, which must be set
	 * first.
	 */
	private static Bitmap overlay(Bitmap bmp1) {
	    Bitmap bmOverlay = Bitmap.createScaledBitmap(wavebitmap, bmp1.getWidth(), bmp1.getHeight(), true);
	    // The result takes the texture's pixel config.
	    Bitmap bmOverlay1=Bitmap.createBitmap(bmOverlay.getWidth(), bmOverlay.getHeight(), bmOverlay.getConfig());	    
	    Canvas canvas = new Canvas(bmOverlay1);
	    canvas.drawBitmap(bmp1, new Matrix(), null);	    
	    canvas.drawBitmap(bmOverlay, new Matrix(), null);	 
	    return bmOverlay1;
	}
	
	/**
	 * Like overlay, but the texture is drawn with the given alpha from 0 to 255; 0 gives a plain
	 * copy of bmp1.
	 */
	private static Bitmap overlay_transparent(Bitmap bmp1,int alpha_value) {
	    Bitmap bmOverlay = Bitmap.createScaledBitmap(wavebitmap, bmp1.getWidth(), bmp1.getHeight(), true);
	    Bitmap bmOverlay1=Bitmap.createBitmap(bmOverlay.getWidth(), bmOverlay.getHeight(), bmOverlay.getConfig());
	    
	    Canvas canvas = new Canvas(bmOverlay1);
	    Paint paint = new Paint();
	    paint.setAlpha(alpha_value);	 
	    canvas.drawBitmap(bmp1, new Matrix(), null);	    
	    canvas.drawBitmap(bmOverlay, new Matrix(), paint);		    
	     
	    return bmOverlay1;
	}	
	
	/**
	 * Renders the layout rl1, at its current size, into an ARGB_8888 bitmap. It passes that
	 * bitmap, "Mirror" and a name built from the current time in milliseconds to dpUtil.saveImage
	 * and returns the Uri from that call. rl1 must already have been laid out with a non-zero
	 * size.
	 */
	private Uri captureImage() {
		
		Calendar calendar = Calendar.getInstance();
		Bitmap b = Bitmap.createBitmap(rl1.getWidth(), rl1.getHeight(),Bitmap.Config.ARGB_8888);
      
        Canvas c = new Canvas(b);
        rl1.draw(c);
        
        return dpUtil.saveImage(b, "Mirror", "image"+calendar.getTimeInMillis()+".png");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates this screen's options menu; returning true lets the menu be shown.
		getMenuInflater().inflate(R.menu.apply__style, menu);
		return true;
	}
}
