package de.bralaro.simplisticremotepowerswitch.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.device.Device;
import app.device.DeviceListParser;
import app.prefs.PluginBundleKeys;
import app.ui.settings.ErrorDialogFragment;
import de.bralaro.simplisticremotepowerswitch.R;
import de.bralaro.simplisticremotepowerswitch.service.BackgroundWorker;
import host.PluginHost;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Requests, displays in a chip group and remembers devices and action to execute.
 */
public class EditActivity extends AppCompatActivity implements ErrorDialogFragment.ErrorDialogListener
{
	/** LogCat tag. */
	public static final String TAG = EditActivity.class.getSimpleName ();

	/** For saved instances. */
	public static final String SAVED_STATE_KEY = TAG + "_SAVED_STATE";

	/** Chip identifier -&gt; Device mapper. */
	public SparseArray<Device> chipDevices = new SparseArray<> ();

	/** Selected device AIN/identifier, from the intent extra or the chip the user checked. */
	public String selectedDeviceAin = null;

	/** Chip identifier of selected device, if any. */
	public int checkedChipId = Integer.MIN_VALUE;

	/** Selected action, if any. */
	public int selectedAction = Integer.MIN_VALUE;

	/** Indicates if SettingsActivity has been opened. */
	public boolean settingsOpened = false;

	/** Whether initial state has been applied. */
	public boolean initialStateApplied = false;

	/** Whether onPostResume was walked through. */
	public boolean resumed = false;

	/** Pending error message to display in dialog. */
	public String errorMessage = null;

	/** Device list (aka State of this activity). */
	public ArrayList<Device> devices = null;

	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish ()
	{
		// only return a result if device and action selected
		if (checkedChipId != Integer.MIN_VALUE && selectedAction != Integer.MIN_VALUE)
		{
			// result intent
			final Intent resultIntent = new Intent ();

			// prepare plug-in bundle
			final Bundle resultBundle = new Bundle ();
			// Message type 5 marks this bundle as a plug-in configuration result; the value is
			// read back by whatever handles PluginBundleKeys.
			resultBundle.putInt (PluginBundleKeys.KEY_MESSAGE_TYPE, 5);
			resultBundle.putInt (PluginBundleKeys.KEY_ACTION, selectedAction);
			// checkedChipId is only set from a chip registered in chipDevices, so the lookup finds
			// a device; its identifier is what the host passes back when firing.
			resultBundle.putString (PluginBundleKeys.KEY_IDENTIFIER, chipDevices.get (checkedChipId).identifier);

			// Only hosts whose extras pass this check get the longer 30000 ms timeout extra;
			// others ignore it.
			if (PluginHost.supports (getIntent ().getExtras (), 32))
			{
				// increase timeout
				resultIntent.putExtra ("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 30000);
			}

			// pass content to Locale in Tasker plug-in bundle
			resultIntent.putExtra ("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

			// set result label (shown in entry list)
			final StringBuilder locBuilder = new StringBuilder ();
			// Same device as stored in the bundle; used here only to build the human-readable
			// label.
			final Device device = chipDevices.get (checkedChipId);

			// message depends on requested action
			final int message;
			// Action codes 2, 3 and 4 match the values set in onClick; any other value labels the
			// entry with the unknown-error string.
			switch (selectedAction)
			{
				default:
					message = R.string.string_error_unknown;
					break;
				case 2:
					message = R.string.string_action_on;
					break;
				case 3:
					message = R.string.string_action_off;
					break;
				case 4:
					message = R.string.string_action_toggle;
			}

			// compose result, limit to 60 characters
			locBuilder.append (getString (message)).append (": '").append (device.name).append ("'");
			// The identifier is appended in parentheses only when present and non-empty, the same
			// rule as the chip text.
			if (device.identifier != null && !device.identifier.equals (""))
			{
				locBuilder.append (" (").append (device.identifier).append (")");
			}
			// The label is cut to its first 60 characters, so a long device name can drop the
			// identifier entirely.
			resultIntent.putExtra ("com.twofortyfouram.locale.intent.extra.BLURB",
								   (locBuilder.length () > 60) ? locBuilder.substring (0, 60) : locBuilder.toString ());

			// declare relevant variables if the host supports them
			if (PluginHost.supports (getIntent ().getExtras (), 16))
			{
				// The entry is three newline-separated parts: variable name, short label, long
				// description.
				final StringBuilder sb = new StringBuilder ();
				sb.append ("%new_state\n").append (getString (R.string.string_tasker_variable_short)).append ("\n").append (getString (R.string.string_tasker_variable_long));

				final String [] vars = new String [1];
				vars [0] = sb.toString ();
				resultIntent.putExtra ("net.dinglisch.android.tasker.RELEVANT_VARIABLES", vars);
			}

			// Without a selected device and action no result is set, so the host keeps its
			// previous configuration.
			setResult (RESULT_OK, resultIntent);
		}

		// == the rest is taken care of by the super-class ==
		super.finish ();
	}

	/**
	 * Add found devices to interact with as chips to device chip group.
	 */
	public final void populateDeviceChips ()
	{
		// Ends up holding the last chip added; only used when exactly one chip exists.
		Chip chipToCheck = null;

		// add one chip
		final ChipGroup group = findViewById (R.id.edit_devices_chipgroup);
		final ChipGroup.LayoutParams chipParams = new ChipGroup.LayoutParams (ChipGroup.LayoutParams.MATCH_PARENT, ChipGroup.LayoutParams.WRAP_CONTENT);
		int elements = 0;
		for (final Device device : devices)
		{
			// Inflated without attaching so it can be added with explicit layout params below.
			final Chip chip = (Chip) getLayoutInflater ().inflate (R.layout.device_chip, group, false);

			// mapping chip to device
			final int id = ViewCompat.generateViewId ();
			chip.setId (id);
			chipDevices.put (id, device);

			// build text from name and identifier
			final StringBuilder sb = new StringBuilder (device.name);
			// Empty or null identifiers are left out of the chip text.
			if (device.identifier != null && !device.identifier.equals (""))
			{
				sb.append (" (").append (device.identifier).append (")");
			}
			chip.setText (sb.toString ());

			// make the one checkable
			chip.setCheckable (true);

			// check chip if it's the one from intent extra
			if (device.identifier != null && device.identifier.equals (selectedDeviceAin))
			{
				// Preselects the chip whose identifier came in the host's bundle; with duplicate
				// identifiers the last one wins.
				chip.setChecked (true);
				checkedChipId = id;
			}

			// click listener (remember selected chip identifier also)
			chip.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (final View view)
				{
					// The chip has already toggled its own state when the click arrives, so
					// isChecked reflects the new state.
					Chip checked = (Chip) view;
					if (checked.isChecked ())
					{
						checkedChipId = view.getId ();
						selectedDeviceAin = device.identifier;
					}
					else
					{
						// Unchecking clears the selection, so finish() returns no result.
						checkedChipId = Integer.MIN_VALUE;
						selectedDeviceAin = null;
					}
				}
			});
			// elements counts chips so they keep list order and so a lone chip can be detected.
			group.addView (chip, elements++, chipParams);
			chipToCheck = chip;
		}

		// a single chip gets checked right away
		if (elements == 1)
		{
			// A single device needs no choice, so it is selected for the user.
			chipToCheck.setChecked (true);
			checkedChipId = chipToCheck.getId ();
		}

		// finally show them
		findViewById (R.id.edit_actions_chipgroup).setVisibility (View.VISIBLE);
	}

	/**
	 * Shows ErrorDialog to user.
	 * @param activity activity
	 */
	public static void showPendingError (final EditActivity activity)
	{
		activity.showErrorDialog ();
	}

	/**
	 * Callback when edit action chip is clicked.
	 * Remembers which action has been clicked, or resets if chip was already checked before.
	 * @param view clicked chip view
	 * @see de.bralaro.simplisticremotepowerswitch.R.id#edit_action_chip_ON
	 * @see de.bralaro.simplisticremotepowerswitch.R.id#edit_action_chip_OFF
	 * @see de.bralaro.simplisticremotepowerswitch.R.id#edit_action_chip_TOGGLE
	 */
	public void onClick (final View view)
	{
		final int value;
		// Maps each action chip to the action code used in the plug-in bundle: ON 2, OFF 3, TOGGLE
		// 4.
		switch (view.getId ())
		{
			case R.id.edit_action_chip_ON:
				value = 2;
				break;
			case R.id.edit_action_chip_OFF:
				value = 3;
				break;
			case R.id.edit_action_chip_TOGGLE:
				value = 4;
				break;
			default:
				// Unknown views give -1, which finish() treats as a selected action and labels as
				// unknown.
				value = -1;
				break;
		}

		// toggle action selection
		this.selectedAction = (this.selectedAction == value) ? Integer.MIN_VALUE : value;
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
			// Flag makes onStart recreate the activity when the user comes back from settings.
			settingsOpened = true;

			// open settings activity if requested
			final Intent open = new Intent (this, SettingsActivity.class);
			startActivity (open);
		}
		else if (item.getItemId () == R.id.menu_main_reload)
		{
			// create a new activity to refresh state
			devices = null;
			// Clearing devices first means the saved state holds no list, so the new instance
			// fetches it again.
			recreate ();
		}
	}

	/**
	 * @see AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_edit);

		// use the calling app's label as title if available
		CharSequence name = null;
		try
		{
			if (getCallingPackage () != null)
			{
				// Calling package is only known when started for a result, so title falls back to
				// the app name otherwise.
				name = getPackageManager ().getApplicationLabel (getPackageManager ().getApplicationInfo (getCallingPackage (), 0));
			}
		}
		catch
		(final PackageManager.NameNotFoundException nnf)
		{
			// fall back to own app name
			Log.e (TAG, "Calling package couldn't be found", nnf);
		}

		// set title and subtitle
		final ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			if (name != null)
			{
				setTitle (name);
				// With a host label as title, the app name moves to the subtitle.
				actionBar.setSubtitle (R.string.app_name);
			}
			else
			{
				setTitle (R.string.app_name);
			}

			// Shows the up button; any options item selection finishes with the current selection.
			actionBar.setDisplayHomeAsUpEnabled (true);
		}

		// check if identifier and value were passed in an intent
		if (!initialStateApplied)
		{
			// remember intent extra content
			final Bundle extra = getIntent ().getBundleExtra ("com.twofortyfouram.locale.intent.extra.BUNDLE");
			// The bundle is the one this activity returned earlier, so editing an entry restores
			// device and action.
			if (extra != null)
			{
				// identifier
				selectedDeviceAin = (String) extra.get (PluginBundleKeys.KEY_IDENTIFIER);

				// action
				selectedAction = extra.getInt (PluginBundleKeys.KEY_ACTION);
			}
		}

		// attempt to restore device list from saved instance
		if (savedInstanceState != null)
		{
			// read last device list and selection
			devices = (ArrayList<Device>) savedInstanceState.getSerializable (SAVED_STATE_KEY);
			selectedDeviceAin = savedInstanceState.getString (PluginBundleKeys.KEY_IDENTIFIER);
			selectedAction = savedInstanceState.getInt (PluginBundleKeys.KEY_ACTION);
			// An empty or missing saved list falls through to a fresh fetch below.
			if (devices != null && devices.size () > 0)
			{
				populateDeviceChips ();
				// Marked applied so onPostResume does not recheck action chips over the restored
				// selection.
				initialStateApplied = true;

				// show chips
				findViewById (R.id.edit_dialog_progress).setVisibility (View.GONE);
			}
		}

		// get device list for display through BackgroundWorker
		if (devices == null || devices.size () == 0)
		{
			// Results arrive on the main thread through this Handler, since the receiver touches
			// views.
			final EditResultReceiver receiver = new EditResultReceiver (new Handler ());
			final Intent gdl = new Intent (this, BackgroundWorker.class);
			gdl.putExtra (BackgroundWorker.EXTRA_RESULT_RECEIVER, receiver);
			gdl.putExtra (BackgroundWorker.EXTRA_ACTION, 1);
			// From Android O on, background starts need a foreground service start.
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
	 * Display the main menu options.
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
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		// attempt to finish the activity with selection
		finish ();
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
	 * Checks the action chip of the action passed in the intent extra once,
	 * then shows a pending error message, if any.
	 * @see AppCompatActivity#onPostResume()
	 */
	@Override
	public void onPostResume ()
	{
		super.onPostResume ();

		// Runs once so the host-supplied action is checked only on first display, not after
		// rotation.
		if (!initialStateApplied)
		{
			final int state;
			switch (selectedAction)
			{
				case 2:
					state = R.id.edit_action_chip_ON;
					((Chip) findViewById (state)).setChecked (true);
					break;
				case 3:
					state = R.id.edit_action_chip_OFF;
					((Chip) findViewById (state)).setChecked (true);
					break;
				case 4:
					state = R.id.edit_action_chip_TOGGLE;
					((Chip) findViewById (state)).setChecked (true);
					break;
			}

			// also avoids re-selecting devices at every orientation
			initialStateApplied = true;
		}

		// show pending error message, if any
		resumed = true;
		// Errors that arrived while paused are shown here, because a dialog cannot be committed
		// before resume.
		if (errorMessage != null)
		{
			showErrorDialog ();
		}
	}

	/**
	 * Writes current device list and selection as state to be restored with in onCreate.
	 *
	 * @see AppCompatActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState (final Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// devices can be null here; onCreate then fetches again.
		outState.putSerializable (SAVED_STATE_KEY, devices);
		outState.putString (PluginBundleKeys.KEY_IDENTIFIER, selectedDeviceAin);
		outState.putInt (PluginBundleKeys.KEY_ACTION, selectedAction);
	}

	/**
	 * Re-creates this activity after necessary settings configured (if any).
	 * @see AppCompatActivity#onStart()
	 */
	@Override
	public void onStart ()
	{
		super.onStart ();

		// settingsOpened is never reset here; recreate builds a new instance where it starts
		// false.
		if (settingsOpened)
		{
			// trigger recreating of activity
			devices = null;
			recreate ();
		}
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
	 * Shows an ErrorDialogFragment with the pending error message.
	 * @see ErrorDialogFragment
	 */
	public final void showErrorDialog ()
	{
		final ErrorDialogFragment ede = new ErrorDialogFragment ();
		ede.errorMessage = errorMessage;
		ede.show (getSupportFragmentManager (), "ErrorDialogFragment");

		// Cleared so onPostResume does not show the same message twice.
		errorMessage = null;
	}

	/**
	 * Receives results of getting the device list.
	 * Selected values were passed as extra in intent to start this activity.
	 * They will be used to set state of chips in this.
	 */
	public class EditResultReceiver extends ResultReceiver
	{
		/**
		 * Constructs a new EditResultReceiver.
		 * @param handler handler to use
		 * @see Handler
		 */
		public EditResultReceiver (final Handler handler)
		{
			super (handler);
		}

		/**
		 * @see ResultReceiver#onReceiveResult(int, android.os.Bundle)
		 */
		@Override
		public void onReceiveResult (final int resultCode, final Bundle resultData)
		{
			// Non-zero result code means failure; the result string then carries the message.
			super.onReceiveResult (resultCode, resultData);

			// handle success or failure
			if (resultCode != 0)
			{
				// display error message
				errorMessage = resultData.getString (BackgroundWorker.EXTRA_RESULT);

				// show dialog, or postpone if not postResumed yet
				if (resumed)
				{
					showPendingError (EditActivity.this);
				}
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
						// The worker returns the list as text; it is re-encoded as UTF-8 for the
						// stream parser.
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
					// populate chip group
					populateDeviceChips ();
				}
				else
				{
					// A parse that yields nothing is reported the same way as no devices found.
					errorMessage = getString (R.string.string_error_not_found);

					// clear device list
					devices = null;

					// show dialog, or postpone if not postResumed yet
					if (resumed)
					{
						showPendingError (EditActivity.this);
					}
				}
			}

			// always just remove ProgressBar
			findViewById (R.id.edit_dialog_progress).setVisibility (View.GONE);
		}
	}
}
