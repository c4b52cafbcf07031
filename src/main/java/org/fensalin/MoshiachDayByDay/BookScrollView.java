/*
 * Shows the book text in a ScrollView that keeps its own vertical offset in scrollY, which onDraw
 * hands to TextLayout.draw. The key, touch and fling handlers move scrollY, clamp it to
 * 0..contentHeight minus the view height, and queue a repaint. Page moves and link jumps go
 * through the reader of the JewishBook the view is built with, and the BookHeader statics decide
 * which keys act. The static textSize is both the line-scroll step and the font size new
 * BookTextPaint objects start with.
 */
package org.fensalin.MoshiachDayByDay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Toast;

public class BookScrollView extends ScrollView {
	private JewishBook book;
	public BookScrollView(JewishBook b) {
		super(b);
		book = b;
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);

		this.setOnKeyListener(keyListener);
		
		this.setBackgroundColor(Color.WHITE);
		this.setClickable(true);
	}
	/**
	 * A value of -1 means nothing is pending. Because the int default is 0, the first draw with a
	 * layout resets scrollY to 0 before the value is marked consumed.
	 */
	public int pendingScrollY;	// for restoring original position
	TextLayout layout;
	public int scrollY = 0;	// vertical scroll position
	public static int textSize = 48;
	public Scroller scroller;

	/**
	 * Only key releases are handled, and presses return false. Handled keys queue a repaint and
	 * return true, while unlisted keys return false with no repaint.
	 */
	private OnKeyListener keyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() != KeyEvent.ACTION_UP)
				return false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_I:	// toggle the index panel
				if (BookHeader.hasIndex) {
					if (!book.indexPanel.isDrawerOpen(book.indexView))
						book.indexPanel.openDrawer(BookHeader.isReversed ? Gravity.RIGHT : Gravity.LEFT);
					else
						book.indexPanel.closeDrawer(BookHeader.isReversed ? Gravity.RIGHT : Gravity.LEFT);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:	// always send up/down to scrollview
				pageScroll(false, true);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				pageScroll(false, false);
				break;
			// -1 and -2 are the same arguments that the P (previous) and N (next) keys in onKeyUp
			// pass to goTo.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				book.reader.goTo(-1);
				scrollY = 0;	// reset scroll position to top of next page
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				book.reader.goTo(-2);
				scrollY = 0;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				scrollY = 0;
				break;
			default:
				return false;
			}
			postInvalidate();
			return true;
		}
	};

	public boolean handleTouch(MotionEvent event) {
		// A touch that lands while a fling runs, or right after cancelFling, only stops the fling.
		// It is consumed without a link test.
		if (scroller != null || touchCancelled) {
			scroller = null;
			touchCancelled = false;
			return true;
		}

		Rect drawRect = new Rect();
		this.getGlobalVisibleRect(drawRect);

		float y = event.getY();
		float x = event.getX();
		// Event coordinates are shifted by the view's on-screen rect so the hit test gets
		// view-relative points. A result of 0 means no link.
		int code = book.reader.primaryView.hitTestLink((int)x - drawRect.left, (int)y - drawRect.top);
		switch(code) {
		case 0:
			break;
		case 16383:	// back link
		    // With no saved back target, the touch is reported as unhandled and nothing is
		    // repainted.
		    if (book.reader.backResId <= 0) return false;
			scrollY = book.reader.restoreBackup();
			break;
		default:
			// The current offset is saved before jumping so that a later back-link touch can
			// restore it through restoreBackup.
			book.reader.setBackup(scrollY);
			book.reader.goTo(code);
			scrollY = 0;
			break;
		}
		postInvalidate();
		return false;
	}

	private boolean touchCancelled = false;
	/**
	 * Sets touchCancelled so that the next handleTouch call is swallowed. With no fling running it
	 * does nothing.
	 */
	public void cancelFling() {
		if (scroller == null) return;
		scroller = null;
		touchCancelled = true;
	}
	@Override
	public void computeScroll() {
		if (scroller != null) {
			boolean more = scroller.computeScrollOffset();
			int offset = scroller.getCurrY();
			// scrollTo runs before the scroller is cleared, so the final fling position still
			// reaches the scrollTo override, which copies it into scrollY.
			scrollTo(0, offset);
			// Keep going until no more
			if (more)
				invalidate();
			else
				scroller = null;
		} else
			super.computeScroll();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (layout == null) {
			drawPlaceholder(canvas);
			book.reader.draw(canvas);
			return;
		}
		
		int width = getWidth();
		if (layout.drawnCount <= 0 && layout.text != null && width != layout.width) {
			// Resize viewport for new layout
			int pagePos = layout.positionAt(scrollY);
			book.reader.resize(width, getHeight());
			layout.layout(0, 0, width);
			scrollY = layout.lineForOffset(pagePos);
			// Ensure within bounds
			int vh = this.getHeight();
			int maxScroll = book.reader.primaryView.contentHeight - vh;
			// When the content is shorter than the view, maxScroll is negative and the following
			// check brings scrollY to 0.
			if (scrollY > maxScroll) scrollY = maxScroll;
			if (scrollY < 0) scrollY = 0;
		}
		if (pendingScrollY >= 0) {	// restore original position when document paged
			scrollY = pendingScrollY;
			pendingScrollY = -1;
		}
		
		layout.draw(canvas, scrollY, this.getHeight());
		// Draw the margin decorations on top of the text
		book.reader.draw(canvas);
	}
	
	// draw no-data screen
	private void drawPlaceholder(Canvas canvas) {
		Paint paint = new Paint();
		int w = getWidth();
		int h = getHeight();
		
		paint.setColor(Color.YELLOW);
		canvas.drawPaint(paint);
		paint.setColor(Color.RED);
		canvas.drawLine(0,0, w, h, paint);
		canvas.drawLine(w,0, 0, h, paint);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys handled here return true and all others go to ScrollView. In paged books H and
		// Enter reload resource 0, and in compact books R and Enter advance a section.
		switch (keyCode) {
		case KeyEvent.KEYCODE_B:	// bottom
			scrollToBoundary(false);
			break;
		case KeyEvent.KEYCODE_F:	// font size
			showFontSizeDialog();
			break;
		case KeyEvent.KEYCODE_H:
			if (BookHeader.hasPages) {
				book.reader.setResId(0);
				book.reader.reload();
				scrollToBoundary(true);
			}
			break;
		case KeyEvent.KEYCODE_N:	// next
			book.reader.goTo(-2);
			scrollToBoundary(true);
			break;
		case KeyEvent.KEYCODE_P:	// previous
			book.reader.goTo(-1);
			scrollToBoundary(true);
			break;
		case KeyEvent.KEYCODE_R:
			if (BookHeader.isCompact) {
				book.reader.nextSection();
				scrollToBoundary(true);
			}
			break;
		case KeyEvent.KEYCODE_T:	// top
			scrollToBoundary(true);
			break;
		case KeyEvent.KEYCODE_SPACE:
			if (event.isShiftPressed())
				pageScroll(true, true);
			else
				pageScroll(true, false);
			break;
		case KeyEvent.KEYCODE_ENTER:
			if (BookHeader.hasPages) {
				book.reader.setResId(0);
				book.reader.reload();
				scrollToBoundary(true);
			} else if (BookHeader.isCompact) {
				book.reader.nextSection();
				scrollToBoundary(true);
			}
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}
	
	public void scrollToBoundary(boolean top) {
		if (top) scrollY = 0;
		else {
			int vh = this.getHeight();
			// Bottom means content height minus view height. For content shorter than the view
			// this is negative and is raised to 0 below.
			scrollY = book.reader.primaryView.contentHeight - vh;
		}
		// Make sure in bounds
		if (scrollY < 0) scrollY = 0;
		postInvalidate();
	}

	public void pageScroll(boolean page, boolean up) {
		if (page) {
			int height = this.getHeight();
			// A page step keeps one textSize of overlap, so a 1000-pixel view with textSize 48
			// moves 952. A line step moves textSize.
			height -= textSize;
			if (up) scrollY -= height;
			else scrollY += height;
		} else { // line
			if (up) scrollY -= textSize;
			else scrollY += textSize;
		}
		// Ensure not past end
		int vh = this.getHeight();
		int maxScroll = book.reader.primaryView.contentHeight - vh;
		if (scrollY > maxScroll) scrollY = maxScroll;
		// Make sure not in negative position
		if (scrollY < 0) scrollY = 0;
		postInvalidate();
	}
	
	public void scrollByDelta(float dx, float dy) {
		// Only the vertical delta is used, truncated toward zero, and dx is ignored.
		scrollY += (int) dy;
		// Ensure not past end
		int vh = this.getHeight();
		int maxScroll = book.reader.primaryView.contentHeight - vh;
		if (scrollY > maxScroll) scrollY = maxScroll;
		// Make sure not in negative position
		if (scrollY < 0) scrollY = 0;
		postInvalidate();
	}
	

	public void showFontSizeDialog() {
	    final CharSequence[] items = {"16", "24", "32", "38", "42", "48", "50", "52", "54", "56", 
	    		"58", "60", "64", "68", "72"};
	
	    AlertDialog.Builder builder = new AlertDialog.Builder(book);
	    int index = findSizeIndex(items, textSize);
	    builder.setTitle("Choose font size")
	           .setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            // User has chosen font size
	        	textSize = Integer.parseInt(items[item].toString());
	        	Toast.makeText(book, "Next time you use this App, the size will be " + items[item], 
	        			Toast.LENGTH_LONG).show();
	            dialog.dismiss();
	        }
	    });
	    builder.show();
	}
	
	/**
	 * Returns the index of an exact match, or else the index of the smallest listed size above
	 * size. The ascending list is scanned from the end, so noDef ends at the lowest larger entry.
	 * For example, 40 gives 4 ("42"), and anything above 72 gives 0.
	 */
	private int findSizeIndex(CharSequence[] items, int size) {
		int noDef = 0;
		for (int i = items.length - 1; i >= 0; --i) {
			int n = Integer.parseInt(items[i].toString());
			if (n == size) return i;
			if (n > size) noDef = i;
		}
		return noDef;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// Only a fling moves the text: ScrollView's layout passes call this with its own 0.
		if (layout == null || scroller == null) return;
		int maxScroll = book.reader.primaryView.contentHeight - getHeight();
		// Make sure not in negative position
		if (y > maxScroll) y = maxScroll;
		if (y < 0) y = 0;
		// The clamped fling position becomes the scrollY that onDraw draws from.
		scrollY = y;
	}

}
