/*
 * Drives the app's screens on Robolectric through the state those screens share: the Global
 * application object, which carries the picked photo and style, and the "preference" shared
 * preferences, which carry the cropped image and style into the mirror screen. The quadrants
 * helper builds bitmaps with a different colour in each corner, so pixel checks can tell which
 * part of the source ended up where. openCrop and openMirror fill in that state before building an
 * activity. Background work is waited for with await, which keeps running the main looper so that
 * results posted back to it get delivered.
 */
package com.sydevan.PlusMirrorPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Size of the bitmap that openMirror stores; the mirror checks expect multiples of it, such as
	 * a 2W by 2H result of 80 by 40.
	 */
	static final int W = 40, H = 20;
	/**
	 * The cast works only if the manifest names Global as the application class.
	 */
	final Global global = (Global) RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = global.getSharedPreferences("preference", 0);

	/** Red top left, green top right, blue bottom left, yellow bottom right. */
	static Bitmap quadrants(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// The halves use integer division, so for an odd w of 5 only columns 0 and 1 are
				// red or blue, and the other three are green or yellow.
				b.setPixel(x, y, y < h / 2 ? (x < w / 2 ? Color.RED : Color.GREEN) : (x < w / 2 ? Color.BLUE : Color.YELLOW));
			}
		}
		return b;
	}

	/**
	 * Runs every task queued on the main looper, so clicks, layout and posted results take effect
	 * before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the background work shows its effect. */
	static <T> T await(Supplier<T> effect) throws InterruptedException {
		// Polls up to 1000 times with a 10 ms sleep each time and returns the first non-null value
		// the supplier gives; it fails after roughly ten seconds of sleeping.
		for (int i = 0; i < 1000; i++) {
			idle();
			T t = effect.get();
			if (t != null) return t;
			Thread.sleep(10);
		}
		throw new AssertionError("the background task did not finish");
	}

	static Bitmap shown(Activity a) {
		// Throws ClassCastException if the image view holds a drawable other than a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
	}

	Crop openCrop(Bitmap photo, String style) {
		// The bitmap and style go into Global before the build, because setup creates Crop
		// straight away.
		global.setBitmap(photo);
		global.setStyle(style);
		Crop crop = Robolectric.buildActivity(Crop.class).setup().get();
		idle();
		return crop;
	}

	Apply_Style openMirror(String style) {
		// commit writes synchronously, so Apply_Style finds the style and the encoded 40 by 20
		// image as soon as it is set up; this path never goes through Crop.
		prefs.edit().putString("Style", style).putString("image", Crop.encodeTobase64(quadrants(W, H))).commit();
		Apply_Style a = Robolectric.buildActivity(Apply_Style.class).setup().get();
		idle();
		return a;
	}

	/** Runs Crop's next arrow to its end and returns the started intent. */
	Intent next(Crop crop) throws InterruptedException {
		// imageView2 is Crop's next arrow, and its intent appears only after background work
		// finishes, hence await.
		crop.findViewById(R.id.imageView2).performClick();
		return await(() -> shadowOf(crop).getNextStartedActivity());
	}

	@Test
	public void startPicksStyleAndPhotoThenOpensCrop() throws Exception {
		File photo = new File(global.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			quadrants(200, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View decor = main.getWindow().getDecorView();
		decor.findViewWithTag("Style1").performClick();
		// getNextStartedActivity consumes each intent it returns, so the null check sees only what
		// was started after the cancel.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());

		decor.findViewWithTag("Style2").performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals("image/*", pick.getType());
		// The file Uri is opened through the content resolver and decoded, so Global ends up with
		// the full 200-pixel-wide photo.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(Crop.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Style2", global.getStyle());
		assertEquals(Uri.fromFile(photo), global.getMyUri());
		assertEquals(200, global.getBitmap().getWidth());
	}

	@Test
	public void cropShowsPhotoAndRotates() {
		Crop crop = openCrop(quadrants(200, 100), "Style1");
		CropImageView view = crop.findViewById(R.id.CropImageView);
		// The default crop window covers 80 percent of each side: 160 of 200 and 80 of 100.
		assertEquals(160, view.getCroppedImage().getWidth());
		assertEquals(80, view.getCroppedImage().getHeight());
		// A quarter-turn rotation swaps the crop to 80 by 160.
		crop.findViewById(R.id.Button_rotate).performClick();
		idle();
		assertEquals(80, view.getCroppedImage().getWidth());
		assertEquals(160, view.getCroppedImage().getHeight());
	}

	@Test
	public void cropBackOpensStart() {
		Crop crop = openCrop(quadrants(200, 100), "Style1");
		crop.findViewById(R.id.imageView1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
		// The back arrow also finishes Crop instead of leaving it on the stack.
		assertTrue(crop.isFinishing());
	}

	@Test
	public void cropNextStoresCropAndOpensMirror() throws Exception {
		Intent started = next(openCrop(quadrants(200, 100), "Style2"));
		assertEquals(Apply_Style.class.getName(), started.getComponent().getClassName());
		assertEquals("Style2", prefs.getString("Style", null));
		// The stored image is Base64 text of PNG bytes; flag 0 is Base64.DEFAULT.
		byte[] png = android.util.Base64.decode(prefs.getString("image", null), 0);
		Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(160, stored.getWidth());
		assertEquals(80, stored.getHeight());
		// The stored PNG and the bitmap left in Global hold the same pixels.
		assertTrue(stored.sameAs(global.getBitmap()));
	}

	@Test
	public void cropNextScalesOnlyCropsReachingTheScreenAndKeepsStoredStyleForOtherStyles() throws Exception {
		// A 1000 by 100 photo crops to 800 by 80, which is wider than the screen, so next scales
		// it down to the screen width and keeps its ratio; on a 480-pixel screen that gives 480 by
		// 48.
		Crop crop = openCrop(quadrants(1000, 100), "Style9");
		next(crop);
		android.util.DisplayMetrics screen = crop.getResources().getDisplayMetrics();
		assertEquals(screen.widthPixels, global.getBitmap().getWidth());
		assertEquals(Math.round(80f * screen.widthPixels / 800), global.getBitmap().getHeight());
		// Style9 is neither of the known styles, and Style stays unwritten in the preferences.
		assertNull(prefs.getString("Style", null));
	}

	@Test
	public void mirrorShowsTopMirrorAndStyle2LaysTheWaveOnTheMirroredHalf() {
		// Style1 gives an 80 by 40 picture whose bottom half mirrors the top: at both edges, row y
		// matches row 39 minus y.
		Bitmap plain = shown(openMirror("Style1"));
		assertEquals(2 * W, plain.getWidth());
		assertEquals(2 * H, plain.getHeight());
		for (int y = 0; y < H; y++) {
			assertEquals(plain.getPixel(0, y), plain.getPixel(0, 2 * H - 1 - y));
			assertEquals(plain.getPixel(2 * W - 1, y), plain.getPixel(2 * W - 1, 2 * H - 1 - y));
		}
		assertEquals(Color.RED, plain.getPixel(0, 0));
		assertEquals(Color.GREEN, plain.getPixel(2 * W - 1, 0));

		Bitmap wave = shown(openMirror("Style2"));
		// H * 3 / 4 is 15, so row 35 lies in the mirrored bottom half; the wave must cover both
		// centre columns, 39 and 40, while the top left stays red.
		assertEquals(Color.CYAN, wave.getPixel(W, H + H * 3 / 4));
		assertEquals(Color.CYAN, wave.getPixel(W - 1, H + H * 3 / 4));
		assertEquals(Color.RED, wave.getPixel(0, 0));
	}

	@Test
	public void otherStyleLeavesMirrorEmpty() {
		Apply_Style a = openMirror("Style9");
		// For an unknown style no layout is set, so the content frame has no children.
		assertNull(a.findViewById(R.id.rl1));
		assertEquals(0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void mirrorButtonsRedraw() {
		Apply_Style a = openMirror("Style1");
		// imageView5 gives the 40-wide source followed by its mirror, 20 rows high: red at both
		// ends and green at column 40, where the flipped copy starts.
		a.findViewById(R.id.imageView5).performClick();
		Bitmap left = shown(a);
		assertEquals(2 * W, left.getWidth());
		assertEquals(H, left.getHeight());
		assertEquals(Color.RED, left.getPixel(0, 0));
		assertEquals(Color.RED, left.getPixel(2 * W - 1, 0));
		assertEquals(Color.GREEN, left.getPixel(W, 0));

		// imageView6 puts the flipped copy first: green, then red at column 40 where the source
		// begins, then green again.
		a.findViewById(R.id.imageView6).performClick();
		Bitmap right = shown(a);
		assertEquals(Color.GREEN, right.getPixel(0, 0));
		assertEquals(Color.RED, right.getPixel(W, 0));
		assertEquals(Color.GREEN, right.getPixel(2 * W - 1, 0));
	}

	@Test
	public void overlayButtonTogglesGalleryAndPickBlends() {
		Apply_Style a = openMirror("Style1");
		Gallery g = a.findViewById(R.id.gallery1);
		a.findViewById(R.id.imageView3).performClick();
		assertEquals(View.VISIBLE, g.getVisibility());
		a.findViewById(R.id.imageView3).performClick();
		assertEquals(View.INVISIBLE, g.getVisibility());

		Bitmap result = shown(a);
		// Item 0 applies no overlay, so the picture keeps the same pixels.
		g.performItemClick(null, 0, 0);
		assertTrue(shown(a).sameAs(result));

		g.performItemClick(null, 1, 1);
		assertEquals("pic2 selected", ShadowToast.getTextOfLatestToast());
		int blended = shown(a).getPixel(W, H), under = result.getPixel(W, H);
		int orange = BitmapFactory.decodeResource(a.getResources(), R.drawable.e1).getPixel(32, 32);
		// Item 1 draws drawable e1 at alpha 100 of 255 over the picture, so each channel is
		// (overlay*100 + under*155)/255, within 2 for rounding; an overlay red of 255 over a red
		// of 0 gives 100.
		assertEquals((Color.red(orange) * 100 + Color.red(under) * 155) / 255f, Color.red(blended), 2);
		assertEquals((Color.green(orange) * 100 + Color.green(under) * 155) / 255f, Color.green(blended), 2);
	}

	static File[] saved() {
		// listFiles gives null if the Mirror folder was never created, so callers index into it
		// only after a save.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mirror").listFiles();
	}

	@Test
	public void saveWritesRl1AsPng() throws Exception {
		Apply_Style a = openMirror("Style1");
		// imageView4 saves in the background behind a progress dialog; the file is read only once
		// the dialog is gone.
		a.findViewById(R.id.imageView4).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		File png = await(() -> progress.isShowing() ? null : saved()[0]);
		assertTrue(png.getName().matches("image\\d+\\.png"));
		Bitmap b = BitmapFactory.decodeStream(new FileInputStream(png));
		View rl1 = a.findViewById(R.id.rl1);
		assertEquals(rl1.getWidth(), b.getWidth());
		// The PNG has the laid-out size of the whole rl1 view.
		assertEquals(rl1.getHeight(), b.getHeight());
	}

	@Test
	public void shareSendsSavedImage() {
		Apply_Style a = openMirror("Style1");
		// The share button saves first and then wraps an ACTION_SEND of that file in a chooser.
		a.findViewById(R.id.imageView2).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void reflection2IsTwiceAsHigh() {
		openMirror("Style1");
		// Reflection_2 is static and returns a bitmap with the source width and twice its height,
		// 40 by 40 here.
		Bitmap r = Apply_Style.Reflection_2(quadrants(W, H));
		assertEquals(W, r.getWidth());
		assertEquals(2 * H, r.getHeight());
	}

	@Test
	public void cropKeepsAspectRatioAcrossInstanceState() {
		Bundle in = new Bundle();
		in.putInt("ASPECT_RATIO_X", 3);
		in.putInt("ASPECT_RATIO_Y", 4);
		global.setBitmap(quadrants(200, 100));
		Bundle out = new Bundle();
		// The 3:4 aspect ratio passed in as saved state must come back out unchanged when Crop
		// saves its state again; as in openCrop, Global gets a bitmap first.
		Robolectric.buildActivity(Crop.class).setup(in).saveInstanceState(out);
		assertEquals(3, out.getInt("ASPECT_RATIO_X"));
		assertEquals(4, out.getInt("ASPECT_RATIO_Y"));
	}
}
