package org.fensalin.MoshiachDayByDay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would: mvn -q test -Dtest=RunApp -Dkeys=N,N,TAP:360:700,F,PICK:3,RESTART
 * Actions: a key name (N, SPACE, DPAD_UP, SHIFT+SPACE, ...), TAP:x:y, DRAG:dy (finger moves dy
 * pixels), FLING:dy (a quick swipe), PICK:n (entry n of the open dialog), MENU:id, ROTATE,
 * RESTART.
 * After each it prints the page's title line, the top line shown and the status line; at the
 * end it writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	private ActivityController<JewishBook> controller;
	private String lastToast;

	@Test
	public void run() throws Exception {
		controller = Robolectric.buildActivity(JewishBook.class).setup();
		show("start");
		String keys = System.getProperty("keys", "");
		for (String action : keys.split(",")) {
			if (action.isEmpty()) continue;
			act(action.trim());
			show(action);
		}
		Bitmap screen = draw();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void act(String action) {
		JewishBook book = controller.get();
		View window = book.getWindow().getDecorView();
		String[] part = action.split(":");
		switch (part[0]) {
		case "TAP":
			touch(window, Float.parseFloat(part[1]), Float.parseFloat(part[2]), 0, 1, 50);
			break;
		case "DRAG":
			touch(window, window.getWidth() / 2f, window.getHeight() / 2f, Float.parseFloat(part[1]), 10, 400);
			break;
		case "FLING":
			touch(window, window.getWidth() / 2f, window.getHeight() / 2f, Float.parseFloat(part[1]), 5, 10);
			break;
		case "PICK":
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(part[1]));
			break;
		case "MENU":
			book.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(book).getOptionsMenu().findItem(Integer.parseInt(part[1])));
			break;
		case "ROTATE":
			boolean land = book.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			break;
		case "RESTART":
			controller.pause().stop().destroy();
			controller = Robolectric.buildActivity(JewishBook.class).setup();
			break;
		default:
			boolean shift = action.startsWith("SHIFT+");
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + action.replace("SHIFT+", ""));
			int meta = shift ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
			long now = SystemClock.uptimeMillis();
			book.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
			book.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0, meta));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** A finger put down at x, y, moved dy pixels in the given steps, each stepMillis apart, and lifted. */
	private void touch(View window, float x, float y, float dy, int steps, long stepMillis) {
		long down = SystemClock.uptimeMillis();
		long time = down;
		window.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps && dy != 0; i++) {
			time += stepMillis;
			window.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0));
		}
		time += stepMillis;
		window.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - down));
	}

	private Bitmap draw() {
		View window = controller.get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			View panel = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(screen);
			canvas.translate((screen.getWidth() - panel.getWidth()) / 2f, (screen.getHeight() - panel.getHeight()) / 2f);
			panel.draw(canvas);
		}
		return screen;
	}

	private void show(String action) throws Exception {
		draw();	// a frame: onDraw and computeScroll run, and what they post
		shadowOf(Looper.getMainLooper()).idle();
		JewishBook book = controller.get();
		TextLayout page = book.reader.primaryView;
		BookScrollView view = (BookScrollView) field(book, "view");
		Object bar = field(book.reader, "statusBar");
		String status = bar != null && (Boolean) field(bar, "visible") ? (String) field(bar, "text") : "";
		String[] errors = (String[]) field(book.reader, "errorLines");
		System.out.println("[" + action + "] title: " + line(page, 0) + " | top: " + line(page, topLine(page, view.scrollY))
				+ " | scroll: " + view.scrollY + " | status: " + status + (errors == null ? "" : " | message: " + String.join(" ", errors)));
		if (book.indexPanel != null && book.indexPanel.isDrawerOpen(book.indexView)) {
			StringBuilder entries = new StringBuilder();
			ListView list = (ListView) book.indexView;
			for (int i = 0; i < list.getCount(); i++) entries.append(list.getItemAtPosition(i)).append("; ");
			System.out.println("  index: " + entries.toString().replace("\0", ""));
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
		lastToast = toast;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < dialog.getListView().getCount(); i++) items.append(i).append('=').append(dialog.getListView().getItemAtPosition(i)).append(' ');
			System.out.println("  dialog: " + items);
		}
	}

	private static int topLine(TextLayout page, int scrollY) {
		int i = 0;
		while (page != null && page.lines != null && page.lines[i].flags != 0 && page.lines[i].top + page.lines[i].height <= scrollY) i++;
		return i;
	}

	private static String line(TextLayout page, int i) {
		if (page == null || page.text == null || page.lines == null || page.lines[i].flags == 0) return "";
		TextLine l = page.lines[i];
		return new String(page.text, l.offset, l.length);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
