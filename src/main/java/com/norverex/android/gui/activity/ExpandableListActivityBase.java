package com.norverex.android.gui.activity;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.norverex.android.gui.BaseUiHandler;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ExpandableListAdapter.AdapterEntry;
import com.norverex.android.gui.list.ListItem.BaseItemCreator;
import com.norverex.android.gui.list.ListItem.ItemData;
import com.norverex.android.gui.list.ListItem.TextViewGroupItemCreator;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Base class for expandable list activities.
 * 
 *  - setup base session connection handling 
 *  - section helpers over the ExpandableListAdapter
 *
 */
public abstract class ExpandableListActivityBase extends ExpandableListActivity implements NorverexActivityInterface {
	
	/** Base implementation for UI handling. */
	protected BaseUiHandler mUiHandler;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			// The handler does its own session-connected handling first, then forwards the event
			// to this activity's hook.
			mUiHandler = new BaseUiHandler(this) {
				protected void onSessionConnected() {
					super.onSessionConnected();
					
					ExpandableListActivityBase.this.onSessionConnected();
				};
			};
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	protected void onSessionConnected(){
		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		mUiHandler.onParentStart();
	}
	
	@Override
	protected void onStop() {
		// The handler is notified before super on stop and pause, and after super on start and
		// resume.
		mUiHandler.onParentStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUiHandler.onParentResume();
	}
	
	@Override
	protected void onPause() {
		mUiHandler.onParentPause();
		super.onPause();
	}

	/**
	 * The adapter's live section list, or null while no adapter is set.
	 */
	protected AbstractList<AdapterEntry> getAdapterGroups() {
		final ExpandableListAdapter adapter = (ExpandableListAdapter) getExpandableListAdapter();
		return adapter != null ? adapter.getGroups() : null;
	}

	/**
	 * A section whose header shows the caption string and whose header item data carries the
	 * section id. Null children give an empty, mutable child list.
	 */
	protected AdapterEntry createSection(final int aSectionId, final int aLayoutResId, final int aCaptionResId,
			final AbstractList<BaseItemCreator> aChildren) {
		final TextViewGroupItemCreator group = new TextViewGroupItemCreator(aLayoutResId);
		group.setCaption(getString(aCaptionResId));
		final ItemData sectionData = new ItemData();
		sectionData.setId(aSectionId);
		group.setItemData(sectionData);
		return new AdapterEntry(group, aChildren != null ? aChildren : new ArrayList<BaseItemCreator>());
	}

	/**
	 * Finds the first child whose item data equals aItemData. The result pairs that child's
	 * section header with a list holding only the child; null when nothing matches.
	 */
	protected AdapterEntry findChildCreator(final ItemData aItemData) {
		final AbstractList<AdapterEntry> sections = getAdapterGroups();
		if (sections != null) {
			for (AdapterEntry entry : sections) {
				final ListIterator<BaseItemCreator> iter = findCreatorIterator(entry.getChildren(), aItemData);
				if (iter.hasNext()) {
					final ArrayList<BaseItemCreator> found = new ArrayList<BaseItemCreator>(1);
					found.add(iter.next());
					return new AdapterEntry(entry.getGroup(), found);
				}
			}
		}
		return null;
	}

	/**
	 * The iterator stands just before the first creator whose item data equals aItemData, so
	 * hasNext() tells whether one was found and next() returns it.
	 */
	protected ListIterator<BaseItemCreator> findCreatorIterator(final AbstractList<BaseItemCreator> aCreators, final ItemData aItemData) {
		final ListIterator<BaseItemCreator> iter = aCreators.listIterator();
		while (iter.hasNext()) {
			if (aItemData.equals(iter.next().getItemData())) {
				iter.previous();
				break;
			}
		}
		return iter;
	}

	/**
	 * The children of the section with this id, or null when there is no such section.
	 */
	protected AbstractList<BaseItemCreator> findGroup(final int aSectionId) {
		final AbstractList<AdapterEntry> sections = getAdapterGroups();
		if (sections != null) {
			for (AdapterEntry entry : sections) {
				if (entry.getGroup().getItemData().getId() == aSectionId) {
					return entry.getChildren();
				}
			}
		}
		return null;
	}

	/**
	 * Drops the sections that have no children left.
	 */
	protected void removeEmptySections() {
		final AbstractList<AdapterEntry> sections = getAdapterGroups();
		if (sections != null) {
			final ListIterator<AdapterEntry> iter = sections.listIterator();
			while (iter.hasNext()) {
				if (iter.next().getChildren().isEmpty()) {
					iter.remove();
				}
			}
		}
	}

	protected void notifyDataSetChanged() {
		final ExpandableListAdapter adapter = (ExpandableListAdapter) getExpandableListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores whether each section is expanded, under aPrefix + section id in the activity's
	 * preferences.
	 */
	protected void saveListViewState(final Activity aActivity, final String aPrefix) {
		final AbstractList<AdapterEntry> sections = getAdapterGroups();
		if (sections != null) {
			final ExpandableListView listView = getExpandableListView();
			final SharedPreferences.Editor editor = aActivity.getPreferences(MODE_PRIVATE).edit();
			for (int i = 0; i < sections.size(); i++) {
				editor.putBoolean(aPrefix + sections.get(i).getGroup().getItemData().getId(), listView.isGroupExpanded(i));
			}
			editor.commit();
		}
	}

	/**
	 * Expands or collapses each section as saveListViewState stored it. Sections never stored
	 * are expanded.
	 */
	protected void restoreListViewState(final Activity aActivity, final String aPrefix) {
		final AbstractList<AdapterEntry> sections = getAdapterGroups();
		if (sections != null) {
			final ExpandableListView listView = getExpandableListView();
			final SharedPreferences prefs = aActivity.getPreferences(MODE_PRIVATE);
			for (int i = 0; i < sections.size(); i++) {
				if (prefs.getBoolean(aPrefix + sections.get(i).getGroup().getItemData().getId(), true)) {
					listView.expandGroup(i);
				} else {
					listView.collapseGroup(i);
				}
			}
		}
	}
	
}
