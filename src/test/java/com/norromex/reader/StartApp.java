/*
 * Starts the app from the launcher intent and polls until the home list has rows with titles, then
 * prints them and saves the screen as a PNG.
 */
package com.norromex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.reader.ui.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the phone's part only. Launches HomeView from the launcher intent (so
 * UIApplication starts first), lets the main looper run until the home feed has come from the
 * stub server, prints the titles the home list shows and saves a PNG of the screen.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.norromex.reader", HomeView.class.getName());
		HomeView home = Robolectric.buildActivity(HomeView.class, launcher).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listview);
		List<String> titles = new ArrayList<String>();
		// A 30 s wall-clock limit; the loop ends on the first pass that finds any title.
		long deadline = System.currentTimeMillis() + 30000;
		while (titles.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// idle() runs only the main queue, so the short real sleep lets background threads
			// such as network fetches make progress between passes.
			Thread.sleep(10);
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// A null convertView makes the adapter inflate a fresh row each pass; rows without
				// an item_title view, such as headers, are skipped.
				View row = adapter.getView(i, null, list);
				TextView title = (TextView) row.findViewById(R.id.item_title);
				if (title != null) {
					titles.add(title.getText().toString());
				}
			}
		}
		for (String title : titles) {
			System.out.println("HOME: " + title);
		}
		// Titles are printed first, so a failing run still shows its output before the error.
		if (titles.isEmpty()) {
			throw new AssertionError("the home list showed no titles");
		}
		View root = home.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The system property "screenshot" picks the output path; without it the file goes to
		// target/home.png.
		String png = System.getProperty("screenshot", "target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}
}
