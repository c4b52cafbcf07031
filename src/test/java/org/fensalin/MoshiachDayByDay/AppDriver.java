package org.fensalin.MoshiachDayByDay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives JewishBook as a user would: keys and touches on its window, then a frame drawn. */
class AppDriver {
	/**
	 * Kept so that restart builds the same subclass again.
	 */
	private final Class<? extends JewishBook> type;
	ActivityController<? extends JewishBook> controller;

	AppDriver(Class<? extends JewishBook> type) {
		this.type = type;
		start();
	}

	JewishBook book() {
		return controller.get();
	}

	void start() {
		controller = Robolectric.buildActivity(type).setup();
		frame();
	}

	void restart() {
		// Pausing runs onPause, which saves the position that the next start reads.
		controller.pause().stop().destroy();
		start();
	}

	/** A key such as N, SPACE or SHIFT+SPACE pressed and released. */
	void key(String name) {
		// "SHIFT+SPACE" becomes KEYCODE_SPACE with the shift meta bits set.
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.replace("SHIFT+", ""));
		int meta = name.startsWith("SHIFT+") ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
		long now = SystemClock.uptimeMillis();
		book().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
		book().dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0, meta));
		frame();
	}

	void tap(float x, float y) {
		touch(x, y, 0, 1, 50);
	}

	/** A finger put down at x, y on the screen, moved dy pixels in steps stepMillis apart, and lifted. */
	void touch(float x, float y, float dy, int steps, long stepMillis) {
		View window = book().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		long time = down;
		window.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// When dy is 0 no moves are sent, which makes this a tap. Each step moves dy/steps: -60 in
		// 10 steps is -6 each.
		for (int i = 1; i <= steps && dy != 0; i++) {
			time += stepMillis;
			window.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0));
		}
		// The step timing decides whether the detector sees a slow drag (400 ms) or a fling (10
		// ms).
		time += stepMillis;
		window.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, x, y + dy, 0));
		frame();
	}

	/** Lets the posted work run, then draws the window as the screen would and runs what that posts. */
	Bitmap frame() {
		// Idling three seconds lets delayed work, such as a fling, run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View window = book().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// Runs what drawing posted, such as a scroller's next frame.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	BookScrollView view() {
		return (BookScrollView) field(book(), "view");
	}

	/** The text of line i of the page shown, or "". */
	String line(int i) {
		TextLayout page = book().reader.primaryView;
		if (page == null || page.text == null || page.lines == null || page.lines[i].flags == 0) return "";
		TextLine l = page.lines[i];
		return new String(page.text, l.offset, l.length);
	}

	String title() {
		return line(0);
	}

	/** The first line shown at the top of the view. */
	int topLine() {
		TextLayout page = book().reader.primaryView;
		int i = 0;
		while (page != null && page.lines != null && page.lines[i].flags != 0
				&& page.lines[i].top + page.lineHeight(i) <= view().scrollY) i++;
		return i;
	}

	/** The status line's text, or "" while it is hidden. */
	String status() {
		Object bar = field(book().reader, "statusBar");
		return bar != null && (Boolean) field(bar, "visible") ? (String) field(bar, "text") : "";
	}

	static Object field(Object owner, String name) {
		// The search walks up the superclasses because TestBook's private fields are declared on
		// JewishBook.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
