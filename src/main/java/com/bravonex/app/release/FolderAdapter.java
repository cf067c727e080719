/*
 * Shows image folders in a ListView, each row with the folder name, an image count and a
 * thumbnail. The arrays of paths, names and counts are read at the same index, in reverse order.
 * Each bind sets a placeholder and decodes the thumbnail on a new thread. The result goes into a
 * shared soft-reference cache, and a Handler message tells the UI thread to set the bitmap.
 * Tapping a row reports the folder path to an ImageSelectorBase context. The delete button asks
 * for confirmation, rewrites the FolderRecord without that folder and reloads the media.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.R;
import com.bravonex.app.common.FolderRecord;
import com.bravonex.baselib.common.ExifUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * paths, names and counts are parallel: getCount uses paths.length, so names and counts must
	 * be at least as long.
	 */
	private String[] paths;
	private String[] names;
	private Integer[] counts;
	public ListView listView;
	/**
	 * Shared with the caller and keyed by image path; a soft entry may be cleared under memory
	 * pressure and is then decoded again. Worker puts and UI reads both lock on this adapter.
	 */
	private HashMap<String, SoftReference<Bitmap>> thumbnailCache;
	private boolean paused;
	/**
	 * Bound to the looper of the thread that builds the adapter; what 0 with obj set to an image
	 * path means that path's thumbnail was decoded.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if ((msg.what == 0) && !paused) {
				synchronized (FolderAdapter.this) {
					// Rows are recycled, so the target view is found by its tag at delivery time;
					// if no row shows this path any more, the result is dropped.
					ImageView imageView = (ImageView) listView.findViewWithTag(msg.obj);
					if (imageView != null) {
						if (thumbnailCache != null) {
							SoftReference<Bitmap> softBitmap = thumbnailCache.get(msg.obj);
							if (softBitmap == null) {
								// A missing entry, or a cleared or recycled bitmap, starts another
								// decode, which posts another message when done.
								loadThumbnail("" + msg.obj);
							} else {
								Bitmap bitmap = softBitmap.get();
								if (bitmap == null || bitmap.isRecycled()) {
									loadThumbnail("" + msg.obj);
								} else
									imageView.setImageBitmap(bitmap);
							}
						}
					}
				}
			}
		}
	};

	public FolderAdapter(Context context, String[] paths, Integer[] count, String[] names, ListView listView, HashMap<String, SoftReference<Bitmap>> thumbnailCache) {
		this.context = context;
		this.paths = paths;
		this.names = names;
		this.counts = count;
		this.listView = listView;
		this.thumbnailCache = thumbnailCache;

	}

	@Override
	public int getCount() {
		return this.paths.length;
	}

	@Override
	public Object getItem(int index) {
		return this.paths[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) 
		{
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.img_folder_list_edit_item, null);
		}
		RelativeLayout ll =view.findViewById(R.id.left_layout);
		// Position p reads index length-1-p, so with 3 paths position 0 shows paths[2]; every
		// array in this row must use the same reversed index.
		ll.setTag(paths[paths.length-1-position]);
		ll.setOnClickListener(this);
		TextView pathTextView = view.findViewById(R.id.pic_path);
		TextView countTextView = view.findViewById(R.id.pic_count);
		
		// delete album button
		ImageButton deleteButton = ll.findViewById(R.id.btn_delete);
		// The row area and this button share one listener; onClick tells them apart by view id,
		// and both carry the folder path as tag.
		deleteButton.setOnClickListener(this);
		deleteButton.setTag(paths[paths.length-1-position]);
		
		pathTextView.setText(getFolderName(paths.length-1-position));
		countTextView.setText(getCountLabel(paths.length-1-position));

		ImageView firstPicImg = view.findViewById(R.id.first_pic);
		firstPicImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// The names entry is both the file decoded for the thumbnail and the tag the handler uses
		// to find this view.
		String tag = names[paths.length-1-position];
		firstPicImg.setTag(tag);
		try {
			// The placeholder is set first so a recycled row does not keep the previous folder's
			// picture; an OutOfMemoryError here is logged and the bind goes on.
			firstPicImg.setImageResource(R.drawable.default_img);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (!this.paused)
		{
			// The cache is not consulted here; every bind while not paused starts a new decode
			// thread, and the handler then sets the bitmap.
			loadThumbnail(tag);
		}

		return view;
	}

	private String getFolderName(int position) {
		String p = this.paths[position];
		String path = p.substring(0, p.length());
		int index = path.lastIndexOf("/");
		// Returns the text after the last '/': '/sdcard/DCIM/Camera' gives 'Camera'; with no '/',
		// lastIndexOf gives -1 and the whole path is returned.
		return path.substring(index + 1);
	}

	private String getCountLabel(int position) {
		// A count of 12 gives '(12)'; a null entry prints '(null)'.
		return "(" + counts[position] + ")";
	}

	private void loadThumbnail(final String path) {
		String state = Environment.getExternalStorageState();
		// Without mounted external storage no thread starts and a toast is shown on every call.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this.context, R.string.sd_card_unmounted_warning, Toast.LENGTH_LONG).show();
			return;
		}

		Thread thread = new Thread() {
			public void run() {
				if (!paused) {
					try {
						Bitmap thumbnail = decodeThumbnail(path);
						if (thumbnail != null) {
							if ((thumbnailCache != null) && !paused) {
								SoftReference<Bitmap> softRef = new SoftReference<>(thumbnail);
								synchronized (FolderAdapter.this) {
									// Locked because the handler reads the same map on the UI
									// thread.
									thumbnailCache.put(path, softRef);
								}
							}
							// Sent even when nothing was cached; the handler ignores it while
							// paused.
							Message m = Message.obtain();
							m.what = 0;
							m.obj = path;
							handler.sendMessage(m);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		};
		thread.start();

	}

	public Bitmap decodeThumbnail(String mImagePath) {
		Bitmap bm = null;
		Bitmap thumbnail = null;

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bounds-only decode overwrites outWidth and fills outHeight, and returns no
			// bitmap.
			opts.outWidth = 100;
			opts.inJustDecodeBounds = true;
			thumbnail = BitmapFactory.decodeFile(mImagePath, opts);

			opts.inJustDecodeBounds = false;
			// The sample size is roughly the longer side over 200, rounded up. 4000x3000 gives
			// 200, then 20. 1100 px gives 55, which is raised to 65 and divided to 6. Sides under
			// 20 px give 0, which is clamped to 1.
			int scale = (opts.outWidth > opts.outHeight) ? (opts.outWidth / 20) : (opts.outHeight / 20);
			if (scale % 10 != 0)
				scale = scale + 10;
			scale = scale / 10;
			if (scale <= 0) {
				scale = 1;
			}
			opts.inSampleSize = scale;
			thumbnail = BitmapFactory.decodeFile(mImagePath, opts);
			// The sampled bitmap and its path go to ExifUtils.rotateBitmap, whose result is
			// returned.
			bm = ExifUtils.rotateBitmap(thumbnail, mImagePath);

		} catch (Exception e) {
			if ((thumbnail != null) && !thumbnail.isRecycled()) {
				thumbnail.recycle();
			} else {
				bm = thumbnail;
			}

			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			if ((thumbnail != null) && !thumbnail.isRecycled()) {
				thumbnail.recycle();
			} else {
				bm = thumbnail;
			}

			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
		// Only the delete button is matched by id; any other clicked view is treated as a row
		// whose tag is the folder path.
		if (view.getId() == R.id.btn_delete)
		{ possiblyShowDeleteDialog(view); }
		// else continue with select album
		else {
			// Selection is reported only when the context is an ImageSelectorBase; otherwise the
			// click does nothing.
			if (this.context instanceof ImageSelectorBase) {
				((ImageSelectorBase) this.context).onPathSelected(view.getTag().toString());
			}
		}
	}
	
	// delete album
	private void possiblyShowDeleteDialog(final View view) {
		// Nothing changes until the positive button; the negative one only closes the dialog.
		new AlertDialog.Builder(context).setMessage(context.getString(R.string.folder_delete))
				.setPositiveButton(context.getString(R.string.folder_delete_ok), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String delFolder = view.getTag().toString();
								try {
									JSONArray newFoldeArray = new JSONArray();
									JSONArray srcArray = FolderRecord.getRecord(context);
									int j=0;//j is new item index
									for(int i=0;i < srcArray.length();i++) {
										JSONObject srcJobject = srcArray.getJSONObject(i);
										String srcFolder = srcJobject.getString("folder");
										// Every entry whose folder matches is dropped, so
										// duplicates go together; kept entries are rebuilt with
										// only their folder field.
										if (!srcFolder.equals(delFolder)) {
											JSONObject newJobject = new JSONObject();
											newJobject.put("folder", srcFolder);
											newFoldeArray.put(j, newJobject);
											j+=1;
										}
									}
									//write back to the stored record
									String json = "#"+newFoldeArray.toString();
									// The stored text is '#' followed by the array, e.g.
									// '#[{"folder":"/a"}]'.
									FolderRecord.setRecord(context, json);
									//need reset list immediately
									if (context instanceof ImageSelectorBase) {
										((ImageSelectorBase) context).loadMedia();
									}
								} catch (JSONException e) {
									// A JSONException is thrown before setRecord, so the stored
									// record stays as it was.
									e.printStackTrace();
								}
							}
				}).setNegativeButton(context.getString(R.string.folder_delete_cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// cancel, do nothing
						}
				}).create().show();
	}
}
