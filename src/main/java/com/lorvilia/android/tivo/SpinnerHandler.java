/*
 * Links the channel spinner to the Tivo: user selections send SETCH with the item's first three
 * characters, while setPosition moves the spinner to match channel reports.
 */
package com.lorvilia.android.tivo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerHandler implements AdapterView.OnItemSelectedListener {
    protected int position = 0;
    private Spinner spinner;
    private TivoRemote tivoRemote;

    public SpinnerHandler(TivoRemote tivoRemote, Spinner spinner) {
        this.tivoRemote = tivoRemote;
        this.spinner = spinner;
    }

    public synchronized void setPosition(final int pos) {
        tivoRemote.runOnUiThread(new Runnable() {
            public void run() {
                position = pos;
                spinner.setSelection(pos, false);
            }
        });
    }

    @Override
    public synchronized void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 never sends. Because setPosition stores pos before selecting it, the
        // selection it causes matches this.position and is not sent back to the Tivo.
        if ((position != 0) && (position != this.position)) {
            String item = (String) parent.getItemAtPosition(position);
            tivoRemote.sendToTivo("SETCH " + item.substring(0, 3));
            this.position = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }

}
