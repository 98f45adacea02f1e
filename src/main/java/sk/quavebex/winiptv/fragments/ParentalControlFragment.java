/*
 * Manages the PIN used by the app's lock, with a form that changes the PIN and a switch that turns
 * the lock on or off. The PIN lives in preferences under PREF_PARENTAL_CONTROL_PIN, and "0000" is
 * used when none is stored. The lock state is held both in MainActivity.activeLock and in
 * PREF_ACTIVE_LOCK, and each change made here writes both. Switching on takes effect at once,
 * while switching off opens a non-cancellable dialog that asks for the PIN and turns the switch
 * back on if the PIN is wrong or the user declines.
 */
package sk.quavebex.winiptv.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;

/**
 * Used for ParentalControl settings.
 */
public class ParentalControlFragment extends Fragment {
    /**
     * Main {@link View}.
     */
    private View rootView;

    /**
     * Main {@link SharedPreferences}.
     */
    private SharedPreferences pref;

    /**
     * Main button {@link Switch} for turning on/off PIN lock of application.
     */
    private Switch activeLockSwitch;

    /**
     * {@link android.view.View.OnClickListener}.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.change_button:
                    // The stored PIN, or "0000" when none has been saved.
                    String pin = pref.getString(Constants.PREF_PARENTAL_CONTROL_PIN, "0000");
                    EditText currentPinEditText = (EditText) rootView.findViewById(R.id.pin_editText);
                    String currentPin = currentPinEditText.getText().toString();

                    // The current PIN must have at least 4 characters and match exactly; with
                    // nothing saved, "0000" passes and "000" fails the length test.
                    if ((currentPin.length() >= 4) && pin.equals(currentPin)) {
                        EditText newPinEditText = (EditText) rootView.findViewById(R.id.pin_new_editText);
                        EditText repeatPinEditText = (EditText) rootView.findViewById(R.id.pin_repeat_editText);

                        String newPin = newPinEditText.getText().toString();
                        String repeatPin = repeatPinEditText.getText().toString();

                        // The new PIN needs at least 4 characters and identical text in both
                        // fields; this check sets no upper length limit and does not require
                        // digits.
                        if ((newPin.length() >= 4) && newPin.equals(repeatPin)) {
                            Toast.makeText(getContext(), getString(R.string.toast_pin_save), Toast.LENGTH_SHORT).show();
                            // The fields are cleared only after a successful save, so a failed
                            // attempt keeps the typed text.
                            pref.edit().putString(Constants.PREF_PARENTAL_CONTROL_PIN, newPin).apply();
                            currentPinEditText.setText("");
                            newPinEditText.setText("");
                            repeatPinEditText.setText("");
                        } else {
                            Toast.makeText(getContext(), getString(R.string.toast_wrong_new_pin), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_wrong_pin), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * {@link android.widget.CompoundButton.OnCheckedChangeListener}.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Unchecking only opens the PIN dialog; activeLock and the preference stay true until
            // the dialog confirms the PIN.
            if (!isChecked) {
                showAlertDialog();
            } else {
                ((MainActivity) getActivity()).activeLock = true;
                // Turning the lock on needs no PIN, and both the flag and the preference are set
                // immediately.
                pref.edit().putBoolean(Constants.PREF_ACTIVE_LOCK, true).apply();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parental_control, container, false);

        pref = getActivity().getPreferences(Context.MODE_PRIVATE);

        Button changeButton = (Button) rootView.findViewById(R.id.change_button);
        changeButton.setOnClickListener(onClickListener);

        activeLockSwitch = (Switch) rootView.findViewById(R.id.active_lock_switch);
        // The switch starts from MainActivity.activeLock, not from the preference, and it is set
        // before the listener is attached so this initial value does not trigger the listener.
        activeLockSwitch.setChecked(((MainActivity) getActivity()).activeLock);
        activeLockSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showAlertDialog() {
        // The PIN is read when the dialog opens, so it reflects the most recently saved value.
        final String lockPin = getActivity().getPreferences(Context.MODE_PRIVATE).getString(Constants.PREF_PARENTAL_CONTROL_PIN, "0000");

        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_parental_control, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(getString(R.string.dialog_title_parental_control))
                .setView(contentView)
                .setPositiveButton(getString(R.string.dialog_button_positive_lock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EditText pinEditText = (EditText) contentView.findViewById(R.id.pin_editText);
                        String pin = pinEditText.getText().toString();

                        // An exact string match against the stored PIN, with no length check; for
                        // example, a stored "1234" accepts only "1234".
                        if (lockPin.equals(pin)) {
                            // The switch is already off at this point, so setChecked(false) causes
                            // no state change and does not reach the listener.
                            activeLockSwitch.setChecked(false);
                            ((MainActivity) getActivity()).activeLock = false;
                            pref.edit().putBoolean(Constants.PREF_ACTIVE_LOCK, false).apply();
                            dialogInterface.dismiss();
                        } else {
                            // On a wrong PIN, turning the switch back on fires the listener's
                            // checked branch, which rewrites true to activeLock and the
                            // preference.
                            pinEditText.setText("");
                            activeLockSwitch.setChecked(true);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative_lock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining restores the checked state, and the listener then reasserts
                        // the lock in MainActivity and in preferences.
                        activeLockSwitch.setChecked(true);
                    }
                })
                .setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
