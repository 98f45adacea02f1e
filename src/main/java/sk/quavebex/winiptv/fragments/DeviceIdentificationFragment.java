package sk.quavebex.winiptv.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.networking.Networking;

/**
 * Shows the code that identifies this device to the operator, as the server gives it.
 */
public class DeviceIdentificationFragment extends Fragment {

    public View rootView;
    public boolean hasPingCode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_identification, container, false);
        Networking.getPingDevice(this);
        return rootView;
    }
}
