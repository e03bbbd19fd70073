/*
 * Fixed first page of the TellMe driver-mode pager. It only inflates an instruction layout and
 * holds no state or handlers.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;

public class TellMeDriverModeInstructionsFragment extends AlbumItemFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tellme_drivermode_instructions, container, false);
        return view;
    }
}
