/*
 * Keeps LocationService running for as long as this fragment lives. When GPS is enabled, the
 * fragment binds to the service through the application context in onActivityCreated and unbinds
 * in onDestroy. Both connection callbacks are empty, so the binding only keeps the service created
 * under BIND_AUTO_CREATE.
 */
package no.syromex.gps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import no.syromex.ProjectManager;

public class ConnectionFragment extends Fragment implements ServiceConnection {
    private boolean gpsEnabled_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // GPS is on only when "disableGps" in section "main" is exactly "0", which is also the
        // default. "1" or any other text turns it off, and then the fragment never binds or
        // unbinds.
        gpsEnabled_ = new ProjectManager(super.getActivity()).getConfigurationValue("main", "disableGps", "0").compareTo("0") == 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (gpsEnabled_)
        {
            getActivity().getApplicationContext().bindService(new Intent(getActivity(),
                    LocationService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        if (gpsEnabled_)
            getActivity().getApplicationContext().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
