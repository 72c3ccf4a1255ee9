/*
 * Walks the user through a queue of requested photos using the legacy Camera API. It opens a
 * camera with a live preview and overlay, captures a picture, rotates it, and shows it for review.
 * It then encodes the image and a thumbnail as Base64 JPEG for the service. Control cycles from
 * preview to review and then, on send or retry, to the next photo. After the last photo of the
 * last request it enters sending and waits for acknowledgements until the pending count reaches
 * zero, then asks the parent fragment to close. The current request id, photo id and state are
 * kept in the activity's SharedPreferences, so a recreated screen resumes at the same photo.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

public class Photo_Fragment extends Fragment implements  View.OnClickListener {

	/**
	 * Keys under which saveCurrentState writes, and loadCurrentState reads, the request id, photo
	 * id and state id in the activity's preferences.
	 */
	private final static String PERMIT_ID = "permitId";
	private final static String PHOTO_ID = "photoId";
	private final static String FRAGMENT_STATE = "photoFragmentState";
	/**
	 * Length in pixels of the thumbnail's longer side, passed to scaleTo.
	 */
	private final static int MAX_THUMB_DIMENSION = 200;

	/**
	 * Each state carries a fixed integer id so it can be stored as an int in preferences and read
	 * back with fromId.
	 */
	enum ActivityState {
		preview(0), review(1), sending(2);
		private final int mValue;

		ActivityState(final int value) {
			mValue = value;
		}

		int id() {
			return mValue;
		}

		/**
		 * An unknown stored id, for example 7, falls back to preview instead of failing.
		 */
		static ActivityState fromId(int i) {
			for (ActivityState state : values()) {
				if (state.mValue == i)
					return state;
			}
			return preview;
		}
	}

	/**
	 * preview shows the live camera, review shows the captured bitmap with retry and send, and
	 * sending waits for pending uploads.
	 */
	private ActivityState state = ActivityState.preview;

	private CameraPreview cameraPreview;
	private RelativeLayout rlCameraLayout;
	private TextView tvCameraError;
	private TextView tvPermitTitle;
	private TextView tvPhotoTitle;
	private TextView tvPhotoNum;
	private ImageButton ibChangeCamera;
	private LinearLayout llUseFlash;
	private SwitchMaterial swUseFlash;
	private RelativeLayout rlButtonsPanel;
	private FloatingActionButton bTakePhoto;
	private ImageViewZoomable ivPhoto;
	private View rootView;

	/**
	 * Opened in initPreview and released in onPause or in the picture callback; it is null
	 * whenever no camera is held, and several methods check for that before use.
	 */
	private Camera camera;

	/**
	 * Camera indexes as used by Camera.open, or -1 when no camera faces that way; detectCameras
	 * sets them on each resume.
	 */
	private int frontCameraId;
	private int backCameraId;
	private int photoRotation;
	/**
	 * Selects which of the two ids initPreview opens; showChangeCameraButtonIfNeeded flips it when
	 * the chosen side does not exist.
	 */
	private boolean isBackCameraUsed = true;

	private PermitRequests permitRequests;
	/**
	 * 0 means nothing is chosen yet, and requestNextPhoto then takes the first request or its
	 * first photo.
	 */
	private long currentPermitId = 0;
	private long currentPhotoId = 0;

	/**
	 * Filled in the picture callback and handed to the service by sendPhoto.
	 */
	private String photoEncoded;
	private String thumbEncoded;

	static String STACK_NAME = "Photo";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuses the view built earlier, so widgets and listeners are not inflated and wired a
		// second time.
		if (rootView != null)
			return rootView;

		MainMaterialActivity activity = ((MainMaterialActivity) getActivity());

		// rootView is still null here, so without a host activity no view is returned.
		if (activity == null)
			return rootView;

		rootView = inflater.inflate(R.layout.photo_fragment, container, false);

		tvPermitTitle = rootView.findViewById(R.id.tvPermitTitle);
		tvPhotoTitle = rootView.findViewById(R.id.tvPhotoTitle);
		tvPhotoNum = rootView.findViewById(R.id.tvPhotoNum);
		bTakePhoto = rootView.findViewById(R.id.bTakePhoto);
		if (bTakePhoto != null)
			bTakePhoto.setOnClickListener(this);

		ibChangeCamera = rootView.findViewById(R.id.ibChangeCamera);
		if (ibChangeCamera != null)
			ibChangeCamera.setOnClickListener(this);

		rlCameraLayout = rootView.findViewById(R.id.flCameraPreview);
		tvCameraError = rootView.findViewById(R.id.tvCameraError);
		if (rlCameraLayout != null)
			rlCameraLayout.setOnClickListener(this);

		rlButtonsPanel = rootView.findViewById(R.id.buttonBar);
		ivPhoto = rootView.findViewById(R.id.ivPhoto);
		if (ivPhoto != null) {
			new Handler().postDelayed(() -> ivPhoto.setVisibility(View.GONE), 500);
		}
		MaterialButton button = rootView.findViewById(R.id.bRetry);
		if (button != null)
			button.setOnClickListener(this);
		button = rootView.findViewById(R.id.bSend);
		if (button != null)
			button.setOnClickListener(this);

		llUseFlash = rootView.findViewById(R.id.llUseFlash);
		swUseFlash = rootView.findViewById(R.id.swUseFlash);
		if (swUseFlash != null) {
			// Toggling applies straight to an open camera. With no camera it tries to open one,
			// and initPreview then reads this switch to set the flash mode.
			swUseFlash.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (camera != null) {
					Camera.Parameters params = camera.getParameters();
					params.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				} else {
					initPreview();
				}
			});
		}

		// State and ids must be loaded before onServiceConnected, which branches on them.
		loadCurrentState();

		// If the service is already bound, sync now; otherwise this sync waits for a later call to
		// onServiceConnected.
		if (activity.talmefenService != null) {
			onServiceConnected(activity);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Records that the photo screen is showing; lastPhotoTaken and requestNextPhoto clear the
		// same flag.
		saveFragmentShown(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		MainMaterialActivity activity = ((MainMaterialActivity) getActivity());
		if (activity == null)
			return;

		// Cameras are detected again on each resume, before anything tries to open one.
		detectCameras();
		if (backCameraId < 0 && frontCameraId < 0) {
			bTakePhoto.setEnabled(false);
			if (tvCameraError != null) {
				tvCameraError.setText(R.string.noCameraPresent);
				tvCameraError.setVisibility(View.VISIBLE);
			}
		} else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
				// Returns without opening a camera; the preview starts on a later resume once the
				// permission is granted.
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 8);
				return;
			}
			// In review or sending there is no live camera to restart.
			if (state == ActivityState.preview) {
				initPreview();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Detaches the preview before stopping and releasing the camera; onResume reopens it
		// through initPreview when in preview state.
		if (camera != null) {
			cameraPreview = null;
			rlCameraLayout.removeAllViews();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		MainMaterialActivity activity = ((MainMaterialActivity) getActivity());
		if (activity != null && activity.talmefenService != null)
			activity.talmefenService.setPhotoFragmentShown(false);
	}

	/**
	 * In sending it only refreshes the pending count, or closes at zero. Otherwise it resolves the
	 * saved ids to indexes and shows titles and a counter; for example, index 2 of 5 photos shows
	 * 3 of 5.
	 */
	void onServiceConnected(MainMaterialActivity activity) {
		if (activity.talmefenService != null) {
			activity.talmefenService.setPhotoFragmentShown(true);
			if (state == ActivityState.sending) {
				int photosLeft = activity.talmefenService.uploadedRequestsCount;
				if (photosLeft == 0) {
					if (getParentFragment() != null)
						((MainFragment)getParentFragment()).closePhoto();
				} else {
					tvPermitTitle.setText(getString(R.string.photos_left_to_load, photosLeft));
				}
				return;
			}
			permitRequests = activity.talmefenService.permitRequests;
			int permitIndex = permitRequests.findRequestById(currentPermitId);
			int photoIndex = permitRequests.findPhotoById(permitIndex, currentPhotoId);
			if (permitRequests != null && permitRequests.size() > 0) {
				// When the ids can't be resolved, or both are still 0, requestNextPhoto(true)
				// picks a photo while leaving the preview as it is.
				if (photoIndex != -1 && (currentPermitId != 0 || currentPhotoId != 0)) {
					tvPermitTitle.setText(permitRequests.get(permitIndex).title);
					tvPhotoTitle.setText(permitRequests.get(permitIndex).photos.get(photoIndex).title);
					tvPhotoNum.setText(getString(R.string.photo_count, photoIndex + 1, permitRequests.get(permitIndex).photos.size()));
				} else {
					requestNextPhoto(true);
				}
			}
		}
	}

	/**
	 * Does nothing when no camera exists. If the chosen side is missing it switches to the other
	 * and hides the toggle; with both sides present the icon shows the side that a tap switches
	 * to.
	 */
	private void showChangeCameraButtonIfNeeded() {
		if (backCameraId >= 0 || frontCameraId >= 0) {
			if (isBackCameraUsed && backCameraId < 0) {
				isBackCameraUsed = false;
				ibChangeCamera.setVisibility(View.GONE);
			} else if (!isBackCameraUsed && frontCameraId < 0) {
				isBackCameraUsed = true;
				ibChangeCamera.setVisibility(View.GONE);
			} else {
				ibChangeCamera.setImageResource(isBackCameraUsed ? R.drawable.ic_camera_front : R.drawable.ic_camera_back);
				ibChangeCamera.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Needs a current flash mode and a supported list holding more than a lone off. For example,
	 * [off] gives false and [off, on] gives true.
	 */
	private boolean hasFlash() {
		if (camera == null)
			return false;
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getFlashMode() == null) {
			return false;
		}
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		return supportedFlashModes != null && !supportedFlashModes.isEmpty() && (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bTakePhoto:
				takePhoto();
				break;
			case R.id.flCameraPreview:
				tryAutofocus();
				break;
			case R.id.bRetry:
				redoPhoto();
				break;
			case R.id.bSend:
				sendPhoto();
				break;
			case R.id.ibChangeCamera:
				isBackCameraUsed = !isBackCameraUsed;
				ibChangeCamera.setImageResource(isBackCameraUsed ? R.drawable.ic_camera_front : R.drawable.ic_camera_back);
				// Reopens the camera on the newly chosen side; initPreview releases the old one
				// first.
				initPreview();
		}
	}

	/**
	 * Sends the encoded images under the current photo id, then advances; requestNextPhoto(false)
	 * also resets the screen to preview through redoPhoto.
	 */
	private void sendPhoto() {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity != null && activity.talmefenService != null) {
			activity.talmefenService.sendSnapshot(currentPhotoId, photoEncoded, thumbEncoded);
			requestNextPhoto(false);
		}
	}

	/**
	 * Clears the review image and buttons and restores the shutter and counter before reopening
	 * the camera; initPreview sets the state back to preview.
	 */
	private void redoPhoto() {
		ivPhoto.setImageDrawable(null);
		ivPhoto.setVisibility(View.GONE);
		rlButtonsPanel.setVisibility(View.GONE);
		bTakePhoto.show();
		bTakePhoto.setOnClickListener(this);
		tvPhotoNum.setVisibility(View.VISIBLE);
		initPreview();
	}

	private void tryAutofocus() {
		if (camera == null)
			return;
		Camera.Parameters params = camera.getParameters();
		// Autofocus runs only when the auto mode is supported, and the focus result is ignored.
		if (!params.getSupportedFocusModes().contains("auto")) {
			return;
		}
		camera.autoFocus((success, camera1) -> {
			// currently set to auto-focus on single touch
		});
	}

	/**
	 * Opens the camera for the chosen side, releasing any camera already held. On failure it hides
	 * the shutter and shows an error, and the state still becomes preview. On success it sets the
	 * display orientation, picture size and flash, then places a fresh CameraPreview and
	 * FrameOverlay in the layout.
	 */
	void initPreview() {
		showChangeCameraButtonIfNeeded();
		int cameraId = isBackCameraUsed ? backCameraId : frontCameraId;
		try {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			camera = Camera.open(cameraId);
			if (bTakePhoto != null)
				bTakePhoto.show();
			if (tvCameraError != null)
				tvCameraError.setVisibility(View.GONE);
		} catch (Exception e) {
			if (bTakePhoto != null)
				bTakePhoto.hide();
			if (tvCameraError != null) {
				tvCameraError.setText(R.string.noCameraAvailable);
				tvCameraError.setVisibility(View.VISIBLE);
				rlCameraLayout.removeAllViews();
			}
		}
		if (camera != null) {
			MainMaterialActivity activity = ((MainMaterialActivity) getActivity());
			if (activity == null)
				return;

			if (hasFlash()) {
				llUseFlash.setVisibility(View.VISIBLE);
			} else {
				llUseFlash.setVisibility(View.GONE);
			}

			// Turns the preview upright for the current display rotation.
			final int cameraRotationAngle = getCameraRotationAngle(activity, cameraId);
			camera.setDisplayOrientation(cameraRotationAngle);
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			// largest sizes first
			Collections.sort(sizes, (o1, o2) -> {
				if (o1.width > o2.width)
					return -1;
				if (o1.width < o2.width)
					return 1;
				if (o1.height > o2.height)
					return -1;
				return o1.height < o2.height ? 1 : 0;
			});
			// first size that fits, otherwise the smallest one
			Camera.Size selected = null;
			// Example: sorted as 4000x3000, 2048x1536, 1280x960, this picks 2048x1536; if every
			// size exceeded 2048, the loop would end on 1280x960's place, the last entry.
			for (Camera.Size s : sizes) {
				selected = s;
				if (s.width <= 2048 && s.height <= 2048) {
					break;
				}
			}
			if (selected != null) {
				params.setPictureSize(selected.width, selected.height);
			}

			// The flash mode comes from the switch and is set only when the camera supports a
			// flash.
			if (hasFlash()) {
				params.setFlashMode(swUseFlash.isChecked() ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
			}

			camera.setParameters(params);

			cameraPreview = new CameraPreview(activity, camera, cameraId);
			cameraPreview.setId(R.id.cameraPreview);
			FrameOverlay frameOverlay = new FrameOverlay(activity);
			RelativeLayout.LayoutParams prmPreview = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			prmPreview.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout.LayoutParams prmFrameOverlay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Clears any earlier preview or error view, so exactly one preview and one overlay
			// remain.
			rlCameraLayout.removeAllViews();
			rlCameraLayout.addView(cameraPreview, prmPreview);
			rlCameraLayout.addView(frameOverlay, prmFrameOverlay);
			if (tvCameraError != null)
				tvCameraError.setVisibility(View.GONE);
			showChangeCameraButtonIfNeeded();
		}
		state = ActivityState.preview;
	}

	/**
	 * Hides the controls and captures a JPEG. The callback rotates it, builds a thumbnail and
	 * shows it for review. It then releases the camera, encodes both images and sets the state to
	 * review. If takePicture throws, the controls come back and the camera stays open.
	 */
	private void takePhoto() {
		if (camera != null) {
			bTakePhoto.hide();
			ibChangeCamera.setVisibility(View.GONE);
			llUseFlash.setVisibility(View.GONE);
			tvPhotoNum.setVisibility(View.GONE);

			System.gc();

			try {
				camera.takePicture(null, null, (data, camera1) -> {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

					int cameraId;
					int rotationSign;
					if (isBackCameraUsed) {
						cameraId = backCameraId;
						rotationSign = 1;
					} else {
						cameraId = frontCameraId;
						// The front camera gets the angle with the opposite sign. For example, an
						// angle of 90 rotates a back-camera picture by 90 and a front-camera
						// picture by -90.
						rotationSign = -1;
					}

					FragmentActivity activity = getActivity();
					if (activity == null)
						return;

					photoRotation = rotationSign * getCameraRotationAngle(activity, cameraId);
					bitmap = rotate(bitmap, photoRotation);
					Bitmap thumb = scaleTo(bitmap, MAX_THUMB_DIMENSION);

					ivPhoto.setImageBitmap(null);
					ivPhoto.setVisibility(View.VISIBLE);
					ivPhoto.requestLayout();
					ivPhoto.setBackgroundColor(Color.BLACK);
					ivPhoto.setImageBitmap(bitmap);
					rlButtonsPanel.setVisibility(View.VISIBLE);

					cameraPreview = null;
					rlCameraLayout.removeAllViews();

					// The camera is released after capture; redoPhoto reopens it through
					// initPreview.
					camera1.stopPreview();
					camera1.release();
					camera = null;

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Quality 80, and NO_WRAP keeps each Base64 string on a single line without
					// line breaks.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
					photoEncoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
					byteArrayOutputStream = new ByteArrayOutputStream();
					thumb.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
					thumbEncoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
					state = ActivityState.review;
				});
			} catch (RuntimeException e) {
				Log.d("TADRIVER", String.valueOf(e.getLocalizedMessage()));
				bTakePhoto.show();
				showChangeCameraButtonIfNeeded();
				llUseFlash.setVisibility(hasFlash() ? View.VISIBLE : View.GONE);
				tvPhotoNum.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on an acknowledgement outside sending, and re-reads the request list. An empty list
	 * closes the screen. A vanished request restarts at the first request's first photo, and a
	 * vanished photo restarts at its request's first photo. Otherwise nothing changes.
	 */
	private void reloadPermits() {
		MainMaterialActivity activity = ((MainMaterialActivity) getActivity());
		if (activity == null)
			return;

		if (activity.talmefenService != null) {
			permitRequests = activity.talmefenService.permitRequests;
			if (permitRequests.size() == 0) {
				if (getParentFragment() != null)
					((MainFragment)getParentFragment()).closePhoto();
			} else {
				int permitIndex = permitRequests.findRequestById(currentPermitId);
				if (permitIndex == -1) {
					currentPermitId = permitRequests.get(0).id;
					currentPhotoId = 0L;
					saveCurrentState();
					requestNextPhoto(false);
				} else {
					int photoIndex = permitRequests.findPhotoById(permitIndex, currentPhotoId);
					if (photoIndex == -1) {
						currentPhotoId = 0L;
						saveCurrentState();
						requestNextPhoto(false);
					}
				}
			}
		}
	}

	private void saveFragmentShown(boolean on) {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();

		if (activity != null) {
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("is_photo_fragment_shown", on);
			ed.apply();
		}
	}

	/**
	 * Advances one photo. For example, with 3 photos it moves from index 1 to index 2 and shows 3
	 * of 3. From index 2 it moves to the next request with photo id 0 and recurses, which picks
	 * that request's first photo. The last photo of the last request goes to lastPhotoTaken
	 * instead. With keepPreview false the screen is reset to preview.
	 */
	private void requestNextPhoto(boolean keepPreview) {
		PermitRequests.PermitRequest permitRequest;
		PermitRequests.Photo photo;
		MainMaterialActivity activity = ((MainMaterialActivity) getActivity());
		if (activity == null)
			return;

		// With no requests left, the shown flag is cleared and the screen closes.
		if (permitRequests.size() == 0) {
			saveFragmentShown(false);
			if (getParentFragment() != null)
				((MainFragment) getParentFragment()).closePhoto();
			return;
		}

		int permitIndex = permitRequests.findRequestById(currentPermitId);
		if (permitIndex == -1) {
			currentPermitId = permitRequests.get(0).id;
			saveCurrentState();
			permitIndex = 0;
		}
		permitRequest = permitRequests.get(permitIndex);
		int photoIndex;
		// Photo id 0 marks the start of a request: its first photo is taken, and a non-empty error
		// text for the request is shown in a dialog.
		if (currentPhotoId == 0L) {
			photo = permitRequest.photos.get(0);
			currentPhotoId = photo.id;
			photoIndex = 0;
			saveCurrentState();
			if (!permitRequest.error.equals(""))
				new AlertDialog.Builder(activity).setTitle(permitRequest.title).setMessage(getString(R.string.photos_request_error, permitRequest.error)).setPositiveButton(R.string.close, null).create().show();
		} else {
			photoIndex = permitRequests.findPhotoById(permitIndex, currentPhotoId);
			if (photoIndex == -1) {
				photo = permitRequest.photos.get(0);
				currentPhotoId = photo.id;
				photoIndex = 0;
				saveCurrentState();
			} else if (photoIndex >= permitRequest.photos.size() - 1) {
				if (permitIndex >= permitRequests.size() - 1) {
					lastPhotoTaken();
					return;
				} else {
					currentPermitId = permitRequests.get(permitIndex + 1).id;
					currentPhotoId = 0L;
					saveCurrentState();
					requestNextPhoto(keepPreview);
					return;
				}
			} else {
				photo = permitRequest.photos.get(++photoIndex);
				currentPhotoId = photo.id;
				saveCurrentState();
			}
		}

		if (tvPermitTitle != null && tvPhotoTitle != null && tvPhotoNum != null) {
			tvPermitTitle.setText(permitRequest.title);
			tvPhotoTitle.setText(photo.title);
			tvPhotoNum.setText(getString(R.string.photo_count, photoIndex + 1, permitRequest.photos.size()));
			// A photo's preferred camera side applies only when both cameras exist.
			if (frontCameraId >= 0 && backCameraId >= 0)
				isBackCameraUsed = photo.isBackCameraUsed;
		}

		if (!keepPreview)
			redoPhoto();
	}

	/**
	 * The result's width and height swap for quarter turns; for example, 4000x3000 rotated by 90
	 * gives 3000x4000.
	 */
	static private Bitmap rotate(Bitmap in, int angle) {

		final int w = in.getWidth();
		final int h = in.getHeight();
		Matrix mat = new Matrix();
		mat.postRotate(angle);
		return Bitmap.createBitmap(in, 0, 0, w, h, mat, true);
	}

	static private Bitmap scaleTo(Bitmap in, int maxsize) {
		// The longer side becomes maxsize and the other keeps the ratio width/height. For example,
		// 3000 wide by 4000 high gives a ratio of 0.75 and 150x200, and 4000x3000 gives 200x150.
		int height=in.getHeight(), width=in.getWidth();
		float aspectRatio = (float)width/height;
		int scaledWidth,scaledHeight;
		if (height > width) {
			scaledHeight = maxsize;
			scaledWidth = (int)(aspectRatio * scaledHeight);
		} else if (height < width) {
			scaledWidth = maxsize;
			scaledHeight = (int)(scaledWidth / aspectRatio);
		} else {
			scaledHeight = scaledWidth = maxsize;
		}
		// The casts truncate, so 3000x4001 gives a ratio of about 0.7498 and a width of 149. A
		// square input such as 1000x1000 gives 200x200.
		return Bitmap.createScaledBitmap(in, scaledWidth, scaledHeight, false);
	}

	/**
	 * Combines the sensor's mounting angle with the display rotation. A back camera at 90 gives 90
	 * with the display at 0 and 0 with the display at 90. A front camera at 270 with the display
	 * at 0 gives (360 - 270) % 360 = 90.
	 */
	static int getCameraRotationAngle(Activity activity, int cameraId) {
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int angle = 0, degrees;
		Camera.getCameraInfo(cameraId, camInfo);

		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: degrees = 0; break;
		}

		if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			angle = (360 - ((camInfo.orientation + degrees) % 360)) % 360;
		} else {
			angle = (camInfo.orientation - degrees + 360) % 360;
		}

		return angle;
	}

	/**
	 * Keeps the first back-facing and the first front-facing index. Both stay -1 when the package
	 * manager reports no camera feature or no camera faces either way.
	 */
	private void detectCameras() {
		Context context = getContext();
		if (context == null)
			return;
		PackageManager pm = context.getPackageManager();
		boolean hasFront = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		boolean hasBack = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		frontCameraId = -1;
		backCameraId = -1;
		if (hasFront || hasBack) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId < 0) {
					backCameraId = i;
				}
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0) {
					frontCameraId = i;
				}
			}
		}
	}

	/**
	 * Reached when no photo follows the current one; it clears the shown flag before switching to
	 * sending.
	 */
	private void lastPhotoTaken() {
		MainMaterialActivity activity = ((MainMaterialActivity) getActivity());
		if (activity == null)
			return;

		saveFragmentShown(false);
		// In sending mode, the fragment waits for onSnapshotACK, with the state stored so that a
		// recreated screen waits too. It closes at once if nothing is pending.
		state = ActivityState.sending;
		if (activity.talmefenService != null) {
			int photosLeft = activity.talmefenService.uploadedRequestsCount;
			if (photosLeft == 0) {
				if (getParentFragment() != null)
					((MainFragment)getParentFragment()).closePhoto();
			} else {
				// The state is stored only when uploads are pending, so a recreated screen resumes
				// waiting; loadCurrentState drops it when the service reports zero pending.
				saveCurrentState();
				ivPhoto.setVisibility(View.GONE);
				rlButtonsPanel.setVisibility(View.GONE);
				tvPermitTitle.setText(getString(R.string.photos_left_to_load, photosLeft));
				tvPhotoTitle.setText("");
				tvPhotoNum.setText("");
			}
		}
	}

	/**
	 * The request id, photo id and state are written together, so a reload sees a matching set.
	 */
	private void saveCurrentState() {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity != null) {
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putLong(PERMIT_ID, currentPermitId);
			ed.putLong(PHOTO_ID, currentPhotoId);
			ed.putInt(FRAGMENT_STATE, state.id());
			ed.apply();
		}
	}

	/**
	 * Review is never restored, because the captured image is not stored. Sending falls back to
	 * preview when the service reports zero pending.
	 */
	private void loadCurrentState() {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity != null) {
			currentPermitId = activity.sPref.getLong(PERMIT_ID, 0L);
			currentPhotoId = activity.sPref.getLong(PHOTO_ID, 0L);
			state = ActivityState.fromId(activity.sPref.getInt(FRAGMENT_STATE, 0));
			if (state == ActivityState.review || (activity.talmefenService != null && activity.talmefenService.uploadedRequestsCount == 0))
				state = ActivityState.preview;
		}
	}

	/**
	 * In sending it updates the pending count, or at zero stores preview and closes. Otherwise it
	 * rechecks the request list for removed entries through reloadPermits.
	 */
	void onSnapshotACK(MainMaterialActivity activity) {
		if (activity.talmefenService != null && state == ActivityState.sending) {
			int pendingSnapshots = activity.talmefenService.uploadedRequestsCount;
			if (pendingSnapshots == 0) {
				state = ActivityState.preview;
				saveCurrentState();
				if (getParentFragment() != null)
					((MainFragment) getParentFragment()).closePhoto();
				return;
			}
			tvPermitTitle.setText(getString(R.string.photos_left_to_load, pendingSnapshots));
			return;
		}
		reloadPermits();
	}
}
