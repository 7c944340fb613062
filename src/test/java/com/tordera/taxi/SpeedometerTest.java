/*
 * Draws the current order screen's speedometer view onto a Robolectric canvas and checks what was
 * recorded: the first text drawn, exactly one rectangle and at least one path.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;

public class SpeedometerTest extends TerminalTest {
	@Test
	public void speedometerScreenDraws() throws Exception {
		startApplication();
		CurrentOrderActivity activity = Robolectric.buildActivity(CurrentOrderActivity.class).setup().get();
		View speedometer = activity.findViewById(R.id.speedometer);
		// This canvas has no bitmap. The ShadowCanvas records the draw calls so that they can be
		// inspected instead of pixels.
		Canvas canvas = new Canvas();
		speedometer.draw(canvas);
		// the figure, its glow and box, and the circle of radius 100 with its label
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals("5р", drawn.getDrawnTextEvent(0).text);
		assertEquals(1, drawn.getRectPaintHistoryCount());
		assertTrue(drawn.hasDrawnPath());
	}
}
