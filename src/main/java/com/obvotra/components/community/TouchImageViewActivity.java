/*
 * Shows one image full screen in a TouchImageView, using the url from the "image" extra.
 * GlideImageLoader downloads the image into the view and reports its size, which is then passed to
 * the view's measure. A missing url or an exception during loading shows the no_thumb drawable and
 * the warning view instead. onResume and onPause set the application's visible flag to true and
 * false.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.images.FileCallback;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.SizeCallback;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.TouchImageView;

import java.io.File;

public class TouchImageViewActivity extends Activity {
	
	@Override
    protected void onResume() {
		Utils.logDebug("TouchImageViewActivity", "visible name:" +
                this.getLocalClassName());
		MLApplication.setVisible(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
    	Utils.logDebug("TouchImageViewActivity", "invisible name:" +
    			this.getLocalClassName());
    	MLApplication.setVisible(false);
        super.onPause();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.touch_image_view_activity);

		// From Lollipop on, the translucent status flag is cleared and system bar backgrounds are
		// drawn; setStatusBarColor takes effect only with these flags. API 23 and later use the
		// Theme-taking getColor.
		if(AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if(AppConfig.sdkVersion >= Build.VERSION_CODES.M)
				window.setStatusBarColor(getResources().getColor(AppResources.ColorRes.black, null));
			else
				window.setStatusBarColor(getResources().getColor(AppResources.ColorRes.black));
		}

		final TouchImageView touchImage = (TouchImageView) findViewById(AppResources.IdRes.imageView);

		String url = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("image");
			Utils.logDebug("TouchImageViewActivity", "url: " + url);
		}

		// The view fills its parent with no margins and centres its content.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		lp.gravity = Gravity.CENTER;

		if(touchImage != null)
			touchImage.setLayoutParams(lp);

		if (url != null) {

            try {
                // The file callback does nothing. The image appears through the TouchImageView
                // passed as the last argument.
                GlideImageLoader.downloadAndLoad(this, url, new FileCallback() {
                    @Override
                    public void onFileReady(File file) {
                    }
                }, null, new SizeCallback() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                        if(touchImage != null)
                            touchImage.measure(width, height);
                    }
                }, touchImage);
            } catch (Exception e) {
                // On a loading exception the error is logged and garbage collection is requested
                // before the placeholder is shown.
                Utils.logException(e);
                Runtime.getRuntime().gc();
                showPlaceholder(touchImage);
            }
        } else {
            showPlaceholder(touchImage);
        }
    }

    /**
     * Loads the no_thumb drawable into the view and reveals the warning view. It is used for both
     * a missing url and a failed load.
     */
    private void showPlaceholder(TouchImageView touchImage) {
        GlideImageLoader.loadResourceThumb(TouchImageViewActivity.this,
                AppResources.DrawableRes.no_thumb,
                touchImage);

        findViewById(AppResources.IdRes.warning).setVisibility(View.VISIBLE);
    }

}
