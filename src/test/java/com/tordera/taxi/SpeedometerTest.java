package com.tordera.taxi;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedometerTest extends TerminalTest {
	@Test
	public void speedometerScreenDraws() throws Exception {
		startApplication();
		CurrentOrderActivity activity = Robolectric.buildActivity(CurrentOrderActivity.class).setup().get();
		View speedometer = activity.findViewById(R.id.speedometer);
		speedometer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		speedometer.layout(0, 0, 400, 400);
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		speedometer.draw(new Canvas(bitmap));
		// the circle of radius 100 around the centre
		assertNotEquals(0, bitmap.getPixel(300, 200));
	}
}
