/*
 * Shows one editable image layer inside an ImageView. It keeps the source bitmap, a fitted copy,
 * and a transform built from position, scale, flips, rotation and skew. The load methods size the
 * bitmap against the given bounds and centre it. Edit calls such as rotA, zoomA or movA store one
 * value and then call applyEffects, which re-renders bmp_scaled through a colour matrix into a
 * fresh bitmap and rebuilds matrix_img from the stored fields. movOnly and zoomOnly change
 * matrix_img without re-rendering, while onDraw, imgClick and save map the image rectangle through
 * the current image matrix to get on-screen bounds.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obvotra.components.images.wasp.BitmapHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomDrawableView extends ImageView {

	/**
	 * bmp is the source bitmap and bmp_scaled is the fitted copy that applyEffects always starts
	 * from, so colour effects never pile up across calls.
	 */
	public Bitmap bmp;
	public Bitmap bmp_scaled;

	public int img_height;
	public int img_width;

	public String photoPath;

	/**
	 * Centre of the image in view coordinates; the load methods set it, and movA, movOnly and
	 * copy_from shift it.
	 */
	public int x0;
	public int y0;

	public Boolean menuOn = false;
	public Boolean selected = false;

	final int color = 0xff0011aa;
	final Paint paint = new Paint();
	Paint paint_frame = new Paint();

	/**
	 * Rotation in degrees, passed to Matrix.postRotate in applyEffects.
	 */
	public int rot = 0;

	/**
	 * scale is the fit factor chosen at load time; sscale and rscale are the vertical and
	 * horizontal zoom used in setScale(rscale*fliph, sscale*flipv).
	 */
	public float scale;
	public float sscale = 1;
	float rscale = 1;

	/**
	 * Each flip value is 1 or -1 and multiplies one scale axis, so flipping twice restores the
	 * original.
	 */
	public int fliph = 1;
	public int flipv = 1;
	public float bright = 1f;
	public float skewh = 0f;
	public float skewv = 0f;
	public float contr = 1f;
	public float sat = 1f;

	/**
	 * Opacity from 0 to 255, passed to ImageView.setAlpha.
	 */
	public int alpha = 255;

	public int resolution;

	Paint darknessPaint;
	ColorMatrix colormatrix;

	/**
	 * onDraw skips its bounds work until a load method or copy_from sets this.
	 */
	boolean loaded = false;

	/**
	 * r is null until a load method or a copy assigns it; imgClick falls back on its catch in that
	 * case.
	 */
	RectF r;
	RectF rr = new RectF();

	public Matrix matrix_img;

	public float hue = 0f;

	public CustomDrawableView(Context context) {
		super(context);
		paint.setARGB(125, 75, 75, 75);
		paint.setAntiAlias(true);

		matrix_img = new Matrix();
		matrix_img.setScale(1, 1);
		matrix_img.setRotate(0);

		darknessPaint = new Paint();

		colormatrix = new ColorMatrix();
	}

	public CustomDrawableView(Context context, AttributeSet attrs) {
		super(context,attrs);
		paint.setARGB(125, 75, 75, 75);
		paint.setAntiAlias(true);

		matrix_img = new Matrix();
		matrix_img.setScale(1, 1);
		matrix_img.setRotate(0);

		darknessPaint = new Paint();

		colormatrix = new ColorMatrix();
	}


	public void destroy() {
	}

	/**
	 * Makes this view a duplicate of t placed 20 pixels right and down, shifting both x0/y0 and
	 * the copied matrix so the two stay in step. The bitmaps are shared references, not new
	 * pixels, so recycling one affects both views.
	 */
	public void copy_from(CustomDrawableView t) {

		this.paint.set(t.paint);
		this.darknessPaint.set(t.darknessPaint);
		this.colormatrix.set(t.colormatrix);
		this.matrix_img.set(t.matrix_img);

		this.img_height = t.img_height;
		this.img_width = t.img_width;
		this.x0 = t.x0+20;
		this.y0 = t.y0+20;
		this.matrix_img.postTranslate(20, 20);
		this.rot = t.rot;
		this.fliph = t.fliph;
		this.flipv = t.flipv;
		this.skewv = t.skewv;
		this.skewh = t.skewh;
		this.scale = t.scale;
		this.sscale = t.sscale;
		this.rscale = t.rscale;
		this.bright = t.bright;
		this.contr = t.contr;
		this.sat = t.sat;
		this.hue = t.hue;
		this.bmp = t.bmp;
		this.alpha = t.alpha;
		setAlpha(alpha);
		this.bmp_scaled = t.bmp_scaled;
		r = new RectF(0, 0, img_width, img_height);
		this.loaded = t.loaded;

		this.setImageBitmap(bmp_scaled);
		this.setImageMatrix(matrix_img);

		applyEffects();

		invalidate();
	}

	/**
	 * Copies the edit values and the source bitmap from t without touching the matrix, the shown
	 * drawable or bmp_scaled; a null t is ignored. Nothing is redrawn until applyEffects is
	 * called.
	 */
	public void copy_data(CustomDrawableView t) {
		if (t!=null) {
	
			this.x0 = t.x0;
			this.y0 = t.y0;
			this.rot = t.rot;
			this.fliph = t.fliph;
			this.flipv = t.flipv;
			this.skewv = t.skewv;
			this.skewh = t.skewh;
			this.scale = t.scale;
			this.sscale = t.sscale;
			this.rscale = t.rscale;
			this.bright = t.bright;
			this.contr = t.contr;
			this.sat = t.sat;
			this.hue = t.hue;
			this.bmp = t.bmp;
			this.alpha = t.alpha;
	
			r = new RectF(0, 0, img_width, img_height);
			this.loaded = t.loaded;
		}
	}

	/**
	 * Throws ClassCastException unless the drawable is a BitmapDrawable. The translations are
	 * added onto the current matrix_img rather than replacing it.
	 */
	public void loadDrawable(Drawable bitmap, int dw, int dh, int x, int y, boolean iselected) {
		bmp = ((BitmapDrawable)bitmap).getBitmap();

		// When the bitmap is larger than the bounds, its longer side is fitted to 1/1.3 of the
		// matching bound. Example: dw 1000, dh 800 and a 2000x1000 bitmap give scale 1000/2600 ≈
		// 0.385, img_height round(1000*0.385) = 385 and img_width (int)(1000/1.3) = 769.
		if (bmp.getHeight() > dh || bmp.getWidth() > dw) {			
			if (bmp.getHeight() < bmp.getWidth()) {
				scale= (float) (dw/(bmp.getWidth()*1.3));
				this.img_height = Math.round(bmp.getHeight()*scale);
				this.img_width = (int) (dw/1.3);
			}
			if (bmp.getHeight() >= bmp.getWidth()) {
				scale= (float) (dh/((float)bmp.getHeight()*1.3));
				this.img_width = Math.round(bmp.getWidth()*scale);
				this.img_height = (int) (dh/1.3);	           					        	
			}
			
		} else {
			this.img_height = bmp.getHeight();
			this.img_width = bmp.getWidth();
		}

		// The centre goes to the middle of the bounds plus (x, y). The second translate then moves
		// the top-left corner so that the image's centre lands on (x0, y0).
		this.x0 = dw/2 + x;
		this.y0 = dh/2 + y;

		matrix_img.postTranslate(x0, y0);
		matrix_img.postTranslate(-img_width/2, -img_height/2);
		bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, false);

		this.setImageBitmap(bmp_scaled);
		this.setImageMatrix(matrix_img);

		r = new RectF(0, 0, img_width, img_height);

		selected = iselected;

		loaded = true;
		invalidate();	
	}

	public void loadPhoto(String chosenPhoto, int whereFrom, int dw, int dh, int x, int y, boolean iselected, int size) {

		photoPath = chosenPhoto;

		try {
			// The size argument is min(size, max(dw, dh)/2); for dw 1080, dh 1920 and size 1024 it
			// is 960. A null result leaves every field except photoPath unchanged, and a
			// NullPointerException is only logged.
			bmp = GlideImageLoader.decodeFile(new File(chosenPhoto),  Math.min(size,Math.max(dw, dh)/2));

			if (bmp!=null) {

				if (bmp.getHeight() > dh || bmp.getWidth() > dw) {			
					if (bmp.getHeight() < bmp.getWidth()) {
						scale= (float) (dw/((float)bmp.getWidth()*1.3));
						this.img_height = Math.round(bmp.getHeight()*scale);
						this.img_width = (int) (dw/1.3);
					}
					if (bmp.getHeight() >= bmp.getWidth()) {
						scale= (float) (dh/((float)bmp.getHeight()*1.3));
						this.img_width = Math.round(bmp.getWidth()*scale);
						this.img_height = (int) (dh/1.3);	           					        	

					}

				} else {
					this.img_height = bmp.getHeight();
					this.img_width = bmp.getWidth();
				}
				// Unlike loadDrawable, the centre is the middle of the bounds with no x, y offset.
				this.x0 = dw/2;
				this.y0 = dh/2;

				matrix_img.postTranslate(x0 , y0);
				matrix_img.postTranslate(-img_width/2, -img_height/2);
				bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, false);
				this.setImageBitmap(bmp_scaled);
				this.setImageMatrix(matrix_img);

				r = new RectF(0, 0, img_width, img_height);

				selected = iselected;

				loaded = true;
				invalidate();
			}
		} catch(NullPointerException e) {
			Log.e("imageutils", "Error loading bmp");
		}
	}



	/**
	 * Fits the bitmap fully inside dw x dh with no 1.3 margin. It shows the original bitmap
	 * through a scaling matrix, while bmp_scaled gets the fitted copy for later effects. A null
	 * bitmap is ignored.
	 */
	public void loadBmp(Bitmap bmp_temp, int dw, int dh) {

		if (bmp_temp!=null) {
	
			this.bmp = bmp_temp;
	
			if (bmp_temp.getHeight() > dh || bmp_temp.getWidth() > dw) {	
				// The side to fit is chosen from the shape of the bounds, not of the bitmap.
				// Example: dw 600, dh 1000 and a 1200x900 bitmap give scale 0.5 and a size of
				// 600x450.
				if (dh > dw) {
					scale = ((float)dw)/bmp_temp.getWidth();
					this.img_height = Math.round(bmp_temp.getHeight()*scale);
					this.img_width = dw;
				} else {
					scale = ((float)dh)/bmp_temp.getHeight();
					this.img_width = Math.round(bmp_temp.getWidth()*scale);
					this.img_height = dh;
				}
	
			} else {
				scale = 1;
				this.img_width = bmp_temp.getWidth();
				this.img_height =  bmp_temp.getHeight();
			}
	
			this.x0 = dw / 2;
			this.y0 = dh / 2;
	
			this.sscale = 1;
			// setScale resets the matrix, so unlike the other loaders the result does not depend
			// on earlier transforms; in the example above the top-left corner lands at (0, 275).
			matrix_img.setScale(scale, scale);
			matrix_img.postTranslate(x0, y0);
			matrix_img.postTranslate(-img_width/2, -img_height/2);
	
			this.setImageBitmap(bmp_temp);
			this.setImageMatrix(matrix_img);

			bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp_temp, img_width, img_height, false);
	
			r = new RectF(0, 0, img_width, img_height);
	
			loaded = true;
	
			invalidate();		
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputes the on-screen bounds in r and, when the layer is selected, a copy in rr
		// padded by 10 pixels on each side, before the default ImageView drawing runs.
		if (loaded) {
			r.set(0, 0, img_width, img_height);
			getImageMatrix().mapRect(r);

			if(selected) {
				rr.set(r);
				rr.left-=10;
				rr.right+=10;
				rr.top-=10;
				rr.bottom+=10;
			}
		}
		super.onDraw(canvas);
	}

	public void select() {
		if (!selected) {
			selected = true;	   
			invalidate();
		}
	}

	public void deselect() {
		if (selected) {
			selected = false;	   
			invalidate();
		}
	}

	/**
	 * Adds to the current zoom: zoom(0.1f) with sscale 1 sets both scales to 1.1 and re-renders.
	 */
	public void zoom (Float scale) {
		zoomA(scale + sscale);
	}

	/**
	 * Sets both zoom values and rebuilds matrix_img without re-rendering colours; bmp_scaled must
	 * be non-null. Because setScale resets the matrix, the result keeps only scale, flips and
	 * position, and drops rot and skew until applyEffects runs again.
	 */
	public void zoomOnly (Float scale) {
		float old_rscale = rscale, old_sscale = sscale;
		sscale = scale;
    	rscale = scale;
    	
    	matrix_img.preTranslate(-x0, -y0); 
		
		matrix_img.preTranslate(old_rscale*fliph*bmp_scaled.getWidth()/2, old_sscale*flipv*bmp_scaled.getHeight()/2);
		matrix_img.setScale(rscale*fliph, sscale*flipv);
		matrix_img.postTranslate(-rscale*fliph*bmp_scaled.getWidth()/2,  -sscale*flipv*bmp_scaled.getHeight()/2);
		
		matrix_img.postTranslate(x0 , y0);
		
		this.setImageMatrix(matrix_img);

		invalidate();
	}

	public void zoomA (Float scale) {
		sscale = scale;
		rscale = scale;
		applyEffects();
	}

	public void rotA (int angle) {
		rot = angle;
		applyEffects();
	}


	public void contrA (Float contrast) {
		contr = contrast;
		applyEffects();
	}

	public void brightA (Float brightness) {
		bright = brightness;
		applyEffects();
	}

	public void satA (Float saturation) {
		sat = saturation;
		applyEffects();
	}

	public void hueA (Float h){
		hue = h;
		applyEffects();
	}

	/**
	 * Clamps p_val into [-p_limit, p_limit]; cleanValue(200, 180) returns 180.
	 */
	protected static float cleanValue(float p_val, float p_limit)
	{
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	public void movA(int x, int y) {
		x0+= x;
		y0+= y;
		applyEffects();
	}

	/**
	 * Unlike movA, this only appends a translation to the current matrix and does not redraw the
	 * bitmap.
	 */
	public void movOnly(int x, int y) {
		x0+= x;
		y0+= y;
		matrix_img.postTranslate(x, y);
		this.setImageMatrix(matrix_img);

		invalidate();		
	}

	/**
	 * Each matrix* method also stores its argument in the matching field. Hue is clamped to ±180
	 * degrees and turned into radians, so 90 gives π/2, and 0 returns the identity matrix so
	 * colours pass through unchanged.
	 */
	public ColorMatrix matrixHue (float value){		
		hue = value;
		float h = cleanValue(value, 180f) / 180f * (float)Math.PI;

		ColorMatrix cm;
		if(h == 0)
			cm = new ColorMatrix();
		else{
			cm = new ColorMatrix();       
			final float lumR = 0.213f;
			final float lumG = 0.715f;
			final float lumB = 0.072f; 
			final float cos =  (float)Math.cos(h);
			final float sin = (float)Math.sin(h);

			float[] mat = new float[] 
					{
							(lumR + (1 - lumR) * cos) + (-lumR * sin), (lumG + (0 - lumG) * cos) + (-lumG * sin), (lumB + (0 - lumB) * cos) + ((1 - lumB) * sin), 0, 0,
							(lumR + (0 - lumR) * cos) + (0.143f * sin), (lumG + (1 - lumG) * cos) + (0.140f * sin), (lumB + (0 - lumB) * cos) + (-0.283f * sin), 0, 0,
							(lumR + (0 - lumR) * cos) + (-(1 - lumR) * sin), (lumG + (0 - lumG) * cos) + (sin * lumG), (lumB + (1 - lumB) * cos) + (sin * lumB), 0, 0,
							0, 0, 0, 1, 0,
							0, 0, 0, 0, 1
					};

			ColorMatrix tempCM = new ColorMatrix(mat);       
			cm.postConcat(tempCM);
		}
		return cm;
	}


	public ColorMatrix matrixSat (float value){
		sat = value;
		ColorMatrix cm;

		cm = new ColorMatrix();
		cm.setSaturation(sat);

		return cm;
	}

	/**
	 * Scales R, G and B by contr and adds bright as an offset on the 0–255 channel scale; with
	 * contr 1.2 and bright 10, a red of 100 becomes 130. matrixContr builds the same matrix and
	 * differs only in which field it stores.
	 */
	public ColorMatrix matrixBright (float value){
		bright = value;
		ColorMatrix cm;

		cm = new ColorMatrix();

		cm.set(new float[] { contr, 0, 0, 0, bright, 
				0, contr, 0, 0, bright, 
				0, 0, contr, 0, bright, 
				0, 0, 0, 1.0f, 0 }); 

		return cm;
	}

	public ColorMatrix matrixContr (float value){
		contr = value;
		ColorMatrix cm;

		cm = new ColorMatrix();
		cm.set(new float[] { contr, 0, 0, 0, bright, 
				0, contr, 0, 0, bright, 
				0, 0, contr, 0, bright, 
				0, 0, 0, 1.0f, 0 }); 

		return cm;
	}

	public void applyEffects() {
		// A missing fitted copy falls back to the source bitmap, so the render below runs whenever
		// either bitmap exists.
		if (bmp_scaled == null)
			if (bmp != null)
				bmp_scaled = bmp;


		Bitmap alteredBitmap;
		Canvas canvas;

		Paint newpaint;
		ColorMatrix cm;

		if (bmp_scaled != null || bmp != null) {

			// Each call allocates a new bitmap the size of bmp_scaled and draws bmp_scaled into
			// it, so the colour result depends only on the current fields.
			alteredBitmap = BitmapHelper.getInstance().createBitmap (bmp_scaled.getWidth(), bmp_scaled.getHeight(), bmp_scaled.getConfig());
			this.setImageBitmap(alteredBitmap);
			canvas = new Canvas(alteredBitmap);

			// The order is brightness, contrast, hue, then saturation. Since the first two stages
			// share one form, both of them apply the contr scale and the bright offset.
			cm = new ColorMatrix();
			cm.postConcat(matrixBright(bright));
			cm.postConcat(matrixContr(contr));
			cm.postConcat(matrixHue(hue));
			cm.postConcat(matrixSat(sat));

			newpaint = new Paint();
			newpaint.setColorFilter(new ColorMatrixColorFilter(cm));

			Matrix matrix = new Matrix();

			canvas.drawBitmap(bmp_scaled, matrix, newpaint);

			matrix_img.preTranslate(-x0, -y0); 
			matrix_img.preRotate(rot);

			matrix_img.preTranslate(1*fliph*rscale*bmp_scaled.getWidth()/2,  flipv*sscale*bmp_scaled.getHeight()/2);
			// setScale resets the matrix, so the final transform is: scale by (rscale*fliph,
			// sscale*flipv), shift the scaled centre to the origin, rotate by rot, move to (x0,
			// y0), then skew about the view origin. Example: a 400x300 bitmap with fliph -1 maps x
			// 0..400 to -400..0, and the +200 shift centres it on -200..200.
			matrix_img.setScale(rscale*fliph, sscale*flipv);
			matrix_img.postTranslate(-fliph*rscale*bmp_scaled.getWidth()/2,  -flipv*sscale*bmp_scaled.getHeight()/2);

			matrix_img.postRotate(rot);
			matrix_img.postTranslate(x0, y0);

			matrix_img.postSkew(skewh, skewv);

			this.setImageMatrix(matrix_img);

			invalidate();	
		}

	}

	public void skewh(Float value) {
		skewh = value;		
		applyEffects();
	}

	public void skewv(Float value) {
		skewv = value;
		applyEffects();
	}

	/**
	 * Changes only the view alpha and leaves the bitmap and the matrix alone.
	 */
	public void transparency(int value) {
		alpha = value;
		setAlpha(alpha);
		invalidate();
	}

	public void fliph() {
		fliph*=-1;

		applyEffects();	

	}

	public void flipv() {
		flipv*=-1;

		applyEffects();	

	}

	/**
	 * Hit-tests against the mapped bounds widened by 18 pixels on each side. Any exception, such
	 * as r still being null before loading, gives false.
	 */
	public boolean imgClick (MotionEvent me) {
		boolean hit = false;

		try {
			r.set(-18, -18, img_width + 18, img_height + 18);
			getImageMatrix().mapRect(r);

			hit = r.contains(me.getX(), me.getY());
		} catch (Exception e) {};

		return hit;
	}


	public void save(String target, String name) {
		//Guardamos en una carpeta
		File file = new File(target,name);	
		try { 	
			File p = new File(target,"");
			// Creates missing folders. The result of mkdirs is not checked, so a failure shows up
			// as a FileNotFoundException from the stream below.
			p.mkdirs();

			FileOutputStream out = new FileOutputStream(file);
			r.set(0, 0, img_width, img_height);
			getImageMatrix().mapRect(r);

			// The output size follows the on-screen bounding box, and the pixels are the displayed
			// bitmap drawn through the image matrix. photoPath changes only after a
			// successful write; I/O errors are ignored.
			Bitmap shown = ((BitmapDrawable) getDrawable()).getBitmap();
			// The local bmp hides the field, so the saved pixels never replace the layer's
			// bitmaps. Width and height are truncated from the float bounds.
			Bitmap bmp = BitmapHelper.getInstance().createBitmap((int)(r.right-r.left), (int)(r.bottom-r.top), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			// Shifting by the top-left of the bounds puts the image's on-screen corner at (0, 0)
			// in the output.
			c.translate(-r.left, -r.top);
			c.drawBitmap(shown, getImageMatrix(), new Paint(Paint.FILTER_BITMAP_FLAG));
			boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out); 
			//Guarda el bitmap en formato Jpeg los datos se almacenan en out
			out.close();

			if (compressed)
				photoPath=file.toString();

		} catch (FileNotFoundException e) {			
		} catch (IOException e) {			
		}
	}

}
