/*
 * First step of the top-up flow. It collects a code in an EditText formatted by
 * PhoneFormatWatcher. When OK is pressed, it opens RabbitTopupAmount with that text as
 * "rabbit_code" if the text is exactly 14 characters long, and shows an error dialog otherwise.
 * The field shows a QR icon on its right side, and touches on the icon are detected but trigger
 * nothing.
 */
package com.zaltefen.rtap.rommobile.RabbitTopup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.PhoneFormatWatcher;
import unnamed.TextFormatter;

public class RabbitTopupPhoneNumber extends MasterActivity implements View.OnClickListener
{
    public TextFormatter typefaces;

    public EditText edt_phone_number;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rabbit_topup_phone_number);

        setActionBarTitle(R.string.rabbitlinetopup);
        initActionBar();

        initViews();
    }

    public final void initViews()
    {
        typefaces = new TextFormatter(this);

        final ImageView img_sell_logo = (ImageView) findViewById(R.id.img_sell_logo);
        img_sell_logo.setImageResource(R.drawable.rabbit_logo_linepay);

        final TextView tv_sell_topic = (TextView) findViewById(R.id.tv_sell_topic);
        tv_sell_topic.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_sell_topic.setText(R.string.rabbit_code_for_topup);

        final TextView tv_warning_no_reverse = (TextView) findViewById(R.id.tv_warning_no_reverse);
        tv_warning_no_reverse.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        // The no-reverse warning is styled but always hidden on this screen.
        tv_warning_no_reverse.setVisibility(View.GONE);

        edt_phone_number = (EditText) findViewById(R.id.edt_phone_number);
        edt_phone_number.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        edt_phone_number.addTextChangedListener(new PhoneFormatWatcher(edt_phone_number));
        // The QR icon goes in the right-hand slot, which is index 2 of getCompoundDrawables, where
        // the touch listener measures it.
        edt_phone_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_qrcode, 0);
        edt_phone_number.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (edt_phone_number.getCompoundDrawables()[2] != null)
                    {
                        // getX is relative to the view, so the view width minus the icon width is
                        // where the icon begins. For a 600px field with a 48px icon, taps at x of
                        // 552 or more count as icon taps.
                        if (event.getX() >= (edt_phone_number.getRight() - edt_phone_number.getLeft() - edt_phone_number.getCompoundDrawables()[2].getBounds().width()))
                        {
                            // tap on the QR icon: no action is taken
                        }
                    }
                }
                // Returning false leaves the event to the EditText, so focus and cursor handling
                // still happen on every touch.
                return false;
            }
        });

        final Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_ok.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_ok:
                // The length counts the text as displayed, including any characters the watcher
                // adds, and that same displayed text is forwarded.
                if (edt_phone_number.getText().length() == 14)
                {
                    Intent intent = new Intent(this, RabbitTopupAmount.class);
                    intent.putExtra("rabbit_code", edt_phone_number.getText().toString());
                    startActivity(intent);
                }
                else
                {
                    String title = getString(R.string.phone_number_invalid);

                    showErrorDialog(title);
                }
                break;
        }
    }
}
