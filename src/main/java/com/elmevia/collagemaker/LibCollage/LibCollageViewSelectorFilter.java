/*
 * Shows a horizontal strip of filter thumbnails with captions so the user can pick an effect for
 * the image selected in the template editor. The constructor inflates the layout, stores the list
 * view and close button in static fields, and attaches an adapter that builds one row per entry of
 * ImageIds, pairing each drawable with the caption at the same index in filterNames. Tapping a row
 * sets the static isClicked flag and passes the row position to the editor's template view. The
 * close button shows the editor's sub-function bar again, tears down any open filter bar, and
 * swaps the edited bitmap into the editor's source list. Because these fields are static, their
 * state is shared with other classes and across every instance of this view.
 */
package com.elmevia.collagemaker.LibCollage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.elmevia.collagemaker.R;
import com.elmevia.collagemaker.templates.TemplateEditor;
import com.elmevia.collagemaker.templates.TemplateView;

import java.util.LinkedList;
import java.util.List;

public class LibCollageViewSelectorFilter extends FrameLayout {

    /**
     * Thumbnail drawable for each list position. Its length is the adapter's row count, so
     * filterNames must have at least as many entries or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Integer[] ImageIds = {R.drawable.ifnashvillefilter, R.drawable.if1977filter,
      R.drawable.ifamarofilter, R.drawable.ifbrannanfilter,
      R.drawable.ifearlybirdfilter, R.drawable.ifhefefilter,
      R.drawable.ifhudsonfilter, R.drawable.ifinkwellfilter,
      R.drawable.iflomofilter, R.drawable.iflordkelvinfilter,
      R.drawable.ifnashvillefilter, R.drawable.ifrisefilter,
      R.drawable.ifsierrafilter, R.drawable.ifsutrofilter,
      R.drawable.iftoasterfilter, R.drawable.ifvalenciafilter,
      R.drawable.ifwaldenfilter, R.drawable.ifxprollfilter,
      R.drawable.contrastfilter, R.drawable.colorinvertfilter,
      R.drawable.pixelationfilter, R.drawable.huefilter,
      R.drawable.gammafilter, R.drawable.sepiafilter,
      R.drawable.grayscalefilter, R.drawable.sharpenfilter,
      R.drawable.sobeledgedetection, R.drawable.embossfilter,
      R.drawable.posterizefilter, R.drawable.filtergroup,
      R.drawable.saturationfilter, R.drawable.exposurefilter,
      R.drawable.highlightshadowfilter, R.drawable.monochromefilter,
      R.drawable.vignettefilter, R.drawable.tonecurvefilter,
      R.drawable.differenceblendfilter, R.drawable.colorburnblendfilter,
      R.drawable.colordodgeblendfilter, R.drawable.darkenblendfilter,
      R.drawable.dissolveblendfilter, R.drawable.exclusionblendfilter,
      R.drawable.hardlightblendfilter, R.drawable.lightenblendfilter,
      R.drawable.addblendfilter, R.drawable.divideblendfilter,
      R.drawable.multiplyblendfilter, R.drawable.overlayblendfilter,
      R.drawable.screenblendfilter, R.drawable.alphablendfilter,
      R.drawable.colorblendfilter, R.drawable.hueblendfilter,
      R.drawable.saturationblendfilter, R.drawable.luminosityblendfilter,
      R.drawable.linearburnblendfilter, R.drawable.softlightblendfilter,
      R.drawable.subtractblendfilter, R.drawable.chromakeyblendfilter,
      R.drawable.lookupfilter};
    /**
     * Set to true by any thumbnail tap and never reset in this class. Being static, it stays
     * readable from other classes after the tap.
     */
    public static boolean isClicked = false;
    /**
     * Static, so it holds the close button of the most recently built instance; constructing a
     * second view overwrites it.
     */
    public static ImageView ivCloseEffect;
    /**
     * Static reference to the most recently inflated list; dispose clears it to null.
     */
    public static HorizontalListView scrollView;
    /**
     * Filled only by initData. The adapter takes its captions from filterNames and its images from
     * ImageIds, not from this registry.
     */
    FilterRegistry registry = new FilterRegistry();
    /**
     * Caption for each list position, read by getView with the same index as ImageIds.
     */
    String[] filterNames = {"Normal", "1977",
      "Amaro",
      "Brannan", "Earlybird",
      "Hefe",
      "Hudson", "Inkwell",
      "Lomo", "LordKelvin",
      "Nashville",
      "Rise", "Sierra",
      "sutro",
      "Toaster", "Valencia",
      "Walden", "Xproll", "Contrast", "Invert",
      "Pixelation", "Hue", "Gamma",
      "Sepia", "Grayscale",
      "Sharpness", "SobelEdgeDetection", "Emboss",
      "Posterize", "GroupedFilters",
      "Saturation", "Exposure", "HighlightShadow",
      "Monochrome", "Vignette",
      "ToneCurve",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Blend",
      "Lookup"
    };
    /**
     * Created during field initialisation, which runs before the constructor body, so it already
     * exists when setAdapter is called.
     */
    private BaseAdapter adapter = new FilterAdapter();

    /**
     * Inflating with attachToRoot set to true adds the layout as a child of this FrameLayout. That
     * is why the following findViewById calls on this view can find the list and the close button.
     */
    public LibCollageViewSelectorFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.collage_lib_collage_sel_filter2, this, true);
        scrollView = (HorizontalListView) findViewById(R.id.horizontalListView2);
        ivCloseEffect = (ImageView) findViewById(R.id.ivCloseEffect);
        scrollView.setAdapter(adapter);
        ivCloseEffect.setOnClickListener(new CloseClickListener());
    }

    /**
     * Scales the bitmap so its shorter side equals edgeLength, then crops a centred edgeLength
     * square. For example, a 400x300 bitmap with edge 130 gives longerEdge = 130*400/300 = 173
     * under integer division, so it is scaled to 173x130. The crop then starts at x = (173-130)/2
     * = 21, y = 0 and is 130x130.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {

        // A null bitmap or a non-positive edge returns null without touching anything.
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }
        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
        // Both sides must exceed edgeLength. Otherwise result is still the original bitmap object
        // and is returned as-is, neither scaled nor copied.
        if (widthOrg > edgeLength && heightOrg > edgeLength) {
            int longerEdge = (int) (edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg));
            int scaledWidth = widthOrg > heightOrg ? longerEdge : edgeLength;
            int scaledHeight = widthOrg > heightOrg ? edgeLength : longerEdge;
            Bitmap scaledBitmap;
            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            } catch (Exception e) {
                return null;
            }

            int xTopLeft = (scaledWidth - edgeLength) / 2;
            int yTopLeft = (scaledHeight - edgeLength) / 2;
            try {
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength);
                // The intermediate scaled copy is recycled once a separate crop exists. Only the
                // cropped result is returned to the caller.
                if (result != scaledBitmap) {
                    scaledBitmap.recycle();
                }
            } catch (Exception e) {
                // A failed crop also returns null. In that case the scaled copy from the step
                // above is not recycled here.
                return null;
            }
        }

        return result;
    }

    /**
     * Clears only the static list reference; ivCloseEffect and the adapter remain set.
     */
    public void dispose() {
        if (scrollView != null) {
            scrollView = null;
        }
    }

    /**
     * Records name/type pairs in call order. The lists are never cleared, so calling this twice
     * appends a second copy of every pair.
     */
    public void initData() {
        registry.addFilter("normal", FilterType.NORMAL);
        registry.addFilter("1977", FilterType.I_1977);
        registry.addFilter("Amaro", FilterType.I_AMARO);
        registry.addFilter("Brannan", FilterType.I_BRANNAN);
        registry.addFilter("Earlybird", FilterType.I_EARLYBIRD);
        registry.addFilter("Hefe", FilterType.I_HEFE);
        registry.addFilter("Hudson", FilterType.I_HUDSON);
        registry.addFilter("Inkwell", FilterType.I_INKWELL);
        registry.addFilter("Lomo", FilterType.I_LOMO);
        registry.addFilter("LordKelvin", FilterType.I_LORDKELVIN);
        registry.addFilter("Nashville", FilterType.I_NASHVILLE);
        registry.addFilter("Rise", FilterType.I_RISE);
        registry.addFilter("Sierra", FilterType.I_SIERRA);
        registry.addFilter("sutro", FilterType.I_SUTRO);
        registry.addFilter("Toaster", FilterType.I_TOASTER);
        registry.addFilter("Valencia", FilterType.I_VALENCIA);
        registry.addFilter("Walden", FilterType.I_WALDEN);
        registry.addFilter("Xproll", FilterType.I_XPROII);
        registry.addFilter("Contrast", FilterType.CONTRAST);
        registry.addFilter("Invert", FilterType.INVERT);
        registry.addFilter("Pixelation", FilterType.PIXELATION);
        registry.addFilter("Hue", FilterType.HUE);
        registry.addFilter("Gamma", FilterType.GAMMA);
        registry.addFilter("Sepia", FilterType.SEPIA);
        registry.addFilter("Grayscale", FilterType.GRAYSCALE);
        registry.addFilter("Sharpness", FilterType.SHARPEN);
        registry.addFilter("Sobel Edge Detection", FilterType.SOBEL_EDGE_DETECTION);
        registry.addFilter("Emboss", FilterType.EMBOSS);
        registry.addFilter("Posterize", FilterType.POSTERIZE);
        registry.addFilter("GroupedFilters", FilterType.FILTER_GROUP);
        registry.addFilter("Saturation", FilterType.SATURATION);
        registry.addFilter("Exposure", FilterType.EXPOSURE);
        registry.addFilter("HighlightShadow", FilterType.HIGHLIGHT_SHADOW);
        registry.addFilter("Monochrome", FilterType.MONOCHROME);
        registry.addFilter("Vignette", FilterType.VIGNETTE);
        registry.addFilter("ToneCurve", FilterType.TONE_CURVE);
        registry.addFilter("Blend (Difference)", FilterType.BLEND_DIFFERENCE);
        registry.addFilter("Blend (Color Burn)", FilterType.BLEND_COLOR_BURN);
        registry.addFilter("Blend (Color Dodge)", FilterType.BLEND_COLOR_DODGE);
        registry.addFilter("Blend (Darken)", FilterType.BLEND_DARKEN);
        registry.addFilter("Blend (Dissolve)", FilterType.BLEND_DISSOLVE);
        registry.addFilter("Blend (Exclusion)", FilterType.BLEND_EXCLUSION);
        registry.addFilter("Blend (Hard Light)", FilterType.BLEND_HARD_LIGHT);
        registry.addFilter("Blend (Lighten)", FilterType.BLEND_LIGHTEN);
        registry.addFilter("Blend (Add)", FilterType.BLEND_ADD);
        registry.addFilter("Blend (Divide)", FilterType.BLEND_DIVIDE);
        registry.addFilter("Blend (Multiply)", FilterType.BLEND_MULTIPLY);
        registry.addFilter("Blend (Overlay)", FilterType.BLEND_OVERLAY);
        registry.addFilter("Blend (Screen)", FilterType.BLEND_SCREEN);
        registry.addFilter("Blend (Alpha)", FilterType.BLEND_ALPHA);
        registry.addFilter("Blend (Color)", FilterType.BLEND_COLOR);
        registry.addFilter("Blend (Hue)", FilterType.BLEND_HUE);
        registry.addFilter("Blend (Saturation)", FilterType.BLEND_SATURATION);
        registry.addFilter("Blend (Luminosity)", FilterType.BLEND_LUMINOSITY);
        registry.addFilter("Blend (Linear Burn)", FilterType.BLEND_LINEAR_BURN);
        registry.addFilter("Blend (Soft Light)", FilterType.BLEND_SOFT_LIGHT);
        registry.addFilter("Blend (Subtract)", FilterType.BLEND_SUBTRACT);
        registry.addFilter("Blend (Chroma Key)", FilterType.BLEND_CHROMA_KEY);
        registry.addFilter("Lookup (Amatorka)", FilterType.LOOKUP_AMATORKA);

    }


    /**
     * Asks centerSquareScaleBitmap for a 130-pixel square of src. A null src yields null there,
     * and a src with a side of 130 or less comes back unchanged.
     */
    public void setSrcBitmap(Bitmap src) {
        centerSquareScaleBitmap(src, 130);
    }

    /**
     * Serves one row per ImageIds entry. Each row is identified only by its position, which is
     * also what the click handler forwards.
     */
    class FilterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ImageIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item object. The position from getItemId is the only identifier this
            // adapter offers.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            // A fresh row is inflated on every call and convertView is not reused, so each
            // returned view carries its own listener.
            View v = layoutInflater.inflate(R.layout.filter_item, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView_filter);
            TextView textname = (TextView) v.findViewById(R.id.effect_name);

            // Indexes filterNames with the same position used for ImageIds on the next line,
            // keeping each caption beside its thumbnail.
            textname.setText(filterNames[position]);
            imageView.setImageResource(ImageIds[position]);
            // Each row gets a new listener that captures its position, so a tap reports the index
            // of the row that was touched.
            v.setOnClickListener(new EffectClickListener(position));
            return v;
        }

        class EffectClickListener implements OnClickListener {

            /**
             * Fixed when the row is built and forwarded unchanged to effect_apply.
             */
            final int position;

            EffectClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Set before the apply call, so it stays true even when effect_apply throws.
                isClicked = true;
                try {
                    // Any exception here is swallowed, including a NullPointerException when
                    // tlView is null. The tap then has no effect apart from setting isClicked.
                    TemplateEditor.tlView.effect_apply(position);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Handles the close button: ends filter editing and writes the edited result back into the
     * editor's state.
     */
    class CloseClickListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            TemplateEditor.bottomSubFunctions.setVisibility(View.VISIBLE);

            // The null check and the reset below make this teardown run once. A second close with
            // no bar open skips dispose and removeFilterBar.
            if (TemplateView.filter_bottom_bar != null) {
                TemplateView.filter_bottom_bar.dispose();
                TemplateEditor.tlView.filterListener.removeFilterBar(TemplateView.filter_bottom_bar);
                TemplateView.filter_bottom_bar = null;
            }
            // Matches by reference (==), not by content. Every slot holding the selected bitmap
            // object is replaced with editedBitmap, while equal but distinct bitmaps are left
            // alone.
            for (int i = 0; i < TemplateEditor.mSrcBitmaps.size(); i++) {
                if (TemplateEditor.mSrcBitmaps.get(i) == TemplateEditor.tlView.getSelBitmap())
                    TemplateEditor.mSrcBitmaps.set(i, TemplateView.editedBitmap);
            }
            // Read after the swap, so mResourceBmp gets whatever getSelBitmap returns at this
            // point.
            TemplateView.mResourceBmp = TemplateEditor.tlView.getSelBitmap();
        }
    }

    /**
     * Keeps two parallel lists that addFilter always grows together, so index i in names describes
     * the type at index i in filters.
     */
    private static class FilterRegistry {
        public List<String> names = new LinkedList<String>();
        public List<FilterType> filters = new LinkedList<FilterType>();

        public void addFilter(final String name, final FilterType filter) {
            names.add(name);
            filters.add(filter);
        }
    }

    /**
     * Filter kinds that initData pairs with display names. The constants are declared in a
     * different order from the registration calls, so an ordinal does not match a registry index
     * or a list position.
     */
    private enum FilterType {
        NORMAL,
        CONTRAST,
        GRAYSCALE,
        SHARPEN,
        SEPIA,
        SOBEL_EDGE_DETECTION,
        FILTER_GROUP,
        EMBOSS,
        POSTERIZE,
        GAMMA,
        BRIGHTNESS,
        INVERT,
        HUE,
        PIXELATION,
        SATURATION,
        EXPOSURE,
        HIGHLIGHT_SHADOW,
        MONOCHROME,
        OPACITY,
        RGB,
        WHITE_BALANCE,
        VIGNETTE,
        TONE_CURVE,
        BLEND_COLOR_BURN,
        BLEND_COLOR_DODGE,
        BLEND_DARKEN,
        BLEND_DIFFERENCE,
        BLEND_DISSOLVE,
        BLEND_EXCLUSION,
        BLEND_SOURCE_OVER,
        BLEND_HARD_LIGHT,
        BLEND_LIGHTEN,
        BLEND_ADD,
        BLEND_DIVIDE,
        BLEND_MULTIPLY,
        BLEND_OVERLAY,
        BLEND_SCREEN,
        BLEND_ALPHA,
        BLEND_COLOR,
        BLEND_HUE,
        BLEND_SATURATION,
        BLEND_LUMINOSITY,
        BLEND_LINEAR_BURN,
        BLEND_SOFT_LIGHT,
        BLEND_SUBTRACT,
        BLEND_CHROMA_KEY,
        BLEND_NORMAL,
        LOOKUP_AMATORKA,
        I_1977,
        I_AMARO,
        I_BRANNAN,
        I_EARLYBIRD,
        I_HEFE,
        I_HUDSON,
        I_INKWELL,
        I_LOMO,
        I_LORDKELVIN,
        I_NASHVILLE,
        I_RISE,
        I_SIERRA,
        I_SUTRO,
        I_TOASTER,
        I_VALENCIA,
        I_WALDEN,
        I_XPROII
    }
}
