package com.dalrotor.androsensor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches SensorActivity as the launcher would, on the host phone fed from
 * phone.txt, lets it run a few seconds, prints each shown row and saves the screen to
 * target/androsensor.png. Run it with: mvn -q test -Dtest=AndroSensorStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroSensorStart {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		ActivityController<SensorActivity> app = Phone.launch();
		Phone.play("/phone.txt");
		SensorActivity activity = app.get();
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.mainview);
		print(rows);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/androsensor.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + png.getAbsolutePath());
		app.pause().stop().destroy();
		Phone.tearDown();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText() + "\n");
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
