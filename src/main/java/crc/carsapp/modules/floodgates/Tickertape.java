package crc.carsapp.modules.floodgates;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.models.TickerTapeItem;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal ticker that loops its items by moving the first child to the end each time it has
 * scrolled fully out of view.
 */
public class Tickertape extends HorizontalScrollView
{
	private static final String LOG_TAG = "Tickertape";
	private FragmentManager m_supportFragmentManager;
	private boolean m_tickerIsActive = false;
	private Handler m_handler; // posts the scroll steps on the UI thread
	/**
	 * Pixels per step; each step is posted every 30 ms, about 67 px per second.
	 */
	private static final double SPEED = 2.0;
	private float m_screenWidth;
	private final ArrayList<View> m_itemsList = new ArrayList<View>();
	/**
	 * Clicks index into this list by position, so it must match the views built from it.
	 */
	private List<? extends TickerTapeItem> m_items = new ArrayList<TickerTapeItem>(0);

	private LinearLayout m_tickertape; // used to contain the list of items (messages & padding)

	/**
	 * m_scrollMax is the width of the current first child; reaching it triggers the rotation.
	 */
	private int m_scrollPos, m_scrollMax;

	public Tickertape(Context context)
	{
		super(context);
		init(context);
	}

	public Tickertape(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		m_tickertape = new LinearLayout(context);
		m_tickertape.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(m_tickertape);

		setHorizontalScrollBarEnabled(false);

		// get the screen's measurements
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// get the width of the device's screen in density-independent pixels
		m_screenWidth = dm.widthPixels / dm.density;
	}

	public void setFragmentManager(FragmentManager fm)
	{
		m_supportFragmentManager = fm;
	}

	/**
	 * The list is framed by padding on both sides so text starts off-screen and scrolls fully away
	 * before repeating.
	 */
	private void addItemsToTicker(final Context context)
	{
		addTickerPadding(context);

		if (m_items.size() > 0) {
			for (int position = 0; position < m_items.size(); ++position) {
				addTickerItem(position, m_items.get(position).getTitle(), true, context);
			}
		} else {
			// With no items a single placeholder without a message button is shown.
			addTickerItem(0, "No Messages", false, context);
		}

		addTickerPadding(context); // more padding for the end of the list
	}

	private void addTickerItem(final int position, final String title, Boolean includeMessageButton, final Context context)
	{
		// Inflate a new button view
		View tickerButton = inflate(context, R.layout.tickertape_item, null);

		// update the button
		final TextView titleTextView = (TextView) tickerButton.findViewById(R.id.tickertape_title);
		titleTextView.setText(title);

		final ImageButton messageButton = (ImageButton) tickerButton.findViewById(R.id.tickertape_message_button);

		// if we want to include the button
		if (includeMessageButton) {
			messageButton.setVisibility(View.VISIBLE);

			// add a click listener to the button
			messageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CrcLogger.LOG_INFO(LOG_TAG, "User clicked on ticker item " + position);

					// launch the user message dialog
					if (m_supportFragmentManager != null) {
						// build the details
						DialogMessageData dialogMessageData = new DialogMessageData();
						dialogMessageData.setTitle(m_items.get(position).getTitle());
						dialogMessageData.setDetailMessage(m_items.get(position).getMessage());

						// create and show the dialog
						UserMessageDialogFragment.newInstance(dialogMessageData).show(m_supportFragmentManager, "UserMessageDialogFragment");
					} else {
						CrcLogger.LOG_ERROR(LOG_TAG, "No support fragment manager set. Cannot display ticker details!");
					}
				}
			});
		} else {
			messageButton.setVisibility(View.GONE);
		}

		// Add the view to the tickertape
		m_tickertape.addView(tickerButton);

		// Keep a reference to the button we added (required for scrolling logic)
		m_itemsList.add(tickerButton);
	}

	private void addTickerPadding(Context context)
	{
		// create the padding
		final TextView padding = new TextView(context);
		padding.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Left padding equal to m_screenWidth creates the blank gap before and after the items.
		padding.setPadding((int) m_screenWidth, 0, 0, 0);
		m_tickertape.addView(padding);

		// keep the reference to the padding that was added, required for scrolling logic
		m_itemsList.add(padding);
	}

	private void setScrollMaxAmount()
	{
		// Precondition: m_itemsList is non-empty, which setItems guarantees by always adding
		// padding.
		m_scrollMax = m_itemsList.get(0).getWidth();
	}

	public void startAutoScrolling()
	{
		m_tickerIsActive = true;

		setScrollMaxAmount(); // determines the width of the first item in the list

		// Falling back to the screen width keeps a zero width from rotating views on every step.
		if (m_scrollMax == 0) { // views not laid out yet report 0 width
			m_scrollMax = (int) m_screenWidth;
		}

		autoScroll();
	}

	public void stopAutoScrolling()
	{
		m_tickerIsActive = false;
		// Clearing the flag ends the loop after the next post; the pending runnable still runs
		// once.
		m_handler = null;
	}

	private void autoScroll()
	{
		if (m_tickerIsActive) {
			// The Handler is bound to the thread that calls this, so start must run on the UI
			// thread.
			m_handler = new Handler(); // posts the scroll steps on the UI thread

			// create runnable and attach to handler
			final Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					moveScrollView();

					if (m_tickerIsActive) {
						m_handler.postDelayed(this, 30);
					}
				}
			};

			m_handler.postDelayed(runnable, 30);
		}
	}

	public void moveScrollView()
	{
		m_scrollPos = (int) (m_scrollPos + SPEED); // think of the speed as another scroll position

		// After the first child scrolls fully out it is moved to the end, and both the layout and
		// m_itemsList rotate together so index 0 stays the leftmost view.
		if (m_scrollPos >= m_scrollMax) { // when we hit the end, reset to the beginning and keep going
			CrcLogger.LOG_ERROR(LOG_TAG, "Removing item at position 0");

			m_tickertape.removeView(m_itemsList.get(0));   // remove the first item view in our LinearLayout
			m_tickertape.addView(m_itemsList.get(0));      // add the removed view to the end of the LinearLayout
			m_itemsList.add(m_itemsList.get(0));        // add it to the end of our list of items
			m_itemsList.remove(0);                      // remove the reference to the first item

			setScrollMaxAmount(); // determines the width of the first item in the list

			m_scrollPos = 0; // we need to set the scroll position back to 0 because the layout now starts from the 'new' view - the one after the one we just drew to the bottom
		}

		scrollTo(m_scrollPos, 0);
	}

	/**
	 * Must run on the UI thread; it rebuilds all views and restarts scrolling from the new first
	 * child.
	 */
	public void setItems(List<? extends TickerTapeItem> items, final Context context) {
		// reset the ticker to initial state
		stopAutoScrolling();
		m_tickertape.removeAllViews();
		m_itemsList.clear();

		// set the items to be added and displayed in the ticker
		m_items = items;

		// add the items to the view
		addItemsToTicker(context);

		// start scrolling our new views off in infinite loop
		startAutoScrolling();
	}
}
