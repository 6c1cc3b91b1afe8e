/*
 * onCreate decodes and crops once and keeps the result in cropped, and OK's save writes that same
 * bitmap. A failed read or a failed write ends the screen with RESULT_CANCELED. The views are
 * built in code, with the image taking the height left over by a row of two equal buttons.
 */
package io.zentevan.ipvm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The crop screen. It shows the largest centred part of the image of the intent's data URI that
 * has the aspectX:aspectY ratio of the extras (the whole image without them). OK writes that part
 * as a JPEG in the cache folder and returns its file URI, with the caller's extras, as the result.
 */
public class CropActivity extends Activity {

    /**
     * Set in onCreate before any button exists; if it is null the screen finishes first, so save
     * never sees null.
     */
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as 0, which crop takes as no ratio.
        cropped = crop(getIntent().getData(), getIntent().getIntExtra("aspectX", 0),
                getIntent().getIntExtra("aspectY", 0));
        if (cropped == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(cropped);
        // Height 0 with weight 1 lets the image fill whatever the button row leaves.
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Width 0 with equal weights splits the row in halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    /** Null when the image can't be read. */
    private Bitmap crop(Uri uri, int aspectX, int aspectY) {
        Bitmap bitmap;
        // try-with-resources closes the stream; any exception, such as an unreadable URI, is
        // logged and yields null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Utils.logException(e);
            return null;
        }
        // decodeStream gives null for data that isn't an image; a ratio that is not positive
        // returns the uncropped bitmap.
        if (bitmap == null || aspectX <= 0 || aspectY <= 0)
            return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Width limited first: a 400x300 image at 1:1 gives 300x300 from x 50.
        int cw = Math.min(w, h * aspectX / aspectY);
        // Example: 300x400 at 16:9 gives cw 300 and ch 168 from y 116; integer division rounds
        // down.
        int ch = Math.min(h, cw * aspectY / aspectX);
        // Halving the leftover width and height centres the crop.
        return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    private void save() {
        // The time in the name makes each save a new file instead of overwriting the last crop.
        File out = new File(Utils.getCacheDirectory(this), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // JPEG at quality 95.
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        } catch (Exception e) {
            Utils.logException(e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        if (getIntent().getExtras() != null)
            result.putExtras(getIntent().getExtras());
        // The result is a file URI of the cached JPEG.
        result.setData(Uri.fromFile(out));
        setResult(RESULT_OK, result);
        finish();
    }
}
