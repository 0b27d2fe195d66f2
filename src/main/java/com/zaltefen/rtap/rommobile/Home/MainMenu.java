/*
 * Builds the agent's home screen: it binds the profile picture, name, number and balance views,
 * and wires each menu tile to open its own activity while AppConfig.canNavigate is true. When the
 * fragment attaches, ProfileFetchTask POSTs the agent id and mobile number over HTTPS, optionally
 * encrypted through CryptoHelper. Its onPostExecute fills in the name, number and formatted
 * balance and stores the transfer limits and notification count in AppConfig. Changing the profile
 * picture runs from showPhotoDialog to takePhoto or pickFromGallery, through a storage permission
 * request if needed, and ends in onActivityResult, which shows the bitmap and saves it
 * Base64-encoded in PreferenceStore under AppConfig.profileKey. onPostExecute writes to views
 * assigned in bindViews, so it depends on onCreateView having run before the response arrives.
 */
package com.zaltefen.rtap.rommobile.Home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.rtap.rommobile.CashCard.CashCardPhoneNumber;
import com.zaltefen.rtap.rommobile.Contact.ContactList;
import com.zaltefen.rtap.rommobile.History.HistorySummary;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.Package.PackagePhoneNumber;
import com.zaltefen.rtap.rommobile.QRCodeTransfer.QRCodeInputAmount;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.Register.RegisterMenu;
import com.zaltefen.rtap.rommobile.Report.ReportGroupSummary;
import com.zaltefen.rtap.rommobile.Topup.TopupPhoneNumber;
import com.zaltefen.rtap.rommobile.Transfer.TransferInputAmout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import unnamed.CryptoHelper;
import unnamed.PreferenceStore;
import unnamed.TextFormatter;
import unnamed.BaseFragment;
import unnamed.AppConfig;
import unnamed.ImageUtil;
import unnamed.AppConstants;
import unnamed.ServiceTiers;

/**
 * <p>Main menu fragment showing the agent profile, balance and service shortcuts.
 * <p/>
 * Activities containing this fragment MUST implement the {@link MainMenu.FragmentInteractionListener}
 * interface.
 */
public class MainMenu extends BaseFragment {

    /**
     * Assigned in onAttach once the host is confirmed to implement the interface; the interface
     * declares no methods, so this reference only records that the check passed.
     */
    private FragmentInteractionListener listener;

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_TIER = "paramTier";
    /**
     * Starts at ServiceTiers.DEFAULT_TIER and is replaced by the "paramTier" argument in onCreate
     * when arguments exist.
     */
    private int mTier = ServiceTiers.DEFAULT_TIER;
    /**
     * Created in onAttach with a full-screen style; onPostExecute dismisses it on the
     * null-response path, the normal path and the JSONException path.
     */
    private ProgressDialog progressDialog;
    /**
     * Created at the start of bindViews and used afterwards for every typeface lookup and for
     * formatting the agent number in onPostExecute.
     */
    TextFormatter fontHelper;
    // bind view
    ImageView profileImageView;
    /**
     * Visible whenever the default picture is shown and invisible once a custom picture is
     * displayed; every picture change updates both views together.
     */
    ImageView cameraIcon;
    TextView profileNameView;
    TextView agentNumberView;
    /**
     * The balance is split across two views: this one gets the grouped integer part and
     * currencyView gets the two-digit fraction plus the currency label.
     */
    TextView balanceView;
    TextView currencyView;
    /**
     * The eight tiles held as fields are the ones whose click listeners onDestroyView clears.
     */
    LinearLayout topupButton;
    LinearLayout transferButton;
    LinearLayout packageButton;
    LinearLayout cashCardButton;
    LinearLayout transfer12Button;
    LinearLayout registerButton;
    LinearLayout contactsButton;
    LinearLayout reportButton;

    private final File cameraImageFile = null;
    /**
     * Records which photo action asked for storage permission so onRequestPermissionsResult can
     * resume it; -1 means no action is pending.
     */
    private int pendingPermissionAction = -1;

    /**
     * Values stored in pendingPermissionAction; they are not request codes.
     */
    private static final int PERMISSION_ACTION_TAKE_PHOTO = 0;
    private static final int PERMISSION_ACTION_PICK_PHOTO = 1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mTier the tier stored in the arguments under "paramTier".
     * @return A new instance of fragment MainMenu.
     */
    public static MainMenu newInstance(int mTier) {
        MainMenu fragment = new MainMenu();
        Bundle args = new Bundle();
        // Stored in the arguments bundle so the value survives the framework re-creating the
        // fragment through the empty constructor.
        args.putInt(ARG_TIER, mTier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1337) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(cameraImageFile), "image/jpeg");
                startActivity(intent);
            }
        }
        // Request code 1 comes from launchCamera; without an output URI, ACTION_IMAGE_CAPTURE
        // returns a small thumbnail bitmap in the "data" extra, which is shown and saved without
        // resizing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            String encodedBitmap = "";
            AppConfig.profileBitmap = bitmap;
            profileImageView.setImageDrawable(ImageUtil.toDrawable(getActivity(),bitmap));
            encodedBitmap = ImageUtil.toBase64(bitmap);

            // Persisting under AppConfig.profileKey lets loadProfilePicture restore the picture on
            // the next onCreateView.
            PreferenceStore.putString(getActivity(), AppConfig.profileKey,encodedBitmap);
            cameraIcon.setVisibility(View.INVISIBLE);
        }
        // Request code 2 comes from pickFromGallery: the returned content URI is resolved to a
        // file path through the MediaStore DATA column, and that file is decoded.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri val = data.getData();
            String filePathColumn[] = {MediaStore.Images.Media.DATA};
            String picturePath = "";

            Cursor cursor = null;
            cursor = getActivity().getContentResolver().query(val, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            // The cursor must be positioned on its first row before getString can read the path
            // column.
            cursor.moveToFirst();
            picturePath = cursor.getString(columnIndex);
            Bitmap bitmap = ImageUtil.decodeFile(picturePath);
            Bitmap resizedbitmap = bitmap;
            AppConfig.profileBitmap = bitmap;
            Drawable newImage = ImageUtil.toDrawable(getContext(),resizedbitmap);
            // The full decoded bitmap is displayed, but only the resized copy from
            // ImageUtil.resize is encoded and stored, so the saved picture can be smaller than the
            // one shown now.
            profileImageView.setImageDrawable(newImage);
            cameraIcon.setVisibility(View.INVISIBLE);
            resizedbitmap = ImageUtil.resize(resizedbitmap);
            String base64Bitmap = ImageUtil.toBase64(resizedbitmap);
            PreferenceStore.putString(getActivity(), AppConfig.profileKey,base64Bitmap);
            cursor.close();
        }
        // Runs after every result, including cancelled ones and other request codes, so the view
        // is reloaded from preferences; with a non-empty key it returns after loading, and the
        // default picture below is applied only when the key is empty or the load throws.
        if(!AppConfig.profileKey.equalsIgnoreCase("")) {
            try {
                loadProfilePicture();
                return;
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
        profileImageView.setImageResource(R.drawable.default_profile);
        cameraIcon.setVisibility(View.VISIBLE);

    }

    /**
     * Uses activity request code 1, which routes the captured thumbnail to the first image branch
     * of onActivityResult.
     */
    public void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent,1);


    }

    /**
     * If storage permission is held, the gallery picker opens with request code 2; otherwise the
     * pick action is remembered and permission request code 1 is issued, and
     * onRequestPermissionsResult calls this method again after a grant.
     */
    private void pickFromGallery() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 2 selects the gallery branch in onActivityResult.
            startActivityForResult(galleryIntent,2);
        } else {
            this.pendingPermissionAction = PERMISSION_ACTION_PICK_PHOTO;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Same pattern as pickFromGallery: it opens the camera directly when storage permission is
     * held, and otherwise records the pending action and requests the permission.
     */
    private void takePhoto() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            this.pendingPermissionAction = PERMISSION_ACTION_TAKE_PHOTO;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted; on denial nothing happens and pendingPermissionAction keeps its value.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (this.pendingPermissionAction == MainMenu.PERMISSION_ACTION_TAKE_PHOTO) {
                        launchCamera();
                    } else if (this.pendingPermissionAction == MainMenu.PERMISSION_ACTION_PICK_PHOTO) {
                        // Calling pickFromGallery again re-checks the permission, which is now
                        // granted, so the picker opens this time.
                        pickFromGallery();
                    }
                }
                return;
            }
        }
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; parameters
     * are passed through newInstance instead.
     */
    public MainMenu() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // set progress dialog
        progressDialog = new ProgressDialog(getContext(), R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        // init fetch data
        new ProfileFetchTask().execute(AppConfig.agentId, AppConfig.mobileNumber.replace("-", ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, such as when the fragment is built by the bare constructor, mTier
        // keeps its default.
        if (getArguments() != null) {
            mTier = getArguments().getInt(ARG_TIER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        // Must run before loadProfilePicture because that method writes to profileImageView and
        // cameraIcon, which bindViews assigns.
        bindViews(view);

        try {
            loadProfilePicture();
        } catch (OutOfMemoryError e) {
            profileImageView.setImageResource(R.drawable.default_profile);
            cameraIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each tile listener is an anonymous class that holds the fragment, so clearing them keeps
        // the detached views from referencing it.
        topupButton.setOnClickListener(null);
        transferButton.setOnClickListener(null);
        packageButton.setOnClickListener(null);
        cashCardButton.setOnClickListener(null);
        transfer12Button.setOnClickListener(null);
        registerButton.setOnClickListener(null);
        contactsButton.setOnClickListener(null);
        reportButton.setOnClickListener(null);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface FragmentInteractionListener {
    }

    /**
     * Every menu tile layout is expected to contain tv_menu_text and img_menu_icon; this sets the
     * label font, the label text and the icon.
     */
    private void setupMenuItem(LinearLayout menuItem, int textId, int iconId) {
        TextView tvText = (TextView) menuItem.findViewById(R.id.tv_menu_text);
        tvText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvText.setText(textId);
        ImageView imgIcon = (ImageView) menuItem.findViewById(R.id.img_menu_icon);
        imgIcon.setImageResource(iconId);
    }

    /**
     * Only acts when AppConfig.profileKey is non-empty: it decodes the stored Base64 string into
     * AppConfig.profileBitmap and shows it, or shows the default picture when decoding yields
     * null; with an empty key the views are left as they were.
     */
    private void loadProfilePicture() {
        try {
            if (!AppConfig.profileKey.equals("")) {
                AppConfig.profileBitmap = ImageUtil.decodeBase64(PreferenceStore.getString(getActivity(), AppConfig.profileKey));
                if (AppConfig.profileBitmap != null) {
                    profileImageView.setImageDrawable(ImageUtil.toDrawable(getActivity(), AppConfig.profileBitmap));
                    cameraIcon.setVisibility(View.INVISIBLE);
                } else {
                    profileImageView.setImageResource(R.drawable.default_profile);
                    cameraIcon.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            profileImageView.setImageResource(R.drawable.default_profile);
            cameraIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps run in order: the font helper is created first because setupMenuItem and the typeface
     * calls below use it.
     */
    private void bindViews(View contentView) {
        fontHelper = new TextFormatter(getContext());
        // find view by id
        profileImageView = (ImageView) contentView.findViewById(R.id.img_profile_picture);
        cameraIcon = (ImageView) contentView.findViewById(R.id.img_camera);

        // Begins with the default picture; loadProfilePicture in onCreateView replaces it when a
        // saved picture exists.
        profileImageView.setImageResource(R.drawable.default_profile);
        cameraIcon.setVisibility(View.VISIBLE);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click handler in this method checks AppConfig.canNavigate first, so
                // clearing that flag elsewhere disables the whole menu and the photo dialog.
                if (AppConfig.canNavigate) {
                    showPhotoDialog();
                }
            }
        });

        profileNameView = (TextView) contentView.findViewById(R.id.tv_agent_name);
        profileNameView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        agentNumberView = (TextView) contentView.findViewById(R.id.tv_agent_number);
        agentNumberView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        balanceView = (TextView) contentView.findViewById(R.id.tv_balance);
        balanceView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        currencyView = (TextView) contentView.findViewById(R.id.tv_currency);
        currencyView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // These rows and the contacts button are shown or hidden by agent level near the end of
        // this method.
        TableRow rowT3_1 = (TableRow) contentView.findViewById(R.id.row_t3_1);
        TableRow rowT3_2 = (TableRow) contentView.findViewById(R.id.row_t3_2);
        TableRow rowT12_1 = (TableRow) contentView.findViewById(R.id.row_t12_1);
        // Same view id as contactsButton below, so both variables refer to one view.
        LinearLayout btnContact = (LinearLayout) contentView.findViewById(R.id.btn_contacts);

        topupButton = (LinearLayout) contentView.findViewById(R.id.btn_topup);
        setupMenuItem(topupButton, R.string.main_menu_topup, R.drawable.topup_ic);
        topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), TopupPhoneNumber.class);
                    startActivity(intent);
                }
            }
        });

        transferButton = (LinearLayout) contentView.findViewById(R.id.btn_transfer);
        setupMenuItem(transferButton, R.string.main_menu_transfer, R.drawable.transfer_ic);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), TransferInputAmout.class);
                    startActivity(intent);
                }
            }
        });

        packageButton = (LinearLayout) contentView.findViewById(R.id.btn_package);
        setupMenuItem(packageButton, R.string.main_menu_sell_package, R.drawable.package_ic);
        packageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), PackagePhoneNumber.class);
                    startActivity(intent);
                }
            }
        });

        cashCardButton = (LinearLayout) contentView.findViewById(R.id.btn_cash_card);
        setupMenuItem(cashCardButton, R.string.main_menu_sell_cash_card, R.drawable.pin_ic);
        cashCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), CashCardPhoneNumber.class);
                    startActivity(intent);
                }
            }
        });

        transfer12Button = (LinearLayout) contentView.findViewById(R.id.btn_transfer12);
        // Uses the same label, icon and target activity as transferButton.
        setupMenuItem(transfer12Button, R.string.main_menu_transfer, R.drawable.transfer_ic);
        transfer12Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), TransferInputAmout.class);
                    startActivity(intent);
                }
            }
        });

        registerButton = (LinearLayout) contentView.findViewById(R.id.btn_register);
        setupMenuItem(registerButton, R.string.main_menu_register_agent, R.drawable.register_ic);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), RegisterMenu.class);
                    // Tells RegisterMenu which registration type to start, here "N".
                    intent.putExtra("regis_type", "N");
                    startActivity(intent);
                }
            }
        });

        contactsButton = (LinearLayout) contentView.findViewById(R.id.btn_contacts);
        // The contacts tile gets only its font and text, not setupMenuItem, so its icon is
        // whatever the layout defines.
        TextView tvText = (TextView) contactsButton.findViewById(R.id.tv_menu_text);
        tvText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvText.setText(R.string.main_menu_contacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), ContactList.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout menuHis = (LinearLayout) contentView.findViewById(R.id.tab_history);
        setupMenuItem(menuHis, R.string.menu_history, R.drawable.his_ic);
        menuHis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), HistorySummary.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout menuQrCode = (LinearLayout) contentView.findViewById(R.id.tab_qrcode);
        setupMenuItem(menuQrCode, R.string.qr_code, R.drawable.ico_qrcode);
        menuQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), QRCodeInputAmount.class);
                    startActivity(intent);
                }
            }
        });
        int role = AppConfig.agentLevel;
        if (role == 3) {
            menuQrCode.setVisibility(View.GONE);
        } else {
            menuQrCode.setVisibility(View.GONE);
        }

        reportButton = (LinearLayout) contentView.findViewById(R.id.tab_report);
        setupMenuItem(reportButton, R.string.menu_report, R.drawable.report_ic);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.canNavigate) {
                    Intent intent = new Intent(getActivity(), ReportGroupSummary.class);
                    startActivity(intent);
                }
            }
        });

        // Agent level 3 shows the two rowT3 rows and hides rowT12_1 and the contacts button; any
        // other level, for example 1, does the reverse.
        if (AppConfig.agentLevel == 3) {
            rowT3_1.setVisibility(View.VISIBLE);
            rowT3_2.setVisibility(View.VISIBLE);
            rowT12_1.setVisibility(View.GONE);
            btnContact.setVisibility(View.GONE);
        } else {
            rowT3_1.setVisibility(View.GONE);
            rowT3_2.setVisibility(View.GONE);
            rowT12_1.setVisibility(View.VISIBLE);
            btnContact.setVisibility(View.VISIBLE);
        }

        // Reads the display height in pixels to decide whether the two balance bars fit.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        FrameLayout space = (FrameLayout) contentView.findViewById(R.id.versual_space);
        FrameLayout balance = (FrameLayout) contentView.findViewById(R.id.balance_bar);
        FrameLayout balance2 = (FrameLayout) contentView.findViewById(R.id.balance_bar_bottom);
        // The spacer is hidden whatever the height or model.
        space.setVisibility(View.GONE);
        // Bars are shown at 2076 pixels or taller, e.g. a height of 2220 shows them and a height
        // of 1920 hides them.
        if(height >= 2076) {
            balance.setVisibility(View.VISIBLE);
            balance2.setVisibility(View.VISIBLE);
        }
        else {
            balance.setVisibility(View.GONE);
            balance2.setVisibility(View.GONE);

        }
        // Models containing "SM-N95" always show the balance bars
        if(Build.MODEL.contains("SM-N95")) {
            space.setVisibility(View.GONE);
            balance.setVisibility(View.VISIBLE);
            balance2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a full-screen, untitled dialog with four choices; every choice dismisses the dialog
     * after its action.
     */
    private void showPhotoDialog() {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setup_user_picture);
        // set font
        TextView tvLabel = (TextView) dialog.findViewById(R.id.tv_label_change_profile_picture);
        tvLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTakePhoto = (TextView) dialog.findViewById(R.id.tv_take_photo);
        tvTakePhoto.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takePhoto may start a permission request first; the dialog closes either way.
                takePhoto();
                dialog.dismiss();
            }
        });

        TextView tvChoosePhoto = (TextView) dialog.findViewById(R.id.tv_choose_photo);
        tvChoosePhoto.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
                dialog.dismiss();
            }
        });

        TextView tvSetDefault = (TextView) dialog.findViewById(R.id.tv_set_default);
        tvSetDefault.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvSetDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the picture to the default everywhere: the view, the shared
                // AppConfig.profileBitmap and the stored preference, which is overwritten with an
                // empty string.
                profileImageView.setImageResource(R.drawable.default_profile);
                cameraIcon.setVisibility(View.VISIBLE);
                AppConfig.profileBitmap = null;

                PreferenceStore.putString(getActivity(), AppConfig.profileKey ,"");
                dialog.dismiss();
            }
        });

        TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvCancel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // The window is centered, given a transparent background and stretched to the full screen,
        // so the dialog layout alone decides how the content looks and where it sits.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);


        dialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        dialog.show();
    }



    /**
     * doInBackground receives the agent id and mobile number and returns the raw response body, or
     * null on a non-200 status or any caught exception; onPostExecute then runs on the UI thread
     * with that value.
     */
    private class ProfileFetchTask extends AsyncTask<String, Void, String> {

        private URL url;
        @Override

        protected String doInBackground(String... s) {

            HttpsURLConnection urlConnection = null;

            String body = "";

            try {

                // Plain request shape, e.g. agent id "A1" and number "0812345678" give
                // {"data":{"agent_id":"A1","mobile_no":"0812345678"}}; the values are concatenated
                // in as they are.
                body = "{ \"data\":{\"agent_id\":\"" + s[0] + "\",\"mobile_no\":\"" + s[1] + "\"}}";
                url = new URL(AppConstants.baseUrl.concat(AppConstants.mainSellPath));

                // Encryption mode changes the base URL and sends only the inner object, without
                // the "data" wrapper, encrypted and wrapped as {"input":"..."}.
                if (AppConfig.useEncryption) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.mainSellPath));
                    String plainBody = "{\"agent_id\":\"" + s[0] + "\",\"mobile_no\":\"" + s[1] + "\"}";
                    CryptoHelper crypt = new CryptoHelper();
                    String encrypted = crypt.encrypt(plainBody);
                    body = "{\"input\":\"" + encrypted + "\"}";

                }
                else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.mainSellPath));
                }


                // Load testCert CA

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;

                java.security.cert.Certificate testCert = null;
                java.security.cert.Certificate rootCert = null;
                java.security.cert.Certificate intermediateCert = null;

                try {
                    // Three certificates are read from the app's assets; a CertificateException is
                    // only printed, so any certificate not yet parsed stays null.
                    caInput = new BufferedInputStream(getContext().getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput);
                    caInput2 = new BufferedInputStream(getContext().getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(caInput2);
                    caInput3 = new BufferedInputStream(getContext().getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(caInput3);
                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } catch (CertificateException e) {
                    e.printStackTrace();
                } finally {
                    // Each stream that was opened is closed here, even when parsing failed part
                    // way.
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // Key store holding the bundled certificates
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null arguments creates an empty in-memory key store, which has to
                // happen before entries can be added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                //KeyManager decides which key material to use.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                //TrustManager decides which certificate authorities to use.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers built here trust only the three certificates placed in the
                // key store.
                tmf.init(keyStore);

                SSLContext sslContext = null;
                sslContext = SSLContext.getInstance("TLS");
                // This context takes effect only where useSslSocketFactory is set; otherwise the
                // connection keeps the platform default socket factory.
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // The test-mode branch differs from the other branch by also installing
                // hostnameVerifier; the headers and socket-factory handling are the same.
                if (AppConfig.isTestMode) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // Both branches send the shared AppConfig.accessToken as a bearer token.
                    String token = "Bearer ".concat(AppConfig.accessToken);
                    urlConnection.setRequestProperty("Authorization", token);
                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                } else {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    String token = "Bearer ".concat(AppConfig.accessToken);
                    urlConnection.setRequestProperty("Authorization", token);
                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                }


                // The body is written after connecting; newline characters are removed before
                // writing.
                urlConnection.connect();

                OutputStream os = urlConnection.getOutputStream();
                OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                out.write(body.replace("\n", ""));
                out.flush();
                out.close();

                StringBuilder result = new StringBuilder();
                // Only HTTP 200 is read; each line is appended with a trailing "\n", and any other
                // status is logged with its message and turns into a null result.
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    try {
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line).append("\n");
                        }
                    } finally {
                        bufferedReader.close();
                    }
                } else {
                    String responseMessage = urlConnection.getResponseMessage();
                    Log.e("SEND GET MAIN SELL ", responseMessage);
                    return null;
                }
                return result.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } finally {
                // Runs after the return value has been computed, so the connection is released on
                // both success and failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Reached only after one of the exceptions above was caught and printed.
            return null;
        }

        @Override
        protected void onPostExecute(String jsonData) {

            // A null result means the request failed, and the user is offered only the exit-app
            // action.
            if (jsonData == null) {

                progressDialog.dismiss();
                ((MasterActivity) MainMenu.this.getActivity()).showActionDialog(getString(R.string.some_problem), MasterActivity.ACTION_EXIT_APP);

            } else {
                JSONObject jsonResponse;
                boolean updated = false;
                try {
                    jsonResponse = new JSONObject(jsonData);
                    // In encryption mode the response is {"output":"..."}; that field is decrypted
                    // and the inner JSON replaces the outer object before "status" is read.
                    if(AppConfig.useEncryption){
                        jsonData = new JSONObject(jsonData).getString("output");
                        CryptoHelper crypt = new CryptoHelper();
                        jsonData = crypt.decrypt(jsonData);
                        jsonResponse = new JSONObject(jsonData);
                    }
                    String status = jsonResponse.getString("status");
                    if (status.equals("success")) {
                        String agentNumber = AppConfig.mobileNumber.replace("-","");
                        // The dash-free mobile number is passed through fontHelper.formatGroupsOf3
                        // before being displayed.
                        agentNumber = fontHelper.formatGroupsOf3(agentNumber);
                        agentNumberView.setText(agentNumber);
                        profileNameView.setText(jsonResponse.getString("profilename"));
                        String balanceText = jsonResponse.getString("balance");
                        // Example: "12345.5" formats to "12,345.5", splits into "12,345" and "5",
                        // and the fraction is padded to "50", so the views show 12,345 and .50
                        // followed by the currency label; "100" has no fraction and gets ".00".
                        DecimalFormat df = new DecimalFormat("#,###.##");
                        String formattedBalance = df.format(Double.valueOf(balanceText));
                        // Pattern.quote is needed because split takes a regular expression, in
                        // which a bare "." matches any character.
                        String[] balanceParts = formattedBalance.split(Pattern.quote("."));
                        balanceView.setText(balanceParts[0]);
                        if (balanceParts.length > 1) {
                            if (balanceParts[1].length() < 2) {
                                balanceParts[1] = balanceParts[1] + "0";
                            }
                            currencyView.setText("." + balanceParts[1] + "  บาท");
                        } else {
                            currencyView.setText(".00 บาท");
                        }

                        // These three values are stored in AppConfig so other screens can use
                        // them; the server sends them as strings, so each one is parsed to an int.
                        AppConfig.minimumTransfer = Integer.valueOf(jsonResponse.getString("minagenttransfer"));
                        AppConfig.transferStep = Integer.valueOf(jsonResponse.getString("transferstep"));
                        AppConfig.notificationCount = Integer.valueOf(jsonResponse.getString("noti_count"));
                        updated = true;
                    }
                    else if (jsonResponse.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        ((MasterActivity) MainMenu.this.getActivity()).showActionDialog(jsonResponse.getString("message"), MasterActivity.ACTION_EXIT_APP);
                    } else if (jsonResponse.getString("response_code").equalsIgnoreCase("BTWS400")) {
                        ((MasterActivity) MainMenu.this.getActivity()).showActionDialog(jsonResponse.getString("message"), MasterActivity.ACTION_EXIT_APP);
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
                try {
                    // The confirmation toast is shown only after the success branch has filled
                    // every field; any failure while showing it is caught and printed.
                    if (updated && !getContext().equals(null)) {
                        Toast.makeText(getContext(),"อัพเดตข้อมูลสำเร็จ", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Installed on the connection only in the test-mode branch of doInBackground; it delegates to
     * the platform default verifier, using the host name that CryptoHelper supplies.
     */
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            host = new CryptoHelper().getHostName();
            return hv.verify(host, session);
        }
    };

}
