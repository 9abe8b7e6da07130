/*
 * Feeds an action-sheet list. The constructor turns the caller's items, plus optional title, exit
 * and cancel strings, into one ordered list of typed rows. getView then inflates a different
 * layout for each row type. Rows are built once and the list is never changed afterwards. A title
 * row, when present, always sits at position 0 and is reported as disabled so it cannot be tapped.
 */
package com.norromex.reader.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.model.SettingsManager;

import java.util.ArrayList;
import java.util.List;

class AlertAdapter extends BaseAdapter {
	/**
	 * Row types stored in ItemType.type and ViewHolder.type; getView picks a layout from them and
	 * only reuses a recycled view of the same type.
	 */
	static public final int TYPE_BUTTON = 0;
	static public final int TYPE_TITLE = 1;
	static public final int TYPE_EXIT = 2;
	static public final int TYPE_CANCEL = 3;
	static public final int TYPE_ICON_BUTTON = 4;
	
	private List<ItemType> items;
	private Context context;
	private boolean isTitle = false;
	
	/**
	 * Row order is [title] items... [exit] [cancel]. For example, TEXT style with title "T", two
	 * items and cancel "C" gives four rows, with the title at 0 and cancel at 3. Under any style
	 * other than ACTIONSHEET_STYLE_TEXT, title, exit and cancel are ignored.
	 */
	public AlertAdapter(Context context, String title, MMAlert.ActionSheetStyle style, MMAlert.ItemType[] items, String exit, String cancel) {
		if (items == null || items.length == 0) {
			this.items = new ArrayList<ItemType>();
		} else {
			this.items = new ArrayList<ItemType>();
			// Each caller entry is copied into this adapter's own ItemType; icon ids are kept only
			// for the icon style and forced to 0 otherwise.
			for (int i=0;i<items.length;i++) {
				ItemType itemType = new ItemType();
				itemType.item = items[i].item;
				if (style == MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON) {
					itemType.iconId = items[i].iconId;
					itemType.type = TYPE_ICON_BUTTON;
				} else {
					itemType.iconId = 0;
					itemType.type = TYPE_BUTTON;
				}
				this.items.add(itemType);
			}	
		}
		this.context = context;
		
		if (style == MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT) {
			// Null and empty strings both mean no row; the same check guards exit and cancel.
			if (title != null && !title.equals("")) {
				isTitle = true;
				ItemType itemType = new ItemType();
				itemType.item = title; 
				itemType.iconId = 0;
				itemType.type = TYPE_TITLE;
				// Inserted at index 0 after the items were added, and isTitle records it so
				// isEnabled can disable that position.
				this.items.add(0, itemType);
			}
			
			if (exit != null && !exit.equals("")) {
				ItemType itemType = new ItemType();
				itemType.item = exit;
				itemType.iconId = 0;
				itemType.type = TYPE_EXIT;
				this.items.add(itemType);
			}
			
			if (cancel != null && !cancel.equals("")) {
				ItemType itemType = new ItemType();
				itemType.item = cancel; 
				itemType.iconId = 0;
				itemType.type = TYPE_CANCEL;
				this.items.add(itemType);
			}
		} 
	}
	
	@Override
	public int getCount() {
		return items.size(); 
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * One row: type is a TYPE_ constant, iconId a drawable resource id (0 unless
	 * TYPE_ICON_BUTTON), and item the displayed text.
	 */
	class ItemType {
		int type;
		int iconId;
		String item;
	}
	
	/**
	 * Kept in the row view's tag so a recycled view can be recognised by type and its text and
	 * icon views reused without another lookup.
	 */
	static class ViewHolder {
		public int type;
		public TextView text;
		public ImageView image;
	}
	
	@Override  
    public boolean isEnabled(int position) {  
        // Only position 0 can ever hold the title row, so checking isTitle there is enough.
        if (position == 0 && isTitle) {
        	return false;
        }
        return super.isEnabled(position);  
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemType item = (ItemType) getItem(position); 
		int type = item.type;
		
		ViewHolder holder;
		// A recycled view is reused only when its tag's type matches, since each type has its own
		// layout; a mismatch falls through to inflating a new view.
		if (convertView != null && ((ViewHolder)convertView.getTag()).type == type) {
			holder = (ViewHolder)convertView.getTag();
		} else {
			holder = new ViewHolder();
			if (type == TYPE_CANCEL) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_cancel, null);
			} else if (type == TYPE_BUTTON) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout, null);
			} else if (type == TYPE_ICON_BUTTON) {
				// Night mode is read when the view is inflated, so a reused icon row keeps the
				// layout chosen at that time.
				if (SettingsManager.sharedManager().inNightMode()) {
					convertView = View.inflate(context, R.layout.alert_dialog_icon_menu_item_layout_night, null);
				} else {
					convertView = View.inflate(context, R.layout.alert_dialog_icon_menu_item_layout, null);
				}
			} else if (type == TYPE_TITLE) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_title, null);
			} else if (type == TYPE_EXIT) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_special, null);
			}
			
			holder.text = (TextView)convertView.findViewById(R.id.popup_text);
			// image is looked up only for icon rows, and the binding below touches it only for
			// that same type.
			if (type == TYPE_ICON_BUTTON) {
				holder.image = (ImageView)convertView.findViewById(R.id.popup_icon);
			}
			holder.type = type;
			convertView.setTag(holder);
		}
		
		if (type == TYPE_ICON_BUTTON) {
			// The icon is applied as the image view's background, not its source.
			holder.image.setBackgroundResource(item.iconId);
		}
		holder.text.setText(item.item);
			
		return convertView;
	}
}
