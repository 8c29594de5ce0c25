/*
 * Lets the user pick a group category from a fixed list and then browse the groups found in it,
 * both in the same list view. mCurrentCategory is the mode switch: -1 means the category list is
 * showing, and any other value means that category's search results are showing through the base
 * class's contact adapter with a footer. Choosing a category stores its id and searches 20 items
 * starting at 0, and Back in results mode returns to the list. The chosen category survives
 * recreation through the saved-instance bundle, and onResume runs its search again.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.util.Generic;
import com.norverex.core.controller.DiscoveryController;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Vector;

public class GroupDiscoveryCategoriesActivity extends DiscoveryBaseActivity {

    private int mCurrentCategory = -1;
    private Vector<Category> mCategories = null;
    private CategoryListAdapter mCategoryAdapter = null;

    @Override
    Intent getMapViewIntent() {
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before the base call; onResume, which follows, decides from this value which mode
        // to show.
        mCurrentCategory = savedInstanceState.getInt("saved-category");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("saved-category", mCurrentCategory);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    @Override
    protected int getDefaultContentViewId() {
        return R.layout.discovery_categories_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The category codes below are fixed; each is turned into a display name by
        // Generic.getCategoryName when its Category is built.
        mCategories = new Vector<Category>(12);

        mCategories.add(new Category(0x8));
        mCategories.add(new Category(0xa));
        mCategories.add(new Category(0x1a));
        mCategories.add(new Category(0xc));
        mCategories.add(new Category(0xd));
        mCategories.add(new Category(0xe));
        mCategories.add(new Category(0xf));
        mCategories.add(new Category(0x10));
        mCategories.add(new Category(0x19));
        mCategories.add(new Category(0x11));
        mCategories.add(new Category(0x13));
        mCategories.add(new Category(0x12));
    }

    @Override
    protected void onResume() {
        super.onResume();

        removeFooter();

        // A new adapter is built on every resume from the categories and sorted by display name,
        // so the insertion order above does not reach the screen.
        mCategoryAdapter = new CategoryListAdapter(this, mCategories);

        mCategoryAdapter.sort(new Comparator<Category>() {
            @Override
            public int compare(Category object1, Category object2) {
                return object1.mName.compareTo(object2.getName());
            }
        });


        // A restored category goes straight back to results by repeating the first page search.
        if (mCurrentCategory != -1) {
            search(0, 20, true);
            changeToCategoryGroupsMode();
        } else {
            changeToCategoryListMode();
        }
    }

    @Override
    protected void internalSearchMethod(int queryBeginItem, int queryNumberOfItems) {
        DiscoveryController.getInstance().searchCategory(mCurrentCategory,
                queryBeginItem, queryNumberOfItems, true, this);
    }

    public void changeToCategoryListMode() {

        // Resetting to -1 makes a later resume or saved state show the list rather than rerun a
        // search.
        mCurrentCategory = -1;

        removeFooter();

        setListAdapter(mCategoryAdapter);
        CategoryListViewListener listListener = new CategoryListViewListener();
        final ListView lv = getListView();
        lv.setOnItemClickListener(listListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rVal = false;

        // The current adapter tells the mode: any adapter other than the category adapter means
        // results are showing, so Back returns to the list instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && getListAdapter() != mCategoryAdapter)
        {
            changeToCategoryListMode();
            rVal = true;
        } else {
            rVal = super.onKeyDown(keyCode, event);
        }
        return rVal;
    }

    public void changeToCategoryGroupsMode() {

        addFooter();

        // mContactListAdapter is the base class's results adapter; the footer is added before
        // switching to it.
        setListAdapter(mContactListAdapter);
        setGroupListViewListener();
    }

    private class Category {
        private String mName = null;
        private int mCategoryNumber = -1;

        public Category(int categoryNumber) {
            mName = Generic.getCategoryName(categoryNumber,
                GroupDiscoveryCategoriesActivity.this.getResources());
            mCategoryNumber = categoryNumber;
        }

        public String getName() {
            return mName;
        }

        public int getCategoryId() {
            return mCategoryNumber;
        }

        @Override
        public String toString() {
            return mName;
        }
    }


    private class CategoryListAdapter extends ArrayAdapter<Category> {

        CategoryListAdapter(Context context, Vector<Category> data) {
            // The adapter holds its own LinkedList copy, so sorting it leaves mCategories in its
            // original order.
            super(context, R.layout.list_item_single_choice, new LinkedList<Category>(data));

        }

        @Override
       public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater() .inflate(R.layout.list_item_simple_textview, null);
                holder.mName = (TextView) convertView.findViewById(R.id.textView1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            String categoryName = mCategoryAdapter.getItem(position).getName();
            holder.mName.setText(categoryName);

            return convertView;
        }

        private class ViewHolder {
            public TextView mName;
        }
    }

    private class CategoryListViewListener implements android.widget.AdapterView.OnItemClickListener {
        private final String TAG = CategoryListViewListener.class.getSimpleName();

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final Category category = mCategoryAdapter.getItem(position);
            Log.d(TAG, "Category " + category.getCategoryId() + " selected.");

            // The stored id drives internalSearchMethod, so it must be set before search is
            // called.
            mCurrentCategory = category.getCategoryId();
            search(0, 20, true);

            changeToCategoryGroupsMode();
        }
    }
}
