package com.sydevan.PlusMirrorPhoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dplib.Admob;

import java.io.FileNotFoundException;

/**
 * The start screen: the user picks a style and a photo, which go into Global before Crop opens.
 */
public class MainActivity extends Activity {

	static Admob admob = new Admob();
	private static final int PICK_PHOTO = 1;
	Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		global = (Global) getApplicationContext();
	}

	// android:onClick of both style buttons; each one's tag is its style.
	public void pickPhoto(View v) {
		global.setStyle((String) v.getTag());
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
			try {
				global.setMyUri(data.getData());
				global.setBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData())));
				startActivity(new Intent(this, Crop.class));
			} catch (FileNotFoundException e) {
				Log.e("pick", "" + e);
			}
		}
	}
}
