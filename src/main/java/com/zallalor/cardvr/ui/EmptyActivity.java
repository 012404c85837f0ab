package com.zallalor.cardvr.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finishes in onCreate, so it never stays in the back stack.
 */
public class EmptyActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android throws SuperNotCalledException if this super call is skipped.
		super.onCreate(savedInstanceState);
		// Closes itself right away without showing anything
		finish();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
    }
	
}
