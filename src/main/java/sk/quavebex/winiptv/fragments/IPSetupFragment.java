/*
 * Shows the API server address stored in preferences and offers an empty field for entering a new
 * one. onCreate reads the stored value once, falling back to Constants.DEFAULT_API_IP, and
 * onCreateView displays it with anything from the first ":" removed. The soft keyboard is toggled
 * on when the fragment resumes and hidden when it pauses.
 */
package sk.quavebex.winiptv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;

/**
 * Used for changing IP address of API server.
 */
public class IPSetupFragment extends Fragment {
    /**
     * Current {@link android.widget.TextView} for displaying actual IP address of API server.
     */
    public TextView actualIpTextView;

    /**
     * New IP {@link EditText}.
     */
    public EditText newIpEditText;

    /**
     * Current {@code apiIp} stored in shared preferences.
     */
    private String apiIp;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This runs in onCreate so that apiIp is set before onCreateView reads it.
        apiIp = getActivity().getPreferences(Context.MODE_PRIVATE).getString(Constants.PREF_API_IP, Constants.DEFAULT_API_IP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipsetup, container, false);

        actualIpTextView = (TextView) view.findViewById(R.id.actual_ip_textView);

        if (apiIp.contains(":")) {
            actualIpTextView.setText(apiIp.substring(0, apiIp.indexOf(":")));
        } else {
            actualIpTextView.setText(apiIp);
        }
        newIpEditText = (EditText) view.findViewById(R.id.ip_editText);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED raises the keyboard even when no field has focus; the hide in onPause
            // keeps it from staying up after the fragment leaves.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // The field is cleared on every resume, so a partly typed address is lost when the
        // fragment returns.
        newIpEditText.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the edit field's window token, which relies on onCreateView having set
            // newIpEditText before any pause.
            imm.hideSoftInputFromWindow(newIpEditText.getWindowToken(), 0);
        }
    }
}
