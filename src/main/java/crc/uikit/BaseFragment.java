package crc.uikit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import crc.carsapp.R;

/**
 * The base of the app's fragments: the fragment's root view (m_view, set in onCreateView), a
 * progress dialog, and soft keyboard helpers. Callers may use these from runnables posted after the
 * fragment has left its activity, so every helper does nothing when there is no activity.
 */
public abstract class BaseFragment extends Fragment
{
    /** How much taller than the fragment's view the window must be to count as the keyboard showing. */
    private static final int KEYBOARD_MIN_HEIGHT_DIP = 120;

    /**
     * The fragment's root view, set by subclasses in onCreateView; null before then, so helpers
     * that use it check for null.
     */
    protected View m_view;

    /**
     * Null whenever this fragment shows no progress dialog; there is at most one at a time.
     */
    private ProgressDialog m_progressDialog;

    /**
     * Shows an indeterminate progress dialog with the default loading message, in place of any
     * progress dialog already shown.
     */
    protected void showProgressDialog()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            showProgressDialog(activity.getString(R.string.uikit_loading_dialog_message));
        }
    }

    /**
     * Shows an indeterminate progress dialog with the given message, in place of any progress dialog
     * already shown.
     */
    protected void showProgressDialog(String message)
    {
        // Closed first so a second call never leaves an earlier dialog on screen with nothing left
        // to dismiss it.
        closeProgressDialog();

        Activity activity = getActivity();
        // A finishing activity cannot show a new window, so no dialog is created then and the
        // field stays null.
        if ((activity != null) && !activity.isFinishing())
        {
            m_progressDialog = new ProgressDialog(activity);
            m_progressDialog.setIndeterminate(true);
            m_progressDialog.setMessage(message);
            m_progressDialog.show();
        }
    }

    /**
     * Closes the progress dialog; does nothing when none is shown.
     */
    protected void closeProgressDialog()
    {
        if ((m_progressDialog != null) && m_progressDialog.isShowing())
        {
            m_progressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so the next show starts from nothing.
        m_progressDialog = null;
    }

    /**
     * Gives the view the focus and opens the soft keyboard on it (once the view is on screen).
     */
    protected void showKeyboard(final View view)
    {
        if (view == null)
        {
            return;
        }

        view.requestFocus();
        // Posted so the keyboard is asked for once the view is attached; the activity is checked
        // again when the runnable runs, since it may be gone by then.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = getInputMethodManager();
                if (imm != null)
                {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Closes the soft keyboard, if it is open.
     */
    protected void dismissKeyboard()
    {
        InputMethodManager imm = getInputMethodManager();
        if (imm == null)
        {
            return;
        }

        // With nothing focused, the root view's window token still names the window whose keyboard
        // is closed.
        View focused = getActivity().getCurrentFocus();
        View view = (focused != null) ? focused : m_view;
        if (view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * When the soft keyboard opens over this fragment, scrolls the focused field into view.
     */
    protected void addKeyboardListener()
    {
        final View view = m_view;
        if (view == null)
        {
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The root view's height minus this view's height is about the keyboard's height.
                float density = view.getResources().getDisplayMetrics().density;
                // For example, a root of 1920 px and a view of 1200 px at density 3 give 720 / 3 =
                // 240 dip, over 120, so the keyboard counts as showing.
                int heightDiffInDip = (int) ((view.getRootView().getHeight() - view.getHeight()) / density);

                if (heightDiffInDip > KEYBOARD_MIN_HEIGHT_DIP)
                {
                    View focused = view.findFocus();
                    if (focused != null)
                    {
                        // A rectangle in the field's own coordinates that covers all of it; the
                        // parents scroll until it is visible.
                        focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()));
                    }
                }
            }
        });
    }

    private InputMethodManager getInputMethodManager()
    {
        Activity activity = getActivity();
        return (activity != null) ? (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
    }
}
