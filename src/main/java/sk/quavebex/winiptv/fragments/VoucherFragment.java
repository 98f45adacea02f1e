/*
 * Shows a voucher field, a progress bar and a button, and each tap on the button hands this
 * fragment to Networking.getVoucher. The views and the listener are public fields, so that call
 * can read the typed code, show progress and report success to the host.
 */
package sk.quavebex.winiptv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.networking.Networking;

/**
 * Activates a voucher code typed by the user.
 */
public class VoucherFragment extends Fragment {

    public EditText voucherEditText;
    public ProgressBar voucherProgressBar;
    public OnVoucherActivatedListener mListener;

    /**
     * Told when the server has accepted a voucher. The host activity implements it.
     */
    public interface OnVoucherActivatedListener {
        void onVoucherActivated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement OnVoucherActivatedListener, this cast throws
        // ClassCastException when the fragment is attached; MainActivity implements it.
        mListener = (OnVoucherActivatedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher, container, false);
        voucherEditText = (EditText) view.findViewById(R.id.voucher_editText);
        voucherProgressBar = (ProgressBar) view.findViewById(R.id.voucher_progressBar);
        view.findViewById(R.id.voucher_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap sends its own request with the code as it is typed at that moment.
                Networking.getVoucher(VoucherFragment.this);
            }
        });
        return view;
    }
}
