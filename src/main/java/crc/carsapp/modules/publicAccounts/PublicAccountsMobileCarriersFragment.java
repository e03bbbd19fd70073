/*
 * Shows the mobile carriers from the public accounts controller as a single-choice list and writes
 * the tapped carrier's id into the alert settings passed in as arguments. The carrier list is
 * loaded in onCreate, before onCreateView hands it to the adapter, and the settings are read in
 * onViewCreated, which also checks the current carrier's row. A tap sends the updated settings
 * back to PublicAccountsMyAlertsActivity as RESULT_OK under SELECT_MOBILE_CARRIER; going back
 * sends the held settings under the same code with RESULT_CANCELED.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.publicAccounts.PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.MobileCarrier;
import crc.uikit.CustomBackButtonFragment;

import java.util.ArrayList;
import java.util.List;

public class PublicAccountsMobileCarriersFragment extends CustomBackButtonFragment 
{
	private static final String LOG_TAG = "PublicAccountMobileCarriersFragment";
	
	private ListView m_listView;
	private List<MobileCarrier> m_mobileCarriers;
	private AlertSettings m_localAlertSettings;
	
	public PublicAccountsMobileCarriersFragment()
	{
		super();
		
		// Gives the field a non-null list until onCreate replaces it with the controller's
		// carriers.
		m_mobileCarriers = new ArrayList<MobileCarrier>();
	}
	
	public static PublicAccountsMobileCarriersFragment newInstance(AlertSettings alertSettings)
	{
		PublicAccountsMobileCarriersFragment fragment = new PublicAccountsMobileCarriersFragment();
		// Retaining the instance keeps the carrier list and local settings across configuration
		// changes instead of rebuilding them.
		fragment.setRetainInstance(true);
		
		Bundle args = new Bundle(1);
		args.putParcelable("alertSettings", alertSettings);
		
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getActivity().setTitle(R.string.publicaccounts_my_alerts_title);
		// Grab the list of mobile carriers from the controller
		PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
		// The adapter built in onCreateView wraps this same list, so the list must be loaded here
		// first; row positions index into it when a click is handled.
		m_mobileCarriers = publicAccountsController.getMobileCarriers();
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		m_view = layoutInflater.inflate(R.layout.public_accounts_mobile_carriers, container, false);
		setupFragment(getResources().getString(R.string.publicaccounts_mobile_carriers_header));
		
		// The mobile carrier name will be displayed as choices in a checkable list view.
		ArrayAdapter<MobileCarrier> alertDetailsArrayAdapter = new ArrayAdapter<MobileCarrier>(getActivity(),
																							   android.R.layout.simple_list_item_checked,
																							   m_mobileCarriers);

		m_listView = (ListView)m_view.findViewById(R.id.public_account_mobile_carriers_list_view);
		m_listView.setAdapter(alertDetailsArrayAdapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				CrcLogger.LOG_INFO(LOG_TAG, "User clicked on position " + position);
				
				// Toggle the checked state of the clicked row.
				CheckedTextView checkTextView = (CheckedTextView)view;
				checkTextView.setChecked(!checkTextView.isChecked());
		        	
				// Store the selected carrier in the alert settings.
				MobileCarrier mobileCarrier = m_mobileCarriers.get(position);
				// Only the id is stored, so the parent activity receives the same settings object
				// with just the carrier changed.
				m_localAlertSettings.setMobileCarrierId(mobileCarrier.getId()); 
				
				// Return the updated settings to the my alerts activity.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("alertSettings", m_localAlertSettings);

				((PublicAccountsMyAlertsActivity)getActivity()).onActivityResult(PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER.getValue(), 
																				 Activity.RESULT_OK, 
																				 returnIntent);
			}
		
		});
		
		return m_view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Only one mobile carrier can be chosen at a time
		m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Bundle args = getArguments();
		m_localAlertSettings = args.getParcelable("alertSettings");
		
		// The value -999 marks that no carrier has matched yet; it also ends the loop at the first
		// match. For carrier ids [4, 7, 9] and a stored id of 7, the loop stops with the position
		// at 1.
		int mobileCarrierPosition = -999;
		if (m_localAlertSettings != null)
		{
			// Find the current mobile carrier, if present, and highlight it
			int mobileCarrierId = m_localAlertSettings.getMobileCarrierId();
			for (int carrierIndex = 0; ((carrierIndex < m_mobileCarriers.size()) && (mobileCarrierPosition == -999)); carrierIndex++)
			{ if (m_mobileCarriers.get(carrierIndex).getId() == mobileCarrierId) { mobileCarrierPosition = carrierIndex; } }
		}
		
		// Runs after the adapter is set in onCreateView, so the position refers to rows that
		// already exist.
		m_listView.setItemChecked(mobileCarrierPosition, true);
	}
	
	@Override
	public void goBack()
	{
		Intent returnIntent = new Intent();
		// Sends back the settings as currently held, including any carrier already stored by a
		// tap, so the activity can restore its state.
		returnIntent.putExtra("alertSettings", m_localAlertSettings);
		((PublicAccountsMyAlertsActivity)getActivity()).onActivityResult(PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER.getValue(), 
																		 Activity.RESULT_CANCELED, 
																		 returnIntent);
	}
}
