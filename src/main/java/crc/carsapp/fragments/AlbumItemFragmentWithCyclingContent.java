package crc.carsapp.fragments;

/**
 * An {@code AlbumItemFragment} that includes some cycling content that can be paused.
 */
public interface AlbumItemFragmentWithCyclingContent
{
	/**
	 * Tells the AlbumItem to pause its cycling content, if any.
	 */
	void stopCycleTimer();

	/**
	 * Tells the AlbumItem to start its cycling content, if any.
	 */
	void startCycleTimer();
}
