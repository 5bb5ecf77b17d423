/*
 * Shows a podcast list in one of two modes chosen by the launching intent: a search mode when a
 * "SearchQuery" extra is present, and otherwise a category mode that needs a valid "CategoryId"
 * extra. getSearchQuery and getCategory read their extras once and cache the result in public
 * fields. onCreate uses the mode to set the title and to set up a PodcastListFragment with a
 * filter or with a category id.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.PodcastProviderUtil;
import com.valreVel.providers.PodcastProviderUtil.Category;

import unnamed.PodcastBaseActivity;

public class PodcastDirectoryActivity extends PodcastBaseActivity implements
		SearchView.OnQueryTextListener {

	public Category category = null;

	public String searchQuery = null;

	public final Category getCategory() {
		if (category == null) {
			final int id = getIntent().getIntExtra(
					"CategoryId", -1);
			// A missing extra or one with no matching category is treated as a fatal launch error.
			if (id == -1)
				throw new IllegalStateException("invalid category");

			for (Category category : PodcastProviderUtil.getCategories()) {
				if (category.id == id) {
					this.category = category;
					break;
				}
			}

			// The loop variable is out of scope here, so this tests the field, which stays null
			// when no category id matched.
			if (category == null)
				throw new IllegalStateException("null category");
		}

		return category;
	}

	public final String getSearchQuery() {
		if (searchQuery == null) {
			searchQuery = getIntent().getStringExtra(
					"SearchQuery");
		}

		return searchQuery;
	}

	@Override
	public int getTitleResId() {
		final String searchQuery = getSearchQuery();
		// In search mode no resource title is used; onCreate sets the query itself as the title.
		return searchQuery != null ? 0 : getCategory().labelResId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String searchQuery = getSearchQuery();

		if (searchQuery != null) {
			Apollo.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Medium);
			setTitle(searchQuery);
		}

		// Adds the fragment only on first creation; on recreation the fragment manager restores
		// the one added earlier.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			final PodcastListFragment listFragment = new PodcastListFragment();
			if (searchQuery != null) {
				listFragment.setFilter(this.searchQuery);
			} else {
				listFragment.setCategoryId(getCategory().id);
			}
			ft.add(R.id.main_container, listFragment, "DirectoryFragment");
			ft.commit();
		}
	}

	@Override
	public boolean canCollapseSearch() {
		// In search mode, closing the search closes the whole screen instead.
		if (getSearchQuery() != null) {
			finish();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onQueryTextChange(String searchQuery) {
		final boolean handled = super.onQueryTextChange(searchQuery);

		// A null query is stored as "", which getSearchQuery then returns as non-null, so the
		// activity counts as being in search mode from here on.
		this.searchQuery = searchQuery != null ? searchQuery : "";
		setTitle(searchQuery);

		return handled;
	}

}
