package common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.mivazo.radio.bosna.R;

/** The details of one station record, shown on a long press in the station lists. */
public class StationDialog {
    public void show(String station, Context context, Activity activity) {
        String[] fields = station.split("×");
        // The record needs at least nine fields; fields[3] is the title and fields[8] the last
        // line of the details.
        String city = fields[6], freq = fields[4];
        // "city, freq MHz" and "genre, genre", as the radio screen and the rows show them
        String place = city + (freq.equals("") ? "" : (city.equals("") ? "" : ", ") + freq + " MHz");
        // Empty genres split into one empty string and join back to "", so that line is left out;
        // "pop;rock" becomes "pop, rock".
        String genres = TextUtils.join(", ", fields[5].split(";"));
        String details = (place.equals("") ? "" : place + "\n") + (genres.equals("") ? "" : genres + "\n") + fields[8];
        new AlertDialog.Builder(activity)
                .setTitle(fields[3])
                .setMessage(details)
                .setNegativeButton(context.getString(R.string.zatvori), null)
                .show();
    }
}
