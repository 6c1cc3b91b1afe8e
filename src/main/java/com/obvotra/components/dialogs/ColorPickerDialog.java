/*
 * Shows a dialog holding a hand-drawn color picker: a hue ring around a saturation/value square,
 * with a swatch below it that also serves as the OK button. onCreate measures the display, sizes
 * the view from the screen width and wraps the caller's listener, so a confirmed color is reported
 * and the dialog closes. ColorWheelView keeps the current hue and selected color. onTouchEvent
 * updates them from the pointer position and calls invalidate, and onDraw repaints the ring,
 * square, swatch and markers from that state. A color is reported only when a touch that began on
 * the swatch is released on it.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.Utils;

public class ColorPickerDialog extends Dialog {

    private OnColorSelectedListener listener;
    private int initialColor;
    /**
     * These fields are static, so every instance shares the last measured display size; each
     * onCreate rewrites them.
     */
    private static int screenWidth;
    private static int screenHeight;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerDialog(Context context, OnColorSelectedListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnColorSelectedListener colorListener = new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // The caller is told first and the dialog closed after, so the color arrives
                // before the dialog goes away.
                listener.onColorSelected(color);
                dismiss();
            }
        };

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = Utils.getDisplayWidth(display);
        screenHeight = Utils.getDisplayHeight(display);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        String ok = getContext().getString(AppResources.StringRes.ok2);
        // A quarter of the width less 10 px becomes the ring radius, and the view is twice that
        // wide. E.g. a width of 1080 gives 260, so the view is 520 px wide. Screens 320 px wide or
        // narrower use a third instead: 320 gives 96.
        int size = screenWidth / 4 - 10;
        if (screenWidth <= 320) {
            size = screenWidth / 3 - 10;
        }
        setContentView(new ColorWheelView(getContext(), colorListener, initialColor, size, ok), params);
        setTitle(AppResources.StringRes.pick_color);
    }

    /**
     * The view draws with the origin moved to the ring centre. left and right bound the square on
     * both axes, and top and bottom place the swatch below the ring, between 1.2 and 1.5 times
     * size.
     */
    private static class ColorWheelView extends View {
        /**
         * The first and last stops are the same, so the sweep closes without a seam; colorAt reads
         * this array to turn an angle into a hue.
         */
        private final int[] hueColors = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFF0000};
        private int selectedColor;
        private int[] gradientColors;
        private Shader sweepShader;
        private Shader linearShader;
        private Paint huePaint;
        private Paint fillPaint;
        private Paint borderPaint;
        private Paint strokePaint;
        private float hue = 0f;
        private boolean pressed, onHueRing, inSquare, dragging;
        private float pointerX, pointerY;
        private OnColorSelectedListener listener;
        /**
         * These defaults are all replaced in the constructor from the size it is given.
         */
        int size = 200;
        int height = size;
        int ringWidth = size / 10;
        float left = -size / 2, right =size / 2;
        float top = (float) (size * 1.2), bottom = (float) (size * 1.5);
        private RectF ovalBounds = new RectF();
        private RectF okBounds = new RectF();
        private RectF outlineBounds = new RectF();
        Paint textpaint = new Paint();
        String text;

        ColorWheelView(Context context, OnColorSelectedListener listener, int initialColor, int size, String text) {
            super(context);
            this.text = text;
            this.listener = listener;
            selectedColor = initialColor;
            // The hue is taken from the starting color, so the first frame already paints the
            // square in that hue.
            hue = getHue(selectedColor);
            this.size = size;
            height = this.size;
            ringWidth = this.size / 10;
            left = -this.size / 2;
            right =this.size / 2;
            top = (float) (this.size * 1.2);
            bottom = (float) (this.size * 1.5);
            gradientColors = new int[] {0xFF000000, 0xFF888888, 0xFFFFFFFF};

            sweepShader = new SweepGradient(0, 0, hueColors, null);
            linearShader = new LinearGradient(left, 0, right, 0, gradientColors ,null, Shader.TileMode.CLAMP);

            huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            huePaint.setStyle(Paint.Style.STROKE);
            huePaint.setShader(sweepShader);
            huePaint.setStrokeWidth(ringWidth);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle((Paint.Style.FILL));
            fillPaint.setShader(linearShader);
            fillPaint.setStrokeWidth(7f);

            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle((Paint.Style.FILL));
            borderPaint.setColor(selectedColor);
            borderPaint.setStrokeWidth(5f);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStrokeWidth(2f);
        }

        /**
         * Paints the square one row at a time. For each value y, from 0 up to below 1 in steps of
         * 0.008, a four-stop gradient runs across the width at saturations 0, 0.25, 0.5 and 0.75.
         * Each row is placed at left + size*y, so the rows run from left to right down the square.
         */
        private void drawSaturation(Canvas canvas) {
            float x=0f;
            float step = 4f;
            for (float y=0; y<1f; y+=0.008f) {
                x=0f;
                gradientColors = new int[Math.round(step)];
                for (int i = 0; i< Math.round(step); i++) {
                    gradientColors[i] = hsvToColor(hue, x, y);
                    x+=1f/step;
                }
                linearShader = new LinearGradient(left, (float) (0f), right, 0, gradientColors ,null, Shader.TileMode.CLAMP);
                fillPaint.setShader(linearShader);
                canvas.drawRect(left, left + size*y, right, left + size*y, fillPaint);
                canvas.drawLine(left, left + size*y, right, left + size*y, fillPaint);
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            // The radius is size less half the stroke and a 6 dp inset, which keeps the stroke
            // inside the view. E.g. size 260 with stroke 26 at density 2 gives 260 - 13 - 12 =
            // 235.
            float radius = size - huePaint.getStrokeWidth() * 0.5f - Utils.dpToPixels(getContext(), 6);
            // Every later coordinate, including the touch coordinates, is relative to the ring
            // centre.
            canvas.translate(size, size);
            ovalBounds.set(-radius, -radius, radius, radius);
            canvas.drawOval(ovalBounds, huePaint);
            drawSaturation(canvas);
            okBounds.set(left, top, right, bottom);
            canvas.drawRoundRect(okBounds, 5f, 5f, borderPaint);
            if (inSquare) {
                canvas.drawCircle(pointerX, pointerY, Utils.dpToPixels(getContext(), 7), borderPaint);
                canvas.drawCircle(pointerX, pointerY, Utils.dpToPixels(getContext(), 7), strokePaint);
            }

            if (onHueRing) {
                // The touch point is projected onto the ring radius along its own angle, so the
                // marker sits on the ring wherever the finger is inside the band.
                float clockwiseRadians = (float) Math.atan2(pointerY, pointerX);
                pointerX = (float) (radius * Math.cos(clockwiseRadians));
                pointerY = (float) (radius * Math.sin(clockwiseRadians));
                canvas.drawCircle(pointerX, pointerY, huePaint.getStrokeWidth(), borderPaint);
                canvas.drawCircle(pointerX, pointerY, huePaint.getStrokeWidth(), strokePaint);
            }
            textpaint.setColor(Color.WHITE);
            textpaint.setShadowLayer(4, 0, 0, Color.BLACK);
            textpaint.setTextSize(right/3f);
            textpaint.setAntiAlias(true);
            // The label is placed by shifting left by half the text size rather than by measuring
            // its width; its baseline sits 1.4 times size below the centre, inside the swatch.
            canvas.drawText(text, 0f - textpaint.getTextSize() / 2f, (float) (size * 1.4) + 2f, textpaint);
            // While a press that began on the swatch is under way, an outline is drawn 4 px
            // outside the swatch. It is opaque while the finger is over the swatch and half
            // transparent once it slides off. Style and color are then restored, because
            // borderPaint also fills the swatch and the markers.
            if (dragging) {
                int color = borderPaint.getColor();
                borderPaint.setStyle(Paint.Style.STROKE);
                if (pressed) {
                    borderPaint.setAlpha(255);
                } else {
                    borderPaint.setAlpha(128);
                }
                float padding = 4f;
                outlineBounds.set(left - padding, top - padding, right + padding, bottom + padding);
                canvas.drawRoundRect(outlineBounds, 3f, 3f, borderPaint);
                borderPaint.setStyle(Paint.Style.FILL);
                borderPaint.setColor(color);
            }
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width fits the ring's diameter of 2*size. The height of 2.8*size leaves room for
            // the swatch, which ends 1.5*size below a centre placed at size, i.e. 2.5*size down.
            setMeasuredDimension(size * 2, (int) (height * 2.8));
        }

        private float getHue(int color) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            return hsv[0];
        }

        /**
         * Blends one channel linearly: amount 0 gives colorA and 1 gives colorB. E.g. 0 to 255 at
         * 0.5 gives Math.round(127.5) = 128.
         */
        private int interpolate(int colorA, int colorB, float amount) {
            return Math.round((colorB - colorA) * amount) + colorA;
        }

        /**
         * Maps a position from 0 to 1 onto evenly spaced stops. With the seven hue stops, unit
         * 0.25 gives p = 1.5, so i = 1 and the result is a half-way blend of stops 1 and 2.
         */
        private int colorAt(final int[] colors, final float unit) {
            int color;
            if (unit <= 0) {
                color = colors[0];
            } else if (unit >= 1) {
                color = colors[colors.length - 1];
            } else {
                float p = unit * (colors.length - 1);
                int i = (int)p;
                p -= i;

                // now p is just the fractional part [0...1) and i is the index
                int c0 = colors[i];
                int c1 = colors[i+1];
                int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
                int r = interpolate(Color.red(c0), Color.red(c1), p);
                int g = interpolate(Color.green(c0), Color.green(c1), p);
                int b = interpolate(Color.blue(c0), Color.blue(c1), p);
                color = Color.argb(a, r, g, b);
            }
            return color;
        }

        private int hsvToColor(float hue, float saturation, float vibrance) {
            float[] hsv = new float[3];
            // Clamping turns out-of-range touch positions into valid HSV, and keeps hue inside [0,
            // 360).
            if (hue>=360f) {
                hue=359f;
            } else if (hue<0f){
                hue=0f;
            }
            if (saturation>1f) {
                saturation=1f;
            } else if (saturation<0){
                saturation=0f;
            }
            if (vibrance>1f) {
                vibrance=1f;
            } else if (vibrance<0){
                vibrance=0f;
            }
            hsv[0] = hue;
            hsv[1] = saturation;
            hsv[2] = vibrance;
            return Color.HSVToColor(hsv);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Converts the pointer to centre-relative coordinates; the horizontal offset uses size
            // and the vertical one height, which the constructor sets equal.
            pointerX = event.getX() - size;
            pointerY = event.getY() - height;
            float r = (float) Math.sqrt(pointerX * pointerX + pointerY * pointerY);
            boolean backToCenter = false;
            onHueRing = false;
            inSquare = false;
            // Inside radius size, the outer band ringWidth wide is the ring, and anything further
            // in counts only if it falls in the square. Beyond the ring, only the swatch rectangle
            // matters. E.g. size 200 makes the band radius 180 to 200 and the swatch y from 240 to
            // 300.
            if (r <= size) {
                if (r > (size - ringWidth)) {
                    onHueRing = true;
                } else {
                    if (pointerX >= left && pointerX < right &&
                            pointerY >= left && pointerY < right) {
                        inSquare = true;
                    }
                }
            } else {
                if (pointerX >= left && pointerX < right &&
                        pointerY >= top && pointerY < bottom) {
                    backToCenter = true;
                }
            }
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // dragging records that the gesture began on the swatch. Later moves then only
                    // toggle pressed, and ACTION_UP reports a color only when it is set.
                    dragging = backToCenter;
                    if (backToCenter) {
                        pressed = true;
                        invalidate();
                        break;
                    }
                    // a press outside the OK box selects a color right away
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        if (pressed != backToCenter) {
                            pressed = backToCenter;
                            invalidate();
                        }
                    } else if (onHueRing) {
                        float clockwiseRadians = (float) Math.atan2(pointerY, pointerX);
                        // atan2 returns -π to π. Dividing by 2π and adding 1 to negative results
                        // maps the angle to 0 to 1 around the ring, e.g. -π/2 becomes 0.75.
                        float unit = clockwiseRadians / (2f * (float) Math.PI);
                        if (unit < 0) unit += 1;
                        selectedColor = colorAt(hueColors, unit);
                        borderPaint.setColor(selectedColor);
                        hue = getHue(selectedColor);
                        linearShader = new LinearGradient(left, 0, right, 0, gradientColors ,null, Shader.TileMode.CLAMP);
                        fillPaint.setShader(linearShader);
                        invalidate();
                    } else if (inSquare) {
                        // The horizontal offset inside the square sets saturation and the vertical
                        // offset sets value, each as a fraction of size.
                        selectedColor = hsvToColor(hue, (pointerX-left) / size, (pointerY-left) / height);
                        borderPaint.setColor(selectedColor);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (backToCenter) {
                            // The swatch color is reported; every selection branch sets
                            // borderPaint to selectedColor, so the two match.
                            listener.onColorSelected(borderPaint.getColor());
                        }
                        dragging = false;
                        invalidate();
                    }
                    break;
            }
            // Returning true claims the gesture, so the moves and the release that follow
            // ACTION_DOWN are delivered here.
            return true;
        }

    }
}
