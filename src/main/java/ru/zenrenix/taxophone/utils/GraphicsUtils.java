/*
 * Static helpers for bitmaps, drawables and colours. They cover tinting, state-list selectors
 * built from resources, pixel work such as cropping, recolouring and sampling, and rotation,
 * scaling and overlaying. Resource lookups go through the application instance from
 * TaxophoneApplication instead of a context passed in by the caller. Several methods share
 * helpers: drawableToBitmap feeds recolorDrawable and createAlphaMaskDrawable, applyTint backs the
 * resource-based tint getters, and createPressedStateDrawable assembles the selectors for
 * createPressedSelectorFromResources.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Random;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class GraphicsUtils {
    /**
     * Tints whatever drawable the view currently shows and sets it back. tintDrawable mutates and
     * wraps it first, so other users of the same resource keep their colour. A view with no
     * drawable gets null again.
     */
    public static void tintImageView(ImageView imageView, int i) {
        imageView.setImageDrawable(tintDrawable(imageView.getDrawable(), i));
    }

    // Crops fully transparent rows and columns around the bitmap content
    public static Bitmap cropTransparentBorder(Bitmap bitmap) {
        // right and bottom are exclusive bounds. They default to the full size, so a bitmap with
        // no non-zero pixel comes back at its full size.
        int right = bitmap.getWidth();
        int bottom = bitmap.getHeight();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int left = 0;
        findLeft:
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Only the exact value 0 counts as empty, so a pixel with zero alpha but non-zero
                // colour bits still ends the scan.
                if (pixels[y * width + x] != 0) {
                    left = x;
                    break findLeft;
                }
            }
        }

        int top = 0;
        findTop:
        for (int y = 0; y < height; y++) {
            // Columns before left are already known to be empty, so this scan starts at left.
            for (int x = left; x < width; x++) {
                if (pixels[y * width + x] != 0) {
                    top = y;
                    break findTop;
                }
            }
        }

        findRight:
        for (int x = width - 1; x >= left; x--) {
            for (int y = height - 1; y >= top; y--) {
                if (pixels[y * width + x] != 0) {
                    right = x + 1;
                    break findRight;
                }
            }
        }

        findBottom:
        for (int y = height - 1; y >= top; y--) {
            for (int x = width - 1; x >= left; x--) {
                if (pixels[y * width + x] != 0) {
                    bottom = y + 1;
                    break findBottom;
                }
            }
        }
        // Example: in a 10x10 bitmap whose only non-zero pixels span x 3..5 and y 4..6, the scans
        // give left 3, top 4, right 6 and bottom 7, so a 3x3 region is copied.
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    public static Bitmap viewToBitmap(View view) {
        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0. The view therefore measures at the
        // size it wants and is then laid out at that size from the origin.
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        // A view that measures to nothing yields a 1x1 bitmap instead, since createBitmap rejects
        // zero sizes.
        if (measuredWidth <= 0 || measuredHeight <= 0) {
            return createEmptyBitmap();
        }
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        canvas.drawColor(-1, PorterDuff.Mode.SRC_IN);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        }
        view.draw(canvas);
        return bitmapCreateBitmap;
    }

    private static Bitmap createEmptyBitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Builds an oval selector from one colour resource. The factor must lie strictly between 0 and
     * 1, or darkenColor throws. For example, with factor 0.8 a red channel of 200 becomes 160 in
     * the pressed oval.
     */
    public static StateListDrawable createDarkPressedSelector(int colorRes, float factor) {
        Context context = TaxophoneApplication.instance();
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(darkenColor(ContextCompat.getColor(context, colorRes), factor));
        // The pressed state is darkened by factor.
        pressed.setShape(GradientDrawable.OVAL);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(ContextCompat.getColor(context, colorRes));
        normal.setShape(GradientDrawable.OVAL);
        // Order matters here. A StateListDrawable uses the first entry whose states match, and the
        // empty state set added next matches everything, so the pressed entry must come first.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(new int[0], normal);
        return stateListDrawable;
    }

    /**
     * drawable is shown normally and drawable2 while pressed. Entries are added pressed-first for
     * the same first-match reason as in createDarkPressedSelector.
     */
    public static StateListDrawable createPressedStateDrawable(Drawable drawable, Drawable drawable2) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable2);
        stateListDrawable.addState(new int[0], drawable);
        return stateListDrawable;
    }

    /**
     * A BitmapDrawable hands back its own bitmap without any drawing. Any other drawable is drawn
     * into a new ARGB_8888 bitmap at its intrinsic size. A drawable that reports no size, such as
     * -1, gets 1 pixel in that dimension.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth <= 0) {
            intrinsicWidth = 1;
        }
        int intrinsicHeight = drawable.getIntrinsicHeight();
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight <= 0 ? 1 : intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmapCreateBitmap;
    }

    /**
     * Unlike rotateBitmap, the output keeps the source width and height. The image is shifted so
     * its centre sits at the origin, rotated, then shifted to the canvas centre, so any corners
     * that swing outside are clipped.
     */
    private static Bitmap rotateBitmapAroundCenter(Bitmap bitmap, float f) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        Rect rect = new Rect(0, 0, width, height);
        Matrix matrix = new Matrix();
        float fExactCenterX = rect.exactCenterX();
        float fExactCenterY = rect.exactCenterY();
        matrix.postTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
        matrix.postRotate(f);
        matrix.postTranslate(fExactCenterX, fExactCenterY);
        canvas.drawBitmap(bitmap, matrix, new Paint(7));
        matrix.reset();
        return bitmapCreateBitmap;
    }

    /**
     * Averages the red, green and blue channels with integer division and ignores alpha. Pure red
     * (255, 0, 0) gives 85.
     */
    public static int getBrightness(int i) {
        return Math.max(Math.min((Color.red(i) + Color.blue(i) + Color.green(i)) / 3, 255), 0);
    }

    /**
     * Scales each colour channel by factor and truncates, keeping alpha. The factor must be
     * strictly inside 0..1. With factor 0.5, a channel of 201 becomes 100.
     */
    public static int darkenColor(int i, float f) {
        if (f <= 0.0f || f >= 1.0f) {
            throw new IllegalArgumentException("factor must be between 0 and 1.");
        }
        int iAlpha = Color.alpha(i);
        int iRed = Color.red(i);
        int iGreen = Color.green(i);
        return Color.argb(iAlpha, Math.max((int) (iRed * f), 0), Math.max((int) (iGreen * f), 0), Math.max((int) (Color.blue(i) * f), 0));
    }

    /**
     * Decodes the drawable resource and returns the colour of its last pixel, the bottom-right
     * one, with alpha forced to 255. A resource that cannot be decoded as a bitmap gives 0.
     */
    public static int getImageColor(int i) {
        Resources resources = TaxophoneApplication.instance().getResources();
        Bitmap bitmapDecodeResource = BitmapFactory.decodeResource(resources, i);
        if (bitmapDecodeResource == null) {
            return 0;
        }
        int width = bitmapDecodeResource.getWidth();
        int height = bitmapDecodeResource.getHeight();
        int[] iArr = new int[width * height];
        bitmapDecodeResource.getPixels(iArr, 0, width, 0, 0, width, height);
        int i2 = iArr[iArr.length - 1];
        return Color.argb(255, Color.red(i2), Color.green(i2), Color.blue(i2));
    }

    /**
     * Adds the same amount, 255 times factor rounded, to each colour channel, caps each at 255 and
     * keeps alpha. With factor 0.2, a channel of 100 becomes 151, and a channel of 220 caps at
     * 255.
     */
    public static int lightenColor(int i, float f) {
        if (f <= 0.0f || f >= 1.0f) {
            throw new IllegalArgumentException("factor must be between 0 and 1.");
        }
        int iAlpha = Color.alpha(i);
        int iRed = Color.red(i);
        int iGreen = Color.green(i);
        int iBlue = Color.blue(i);
        return Color.argb(iAlpha, Math.min(Math.round(iRed + (255 * f)), 255), Math.min(Math.round(iGreen + (255 * f)), 255), Math.min(Math.round(iBlue + (f * 255)), 255));
    }

    /**
     * Decodes the same way as getImageColor but samples index width + 1 of the row-major pixel
     * array. That is the pixel at column 1 of row 1, so the bitmap needs at least two rows and two
     * columns. Alpha is forced to 255.
     */
    public static int getPixelColorAt(int drawableRes) {
        Resources resources = TaxophoneApplication.instance().getResources();
        Bitmap bitmapDecodeResource = BitmapFactory.decodeResource(resources, drawableRes);
        if (bitmapDecodeResource == null) {
            return 0;
        }
        int width = bitmapDecodeResource.getWidth();
        int height = bitmapDecodeResource.getHeight();
        int[] iArr = new int[width * height];
        bitmapDecodeResource.getPixels(iArr, 0, width, 0, 0, width, height);
        int pixel = iArr[width + 1];
        return Color.argb(255, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
    }

    /**
     * Returns an angle in degrees from 0 inclusive to 360 exclusive, since nextFloat lies in [0,
     * 1).
     */
    public static float getRandomAngle() {
        return (new Random().nextFloat() * 360.0f) + 0.0f;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetHeight, int targetWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The argument order is height, then width. A 100x50 bitmap with targetHeight=200 and
        // targetWidth=300 is scaled 3x across and 4x down.
        matrix.postScale((float) targetWidth / width, (float) targetHeight / height);
        // Filtering is on, so scaled pixels are smoothed rather than repeated.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Loads the drawable twice and tints each copy with its own colour resource. applyTint mutates
     * each copy, so the two tints stay separate. The normal copy goes first and the pressed copy
     * second, matching createPressedStateDrawable's parameters.
     */
    public static StateListDrawable createPressedSelectorFromResources(int drawableRes, int normalColorRes, int pressedColorRes) {
        return createPressedStateDrawable(getColorTintedDrawable(drawableRes, normalColorRes), getColorTintedDrawable(drawableRes, pressedColorRes));
    }

    public static Drawable getDrawable(int i) {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), i);
    }

    /**
     * Tints with the accent colour through tintDrawable. Returns null when the resource yields no
     * drawable.
     */
    public static Drawable getAccentTintedDrawable(int i) {
        Context context = TaxophoneApplication.instance();
        Drawable drawable = ContextCompat.getDrawable(context, i);
        return drawable != null ? tintDrawable(drawable, ContextCompat.getColor(context, R.color.accent)) : null;
    }

    /**
     * Works like getAccentTintedDrawable, with i2 as the colour resource.
     */
    public static Drawable getTintedDrawable(int i, int i2) {
        Context context = TaxophoneApplication.instance();
        Drawable drawable = ContextCompat.getDrawable(context, i);
        return drawable != null ? tintDrawable(drawable, ContextCompat.getColor(context, i2)) : null;
    }

    /**
     * Wraps the mutated drawable with DrawableCompat so setTint also works on older platform
     * versions. Mutating first keeps the tint off other drawables loaded from the same resource.
     * Callers must use the returned drawable, which may be a wrapper rather than the one passed
     * in.
     */
    private static Drawable tintDrawable(Drawable drawable, int i) {
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, i);
        }
        return drawable;
    }

    /**
     * Tints in place through applyTint, without the DrawableCompat wrapper that
     * getAccentTintedDrawable adds.
     */
    public static Drawable getAccentDrawable(int i) {
        return applyTint(ContextCompat.getDrawable(TaxophoneApplication.instance(), i), R.color.accent);
    }

    public static Drawable getColorTintedDrawable(int i, int i2) {
        return applyTint(ContextCompat.getDrawable(TaxophoneApplication.instance(), i), i2);
    }

    /**
     * Converts the drawable to a bitmap, replaces pixel colours in a copied array and returns the
     * result as a new BitmapDrawable, leaving the source drawable untouched. colorRes is a
     * resource id, while keptColor is a raw colour int.
     */
    public static Drawable recolorDrawable(int drawableRes, int colorRes, int keptColor) {
        Context context = TaxophoneApplication.instance();
        Bitmap bitmapDrawableToBitmap = drawableToBitmap(context.getResources().getDrawable(drawableRes));
        if (bitmapDrawableToBitmap == null) {
            return null;
        }
        int width = bitmapDrawableToBitmap.getWidth();
        int height = bitmapDrawableToBitmap.getHeight();
        int color = context.getResources().getColor(colorRes);
        int[] pixels = new int[width * height];
        bitmapDrawableToBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(width, height, bitmapDrawableToBitmap.getConfig());
        for (int index = 0; index < pixels.length; index++) {
            // Pixels exactly equal to keptColor, and fully zero pixels, are kept. Every other pixel,
            // including semi-transparent edge pixels, becomes the solid colour.
            if (pixels[index] != keptColor && pixels[index] != 0) {
                pixels[index] = color;
            }
        }
        bitmapCreateBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), bitmapCreateBitmap);
    }

    /**
     * i is a colour resource id, resolved here. From API 21 DrawableCompat.setTint is used.
     * Earlier versions get a SRC_IN colour filter, which keeps the drawable's alpha shape and
     * replaces its colour. Both paths mutate first, so only this instance is recoloured.
     */
    private static Drawable applyTint(Drawable drawable, int i) {
        if (drawable == null) {
            return null;
        }
        int color = ContextCompat.getColor(TaxophoneApplication.instance(), i);
        if (Build.VERSION.SDK_INT >= 21) {
            DrawableCompat.setTint(drawable.mutate(), color);
        } else {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * The output has bitmap's size and config. bitmap2 is drawn centred underneath, then bitmap on
     * top at the origin. Offsets use integer halves, so a 100x100 base with a 40x40 overlay puts
     * bitmap2 at (30, 30). A larger bitmap2 gets negative offsets and is clipped.
     */
    public static Bitmap overlayBitmaps(Bitmap bitmap, Bitmap bitmap2) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int width2 = bitmap2.getWidth();
        int height2 = bitmap2.getHeight();
        float f = (width / 2) - (width2 / 2);
        float f2 = (height / 2) - (height2 / 2);
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        canvas.drawBitmap(bitmap2, f, f2, (Paint) null);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        return bitmapCreateBitmap;
    }

    public static Drawable createAlphaMaskDrawable(int i, int i2) {
        Context context = TaxophoneApplication.instance();
        Bitmap bitmapDrawableToBitmap = drawableToBitmap(context.getResources().getDrawable(i));
        if (bitmapDrawableToBitmap == null) {
            return null;
        }
        int width = bitmapDrawableToBitmap.getWidth();
        int height = bitmapDrawableToBitmap.getHeight();
        int color = context.getResources().getColor(i2);
        int[] iArr = new int[width * height];
        bitmapDrawableToBitmap.getPixels(iArr, 0, width, 0, 0, width, height);
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(width, height, bitmapDrawableToBitmap.getConfig());
        for (int i3 = 0; i3 < iArr.length; i3++) {
            iArr[i3] = color & (iArr[i3] >> 24);
        }
        bitmapCreateBitmap.setPixels(iArr, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), bitmapCreateBitmap);
    }

    /**
     * createBitmap with a matrix sizes the result to the rotated bounds. A 100x50 bitmap turned 90
     * degrees comes back 50x100, and other angles enlarge the bitmap to hold the tilted image.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float f) {
        Matrix matrix = new Matrix();
        matrix.postRotate(f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * An angle of exactly 0 is replaced by a random one from getRandomAngle; any other value is
     * used as given. The output keeps the source size.
     */
    public static Bitmap rotateBitmapRandomly(Bitmap bitmap, float f) {
        if (f == 0.0f) {
            f = getRandomAngle();
        }
        return rotateBitmapAroundCenter(bitmap, f);
    }

    /**
     * Puts an accent-coloured icon on the button's right side; a null button does nothing. Below
     * API 23, drawable resource i is tinted through getAccentTintedDrawable. From API 23, i2 must
     * be a layer list whose first layer is a bitmap, or the casts throw. That first layer is
     * tinted in place and the whole layer list is used. A missing drawable or layer leaves the
     * button unchanged.
     */
    public static void setButtonDrawable(Button button, int i, int i2) {
        Drawable drawable;
        if (button != null) {
            Context context = TaxophoneApplication.instance();
            if (Build.VERSION.SDK_INT < 23) {
                drawable = getAccentTintedDrawable(i);
            } else {
                LayerDrawable layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), i2, null);
                drawable = layerDrawable;
                if (drawable == null) {
                    return;
                }
                BitmapDrawable bitmapDrawable = (BitmapDrawable) layerDrawable.getDrawable(0);
                if (bitmapDrawable == null) {
                    return;
                }
                bitmapDrawable.setTint(ContextCompat.getColor(context, R.color.accent));
            }
            button.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, drawable, (Drawable) null);
        }
    }
}
