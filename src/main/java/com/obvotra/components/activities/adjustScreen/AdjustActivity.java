/*
 * Shows one photo in a full-size, matrix-scaled image view inside a frame layout, and lets the
 * user drag it with one finger and pinch-zoom it with two. Touches on the frame go to onTouch,
 * which hit-tests the image stack through locate, turns drag deltas into matrix translations, and
 * records two-finger positions that ScaleListener reads to tell a pinch from a sideways swipe. The
 * drawables list, the selected index and the drag status are shared by these paths. A result with
 * request code 14 swaps the selected image for a newly chosen photo, and the panel and seekbar
 * helpers switch the control panel's visibility.
 */
package com.obvotra.components.activities.adjustScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.images.CustomDrawableView;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdjustActivity extends Activity implements View.OnTouchListener {


	FrameLayout frame_layout;

	private ButtonAdjust toggleButton;
	public ArrayList<CustomDrawableView> drawables;
	List<ButtonAdjust> buttons;
	public CustomDrawableView selected_image;

	int sdk = Build.VERSION.SDK_INT;
	String path = "";
	public String chosenPhoto;
	public int whereFrom;

	/**
	 * Index into drawables of the image that drags and zooms act on; it stays -1 only until
	 * onCreate selects the first image.
	 */
	int selected = -1;

	private static final int INVALID_POINTER_ID = -1;
	private int mActivePointerId = INVALID_POINTER_ID;
	private int mActivePointerId2 = INVALID_POINTER_ID;

	private static final int START_DRAGGING=0;
	private static final int STOP_DRAGGING=1;

	/**
	 * Becomes START_DRAGGING only when a down event hits an image, and move and up events
	 * translate the image only while it holds.
	 */
	private int status=STOP_DRAGGING;

	/**
	 * inix/iniy keep the down position for the whole gesture, while drag_x0/drag_y0 keep the
	 * previous move position, so moves apply small steps and the up event adds the full offset.
	 */
	int inix, iniy, drag_x0 = 0, drag_y0 = 0;

	private ScaleGestureDetector mScaleDetector;

	private float mScaleFactor = 1.f;
	private View panel = null;

	/**
	 * Current and previous positions of the first two pointers, refreshed on each multi-touch move
	 * and read by ScaleListener.
	 */
	int currx0, currx1, curry0, curry1, lastx0, lastx1, lasty0, lasty1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {


		// Activity onCreate Code                         

		super.onCreate(savedInstanceState);
		// adjust_layout is a field initialised to R.layout.adjust, and field initialisers run
		// before onCreate, so it is already set here.
		setContentView(adjust_layout);

		Display display = getWindowManager().getDefaultDisplay();

		dw = Utils.getWidthOverrided(display);
		dh = Utils.getHeightOverrided(display);

		mScaleDetector = new ScaleGestureDetector(getBaseContext(), new ScaleListener());

		frame_layout = (FrameLayout) findViewById(R.id.framelayout);

		frame_layout.setOnTouchListener(this);

		drawables = new ArrayList<CustomDrawableView>();

		buttons = new ArrayList<ButtonAdjust>();

		toggleButton = Buttons.toggle_panel(this);

		// hideSeekbars and goneSeekbars walk this list and cast only the entries whose hasSeekBar
		// returns true.
		buttons.add(toggleButton);
		buttons.add(Buttons.zoom(this));

		showCompressedPanel();

		hideSeekbars();

		File imgFile = new File("/mnt/sdcard/DCIM/Camera/", "1350008057575.jpg");

		chosenPhoto = imgFile.toString();

		selected_image = new CustomDrawableView(this);
		selected_image.loadPhoto(	chosenPhoto, 0, dw, dh, 0,0,false,700);

		selected_image.setScaleType(ImageView.ScaleType.MATRIX);
		AbsListView.LayoutParams imgParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		selected_image.setLayoutParams(imgParams);

		frame_layout.addView(selected_image);

		drawables.add(selected_image);
		// The list holds only this image, so selected becomes 0.
		selected = drawables.indexOf(selected_image);
		drawables.get(selected).select();
		drawables.get(selected).bringToFront();

		enableButtons(true);

	}

	int dw;
	int dh;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public boolean onTouch(View v, MotionEvent event) {

		// Pointer ids are refreshed on every event, and with a single finger mActivePointerId2
		// keeps its last value.
		mActivePointerId = event.getPointerId(0);

		if (event.getPointerCount() > 1) {
			mActivePointerId2 = event.getPointerId(1);
		}

		int i = 0;

		// locate returns a 1-based hit index, with 0 for a miss; with three images where only
		// index 1 is hit, i is 2 and selected becomes 1.
		i = locate(event);

		// The detector gets every event before the branches below, so it sees the down and move
		// events it needs to track spans.
		mScaleDetector.onTouchEvent(event);
		
		if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
			// Every image is deselected on a down event, so a tap on empty space leaves none
			// selected, though selected keeps its old index.
			for (int j = 0; j < drawables.size(); j++) {	
				drawables.get(j).deselect();
			}

			enableButtons(false);

			if (i > 0) {
				selected = i - 1;

				drawables.get(selected).select();

				enableButtons(true);

				status=START_DRAGGING;

				drag_x0=(int) event.getX();
				drag_y0=(int) event.getY();

				inix = drag_x0;
				iniy = drag_y0;

			}
			return true;


		}else if( event.getAction() == (MotionEvent.ACTION_UP) && status==START_DRAGGING){
			status=STOP_DRAGGING;

			final int pointerIndex = event.findPointerIndex(mActivePointerId);

			if(drawables.size()>0){

				// The move events already shifted the matrix, so here only the stored offset is
				// updated; down at (100,200) and up at (130,180) adds 30 to x0 and -20 to y0.
				drawables.get(selected).x0+=(int) event.getX(pointerIndex)-inix;
				drawables.get(selected).y0+=(int) event.getY(pointerIndex)-iniy;
			}


		}



		else if( event.getAction() == MotionEvent.ACTION_MOVE  ){

			final int pointerIndex = event.findPointerIndex(mActivePointerId);

			final int pointerIndex1 = event.findPointerIndex(mActivePointerId2);

			// While a pinch is in progress no translation is applied, so zooming does not also
			// move the image.
			if (!mScaleDetector.isInProgress()){

				if(status==START_DRAGGING){
					// The delta is measured from the previous move, not from the down point, so
					// each move posts only its own step.
					int dx = (int) event.getX(pointerIndex) - drag_x0;
					int dy = (int) event.getY(pointerIndex) - drag_y0;

					if(drawables.size()>0){
						drawables.get(selected).matrix_img.postTranslate(dx,dy);
						drawables.get(selected).setImageMatrix(drawables.get(selected).matrix_img);
					}
					drag_x0 = (int) event.getX(pointerIndex);
					drag_y0 = (int) event.getY(pointerIndex);
				}
			}

			// Finger positions shift only when at least two pointers are down, since the second
			// index is needed.
			if(event.getPointerCount()>1){
				lastx0 = currx0;
				lasty0 = curry0;
				currx0 = (int)event.getX(pointerIndex);
				curry0 = (int)event.getY(pointerIndex);
				lastx1 = currx1;
				lasty1 = curry1;
				currx1 = (int)event.getX(pointerIndex1);
				curry1 = (int)event.getY(pointerIndex1);
			}
		}else if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {

			// Takes the index of the lifted pointer from the action bits.
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
					>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			final int pointerId = event.getPointerId(pointerIndex);

			// Only lifting the first tracked pointer ends the drag, so a second finger leaving
			// keeps the drag going.
			if (pointerId == mActivePointerId) {
				status=STOP_DRAGGING;
			}
		}

		return true;

	}




	/**
	 * Scans from the last-added view backwards and stops at the first image whose imgClick accepts
	 * the event; the result is that index plus one, or 0 when the loop runs past index 0.
	 */
	public int locate(MotionEvent event){

		int i=0;

		for (i=drawables.size()-1; i>=0; i--) {
			if(drawables.get(i).imgClick(event))
				break;
		}

		if (i>=0)
			return i+1;
		else
			return 0;

	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The finger with the smaller y is treated as the top finger.
			int bottomFingerCurrX, bottomFingerLastX, topFingerCurrX, topFingerLastX;
			Boolean rotated = false;
			if(curry0 < curry1) {
				topFingerCurrX = currx0;
				topFingerLastX = lastx0;
				bottomFingerCurrX = currx1;
				bottomFingerLastX = lastx1;
			}else{
				topFingerCurrX = currx1;
				topFingerLastX = lastx1;
				bottomFingerCurrX = currx0;
				bottomFingerLastX = lastx0;
			}

			// Zooms only if the span changed by more than 2 px and the summed horizontal motion of
			// both fingers is under 3 px; span 200 to 206 with each finger moving +1 in x (sum 2)
			// zooms, while both moving +5 (sum 10) is ignored.
			if(!rotated && (Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > 2)
					&& (Math.abs(topFingerCurrX - topFingerLastX + bottomFingerCurrX- bottomFingerLastX) < 3)) {
				mScaleFactor *= detector.getScaleFactor();

				// Keeps the accumulated factor within 0.1 to 5.0; for example 4.8 times 1.1 gives
				// 5.28, which is cut to 5.0.
				mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

				if(drawables.size()>0){

					// zoomA receives the accumulated factor, not the per-event change.
					drawables.get(selected).zoomA(mScaleFactor);
					View zoomSeekBarButton = findViewById(R.id.seekbar_zoom);

				}

			}
			return true;
		}

	}

	private int adjust_layout = R.layout.adjust;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		if (resultCode == RESULT_OK) {

			// Request 14 returns the new photo's path in the chosenPhoto extra.
			if(requestCode==14){


				chosenPhoto=data.getStringExtra("chosenPhoto");

				selected_image = new CustomDrawableView(this);
				selected_image.loadPhoto(	chosenPhoto, 0, dw, dh, 0,0,false,700);

				selected_image.setScaleType(ImageView.ScaleType.MATRIX);
				AbsListView.LayoutParams imgParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
				selected_image.setLayoutParams(imgParams);

				// The selected view leaves both the layout and the list before the new one is
				// appended, so the new image ends up last and topmost and selected points to it.
				frame_layout.removeView(drawables.get(selected));
				drawables.remove(drawables.get(selected));
				frame_layout.addView(selected_image);

				drawables.add(selected_image);
				selected = drawables.indexOf(selected_image);
				drawables.get(selected).select();

				drawables.get(selected).bringToFront();

				enableButtons(true);


			}

		}
	}


	public void enableButtons(Boolean u) {
	}

	
	

	public void toggleButtons(Boolean show) {
		// show the panel on the screen
		if (show) {
			findViewById(R.id.panel).setVisibility(View.VISIBLE);
			findViewById(getToggleButton().button_id).setBackgroundResource(R.drawable.btn_hide_panel);
		}
		// hide the panel from the screen
		else {
			findViewById(R.id.panel).setVisibility(View.GONE);
			findViewById(getToggleButton().button_id).setBackgroundResource(R.drawable.btn_show_panel);
		}
		// Hiding the panel also hides the seekbars with INVISIBLE.
		if (!show) {
			hideSeekbars();
		}
	}

	private ButtonAdjust getToggleButton() {
		// Only logs, and still returns null.
		if (toggleButton==null) {
			Log.e("togglebutton","togglebutton needed but is null");
		}
		return toggleButton;
	}

	void toggleSeekbar(ButtonSeekbarAdjust orig) {
		// A visible seekbar is closed by hiding them all; otherwise all are hidden and then only
		// this one is shown, so at most one from buttons stays open.
		if (findViewById(orig.seekbar_id).getVisibility()==View.VISIBLE) {
			goneSeekbars();
		} else {
			goneSeekbars();
			orig.setSeekbarVisibility(View.VISIBLE);
		}
	}
	
	private void hideSeekbars() {
		if (buttons!=null) {
			for (ButtonAdjust button:buttons) {
				if (button.hasSeekBar()) {
					Log.i("adjust", "button " + button.button_id);
					ButtonSeekbarAdjust buttonSeekbar=(ButtonSeekbarAdjust)button;
					Log.i("adjust", "seekbar button " + buttonSeekbar);
					Log.i("adjust", "seekbar button id " + buttonSeekbar.button_id);
					Log.i("adjust", "seekbar button seekbar id " + buttonSeekbar.seekbar_id);
					buttonSeekbar.setSeekbarVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Uses GONE, which frees the layout space, unlike INVISIBLE in hideSeekbars.
	 */
	private void goneSeekbars() {
		for (ButtonAdjust button:buttons) {
			if (button.hasSeekBar()) {
				ButtonSeekbarAdjust buttonSeekbar=(ButtonSeekbarAdjust)button;
				buttonSeekbar.setSeekbarVisibility(View.GONE);
			}
		}
	}

	public void toggle_panel() {
		//if currently displayed, hide the panel
		if (getPanel().getVisibility() == View.VISIBLE) {
			toggleButtons(false);
		}
		//if currently hidden, show the panel
		else {
			toggleButtons(true);
		}

		// enableButtons is called only when selected is within the list's bounds.
		if(drawables.size()>0){
			if(selected<drawables.size()){
				enableButtons(true);
			}
		}
	}

	private void showCompressedPanel() {
		getPanel().setVisibility(View.VISIBLE);
		getToggleButton().setVisibility(View.VISIBLE);
	}

	/**
	 * Looked up once and cached; setPanel replaces the cached view.
	 */
	public View getPanel() {
		if (panel == null) {
			panel = findViewById(R.id.panel);
		}
		return panel;
	}

	public void setPanel(int res) {
		panel = findViewById(res);
	}

}
