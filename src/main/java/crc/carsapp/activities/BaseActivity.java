/*
 * Every screen that extends this class gets two things. The keep-screen-on flag is re-applied on
 * each resume from AppModuleConfigurator, and there is at most one indeterminate loading dialog,
 * dismissed when the screen is destroyed.
 */
package crc.carsapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

/**
 * Base of the app's screens: a FragmentActivity with the framework action bar, a progress dialog,
 * a public onActivityResult that fragments call to hand back their results, and the keep-screen-on
 * setting.
 */
public abstract class BaseActivity extends FragmentActivity
{
    private ProgressDialog m_progressDialog;

    @Override
    protected void onResume()
    {
        super.onResume();

        // This is checked on every resume rather than once, so a change to the setting takes
        // effect when the user returns to any screen.
        if (AppModuleConfigurator.getSharedInstance().stayAwake(this))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Closing the dialog before super.onDestroy keeps it from outliving the activity's window.
        closeProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This only passes through to FragmentActivity; subclasses such as the alerts screen
        // override it to route results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showProgressDialog()
    {
        // Any dialog still open is closed first, so repeated calls leave exactly one dialog
        // showing.
        closeProgressDialog();
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setMessage(getString(R.string.loading_dialog_message));
        m_progressDialog.show();
    }

    public void closeProgressDialog()
    {
        if ((m_progressDialog != null) && (m_progressDialog.isShowing()))
        {
            m_progressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second close does
        // nothing.
        m_progressDialog = null;
    }
}
