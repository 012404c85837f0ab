/*
 * Shows one image in a full-screen ImageView built in code. The intent's position and index pick
 * an item from the image list in PlaybackCache, and the file of that name is decoded from the
 * device's storage path.
 */
package com.zallalor.cardvr.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import app.dvr.ui.manager.PlaybackCache;
import app.screen.LockMode;

import com.zallalor.coredvr.MediaItem;
import com.zallalor.dvr.service.ProxyService;

import java.io.File;
import java.util.List;

/**
 * Shows an image of the playback list straight from the card's folder (the storage path), for
 * devices whose card the head unit reads itself.
 */
public class PlayImageActivity extends Activity {

	public ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);

		Intent intent = getIntent();
		List<MediaItem> items = PlaybackCache.getInstance().getItems(intent.getIntExtra("position", 0),
				LockMode.IMAGE);
		int index = PlaybackCache.getInstance().findIndex(items, intent.getIntExtra("index", 0));
		String storagePath = ProxyService.getInstance().getStoragePath();
		// Past the list's end, or without a storage path, the view stays black and untitled.
		if (index < items.size() && storagePath != null) {
			MediaItem item = items.get(index);
			setTitle(item.name);
			// decodeFile returns null for a missing or unreadable file, which leaves the view
			// empty.
			imageView.setImageBitmap(BitmapFactory.decodeFile(new File(storagePath, item.name).getAbsolutePath()));
		}
	}
}
