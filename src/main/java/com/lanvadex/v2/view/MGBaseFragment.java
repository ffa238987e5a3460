/*
 * Base for the app's fragments. It injects dependencies through the application object in onCreate
 * and makes the protected view visible again on each start. Subclasses must supply a label and a
 * refresh action.
 */
package com.lanvadex.v2.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvadex.v2.MGLanvadex;

import org.jetbrains.annotations.Nullable;

public abstract class MGBaseFragment extends SherlockFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MGLanvadex) getActivity().getApplication()).inject(this);
	}
	
	protected abstract String getLabel();
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Returns no view, so subclasses build and return their own.
		return null;
	}
	
	protected View view;
	
	@Override
	public void onStart() {
		super.onStart();
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public abstract void refresh();

}
