package com.prirevio.flitsers.navigation;

import java.util.ArrayList;

/**
 * Data wrapper class for a listing of DynamicMenu.Category's
 */
public final class DynamicMenu {
	private ArrayList<Category> mCategories;
	
	/**
	 * Copies the given categories into the menu's own list. Passing none gives an empty menu.
	 */
	public DynamicMenu(Category... categories){
		mCategories = new ArrayList<Category>(categories.length);
		for(int i=0; i < categories.length; i++) mCategories.add(categories[i]);
	}
	
	public Category getCategory(int index){
		// An out-of-range index throws IllegalArgumentException, not IndexOutOfBoundsException.
		if(index >= mCategories.size() || index < 0)
			throw new IllegalArgumentException("DynamicMenu does not contain category at position: "+index);
		return mCategories.get(index);
	}
	
	public int size(){
		return mCategories.size();
	}
	
	
	/**
	 * Collects a collection of items that can be displayed as a general
	 * category of the menu.
	 */
	public static final class Category {
		private int titleResId;
		private ArrayList<Item> items;
	
		/**
		 * titleResId is a string resource id. DynamicMenuAdapter resolves it through
		 * Context.getString.
		 */
		public Category(int titleResId, DynamicMenu.Item... items){
			this.titleResId = titleResId;
			this.items = new ArrayList<Item>(items.length);
			for(int i=0; i < items.length; i++) this.items.add(items[i]);
		}
		
		public int getTitleResId(){
			return this.titleResId;
		}
		
		public int size(){
			return items.size();
		}
	
		public Item getItem(int index){
			if(index < 0 || index >= items.size())
				throw new IllegalArgumentException("Category does not contain item at position: "+index);
			return items.get(index);
		}
	}
	
	
	/**
	 * Models a single item that can be displayed within a category
	 * that also holds infomation on the action related to the item.
	 */
	public static final class Item {
		private int attrId,
					titleResId;
		private String fragmentName;
	
		/**
		 * attrIconId is a theme attribute id, not a drawable id. A value of 0 means the item has
		 * no icon.
		 */
		public Item(int attrIconId, int titleResId, String associatedFragmentName){
			this.attrId = attrIconId;
			this.titleResId = titleResId;
			this.fragmentName = associatedFragmentName;
		}
	
		public int getAttrId(){
			return this.attrId;
		}
	
		public int getTitleResId(){
			return this.titleResId;
		}
	
		public String getFragmentName(){
			return this.fragmentName;
		}
	}
}
