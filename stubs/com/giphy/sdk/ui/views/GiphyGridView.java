/* Replacement for the Giphy UI SDK's grid (served by no registry): it asks a Giphy-style search API ({base}gifs/trending, {base}stickers/search?q=...) at the base address of its setting GiphyGridView.apiBaseUrl (the system property "giphy.api.url"; unset, the grid stays empty), shows the answer as a grid of thumbnails, and hands a tapped result to its callback. */
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.ui.GiphyLoadingProvider;
import com.giphy.sdk.ui.pagination.GPHContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Trending ({base}{type}/trending) or a search ({base}{type}/search?q=...) of the content's media type; each result's images.downsized is its GIF. */
public class GiphyGridView extends FrameLayout {
    /** The search API's base address, e.g. "http://127.0.0.1:8080/v1/". */
    public static String apiBaseUrl = System.getProperty("giphy.api.url");
    private static final OkHttpClient client = new OkHttpClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Media> results = new ArrayList<>();
    private final GridLayoutManager layoutManager;
    private final RecyclerView grid;
    private int spanCount = 3;
    private GiphyLoadingProvider loadingProvider;
    private boolean showCheckeredBackground;
    private GPHGridCallback callback;
    private GPHContent content;
    private Call call;

    public GiphyGridView(Context context) { this(context, null); }
    public GiphyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new RecyclerView(context);
        layoutManager = new GridLayoutManager(context, spanCount);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(new Thumbnails());
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 1 lays the grid out vertically, 0 horizontally. */
    public void setDirection(int direction) { layoutManager.setOrientation(direction == 0 ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL); }
    public void setSpanCount(int spanCount) { this.spanCount = spanCount; layoutManager.setSpanCount(spanCount); }
    public int getSpanCount() { return spanCount; }
    public void setGiphyLoadingProvider(GiphyLoadingProvider provider) { this.loadingProvider = provider; }
    /**
     * The flag is stored but never read here, so no checkered background is drawn behind results,
     * unlike the Giphy SDK's grid.
     */
    public void setShowCheckeredBackground(boolean show) { this.showCheckeredBackground = show; }
    public void setCallback(GPHGridCallback callback) { this.callback = callback; }
    public GPHContent getContent() { return content; }

    /** Asks the API for the content; the grid then shows what it answered (nothing on an error) and the callback gets the count. */
    public void setContent(GPHContent content) {
        this.content = content;
        if (call != null) call.cancel();
        if (apiBaseUrl == null) {
            show(new ArrayList<>());
            return;
        }
        String type = content.mediaType == MediaType.gif ? "gifs" : content.mediaType == MediaType.sticker ? "stickers" : content.mediaType.name();
        String url = content.query == null ? apiBaseUrl + type + "/trending"
                : apiBaseUrl + type + "/search?q=" + Uri.encode(content.query);
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call c, @NonNull IOException e) {
                if (!c.isCanceled()) main.post(() -> show(new ArrayList<>()));
            }

            @Override
            public void onResponse(@NonNull Call c, @NonNull Response response) throws IOException {
                List<Media> found = new ArrayList<>();
                try {
                    JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject d = data.getJSONObject(i).getJSONObject("images").getJSONObject("downsized");
                        found.add(new Media(new Media.Images(new Image(d.getString("url"), d.optInt("width"), d.optInt("height")))));
                    }
                } catch (Exception e) {
                    found.clear();
                }
                if (!c.isCanceled()) main.post(() -> show(found));
            }
        });
    }

    private void show(List<Media> found) {
        results.clear();
        results.addAll(found);
        grid.getAdapter().notifyDataSetChanged();
        if (callback != null) callback.contentDidUpdate(results.size());
    }

    /** Each cell shows the loading drawable until the GIF's first frame is fetched; a tap selects its result. */
    private class Thumbnails extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / spanCount));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            Media media = results.get(position);
            view.setImageDrawable(loadingProvider != null ? loadingProvider.getLoadingDrawable(position) : null);
            view.setTag(media);
            view.setOnClickListener(v -> { if (callback != null) callback.didSelectMedia(media); });
            client.newCall(new Request.Builder().url(media.getImages().getDownsized().getGifUrl()).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call c, @NonNull IOException e) { }

                @Override
                public void onResponse(@NonNull Call c, @NonNull Response response) throws IOException {
                    byte[] bytes = response.body().bytes();
                    // BitmapFactory decodes only a GIF's first frame, so each cell shows a still
                    // image, unlike the Giphy SDK's grid, which plays the GIF.
                    android.graphics.Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    main.post(() -> { if (frame != null && view.getTag() == media) view.setImageBitmap(frame); });
                }
            });
        }

        @Override
        public int getItemCount() { return results.size(); }
    }
}
