/*
 * Community search screen. It inflates a search menu item, looks up the search view's button, text
 * field and plate by id, and passes them with expand and query listeners to the base
 * setupSearchView. The query listener targets the fragment on the pager's current page, which must
 * implement CommunityModels.SearchListener. The view is expanded as soon as the menu is built.
 */
package com.zalrotix;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.obvotra.components.community.CommunityModels;
import com.obvotra.components.community.CommunitySearchActivity;
import com.obvotra.components.utils.Utils;
import com.valrotro.R;

public class SearchCommunity extends CommunitySearchActivity {

	/**
	 * Dismissal triggers no action here.
	 */
	@Override
	public void onDismiss() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
	    Utils.logDebug("SearchCommunity", "onCreateOptionsMenu");
	    
	    getMenuInflater().inflate(R.menu.only_search_expanded, menu);

	    MenuItem menuSearch = menu.findItem(R.id.only_search_id);

	    // The action view must be the support SearchView for this cast and the lookups below to
	    // work.
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);

        // Null results are only logged; each view is passed on as found.
        ImageView searchButtonView = (ImageView) searchView.findViewById(R.id.search_button);
        Utils.logDebug("SearchCommunity", "searchButtonView: " + searchButtonView);

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text); 
        Utils.logDebug("SearchCommunity", "searchAutoComplete: " + searchAutoComplete);

        View searchPlate = searchView.findViewById(R.id.search_plate);
        Utils.logDebug("SearchCommunity", "searchPlate: " + searchPlate);
       
        // The target fragment is fixed when the menu is created, so queries go to the page that
        // was current then.
        final SearchQueryListener queryListener = new SearchQueryListener(
                (CommunityModels.SearchListener) getFragment(pager.getCurrentItem()),
                searchAutoComplete);
        
	    setupSearchView(menuSearch, searchView,
	    		searchButtonView, searchAutoComplete, searchPlate,
	            new SearchExpandListener(), queryListener);
	    
	    SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
	    Utils.logDebug("SearchCommunity", "searchView: " + searchView);
	    // Searchable info comes from this activity's component, and onActionViewExpanded opens the
	    // field at once, without a tap.
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    searchView.onActionViewExpanded();

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handelled;
	    int id = item.getItemId();
	    // The home/up button acts like back; every other item goes to the base class.
	    if (id == android.R.id.home) {
	    	onBackPressed();
	    	handelled = true;
	    }
	    else {
	        handelled = super.onOptionsItemSelected(item);
	    }
	    return handelled;
	}
}
