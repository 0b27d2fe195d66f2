/*
 * Lets a user replace a rejected registration attachment image and pass the updated profile on to
 * the confirm screen. The profile arrives as a serializable intent extra. initViews then either
 * loads the document whose docIndex is 2 through Picasso or shows the base64 image held in
 * AppConfig.attachmentImage. Tapping the image opens an example dialog and then a picker, which
 * starts the camera with request code 1 or the gallery with code 6; when storage permission is
 * missing, it asks first and resumes in onRequestPermissionsResult. onActivityResult resizes,
 * compresses and base64-encodes the picture into imageData and AppConfig.attachmentImage.
 * storeAttachmentData then copies that into document 1 before RegisterReuploadConfirm is started.
 */
package com.zaltefen.rtap.rommobile.RegisterProfile;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.Register.RegisterAttachment;

import java.io.File;

import unnamed.AppConfig;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import unnamed.ImageUtil;
import unnamed.ItemModel;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.ProfileRecord;
import unnamed.TextFormatter;

public class RegisterReuploadImage2 extends MasterActivity {

	/**
	 * Shows either the remote attachment or the newly picked bitmap, and its click listener starts
	 * the picking flow.
	 */
	public ImageView frontImage;
	public TextFormatter fontManager;

	/**
	 * errorText receives every reject message of the current attachment, each prefixed with "- "
	 * and ending in a newline.
	 */
	public TextView attachmentLabel, applyFormLabel, errorText;
	/**
	 * Set by refreshAttachmentImages to each document with docIndex 2 in turn, so after the loop
	 * it holds the last such document; the dismiss chain reads its reject messages.
	 */
	public ItemModel currentAttachment;
	public ProfileRecord registerProfile;
	public Button okButton;

	public Dialog exampleDialog;
	/**
	 * Index into currentAttachment's reject messages of the message dialog now on screen; it
	 * starts at 0 and only grows, by one per dismissal.
	 */
	public int dialogIndex = 0;

	/**
	 * Camera output target on API 21 and above; the file name carries the request code, for
	 * example ROM_REGIS_ATT_1.jpg.
	 */
	public Uri imageUri;
	public File imageFile;

	/**
	 * Request code to use once storage permission is granted: the picker position for the camera,
	 * or position plus 5 for the gallery.
	 */
	public int pendingRequestCode = 0;
	/**
	 * 0 means the camera and 1 means the gallery; onRequestPermissionsResult reads it to rebuild
	 * the right intent.
	 */
	public int pendingPickMode = 0;
	/**
	 * Base64 of the latest processed picture; it stays empty until onActivityResult succeeds, and
	 * storeAttachmentData reads it.
	 */
	public String imageData="";
	/**
	 * Shows msg in red in a modal dialog. Dismissing it advances dialogIndex and, while reject
	 * messages remain, opens the next one, so the messages appear one after another. With three
	 * messages, the first shows at index 0, dismissals open indices 1 and 2, and at 3 the chain
	 * stops.
	 */
	@Override
	public void showMessageDialog(String msg) {
		final Dialog dialog = new Dialog(RegisterReuploadImage2.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_wrong_pin);

		TextView text = (TextView) dialog
				.findViewById(R.id.tv_dialog_message);
		// Context.getColor(int) exists only from API 23, so older versions fall back to plain red.
		int errorColor = Build.VERSION.SDK_INT >= 23 ? getColor(R.color.badge_color)
				: Color.RED;
		text.setTextColor(errorColor);
		text.setTypeface(fontManager
				.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		text.setText(msg);

		Button dialogButton = (Button) dialog.findViewById(R.id.btn_dismiss);
		dialogButton.setText( R.string.button_ok);
		dialogButton.setTypeface(fontManager
				.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		dialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dismissed) {
				// Runs for the button, the back key and an outside touch alike, so every way of
				// closing the dialog moves to the next message.
				RegisterReuploadImage2.this.dialogIndex++;
				if (RegisterReuploadImage2.this.currentAttachment != null
						&& RegisterReuploadImage2.this.dialogIndex < RegisterReuploadImage2.this.currentAttachment
						.getRejectMessages().size())
					RegisterReuploadImage2.this
							.showMessageDialog(RegisterReuploadImage2.this.currentAttachment
									.getRejectMessages().get(
											RegisterReuploadImage2.this.dialogIndex)
									.getMessage());
				else
					dialog.hide();
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
		dialog.getWindow()
				.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Only documents whose docIndex is 2 are shown and checked. For each one, validateAttachments may
	 * open the confirm screen and finish this activity.
	 */
	public final void refreshAttachmentImages() {
		// Clearing first keeps an earlier image from staying visible when no document has docIndex
		// 2.
		frontImage.setImageDrawable(null);
		frontImage.invalidate();
		if (registerProfile.getDocuments().length > 0)
			for (int i = 0; i < registerProfile.getDocuments().length; i++)
				if (registerProfile.getDocuments()[i].getDocIndex() == 2) {
					currentAttachment = registerProfile.getDocuments()[i];
					// Runs before the image load; with no reject messages it opens the confirm
					// screen and finishes, yet this loop and the load below still continue for the
					// call.
					validateAttachments(currentAttachment);
					// Dropping Picasso's cached entry for this URL, together with the no-cache
					// policies below, makes a re-uploaded file at the same URL load fresh.
					Picasso.with(this).invalidate(currentAttachment.getFileUrl());

					RequestCreator imageRequest;

					// The remote file is loaded only when the URL is non-empty and the extension
					// is not pdf in any letter case; an extension of "PDF" shows the placeholder
					// drawable instead.
					if (!currentAttachment.getFileUrl().equalsIgnoreCase("") && !currentAttachment.getFileUrl().equals(null)
							&& !currentAttachment.getExtension().equalsIgnoreCase("pdf")) {

						imageRequest =Picasso.with(this).load(currentAttachment.getFileUrl());
						imageRequest.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
						imageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
					} else {
						imageRequest =Picasso.with(this).load(R.drawable.attachment);
						imageRequest.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
						imageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
					}
					// Picasso loads asynchronously and sets the result on frontImage when ready.
					imageRequest.into(frontImage);
				}
	}

	/**
	 * Shows the image kept in memory, or reloads the attachments when none is kept.
	 */
	public final void showSavedImage(){

		if(AppConfig.attachmentImage.length() <=0)
			refreshAttachmentImages();
		else{
			// The string is the base64 image that onActivityResult stored.
			Bitmap profileBitmap = ImageUtil.decodeBase64(AppConfig.attachmentImage);
			frontImage.setImageBitmap(profileBitmap);
			frontImage.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Joins all reject messages into errorText; with messages "A" and "B" the text is "- A\n-
	 * B\n". When any exist, it shows the one at dialogIndex and the dismiss chain shows the rest.
	 * With none, it stores the image data, disables tapping, opens the confirm screen and finishes
	 * this activity.
	 */
	public final void validateAttachments(ItemModel item) {
		String msg = "";

		for (int i = 0; i < item.getRejectMessages().size(); i++)
			msg = msg + "- " + item.getRejectMessages().get(i).getMessage() + "\n";

		if (msg.length() > 0) {
			showMessageDialog(item.getRejectMessages().get(this.dialogIndex)
					.getMessage());
			errorText.setText(msg);
		} else {
			errorText.setVisibility(View.GONE);
			// Stops further picking once the flow moves on to the confirm screen.
			frontImage.setEnabled(false);

			storeAttachmentData();

			Intent mIntent = new Intent(RegisterReuploadImage2.this,
					RegisterReuploadConfirm.class);
			mIntent.putExtra("register_profile", registerProfile);
			startActivity(mIntent);
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_reupload_image2);

		// The profile must be loaded before initViews, which reads its documents.
		loadRegisterProfile();

		setActionBarTitle(R.string.edit_register_info);
		initActionBar();
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the activity comes back to the front, the image kept in AppConfig is drawn
		// again over what the view shows.
		if(AppConfig.attachmentImage != ""){
			Bitmap bMap = ImageUtil.decodeBase64(AppConfig.attachmentImage);
			frontImage.setImageBitmap(bMap);
		}
	}

	/**
	 * Reads the "register_profile" extra, the same key this activity uses when passing the profile
	 * to the confirm screen.
	 */
	public final void loadRegisterProfile() {
		Bundle extras = getIntent().getExtras();
		registerProfile = (ProfileRecord) extras.getSerializable("register_profile");
	}

	/**
	 * Queries external MediaStore images ordered by _ID descending and returns the DATA path of
	 * the first row, which is the image with the highest id. It returns "" when there are no rows.
	 * The finally block closes the cursor on both returns.
	 */
	public final String getLastPicturePath(){
		final String[] imageColumns = {android.provider.BaseColumns._ID, MediaStore.MediaColumns.DATA};
		final String imageOrderBy = android.provider.BaseColumns._ID + " DESC";
		Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null,null, imageOrderBy);
		try {
			if(imageCursor.moveToFirst()){
				return imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
			else{
				return "";
			}
		} finally {
			imageCursor.close();
		}
	}

	public final void initViews() {
		// Must be created first, because every typeface call here and in the dialogs goes through
		// it.
		fontManager = new TextFormatter(this);

		attachmentLabel = (TextView) findViewById(R.id.tv_attachment);
		attachmentLabel.setTypeface(fontManager
				.loadTypeface(R.string.DBHelvethaicaMonX_Bold));

		applyFormLabel = (TextView) findViewById(R.id.tv_apply_form);
		applyFormLabel.setTypeface(fontManager
				.loadTypeface(R.string.DBHelvethaicaMonX));

		errorText = (TextView) findViewById(R.id.tv_apply_error);
		errorText
				.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
		errorText.setTextColor(Color.RED);

		frontImage = (ImageView) findViewById(R.id.img_apply_front);
		frontImage.setImageDrawable(null);

		frontImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On these models the stored path in RegisterAttachment is cleared before a new
				// picture is chosen.
				if(Build.MODEL.contains("SM-N900"))
					RegisterAttachment.savedBackPath = "";

				launchExampleDialog();
			}
		});

		FrameLayout frame = (FrameLayout)findViewById(R.id.fram_attach_apply_front);
		okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX_Bold));
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing first means document 1 holds the latest imageData, or the "G" marker,
				// before the check below.
				storeAttachmentData();
				// Moves on only when document 1 has a new image. Otherwise an incomplete-data message is
				// shown.
				if(registerProfile.getDocuments()[1].getNewImage().length() > 0){
					Intent mIntent = new Intent(RegisterReuploadImage2.this, RegisterReuploadConfirm.class);
					mIntent.putExtra("register_profile", registerProfile);
					// Unlike validateAttachments, this path does not call finish, so this activity
					// stays on the back stack.
					startActivity(mIntent);
				}else{
					showMessageDialog(getString(R.string.incomplete_data));
				}
			}
		});

		// On these models the image kept in AppConfig is shown instead of reloading the attachment
		// documents.
		if(!Build.MODEL.contains("SM-N900"))
		refreshAttachmentImages();
		else
			showSavedImage();
	}

	/**
	 * The example dialog ignores outside touches, so the user must press OK. That dismisses it and
	 * opens the picker with position 1, which gives request codes 1 for the camera and 6 for the
	 * gallery, the two codes onActivityResult handles.
	 */
	public final void launchExampleDialog() {
		exampleDialog = new Dialog(RegisterReuploadImage2.this);
		exampleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exampleDialog.setContentView(R.layout.register_doc_example);
		exampleDialog.setCanceledOnTouchOutside(false);

		ImageView img = (ImageView) exampleDialog.findViewById(R.id.img_direction);
		img.setImageResource(R.drawable.resgister_selfy);

		Button okButton = (Button) exampleDialog.findViewById(R.id.btn_ok);
		okButton.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RegisterReuploadImage2.this.exampleDialog.dismiss();
				showAttachmentPicker(1);
			}
		});
		Window window = exampleDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
		exampleDialog.getWindow().setLayout(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		exampleDialog.show();
	}

	public final void showAttachmentPicker(final int position) {
		final Dialog dialog = new Dialog(RegisterReuploadImage2.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_attachment_picture);

		TextView takePhoto = (TextView)dialog.findViewById(R.id.tv_take_photo);
		takePhoto.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
		takePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both picker choices need WRITE_EXTERNAL_STORAGE. When it is missing, the request
				// code and mode are saved and permission request 1 is sent, so
				// onRequestPermissionsResult can start the same intent later.
				if (ContextCompat.checkSelfPermission(RegisterReuploadImage2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (takePictureIntent.resolveActivity(getPackageManager()) != null){
						// On API 21 and above, except on the checked models, the camera writes to
						// ROM_REGIS_ATT_<position>.jpg in external storage through a FileProvider
						// URI whose authority is the package name plus ".provider". Both
						// storage-state branches build the same file. Otherwise no EXTRA_OUTPUT is
						// given.
						if (Build.VERSION.SDK_INT >= 21 && !Build.MODEL.contains("SM-N900")) {
							 if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(position + ".jpg"));
								imageUri = FileProvider.getUriForFile(RegisterReuploadImage2.this, getApplicationContext().getPackageName() + ".provider", imageFile);
							}
							else{
								imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(position + ".jpg"));
								imageUri = FileProvider.getUriForFile(RegisterReuploadImage2.this,getApplicationContext().getPackageName() + ".provider", imageFile);
							}
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						}

						// The request code is the position, so position 1 yields code 1, the
						// camera case in onActivityResult.
						startActivityForResult(takePictureIntent, position);
					}
					pendingRequestCode = position;
				} else {
					pendingRequestCode = position;
					ActivityCompat.requestPermissions(RegisterReuploadImage2.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					pendingPickMode = 0;
				}
				dialog.dismiss();
			}
		});

		TextView choosePhoto = (TextView)dialog.findViewById(R.id.tv_choose_photo);
		choosePhoto.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
		choosePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(RegisterReuploadImage2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Position plus 5 keeps gallery results apart from camera results; position 1
					// gives 6.
					startActivityForResult(photoPickerIntent, position + 5);
				} else {
					pendingRequestCode = position + 5;
					ActivityCompat.requestPermissions(RegisterReuploadImage2.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					pendingPickMode = 1;
				}
				dialog.dismiss();
			}
		});

		TextView cancel = (TextView)dialog.findViewById(R.id.tv_cancel);
		cancel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// The picker fills the whole screen over a transparent background.
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.show();
	}

	/**
	 * Decides where the encoded image is kept before it is sent on. On devices whose model
	 * contains "SM-N900" document 1 always takes AppConfig.attachmentImage. Elsewhere the byte count
	 * of imageData is doubled and compared to 250000, so 125000 bytes or more count as large. For
	 * example, 130000 bytes gives 260000, so document 1 gets the marker "G" and the data moves to
	 * AppConfig.attachmentImage. At 100000 bytes the data goes straight into document 1.
	 */
	public final void storeAttachmentData() {
		if(!Build.MODEL.contains("SM-N900"))
		if (imageData.getBytes().length * 2 >= 250000) {
			registerProfile.getDocuments()[1].setNewImage("G");
			AppConfig.attachmentImage = imageData;
		} else {
			registerProfile.getDocuments()[1].setNewImage(imageData);
		}
		else
			registerProfile.getDocuments()[1].setNewImage(AppConfig.attachmentImage);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Intent pickIntent;
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// Mode 0 rebuilds the camera intent as in the picker, using pendingRequestCode
					// in the file name. When no camera app resolves, the break leaves without
					// starting anything.
					if(pendingPickMode == 0){
						pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						if (pickIntent.resolveActivity(getPackageManager()) != null){
							if (Build.VERSION.SDK_INT >= 21 && !Build.MODEL.contains("SM-N900")) {
								if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
									imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(pendingRequestCode + ".jpg"));
									imageUri = FileProvider.getUriForFile(RegisterReuploadImage2.this, getApplicationContext().getPackageName() + ".provider", imageFile);
								}
								else{
									imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(pendingRequestCode + ".jpg"));
									imageUri = FileProvider.getUriForFile(RegisterReuploadImage2.this,getApplicationContext().getPackageName() + ".provider", imageFile);
								}
								pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							}
						}else{
							break;
						}
					}else{
						// Mode 1 opens the gallery; pendingRequestCode already carries the plus-5
						// offset, for example 6.
						pickIntent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
					// Starting with pendingRequestCode makes the result reach onActivityResult
					// with the same code as the direct path.
					startActivityForResult(pickIntent, pendingRequestCode);
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bitmap bitmap;
			String savedCameraPath;

			// On API 21 and above the path is rebuilt from the request code, so it names the
			// same file passed as EXTRA_OUTPUT, for example ROM_REGIS_ATT_1.jpg. Below 21 no
			// output file was given, so the newest MediaStore image is used.
			bitmap = BitmapFactory.decodeFile(Build.VERSION.SDK_INT >= 21
					? (imageFile = new File(Environment.getExternalStorageDirectory(),"ROM_REGIS_ATT_".concat(requestCode + ".jpg"))).getAbsolutePath()
					: getLastPicturePath());

			// On these models the decoded file is replaced by the newest MediaStore image, and its
			// path is kept in RegisterAttachment.savedBackPath.
			if(Build.MODEL.contains("SM-N900")){
				savedCameraPath = getLastPicturePath();
				bitmap = BitmapFactory.decodeFile(savedCameraPath);
				RegisterAttachment.savedBackPath = savedCameraPath;
			}

			// Resizes, forces ARGB_8888, compresses and base64-encodes the picture, then stores
			// the string in both AppConfig.attachmentImage and imageData. Any exception is
			// swallowed; when it comes before the assignments, the previous image and data stay in
			// place.
			try {
				Bitmap tempBitmap = ImageUtil.resize(bitmap);
				tempBitmap.setConfig(Bitmap.Config.ARGB_8888);
				String currentImage = ImageUtil.encodeImage(ImageUtil.compressImage(
						RegisterReuploadImage2.this, tempBitmap));
				AppConfig.attachmentImage = currentImage;
				frontImage.setImageBitmap(tempBitmap);
				imageData = currentImage;
			} catch (Exception ignore) {
			}
		}
		if (requestCode == 6 && resultCode == RESULT_OK) {
			// The picked content URI is turned into a file path through the DATA column of a
			// content resolver query, using the first row.
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			cursor.moveToFirst();

			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			if(Build.MODEL.contains("SM-N900"))
					RegisterAttachment.savedBackPath = picturePath;

			Bitmap bitmap = ImageUtil.resize(BitmapFactory
					.decodeFile(picturePath));

			// Resizing a failed decode can give null, so this check skips the update and keeps the
			// previous image.
			if (bitmap != null) {
				bitmap.setConfig(Bitmap.Config.ARGB_8888);
				String imageString = ImageUtil.encodeImage(ImageUtil.compressImage(
						RegisterReuploadImage2.this, bitmap));
				AppConfig.attachmentImage = imageString;
				frontImage.setImageBitmap(bitmap);
				imageData = imageString;
			}
		}
	}
}
