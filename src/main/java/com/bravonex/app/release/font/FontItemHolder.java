/*
 * Holds the views of one font row and switches them between the progress, downloaded and download
 * states. Icon clicks are sent to a FontItemListener. The font is held weakly, so clicks are
 * ignored once it is unset or collected. The public view fields must be set before any show method
 * runs.
 */
package com.bravonex.app.release.font;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravonex.app.R;

import java.lang.ref.WeakReference;

public class FontItemHolder
{
	/**
	 * Callbacks used by the row: delete by folder and key, download by list position, find a
	 * position by key, and a notice after a download.
	 */
	public interface FontItemListener {
		public void deleteFont(String downloadDir, String key);
		public void downloadFont(int position);
		public int findFontIndex(String fontPri);
		public void onDownloaded();
	}
	
	public ImageView previewImage;
	public ImageView actionIcon;
	public ProgressBar progressBar;
	public TextView  statusText;
	public View rootView;
	private FontItemListener listener = null;
	private WeakReference<ProgressTarget> fontRef;
	
	public FontItemHolder(final FontItemListener listener) 
	{ 
		this.listener = new WeakReference<>(listener).get(); 
	}
	
	public ProgressTarget getFont() 
	{ 
		if (fontRef == null)
			return null;
		return fontRef.get(); 
	}
	        
	public void setFont(final ProgressTarget font) 
	{ 
		fontRef = new WeakReference<>(font); 
	}
	        
	public void showProgress() 
	{
	    progressBar.setVisibility(View.VISIBLE);
	    statusText.setVisibility(View.GONE);
	    actionIcon.setVisibility(View.GONE);
	}
	
	public void showDeleteIcon()
	{
		// The listener is told first; then the icon becomes the recycle button that deletes the
		// font.
		if (listener != null)			
			listener.onDownloaded();
		progressBar.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		actionIcon.setImageResource(R.drawable.icon_gallery_recycle);
		actionIcon.setBackgroundResource(R.drawable.btn_selector_font_layout_bg);
		actionIcon.setVisibility(View.VISIBLE);
		actionIcon.setClickable(true);
		actionIcon.setOnClickListener(e -> onDeleteClick(e));
	}		
	
	private void onDeleteClick(final View view)
	{
		if (listener == null || getFont() == null) 
			return;
		
		// The recycle icon shown after a download calls deleteFont with the font key.
		listener.deleteFont(DownloadTask.downloadDir, getFont().getKey());
	}
	
	public void showPending() 
	{
		// Looks the same as progress: the bar is shown, and the text and icon are hidden.
		progressBar.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.GONE);
		actionIcon.setVisibility(View.GONE);
	}
	
	public void showDownloadIcon()
	{
		progressBar.setVisibility(View.GONE);
		actionIcon.setImageResource(R.drawable.icon_fontdownloaded);
		actionIcon.setPadding(0, 0, 0, 0);
		actionIcon.setBackgroundResource(R.color.colourless);
		statusText.setVisibility(View.VISIBLE);
		actionIcon.setVisibility(View.VISIBLE);
		actionIcon.setClickable(true);	          
		// Each call installs a new click listener, replacing the delete action set by
		// showDeleteIcon.
		actionIcon.setOnClickListener(e -> onDownloadClick(e));
	}
	
	private void onDownloadClick(final View view) 
	{
		if (listener == null || getFont() == null) 
			return;		
		int index = listener.findFontIndex(getFont().getKey());
		if (index == -1) return;
		// The download icon downloads the font by its index in the list; an unknown key (-1) is
		// ignored.
		listener.downloadFont(index);
	}


}
