/*
 * Lets the user replace a rejected registration document image and pass the updated profile on to
 * RegisterReuploadImage2. onCreate must call readProfileFromIntent before initViews, because
 * initViews loads the document whose docIndex is 1, shows it with Picasso and shows its reject
 * messages one dialog at a time. Tapping the image opens an example dialog and then a
 * camera-or-gallery picker. A permission denial saves pendingRequest and pendingSource so
 * onRequestPermissionsResult can start the same request once permission is granted.
 * onActivityResult resizes and encodes the picture into AppConfig.savedImageBase64 and imagePath,
 * and saveImagePath moves it into the first document's newImage before the next screen opens.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

/*
 * Register attachment profile
 */

public class RegisterReuploadImages extends MasterActivity {

    public ImageView imageView;
    public TextView attachmentTitle;
    public TextView formText;
    public TextView errorText;
    public Button okButton;
    public ItemModel attachment;
    public ProfileRecord profile;
    public Uri imageUri;
    /**
     * Position in the current attachment's reject messages. Each dismissal of a message dialog
     * moves it forward, so dialogs are chained through this shared counter.
     */
    public int currentIndex = 0;
    /**
     * Request code to use once storage permission is granted: the slot for the camera, or slot + 5
     * for the gallery.
     */
    public int pendingRequest = 0;
    /**
     * Which picker to start after permission is granted: 0 starts the camera and 1 starts the
     * gallery.
     */
    public int pendingSource = 0;
    public File imageFile;
    public Dialog exampleDialog;
    /**
     * Encoded form of the last picked or captured image. saveImagePath copies it into the first
     * document's newImage.
     */
    public String imagePath = "";


    /**
     * Every dismissal, including a cancel by touching outside, advances currentIndex and opens the
     * next reject message. With three messages, index 0 is shown first, then 1, then 2, and
     * dismissing the third makes currentIndex 3, which is not below 3, so the chain ends. The
     * listener reads attachment, so that field must be set before any dialog from here is
     * dismissed.
     */
    @Override
    public void showMessageDialog(String message) {

        final Dialog dialog = new Dialog(RegisterReuploadImages.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wrong_pin);

        TextView tv_dialog_message = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        // Context.getColor(int) exists only from API 23, so older devices fall back to plain red.
        tv_dialog_message.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getColor(R.color.badge_color) : Color.RED);
        tv_dialog_message.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_dialog_message.setText(message);

        Button btn_dismiss = (Button) dialog.findViewById(R.id.btn_dismiss);
        btn_dismiss.setText(R.string.button_ok);
        btn_dismiss.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {

                // Show the next attachment message, if any
                currentIndex += 1;
                if (currentIndex < attachment.getRejectMessages().size()) {
                    showMessageDialog(attachment.getRejectMessages().get(currentIndex).getMessage());
                } else {
                    dialog.hide();
                }

            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Cancelling also runs the dismiss listener, so touching outside moves to the next message
        // just as the button does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Only documents whose docIndex is 1 are loaded. If several match, the last one decides both
     * attachment and the picture shown.
     */
    public final void loadAttachments() {
        if (profile.getDocuments().length > 0) {
            for (int i = 0; i < profile.getDocuments().length; i++) {
                if (profile.getDocuments()[i].getDocIndex() == 1) {

                    // The field is overwritten on each match, which is why the last matching
                    // document wins.
                    attachment = profile.getDocuments()[i];
                    // When there are no reject messages, this saves, starts the next screen and
                    // calls finish, but the loop and the Picasso load still run afterwards.
                    validateAttachments(attachment);


                    // Drops Picasso's in-memory copy for this URL. Together with the NO_CACHE and
                    // NO_STORE policies below, this makes the image come from the server every
                    // time.
                    Picasso.with(this).invalidate(attachment.getFileUrl());

                    // An empty fileUrl or a "pdf" extension has no picture to show, so a
                    // placeholder drawable is used.
                    RequestCreator r = (attachment.getFileUrl().equalsIgnoreCase("") || attachment.getFileUrl().equals(null) || attachment.getExtension().equalsIgnoreCase("pdf")) ?
                            Picasso.with(this).load(R.drawable.attachment) : Picasso.with(this).load(attachment.getFileUrl());
                    r.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
                    r.memoryPolicy(MemoryPolicy.NO_CACHE);
                    r.into(imageView);
                }
            }
            // The view becomes visible only when the profile has at least one document.
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load saved image
     */
    public final void loadSavedImage() {

        // An empty stored image means nothing has been captured yet, so the server's attachment is
        // shown instead.
        if (AppConfig.savedImageBase64.length() <= 0) {
            loadAttachments();
        } else {

            Bitmap bit = ImageUtil.decodeBase64(AppConfig.savedImageBase64);
            imageView.setImageBitmap(bit);

            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attachment validator
     */
    public final void validateAttachments(ItemModel attachments) {

        // Joins every reject message as "- text\n" lines. For example, messages "A" and "B" give
        // "- A\n- B\n" for errorText.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < attachments.getRejectMessages().size(); i++) {
            builder.append("- " + attachments.getRejectMessages().get(i).getMessage() + "\n");
        }

        if (builder.length() > 0) {

            // Only the message at currentIndex opens now; the dismiss listener in
            // showMessageDialog brings up the rest one at a time.
            showMessageDialog(attachments.getRejectMessages().get(currentIndex).getMessage());
            errorText.setText(builder.toString());

        } else {
            // With no reject messages there is nothing to fix here, so the screen saves the
            // current image and jumps straight to the next step.
            errorText.setVisibility(View.GONE);
            imageView.setEnabled(false);
            saveImagePath();

            Intent attachment = new Intent(RegisterReuploadImages.this, RegisterReuploadImage2.class);
            attachment.putExtra("register_profile", profile);
            startActivity(attachment);
            finish();
        }
    }

    /**
     * The profile must be read before initViews, which goes through its documents.
     */
    public final void readProfileFromIntent() {
        // Uses the same "register_profile" key under which the profile is passed on to
        // RegisterReuploadImage2.
        profile = (ProfileRecord) getIntent().getExtras().getSerializable("register_profile");
    }


    /**
     * Get path to last image from gallery by cursor
     */
    public final String getLastGalleryPath(){
        // Sorting by _ID descending puts the most recently added image first. The method returns
        // "" when the gallery has no images.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        final Cursor cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.Media._ID + " DESC");

        String lastPath = "";
        if (cursor.moveToFirst()) {
            lastPath = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        cursor.close();
        return lastPath;
    }

    /**
     * Initial UI Variable
     */
    public final void initViews() {

        fonts = new TextFormatter(this);

        attachmentTitle = (TextView) findViewById(R.id.tv_attachment);
        attachmentTitle.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Bold));

        formText = (TextView) findViewById(R.id.tv_apply_form);
        formText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        errorText = (TextView) findViewById(R.id.tv_apply_error);
        errorText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        errorText.setTextColor(Color.RED);

        imageView = (ImageView) findViewById(R.id.img_apply_front);
        // The image stays hidden until loadAttachments or loadSavedImage makes it visible.
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.INVISIBLE);
        imageView.invalidate();

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On SM-N900 models the shared front path is cleared before a new picture is
                // chosen.
                if (Build.MODEL.contains("SM-N900")) {
                    RegisterAttachment.savedFrontPath = "";
                }

                showExampleDialog();
            }
        });

        FrameLayout frameFront = (FrameLayout) findViewById(R.id.fram_attach_apply_front);

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Bold));
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // newImage must hold the current image before it is checked below.
                saveImagePath();

                // Moves on only when the first document has a new image; otherwise the user is
                // told the data is incomplete.
                if (profile.getDocuments()[0].getNewImage().length() > 0) {
                    // Unlike the automatic jump in validateAttachments, this does not finish the
                    // activity, so pressing Back returns here.
                    Intent attachment = new Intent(RegisterReuploadImages.this, RegisterReuploadImage2.class);
                    attachment.putExtra("register_profile", profile);
                    startActivity(attachment);

                } else {
                    showMessageDialog(getString(R.string.incomplete_data));
                }
            }
        });

        // SM-N900 devices first try the stored encoded image through loadSavedImage and only load
        // from the server when nothing is stored.
        if (!Build.MODEL.contains("SM-N900")) {
            loadAttachments();
        } else {
            loadSavedImage();
        }
    }

    public final void showExampleDialog() {

        exampleDialog = new Dialog(RegisterReuploadImages.this);
        exampleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exampleDialog.setContentView(R.layout.register_doc_example);
        // The dialog can only be left through its OK button, which leads on to the picker.
        exampleDialog.setCanceledOnTouchOutside(false);

        ((ImageView) exampleDialog.findViewById(R.id.img_direction)).setImageResource(R.drawable.register_with_idcard);

        Button btn_ok = (Button) exampleDialog.findViewById(R.id.btn_ok);
        btn_ok.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                exampleDialog.dismiss();
                // Slot 1 makes the request codes 1 for the camera and 6 for the gallery, the only
                // two that onActivityResult handles.
                showPhotoPickerDialog(1);
            }
        });

        Window window = exampleDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        exampleDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        exampleDialog.show();
    }

    /**
     * Photo picker dialog
     */
    public final void showPhotoPickerDialog(final int slot) {

        final Dialog dialog = new Dialog(RegisterReuploadImages.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_attachment_picture);

        TextView tv_take_photo = (TextView) dialog.findViewById(R.id.tv_take_photo);
        tv_take_photo.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_take_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // capture image
                if (ContextCompat.checkSelfPermission(RegisterReuploadImages.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (callCameraApplicationIntent.resolveActivity(getPackageManager()) != null) {

                        // Below SDK 21 or on SM-N900 no output file is passed to the camera
                        if (Build.VERSION.SDK_INT < 28 && Build.VERSION.SDK_INT < 21 || Build.MODEL.contains("SM-N900")) {

                        } else {

                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                                // The same name is rebuilt in onActivityResult from the request
                                // code, so the camera's output file can be decoded there.
                                imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(slot + ".jpg"));
                                imageUri = FileProvider.getUriForFile(RegisterReuploadImages.this, getApplicationContext().getPackageName() + ".provider", imageFile);

                            } else {

                                imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(slot + ".jpg"));
                                imageUri = FileProvider.getUriForFile(RegisterReuploadImages.this, getApplicationContext().getPackageName() + ".provider", imageFile);

                            }

                            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        }

                        // The slot doubles as the request code, which onActivityResult uses to
                        // tell a capture from a gallery pick.
                        startActivityForResult(callCameraApplicationIntent, slot);

                    }
                    pendingRequest = slot;
                } else {

                    // We request the permission
                    pendingRequest = slot;
                    // Permission request code 1 is the only case that onRequestPermissionsResult
                    // handles.
                    ActivityCompat.requestPermissions(RegisterReuploadImages.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    pendingSource = 0;
                }
                dialog.dismiss();
            }
        });

        TextView tv_choose_photo = (TextView) dialog.findViewById(R.id.tv_choose_photo);
        tv_choose_photo.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_choose_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // choose image
                if (ContextCompat.checkSelfPermission(RegisterReuploadImages.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Adding 5 keeps gallery results apart from camera results; with slot 1 the
                    // code is 6.
                    startActivityForResult(intent, slot + 5);
                } else {

                    pendingRequest = slot + 5;
                    ActivityCompat.requestPermissions(RegisterReuploadImages.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    pendingSource = 1;
                }
                dialog.dismiss();
            }
        });

        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tv_cancel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // A transparent background and a full-screen layout let the picker's own layout fill the
        // whole window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Save base64 image
     */
    public final void saveImagePath() {

        if (!Build.MODEL.contains("SM-N900")) {
            // Doubling the byte count sets the limit at just under 125,000 bytes. A 100,000-byte
            // string gives 200,000, which is under 250,000, so it goes into newImage directly.
            if ((imagePath.getBytes().length * 2) < 250000) {
                profile.getDocuments()[0].setNewImage(imagePath);
            } else {
                // Larger images are kept in AppConfig.savedImageBase64 behind the marker "G", so
                // loadSavedImage, onResume and the confirm screen can restore them.
                profile.getDocuments()[0].setNewImage("G");
                AppConfig.savedImageBase64 = imagePath;
            }
        } else {
            // On SM-N900 newImage always comes from the stored image.
            profile.getDocuments()[0].setNewImage(AppConfig.savedImageBase64);
        }
    }

    /**
     * Activity result handler
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Capture image
        if (requestCode == 1 && resultCode == RESULT_OK) {

            Bitmap bitmap = null;
            // From SDK 21 the camera was given an output file, so the picture is read from that
            // file. On older SDKs the camera saves into the gallery, and the newest gallery entry
            // is taken instead.
            if (Build.VERSION.SDK_INT >= 21) {

                imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                RegisterAttachment.savedFrontPath = imageFile.getAbsolutePath();

            } else {

                // This local imagePath holds a file path and hides the field, which receives the
                // encoded string later.
                String imagePath = getLastGalleryPath();
                bitmap = BitmapFactory.decodeFile(imagePath);
                RegisterAttachment.savedFrontPath = imagePath;
            }

            // On SM-N900 no output file was passed to the camera, so the newest gallery image
            // replaces whatever was decoded above.
            if (Build.MODEL.contains("SM-N900")) {
                String path = getLastGalleryPath();
                Bitmap bit = BitmapFactory.decodeFile(path);
                bitmap = bit;
                RegisterAttachment.savedFrontPath = path;
            }

            // The bitmap is resized, then ImageUtil.compressImage and ImageUtil.encodeImage turn
            // it into the string that is stored.
            try {

                // Resize bitmap
                Bitmap image = ImageUtil.resize(bitmap);

                // ARGB_8888 configuration for write bitmap
                image.setConfig(Bitmap.Config.ARGB_8888);

                // Image compress to base64
                String base64 = ImageUtil.compressImage(this, image);
                base64 = ImageUtil.encodeImage(base64);
                // The encoded image is kept both globally, for onResume and loadSavedImage, and in
                // imagePath, for saveImagePath.
                AppConfig.savedImageBase64 = base64;

                imageView.setImageBitmap(image);
                imagePath = base64;

            } catch (Exception e) {

            }
        }

        // choose image
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // Resolves the picked content Uri to a file path through the DATA column of the first
            // row of the query.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            String imagePath = cursor.getString(columnIndex);
            cursor.close();

            if (Build.MODEL.contains("SM-N900")) {
                RegisterAttachment.savedFrontPath = imagePath;
            }

            // Resize bitmap
            Bitmap image = ImageUtil.resize(BitmapFactory.decodeFile(imagePath));

            // When decoding or resizing gives no bitmap, the previous image and imagePath are left
            // unchanged.
            if (image != null) {

                // ARGB_8888 configuration for write bitmap
                image.setConfig(Bitmap.Config.ARGB_8888);

                // Image compress to base64
                String base64 = ImageUtil.compressImage(this, image);
                base64 = ImageUtil.encodeImage(base64);
                AppConfig.savedImageBase64 = base64;

                imageView.setImageBitmap(image);
                this.imagePath = base64;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reupload_images);
        readProfileFromIntent();
        setActionBarTitle(R.string.edit_register_info);
        initActionBar();

        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If permission is denied, nothing is started and the user must tap again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent;

                    // Repeats the camera setup from showPhotoPickerDialog, using pendingRequest as
                    // the slot.
                    if (pendingSource == 0) {

                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        if (intent.resolveActivity(getPackageManager()) != null) {
                            // Below SDK 21 or on SM-N900 no output file is passed to the camera
                            if (Build.VERSION.SDK_INT < 28 && Build.VERSION.SDK_INT < 21 || Build.MODEL.contains("SM-N900")) {

                            } else {

                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                                    imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(pendingRequest + ".jpg"));
                                    imageUri = FileProvider.getUriForFile(RegisterReuploadImages.this, getApplicationContext().getPackageName() + ".provider", imageFile);

                                } else {
                                    imageFile = new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_".concat(pendingRequest + ".jpg"));
                                    imageUri = FileProvider.getUriForFile(RegisterReuploadImages.this, getApplicationContext().getPackageName() + ".provider", imageFile);
                                }

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            }
                        } else {
                            // No camera app can handle the intent, so no activity is started.
                            return;
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    startActivityForResult(intent, pendingRequest);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the stored image whenever the activity resumes, for example on return from the
        // camera or gallery. onActivityResult has already run by then.
        String p = AppConfig.savedImageBase64;

        if (p != "") {
            Bitmap bit = ImageUtil.decodeBase64(p);
            imageView.setImageBitmap(bit);
        }
    }

}
