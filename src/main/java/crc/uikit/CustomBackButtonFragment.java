package crc.uikit;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import crc.carsapp.R;

/**
 * A fragment whose screen has a header in the action bar: a back button, the screen's title, and
 * an optional button on the right (hidden until a subclass shows it). The back button, like the
 * device's back key while the fragment is shown, calls goBack(), where subclasses navigate.
 */
public abstract class CustomBackButtonFragment extends BaseFragment
{
    protected Button m_optionalRightButton;

    private TextView m_titleView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered with this fragment as lifecycle owner, so the back key reaches goBack only
        // while the fragment is started, and the callback is removed when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                goBack();
            }
        });
    }

    /**
     * Puts the header, titled with the given title, in the host's action bar and shows the bar.
     */
    protected void setupFragment(String title)
    {
        Activity activity = getActivity();
        // Inflated with no parent, because the action bar takes it as its custom view.
        View header = LayoutInflater.from(activity).inflate(R.layout.uikit_custom_back_header, null);

        View backButton = header.findViewById(R.id.uikit_custom_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        m_titleView = header.findViewById(R.id.uikit_custom_back_header_title);
        m_titleView.setText(title);

        m_optionalRightButton = header.findViewById(R.id.uikit_custom_back_right_button);
        // Hidden on every setup; a subclass shows it, and sets its label and click, after calling
        // this.
        m_optionalRightButton.setVisibility(View.GONE);

        // With no framework action bar the header is built but never shown, and the buttons stay
        // usable only through their fields.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
            // Only the header shows: no title, logo or up arrow of the bar's own.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(header);
            actionBar.setDisplayShowCustomEnabled(true);
            // Some hosts hide the bar before their fragment is set up.
            actionBar.show();
        }
    }

    /**
     * Changes the title shown in the header.
     */
    protected void setScreenTitle(String title)
    {
        // Null until setupFragment has run; the call is then ignored.
        if (m_titleView != null)
        {
            m_titleView.setText(title);
        }
    }

    /**
     * Called when the back button has been pressed. Subclasses navigate away; this closes the keyboard.
     */
    protected void goBack()
    {
        dismissKeyboard();
    }
}
