/*
 * Lets the user pick two effects from one fixed category in a paged grid. The first launch (step
 * false) picks a background effect and relaunches this same activity with step true and that
 * effect. The second launch picks the front effect and opens PreviewActivity with both. bringMore
 * fetches pages one at a time on a worker thread, parses them into parallel tag and URL lists, and
 * appends them on the UI thread through gotXml, with the working flag keeping fetches from
 * overlapping.
 */
package com.valrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.dialogs.HintDialog;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.net.XmlLoader;
import com.zalrotix.PreviewActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainLazyMenuSplit extends Activity {

    String chosen;
    String response;
    int chosenCat;
    LazyAdapterGrid adapter;
    LazyAdapterGrid adapter_new;
    GridView list;
    ArrayList<String> albumsList, albumsListTags,albumsListTt,albumsListU;
    Button btnMore;
    String chosenPhoto;

    int currPos;
    
	static final int[] CATS = new int[] { R.string.borders,R.string.colors, R.string.t3D};
	static final String[] IDCATS = new String[] {"1","2","3"};

	/**
	 * false on the background pass, true on the front pass.
	 */
	Boolean step;
	String bgEffect = "";
	
	int currPage = 1;
	
	private Runnable getXml;
	/**
	 * Unlike MainLazyMenu this never chains another page; more pages come only from touches near
	 * the end of the grid. It also hides the title-bar progress indicator.
	 */
	private Runnable gotXml = new Runnable() {
        @Override
        public void run() {
        	if (adapter!=null) adapter.notifyDataSetChanged();
        	setProgressBarIndeterminateVisibility(false);
        	working = false;
        }
    };
    
    Boolean working = false;
    
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.grids);
        
        list = (GridView) findViewById(R.id.gridview);
        list.setNumColumns(maxPics());
        
        list.setOnTouchListener(new OnTouchListener() {
  			@Override
  			public boolean onTouch(View v, MotionEvent event) {
 		 
			// With 30 items and 3 columns (630 px / 210), position 30-3-1 = 26 or later loads the
			// next page.
			if (working == false) {
				if (list.getLastVisiblePosition() >= list.getCount() - maxPics() - 1) {
					bringMore();
				}	
			}
  			
  			return false;
  			}  
 		   }); 
        
        albumsList = new ArrayList<String>();
		albumsListTags = new ArrayList<String>();
		albumsListTt = new ArrayList<String>();
		albumsListU = new ArrayList<String>();
        
        Bundle b = getIntent().getExtras();
		
        // Bundle.getBoolean gives false when "step" is missing, so a launch without it is the
        // background pass.
        step = b.getBoolean("step");
		chosenPhoto = b.getString("chosenPhoto");
		
		TextView t = (TextView)findViewById(R.id.text);
		if (step == false) {
			t.setText(getString(R.string.choose_bg_effect));
		}
		else {
			t.setText(getString(R.string.choose_front_effect));
			// Background effect tag carried over from the first pass.
			bgEffect = b.getString("chosenEffect");
		}
		
		Long ttl = 86400000L;
		
		XmlLoader l = new XmlLoader(getBaseContext());
		String response = l.loadXml("http://imagefx.example/xml/modif/1?cat=2",ttl);
		
		// Tile 0 is added before any page loads, with an empty tag and a fixed preview image, so
		// page items start at position 1.
		albumsListTags.add("");
		albumsList.add("http://cdn.imagefx.example/cdn/images/modify_previews/0.jpg");
				
		// Each pass shows its own hint under a separate key, "msglazy1" or "msglazy2".
		if (step == false) HintDialog.showHint(this,"msglazy1",getString(R.string.choose_bg_effect),getString(R.string.bg_effect1),getString(R.string.bg_effect2));
		else HintDialog.showHint(this,"msglazy2",getString(R.string.choose_front_effect),getString(R.string.front_effect1),"");
        
        // null is passed where MainLazyMenu passes its disabled list.
        adapter = new LazyAdapterGrid(this, albumsList, albumsListTt, null, 0);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {     
                 Intent myIntent;
                 
                 // The background pass relaunches this activity for the front pass. The front pass
                 // sends the photo, the stored background tag and the tapped tag to
                 // PreviewActivity.
                 if (!step) {
	            	 myIntent = new Intent(getBaseContext(), MainLazyMenuSplit.class);           		        
		             myIntent.putExtra("chosenPhoto",chosenPhoto);	
		             myIntent.putExtra("step",true);	
		             myIntent.putExtra("chosenEffect",albumsListTags.get(position));
	            }
	            else {
	            	myIntent = new Intent(getBaseContext(), PreviewActivity.class);           		        
		            myIntent.putExtra("chosenPhoto",chosenPhoto);	
		            myIntent.putExtra("chosenBackground",bgEffect);	
		            myIntent.putExtra("chosenFrom",albumsListTags.get(position));
	           }
	           
	            startActivity(myIntent);
            }
        });
    
        
        bringMore();
    }
    
    
    /**
     * Same paging as MainLazyMenu but always for category 2 and without disabled flags. currPage
     * still advances on every attempt.
     */
    public void bringMore() {
		 getXml = new Runnable(){
		 	public void run() {
		 		final ArrayList<String> newTags = new ArrayList<String>();
		 		final ArrayList<String> newList = new ArrayList<String>();
					
				Long ttl = 86400000L;
				
				XmlLoader l = new XmlLoader(getBaseContext());
				String response = l.loadXml("http://imagefx.example/xml/modif/" + Integer.toString(currPage) + "?cat=2",ttl);
				
				
				currPage++;
				
				try {
					JSONArray thealbums = Util.parseJson(response).getJSONArray("data");
	
					for (int i = 0; i < thealbums.length(); i++) {
						try {
							String effid = thealbums.getJSONObject(i).getString("effid");
							newTags.add(effid);
							newList.add("http://cdn.imagefx.example/cdn/images/modify_previews/"+effid+".jpg");	
						}
						catch (JSONException e) {
							newList.add("");
							newTags.add("");
						}
					}
				} catch (FacebookError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				runOnUiThread(new Runnable() {
					public void run() {
						albumsListTags.addAll(newTags);
						albumsList.addAll(newList);
						gotXml.run();
					}
				});
		 	}
		 };
		 
		 // Only one fetch thread runs at a time; gotXml clears working once the page is appended.
		 if (!working) {
			 working = true;
			 Thread thread =  new Thread(null, getXml, "getXml");
		     thread.start();
		 }
	 }
  
	/**
	 * One column per 210 px of width, e.g. 720 px gives 3 columns.
	 */
	public int maxPics() {
	    Display display = getWindowManager().getDefaultDisplay();
	    int dw = display.getWidth();
		
		return dw/210;
	}
	
	@Override
	public void onDestroy() {
	  // Same teardown as MainLazyMenu: removes the ad views, clears the lists, drops the adapter
	  // and the grid's children, and requests a collection.
	  super.onDestroy();
	  
	  LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
      layout.removeAllViews();
      
	  albumsList.clear();
	  albumsListTags.clear();
	  albumsListTt.clear();
	  albumsListU.clear();	  
	  
	  adapter = null;
	  list.removeAllViewsInLayout();
	  
	  System.gc();
	 }
}
