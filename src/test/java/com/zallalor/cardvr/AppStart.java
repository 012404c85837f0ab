/*
 * Launches the app through AppHost with a card folder set and automatic recording on, and lets it
 * run for 10 s. It then copies the front window's pixels into screen.png and writes every visible,
 * non-empty text of its view tree, depth first, to texts.txt, which it also prints. Both files go
 * in the start folder under the working directory.
 */
package com.zallalor.cardvr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import dvr.core.device.RecordingDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from its launcher as Android would, with the dash-cam
 * stand-in attached and recording, lets it settle, then writes target/start/screen.png and the
 * texts the top screen shows (target/start/texts.txt, also printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		File out = new File("start");
		File card = new File(out, "tf");
		card.mkdirs();
		// Both device settings are in place before the host is built, so the launch already runs
		// with them.
		RecordingDevice.setTfDir(card);
		RecordingDevice.setAutoRecord(true);

		AppHost host = new AppHost().launch();
		host.settle(Duration.ofSeconds(10));

		Activity top = host.top.get();
		View root = top.getWindow().getDecorView();
		// The decor view has its laid-out size by now, and the bitmap takes that size pixel for
		// pixel.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the window as the screen shows it, drawn by the hardware renderer
		System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
		// The copy's result code is ignored; the callback goes to the main looper, which the idle
		// below runs.
		PixelCopy.request(top.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
		shadowOf(Looper.getMainLooper()).idle();
		try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		try (PrintWriter texts = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
			texts.println("top: " + top.getClass().getName());
			printTexts(root, texts);
		}
		System.out.println(new String(java.nio.file.Files.readAllBytes(new File(out, "texts.txt").toPath()), "UTF-8"));
	}

	/**
	 * Walks the tree in child order, printing each non-empty text on a line of its own.
	 */
	private static void printTexts(View view, PrintWriter texts) {
		// GONE and INVISIBLE both end the walk here, so a hidden group's children are skipped even
		// when they are marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
