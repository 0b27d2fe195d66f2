/*
 * Home keeps one fragment container. On first creation it holds MainMenu, built for the agent
 * tier. Menu picks either swap another fragment into the container on the back stack or open a
 * separate activity over Home. The tier comes from the launching intent, so MainMenu and
 * ServicesFragment get the same value. Permission answers that reach the activity are relayed to
 * every attached fragment.
 */
package com.zaltefen.rtap.rommobile.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.zaltefen.rtap.rommobile.About.BusinessAgreement;
import com.zaltefen.rtap.rommobile.About.ChangePinOldPin;
import com.zaltefen.rtap.rommobile.About.DataPrivacy;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;
import unnamed.FingerprintFragment;
import unnamed.NotificationListFragment;
import unnamed.ProfileFragment;
import unnamed.ServicesFragment;

/**
 * Home screen: hosts the main menu. The bell opens the news list; the overflow menu opens the
 * services, profile, fingerprint, change PIN, business conditions and data privacy screens.
 */
public class Home extends MasterActivity implements MainMenu.FragmentInteractionListener,
        ServicesFragment.OnFragmentInteractionListener, ProfileFragment.OnFragmentInteractionListener,
        NotificationListFragment.OnFragmentInteractionListener, FingerprintFragment.OnFragmentInteractionListener {

    /**
     * Set once in onCreate from the "tier" extra, or from AppConfig.agentLevel when the intent has
     * none. It is public, so the hosted fragments can read it.
     */
    public int tier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tier = getIntent().getIntExtra("tier", AppConfig.agentLevel);
        // After a configuration change the fragment manager restores the fragments itself, so
        // adding MainMenu again would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, MainMenu.newInstance(tier)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        getMenuInflater().inflate(R.menu.home_more, menu);
        // Both menu resources are inflated into one Menu, and the add-contact item they bring in
        // is hidden on this screen only.
        menu.findItem(R.id.action_add_contact).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched IDs, including the Up arrow, go on to MasterActivity, which turns the Up arrow
        // into a back press.
        switch (item.getItemId()) {
            case R.id.action_news:
                showFragment(NotificationListFragment.newInstance());
                return true;
            case R.id.action_services:
                showFragment(ServicesFragment.newInstance(tier));
                return true;
            case R.id.action_profile:
                showFragment(ProfileFragment.newInstance());
                return true;
            case R.id.action_fingerprint:
                showFragment(FingerprintFragment.newInstance());
                return true;
            case R.id.action_change_pin:
                startActivity(new Intent(this, ChangePinOldPin.class));
                return true;
            case R.id.action_business_agreement:
                startActivity(new Intent(this, BusinessAgreement.class));
                return true;
            case R.id.action_data_privacy:
                startActivity(new Intent(this, DataPrivacy.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Using replace with addToBackStack(null) means the back key returns to the fragment shown
     * before (MainMenu at first) instead of closing Home. Each call adds one back-stack entry.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, fragment).addToBackStack(null).commit();
    }

    /**
     * The fragments ask for permissions through this activity, so the answer is passed on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets the same request code, so each one must check the code to
        // tell whether the answer belongs to its own request.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
