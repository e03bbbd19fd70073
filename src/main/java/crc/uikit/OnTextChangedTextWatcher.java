package crc.uikit;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher for callers that only care about onTextChanged: the other two callbacks do nothing.
 */
public abstract class OnTextChangedTextWatcher implements TextWatcher
{
    /**
     * Left empty; subclasses implement only onTextChanged, which stays abstract.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
