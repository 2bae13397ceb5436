package com.pridarel.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A full-screen activity's window does not shrink when the soft keyboard shows. This keeps the
 * content above the keyboard: whenever the visible frame's height changes, the content's child is
 * resized to it.
 */
public class AndroidBug5497Workaround {

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private final View mChildOfContent;
	private int mUsableHeightPrevious = 0;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resizeChildToVisibleFrame();
			}
		});
	}

	private void resizeChildToVisibleFrame() {
		Rect visible = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(visible);
		int usableHeightNow = visible.bottom - visible.top;
		if (usableHeightNow != mUsableHeightPrevious) {
			ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
			params.height = usableHeightNow;
			mChildOfContent.requestLayout();
			mUsableHeightPrevious = usableHeightNow;
		}
	}
}
