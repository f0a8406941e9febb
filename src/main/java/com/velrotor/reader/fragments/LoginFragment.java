/*
 * Shows a login form that pre-fills its fields from the "user_preferences" store, keeps typed text
 * across recreation, and writes the entered values back to that store when the user logs in.
 * onCreateView inflates and sizes the layout, fills the fields, and hides field groups according
 * to boolean resources. Listeners for login, keyboard send, cancel and logout are wired only when
 * the host activity implements ToggleInterface. The login button and the send key both call
 * loginAction, which commits the preferences and then starts a background authentication, with or
 * without a download, or finishes the activity. logoutAction blanks both the fields and the stored
 * values.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.activityhelper.Authenticate;
import com.velrotor.reader.activityhelper.AuthenticateAndStartDownload;
import com.velrotor.reader.activityhelper.CancelButtonListener;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.lang.ref.SoftReference;

/** Fragment for user login.
 *
 * This class can be used for both credentials management
 * and login for downloading {@link AuthenticateAndStartDownload}.
 */
public class LoginFragment extends DialogFragment  implements Activity2Fragment {

	private static final String TAG = LoginFragment.class.toString();
	private EditText loginEmail;
	private EditText loginPassword;
	private EditText loginSubscriptionNumber;
	private EditText loginAlternativeInput;
	private Button login;
	private Button logout;
	private Button cancel;
	/**
	 * Email taken from the field by the last loginAction; logoutAction resets it to an empty
	 * string.
	 */
	private String emailString;
	/**
	 * Catalog item read under "catalog_id_key"; when null the form only stores credentials and the
	 * login button reads "save".
	 */
	private Provisional provisional;
	/**
	 * Filled by setupForgottenPasswordButton(View) and read when imageButtonClickListener fires,
	 * so it holds whatever the resource held at view creation.
	 */
	private String forgottenUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declared in a layout: shown in place (support r7 gives layout fragments no container, which makes a dialog)
		setShowsDialog(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login_fragment, container, false);
		AbstractServerActivity activity = (AbstractServerActivity) getActivity();

		ImageView imageView = (ImageView) view.findViewById(R.id.splash);
		// Width starts at the screen width and is narrowed to the splash image's intrinsic width
		// when that is smaller; with a 1080 px screen and an 800 px image the login layout gets
		// 800 px, matching the image.
		int width = activity.getDisplayMetrics().widthPixels;
		if (imageView != null) {
			if (imageView.getDrawable().getIntrinsicWidth() < width) {
				width = imageView.getDrawable().getIntrinsicWidth();
			}
		}

		SharedPreferences pref = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

		// Stored values go in first; loadDataFromSavedInstanceState runs later, so after
		// recreation text from the bundle replaces what the preferences held.
		setAlreadyGottenValues(view, pref);

		View loginLayout = view.findViewById(R.id.login_layout);
		if (loginLayout != null) {
			setWidth(loginLayout, width);
		}
		setGroupVisibilities(view);

		// These fields must be assigned before loadDataFromSavedInstanceState and
		// onSaveInstanceState, which read them and skip any that stay null.
		loginEmail = (EditText) view.findViewById(R.id.login_email);
		loginPassword = (EditText) view.findViewById(R.id.login_password);
		loginSubscriptionNumber = (EditText) view.findViewById(R.id.login_subscription_number);
		loginAlternativeInput = (EditText) view.findViewById(R.id.alternative_input);
		cancel = (Button) view.findViewById(R.id.login_cancel);
		login = (Button) view.findViewById(R.id.login_login);
		logout = (Button) view.findViewById(R.id.login_logout);

		setupForgottenPasswordButton(view);
		loadDataFromSavedInstanceState(savedInstanceState);

		// Without ToggleInterface no listeners are attached, so login, cancel, logout and the send
		// key do nothing.
		if (activity instanceof ToggleInterface) {
			ToggleInterface toggleInterface = (ToggleInterface) activity;
			// A null result here puts the form into save-only mode, both in setupLoginButtons and
			// in loginAction.
			provisional = (Provisional) ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "catalog_id_key");
			TextView.OnEditorActionListener onEditorActionListener = new SendEditorListener(this, toggleInterface, provisional);

			EditText email = (EditText) view.findViewById(R.id.login_email);
			EditText password = (EditText) view.findViewById(R.id.login_password);
			EditText subscriptionNumber = (EditText) view.findViewById(R.id.login_subscription_number);

			// Email and password fields must exist in the layout; the subscription-number field
			// may be missing.
			email.setOnEditorActionListener(onEditorActionListener);
			password.setOnEditorActionListener(onEditorActionListener);
			if (subscriptionNumber != null) {
				subscriptionNumber.setOnEditorActionListener(onEditorActionListener);
			}

			setupLoginButtons(view, new LoginButtonListener(this, toggleInterface, provisional), new CancelButtonListener(activity), provisional);
			setupLogoutButton(this, toggleInterface);

		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null fields are skipped, so a layout without the alternative input writes no key for it.
		saveInput(outState, loginEmail, "user_email");
		saveInput(outState, loginPassword, "user_password");
		saveInput(outState, loginSubscriptionNumber, "user_subscription_number");
		saveInput(outState, loginAlternativeInput, "user_alternative_input");
		// Written back under the same key that onCreateView reads, so the catalog item survives
		// recreation.
		outState.putSerializable("catalog_id_key", provisional);
	}

	@Override
	public void toggleInterfaceEnabled(boolean enabled) {
		// The login button must exist; cancel and logout are optional in the layout.
		login.setClickable(enabled);
		login.setEnabled(enabled);

		if (cancel != null) {
			cancel.setClickable(enabled);
			cancel.setEnabled(enabled);
		}

		if (logout != null) {
			logout.setClickable(enabled);
			logout.setEnabled(enabled);
		}
	}

	public void setupLoginButtons(View view, OnClickListener loginButtonListener, OnClickListener cancelButtonListener, Provisional provisional) {
		if (cancel != null) {
			cancel.setOnClickListener(cancelButtonListener);
		}
		// No catalog item means loginAction only stores the values, so the label becomes "save".
		if (provisional == null) {
			login.setText(R.string.save);
		}
		login.setOnClickListener(loginButtonListener);
		OnClickListener listener = new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				String forgottenPasswordURL = getString(R.string.forgotten_password_url);
				// The email is URI-encoded with '@' kept literal and put into the format
				// placeholder of the forgotten_password_url resource.
				WebPageActivity.startWebPageActivity(getActivity(), String.format(forgottenPasswordURL, Uri.encode(loginEmail.getText().toString(), "@")));
			}

		};
		// The static helper reveals the button and its text only when that URL resource is
		// non-empty.
		setupForgottenPasswordButton(view, listener);

		final String createSubscriptionURL = getString(R.string.create_subscription_url);
		// The create-subscription button is made visible and wired only when the URL resource has
		// text.
		if (createSubscriptionURL != null && createSubscriptionURL.length() > 0) {
			Button createSubscriptionButton = (Button) view.findViewById(R.id.create_subscription);
			createSubscriptionButton.setVisibility(View.VISIBLE);
			createSubscriptionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WebPageActivity.startWebPageActivity(getActivity(), createSubscriptionURL);
				}
			});
		}
	}

	public void loginAction(ToggleInterface toggleInterface, Provisional provisional) {

		// Uses getView, so this may only run while the fragment's view exists.
		AbstractServerActivity abstractServerActivity = (AbstractServerActivity) getActivity();
		SharedPreferences.Editor editor = abstractServerActivity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit();
		EditText email = (EditText) getView().findViewById(R.id.login_email);
		EditText password = (EditText) getView().findViewById(R.id.login_password);
		String passwordString = password.getEditableText().toString();
		EditText subscriptionsNumber = (EditText) getView().findViewById(R.id.login_subscription_number);
		String subscriptionsNumberString = subscriptionsNumber.getEditableText().toString();

		emailString = email.getEditableText().toString();
		editor.putString("user_email", emailString);
		editor.putString("user_password", passwordString);
		editor.putString("user_subscription_number", subscriptionsNumberString);

		saveInput(editor, "user_alternative_input", R.id.alternative_input);

		// commit writes synchronously and returns false on failure; no authentication starts
		// unless it succeeds.
		boolean commitOkay = editor.commit();
		if (commitOkay) {
			// Branches are checked in order: with a catalog item, download starts regardless of
			// content; with none, validate_always true and email "a@b", Authenticate runs; with
			// all fields blank the last branch finishes the activity without a toast.
			if (provisional != null) {

				// Work runs off the UI thread; the interface is not re-enabled here and stays as
				// the caller left it.
				new Thread(new AuthenticateAndStartDownload(abstractServerActivity, toggleInterface, provisional)).start();
			} else if (getResources().getBoolean(R.bool.validate_always) && isLoginInformationEmpty(emailString, passwordString, subscriptionsNumberString)) {
				new Thread(new Authenticate(abstractServerActivity, toggleInterface)).start();
			} else {
				// Reached when validate_always is false or every field is blank; the interface is
				// re-enabled before the activity finishes.
				if (toggleInterface != null) {
					toggleInterface.toggleInterfaceEnabled(true);
				}
				if (isLoginInformationEmpty(emailString, passwordString, subscriptionsNumberString)) {
					Toast.makeText(abstractServerActivity, R.string.information_saved_for_next_time, Toast.LENGTH_SHORT).show();
				}
				abstractServerActivity.finish();
			}
		} else {
			// On a failed commit the interface is re-enabled and an alert is shown; the activity
			// stays open.
			if (toggleInterface != null) {
				toggleInterface.toggleInterfaceEnabled(true);
			}
			AlertDialogFragment dialog = AlertDialogFragment.newInstance("ERROR_SAVING_PREFERENCE_DIALOG",
					R.string.error,
					R.string.error_saving_user_data,
					R.string.ok);
			dialog.show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
		}
	}

	private void setupForgottenPasswordButton(View view) {
		// Reads a different resource from forgotten_password_url and drives a separate button,
		// forgotten_password_login.
		forgottenUrl = getResources().getString(R.string.forgotten_password_login_url);
		if (forgottenUrl.length() > 0) {
			Button forgottenPassword = (Button) view.findViewById(R.id.forgotten_password_login);
			forgottenPassword.setVisibility(View.VISIBLE);
			forgottenPassword.setOnClickListener(imageButtonClickListener);
		}

	}

	private void loadDataFromSavedInstanceState(Bundle savedInstanceState) {
		// Null on first creation, so the values loaded from preferences stay.
		if (savedInstanceState != null) {
			String email = savedInstanceState.getString("user_email");
			String password = savedInstanceState.getString("user_password");
			String subscriptionsNumber = savedInstanceState.getString("user_subscription_number");
			String alternative = savedInstanceState.getString("user_alternative_input");
			setEditText(loginEmail, email);
			setEditText(loginPassword, password);
			setEditText(loginSubscriptionNumber, subscriptionsNumber);
			setEditText(loginAlternativeInput, alternative);
		}
	}

	private void saveInput(Bundle outState, EditText editText, String key) {
		if (editText != null) {
			outState.putString(key, editText.getEditableText().toString());
		}
	}

	/**
	 * Both group layouts must be in the inflated view; each is hidden when its boolean resource is
	 * false.
	 */
	private void setGroupVisibilities(View view) {
		// specific view visibilities
		LinearLayout userNamePasswordLoginLayout = (LinearLayout) view.findViewById(R.id.username_password_login);
		if (!getResources().getBoolean(R.bool.username_password_login)) {
			userNamePasswordLoginLayout.setVisibility(View.GONE);
		}

		LinearLayout subscriptionNumberLoginLayout = (LinearLayout) view.findViewById(R.id.subscription_number_login);
		if (!getResources().getBoolean(R.bool.subscription_number_login)) {
			subscriptionNumberLoginLayout.setVisibility(View.GONE);
		}
	}

	private void setupLogoutButton(LoginFragment fragment, ToggleInterface toggleInterface) {
		if (logout != null) {
			logout.setOnClickListener(new LogoutButtonListener(fragment, toggleInterface));
		}
	}

	private void setWidth(View view, int width) {
		LayoutParams params = view.getLayoutParams();
		// The existing params object is changed and set again so the view takes the new width.
		params.width = width;
		view.setLayoutParams(params);
	}

	private void setAlreadyGottenValues(View view, SharedPreferences preferences) {
		loadEditTextInput(view, preferences, "user_email", R.id.login_email);
		loadEditTextInput(view, preferences, "user_password", R.id.login_password);
		loadEditTextInput(view, preferences, "user_subscription_number", R.id.login_subscription_number);
		loadEditTextInput(view, preferences, "user_alternative_input", R.id.alternative_input);

	}

	private void loadEditTextInput(View view, SharedPreferences preferences, String key, int id) {
		// A missing key yields null, which setEditText ignores, leaving the layout's own text.
		String stringInPreferences = preferences.getString(key, null);
		EditText editText = (EditText) view.findViewById(id);
		setEditText(editText, stringInPreferences);
	}

	private void setEditText(EditText editText, String text) {
		// Only null is ignored; an empty string clears the field.
		if (editText != null && (text != null)) {
			editText.setText(text);
		}
	}

	/**
	 * Empty strings are stored rather than keys removed, and the alternative input is cleared only
	 * when present.
	 */
	private void logoutAction(ToggleInterface toggleInterface) {
		SharedPreferences.Editor editor = ((AbstractServerActivity) getActivity()).getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit();
		EditText email = (EditText) getView().findViewById(R.id.login_email);
		EditText password = (EditText) getView().findViewById(R.id.login_password);
		EditText subscriptionsNumber = (EditText) getView().findViewById(R.id.login_subscription_number);
		EditText alternativeInput = (EditText) getView().findViewById(R.id.alternative_input);

		emailString = "";
		email.setText("");
		password.setText("");
		subscriptionsNumber.setText("");
		editor.putString("user_email", "");
		editor.putString("user_password", "");
		editor.putString("user_subscription_number", "");

		if (alternativeInput != null) {
			alternativeInput.setText("");
			editor.putString("user_alternative_input", "");
		}
		// The interface is re-enabled before the commit, so it is enabled again whether or not the
		// commit succeeds.
		if (toggleInterface != null) {
			toggleInterface.toggleInterfaceEnabled(true);
		}
		boolean commitOkay = editor.commit();

		if (!commitOkay) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance("ERROR_SAVING_PREFERENCE_DIALOG",
					R.string.error,
					R.string.error_saving_user_data,
					R.string.ok);
			dialog.show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
		}
	}

	/**
	 * If the view is absent the key is not written, so any earlier stored value stays after
	 * commit.
	 */
	private void saveInput(SharedPreferences.Editor editor, String key, int id) {
		EditText alternativeInput = (EditText) getView().findViewById(id);
		if (alternativeInput != null) {
			editor.putString(key, alternativeInput.getEditableText().toString());
		}
	}

	/** Login button listener.
	 *
	 */
	public class LoginButtonListener implements OnClickListener {

		/**
		 * Soft references let the fragment and activity be reclaimed; once cleared, onClick does
		 * nothing.
		 */
		private final SoftReference<LoginFragment> login;
		private final SoftReference<ToggleInterface> toggle;
		private final Provisional provisional;

		public LoginButtonListener(LoginFragment login, ToggleInterface toggle, Provisional provisional) {
			this.login = new SoftReference<LoginFragment>(login);
			this.toggle = new SoftReference<ToggleInterface>(toggle);
			this.provisional = provisional;
		}

		@Override
		public void onClick(View v) {
			LoginFragment l = login.get();
			if (l != null) {
				ToggleInterface t = toggle.get();
				if (t != null) {
					// The interface is disabled before loginAction, which re-enables it on the
					// finishing and failed-commit paths.
					t.toggleInterfaceEnabled(false);
				}

				l.loginAction(t, provisional);
			}
		}
	}

	/** Editor listener to catch the send action from the keyboard.
	 *
	 */
	public class SendEditorListener implements OnEditorActionListener {
		private final SoftReference<LoginFragment> login;
		private final SoftReference<ToggleInterface> toggle;
		private final Provisional provisional;

		public SendEditorListener(LoginFragment loginFragment, ToggleInterface toggleInterface, Provisional provisional) {
			login = new SoftReference<LoginFragment>(loginFragment);
			toggle = new SoftReference<ToggleInterface>(toggleInterface);
			this.provisional = provisional;
		}

		@Override
		public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
			boolean handled = false;
			LoginFragment loginFragment = login.get();
			ToggleInterface toggleInterface = toggle.get();
			if (loginFragment != null) {
				// Only the keyboard send action triggers login; any other action returns false so
				// default handling continues. Unlike the button, the interface is not disabled
				// first.
				if (actionID == 4) { // send
					loginFragment.loginAction(toggleInterface, provisional);
					handled = true;
				}
			}
			return handled;
		}
	}

	/**
	 * Static, so the listener holds the fragment only through its soft reference.
	 */
	private static class LogoutButtonListener implements OnClickListener {

		private final SoftReference<LoginFragment> login;
		private final SoftReference<ToggleInterface> toggle;

		public LogoutButtonListener(LoginFragment login, ToggleInterface toggle) {
			this.login = new SoftReference<LoginFragment>(login);
			this.toggle = new SoftReference<ToggleInterface>(toggle);
		}

		@Override
		public void onClick(View v) {
			LoginFragment l = login.get();
			if (l != null) {
				ToggleInterface t = toggle.get();
				if (t != null) {
					t.toggleInterfaceEnabled(false);
				}
				l.logoutAction(t);
			}
		}
	}

	// Returns true if any of the fields has content.
	private static boolean isLoginInformationEmpty(String emailString, String passwordString, String subscriptionsNumberString) {
		// Used twice in loginAction; for "", "" and "123" it returns true because the subscription
		// number has content.
		return emailString.length() > 0 ||
				passwordString.length() > 0 ||
				subscriptionsNumberString.length() > 0;
	}

	public static void setupForgottenPasswordButton(View view, OnClickListener listener) {
		String forgottenPasswordURL = view.getResources().getString(R.string.forgotten_password_url);
		// A null or empty URL leaves the text and button at their layout visibility.
		if (!(forgottenPasswordURL == null || forgottenPasswordURL.length() == 0)) { // Only show the button if there is a url to fetch
			TextView forgottenPasswordText = (TextView) view.findViewById(R.id.login_forgotten_password_text);
			if (forgottenPasswordText != null) {
				forgottenPasswordText.setVisibility(View.VISIBLE);
			}
			Button forgottenPassword = (Button) view.findViewById(R.id.login_forgotten_password);
			if (forgottenPassword != null) {
				forgottenPassword.setVisibility(View.VISIBLE);
				forgottenPassword.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Reads forgottenUrl at click time and opens it in WebPageActivity.
	 */
	final private OnClickListener imageButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			WebPageActivity.startWebPageActivity(getActivity(), forgottenUrl);
		}
	};
}
