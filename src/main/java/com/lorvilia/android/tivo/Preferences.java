package com.lorvilia.android.tivo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

/**
 * The settings screen: the Tivo's host, vibration, and a scan of the Wi-Fi network for the Tivo.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.prefs);
		findPreference(getText(R.string.scanKey)).setOnPreferenceClickListener(this);
	}

	/**
	 * The Done button
	 */
	public void onClick(View view) {
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getText(R.string.scanPrompt));
		// One probe for each address of the subnet but this device's own
		progress.setMax(255);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.scanTitle)
				.setPositiveButton(android.R.string.ok, null).create();
		// scanForTivo blocks while it probes, and posts its own UI work
		new Thread(new Runnable() {
			public void run() {
				ReaderThread.scanForTivo(Preferences.this, progress, alertDialog);
			}
		}).start();
		return true;
	}

	/**
	 * Stores the host under the host preference, where the screen shows it and TivoRemote reads it.
	 */
	@SuppressWarnings("deprecation")
	public void setHostName(String host) {
		((EditTextPreference) findPreference(getText(R.string.hostKey))).setText(host);
	}
}
