/*
 * Offers a dialog for choosing a new profile picture, either by taking one with the app's camera
 * screen or by picking an image from the gallery. Both paths start an activity for result on the
 * held activity, with request code 99 for the camera and 98 for the gallery. That activity's
 * result handling must tell the two codes apart.
 */
package com.lanvadex.v2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.google.common.base.Preconditions;
import com.lanvadex.v2.MGCameraActivity;

import org.jetbrains.annotations.NotNull;

public class ProfilePictureUploadListener implements View.OnClickListener {
	public Activity activity;
	
	@Override
	public void onClick(View v) {
		String[] choices = { "Take new picture", "Choose from gallery", "Cancel" };
		AlertDialog.Builder builder = (new AlertDialog.Builder(activity)).
				setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface ignore, int which) {
				// Index 2, "Cancel", has no case and simply lets the dialog close.
				switch (which) {
					case 0:
						startCameraActivity(activity);
						break;
					case 1:
						startImportActivity(activity);
						break;
				}
			}
		}).setTitle("Profile Picture");
		builder.show();
	}
	
	public ProfilePictureUploadListener(@NotNull Activity activity) {
		Preconditions.checkNotNull(activity);
		this.activity = activity;
	}
	
	public static void startCameraActivity(Activity activity) {
		Intent cameraActivity = new Intent(activity, MGCameraActivity.class);
	    // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity in the task
	    // and clears the activities above it, instead of stacking another copy.
	    cameraActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The "profile" extra is the string "true", not a boolean.
	    cameraActivity.putExtra("profile", "true");
	    activity.startActivityForResult(cameraActivity, 99);
	}
	
	public static void startImportActivity(Activity activity) {
	    Intent pictureActivityIntent = new Intent(	
	            Intent.ACTION_PICK, 
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    pictureActivityIntent.setType("image/*");
	    pictureActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    activity.startActivityForResult(pictureActivityIntent,
	            98);
	}
	
}
