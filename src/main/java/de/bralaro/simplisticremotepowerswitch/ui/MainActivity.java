package de.bralaro.simplisticremotepowerswitch.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.device.Device;
import app.device.DeviceListParser;
import app.ui.settings.ErrorDialogFragment;
import de.bralaro.simplisticremotepowerswitch.R;
import de.bralaro.simplisticremotepowerswitch.service.BackgroundWorker;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows current state of switching devices in the network and allows changing states.
 */
public class MainActivity extends AppCompatActivity implements ErrorDialogFragment.ErrorDialogListener
{
	/** LogCat tag. */
	public static final String TAG = MainActivity.class.getSimpleName ();

	/** Key to use to save device list as state. */
	public static final String SAVED_STATE_KEY = TAG + "_SAVED_STATE";

	/** Indicates if SettingsActivity has been opened. */
	public boolean settingsOpened = false;

	/** Whether onPostResume was walked through. */
	public boolean resumed = false;

	/** Pending error message to display in dialog. */
	public String errorMessage = null;

	/** Device list (aka State of this activity). */
	public ArrayList<Device> devices = null;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_main);

		// set title
		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			actionBar.setTitle (R.string.title_activity_main);
			// Main screen has no up button, unlike the edit screen.
			actionBar.setDisplayHomeAsUpEnabled (false);
		}

		// attempt to restore device list from saved instance
		if (savedInstanceState != null)
		{
			// read last device list
			devices = (ArrayList<Device>) savedInstanceState.getSerializable (SAVED_STATE_KEY);
			// Restored list is shown at once; an empty one falls through to a new fetch.
			if (devices != null && devices.size () > 0)
			{
				populateDeviceCards ();

				// show cards
				findViewById (R.id.main_dialog_progress).setVisibility (View.GONE);
			}
		}

		// get device list for display through BackgroundWorker
		if (devices == null || devices.size () == 0)
		{
			// Handler on the main thread so results can update views.
			final MainResultReceiver receiver = new MainResultReceiver (new Handler ());
			final Intent gdl = new Intent (this, BackgroundWorker.class);
			gdl.putExtra (BackgroundWorker.EXTRA_RESULT_RECEIVER, receiver);
			gdl.putExtra (BackgroundWorker.EXTRA_ACTION, 1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				this.startForegroundService (gdl);
			}
			else
			{
				this.startService (gdl);
			}
		}
	}

	/**
	 * Displays devices found to be configured for app as cards in card view.
	 * Also wires a switch on each card.
	 * Layout displayed on a card see R.layout.device_info.
	 */
	public final void populateDeviceCards ()
	{
		// active card layout for main
		final ConstraintLayout cards = findViewById (R.id.main_activity_cardview);

		// layout parameters shared by all cards
		final FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		// build elements
		int elements = 0;
		int lastCard = 0;
		for (final Device device : this.devices)
		{
			final CardView infoCard = (CardView) getLayoutInflater ().inflate (R.layout.device_info, cards, false);

			// Presence and state arrive as strings; only "1" counts as true.
			boolean isPresent = "1".equals (device.present);

			// fill in what is known from device list - those are the basics and will usually be available
			((TextView) infoCard.findViewById (R.id.device_info_name)).setText (device.name);
			infoCard.findViewById (R.id.device_info_name).setEnabled (isPresent);

			// gray out if temporarily not present
			if (device.productName != null)
			{
				((TextView) infoCard.findViewById (R.id.device_info_product)).setText (device.productName);
				infoCard.findViewById (R.id.device_info_product).setEnabled (isPresent);
			}
			if (device.identifier != null)
			{
				((TextView) infoCard.findViewById (R.id.device_info_ain)).setText (device.identifier);
				infoCard.findViewById (R.id.device_info_ain).setEnabled (isPresent);
			}

			// some devices provide temperature
			if (device.getTemperatureText () != null)
			{
				((TextView) infoCard.findViewById (R.id.device_info_temperature)).setText (String.format (Locale.getDefault (),
																										  getString (R.string.main_header_temperature),
																										  device.getTemperatureText ()));
				infoCard.findViewById (R.id.device_info_temperature).setEnabled (isPresent);
			}

			// some devices provide power
			if (device.getPowerText () != null)
			{
				((TextView) infoCard.findViewById (R.id.device_info_power)).setText (String.format (Locale.getDefault (),
																									getString (R.string.main_header_power),
																									device.getPowerText ()));
				infoCard.findViewById (R.id.device_info_power).setEnabled (isPresent);
			}

			// switch shows state
			Switch stateSwitch = infoCard.findViewById (R.id.device_info_switch);
			// Absent devices still get the state set, though the switch is hidden below.
			stateSwitch.setChecked ("1".equals (device.state));

			if (!isPresent)
			{
				// hide switch for devices that are temporarily not present
				stateSwitch.setVisibility (View.GONE);
				((TextView) infoCard.findViewById (R.id.device_info_not_present)).setText (getString (R.string.string_not_present));
				infoCard.findViewById (R.id.device_info_not_present).setEnabled (false);
			}
			else
			{
				// when clicked, switch requests the new state of the device
				stateSwitch.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (final View view)
					{
						// prepare service intent
						final MainResultReceiver receiver = new MainResultReceiver (new Handler ());
						final Intent es = new Intent (getApplicationContext (), BackgroundWorker.class);
						es.putExtra (BackgroundWorker.EXTRA_RESULT_RECEIVER, receiver);
						// The switch has already toggled, so checked requests on (2) and unchecked
						// off (3).
						es.putExtra (BackgroundWorker.EXTRA_ACTION, ((Switch) view).isChecked () ? 2 : 3);

						// go up the view hierarchy to get text and gather relevant data in intent extras
						es.putExtra (BackgroundWorker.EXTRA_ACTION_TARGET,
									 ((TextView) ((ConstraintLayout) view.getParent ()).findViewById (R.id.device_info_ain)).getText ());

						// start service
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							getApplicationContext ().startForegroundService (es);
						}
						else
						{
							getApplicationContext ().startService (es);
						}

						// trigger optical feedback here
						findViewById (R.id.main_dialog_progress).setVisibility (View.VISIBLE);
					}
				});
			}

			// needs an identifier in view hierarchy for ConstraintSet
			final int elementId = ViewCompat.generateViewId ();
			// ConstraintSet needs an id on every child, or the clone below throws.
			infoCard.setId (elementId);

			// add modified card to UI
			cards.addView (infoCard, elements++, cardParams);

			// place this new card
			final ConstraintSet deviceSet = new ConstraintSet ();

			// copy constraints of all cards currently in the layout
			// Rebuilds the constraint set from all current cards each time so earlier placements
			// are kept when applied.
			deviceSet.clone (cards);

			// first card goes to the top of the parent, every other one below the previous card
			deviceSet.connect (elementId, ConstraintSet.TOP, (elements == 1) ? ConstraintSet.PARENT_ID : lastCard, (elements == 1) ? ConstraintSet.TOP : ConstraintSet.BOTTOM, 16);
			deviceSet.applyTo (cards);
			// Applied set is dropped so later direct layout changes are not overridden.
			cards.setConstraintSet (null);

			// re-use for next card
			lastCard = elementId;
		}
	}

	/**
	 * Shows ErrorDialog to user.
	 * @param activity activity
	 */
	public static void showPendingError (final MainActivity activity)
	{
		activity.showErrorDialog ();
	}

	/**
	 * Callback when Settings Action button is clicked.
	 * @param item clicked menu item
	 */
	public void onComposeAction (final MenuItem item)
	{
		// determine action, act accordingly
		if (item.getItemId () == R.id.menu_main_settings)
		{
			settingsOpened = true;

			// open settings activity if requested
			final Intent open = new Intent (this, SettingsActivity.class);
			startActivity (open);
		}
		else if (item.getItemId () == R.id.menu_main_reload)
		{
			// create a new activity to refresh state
			devices = null;
			recreate ();
		}
	}

	/**
	 * Display the main menu options.
	 *
	 * @param menu menu object
	 * @return always true (menu should be displayed)
	 */
	@Override
	public boolean onCreateOptionsMenu (final Menu menu)
	{
		// inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater ().inflate (R.menu.menu_main, menu);
		return true;
	}

	/**
	 * @see AppCompatActivity#onPause()
	 */
	@Override
	public void onPause ()
	{
		super.onPause ();

		resumed = false;
	}

	/**
	 * Shows a pending error message, if any.
	 *
	 * @see AppCompatActivity#onPostResume()
	 */
	@Override
	public void onPostResume ()
	{
		super.onPostResume ();

		// show pending error message, if any
		resumed = true;
		if (errorMessage != null)
		{
			showErrorDialog ();
		}
	}

	/**
	 * Writes current device list as state to be restored with in onCreate.
	 *
	 * @see AppCompatActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState (final Bundle outState)
	{
		super.onSaveInstanceState (outState);
		outState.putSerializable (SAVED_STATE_KEY, devices);
	}

	/**
	 * Re-creates this activity after necessary settings configured (if any).
	 * @see AppCompatActivity#onStart()
	 */
	@Override
	public void onStart ()
	{
		super.onStart ();

		if (settingsOpened)
		{
			// trigger recreating of activity
			devices = null;
			recreate ();
		}
	}

	/**
	 * Shows an ErrorDialogFragment with the pending error message.
	 *
	 * @see ErrorDialogFragment
	 */
	public final void showErrorDialog ()
	{
		final ErrorDialogFragment ede = new ErrorDialogFragment ();
		ede.errorMessage = errorMessage;
		ede.show (getSupportFragmentManager (), "ErrorDialogFragment");

		errorMessage = null;
	}

	/**
	 * @see ErrorDialogFragment.ErrorDialogListener#onRetry(DialogFragment)
	 */
	@Override
	public void onRetry (final DialogFragment dialog)
	{
		// close dialog
		dialog.dismiss ();

		// create a new activity to refresh state
		devices = null;
		recreate ();
	}

	/**
	 * @see ErrorDialogFragment.ErrorDialogListener#onOpenSettings(DialogFragment)
	 */
	@Override
	public void onOpenSettings (final DialogFragment dialog)
	{
		// close dialog
		dialog.dismiss ();

		settingsOpened = true;
		final Intent open = new Intent (this, SettingsActivity.class);
		startActivity (open);
	}

	/**
	 * Displays results of getting or setting the device list.
	 */
	public class MainResultReceiver extends ResultReceiver
	{
		/**
		 * Constructs a new MainResultReceiver.
		 * @param handler handler to use
		 * @see Handler
		 */
		public MainResultReceiver (final Handler handler)
		{
			super (handler);
		}

		/**
		 * @see ResultReceiver#onReceiveResult(int, android.os.Bundle)
		 */
		@Override
		public void onReceiveResult (final int resultCode, final Bundle resultData)
		{
			// handle success or failure
			if (resultCode != 0)
			{
				// display error message
				errorMessage = resultData.getString (BackgroundWorker.EXTRA_RESULT);

				// show dialog, or postpone if not postResumed yet
				if (resumed)
				{
					showPendingError (MainActivity.this);
				}
			}
			else
			{
				// condition to check if the request was a set action or re-get of all devices
				if (resultData.getInt (BackgroundWorker.EXTRA_RESULT_FOR_ACTION) != 1)
				{
					String template = getString (R.string.string_successful);

					final String response = resultData.getString (BackgroundWorker.EXTRA_RESULT);
					// A response starting with '1' is reported as on; empty or null responses read
					// as off.
					final String toastText = (response != null && response.length () > 0 && response.charAt (0) == '1')
							? String.format (Locale.getDefault (), template, getString (R.string.string_power_on))
							: String.format (Locale.getDefault (), template, getString (R.string.string_power_off));
					final Toast confirmation = Toast.makeText (getApplicationContext (), toastText, Toast.LENGTH_SHORT);

					// center on screen
					confirmation.setGravity (Gravity.CENTER, 0, 0);
					confirmation.show ();
				}
				else
				{
					// parse result from stream
					final String result = resultData.getString (BackgroundWorker.EXTRA_RESULT);
					if (result != null)
					{
						final DeviceListParser dlp = new DeviceListParser ();
						try
						{
							// Text result is re-encoded as UTF-8 for the stream parser.
							devices = dlp.parse (new ByteArrayInputStream (result.getBytes ("UTF-8")));
						}
						catch
						(final UnsupportedEncodingException uee)
						{
							// has to support UTF-8
							Log.e (TAG, "Device doesn't support UTF-8?!", uee);
						}
					}

					// process complete list at once
					if (devices != null && devices.size () > 0)
					{
						populateDeviceCards ();
					}
					else
					{
						// Empty or failed parse gives the not-found message and clears the list.
						errorMessage = getString (R.string.string_error_not_found);

						// clear device list
						devices = null;

						// show dialog, or postpone if not postResumed yet
						if (resumed)
						{
							showPendingError (MainActivity.this);
						}
					}
				}
			}

			// always just remove ProgressBar
			findViewById (R.id.main_dialog_progress).setVisibility (View.GONE);
		}
	}
}
