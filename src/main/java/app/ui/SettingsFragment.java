/*
 * Drives the settings screen: the login or logout row, the push notification toggles, the privacy,
 * terms and contact links, an environment picker outside release builds, and the version label.
 * The root view is inflated and wired only once, then returned again whenever the view is
 * recreated. On a fresh create, onCreateView sets up the push section at once. When the fragment
 * is restored from saved state, onCreate starts a session refresh instead, and its result reaches
 * setupPushSettings through onLoginCheckDone while a spinner shows. Each push toggle flips on
 * screen first and sends a MatchSettingsTask, flipping back if the request fails. onResume redraws
 * the login or logout row each time the screen returns.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.base.BaseFragment;
import app.base.UserPrefs;
import core.build.config.FeatureFlags;
import app.environment.EnvironmentDialog;
import app.library.tasks.MatchSettingsTask;
import app.listener.ActivityListener;
import app.legal.SettingsPresenter;

import com.obvovan.app.MangaApplication;
import com.obvovan.main.ContactUsActivity;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;
import com.elbenia.obvovan.R;

import java.util.HashMap;

public class SettingsFragment extends BaseFragment implements ActivityListener {
    /**
     * The text and the click target of the login or logout row. updateLogoutButton rewrites both
     * on every call.
     */
    TextView loginoutText;
    RelativeLayout logoutLayout;
    /**
     * Visible only while a LogoutTask is running.
     */
    View logoutProgress;
    /**
     * Spinner shown while a restored fragment waits for its session check; setupPushSettings hides
     * it.
     */
    View progressBar;
    private SettingsPresenter presenter;
    /**
     * Inflated on the first onCreateView and returned by later calls, so the views and listeners
     * set up the first time persist.
     */
    private View rootView = null;
    View notificationsView;
    View notificationsList;
    /**
     * True when onCreate received saved state, which tells onCreateView to wait for the session
     * check instead of setting up push settings at once.
     */
    boolean restored;

    /**
     * Entry point for the session refresh callback, which passes the fragment in explicitly.
     */
    private static void onLoginCheckDone(SettingsFragment fragment){
        fragment.setupPushSettings();
    }

    public static SettingsFragment newInstance(){
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Detaches the cached root by clearing its old parent's children. A view that still has a
     * parent cannot be added to the container that the next onCreateView hands it to.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login state may have changed while the screen was away, for example after
        // LoginActivity returns, so the row is redrawn.
        updateLogoutButton();
    }

    /**
     * This hides the loading spinner and refreshes the button. If isLoggedIn() is true, it shows the
     * push toggles loaded from saved prefs. Otherwise, it hides them and moves the support section
     * up.
     */
    private void setupPushSettings() {
        this.progressBar.setVisibility(View.INVISIBLE);
        updateLogoutButton();

        if (MangaApplication.from(getActivity()).isLoggedIn()) {
            notificationsView.setVisibility(View.VISIBLE);
            notificationsList.setVisibility(View.VISIBLE);
            ImageView newSeries = (ImageView) this.rootView.findViewById(R.id.newseries_button);
            ImageView newChapters = (ImageView) this.rootView.findViewById(R.id.newchapters_button);
            // The flags are stored as strings. parseBoolean treats null or any text other than
            // "true" (in any case) as false, so "TRUE" shows as selected and a missing pref shows
            // as off.
            newSeries.setSelected(Boolean.parseBoolean(UserPrefs.getString(getActivity(), "push_series")));
            newChapters.setSelected(Boolean.parseBoolean(UserPrefs.getString(getActivity(), "push_chapter")));

            newSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if(!ApiClient.isNetworkAvailable(getActivity())){
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The toggle flips locally before the request is sent, and flips back when the
                    // request fails.
                    view.setSelected(!view.isSelected());
                    // The params carry the state after the flip. For example, an off toggle
                    // becomes selected and sends push_series "true"; if that request fails,
                    // onComplete flips it back to off.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("push_series", Boolean.toString(view.isSelected()));
                    new MatchSettingsTask(getActivity(), params) {
                        @Override
                        public void onComplete(boolean success, String message) {
                            if (!success) {
                                view.setSelected(!view.isSelected());
                                Toast.makeText(SettingsFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
            });
            // Same flip, send and revert flow as the series toggle, but for the push_chapter
            // setting.
            newChapters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if(!ApiClient.isNetworkAvailable(getActivity())){
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    view.setSelected(!view.isSelected());
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("push_chapter", Boolean.toString(view.isSelected()));
                    new MatchSettingsTask(getActivity(), params) {
                        @Override
                        public void onComplete(boolean success, String message) {
                            if (!success) {
                                view.setSelected(!view.isSelected());
                                Toast.makeText(SettingsFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
            });
            // Returning here skips the logged-out layout changes below.
            return;
        }

        // Logged-out path: the notification section is hidden.
        notificationsView.setVisibility(View.GONE);
        notificationsList.setVisibility(View.GONE);
        View support = this.rootView.findViewById(R.id.support);
        // The cast relies on support being a child of a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) support.getLayoutParams();
        // Aligned to the parent's top, so support fills the space left by the
        // hidden notifications.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        support.setLayoutParams(params);
    }

    /**
     * Without an activity it skips the refresh and sets up at once. Otherwise setup waits for the
     * refresh result.
     */
    private void checkLoginState(){
        if (getActivity() == null) {
            setupPushSettings();
        }
        else {
            // Verify Session is still valid
            new MangaApplication.SessionRefreshTask(getActivity()) {
                @Override
                public void onResult(boolean success) {
                    // Called whether or not the refresh succeeded; setupPushSettings then reads
                    // isLoggedIn to choose what to show.
                    onLoginCheckDone(SettingsFragment.this);
                }
            }.execute();
        }
    }

    /**
     * Each call replaces the row's click listener, so the row always matches the login state read
     * at that moment.
     */
    private void updateLogoutButton(){
        MangaApplication application = MangaApplication.from(getActivity());
        // The button acts as logout when isLoggedIn() is true, showing the username if one is stored.
        // Otherwise it acts as login.
        if(application.isLoggedIn()) {
            // With no stored username the row reads just the logout string; with one, for example
            // a user named reader, it reads the logout string followed by " (reader)".
            if (UserPrefs.getUsername(getActivity()) == null) {
                loginoutText.setText(getActivity().getResources().getString(R.string.log_out));
            }
            else {
                loginoutText.setText(getActivity().getResources().getString(R.string.log_out)+ " (" + UserPrefs.getUsername(getActivity()) + ")");
            }

            logoutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!ApiClient.isNetworkAvailable(getActivity())){
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Logout a User
                    new MangaApplication.LogoutTask(getActivity()){
                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                            logoutProgress.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onResult(boolean success, String message) {
                            logoutProgress.setVisibility(View.INVISIBLE);
                            // Check if Logout is succesfull then redirect user to MainActivity
                            if(success) {
                                Intent intent = new Intent(SettingsFragment.this.getActivity(), MainActivity.class);
                                // Reset activity stack. User should see Main Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The current activity is finished first, and then MainActivity is
                                // started with the clear-top flag set above.
                                SettingsFragment.this.getActivity().finish();
                                SettingsFragment.this.startActivity(intent);
                            }
                            else {
                                Toast.makeText(SettingsFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        }.execute();
                    }
                });
            }
            else {

                // Logged-out path: the row becomes a login entry.
                loginoutText.setText(getActivity().getResources().getString(R.string.log_in));
                //login is called
                logoutLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // Opens LoginActivity for a result with request code 1. onResume redraws
                        // this row when the user comes back.
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }

    /**
     * All wiring happens only while rootView is null. Later calls skip it and return the cached
     * view, so this setup runs once per fragment instance.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            this.logoutProgress = rootView.findViewById(R.id.progressbar_loginout);
            progressBar = rootView.findViewById(R.id.progressbar);
            this.logoutLayout = (RelativeLayout) rootView.findViewById(R.id.logout_layout);
            this.loginoutText = (TextView) rootView.findViewById(R.id.loginout);
            View privacyLayout = this.rootView.findViewById(R.id.privacy_layout);
            View termsLayout = this.rootView.findViewById(R.id.terms_layout);
            View contactusLayout = this.rootView.findViewById(R.id.contactus_layout);
            TextView titleText = (TextView) rootView.findViewById(R.id.titleText);
            notificationsView= rootView.findViewById(R.id.notifications);
            notificationsList= rootView.findViewById(R.id.notifications_list);
            TextView versionText = (TextView) this.rootView.findViewById(R.id.version_value);
            View environmentLayout = rootView.findViewById(R.id.environment_layout);

            titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
            // Created with the views, so the links work before a restored fragment's session check
            // ends.
            this.presenter = new SettingsPresenter(getContext());
            privacyLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    presenter.openLink(getString(R.string.privacy));
                }
            });
            termsLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    presenter.openLink(getString(R.string.terms));
                }
            });
            contactusLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                    SettingsFragment.this.startActivity(intent);
                }
            });


            // Set up environment change settings.
            if(FeatureFlags.isRelease){
                environmentLayout.setVisibility(View.GONE);
            }
            else{
                environmentLayout.setVisibility(View.VISIBLE);
                environmentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new EnvironmentDialog().showDialog(getActivity());
                    }
                });

                TextView environmentValue = (TextView)rootView.findViewById(R.id.environment_value);
                environmentValue.setText(getApp().getEnvironmentPrefs().getEnvironment().toString());
            }

            // Cleared first so the label stays empty if the package lookup throws.
            versionText.setText("");
            try {
                versionText.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // Should not happen.
            }

            this.logoutProgress.setVisibility(View.INVISIBLE);
            // A restored fragment shows the spinner until the session check calls
            // setupPushSettings; a fresh one sets up at once.
            if (this.restored) {
                this.progressBar.setVisibility(View.VISIBLE);
            }
            else {
                setupPushSettings();
            }
        }
        return this.rootView;
    }

    /**
     * Runs before onCreateView, so on restore the session refresh is already in progress when the
     * views are built.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.restored = false;
        if (savedInstanceState != null) {
            this.restored = true;
            this.checkLoginState();
        }
    }

    /**
     * Back closes the whole host activity.
     */
    @Override
    public void onBackPressed(Activity activity) {
        activity.finish();
    }
}
