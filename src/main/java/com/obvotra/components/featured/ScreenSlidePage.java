/*
 * Shows creations in a paging screen that opens at the position passed in the "id" extra. Arrow
 * images step one page back or forward. A tap on the pager fades both arrows in or out. The
 * pager's adapter wraps the CreationsAdapter from getInstance, is built in onCreate and is
 * released in onDestroy. The action bar's up button acts as back.
 */
package com.obvotra.components.featured;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.utils.Utils;

/**
 * The page of creations for the users.
 * Left/right arrows and screen sliding.
 */
public class ScreenSlidePage extends MLActivity {

	//left and right arrows
	ImageView leftArrow, rightArrow;

	//the pager
	ViewPager pager;

	//the pager adapter
	FeaturedAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		//set the layout
		setContentView(R.layout.viewpager);
		Utils.setupHeader(this, getString(R.string.users_creations),
				R.id.usercreationpreview_header);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The launcher must supply an int "id" extra; an intent with no extras makes getExtras()
		// return null and the read below throw.
		Intent intent = getIntent();

		//get the current position
		int pos = intent.getExtras().getInt("id");

		//set the adapter
		CreationsAdapter imageAdapter = CreationsAdapter.getInstance(this, null, false);
		pagerAdapter = FeaturedAdapter.create(getSupportFragmentManager(), imageAdapter);
		Utils.logDebug("ScreenSlidePage", "After new AdapterPage");

		//setup the pager
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		Utils.logDebug("ScreenSlidePage", "After set AdapterPage");
		// The adapter's count is refreshed before setCurrentItem, since ViewPager clamps the
		// requested position to that count.
		pagerAdapter.notifyDataSetChanged();
		Utils.logDebug("ScreenSlidePage", "After notifyDataSetChanged");

		//set the current page
		pager.setCurrentItem(pos);
		Utils.logDebug("ScreenSlidePage", "After setCurrentItem");

		leftArrow = (ImageView) findViewById( R.id.left_arrow );
		rightArrow = (ImageView) findViewById( R.id.right_arrow );

		//left arrow
		leftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int current_item=pager.getCurrentItem();
				// Position 0 is the first page, so a press there does nothing instead of asking
				// for -1.
				if(current_item!=0)
				{
					current_item--;
					pager.setCurrentItem(current_item);
				}
			}
		});

		//right arrow
		rightArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int current_item=pager.getCurrentItem();
				// No upper bound is checked here; ViewPager clamps the index, so with 5 pages a
				// press on page 4 asks for 5 and stays on 4.
				current_item++;
				pager.setCurrentItem(current_item);
			}
		});

		//clic on pager
		pager.setOnClickListener(new View.OnClickListener() {

			// Each arrow toggles on its own visibility, so the two stay in step only while they
			// start in the same state.
			@Override
			public void onClick(View v) {

				//set left arrow invisible
				if(leftArrow.getVisibility()==View.VISIBLE)
				{
					Animation fadeOut = AnimationUtils.makeOutAnimation(getBaseContext(), true);
					leftArrow.startAnimation(fadeOut);
					// INVISIBLE keeps the arrow's layout space, so the pager does not shift when
					// the arrows hide.
					leftArrow.setVisibility(View.INVISIBLE);
				}
				//set left arrow visible
				else
				{
					Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
					leftArrow.startAnimation(fadeIn);
					leftArrow.setVisibility(View.VISIBLE);
				}

				//set right arrow invisible
				if(rightArrow.getVisibility()==View.VISIBLE)
				{
					Animation fadeOut = AnimationUtils.makeOutAnimation(getBaseContext(), true);
					rightArrow.startAnimation(fadeOut);
					rightArrow.setVisibility(View.INVISIBLE);
				}
				//set right arrow visible
				else
				{
					Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
					rightArrow.startAnimation(fadeIn);
					rightArrow.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() { 

		super.onDestroy();

		//destroy the pager
		pagerAdapter.release();
		// The field is cleared after release so the released adapter is not held by this activity.
		pagerAdapter = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button returns true after going back; other items fall through to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
