/*
 * A base fragment that is the callback for API requests. It shows and hides a blocking progress
 * dialog through a message handler and reports failures as toasts. onCreate builds the dialog,
 * registers default fonts and loads four typefaces from assets for subclasses to use. A subclass
 * sends what 0 with a "message" string to show the dialog. Each API callback here sends what 1 to
 * dismiss it, so overrides should call super. loadImage fetches a bitmap on a background thread
 * and sets it on an ImageView on the UI thread.
 */
package com.branovik.splashidteams4.screens;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.branovik.splashidteams4.api.ApiCallback;
import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.session.FontUtils;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

public class BaseScreenFragment extends Fragment implements ApiCallback {
	Item request = null;
	ProgressDialog progressDialog = null;
	
	int requestCount = 0;
	
	/**
	 * These four typefaces stay null until onCreate loads them, so subclasses may only use them in
	 * views built after onCreate.
	 */
	Typeface typefaceLight = null;
	Typeface typefaceRegular = null;
	Typeface typefaceBold = null;
	Typeface typefaceSemibold = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler depends on this dialog. A message handled before onCreate would hit a null
		// dialog, and the exception is caught and printed by handleMessage.
		progressDialog = new ProgressDialog(getActivity());
		setHasOptionsMenu(true);
		
		FontUtils.setDefaultFont(getActivity(), "DEFAULT", "OpenSans-Regular.ttf");
        FontUtils.setDefaultFont(getActivity(), "MONOSPACE", "OpenSans-Regular.ttf");
        FontUtils.setDefaultFont(getActivity(), "SANS_SERIF", "OpenSans-Regular.ttf");
		
		// Each typeface is read from the activity's assets, which needs the fragment to be
		// attached. This holds in onCreate.
		typefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Light.ttf");
		typefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
		typefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Bold.ttf");
		typefaceSemibold = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Semibold.ttf");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view comes from the Fragment default, so subclasses override this method to inflate
		// their own layout.
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// what == 0 shows the progress dialog with the given message, anything else hides it
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if(msg.what == 0) {
					String text = msg.getData().getString("message");
					progressDialog.setMessage(text);
					// A non-cancelable dialog cannot be closed with the back key. Only a later
					// message whose what is not 0 closes it.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				else {
					progressDialog.dismiss();
				}
			} 
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onSuccess(ApiOperation operation, int statusCode,
			String reason) {
		// Sending 1 dismisses the progress dialog. Every callback below does the same, so any
		// outcome of a request ends the loading state.
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, int resultCode,
			String resultMessage, ArrayList<?> result) {
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, int resultCode,
			String resultMessage, TreeMap<?, ?> result) {
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, int resultCode,
			String resultMessage, Object result) {
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onFailure(ApiOperation operation, final int errorCode, final String errorMessage) {
		handler.sendEmptyMessage(1);
		
		// Callbacks may come after the fragment has left its activity, so the toast is skipped
		// then. It is posted with runOnUiThread because the calling thread is not fixed here.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onError(ApiOperation operation,
			final RequestException exception) {
		handler.sendEmptyMessage(1);
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getActivity(), exception.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Downloads and decodes the image at url on a new thread, then sets the bitmap on imageView on
	 * the UI thread. IO errors are only printed and leave the view unchanged.
	 */
	void loadImage(final String url, final ImageView imageView) {
		Thread t = new Thread() {

			@Override
			public void run() {
				super.run();
				
				try {
				     HttpURLConnection connection =(HttpURLConnection) new URL(url).openConnection();   
				     connection.setDoInput(true);   
				     connection.connect();   
				     InputStream input = connection.getInputStream(); 
				     
				    final Bitmap bitmap = BitmapFactory.decodeStream(input); 
				    
				    // If the fragment has detached by the time the download finishes, the bitmap
				    // is dropped.
				    if(getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
		
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		};
		
		t.start();
	}
}
