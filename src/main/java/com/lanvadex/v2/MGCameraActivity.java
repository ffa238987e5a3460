/*
 * Runs a full-screen camera screen that opens the back or front camera, sizes a SurfaceView
 * preview to the largest fitting preview size and captures one JPEG into the data field. onResume
 * opens the camera through updatePreview, and the surface callbacks configure parameters and start
 * the preview; onPause and surfaceDestroyed release it. The focusing and processing flags keep
 * focus, flip and capture from overlapping. pausePreviewAndUIElements and
 * restartPreviewAndUIElements switch the buttons between capture mode and review mode. Done passes
 * the bytes, the orientation code, the camera side and the profile flag to CameraTask.
 */
package com.lanvadex.v2;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.base.Optional;
import com.lanvadex.v2.task.CameraTask;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.util.MGViewUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGCameraActivity extends SherlockFragmentActivity {

    private static final String TAG = "MGCameraActivity";
    public static final String FILE_NAME = "file_name";
    /**
     * Intent extra key. Only the exact string "true" turns on profile mode, which also starts on
     * the front camera.
     */
    public static final String TAKING_PROFILE = "profile";

    /**
     * Values of flashMode. flashListener cycles through them by index, so the numbering sets the
     * order auto, off, on, auto.
     */
    private static final byte FLASH_MODE_AUTO = 0;
    private static final byte FLASH_MODE_OFF = 1;
    private static final byte FLASH_MODE_ON = 2;

    //device relative
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;

    @InjectView(R.id.preview) SurfaceView preview;
    @InjectView(R.id.back_button) ImageButton back;
    @InjectView(R.id.done_button) ImageButton done;
    @InjectView(R.id.flash_button) ImageButton flash;
    @InjectView(R.id.flip_button) ImageButton flip;
    @InjectView(R.id.snap_button) ImageButton snap;
    @InjectView(R.id.retake) Button retake;

    @Nullable private Camera camera;
    /**
     * Index of the first front-facing camera, filled in onResume; it stays at its previous value,
     * initially 0, when none is found.
     */
    private int frontIndex;

    /**
     * JPEG bytes from the last capture, written by jpegCallback and read by onClickDone.
     */
    private byte[] data;

    /**
     * Holds one of the ORIENTATION_ codes once the orientation listener reports; -1 until then.
     */
    private int mOrientation = -1;

    private OrientationEventListener mOrientationEventListener;

    private int flashMode = FLASH_MODE_AUTO;
    private boolean front = false;
    /**
     * True while an autofocus run is pending; cleared by autoFocusCallback or when autoFocus
     * throws.
     */
    private boolean focusing = false;
    /**
     * True from the start of a capture until the UI returns to capture mode.
     */
    private boolean processing = false;
    private boolean takingProfile;

    @NotNull private Camera.AutoFocusCallback autoFocusCallback =
            new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    focusing = false;
                }
            };

    @NotNull private View.OnClickListener flashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cycles 0 → 1 → 2 → 0, for example from on (2), (2 + 1) % 3 = 0 gives auto.
            flashMode = (flashMode + 1) % 3;
            updateFlashCameraAndUI();
        }
    };

    @NotNull private View.OnClickListener flipListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!focusing && !processing) {
                        // The button stays disabled until surfaceChanged or
                        // restartPreviewAndUIElements enables it again, so a second tap cannot
                        // start another switch mid-way.
                        flip.setEnabled(false);

                        front = !front;

                        updatePreview();
                    }
                }
            };

    @NotNull private View.OnClickListener focusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            focus();
        }
    };

    @NotNull private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Only stores the bytes. The camera leaves its preview stopped after a capture, and it
            // stays stopped until retake restarts it.
            MGCameraActivity.this.data = data;
        }
    };

    @NotNull private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    @NotNull private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, acquire the camera and tell it where
            // to draw.
            if (camera == null) {
                // Normally updatePreview has already opened the camera. This opens one only if
                // none is open, and ends the activity if opening fails.
                try {
                    if (front) {
                        camera = Camera.open(frontIndex);
                    } else {
                        camera = Camera.open();
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                    finish();
                }
            }
            try {
                Camera.Parameters params = camera.getParameters();

                // Any orientation other than landscape, including undefined, is handled as
                // portrait.
                if (getResources().getConfiguration().orientation !=
                        Configuration.ORIENTATION_LANDSCAPE) {
                    params.set("orientation", "portrait");

                    //Set both of these to 90

                    camera.setDisplayOrientation(90);
                    // setDisplayOrientation turns only the on-screen preview, while setRotation
                    // sets the rotation recorded for the captured JPEG, so portrait needs both at
                    // 90.
                    params.setRotation(90);
                } else {
                    params.set("orientation", "landscape");

                    camera.setDisplayOrientation(0);
                    params.setRotation(0);
                }

                // Focus (back camera only)
                if (!front && getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    // Only the back camera gets macro focus, matching focus(), which never runs on
                    // the front camera.
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                }

                // A null result, meaning no supported size fits, leaves the camera's default
                // preview size and the layout unchanged.
                Camera.Size size = getBestPreviewSize(params);
                if (size != null) {
                    params.setPreviewSize(size.width, size.height);

                    // The preview is rotated, so width and height are swapped
                    setPreviewDimensionsInverted(size);
                }

                params.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(params);
                // Only attaches the surface; surfaceChanged starts the preview. On any failure the
                // camera is released, so surfaceChanged then does nothing.
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                releaseCamera();
                printStackTrace(e);
            }
        }

        // Scales the view to the full screen width and keeps the rotated aspect ratio. For
        // example, a 640x480 size becomes 480 wide by 640 high; on a 720 px screen the ratio is
        // 1.5, giving a 720x960 preview.
        private void setPreviewDimensionsInverted(@NotNull Camera.Size size) {
            int width = size.height;
            int height = size.width;

            ViewGroup.LayoutParams lp = preview.getLayoutParams();
            int displayWidth = MGViewUtils.getScreenWidth(MGCameraActivity.this);
            float ratio = (float)displayWidth / width;

            lp.width = displayWidth;
            lp.height  = Math.round(height * ratio);

            preview.setLayoutParams(lp);
        }

        // Keeps the supported size with the largest area whose width fits the screen width and
        // whose height fits the reduced height budget. On equal areas the earlier size wins, and
        // the result is null when no size fits. For example, with a 720 px width, 640x480 fits and
        // 1280x720 is rejected on width.
        @Nullable
        private Camera.Size getBestPreviewSize(@NotNull Camera.Parameters params) {
            Camera.Size biggestYet = null;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();

            // 110 dp of the screen height is left out of the height budget.
            int height = MGViewUtils.getScreenHeight(MGCameraActivity.this) -
                         MGViewUtils.DipToPixels(110);
            int width = MGViewUtils.getScreenWidth(MGCameraActivity.this);

            for (Camera.Size size : sizes) {
                if (size.width <= width && size.height <= height) {
                    if (biggestYet == null) {
                        biggestYet = size;
                    } else {
                        int biggestYetProd = biggestYet.width * biggestYet.height;
                        int currentProd = size.width * size.height;

                        if (currentProd > biggestYetProd) {
                            biggestYet = size;
                        }
                    }
                }
            }

            return biggestYet;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Now that the size is known, set up the camera parameters and
            // begin
            // the preview.
            if (camera != null) {
                // Reapplies the flash parameter and icon to the camera that is now configured.
                updateFlashCameraAndUI();

                // A width of 10 px or less does not start the preview, but the buttons below are
                // still shown and enabled.
                if (w > 10) {
                    camera.startPreview();
                }
                snap.setVisibility(View.VISIBLE);
                flip.setEnabled(true);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing here frees the camera whenever the surface goes away, so surfaceCreated
            // must open or reuse one again.
            if (camera != null) {
                releaseCamera();
            }
        }
    };

    @OnClick(R.id.back_button)
    void onClickBack(View ignore){
        // Releases the camera before finishing so it is not held after the activity closes.
        snap.setEnabled(true);

        if (camera != null) {
            releaseCamera();
        }

        finish();
    }

    @OnClick(R.id.done_button)
    void onClickDone(View ignore){
        // mOrientation holds the value frozen at capture, since both capture paths disable the
        // orientation listener first.
        new CameraTask(mOrientation, data, front, this, takingProfile).customExecute();
    }

    @OnClick(R.id.retake)
    public void clickRetake(View ignore){
        // doInBackground restarts the preview and logs any failure. onPostExecute then returns the
        // buttons to capture mode and re-enables the orientation listener, so mOrientation tracks
        // the device again.
        new MGAsyncTask<Void, Void, Void>(){
            @Nullable @Override public Void doInBackground(Void... ignore) {
                try {
                    camera.startPreview();
                }
                catch (Exception e){
                    printStackTrace(e);
                }

                return null;
            }

            @Override public void onPostExecute(Void ignore) {
              restartPreviewAndUIElements();

              mOrientationEventListener.enable();
            }
        }.customExecute();
    }

    @OnClick(R.id.snap_button)
    public void clickSnap(View ignore){
        // Stopping orientation updates first freezes mOrientation at the pose the picture is taken
        // in.
        mOrientationEventListener.disable();

        takePicture();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String takingProfile = getIntent().getStringExtra(TAKING_PROFILE);

        // A missing extra or any other value means normal mode, which starts on the back camera.
        if ("true".equals(takingProfile)) {
            this.takingProfile = true;
            this.front = true;
        } else {
            this.takingProfile = false;
        }

        getSupportActionBar().hide();
        // Fixes the screen orientation so rotating the device does not change the layout or
        // recreate the activity mid-capture; device pose comes from mOrientationEventListener
        // instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        setContentView(R.layout.mg_camera);
        // Must follow setContentView because injection looks the views up in the content just set.
        ButterKnife.inject(this);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flash.setVisibility(View.GONE);
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            flip.setVisibility(View.GONE);
        }

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Push-buffer type lets the camera feed frames into this surface.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Snap stays hidden until surfaceChanged or restartPreviewAndUIElements shows it.
        snap.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tap-to-focus, flash and flip handlers are attached only on devices with the matching
        // camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            preview.setOnClickListener(focusListener);
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flash.setOnClickListener(flashListener);
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            flip.setOnClickListener(flipListener);
        }

        // Created once and reused across resumes. onPause and capture only disable it.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(MGCameraActivity.this,
                    SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {

                    // Maps degrees to four sectors: 225–314 is landscape normal, 135–224 is
                    // portrait inverted, and 45–134 is landscape inverted. Everything else falls
                    // to portrait normal, including 315–359, 0–44 and -1 (unknown, as when the
                    // device lies flat). For example, 200 gives ORIENTATION_PORTRAIT_INVERTED.
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation < 315 && orientation >= 225) {
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        } else if (orientation < 225 && orientation >= 135) {
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                        } else {
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                        }
                    } else {
                        mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                    }
                }
            };
        }

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        // Looked up on every resume. If no front camera exists, frontIndex keeps its old value.
        Optional<Integer> frontCameraIndex = findFrontFacingCamera();
        if (frontCameraIndex.isPresent()) {
            frontIndex = frontCameraIndex.get();
        }

        // Reopens the camera, then puts the UI back in capture mode and clears processing, so a
        // resume after a capture starts fresh.
        updatePreview();

        restartPreviewAndUIElements();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // The hardware camera key captures like the snap button.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Freezes mOrientation, as clickSnap does.
            mOrientationEventListener.disable();
            takePicture();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Runs only on the back camera with autofocus, when no focus or capture is pending and a
     * camera is open. autoFocusCallback clears focusing when the focus run ends.
     */
    private void focus() {
        if (!front && !focusing && !processing &&
                camera != null && getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            focusing = true;
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                printStackTrace(e);
                focusing = false;
            }
        }
    }

    /**
     * Releases any open camera first, since a device camera can be held by only one Camera object,
     * then opens the one chosen by front. If opening fails, the activity finishes.
     */
    private void updatePreview() {
        if (camera != null) {
            releaseCamera();
        }

        try {
            if (front) {
                camera = Camera.open(frontIndex);
            } else {
                camera = Camera.open();
            }
        } catch (Exception e) {
            printStackTrace(e);
            finish();
        }

        if (preview != null) {
            preview.setVisibility(View.INVISIBLE);
            preview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without an open camera. For the back camera it shows the icon for flashMode,
     * writes the matching flash parameter and enables the button. For the front camera it disables
     * the button and shows the pressed-look icon, leaving flashMode unchanged for the next flip
     * back.
     */
    private void updateFlashCameraAndUI() {
        if (camera != null) {
            if (!front) {
                if (flashMode == FLASH_MODE_ON) {
                    flash.setImageResource(R.drawable.flash_on_states);
                } else if (flashMode == FLASH_MODE_OFF) {
                    flash.setImageResource(R.drawable.flash_off_states);
                } else {
                    flash.setImageResource(R.drawable.flash_auto_states);
                }

                Camera.Parameters params = camera.getParameters();
                if (flashMode == FLASH_MODE_ON) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                } else if (flashMode == FLASH_MODE_OFF) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                try {
                    camera.setParameters(params);
                } catch (Exception e) {
                    printStackTrace(e);
                }
                flash.setEnabled(true);
            } else {
                flash.setEnabled(false);

                if (flashMode == FLASH_MODE_ON) {
                    flash.setImageResource(R.drawable.flash_on_pressed);
                } else if (flashMode == FLASH_MODE_OFF) {
                    flash.setImageResource(R.drawable.flash_off_pressed);
                } else {
                    flash.setImageResource(R.drawable.flash_auto_pressed);
                }
            }
        }
    }

    /**
     * Ignored when no camera is open or a focus or capture is pending. The UI switches to review
     * mode before the capture call.
     */
    private void takePicture() {
        if ((camera != null) && !processing && !focusing) {

            pausePreviewAndUIElements();

            synchronized (camera) {

                try {
                    camera.takePicture(shutterCallback, null, jpegCallback);
                } catch (Exception e) {
                    printStackTrace(e);
                    // On failure the camera is reopened and the UI returned to capture mode,
                    // undoing pausePreviewAndUIElements.
                    updatePreview();
                    restartPreviewAndUIElements();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Stops orientation updates while the activity is not in front.
        mOrientationEventListener.disable();

        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
        if (camera != null) {
            releaseCamera();
        }
        super.onPause();
    }

    /**
     * Enters review mode: processing blocks focus, flip and capture; snap hides, retake shows and
     * done becomes clickable.
     */
    private void pausePreviewAndUIElements() {
        processing = true;

        snap.setVisibility(View.GONE);
        flip.setEnabled(false);
        flip.setImageResource(R.drawable.camera_flip_pressed);

        retake.setVisibility(View.VISIBLE);
        done.setImageResource(R.drawable.done_states);
        done.setClickable(true);
    }

    /**
     * Reverses pausePreviewAndUIElements and clears processing, so capture, focus and flip work
     * again.
     */
    private void restartPreviewAndUIElements() {
        done.setClickable(false);
        done.setImageResource(R.drawable.done_pressed);
        retake.setVisibility(View.GONE);

        flip.setEnabled(true);
        flip.setImageResource(R.drawable.camera_flip_states);
        snap.setVisibility(View.VISIBLE);
        processing = false;
    }

    /**
     * Clears the preview callback and stops the preview before releasing. Setting the field to
     * null makes the other null checks treat the camera as closed.
     */
    private synchronized void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the lowest camera index reported as front-facing, or absent if none is; one
     * CameraInfo is reused for each query.
     */
    private static Optional<Integer> findFrontFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Optional<Integer> indexOptional = Optional.absent();

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                indexOptional = Optional.of(i);
                break;
            }
        }

        return indexOptional;
    }

    /**
     * Logs every caught exception under this activity's tag.
     */
    private static void printStackTrace(Exception e) {
        MGLanvadex.printStackTrace(e, TAG);
    }
}
