package crc.carsapp.fragments;

import androidx.fragment.app.Fragment;

import crc.carsapp.activities.CarsApplication;

/**
 * A {@code Fragment} that is content in an AlbumActivity.
 */
public abstract class AlbumItemFragment extends Fragment
{
	public AlbumItemFragment()
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Runs after super.onDestroy so the fragment is monitored only once it is fully destroyed.
		CarsApplication.INSTANCE.monitorObject(this);
	}

	/**
	 * Called when the associated AlbumActivity displays this.
	 */
	public void onShowInAlbum()
	{
	}

	/**
	 * Called when the associated AlbumActivity stops displaying this.
	 */
	public void onHideInAlbum()
	{
	}
}
