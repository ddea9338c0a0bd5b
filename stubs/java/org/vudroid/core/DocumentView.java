// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library.
package org.vudroid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;

/**
 * Shows one plain page with its number ("第 N 页" and "N / M"). A vertical swipe moves one page:
 * up to the next, down to the previous; a tap is a click. Page changes go to CurrentPageModel.
 */
public class DocumentView extends View {

	private final CurrentPageModel currentPageModel;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private DecodeServiceBase decodeService;
	private boolean documentShown;
	private int pageIndex;
	private float downX;
	private float downY;

	public DocumentView(Context context, ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel) {
		// zoomModel and progressModel are ignored here, while VuDroid's view zooms through the
		// ZoomModel and reports decoding through the DecodingProgressModel.
		super(context);
		this.currentPageModel = currentPageModel;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setDecodeService(DecodeServiceBase decodeService) {
		this.decodeService = decodeService;
	}

	public void goToPage(int toPage) {
		pageIndex = toPage;
		currentPageModel.setCurrentPageIndex(toPage);
		invalidate();
	}

	public void showDocument() {
		documentShown = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws a blank sheet and the page number, while VuDroid draws the page's decoded bitmaps.
		canvas.drawColor(Color.GRAY);
		if (!documentShown || decodeService == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float margin = 12 * density;
		paint.setColor(Color.WHITE);
		canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(28 * density);
		canvas.drawText("第 " + (pageIndex + 1) + " 页", getWidth() / 2f, getHeight() / 2f, paint);
		paint.setTextSize(16 * density);
		canvas.drawText((pageIndex + 1) + " / " + decodeService.getPageCount(), getWidth() / 2f,
				getHeight() / 2f + 32 * density, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A swipe steps one whole page, while VuDroid scrolls its stacked pages continuously and
		// supports flings.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
				if (dy < 0 && decodeService != null && pageIndex < decodeService.getPageCount() - 1) {
					goToPage(pageIndex + 1);
				} else if (dy > 0 && pageIndex > 0) {
					goToPage(pageIndex - 1);
				}
			} else if (Math.abs(dx) <= touchSlop) {
				performClick();
			}
			break;
		}
		return true;
	}
}
