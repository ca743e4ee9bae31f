/*
 * Pairs a tag with an icon resource id, both set by the constructor.
 */
package com.eh.viewModel;

public class LeftDrawerItem {
	public String tag;													//Item的tag
	public int iconRes;													//Item的图标
	
	public LeftDrawerItem (String tag, int iconRes) {
		this.tag = tag;
		this.iconRes = iconRes;
	}
}
