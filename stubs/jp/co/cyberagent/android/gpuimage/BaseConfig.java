// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.BaseConfig.
package jp.co.cyberagent.android.gpuimage;

/** Common base of the sticker and poster configs that Gson reads from their JSON files. */
public class BaseConfig {
}
