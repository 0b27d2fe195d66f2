/*
 * A fragment that shows service buttons, each opening its own activity when tapped. newInstance
 * stores the tier in the arguments under "paramTier", onCreate reads it back, and onCreateView
 * inflates the layout and calls initServiceButtons. That method sets the font, title and icon of
 * each button, attaches its click listener, and then shows or hides buttons depending on whether
 * the tier is 3. The host activity must implement OnFragmentInteractionListener, or onAttach
 * throws.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.ATM.TopupAtm;
import com.zaltefen.rtap.rommobile.CashCard.CashCardPhoneNumber;
import com.zaltefen.rtap.rommobile.Package.PackagePhoneNumber;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.RabbitTopup.RabbitTopupPhoneNumber;
import com.zaltefen.rtap.rommobile.Register.RegisterMenu;
import com.zaltefen.rtap.rommobile.Topup.TopupPhoneNumber;
import com.zaltefen.rtap.rommobile.Transfer.TransferInputAmout;

public class ServicesFragment extends BaseFragment {


    /**
     * Set in onAttach to the host context, which must implement the interface.
     */
    public OnFragmentInteractionListener mListener;
    /**
     * Read in onCreate; initServiceButtons compares it with 3 to choose which buttons are visible.
     */
    public int tier;

    /**
     * Created at the start of initServiceButtons; setupServiceButton dereferences it, so it must
     * not run before that point.
     */
    public TextFormatter fontLoader;

    /**
     * Keeping the tier in the arguments bundle lets it come back when the framework recreates the
     * fragment, since arguments are restored with it.
     */
    public static ServicesFragment newInstance(int tier) {
        ServicesFragment fragment = new ServicesFragment();
        Bundle args = new Bundle();
        args.putInt("paramTier", tier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails right away, with its own toString() in
        // the exception message.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the tier is ServiceTiers.DEFAULT_TIER; with arguments but no
        // "paramTier" key, Bundle.getInt returns 0.
        tier = (getArguments() != null) ? getArguments().getInt("paramTier") : ServiceTiers.DEFAULT_TIER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_services, container, false);
        // Buttons are set up again each time a view is created, because each inflation produces
        // fresh child views.
        initServiceButtons(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Holds no methods, so a host only has to declare that it implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    /* *** Helper methods *** */
    /**
     * Helper method for setting up each service button. Will be repeatedly called.
     * @param parent A parent <code>LinearLayout</code> LinearLayout element holding service button
     * @param serviceName Resouce id for service name string
     * @param serviceIcon Resouce id for drawable of serivice icon
     */
    public final void setupServiceButton(LinearLayout parent, int serviceName, int serviceIcon) {
        // The button layout must contain tv_service_name and img_service_icon, because both are
        // found inside parent and used without a null check.
        TextView serviceTitle = parent.findViewById(R.id.tv_service_name);
        serviceTitle.setTypeface(fontLoader.loadTypeface(
                R.string.DBHelvethaicaMonX_Med));
        // serviceName is a string resource id, so the int overload of setText loads the text from
        // resources.
        serviceTitle.setText(serviceName);

        ImageView serviceImage = parent.findViewById(R.id.img_service_icon);
        serviceImage.setImageResource(serviceIcon);

        // TextView.setTextSize(float) takes scaled-pixel units, so this is 28sp.
        serviceTitle.setTextSize(28);
    }

    /**
     * Set up all service buttons and hide the unused ones.
     * @param parent A <code>View</code> holding all service button
     */
    public final void initServiceButtons(View parent) {
        // Must come before the first setupServiceButton call, which loads the typeface through it.
        fontLoader = new TextFormatter(getContext());
        // topup
        LinearLayout service = parent.findViewById(R.id.btn_service_topup);
        // The same local variable is reused for each button in turn; each block finds its own
        // button by id first.
        setupServiceButton(service, R.string.main_menu_topup, R.drawable.topup_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // getActivity() is called when the button is tapped, not when the listener is
                // created.
                Intent intentActivity = new Intent(getActivity(), TopupPhoneNumber.class);
                startActivity(intentActivity);
            }
        });
        // package
        service = parent.findViewById(R.id.btn_service_package);
        setupServiceButton(service, R.string.main_menu_sell_package, R.drawable.pack_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(), PackagePhoneNumber.class);
                startActivity(intentActivity);
            }
        });
        // cashcard
        service = parent.findViewById(R.id.btn_service_cashcard);
        setupServiceButton(service, R.string.main_menu_sell_cash_card, R.drawable.pin_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(), CashCardPhoneNumber.class);
                startActivity(intentActivity);
            }
        });
        // transfer
        service = parent.findViewById(R.id.btn_service_transfer);
        setupServiceButton(service, R.string.main_menu_transfer, R.drawable.transfer_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(), TransferInputAmout.class);
                startActivity(intentActivity);
            }
        });
        // register
        service = parent.findViewById(R.id.btn_service_register);
        setupServiceButton(service, R.string.main_menu_register_agent, R.drawable.regis_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(), RegisterMenu.class);
                startActivity(intentActivity);
            }
        });
        // ATM
        service = parent.findViewById(R.id.btn_service_atm);
        setupServiceButton(service, R.string.main_menu_atm, R.drawable.atm_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(), TopupAtm.class);
                startActivity(intentActivity);
            }
        });

        // RLTP
        service = parent.findViewById(R.id.btn_rabbit_topup);
        setupServiceButton(service, R.string.rabbitlinetopup, R.drawable.rlp_service);
        service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(),
                        RabbitTopupPhoneNumber.class);
                startActivity(intentActivity);
            }
        });

        // hide some button according to tier
        if(tier == 3) {
            // Tier 3 shows every button except register. The code after this if/else then sets the
            // rabbit topup button to GONE again for every tier, so for tier 3 its VISIBLE here
            // does not last.
            parent.findViewById(R.id.btn_service_topup).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_service_package).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_service_cashcard).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_service_transfer).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_service_atm).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_rabbit_topup).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_service_register).setVisibility(
                    View.GONE
            );
        } else {
            // Any tier other than 3, including 0 from a missing argument, shows only transfer, ATM
            // and register.
            parent.findViewById(R.id.btn_service_topup).setVisibility(
                    View.GONE
            );
            parent.findViewById(R.id.btn_service_package).setVisibility(
                    View.GONE
            );
            parent.findViewById(R.id.btn_service_cashcard).setVisibility(
                    View.GONE
            );
            parent.findViewById(R.id.btn_service_transfer).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_service_atm).setVisibility(
                    View.VISIBLE
            );
            parent.findViewById(R.id.btn_rabbit_topup).setVisibility(
                    View.GONE
            );
            parent.findViewById(R.id.btn_service_register).setVisibility(
                    View.VISIBLE
            );
        }

        // Hide RLTP from all users
        parent.findViewById(R.id.btn_rabbit_topup).setVisibility(
                View.GONE
        );
    }
    /* *** Helper methods end *** */
}
