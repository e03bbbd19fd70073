/*
 * Shows a non-cancelable dialog for a map point where the user picks whether the point becomes the
 * trip's start, an added destination or its end, and reports that choice back. newInstance packs
 * the coordinates and two flags into the fragment arguments. onCreateDialog reads them back, hides
 * the add and end buttons when their flags are false, and wires each visible button to sendResult
 * followed by dismiss. sendResult passes an Intent with the coordinates and the chosen type code
 * straight to the target fragment's onActivityResult, using the target request code, so the caller
 * must set a target fragment for any result to arrive.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

public class AddWaypointUsingMapDialogFragment extends AbsPreservedDialogFragment {
  public final static String FRAGMENT_TAG = "AddWaypointUsingMapDialogFragment";
  /**
   * Key for the argument bundle; it shares its string with the public result key below, but the
   * two are read from different bundles.
   */
  private final static String ADD_WAYPOINT_MAP_COORDINATES_KEY = "coordinates";
  private final static String ADD_WAYPOINT_MAP_SHOW_ADD_KEY = "showAdd";
  private final static String ADD_WAYPOINT_MAP_SHOW_END_KEY = "showEnd";

  public final static String ADD_WAYPOINTS_USING_MAP_COORDINATES_KEY = "coordinates";
  public final static String ADD_WAYPOINTS_USING_MAP_TYPE_KEY = "type";

  /**
   * Type codes sent in the result Intent; NO_WAYPOINT goes only with RESULT_CANCELED.
   */
  public final static int START_DESTINATION = 1;
  public final static int ADD_DESTINATION = 2;
  public final static int END_DESTINATION = 3;
  public final static int NO_WAYPOINT = -1;

  /**
   * The (0, 0) default is replaced in onCreateDialog with the argument value, so sendResult
   * reports the coordinates given to newInstance.
   */
  private LatLng m_coordinates = new LatLng(0, 0);

  public static AddWaypointUsingMapDialogFragment newInstance(LatLng coordinates, boolean showAdd, boolean showEnd) {
    AddWaypointUsingMapDialogFragment fragment = new AddWaypointUsingMapDialogFragment();
    fragment.setRetainInstance(true);
    // Not cancelable, so a back press or a touch outside does not close the dialog; only its
    // buttons end it.
    fragment.setCancelable(false);

    Bundle args = new Bundle(3);
    args.putParcelable(ADD_WAYPOINT_MAP_COORDINATES_KEY, coordinates);
    args.putBoolean(ADD_WAYPOINT_MAP_SHOW_ADD_KEY, showAdd);
    args.putBoolean(ADD_WAYPOINT_MAP_SHOW_END_KEY, showEnd);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Arguments are read on every dialog creation, so a recreated dialog shows the same point and
    // the same choice of buttons.
    m_coordinates = getArguments().getParcelable(ADD_WAYPOINT_MAP_COORDINATES_KEY);
    boolean showAdd = getArguments().getBoolean(ADD_WAYPOINT_MAP_SHOW_ADD_KEY);
    boolean showEnd = getArguments().getBoolean(ADD_WAYPOINT_MAP_SHOW_END_KEY);

    View view = getActivity().getLayoutInflater().inflate(R.layout.add_waypoint_map_fragment,  null);

    Button startDestination = view.findViewById(R.id.add_waypoint_map_start_destination_button);
    startDestination.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CrcLogger.LOG_INFO(FRAGMENT_TAG, "Setting start destination");
        sendResult(Activity.RESULT_OK, START_DESTINATION);
        AddWaypointUsingMapDialogFragment.this.dismiss();
      }
    });

    Button addDestination = view.findViewById(R.id.add_waypoint_map_add_destination_button);
    // A hidden button gets no listener, and GONE also removes its space from the layout.
    if (showAdd) {
      addDestination.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CrcLogger.LOG_INFO(FRAGMENT_TAG, "Adding a destination");
          sendResult(Activity.RESULT_OK, ADD_DESTINATION);
          AddWaypointUsingMapDialogFragment.this.dismiss();
        }
      });
    }
    else {
      addDestination.setVisibility(View.GONE);
    }

    Button endDestination = view.findViewById(R.id.add_waypoint_map_end_destination_button);
    if (showEnd) {
      endDestination.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CrcLogger.LOG_INFO(FRAGMENT_TAG, "Setting end destination");
          sendResult(Activity.RESULT_OK, END_DESTINATION);
          AddWaypointUsingMapDialogFragment.this.dismiss();
        }
      });
    }
    else {
      endDestination.setVisibility(View.GONE);
    }

    AlertDialog dialog =
        new AlertDialog.Builder(getActivity())
            .setTitle("")
            .setView(view)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                //our custom buttons do NOT automatically dismiss the dialog, so we need to manually select our cancel button to dismiss this dialog
                CrcLogger.LOG_INFO(FRAGMENT_TAG, "Cancel pressed");
                sendResult(Activity.RESULT_CANCELED, NO_WAYPOINT);
              }
            })
            .create();

    return dialog;
  }

  /**
   * When no target fragment is set this returns without sending anything, yet the button handlers
   * still dismiss the dialog, so the choice is dropped.
   */
  private void sendResult(int resultCode, int type) {
    if (getTargetFragment() == null)
      return;

    Intent i = new Intent();
    i.putExtra(ADD_WAYPOINTS_USING_MAP_COORDINATES_KEY, m_coordinates);
    i.putExtra(ADD_WAYPOINTS_USING_MAP_TYPE_KEY, type);

    getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
  }
}
