package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in with an external OAuth provider (the oauth_* addresses): shows the provider's sign-in
 * page, catches its return to oauth_redirect_uri, exchanges the code for an access token at
 * oauth_token_endpoint and keeps the token in the reader preferences. Logout tells oauth_token_logout
 * and forgets the token.
 */
public class ExternalOAuthAuthenticationActivity extends Activity {
	private static final String TAG = ExternalOAuthAuthenticationActivity.class.toString();
	private static final String ACCESS_TOKEN = "com.velrotor.reader.oauth_access_token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String redirectUri = getString(R.string.oauth_redirect_uri);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(redirectUri)) {
					requestAccessToken(Uri.parse(url).getQueryParameter("code"));
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(getString(R.string.oauth_token_login) + "?client_id=" + Uri.encode(getString(R.string.oauth_client_id))
				+ "&redirect_uri=" + Uri.encode(redirectUri) + "&state=" + Uri.encode(getPackageName()));
	}

	/**
	 * Exchanges the code for the access token off the main thread, keeps it and closes. The code
	 * and the client's credentials go in the body of a POST, not in the address.
	 */
	private void requestAccessToken(final String code) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("grant_type", "authorization_code"));
				form.add(new BasicNameValuePair("code", code));
				form.add(new BasicNameValuePair("client_id", getString(R.string.oauth_client_id)));
				form.add(new BasicNameValuePair("client_secret", getString(R.string.oauth_client_secret)));
				form.add(new BasicNameValuePair("redirect_uri", getString(R.string.oauth_redirect_uri)));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(getString(R.string.oauth_token_endpoint));
					post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
					JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(post).getEntity()));
					if (json.has("access_token")) {
						ReaderPreferenceUtilities.setPreferenceValue(context, ACCESS_TOKEN, json.getString("access_token"));
						setResult(RESULT_OK);
					}
				} catch (IOException e) {
					Log.w(TAG, e);
				} catch (JSONException e) {
					Log.w(TAG, e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				finish();
			}
		}).start();
	}

	public static boolean hasAccessToken(Context context) {
		return ReaderPreferenceUtilities.getPreferencesString(context, ACCESS_TOKEN) != null;
	}

	public static void startAuthentication(Activity activity) {
		activity.startActivity(new Intent(activity, ExternalOAuthAuthenticationActivity.class));
	}

	/** Signs out at the provider off the main thread and forgets the token. */
	public static void startLogout(Activity activity) {
		final Context context = activity.getApplicationContext();
		final String token = ReaderPreferenceUtilities.getPreferencesString(context, ACCESS_TOKEN);
		ReaderPreferenceUtilities.setPreferenceValue(context, ACCESS_TOKEN, (String) null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URLHelper.getInputStream(context.getString(R.string.oauth_token_logout) + "?token=" + Uri.encode(token)).close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}).start();
	}
}
