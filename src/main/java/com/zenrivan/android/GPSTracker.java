/*
 * Reads the last known position once, when constructed, from the GPS provider or else the network
 * provider, into the public latitude and longitude fields. Address lookups reverse-geocode that
 * position lazily, once per instance, and the four address getters share the one result. Without
 * permission or a fix, both coordinates stay 0. Callers can check getIsGPSTrackingEnabled and
 * offer showSettingsAlert, which needs mContext to be able to show a dialog.
 */
package com.zenrivan.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's last known position from the GPS or network provider, and its address through
 * the Geocoder. Latitude and longitude stay 0 when there is no fix.
 */
public class GPSTracker {

    private final Context mContext;

    private boolean isGPSTrackingEnabled = false;

    public double latitude;

    public double longitude;

    private Address address;

    private boolean addressLookedUp = false;

    public GPSTracker(Context context) {
        this.mContext = context;
        // Without fine-location permission it returns at once, so tracking stays off and the
        // position stays 0,0.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried before network, and the first enabled provider that has a fix wins. An
        // enabled provider with no fix still turns tracking on. For example, GPS enabled with no
        // fix and network disabled gives true with 0,0. MainScreenTest sets up this case and
        // expects the settings dialog.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                isGPSTrackingEnabled = true;
                android.location.Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            }
        }
    }

    /**
     * True when some provider was enabled at construction, even if none had a fix.
     */
    public boolean getIsGPSTrackingEnabled() {
        return isGPSTrackingEnabled;
    }

    /** Looks the fixed position up once; the four address getters share the answer. */
    private Address getAddress(Context context) {
        if (!addressLookedUp) {
            // The flag is set before the lookup, so a failed or empty lookup is not retried, and
            // every later getter returns null.
            addressLookedUp = true;
            try {
                // Asks for at most one address for the stored coordinates; with no fix this looks
                // up 0,0.
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            } catch (IOException e) {
                address = null;
            }
        }
        return address;
    }

    public String getCountryName(Context context) {
        // Each getter returns null when no address was found; otherwise it returns that field,
        // which may itself be null.
        Address address = getAddress(context);
        return address == null ? null : address.getCountryName();
    }

    public String getLocality(Context context) {
        Address address = getAddress(context);
        return address == null ? null : address.getLocality();
    }

    public String getPostalCode(Context context) {
        Address address = getAddress(context);
        return address == null ? null : address.getPostalCode();
    }

    public String getAddressLine(Context context) {
        Address address = getAddress(context);
        return address == null ? null : address.getAddressLine(0);
    }

    /** Asks to open the location settings, as there is no fix to use. */
    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("GPS settings");
        builder.setMessage("GPS is not enabled. Do you want to go to the settings menu?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system location-source settings; MainScreenTest
                // checks this action.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // Only the cancel label comes from resources; the other texts are literal.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
