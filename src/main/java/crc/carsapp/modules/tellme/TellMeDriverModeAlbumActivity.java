/*
 * Shows TellMe in driver mode by switching between a swipe fragment and a currently-speaking
 * fragment inside one layout. On every resume it binds to TellMeSessionService and passes the
 * result receiver of a headless fragment. On pause it unbinds and clears the binder held by the
 * swipe fragment. Once bound, it picks the fragment to show from whether the service has unread
 * event reports. After that, the will-speak and done-speaking callbacks it gets as that fragment's
 * listener flip between the two views. The swipe fragment is the only holder of the service
 * binder, which getTellMeServiceBinder exposes.
 */
package crc.carsapp.modules.tellme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.carsapp.R;
import crc.carsapp.modules.tellme.fragments.TellMeDriverModeCurrentlySpeakingFragment;
import crc.carsapp.modules.tellme.fragments.TellMeDriverModeSwipeFragment;
import crc.carsapp.modules.tellme.fragments.TellMeServiceResultReceiverFragment;

public class TellMeDriverModeAlbumActivity extends FragmentActivity implements TellMeServiceResultReceiverFragment.TellMeServiceResultReceiverFragmentListener {

    private TellMeDriverModeSwipeFragment m_swipeFragment;
    private TellMeDriverModeCurrentlySpeakingFragment m_speakingFragment;
    private TellMeServiceConnection m_serviceConnection;
    private TellMeServiceResultReceiverFragment m_resultReceiverFragment;
    
    private static final String RESULTS_RECEIVER_FRAGMENT_TAG = "RRF_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tellme_drivermode_layout);
        // This is the result the launching activity gets by default, so leaving with back or
        // finish reports a stop request unless setResult is called again later.
        setResult(TellMeConstants.STOP_TELL_ME_RESULT_CODE);
        FragmentManager fragMan = getSupportFragmentManager();
        // Both view fragments are looked up by id from the layout, so these casts and the later
        // show and hide calls rely on tellme_drivermode_layout declaring them.
        m_swipeFragment = (TellMeDriverModeSwipeFragment)fragMan.findFragmentById(R.id.swipe_fragment);
        m_speakingFragment = (TellMeDriverModeCurrentlySpeakingFragment)fragMan.findFragmentById(R.id.speaking_fragment);
        m_resultReceiverFragment = (TellMeServiceResultReceiverFragment)fragMan.findFragmentByTag(RESULTS_RECEIVER_FRAGMENT_TAG);
        // A headless fragment added by tag; it is reused when restored, else created, and supplies the
        // receiver handed to the service in onResume.
        if (m_resultReceiverFragment == null) {
            m_resultReceiverFragment = new TellMeServiceResultReceiverFragment();
            fragMan.beginTransaction().add(m_resultReceiverFragment, RESULTS_RECEIVER_FRAGMENT_TAG).commit();
        }
    }
    
    @Override
    protected void onResume() {
        // A fresh connection on each resume pairs each bindService here with the unbindService in
        // onPause.
        m_serviceConnection = new TellMeServiceConnection();
        Intent bindIntent = new Intent(this, TellMeSessionService.class);
        // The receiver travels as an intent extra under the "receiver" key, so the service side
        // must read it with that key.
        bindIntent.putExtra("receiver", m_resultReceiverFragment.getResultReceiver());
        // BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground scheduling
        // priority.
        bindService(bindIntent, m_serviceConnection, Context.BIND_NOT_FOREGROUND);
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        if (m_serviceConnection != null) {
            unbindService(m_serviceConnection);
        }
        m_serviceConnection = null;
        // Drops the binder reference while unbound, and a new one arrives in onServiceConnected
        // after the next resume.
        m_swipeFragment.setTellMeServiceBinder(null);
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onTellMeServiceWillSpeak(String text) {
        setCurrentFragment(m_speakingFragment);
        // The text is set after the switch because setCurrentFragment runs the transaction at
        // once, so the speaking fragment is already shown here.
        m_speakingFragment.setText(text);
    }

    @Override
    public void onTellMeServiceDoneSpeaking() {
        setCurrentFragment(m_swipeFragment);
        m_swipeFragment.reload();
    }
    
    public TellMeSessionService.TellMeServiceBinder getTellMeServiceBinder() {
        return m_swipeFragment.getTellMeServiceBinder();
    }
    
    private void setCurrentFragment(Fragment fragment) {
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction transaction = fragMan.beginTransaction();
        if (fragment == m_speakingFragment) {
            transaction.show(m_speakingFragment);
            transaction.hide(m_swipeFragment);
        } else if (fragment == m_swipeFragment) {
            transaction.show(m_swipeFragment);
            transaction.hide(m_speakingFragment);
        }
        // commitAllowingStateLoss lets the switch happen from a service callback even after the
        // activity state was saved. executePendingTransactions then applies it at once so the
        // reload below sees the fragment shown. Passing any fragment other than these two commits
        // an empty transaction.
        transaction.commitAllowingStateLoss();
        fragMan.executePendingTransactions();
        if (fragment == m_swipeFragment) {
            m_swipeFragment.reload();
        }
    }
    
    private class TellMeServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound IBinder to be a TellMeServiceBinder, and any other
            // binder throws ClassCastException.
            TellMeSessionService.TellMeServiceBinder tellMeService = (TellMeSessionService.TellMeServiceBinder)service;
            m_swipeFragment.setTellMeServiceBinder(tellMeService);
            // Unread reports open the speaking view, and on this path no text is passed to it.
            if (tellMeService.hasUnreadEventReports()) {
                setCurrentFragment(m_speakingFragment);
            } else {
                setCurrentFragment(m_swipeFragment);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After the connection is lost, the fragment holds no binder until the system calls
            // onServiceConnected again.
            m_swipeFragment.setTellMeServiceBinder(null);
        }
        
    }

}
