/*
 * Builds and shows a full-width dialog pinned to the bottom of the screen, with list rows built by
 * AlertAdapter. A tap on any row passes that row's list position to the OnAlertSelectId, then
 * dismisses the dialog. A touch outside the dialog cancels it without a callback.
 */
package com.norromex.reader.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norromex.reader.R;

/**
 * A bottom action sheet: one row per item, built by AlertAdapter. A tap on a row reports its
 * index and closes the sheet.
 */
public class MMAlert {

	public enum ActionSheetStyle {
		ACTIONSHEET_STYLE_TEXT,
		ACTIONSHEET_STYLE_ICON
	}

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	public static class ItemType {
		public String item;
		public int iconId;
	}

	/**
	 * Returns an empty ItemType; the caller fills in item and iconId.
	 */
	public static ItemType newItemType() {
		return new ItemType();
	}

	public static Dialog showAlert(Context context, String title, ActionSheetStyle style, ItemType[] items, String exit, final OnAlertSelectId alertDo) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = View.inflate(context, R.layout.alert_dialog_menu_layout, null);
		ListView list = (ListView) layout.findViewById(R.id.content_list);
		list.setAdapter(new AlertAdapter(context, title, style, items, exit, null));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The callback is optional; the dialog closes either way.
				if (alertDo != null) {
					alertDo.onClick(position);
				}
				dlg.dismiss();
			}
		});
		dlg.setContentView(layout);
		dlg.setCanceledOnTouchOutside(true);

		Window window = dlg.getWindow();
		// Colour 0 is fully transparent, so only the inflated layout shows.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		dlg.show();
		// Returned after show(), so the caller can also dismiss it in code.
		return dlg;
	}
}
