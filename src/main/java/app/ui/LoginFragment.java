/*
 * Runs a login screen: the email and password fields are checked for emptiness, then a background
 * login task runs while the login button shows a spinner. Its settings come from the argument
 * bundle built by newInstance and read in onCreate, which runs before onCreateView uses title and
 * header. After a successful login, navigateAfterLogin takes one of three paths. It notifies an
 * attached OnLoginSuccessListener when closeOnSuccess is set. It goes to the main screen when no
 * series was passed. Otherwise it refreshes that series' state, then opens the requested chapter
 * or the free trial screen. Back presses finish the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.Chapter;
import app.api.SeriesSummary;
import app.base.BaseFragment;
import app.listener.ActivityListener;

import com.obvovan.app.MangaApplication;
import com.obvovan.main.ForgotPasswordActivity;
import com.obvovan.main.MainActivity;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.upsell.SignUpActivity;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;

public class LoginFragment extends BaseFragment implements ActivityListener {
	
	private String title;

	private InputMethodManager inputMethodManager;

	private EditText emailField;

	private EditText passwordField;
	
	/**
	 * Set in onAttach only when the host activity implements OnLoginSuccessListener; it stays null
	 * otherwise, and navigateAfterLogin then skips the callback.
	 */
	private OnLoginSuccessListener listener;
	
	/**
	 * When true, a successful login is handed to listener instead of navigating anywhere.
	 */
	private boolean closeOnSuccess;

	private RelativeLayout loginLayout;

	private TextView loginText;

	private ProgressBar progressBar;

	private String header;

	/**
	 * Series passed in through the arguments; when it is null, a successful login leads to the
	 * main screen.
	 */
	private SeriesSummary seriesItem;

	/**
	 * Chapter that is looked up after login, used only when seriesItem is set and the account is
	 * premium.
	 */
	private long chapterId;
	
	private OnEditorActionListener passwordEditorListener = new OnEditorActionListener() 
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			// Either a hardware Enter key event or the keyboard's Done action submits the form;
			// returning false leaves the editor's default handling in place.
			if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
			{
				attemptLogin();
			}

			return false;
		}
	};
	
	private OnEditorActionListener emailEditorListener = new OnEditorActionListener() 
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
			{
				attemptLogin();
			}
						
			// The Next action moves focus to the password field explicitly.
			if (actionId == EditorInfo.IME_ACTION_NEXT) 
				passwordField.requestFocus();
			
			return false;
		}
	};
		
	public String getTitle() {
		return title;
	}
	
	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);	
	}
	
	/**
	 * Both fields are checked, so each shows its own error in the same pass. An error from an
	 * earlier attempt is cleared once its field is filled in.
	 */
	private void attemptLogin() 
	{
		String email = emailField.getText().toString();
		emailField.clearFocus();

		String password = passwordField.getText().toString();
		passwordField.clearFocus();

		boolean success = true;
		
		if (email.length() == 0) {
			success = false;
			emailField.setError(getResources().getString(R.string.error_email_empty));
		}
		else {
			emailField.setError(null);
		}
		
		if (password.length() == 0) {
			success = false;
			passwordField.setError(getResources().getString(R.string.error_password_empty));
		}
		else {
			passwordField.setError(null);
		}

		// No network check or request happens when a field is empty or the inherited isActive
		// check is false.
		if (!(success) || !isActive()) {
			return;
		}

		if(!ApiClient.isNetworkAvailable(getActivity())) 
		{
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
			toast.show();
		}
		else 
		{
			// Disables the button and shows the spinner until the login task reports back.
			loginLayout.setEnabled(false);
			loginText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			
			new MangaApplication.LoginTask(getActivity(), email, password) 
			{
				@Override
				public void onResult(boolean result, String resultText) 
				{
					// Restores the button and hides the spinner before acting on the result, so a
					// failed login leaves the form ready for another try.
					loginLayout.setEnabled(true);
					loginText.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);

					if(result == true) 
					{
						navigateAfterLogin();
					}
					else 
					{
						Toast.makeText(getActivity(), resultText, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}
		
	/**
	 * Hides the keyboard first, because each of the following paths moves away from this form.
	 */
	private void navigateAfterLogin() {
		hideKeyboard();

		if (closeOnSuccess) {
			if (listener != null) {
				listener.onSuccess();
			}
		}
		else if (seriesItem == null) {
			// Logging in without a series also records acceptance in the terms store before the
			// screen is left.
			MangaApplication.getInstance().getTermsStore().acceptTerms();
		
			getActivity().setResult(Activity.RESULT_OK);
			// Go to the main screen
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// NEW_TASK with CLEAR_TOP starts the main screen and clears any activities above an
			// existing instance of it. The current activity is finished with RESULT_OK before the
			// start call.
			intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().finish();
			startActivity(intent);
		}
		else {
			// A failed series state refresh finishes the activity instead of opening anything.
			new MangaApplication.SeriesStateTask(getActivity(), seriesItem, true)
			{
				@Override
				public void onResult(boolean success) {
					if (success) {
						// A premium account opens the chapter; otherwise the free trial
						// screen is shown instead.
						if (MangaApplication.from(getActivity()).isPremium()) {
							Chapter chapter = MangaApplication.from(getActivity()).findChapterById(chapterId);
							
							Intent intent = new Intent(getActivity(), ViewMangaActivity.class);
							// The cast to long makes the series_id extra a long value.
							intent.putExtra("series_id", (long)chapter.getSeriesId());
							intent.putExtra("chapter_id", chapter.getChapterId());
					
							// page_num is added only for a nonzero current page, so a current page
							// of 0 adds no extra at all.
							if(chapter.getCurrentPage()!=0){
								intent.putExtra("page_num", chapter.getCurrentPage());
							}
							
							startActivity(intent);
							
				   			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
						else {
				        	Intent intent = new Intent(getActivity(), FreeTrialActivity.class);
				        	startActivity(intent);
						}
					}
					else {
						getActivity().finish();
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Shorthand that leaves closeOnSuccess false, so a successful login navigates instead of
	 * calling the listener.
	 */
	public static LoginFragment newInstance(String title, String header, SeriesSummary seriesItem, long chapterId) {
		return newInstance(title, header, seriesItem, chapterId, false);
	}

	/**
	 * Packs every setting into the argument bundle. For example, a null seriesItem stored here
	 * makes a successful login open the main screen.
	 */
	public static LoginFragment newInstance(String title, String header, SeriesSummary seriesItem, long chapterId, boolean closeOnSuccess) {
		LoginFragment fragment = new LoginFragment();
		
		Bundle args = new Bundle();
		args.putBoolean("close_screen_on_success", closeOnSuccess);
		args.putString("title", title);
		args.putString("header", header);
		args.putParcelable("series_item", seriesItem);
		args.putLong("chapter_id", chapterId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);
		
		TextView titleText = (TextView)rootView.findViewById(R.id.titleText);
		titleText.setText(title);
		titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
		
		emailField = (EditText)rootView.findViewById(R.id.email_name);
		emailField.setOnEditorActionListener(emailEditorListener);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT);
		
		passwordField = (EditText)rootView.findViewById(R.id.password);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setOnEditorActionListener(passwordEditorListener);
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		loginText = (TextView) rootView.findViewById(R.id.login_signup_text);
		
		loginLayout = (RelativeLayout) rootView.findViewById(R.id.login_signup);
		loginLayout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hideKeyboard();
				
				attemptLogin();
			}
		});
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		rootView.findViewById(R.id.login_footer).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
            	Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
            	startActivity(intent);
			}
		});
		
		emailField.setHint(R.string.email_username);
		
		((TextView) rootView.findViewById(R.id.header_text)).setText(header);
		 
		TextView signup = (TextView) rootView.findViewById(R.id.footer_text2);
		signup.setOnClickListener(new OnClickListener(){
			@Override    
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SignUpActivity.class);
				startActivity(intent);
			}
		});

		TextView forgotpw = (TextView) rootView.findViewById(R.id.footer_forgot_password);
		forgotpw.setOnClickListener(new OnClickListener(){
			@Override    
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast happens only when the host implements the interface, so any other host leaves
		// listener null.
		if (getActivity() instanceof OnLoginSuccessListener)
			listener = (OnLoginSuccessListener) getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires an argument bundle; newInstance always sets one, along with every key read
		// below.
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	
		closeOnSuccess = getArguments().getBoolean("close_screen_on_success");
		title = getArguments().getString("title");
		header = getArguments().getString("header");
		seriesItem = getArguments().getParcelable("series_item");
		chapterId = getArguments().getLong("chapter_id");
	}
	
	@Override
	public void onBackPressed(Activity activity) {
		activity.finish();
	}
}
