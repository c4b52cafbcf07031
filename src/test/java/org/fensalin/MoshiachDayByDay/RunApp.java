/*
 * Runs the app under Robolectric from a comma-separated list of actions in the "keys" system
 * property, so its behaviour can be followed without a device. run builds an AppDriver and, for
 * each action, calls act to turn it into a touch, key, dialog, menu, rotation or restart event,
 * then show to print what the screen now holds. After the last action, the final frame is saved as
 * a PNG, with any showing dialog drawn over its centre.
 */
package org.fensalin.MoshiachDayByDay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would: mvn -q test -Dtest=RunApp -Dkeys=N,N,TAP:360:380,F,PICK:3,RESTART
 * Actions: a key name (N, SPACE, DPAD_UP, SHIFT+SPACE, ...), TAP:x:y, DRAG:dy (finger moves dy
 * pixels), FLING:dy (a quick swipe), PICK:n (entry n of the open dialog), TYPE:text (the open
 * dialog's text field set to text), OK (its OK button), MENU:id, ROTATE, RESTART. After each it
 * prints the page's title line, the top line shown and the status line; at the end it writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	private AppDriver app;
	/**
	 * Text of the toast last seen, so show prints a toast only when the latest one differs from
	 * it.
	 */
	private String lastToast;

	@Test
	public void run() throws Exception {
		app = new AppDriver(JewishBook.class);
		show("start");
		// With no "keys" property the split gives one empty string, which is skipped, so only the
		// start state is printed.
		for (String action : System.getProperty("keys", "").split(",")) {
			if (action.isEmpty()) continue;
			act(action.trim());
			show(action);
		}
		Bitmap screen = app.frame();
		// The dialog's window is not part of the app's frame, so its decor view is drawn onto the
		// bitmap separately.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			View panel = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(screen);
			// Centres the panel: a 1080-pixel-wide screen and an 800-pixel-wide panel give a left
			// offset of (1080 - 800) / 2 = 140.
			canvas.translate((screen.getWidth() - panel.getWidth()) / 2f, (screen.getHeight() - panel.getHeight()) / 2f);
			panel.draw(canvas);
		}
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void act(String action) {
		JewishBook book = app.book();
		View window = book.getWindow().getDecorView();
		// Only the part after the first colon is used as an argument, so TYPE types text up to a
		// second colon.
		String[] part = action.split(":");
		switch (part[0]) {
		case "TAP":
			app.tap(Float.parseFloat(part[1]), Float.parseFloat(part[2]));
			break;
		case "DRAG":	// slow: the finger rests before it is lifted
			app.touch(window.getWidth() / 2f, window.getHeight() / 2f, Float.parseFloat(part[1]), 10, 400);
			break;
		case "FLING":
			app.touch(window.getWidth() / 2f, window.getHeight() / 2f, Float.parseFloat(part[1]), 5, 10);
			break;
		case "PICK":
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(part[1]));
			break;
		case "TYPE":	// the open dialog's text field
			ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
			((EditText) custom.getChildAt(0)).setText(part[1]);
			break;
		case "OK":
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			break;
		case "MENU":
			book.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
					shadowOf(book).getOptionsMenu().findItem(Integer.parseInt(part[1])));
			break;
		case "ROTATE":
			// Flips the orientation: landscape becomes portrait and anything else becomes
			// landscape; the controller is then given the new configuration.
			boolean land = book.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			app.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			break;
		case "RESTART":
			app.restart();
			break;
		default:
			// Any action not matched above, such as SHIFT+SPACE, is passed on as a key name.
			app.key(action);
		}
		app.frame();
	}

	private void show(String action) {
		JewishBook book = app.book();
		// errorLines is read by reflection; while it is null, no message part is printed.
		String[] errors = (String[]) AppDriver.field(book.reader, "errorLines");
		System.out.println("[" + action + "] title: " + app.title() + " | top: " + app.line(app.topLine())
				+ " | scroll: " + app.view().scrollY + " | status: " + app.status()
				+ (errors == null ? "" : " | message: " + String.join(" ", errors)));
		// The index entries are listed only while its drawer is open, each followed by "; ".
		if (book.indexPanel != null && book.indexPanel.isDrawerOpen(book.indexView)) {
			StringBuilder entries = new StringBuilder();
			ListView list = (ListView) book.indexView;
			for (int i = 0; i < list.getCount(); i++) entries.append(list.getItemAtPosition(i)).append("; ");
			System.out.println("  index: " + entries);
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
		lastToast = toast;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only list dialogs are printed, each entry as "position=text", and these positions are
		// the n that PICK:n takes.
		if (dialog != null && dialog.isShowing() && dialog.getListView() != null) {
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < dialog.getListView().getCount(); i++) {
				items.append(i).append('=').append(dialog.getListView().getItemAtPosition(i)).append(' ');
			}
			System.out.println("  dialog: " + items);
		}
	}
}
