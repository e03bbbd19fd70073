/*
 * Settings-screen dialog that logs the user out. When the dialog is confirmed, it invalidates the
 * auth token of the public account held by the shared accounts controller.
 */
package crc.carsapp.modules.publicAccounts;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import crc.apikit.CrcLogger;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.models.PublicAccount;

public class LogoutConfirmationPreference extends DialogPreference
{
    private static final String LOG_TAG = "LogoutConfirmationPreference";


    //region Constructors
    public LogoutConfirmationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    //endregion


    //region DialogPreference (Overrides)
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // A negative or dismissed dialog leaves the account unchanged. Only confirmation
        // invalidates the token, using this preference's context.
        if(positiveResult) {
            CrcLogger.LOG_INFO(LOG_TAG, "User has confirmed logging out of their account");
            PublicAccount curPublicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getContext()).getPublicAccount();
            curPublicAccount.getAuthToken().invalidate(this.getContext());
        }
    }
    //endregion
}
