/*
 * Shows the DynamicMenu returned by a subclass's getNavigation as a two-level expandable list,
 * with categories as groups and items as their children. Every count and lookup calls
 * getNavigation again instead of caching it. Row views are inflated once and then reused, with a
 * holder kept in each view's tag to avoid repeated findViewById calls.
 */
package com.prirevio.flitsers.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirevio.flitsers.R;

import java.util.Locale;

public abstract class DynamicMenuAdapter extends BaseExpandableListAdapter {
	private Context context;
	
	public DynamicMenuAdapter(Context context){
		this.context = context;
	}
	
	
	
	@Override
	public int getGroupCount() {
		return getNavigation().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An out-of-range group or child position throws IllegalArgumentException from
		// DynamicMenu.
		return getNavigation().getCategory(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getNavigation().getCategory(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getNavigation().getCategory(groupPosition).getItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is only its position within its group, so children in different groups
		// share ids. This fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		
		// The list passes a null convertView only when no recycled row is available. Recycled rows
		// already carry their holder in the tag.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.navigation_hli_category, parent, false);
			viewHolder = new GroupViewHolder();
			viewHolder.textCategoryTitle = (TextView) convertView.findViewById(R.id.textCategoryTitle);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		DynamicMenu.Category category = (DynamicMenu.Category) getGroup(groupPosition);
		// Locale.US keeps uppercasing the same on every device, so a locale such as Turkish cannot
		// change how "i" is converted.
		viewHolder.textCategoryTitle.setText(context.getString(category.getTitleResId()).toUpperCase(Locale.US));
		
		return convertView;
	}
	
	private static class GroupViewHolder {
		public TextView textCategoryTitle;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.navigation_li_item, parent, false);
			viewHolder = new ChildViewHolder();
			viewHolder.imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			viewHolder.textItemTitle = (TextView) convertView.findViewById(R.id.textItemTitle);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		
		DynamicMenu.Item item = (DynamicMenu.Item) getChild(groupPosition, childPosition);
		// An attribute id of 0 means no icon. Clearing the drawable stops a recycled row from
		// showing the previous item's icon.
		if(item.getAttrId() != 0){
			viewHolder.imgItemIcon.setImageResource(getThemedResourceId(item.getAttrId()));
		}else{
			viewHolder.imgItemIcon.setImageDrawable(null);
		}
		viewHolder.textItemTitle.setText(item.getTitleResId());
		
		return convertView;
	}

	private static class ChildViewHolder {
		public ImageView imgItemIcon;
		public TextView textItemTitle;
	}
	
	private int getThemedResourceId(int attr){
		// Resolves the theme attribute to a concrete drawable resource, giving 0 if the current
		// theme does not define it. The TypedArray is recycled only after the value has been read.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
		int resid = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		return resid;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The resource holding all categories/items. The resource might be
	 * static, in which case the method will evaluate to the same resource
	 * on subsequent calls.
	 * 
	 * @return DynamicMenu resource
	 */
	public abstract DynamicMenu getNavigation();
}
