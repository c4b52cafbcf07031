/*
 * Sets up the reading screen. A ChapterReader sized to the display lays out pages, and a
 * BookScrollView shows them. When the book has an index, the view sits inside a drawer whose list
 * mirrors the visible entries of a chapter menu built from that index. Touches go through a
 * GestureDetector and become tap, drag and fling calls on the view, except while the drawer is
 * open. Entries picked from the drawer or the options menu both pass through choose, which either
 * reveals a hidden group or sends the reader to the entry's page. On pause, the reader stores the
 * scroll position.
 */
package org.fensalin.MoshiachDayByDay;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Scroller;

import java.util.ArrayList;

import androidx.drawerlayout.widget.DrawerLayout;

/** The launcher Activity: shows the reader's page in a BookScrollView. */
public class JewishBook extends Activity {
	public ChapterReader reader;
	/**
	 * Null when the book has no index; dispatchTouchEvent and the tests rely on that.
	 */
	public DrawerLayout indexPanel;
	public View indexView;
	private BookScrollView view;
	private GestureDetector gestures;
	/** The index: page 65535 of the book. */
	private byte[] index;
	/**
	 * Taken from a PopupMenu anchored to the list and used as the store of items the drawer lists.
	 */
	private Menu indexMenu;
	/**
	 * Kept so that choose reveals groups in the same menu the selected item came from.
	 */
	private Menu optionsMenu;
	/**
	 * 0x10000 is one past the largest 16-bit value, so this id cannot equal an id that fits in 16
	 * bits.
	 */
	private static final int ADDITIONAL_CHAPTERS = 0x10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics screen = getResources().getDisplayMetrics();
		// The screen size is a first guess; the layout listener below corrects it once the view
		// has its real size.
		reader = new ChapterReader(this, screen.widthPixels, screen.heightPixels);
		view = new BookScrollView(this);
		// primaryView may be null, as the check near the end of onCreate allows.
		view.layout = reader.primaryView;
		// The view's own size replaces the screen's once it is laid out.
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
				-> reader.resize(right - left, bottom - top));
		if (BookHeader.hasIndex) {
			// The index panel: a drawer beside the page listing the shown entries of the chapter menu.
			indexPanel = new DrawerLayout(this);
			indexPanel.addView(view);
			ListView list = new ListView(this);
			list.setBackgroundColor(Color.WHITE);
			// The click passes the item itself, because the list holds only shown items and its
			// positions differ from the menu's.
			list.setOnItemClickListener((parent, item, position, id)
					-> choose(indexMenu, (MenuItem) parent.getItemAtPosition(position)));
			// The drawer is three quarters of the screen wide and opens on the right for reversed
			// books.
			indexPanel.addView(list, new DrawerLayout.LayoutParams(screen.widthPixels * 3 / 4,
					ViewGroup.LayoutParams.MATCH_PARENT, BookHeader.isReversed ? Gravity.RIGHT : Gravity.LEFT));
			indexView = list;
			indexMenu = new PopupMenu(this, list).getMenu();
			// The index must be loaded before populateMenu reads it, and listIndex must run after
			// the menu is filled.
			index = new PageLoader().loadPage(getAssets(), 65535);
			new ChapterMenu(reader).populateMenu(index, indexMenu);
			listIndex();
			setContentView(indexPanel);
		} else {
			setContentView(view);
		}
		// Focus lets key presses reach the view.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true keeps the detector following the gesture; a touch also stops any
				// fling in progress.
				view.cancelFling();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return view.handleTouch(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				view.scrollByDelta(distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fresh Scroller per fling; the velocity is negated because an upward swipe
				// (negative velocityY) must raise scrollY. With contentHeight 2000 and a view 800
				// high, the fling stops at 1200; it never goes below 0.
				view.scroller = new Scroller(JewishBook.this);
				view.scroller.fling(0, view.scrollY, 0, (int) -velocityY, 0, 0, 0,
						Math.max(0, reader.primaryView.contentHeight - view.getHeight()));
				view.invalidate();
				return true;
			}
		});
		// Only when a page exists: it is reloaded, and its visibleHeight is handed to the view as
		// a scroll position to apply after layout.
		if (reader.primaryView != null) {
			reader.reload();
			view.pendingScrollY = reader.primaryView.visibleHeight;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While the drawer is open, the page behind it gets no gestures; the event is still passed
		// on in every case.
		if (indexPanel == null || !indexPanel.isDrawerOpen(indexView)) {
			gestures.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	private void listIndex() {
		// Rebuilds the whole adapter from the visible items; an empty menu gives an empty list.
		ArrayList<MenuItem> shown = new ArrayList<>();
		for (int i = 0; i < indexMenu.size(); i++) {
			if (indexMenu.getItem(i).isVisible()) {
				shown.add(indexMenu.getItem(i));
			}
		}
		((ListView) indexView).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shown));
	}

	/** Opens the entry's page, or shows the hidden entries of its group for a "+ " entry. */
	private void choose(Menu menu, MenuItem item) {
		// Ids with bit 0x8000 are group openers such as "+ Nisan". Their group stays visible
		// afterwards and the page does not change.
		if ((item.getItemId() & 0x8000) != 0) {
			menu.setGroupVisible(item.getGroupId(), true);
			listIndex();
			return;
		}
		// Any other id goes straight to goTo as a page id.
		reader.goTo(item.getItemId());
		view.scrollToBoundary(true);
		// Closing the drawer follows for both menus.
		indexPanel.closeDrawer(indexView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		// Only for books whose top flag byte, the book kind, is 0x08.
		if ((BookHeader.flags & ~0xffffff) == 0x8000000) {
			menu.add(Menu.NONE, ADDITIONAL_CHAPTERS, Menu.NONE, "Additional chapters");
		}
		if (BookHeader.hasIndex) {
			// The options menu gets its own items from the same index bytes loaded in onCreate.
			new ChapterMenu(reader).populateMenu(index, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != ADDITIONAL_CHAPTERS) {
			choose(optionsMenu, item);
			return true;
		}
		// A text field with the current list; a changed list reloads the page.
		final EditText field = new EditText(this);
		field.setText(reader.getAdditionalChapters());
		new AlertDialog.Builder(this).setTitle("Additional chapters").setView(field)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// A false result reloads. With "3, 119; 0" the reader then reports "3,119,0"
					// and the page starts with those chapters.
					if (!reader.parseAdditionalChapters(field.getText().toString())) {
						reader.reload();
						view.scrollToBoundary(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved after super.onPause; 0 stands in when there is no inactive page.
		reader.savePreferences(view.scrollY,
				reader.inactiveView == null ? 0 : reader.inactiveView.visibleHeight);
	}
}
