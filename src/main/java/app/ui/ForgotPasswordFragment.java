/*
 * Shows a form that takes an email address, checks it locally and, when the network is up, starts
 * a background forgot-password request. While the request runs, the send label is swapped for a
 * progress spinner. The view tree is built once and kept in rootView, so later onCreateView calls
 * return the same views with their listeners already attached. Focus on the email field is managed
 * by hand: the field is made unfocusable when idle or after a send, made focusable again when
 * touched, and a touch elsewhere on the screen hides the keyboard and clears any error. Footer
 * links open sign-up or close the hosting activity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.base.BaseFragment;

import com.obvovan.app.MangaApplication;
import com.obvovan.upsell.SignUpActivity;
import com.elbenia.obvovan.R;

/*
 * Screen with a text input field for the email address to send a forgot password request to the server.
 */
public class ForgotPasswordFragment extends BaseFragment
{
	/**
	 * Last submitted address, read from the field on each tap of the send area.
	 */
	private String email;
		
	View rootView;

	private EditText emailField;

	private RelativeLayout sendLayout;

	private TextView sendText;

	private ProgressBar progressBar;
	
	public static ForgotPasswordFragment newInstance() {
		return new ForgotPasswordFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating only when rootView is null keeps the same views across onCreateView calls
		// instead of building new ones.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
			TextView titleText = (TextView)rootView.findViewById(R.id.titleText);
			titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
			
			((RelativeLayout)rootView.findViewById(R.id.mainlayout_forgotpassword_activity)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent touch) {
					// Only the first touch of a gesture is checked. Raw screen coordinates are
					// compared with the field's global visible rectangle, so a tap inside the
					// field is left alone.
					if (touch.getAction() == MotionEvent.ACTION_DOWN)
					{
						Rect rect = new Rect();
						emailField.getGlobalVisibleRect(rect);
						if (!rect.contains((int)(touch.getRawX()), (int)(touch.getRawY())))
						{
							if (emailField.isFocused()) 
							{
								emailField.clearFocus();
								// Making the field unfocusable after clearing focus keeps it from
								// taking focus back until it is touched again.
								emailField.setFocusable(false);
								InputMethodManager inputManager =  (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
								inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
							emailField.setError(null);
						}
					}	
					// Returning false lets the touch carry on to the layout's normal handling.
					return false;
				}
			});
			
			sendText = (TextView) rootView.findViewById(R.id.send_tv);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.INVISIBLE);
			
			emailField = (EditText)rootView.findViewById(R.id.email);
			emailField.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Restores focusability before the field handles this touch; returning false
					// then lets the field process the touch as usual.
					emailField.setFocusable(true);
					emailField.setFocusableInTouchMode(true);
					return false;
				}
			});
			// The field starts empty and unfocusable, so it takes no input until it is touched.
			emailField.setText("");
			emailField.clearFocus();
			emailField.setFocusable(false);
			
			TextView signup = (TextView) rootView.findViewById(R.id.footer_text2);
			signup.setOnClickListener(new OnClickListener(){
				@Override    
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SignUpActivity.class);
					startActivity(intent);
				}
			});

			TextView back = (TextView) rootView.findViewById(R.id.footer_go_back);
			back.setOnClickListener(new OnClickListener(){
				@Override    
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			
			sendLayout = (RelativeLayout) rootView.findViewById(R.id.send);
			sendLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					email = emailField.getText().toString();
					emailField.clearFocus();
					emailField.setFocusable(false);
					boolean emailGood = true;
					if (email.length() == 0) {
						emailGood = false;
						emailField.setError(getResources().getString(R.string.error_email_empty));
					}
					else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
					{
						emailGood = false;
						emailField.setError(getResources().getString(R.string.error_email_invalid));
					}
					// Stops here on a validation error, or when the inherited isActive check is
					// false.
					if (!(emailGood) || !isActive()) {
						return;
					}
					
					if(!ApiClient.isNetworkAvailable(getActivity())) 
					{
						Toast toast = Toast.makeText(getActivity(), "Network is not available.", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else 
					{
						// Disabling the send area while the task runs blocks a second request.
						// onResult reverses all three changes whatever the outcome.
						sendLayout.setEnabled(false);
						sendText.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						
						new MangaApplication.ForgotPasswordTask(getActivity(), email)
						{
							@Override
							public void onResult(boolean result, String resultText) 
							{
								sendLayout.setEnabled(true);
								sendText.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.INVISIBLE);
								
								// On success a fixed confirmation toast appears; on failure the
								// task's own resultText is shown instead.
								if(result == true) 
								{
									Toast.makeText(getActivity(), R.string.password_reset_toast_text, Toast.LENGTH_SHORT).show();
								}
								else 
								{
									Toast.makeText(getActivity(), resultText, Toast.LENGTH_SHORT).show();
								}
							}
						}.execute();
					}
				}
			});
		}
		return rootView;
	}
}
