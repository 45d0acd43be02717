// Stand-in for Google Play services' location settings check (LocationServices.getSettingsClient), as a Robolectric shadow:
// Play services is a program of the phone that this host lacks, so the answer comes from the phone's own location state
// (LocationManager): location on with a GPS or network provider enabled satisfies the request; otherwise the check fails
// with RESOLUTION_REQUIRED, whose resolution opens the phone's location settings.
package playservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return new PhoneSettingsClient(activity);
    }

    /** Answers from the phone's LocationManager. */
    static class PhoneSettingsClient implements SettingsClient {
        final Context context;

        PhoneSettingsClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            LocationManager manager = context.getSystemService(LocationManager.class);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gpsPresent = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
            boolean networkPresent = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
            if (manager.isLocationEnabled() && (gps || network)) {
                LocationSettingsStates states = new LocationSettingsStates(gps, network, false, gpsPresent, networkPresent, false);
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
            }
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution)));
        }

        /** A client of Play services has a key; nothing here asks for it. */
        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            throw new UnsupportedOperationException("no Play services API key on this host");
        }
    }
}
