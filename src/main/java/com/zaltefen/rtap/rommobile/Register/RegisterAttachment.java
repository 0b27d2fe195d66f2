/*
 * Collects the photo attachments for a registration and shows a preview of each one. onCreate
 * reads the registration data, and bindViews wires up the tappable frames. Tapping a frame (after
 * a guide dialog for the first two) opens showPhotoChooser. The chooser starts the camera with
 * request code 1-5 or the gallery with code+5, or asks for permissions and parks the choice in
 * pendingRequestCode and pendingPickSource for onRequestPermissionsResult to resume.
 * onActivityResult decodes, resizes, compresses and encodes each image into AppConfig's static
 * fields, which onResume redraws and updateSubmitButton checks before the OK button forwards to
 * RegisterConfirm.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.ImageUtil;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.RegisterData;
import unnamed.RegisterDataLoader;
import unnamed.TextFormatter;
import unnamed.TextValue;

/**
 * Activity แนบรูปภาพ, แสดงตัวอย่างภาพถ่าย, ถ่ายรูป, แนบไฟล์รูป
 */
public class RegisterAttachment extends MasterActivity implements View.OnClickListener {

    /**
     * Content URI for photoFile from FileProvider, handed to the camera as EXTRA_OUTPUT so the
     * full-size capture lands in that file; it is rebuilt before every capture.
     */
    public Uri outputUri;

    public TextFormatter fontProvider;

    public FrameLayout applyFrontFrame;
    public FrameLayout applyBackFrame;
    public FrameLayout cardFrontFrame;
    public FrameLayout cardBackFrame;
    public FrameLayout otherFrame;

    public TextView applyFrontLabel;
    public TextView applyBackLabel;
    public TextView cardFrontLabel;
    public TextView cardBackLabel;
    public TextView otherLabel;

    public ImageView applyFrontImage;
    public ImageView applyBackImage;
    public ImageView cardFrontImage;
    public ImageView cardBackImage;
    public ImageView otherImage;

    /**
     * Capture target in the external storage root, named ROM_REGIS_ATT_ plus the request code plus
     * .jpg, e.g. ROM_REGIS_ATT_2.jpg for slot 2; onActivityResult rebuilds the same name from its
     * request code rather than relying on this field.
     */
    public File photoFile;
    public Button okButton;

    /**
     * Holds the latest guide dialog so the anonymous OK listener can dismiss it; each guide call
     * replaces it with a new instance.
     */
    public Dialog guideDialog;

    /**
     * Activity request code to use once permissions come back: 1-5 means camera for a slot, 6-10
     * means gallery for the same slot. It is set before requestPermissions so
     * onRequestPermissionsResult can start the right activity.
     */
    public int pendingRequestCode = 0;
    /**
     * Filled only by results for the "other" slot (codes 5 and 10) with type "JPG" and the same
     * encoded string stored in AppConfig.otherImage.
     */
    public TextValue attachmentImage = null;

    public RegisterData registerData;
    /**
     * Defaults to "N" and is replaced from the "regis_type" extra; it is forwarded to
     * RegisterDataLoader and RegisterConfirm.
     */
    public String regisType = "N";

    /**
     * Which chooser option started the permission request: 0 for camera, 1 for gallery; read only
     * by onRequestPermissionsResult.
     */
    public int pendingPickSource = 0;

    /**
     * Static per-slot file paths used only when Build.MODEL contains the special-cased model
     * string; onClick clears a slot's path on tap, results fill it, and onResume decodes previews
     * from it instead of from the encoded string.
     */
    public static String savedFrontPath = "";
    public static String savedBackPath = "";
    public static String savedCardFrontPath = "";
    public static String savedCardBackPath = "";
    public static String savedOtherPath = "";

    /**
     * Handles only request code 1, the code both chooser options pass to requestPermissions, and
     * resumes the action the user picked before the prompt appeared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Starts true and is ANDed with every grant, so a single denial makes it false; an
                // empty array leaves it true, which is why the length check below is also needed.
                boolean granted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    granted = granted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                if (grantResults.length > 0 && granted) {
                    Intent intent;
                    // Camera branch, mirroring the take-photo handler in showPhotoChooser so the
                    // file name matches what onActivityResult rebuilds.
                    if (pendingPickSource == 0) {
                        intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            // Only on API 21+ and off the special-cased model does the capture go
                            // to a FileProvider URI; otherwise no EXTRA_OUTPUT is set and
                            // onActivityResult falls back to lastGalleryPath.
                            if (Build.VERSION.SDK_INT >= 21 && !(Build.MODEL.contains("SM-N900"))) {
                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    this.photoFile = new File(Environment.getExternalStorageDirectory(),
                                            "ROM_REGIS_ATT_".concat(pendingRequestCode + ".jpg"));
                                    // getUriForFile throws unless a FileProvider is registered
                                    // under this authority (package name plus ".provider") with a
                                    // path covering the external storage root.
                                    this.outputUri = FileProvider.getUriForFile(this,
                                            getApplicationContext().getPackageName() + ".provider",
                                            this.photoFile);
                                } else {
                                    this.photoFile = new File(Environment.getExternalStorageDirectory(),
                                            "ROM_REGIS_ATT_".concat(pendingRequestCode + ".jpg"));
                                    this.outputUri = FileProvider.getUriForFile(this,
                                            getApplicationContext().getPackageName() + ".provider",
                                            this.photoFile);
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                            }
                        } else {
                            // No camera app resolves the intent, so nothing is started and the
                            // slot keeps its current image.
                            return;
                        }
                    } else {
                        // Gallery branch; pendingRequestCode already holds the slot code plus 5.
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    // Example: take-photo on slot 3 without CAMERA stored 3, so after the grant
                    // the capture result reaches onActivityResult with code 3 and fills the
                    // card-front slot.
                    startActivityForResult(intent, pendingRequestCode);
                }
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_attachment);

        // The launching intent must carry extras with a "regis_data" Serializable; getExtras
        // returns null for an intent without extras, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        this.registerData = (RegisterData) extras.getSerializable("regis_data");
        this.regisType = extras.getString("regis_type","N");

        setActionBarTitle(R.string.input_register_data);
        initActionBar();
        bindViews();
    }

    /**
     * With no pending register id the views are simply rebound; otherwise RegisterDataLoader
     * reloads the registration for that id in the background. onResume runs after onRestart and
     * re-evaluates the OK button that bindViews just reset.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (AppConfig.pendingRegisterId.equals("")) {
            bindViews();
        } else {
            new RegisterDataLoader(this,regisType).execute(AppConfig.pendingRegisterId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each of the five slots is redrawn only when its AppConfig string is non-empty, so
        // previews survive leaving and returning to the screen.
        if (AppConfig.applyFrontImage != "") {
            Bitmap image;
            // On the special-cased model the preview is decoded from the saved file path; on other
            // devices it is rebuilt from the encoded string that onActivityResult stored.
            if (Build.MODEL.contains("SM-N900")) {
                image = BitmapFactory.decodeFile(this.savedFrontPath);
            } else {
                image = ImageUtil.decodeBase64(AppConfig.applyFrontImage);
            }
            this.applyFrontImage.setImageBitmap(image);
        }
        if (AppConfig.applyBackImage != "") {
            Bitmap image;
            if (Build.MODEL.contains("SM-N900")) {
                image = BitmapFactory.decodeFile(this.savedBackPath);
            } else {
                image = ImageUtil.decodeBase64(AppConfig.applyBackImage);
            }
            this.applyBackImage.setImageBitmap(image);
        }
        if (AppConfig.cardFrontImage != "") {
            Bitmap image;
            if (Build.MODEL.contains("SM-N900")) {
                image = BitmapFactory.decodeFile(this.savedCardFrontPath);
            } else {
                image = ImageUtil.decodeBase64(AppConfig.cardFrontImage);
            }
            this.cardFrontImage.setImageBitmap(image);
        }
        if (AppConfig.cardBackImage != "") {
            Bitmap image;
            if (Build.MODEL.contains("SM-N900")) {
                image = BitmapFactory.decodeFile(this.savedCardBackPath);
            } else {
                image = ImageUtil.decodeBase64(AppConfig.cardBackImage);
            }
            this.cardBackImage.setImageBitmap(image);
        }
        if (AppConfig.otherImage != "") {
            Bitmap image;
            if (Build.MODEL.contains("SM-N900")) {
                image = BitmapFactory.decodeFile(this.savedOtherPath);
            } else {
                image = ImageUtil.decodeBase64(AppConfig.otherImage);
            }
            this.otherImage.setImageBitmap(image);
        }
        // Runs after the previews are restored so the OK button reflects the images already held
        // in AppConfig.
        updateSubmitButton();
    }

    /**
     * Slots in code order are apply front, apply back, card front, card back and other, for both
     * the camera (1-5) and gallery (6-10) ranges. Any result other than RESULT_OK changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1-5: ถ่ายรูปจากกล้อง, 6-10: เลือกรูปจากแกลเลอรี
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String galleryPath = "";
            Bitmap bm;
            if (Build.VERSION.SDK_INT >= 21) {
                // The camera wrote to this exact path through EXTRA_OUTPUT, so the name must match
                // the one built in showPhotoChooser and onRequestPermissionsResult. For example,
                // request code 1 gives ROM_REGIS_ATT_1.jpg in the external storage root.
                this.photoFile = new File(Environment.getExternalStorageDirectory(),
                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                // This path is what BitmapFactory decodes below unless the special-cased model
                // overrides it.
                galleryPath = this.photoFile.getAbsolutePath();
            } else {
                // Below API 21 no EXTRA_OUTPUT was passed, so the camera saved into the media
                // store and the newest image there is taken as the capture.
                galleryPath = this.lastGalleryPath();
            }

            // On the special-cased model the first result after a tap records the newest gallery
            // image into savedFrontPath; onClick clears that path on each tap, so every new
            // attempt picks up a fresh file.
            if (Build.MODEL.contains("SM-N900")) {
                if (this.savedFrontPath == "") {
                    this.savedFrontPath = this.lastGalleryPath();
                    galleryPath = this.savedFrontPath;
                } else {
                    galleryPath = this.savedFrontPath;
                }
            }
            // decodeFile returns null when the path is empty or not an image; the bm != null check
            // after resize then leaves the slot and AppConfig untouched.
            bm = BitmapFactory.decodeFile(galleryPath);
            try {
                bm = ImageUtil.resize(bm);
                if (bm != null) {
                    // Forces a 32-bit ARGB config before the bitmap is compressed and encoded.
                    bm.setConfig(Bitmap.Config.ARGB_8888);
                    // The encoded string lives in static AppConfig so onResume, updateSubmitButton
                    // and the OK handler all see it; the preview shows the resized bitmap, not the
                    // compressed one.
                    AppConfig.applyFrontImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                    this.applyFrontImage.setImageBitmap(bm);
                }
                // Re-evaluated even when decoding failed, so the button state always matches what
                // AppConfig holds.
                updateSubmitButton();
            } catch (Exception e) {

            }
        }

        // Apply-back slot, reached from the selfie guide; same steps as slot 1 with savedBackPath
        // and AppConfig.applyBackImage.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String galleryPath = "";
            if (Build.VERSION.SDK_INT >= 21) {
                this.photoFile = new File(Environment.getExternalStorageDirectory(),
                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                galleryPath = this.photoFile.getAbsolutePath();
            } else {
                galleryPath = this.lastGalleryPath();
            }
            if (Build.MODEL.contains("SM-N900")) {
                if (this.savedBackPath == "") {
                    this.savedBackPath = this.lastGalleryPath();
                    galleryPath = this.savedBackPath;
                } else {
                    galleryPath = this.savedBackPath;
                }
            }
            Bitmap bm = BitmapFactory.decodeFile(galleryPath);
            bm = ImageUtil.resize(bm);
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.applyBackImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.applyBackImage.setImageBitmap(bm);
            }

            updateSubmitButton();
        }
        // Card-front slot; same steps with savedCardFrontPath and AppConfig.cardFrontImage.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            String galleryPath = "";
            if (Build.VERSION.SDK_INT >= 21) {
                this.photoFile = new File(Environment.getExternalStorageDirectory(),
                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                galleryPath = this.photoFile.getAbsolutePath();
            } else {
                galleryPath = this.lastGalleryPath();
            }

            if (Build.MODEL.contains("SM-N900")) {
                if (this.savedCardFrontPath == "") {
                    this.savedCardFrontPath = this.lastGalleryPath();
                    galleryPath = this.savedCardFrontPath;
                } else {
                    galleryPath = this.savedCardFrontPath;
                }
            }
            Bitmap bm = BitmapFactory.decodeFile(galleryPath);

            bm = ImageUtil.resize(bm);
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.cardFrontImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.cardFrontImage.setImageBitmap(bm);
            }
            updateSubmitButton();
        }
        // Card-back slot; same steps with savedCardBackPath and AppConfig.cardBackImage.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            String galleryPath = "";
            if (Build.VERSION.SDK_INT >= 21) {
                this.photoFile = new File(Environment.getExternalStorageDirectory(),
                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                galleryPath = this.photoFile.getAbsolutePath();
            } else {
                galleryPath = this.lastGalleryPath();
            }

            if (Build.MODEL.contains("SM-N900")) {
                if (this.savedCardBackPath == "") {
                    this.savedCardBackPath = this.lastGalleryPath();
                    galleryPath = this.savedCardBackPath;
                } else {
                    galleryPath = this.savedCardBackPath;
                }
            }
            Bitmap bm = BitmapFactory.decodeFile(galleryPath);

            bm = ImageUtil.resize(bm);
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.cardBackImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.cardBackImage.setImageBitmap(bm);
            }

            updateSubmitButton();
        }
        // Other-document slot; the saved-path check is written with its branches swapped, but it
        // reaches the same result as slots 1-4.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            String galleryPath = "";
            if (Build.VERSION.SDK_INT >= 21) {
                this.photoFile = new File(Environment.getExternalStorageDirectory(),
                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                galleryPath = this.photoFile.getAbsolutePath();
            } else {
                galleryPath = this.lastGalleryPath();
            }

            if (Build.MODEL.contains("SM-N900")) {
                if (this.savedOtherPath != "") {
                    galleryPath = this.savedOtherPath;
                } else {
                    this.savedOtherPath = this.lastGalleryPath();
                    galleryPath = this.savedOtherPath;
                }
            }
            Bitmap bm = BitmapFactory.decodeFile(galleryPath);

            bm = ImageUtil.resize(bm);
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.otherImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                // Keeps a typed copy of the encoded image alongside AppConfig.otherImage.
                this.attachmentImage = new TextValue("JPG", AppConfig.otherImage);
                this.otherImage.setImageBitmap(bm);
            }

            updateSubmitButton();
        }

        // Gallery result for the apply-front slot (1 + 5); the picked content URI is resolved to a
        // file path by reading the first row's DATA column.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            String galleryPath = cursor.getString(columnIndex);
            cursor.close();
            // Records the path only on the special-cased model, the only case where onResume
            // decodes from the saved path instead of the encoded string.
            if (Build.MODEL.contains("SM-N900")) {
                this.savedFrontPath = galleryPath;
            }
            // Same resize, compress and encode pipeline as the camera results, so both sources
            // yield identical AppConfig data.
            Bitmap bm = ImageUtil.resize(BitmapFactory.decodeFile(galleryPath));
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.applyFrontImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.applyFrontImage.setImageBitmap(bm);
            }
            updateSubmitButton();
        }
        // Gallery result for apply back (2 + 5); same steps with savedBackPath and
        // AppConfig.applyBackImage.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            String galleryPath = cursor.getString(columnIndex);
            cursor.close();
            if (Build.MODEL.contains("SM-N900")) {
                this.savedBackPath = galleryPath;
            }
            Bitmap bm = ImageUtil.resize(BitmapFactory.decodeFile(galleryPath));
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.applyBackImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.applyBackImage.setImageBitmap(bm);
            }

            updateSubmitButton();
        }
        // Gallery result for card front (3 + 5); same steps with savedCardFrontPath and
        // AppConfig.cardFrontImage.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            String galleryPath = cursor.getString(columnIndex);
            cursor.close();
            if (Build.MODEL.contains("SM-N900")) {
                this.savedCardFrontPath = galleryPath;
            }
            Bitmap bm = ImageUtil.resize(BitmapFactory.decodeFile(galleryPath));
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.cardFrontImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.cardFrontImage.setImageBitmap(bm);
            }
            updateSubmitButton();
        }
        // Gallery result for card back (4 + 5); same steps with savedCardBackPath and
        // AppConfig.cardBackImage.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            String galleryPath = cursor.getString(columnIndex);
            cursor.close();
            if (Build.MODEL.contains("SM-N900")) {
                this.savedCardBackPath = galleryPath;
            }
            Bitmap bm = ImageUtil.resize(BitmapFactory.decodeFile(galleryPath));
            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.cardBackImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.cardBackImage.setImageBitmap(bm);
            }
            updateSubmitButton();
        }
        // Gallery result for the other slot (5 + 5); besides AppConfig.otherImage it also
        // refreshes attachmentImage.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            String galleryPath = cursor.getString(columnIndex);
            cursor.close();
            if (Build.MODEL.contains("SM-N900")) {
                this.savedOtherPath = galleryPath;
            }
            Bitmap bm = ImageUtil.resize(BitmapFactory.decodeFile(galleryPath));

            if (bm != null) {
                bm.setConfig(Bitmap.Config.ARGB_8888);
                AppConfig.otherImage = ImageUtil.encodeImage(ImageUtil.compressImage(this, bm));
                this.attachmentImage = new TextValue("JPG", AppConfig.otherImage);
                this.otherImage.setImageBitmap(bm);
            }

            updateSubmitButton();
        }
    }

    /**
     * Each slot tap first clears that slot's saved path on the special-cased model, so the next
     * result replaces the old file.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Apply front shows the ID-card guide, whose OK leads to showPhotoChooser(1).
            case R.id.fram_attach_apply_front:
                if (Build.MODEL.contains("SM-N900")) {
                    this.savedFrontPath = "";
                }
                showFrontIdGuide();
                break;
            // Apply back shows the selfie guide, whose OK leads to showPhotoChooser(2).
            case R.id.fram_attach_apply_back:
                if (Build.MODEL.contains("SM-N900")) {
                    this.savedBackPath = "";
                }
                showSelfieGuide();
                break;
            case R.id.fram_attach_card_front:
                if (Build.MODEL.contains("SM-N900")) {
                    this.savedCardFrontPath = "";
                }
                // Card front skips the guide and opens the chooser for slot 3 directly.
                showPhotoChooser(3);
                break;
            // Card back and other only clear their saved path here; bindViews hides both frames,
            // so they are not shown on screen.
            case R.id.fram_attach_card_back:
                if (Build.MODEL.contains("SM-N900")) {
                    this.savedCardBackPath = "";
                }
                break;
            case R.id.fram_attach_other:
                if (Build.MODEL.contains("SM-N900")) {
                    this.savedOtherPath = "";
                }
                break;
            case R.id.btn_ok:
                // Applies the same two-image rule as updateSubmitButton, because a
                // disabled-looking button still receives clicks; with either image missing the tap
                // does nothing.
                if (!AppConfig.applyFrontImage.equals("") &&
                    !AppConfig.applyBackImage.equals("")) {
                    Intent intent = new Intent(this, RegisterConfirm.class);
                    // The registration data and type travel on to RegisterConfirm; the images
                    // themselves stay in AppConfig.
                    intent.putExtra("regis_data",registerData);
                    intent.putExtra("regis_type",regisType);
                    startActivity(intent);
                }
                break;
        }
    }

    public final void bindViews() {
        // fontProvider must exist before any typeface call here and before the guide or chooser
        // dialogs, which also use it, so bindViews has to run before any slot can be tapped.
        this.fontProvider = new TextFormatter(this);
        TextView tv_attachment = (TextView) findViewById(R.id.tv_attachment);
        tv_attachment.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        TextView tv_apply_form = (TextView) findViewById(R.id.tv_apply_form);
        tv_apply_form.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        String applyFormText = getString(R.string.please_add_application_from_picture);
        // Html.fromHtml collapses plain newlines, so they become br tags; each asterisk is wrapped
        // in a colored font tag to mark the field as required.
        applyFormText = applyFormText.replace("\n", "<br/>");
        applyFormText = applyFormText.replace("*", "<font color='#FB2835'>*</font>");
        tv_apply_form.setText(Html.fromHtml(applyFormText));

        TextView tv_id_card = (TextView) findViewById(R.id.tv_id_card);
        tv_id_card.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The ID-card heading is hidden while its label still gets a typeface.
        tv_id_card.setVisibility(View.GONE);

        this.applyFrontFrame = (FrameLayout) findViewById(R.id.fram_attach_apply_front);
        this.applyFrontFrame.setOnClickListener(this);
        this.applyBackFrame = (FrameLayout) findViewById(R.id.fram_attach_apply_back);
        this.applyBackFrame.setOnClickListener(this);
        this.cardFrontFrame = (FrameLayout) findViewById(R.id.fram_attach_card_front);
        this.cardFrontFrame.setOnClickListener(this);
        this.cardBackFrame = (FrameLayout) findViewById(R.id.fram_attach_card_back);
        // Only three slots are shown: card back and other are hidden, but their image views are
        // still bound because onResume and onActivityResult write to them.
        this.cardBackFrame.setVisibility(View.GONE);
        this.otherFrame = (FrameLayout) findViewById(R.id.fram_attach_other);
        this.otherFrame.setVisibility(View.GONE);


        this.applyFrontImage = (ImageView) findViewById(R.id.img_apply_front);
        this.applyBackImage = (ImageView) findViewById(R.id.img_apply_back);
        this.cardFrontImage = (ImageView) findViewById(R.id.img_card_front);
        this.cardBackImage = (ImageView) findViewById(R.id.img_card_back);
        this.otherImage = (ImageView) findViewById(R.id.img_other);

        this.applyFrontLabel = (TextView) findViewById(R.id.tv_apply_front);
        this.applyFrontLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        String applyFrontText = getString(R.string.front_size);
        // Same asterisk highlighting as the heading, applied to the front, back and card-front
        // labels.
        applyFrontText = applyFrontText.replace("*", "<font color='#FB2835'>*</font>");
        this.applyFrontLabel.setText(Html.fromHtml(applyFrontText));

        this.applyBackLabel = (TextView) findViewById(R.id.tv_apply_back);
        this.applyBackLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        String applyBackText = getString(R.string.back_size);
        applyBackText = applyBackText.replace("*", "<font color='#FB2835'>*</font>");
        this.applyBackLabel.setText(Html.fromHtml(applyBackText));
        this.cardFrontLabel = (TextView) findViewById(R.id.tv_card_front);
        this.cardFrontLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        String cardFrontText = getString(R.string.front_card);
        cardFrontText = cardFrontText.replace("*", "<font color='#FB2835'>*</font>");
        this.cardFrontLabel.setText(Html.fromHtml(cardFrontText));
        this.cardBackLabel = (TextView) findViewById(R.id.tv_card_back);
        this.cardBackLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        this.otherLabel = (TextView) findViewById(R.id.tv_other);
        this.otherLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));

        this.okButton = (Button) this.findViewById(R.id.btn_ok);
        this.okButton.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Always starts disabled; onResume runs next in the lifecycle and switches it on when both
        // apply images are present.
        this.okButton.setBackgroundResource(R.drawable.button_disable);
        this.okButton.setOnClickListener(this);

    }

    /**
     * Shows a modal example of the ID-card photo; a touch outside does not close it, and its OK
     * button dismisses it and opens the chooser for slot 1.
     */
    public final void showFrontIdGuide() {

        guideDialog = new Dialog(this);
        guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        guideDialog.setContentView(R.layout.register_doc_example);
        guideDialog.setCanceledOnTouchOutside(false);

        ImageView directionImage = (ImageView) guideDialog.findViewById(R.id.img_direction);
        directionImage.setImageResource(R.drawable.register_with_idcard);
        Button okButton = (Button) guideDialog.findViewById(R.id.btn_ok);
        okButton.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.dismiss();
                RegisterAttachment.this.showPhotoChooser(1);
            }
        });
        // Centres the dialog, fills the screen width and sizes its height to the content.
        Window window = guideDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        guideDialog.getWindow().setLayout(width, height);
        guideDialog.show();
    }

    /**
     * Same dialog as showFrontIdGuide, but with the selfie example image, and its OK opens the
     * chooser for slot 2.
     */
    public final void showSelfieGuide() {
        guideDialog = new Dialog(this);
        guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        guideDialog.setContentView(R.layout.register_doc_example);
        guideDialog.setCanceledOnTouchOutside(false);

        ImageView directionImage = (ImageView) guideDialog.findViewById(R.id.img_direction);
        directionImage.setImageResource(R.drawable.resgister_selfy);
        Button okButton = (Button) guideDialog.findViewById(R.id.btn_ok);
        okButton.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.dismiss();
                RegisterAttachment.this.showPhotoChooser(2);
            }
        });
        Window window = guideDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        guideDialog.getWindow().setLayout(width, height);
        guideDialog.show();
    }

    /**
     * requestCode is the slot number 1-5. Permission state is captured once when the dialog is
     * built, so a grant given while the dialog is open is only seen the next time it opens.
     */
    public final void showPhotoChooser(final int requestCode) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_attachment_picture);

        final List<String> permissionsNeeded = new ArrayList<>();

        // Both WRITE_EXTERNAL_STORAGE and CAMERA are checked even for the gallery option; if
        // either is missing, both options go through the permission request first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        TextView takePhotoLabel = (TextView) dialog.findViewById(R.id.tv_take_photo);
        takePhotoLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        takePhotoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With everything granted, the camera starts right away using the same file and
                // URI rules as onRequestPermissionsResult.
                if (permissionsNeeded.isEmpty()) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        if (Build.VERSION.SDK_INT >= 21 && !(Build.MODEL.contains("SM-N900"))) {
                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                photoFile = new File(Environment.getExternalStorageDirectory(),
                                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                                outputUri = FileProvider.getUriForFile(RegisterAttachment.this,
                                        getApplicationContext().getPackageName() + ".provider",
                                        photoFile);
                            } else {
                                photoFile = new File(Environment.getExternalStorageDirectory(),
                                        "ROM_REGIS_ATT_".concat(requestCode + ".jpg"));
                                outputUri = FileProvider.getUriForFile(RegisterAttachment.this,
                                        getApplicationContext().getPackageName() + ".provider",
                                        photoFile);
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                        }
                        // The capture result comes back to onActivityResult with the slot number
                        // 1-5 as its code.
                        startActivityForResult(intent, requestCode);
                    }
                    // Also recorded on the direct path, so pendingRequestCode always holds the
                    // last slot chosen.
                    pendingRequestCode = requestCode;
                } else {
                    pendingRequestCode = requestCode;
                    // Uses permission request code 1, the only one onRequestPermissionsResult
                    // handles; it is separate from activity-result code 1.
                    ActivityCompat.requestPermissions(RegisterAttachment.this,
                            permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            1
                    );
                    // Set right after the call; the permission result arrives later through a
                    // callback, so the flag is already in place when it is read.
                    pendingPickSource = 0;
                }
                dialog.dismiss();
            }
        });

        TextView chooseLabel = (TextView) dialog.findViewById(R.id.tv_choose_photo);
        chooseLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        chooseLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (permissionsNeeded.isEmpty()) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Adding 5 maps a slot to its gallery code, e.g. slot 3 becomes 8, which
                    // onActivityResult handles as the card-front gallery result.
                    startActivityForResult(photoPickerIntent, requestCode + 5);
                } else {
                    pendingRequestCode = requestCode + 5;
                    ActivityCompat.requestPermissions(RegisterAttachment.this,
                            permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            1
                    );
                    pendingPickSource = 1;
                }
                dialog.dismiss();
            }
        });

        // Cancel just closes the dialog without touching pendingRequestCode or the slot's image.
        TextView cancelLabel = (TextView) dialog.findViewById(R.id.tv_cancel);
        cancelLabel.setTypeface(this.fontProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        // A transparent window background with full-screen size lets the layout's own backdrop
        // fill the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(width, height);
        dialog.show();
    }

    /**
     * Sorts external images by _ID descending and returns the DATA path of the first row, the
     * image with the highest _ID; it returns an empty string when the store has no images, which
     * decodeFile then turns into a null bitmap.
     */
    public final String lastGalleryPath() {
        final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        Cursor cur = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");
        String lastBitmap = "";
        if (cur.moveToFirst()) {
            int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
            lastBitmap = cur.getString(bucketColumn);
        }
        cur.close();
        return lastBitmap;
    }

    /**
     * Returns true only when both the apply-front and apply-back strings are non-empty. Only the
     * background drawable changes and the listener stays attached, which is why onClick repeats
     * the same check.
     */
    public final boolean updateSubmitButton() {
        if (!AppConfig.applyFrontImage.equals("") &&
                !AppConfig.applyBackImage.equals("")) {
            this.okButton.setBackgroundResource(R.drawable.button_positive);
            return true;
        } else {
            this.okButton.setBackgroundResource(R.drawable.button_disable);
            return false;
        }
    }
}
