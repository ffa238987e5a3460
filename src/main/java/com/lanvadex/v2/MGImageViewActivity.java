/*
 * Shows one image full screen in a zoomable view, picking where to load it from by an intent
 * extra, and hides the progress bar once a drawable with real height arrives. onCreate injects
 * dependencies, sets the layout and only then binds views, since imageView is used right after.
 * For source type 3 a send button appears that starts an ImageUploadTask for the intent's channel.
 * startConversationActivity opens the conversation for that channel and closes this screen.
 */
package com.lanvadex.v2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.task.network.ImageUploadTask;
import com.lanvadex.v2.util.MGImageManager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGImageViewActivity extends SherlockFragmentActivity {

    @Inject protected RestCompatibility rest;

    @InjectView(R.id.progress_bar)
    ProgressBar pb;

    @InjectView(R.id.image)
    ImageViewTouch imageView;

    // From Intent
    public static final String SOURCE = "source";
    public static final String SOURCE_TYPE = "source_type";
    /**
     * Read from the SOURCE_TYPE extra, defaulting to 0 when absent; 0 matches no case, so nothing
     * loads.
     */
    private byte sourceType;
    public String source;
    public String channel;

    private Button sendButton;

    private static final String TAG = "MGImageViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((MGLanvadex) getApplication()).inject(this);

        setContentView(R.layout.mg_img_view);

        // Must follow setContentView because binding looks up pb and imageView in the inflated
        // layout.
        ButterKnife.inject(this);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setOnDrawableChangedListener(bitmapChangedListener);

        sourceType = getIntent().getByteExtra(SOURCE_TYPE, (byte)0);
        source = getIntent().getStringExtra(SOURCE);

        // Types 1 and 2 load through loadBitmap and loadBitmapFromDisk at FULL size, and 3 through
        // loadBitmapFromBox while also enabling sending; any other value leaves the progress bar
        // showing.
        switch (sourceType) {
            case 1:
                MGImageManager.loadBitmap(source, imageView, MGImageManager.TYPE.FULL);
                break;

            case 2:
                MGImageManager.loadBitmapFromDisk(source, imageView, MGImageManager.TYPE.FULL);
                break;

            case 3:

                MGImageManager.loadBitmapFromBox(source, imageView);

                sendButton = (Button)findViewById(R.id.send_button);
                sendButton.setOnClickListener(sendListener);
                sendButton.setVisibility(View.VISIBLE);

                // Read only in this case, so channel stays null for the other source types.
                channel = getIntent().getStringExtra("channel");

                break;
        }
    }

    @NotNull
    private ImageViewTouchBase.OnDrawableChangeListener bitmapChangedListener = new ImageViewTouchBase.OnDrawableChangeListener() {
        @Override public void onDrawableChanged(@Nullable Drawable drawable) {

            // Skips null drawables and those reporting an intrinsic height below 1, which Android
            // uses for drawables without a fixed size.
            if (drawable != null && (drawable.getIntrinsicHeight() >= 1)) {

                // sendButton is assigned only for type 3, so this check keeps other types from
                // touching a null button.
                if (sourceType == 3)
                    sendButton.setVisibility(View.VISIBLE);

                pb.setVisibility(View.GONE);
            }
        }
    };

    @NotNull
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override public void onClick(View view) {

            // The task gets this activity plus the channel as its only argument.
            ImageUploadTask uploadTask = new ImageUploadTask(MGImageViewActivity.this);
            uploadTask.customExecute(new String[]{channel});
        }
    };

    public void startConversationActivity() {

        Intent conversationIntent = new Intent(this, MGConversationActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses an existing conversation screen in the stack and drops
        // those above it; finish then removes this screen too.
        conversationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        conversationIntent.putExtra("channel", channel);

        startActivity(conversationIntent);
        finish();
    }

    public void printStackTrace(Exception ex) {
        MGLanvadex.printStackTrace(ex, TAG);
    }

}
