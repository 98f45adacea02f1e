/*
 * Sends account and device requests to the middleware server and applies the answers to the
 * calling fragment. Each public method builds a JSON request naming a server function and sends it
 * on an AsyncTask background thread. Login uses a new handler built from the typed credentials;
 * the others use the activity's request handler. Views, preferences and the activity are touched
 * only in onPostExecute on the UI thread. On success, login and logout drop the activity's cached
 * handler, update stored preferences, reload channels, start the settings chain in TvNetworking
 * and close the screen. In login and logout only an IOException produces a "cannot connect" toast;
 * a JSON error ends silently.
 */
package sk.quavebex.winiptv.networking;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.io.RequestHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Device;
import sk.quavebex.winiptv.data.Utils;
import sk.quavebex.winiptv.fragments.DeviceIdentificationFragment;
import sk.quavebex.winiptv.fragments.LoginFragment;
import sk.quavebex.winiptv.fragments.VoucherFragment;

public class Networking {

    /**
     * Asks the server for a pairing code for this device, identified by its wlan0 MAC address and
     * device description, and shows the code in the fragment.
     */
    public static void getPingDevice(final DeviceIdentificationFragment fragment) {
        new AsyncTask<Void, Void, Void>() {
            JSONObject responseJson;

            @Override
            protected Void doInBackground(Void... voids) {
                JSONObject request = new JSONObject();
                try {
                    request.put("function", "MwGetPingDevice");
                    request.put("mac_address", Utils.getMACAddress("wlan0"));
                    request.put("device", Device.getDevice(fragment.getContext()));
                    // Any exception leaves responseJson null, and onPostExecute then changes
                    // nothing.
                    responseJson = ((MainActivity) fragment.getActivity()).getRequestHandler().handleRequest(request);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (responseJson != null) {
                    try {
                        JSONObject dataJson = responseJson.getJSONObject("device_data");
                        // The code is shown only when device_data reports stb_status "OK". Any
                        // other status, or a missing key (JSONException), leaves the text view and
                        // hasPingCode unchanged.
                        if ("OK".equals(dataJson.getString("stb_status"))) {
                            TextView pinCodeTextView = (TextView) fragment.rootView.findViewById(R.id.ping_code_textView);
                            pinCodeTextView.setText(dataJson.getString("ping_code"));
                            // Tells the fragment that a code is now on screen.
                            fragment.hasPingCode = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    public static void login(final LoginFragment fragment) {
        // The fields are read here on the UI thread before the task starts, because views must not
        // be read from doInBackground.
        final EditText usernameEditText = (EditText) fragment.view.findViewById(R.id.username_editText);
        final EditText passwordEditText = (EditText) fragment.view.findViewById(R.id.password_editText);
        final String username = usernameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        new AsyncTask<Void, Void, Void>() {
            JSONObject response;
            boolean unreachable;

            @Override
            protected Void doInBackground(Void... voids) {
                // A new handler built from the typed credentials is used instead of the activity's
                // stored one. The answer's content is never read: only whether it is non-null
                // matters.
                RequestHandler requestHandler = new RequestHandler(((MainActivity) fragment.getActivity()).apiIp, username, password, fragment.getContext());
                JSONObject request = new JSONObject();
                try {
                    request.put("function", "MwGetServerActualTime");
                    request.put("device", Device.getDevice(fragment.getContext()));

                    response = requestHandler.handleRequest(request);

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // Only a network failure counts as unreachable. A JSONException leaves the
                    // flag false, so onPostExecute shows nothing.
                    unreachable = e instanceof IOException;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Any non-null answer is taken as accepted credentials.
                if (response != null) {
                    ((MainActivity) fragment.getActivity()).requestHandler = null;
                    // The activity's requestHandler was set to null just above, so the handler
                    // holding the old credentials is dropped. The new username, password and
                    // registered flag are then saved.
                    fragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(Constants.PREF_USERNAME, username).putString(Constants.PREF_PASSWORD, password).putBoolean(Constants.PREF_USER_REGISTERED, true).apply();
                    ((MainActivity) fragment.getActivity()).refreshChannels();
                    // Channels are refreshed and the settings chain is started before the login
                    // screen is closed by onBackPressed.
                    TvNetworking.getSetting((MainActivity) fragment.getActivity());
                    fragment.getActivity().onBackPressed();
                } else if (unreachable) {
                    Toast.makeText(fragment.getActivity(), R.string.message_fail_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Unregisters this device on the server. On success it repeats login's cleanup, but only
     * clears PREF_USER_REGISTERED and leaves the stored username and password in place.
     */
    public static void logout(final LoginFragment fragment) {
        new AsyncTask<Void, Void, Void>() {
            JSONObject response;
            boolean unreachable;

            @Override
            protected Void doInBackground(Void... voids) {
                JSONObject request = new JSONObject();
                try {
                    request.put("function", "MwUnregisterDevice");
                    request.put("device", Device.getDevice(fragment.getContext()));
                    response = ((MainActivity) fragment.getActivity()).getRequestHandler().handleRequest(request);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    unreachable = e instanceof IOException;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (response != null) {
                    ((MainActivity) fragment.getActivity()).requestHandler = null;
                    // Only the registered flag changes; the saved credentials stay in preferences.
                    fragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(Constants.PREF_USER_REGISTERED, false).apply();
                    ((MainActivity) fragment.getActivity()).refreshChannels();
                    TvNetworking.getSetting((MainActivity) fragment.getActivity());
                    fragment.getActivity().onBackPressed();
                } else if (unreachable) {
                    Toast.makeText(fragment.getActivity(), R.string.message_fail_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public static void getVoucher(final VoucherFragment fragment) {
        // Dashes are stripped before sending; for example "ABCD-1234" is sent as "ABCD1234".
        final String voucherCode = fragment.voucherEditText.getText().toString().replace("-", "");

        new AsyncTask<Void, Void, Boolean>() {
            private JSONObject response;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                assert fragment.voucherProgressBar != null;
                // The progress bar stays visible until onPostExecute hides it, which happens on
                // every path.
                fragment.voucherProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                JSONObject request = new JSONObject();
                try {
                    request.put("function", "MwGetVoucher");
                    request.put("voucher", voucherCode);
                    // The mac_address field here carries the ANDROID_ID secure setting, not the
                    // wlan0 address used by getPingDevice.
                    request.put("mac_address", Settings.Secure.getString(fragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));

                    response = ((MainActivity) fragment.getActivity()).getRequestHandler().handleRequest(request);
                    if (response != null) {
                        return true;
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }

                // false covers both a thrown exception and a null answer; onPostExecute reports
                // both as a connection failure.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                fragment.voucherProgressBar.setVisibility(View.GONE);
                if (aBoolean) {
                    try {
                        // Only stb_status "activated" counts as success: the field is cleared and
                        // the listener is notified. Any other status shows the wrong-voucher
                        // toast.
                        if (response.getString("stb_status").equals("activated")) {
                            Toast.makeText(fragment.getActivity(), R.string.voucher_activated, Toast.LENGTH_SHORT).show();
                            fragment.voucherEditText.setText("");
                            fragment.mListener.onVoucherActivated();
                        } else {
                            Toast.makeText(fragment.getActivity(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // An answer without a status activated nothing.
                        e.printStackTrace();
                        Toast.makeText(fragment.getActivity(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(fragment.getActivity(), R.string.message_fail_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
