/*
 * Application subclass that keeps the current photo, the chosen style and a Uri in memory;
 * activities reach it by casting getApplicationContext, so the values last only as long as the
 * process.
 */
package com.sydevan.PlusMirrorPhoto;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

public class Global extends Application{
	
	String style;
	private Bitmap bitmap;
	Uri MyUri;
	
	public String getStyle() {
		return style;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}
	
	public Uri getMyUri() {
		return MyUri;
	}
	public void setMyUri(Uri myUri) {
		MyUri = myUri;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
}
