package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/** A basic Camera preview class */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private final List<Camera.Size> mSupportedPreviewSizes;
    private final int mCameraId;
    private final Activity activity;


    public CameraPreview(Activity activity, Camera camera, int cameraId) {
        super(activity);
        mCamera = camera;
        mCameraId = cameraId;
        this.activity=activity;
        // Supported sizes are read once, so the camera must be non-null here.
        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw
        // the preview.
        if(mCamera!=null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.d("TADRIVER", "Error setting camera preview: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        final float ratioWidth = width*1.0f/height;
        final boolean isPortrait;

        if(ratioWidth<1)isPortrait = true;
        else isPortrait = false;

        if (mSupportedPreviewSizes != null) {
            // The larger view side goes in as w and the smaller as h, so the target ratio is at
            // most 1.
            final int maxDim = Math.max(width, height);
            final int minDim = Math.min(width, height);
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, maxDim, minDim);
        }
        if(mPreviewSize != null) {


            // The ratio is flipped to match the view's orientation: below 1 in portrait, at least
            // 1 in landscape.
            float ratio = 1.0f*mPreviewSize.height/mPreviewSize.width;
            if((isPortrait&&ratio>1)||(!isPortrait&&ratio<1)) ratio = 1/ratio;


            // The view keeps the preview's aspect and covers the given space, overflowing on one
            // side. A 1080x2340 view with a 1280x720 preview (ratio 0.5625) measures 1316x2340.
            if(ratioWidth>ratio){
                //Screen is too wide.
                setMeasuredDimension(width, (int) (width/ratio));
            }else{
                //Screen is too high, use height
                setMeasuredDimension((int) (height*ratio), height);
            }
        }else setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface()==null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // Errors here are ignored, for example when no preview was running.
            mCamera.stopPreview();
        } catch (Exception e) {

        }

        // set preview size and make any resize, rotate or
        // reformatting changes here

        // start preview with new settings
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setDisplayOrientation(Photo_Fragment.getCameraRotationAngle(activity, mCameraId));
            mCamera.setParameters(params);

            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e){
            Log.d("TADRIVER", "Error starting camera preview: " + e.getMessage());
        }
    }
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
    {
        final double ASPECT_TOLERANCE = 0.1;
        // For a 1080x1920 view this is 1080/1920 = 0.5625.
        double targetRatio = (double) h/w;

        if (sizes==null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        for (Camera.Size size : sizes)
        {
            double ratio = (double) size.height / size.width;
            // Sizes whose aspect differs by more than 0.1 are skipped; of the rest, the height
            // closest to h wins, and ties keep the earlier size.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)continue;
            if (Math.abs(size.height - targetHeight) < minDiff)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio,
        // ignore the requirement
        if (optimalSize == null)
        {
            // With no size within the tolerance, the height closest to h is taken regardless of
            // aspect.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                if (Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Take care of releasing the Camera preview in your activity.
        mCamera = null;
    }
}
