/*
 * Shows either a login panel or a logout panel, depending on the PREF_USER_REGISTERED preference,
 * which defaults to false. The logout panel displays the stored username, or an empty string if
 * none is saved. Only the visible panel's button receives the shared click listener, which hands
 * this fragment to Networking.login or Networking.logout. The inflated layout is kept in the
 * public view field and replaced on each onCreateView.
 */
package sk.quavebex.winiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.networking.Networking;

/**
 * Fragment used for application login.
 */
public class LoginFragment extends Fragment {
    /**
     * {@link View}.
     */
    public View view;

    /**
     * {@link View.OnClickListener} for {@link android.widget.Button} in {@code view}.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both buttons by switching on the clicked view's id; any other id
            // does nothing.
            switch (view.getId()) {
                case (R.id.login_button):
                    // Passes the fragment itself, not the clicked button, so Networking can reach
                    // the fragment and its view field.
                    Networking.login(LoginFragment.this);
                    break;

                case (R.id.logout_button):
                    Networking.logout(LoginFragment.this);
                    break;

                default:
                    break;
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
        view = inflater.inflate(R.layout.fragment_login, container, false);

        RelativeLayout loginLayout = (RelativeLayout) view.findViewById(R.id.login_layout);
        RelativeLayout logoutLayout = (RelativeLayout) view.findViewById(R.id.logout_layout);

        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The panel is chosen only when the view is created; a later change to the flag shows up
        // the next time onCreateView runs.
        boolean isRegistered = pref.getBoolean(Constants.PREF_USER_REGISTERED, false);
        if (!isRegistered) {
            loginLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.GONE);

            Button loginButton = (Button) view.findViewById(R.id.login_button);
            // Only the button in the visible panel gets a listener.
            loginButton.setOnClickListener(clickListener);

        } else {
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.VISIBLE);

            TextView usernameTextView = (TextView) view.findViewById(R.id.username_textView);
            // An empty string is shown when no username is stored.
            usernameTextView.setText(pref.getString(Constants.PREF_USERNAME, ""));

            Button logoutButton = (Button) view.findViewById(R.id.logout_button);
            logoutButton.setOnClickListener(clickListener);
        }
        return view;
    }
}
