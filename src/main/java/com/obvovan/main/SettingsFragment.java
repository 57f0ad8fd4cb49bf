/*
 * A settings screen with a log in/log out row, push notification toggles for logged-in users,
 * privacy, terms and contact links, an environment switcher in non-production builds, and the app
 * version. The view tree is inflated once into mainView. On destroy it is detached from its
 * parent, so a later onCreateView returns the same tree with its listeners in place. When the
 * fragment is restored from saved state, onCreate runs the startup task, and finalizeUi waits for
 * that task to finish. Otherwise finalizeUi runs directly inside onCreateView. updateLoginout runs
 * again on every resume, so the row follows the current login state.
 */
package com.obvovan.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.api.Network;
import com.obvovan.api.tasks.SetSettingsTask;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.misc.BackAble;
import com.obvovan.util.environment.SwitchEnvironmentDialog;
import com.elbenia.obvovan.BuildConfig;
import com.elbenia.obvovan.R;

import java.util.HashMap;

public class SettingsFragment extends BaseFragment implements BackAble {

	/**
	 * The request code passed when the login activity is started.
	 */
	public static final int LOGIN_REQUEST = 1;

	// layout
	private View mainView = null;
	private View progressBar;
	private View loginOutProgressBar;

	// login / logout
	private RelativeLayout loginOut;
	private TextView loginOutText;

	// notifications
	private View notificationsHeading;
	private View notificationsList;

	/**
	 * True when the fragment was restored; onCreateView then shows the progress bar instead of
	 * finalizing, and the startup task's finish calls finalizeUi.
	 */
	private boolean isDeferFinalize;

	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDeferFinalize = false;
		if (savedInstanceState != null) {
			// On restore, the startup task runs before the UI reads the login and settings state.
			isDeferFinalize = true;
			initData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and wires the views; later calls return the cached tree
		// unchanged.
		if (mainView == null) {
			mainView = inflater.inflate(R.layout.fragment_settings, container, false);
			loginOutProgressBar = mainView.findViewById(R.id.progressbar_loginout);
			progressBar = mainView.findViewById(R.id.progressbar);
			loginOut = (RelativeLayout) mainView.findViewById(R.id.logout_layout);
			loginOutText = (TextView) mainView.findViewById(R.id.loginout);
			View privacy = mainView.findViewById(R.id.privacy_layout);
			View terms = mainView.findViewById(R.id.terms_layout);
			View contactUs = mainView.findViewById(R.id.contactus_layout);
			notificationsHeading = mainView.findViewById(R.id.notifications);
			notificationsList = mainView.findViewById(R.id.notifications_list);
			TextView version = (TextView) mainView.findViewById(R.id.version_value);
			View environment = mainView.findViewById(R.id.environment_layout);
			((TextView) mainView.findViewById(R.id.titleText)).setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());

			privacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), SupportActivity.class);
					i.putExtra("title", getResources().getString(R.string.fragment_privacy));
					i.setData(Uri.parse(getResources().getString(R.string.url_privacy)));
					startActivity(i);
				}
			});

			terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), SupportActivity.class);
					i.putExtra("title", getResources().getString(R.string.fragment_terms));
					i.setData(Uri.parse(getResources().getString(R.string.url_terms)));
					startActivity(i);
				}
			});

			contactUs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ContactUsActivity.class);
					startActivity(i);
				}
			});

			// The environment row is hidden in production builds. Otherwise it opens the switch
			// dialog and shows the current environment.
			if (BuildConfig.IS_PRODUCTION) {
				environment.setVisibility(View.GONE);
			} else {
				environment.setVisibility(View.VISIBLE);
				environment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new SwitchEnvironmentDialog().show(getActivity());
					}
				});
				((TextView) mainView.findViewById(R.id.environment_value)).setText(getApplication().getEnvironmentManager().getEnvironment().toString());
			}

			// The version is cleared first, so a failed package lookup leaves it empty instead of
			// showing layout text.
			version.setText("");
			try {
				String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				version.setText(versionName);
			} catch (PackageManager.NameNotFoundException ignore) {
			}
			// The log out spinner stays hidden until a logout task starts.
			loginOutProgressBar.setVisibility(View.INVISIBLE);

			// While deferred, the spinner stays up until the startup task finishes and calls
			// finalizeUi.
			if (isDeferFinalize) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				finalizeUi();
			}
		}
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The row is refreshed on every resume, so a login state changed elsewhere shows up when
		// the screen returns.
		updateLoginout();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// detach the main view from its parent so it can be reused
		if (mainView != null) {
			// A view still attached to an old parent cannot be added to a new container, so it is
			// removed here.
			ViewGroup parentViewGroup = (ViewGroup) mainView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(mainView);
			}
		}
	}

	private void initData() {
		// With no activity there is no startup task to run, so the UI is finalized at once.
		if (getActivity() == null) {
			finalizeUi();
		} else {
			new MangaApplication.StartupTask(getActivity()) {
				@Override
				protected void onFinish(final boolean isSuccess) {
					finalizeUi();
				}
			}.execute();
		}
	}

	private void finalizeUi() {
		progressBar.setVisibility(View.INVISIBLE);
		updateLoginout();

		// The saved "push_series" and "push_chapter" strings go through Boolean.parseBoolean, so a
		// missing value, or anything other than "true" in any case, shows as off.
		if (MangaApplication.getApp(getActivity()).isLoggedIn()) {
			notificationsHeading.setVisibility(View.VISIBLE);
			notificationsList.setVisibility(View.VISIBLE);
			ImageView newseries = (ImageView) mainView.findViewById(R.id.newseries_button);
			ImageView newchapter = (ImageView) mainView.findViewById(R.id.newchapters_button);
			newseries.setSelected(Boolean.parseBoolean(MangaPreferences.getSetting(getActivity(), "push_series")));
			newchapter.setSelected(Boolean.parseBoolean(MangaPreferences.getSetting(getActivity(), "push_chapter")));
			newseries.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (!Network.isNetworkAvailable(getActivity())) {
						Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
					} else {
						// The toggle flips at once, before the server answers; a failed save flips
						// it back and shows a toast.
						view.setSelected(!view.isSelected());
						// The map carries just one key, holding the toggle's new state.
						HashMap<String, String> settingsMap = new HashMap<>();
						settingsMap.put("push_series", Boolean.toString(view.isSelected()));
						new SetSettingsTask(getActivity(), settingsMap) {
							@Override
							protected void onFinish(final boolean isSuccess, final String message) {
								if (!isSuccess) {
									// A failed save flips the toggle back to its state before the
									// tap.
									view.setSelected(!view.isSelected());
									showShortToast(message);
								}
							}
						}.execute();
					}
				}
			});
			newchapter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (!Network.isNetworkAvailable(getActivity())) {
						Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
					} else {
						// Same pattern as the series toggle: flip first, send, then flip back and
						// toast on failure.
						view.setSelected(!view.isSelected());
						HashMap<String, String> settingsMap = new HashMap<>();
						settingsMap.put("push_chapter", Boolean.toString(view.isSelected()));
						new SetSettingsTask(getActivity(), settingsMap) {
							@Override
							protected void onFinish(final boolean isSuccess, final String message) {
								if (!isSuccess) {
									view.setSelected(!view.isSelected());
									showShortToast(message);
								}
							}
						}.execute();
					}
				}
			});
		} else {
			// When logged out, the notification block is hidden and the support section is pinned
			// to the parent's top.
			notificationsHeading.setVisibility(View.GONE);
			notificationsList.setVisibility(View.GONE);
			View supportSection = mainView.findViewById(R.id.support);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) supportSection.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			supportSection.setLayoutParams(params);
		}
	}

	@Override
	public void onBack(Activity activity) {
		activity.finish();
	}

	private void updateLoginout() {
		if (MangaApplication.getApp(getActivity()).isLoggedIn()) {
			String username = MangaPreferences.getUsername(getActivity());
			// When no username is stored, the label is the plain log out text without the name.
			if (username == null) {
				loginOutText.setText(getActivity().getResources().getString(R.string.log_out));
			} else {
				loginOutText.setText(getActivity().getResources().getString(R.string.log_out) + " (" + MangaPreferences.getUsername(getActivity()) + ")");
			}
			loginOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Network.isNetworkAvailable(getActivity())) {
						Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
					} else {
						new MangaApplication.LogoutTask(getActivity()) {
							@Override
							protected void onPreExecute() throws Exception {
								// The spinner is shown after the base pre-execute step, before the
								// logout runs.
								super.onPreExecute();// show progress bar before we logout
								loginOutProgressBar.setVisibility(View.VISIBLE);
							}

							@Override
							protected void onFinish(final boolean isSuccess, final String message) {
								loginOutProgressBar.setVisibility(View.INVISIBLE);
								// The user may have left the screen while the task ran.
								if (!isActivityActive()) {
									return;
								}
								if (isSuccess) {
									Intent intent = new Intent(getActivity(), MainActivity.class);
									// NEW_TASK with CLEAR_TOP brings the main activity to the top
									// of its task. The current activity is finished before the
									// main one starts.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getActivity().finish();
									startActivity(intent);
								} else {
									Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
								}
							}
						}.execute();
					}
				}
			});
		} else {
			// When logged out, the row starts the login activity for a result, using
			// LOGIN_REQUEST.
			loginOutText.setText(getActivity().getResources().getString(R.string.log_in));
			loginOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(i, LOGIN_REQUEST);
				}
			});
		}
	}
}
