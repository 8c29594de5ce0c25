/*
 * Backs an ExpandableListView with a list of sections, each an AdapterEntry pairing a header
 * creator with its child creators. Callers change that list through getGroups() and then call
 * notifyDataSetChanged. Every count, item and view is read by position straight from it, and the
 * creators build the views themselves from the recycled view they are handed.
 */
package com.norverex.android.gui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.norverex.android.gui.list.ListItem.BaseGroupItemCreator;
import com.norverex.android.gui.list.ListItem.BaseItemCreator;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Section list: each entry is a group item creator with its child item creators. The views come
 * from the creators themselves.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * One section: its header creator and the mutable list of its children.
	 */
	public static class AdapterEntry {
		private final BaseGroupItemCreator mGroup;
		private final AbstractList<BaseItemCreator> mChildren;

		public AdapterEntry(final BaseGroupItemCreator aGroup, final AbstractList<BaseItemCreator> aChildren) {
			mGroup = aGroup;
			mChildren = aChildren;
		}

		public BaseGroupItemCreator getGroup() {
			return mGroup;
		}

		public AbstractList<BaseItemCreator> getChildren() {
			return mChildren;
		}
	}

	/**
	 * Order here is the on-screen section order; getGroupView and getChildView index into it
	 * directly.
	 */
	private final ArrayList<AdapterEntry> mGroups = new ArrayList<AdapterEntry>();

	/**
	 * The live list of sections; changes show after notifyDataSetChanged.
	 */
	public AbstractList<AdapterEntry> getGroups() {
		return mGroups;
	}

	/**
	 * Clearing shows on screen only after notifyDataSetChanged, like any other change to the list.
	 */
	public void clear() {
		mGroups.clear();
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(final int aGroupPosition) {
		return mGroups.get(aGroupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(final int aGroupPosition) {
		return mGroups.get(aGroupPosition).getGroup();
	}

	@Override
	public Object getChild(final int aGroupPosition, final int aChildPosition) {
		return mGroups.get(aGroupPosition).getChildren().get(aChildPosition);
	}

	/**
	 * Ids are plain positions, so they shift when sections or children are added or removed;
	 * hasStableIds returns false to match.
	 */
	@Override
	public long getGroupId(final int aGroupPosition) {
		return aGroupPosition;
	}

	@Override
	public long getChildId(final int aGroupPosition, final int aChildPosition) {
		return aChildPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * The header creator also gets the expanded state, so it can draw the header differently while
	 * the section is open.
	 */
	@Override
	public View getGroupView(final int aGroupPosition, final boolean aIsExpanded, final View aConvertView, final ViewGroup aParent) {
		return mGroups.get(aGroupPosition).getGroup().createView(aParent, aConvertView, aIsExpanded);
	}

	@Override
	public View getChildView(final int aGroupPosition, final int aChildPosition, final boolean aIsLastChild, final View aConvertView,
			final ViewGroup aParent) {
		return mGroups.get(aGroupPosition).getChildren().get(aChildPosition).createView(aParent, aConvertView);
	}

	@Override
	public boolean isChildSelectable(final int aGroupPosition, final int aChildPosition) {
		return true;
	}
}
