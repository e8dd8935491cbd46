package de.bralaro.simplisticremotepowerswitch.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * EditText preference that normalizes entered URLs.
 * A scheme is prepended if missing, default ports are dropped.
 */
public class EditURLPreference extends EditTextPreference
{
	public EditURLPreference (final Context context)
	{
		super (context);
	}

	public EditURLPreference (final Context context, final AttributeSet attrs)
	{
		super (context, attrs);
	}

	public EditURLPreference (final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public EditURLPreference (final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * @see EditTextPreference#setText(String)
	 */
	@Override
	public void setText (final String text)
	{
		// protect for NPE - silently change to empty string
		String entry = (text == null) ? "" : text.toLowerCase ();

		// try to handle missing protocol problem by simply adding HTTP in front if not parseable
		if (!entry.isEmpty () && !entry.contains (":/") && !entry.matches ("https?:.*"))
		{
			entry = "http://" + entry;
		}

		// modify entry as necessary, URI validation can only really be done at URL creation time
		try
		{
			// Both URL and URI parsing must succeed; otherwise the lower-cased entry is stored
			// unchanged.
			final URL url = new URL (entry);
			url.toURI ();

			// build entry from matches
			final boolean secure = "https".equalsIgnoreCase (url.getProtocol ());

			// Path, query and fragment are discarded; only scheme, host and port are kept.
			StringBuilder tmp = new StringBuilder (url.getProtocol ());
			tmp.append ("://").append (url.getHost ());
			if ((secure && url.getPort () != 443) || (!secure && url.getPort () != 80))
			{
				// port can be omitted if defaults are used - otherwise display what has been given by user
				if (url.getPort () > 0)
				{
					// getPort returns -1 when none was given, so nothing is appended then.
					tmp.append (":").append (url.getPort ());
				}
			}

			// use normalized entry
			entry = tmp.toString ();
		}
		catch
		(final MalformedURLException mue)
		{
			// keep entry as it is
		}
		catch
		(final URISyntaxException use)
		{
			// keep entry as it is
		}

		// store entry
		super.setText (entry);
	}
}
