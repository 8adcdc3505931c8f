/*
 * Releases references held by a finishing Activity so it can be garbage collected. recycle clears
 * the window background and walks the content view tree, dropping backgrounds and ImageView
 * drawables. It then removes the root's children and nulls the activity's own declared fields
 * through reflection, dismissing any showing Dialog or PopupWindow first. Last, it nulls the
 * InputMethodManager fields that hold a View of this activity. The view walk has to run before
 * removeAllViews, because it reaches views only through the tree.
 */
package com.live.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;

public class ActivityRecycler {
	
	public static void recycle(Activity activity) {
		if (activity == null) return;
		activity.getWindow().setBackgroundDrawable(null);
		ViewGroup rootLayout = (ViewGroup) activity.findViewById(android.R.id.content);
		recycleView(rootLayout);
		if (rootLayout != null) {
			rootLayout.removeAllViews();
		}
		clearActivityFields(activity);
		fixInputMethodManagerLeak(activity);
	}

	/**
	 *  fix InputMethodManager 内存泄露 bug
	 */
	private static void fixInputMethodManagerLeak(Context destContext) {
		if ( null == destContext) {
			return ;
		}
		InputMethodManager imm = (InputMethodManager)destContext.getSystemService( Context.INPUT_METHOD_SERVICE );
		if (null == imm) {
			return ;
		}

		Field[] declaredFields = imm.getClass().getDeclaredFields();
		if (null == declaredFields) {
			return ;
		}

		for (Field field : declaredFields) {
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			try {
				Object obj = field.get( imm );
				// The check compares contexts by identity, so only views whose context is exactly
				// this activity are unlinked, and views of other activities stay.
				if (null != obj && obj instanceof View) {
					View view = (View)obj;
					Context contextInField = view.getContext();
					if ( contextInField == destContext) {
						field.set(imm, null);
						LogUtil.logInfo("Recycler", "fixInputMethodManagerLeak , context is suitable, field = " + field.getName() +  " leak dest_context=" + destContext);
					}
				}
			} catch (IllegalAccessException e) {
				LogUtil.logError("Recycler", e.getMessage());
			}
		}
	}

	/**
	 * Close or unbind all of the views in contentView
	 */
	private static void recycleView(View contentView) {
		if (contentView != null && contentView.getBackground() != null){
			// setBackground exists from API 16; older versions use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				contentView.setBackground(null);
			} else {
				contentView.setBackgroundDrawable(null);
			}
		}

		// always unbind ImageView
		if (contentView instanceof ImageView) {
			((ImageView)contentView).setImageDrawable(null);
		}
		if (contentView instanceof ViewGroup) {
			ViewGroup contentViewGroup = (ViewGroup) contentView;
			int childCount = contentViewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = contentViewGroup.getChildAt(i);
				recycleView(child);
			}
		}
	}

	/**
	 * dismiss showing dialogs and popups, then set all fields in activity
	 * to null except primitive wrappers
	 */
	private static void clearActivityFields(Activity activity) {
		if (activity == null) return;

		// getDeclaredFields covers only the concrete activity class, so fields declared in its
		// superclasses are left as they are.
		Field[] fields = activity.getClass().getDeclaredFields();
		if (fields == null) return;

		for(Field field : fields){
			if(!field.isAccessible()){
				field.setAccessible(true);
			}
			try {
				Object obj = field.get(activity);
				// Field.get boxes primitive fields, so they land here and are skipped, which also
				// avoids setting null on a primitive. Fields holding wrapper objects are kept as
				// well. Null values fail every instanceof and are set to null again.
				if ( obj instanceof Byte
						|| obj instanceof Short
						|| obj instanceof Integer
						|| obj instanceof Long
						|| obj instanceof  Float
						|| obj instanceof Double
						|| obj instanceof Character
						|| obj instanceof Boolean) {
					continue;
				}

				// A showing dialog or popup is dismissed before its reference is dropped, so its
				// window is closed rather than left on screen.
				if (obj instanceof Dialog) {
					if (((Dialog) obj).isShowing()) {
						((Dialog) obj).dismiss();
					}
				} else if ( obj instanceof PopupWindow ) {
					if (((PopupWindow) obj).isShowing()) {
						((PopupWindow)obj).dismiss();
					}
				}

				field.set (activity, null);
			} catch (IllegalAccessException e) {
				LogUtil.logError("Recycler", e.getMessage());
			}
		}
	}
}
