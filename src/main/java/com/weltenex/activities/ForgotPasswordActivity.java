package com.weltenex.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened from the login screen's "forgot password" link. Asks the webservice (action
 * "forgotPassword" with the typed e-mail) to send the user a new password. The server answers
 * {"success":true, "message":...} or {"errors":[{field: message}]}.
 */
public class ForgotPasswordActivity extends MFActivity implements View.OnClickListener, WebserviceCallback {

	private MFEditText editEmail;
	private MFButton btnSend;
	private MFTextView txtLabelMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The user is logged out here, so there is no menu or action bar.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forgot_password);

		editEmail = (MFEditText) findViewById(R.id.editEmail);
		btnSend = (MFButton) findViewById(R.id.btnSend);
		txtLabelMessage = (MFTextView) findViewById(R.id.txtLabelMessage);

		btnSend.setOnClickListener(this);
		editEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendRequest();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			sendRequest();
		}
	}

	private void sendRequest() {
		txtLabelMessage.setText("");
		if (editEmail.getText().toString().trim().length() == 0) {
			txtLabelMessage.setText(R.string.forgot_password_email_required);
			return;
		}
		if (!app.connectionManager.isConnected()) {
			MFDialog.showOKDialog(this, R.string.offline_mode_dialog_title, R.string.connection_error_nonetwork);
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);

		// Disabled until the answer arrives, so one tap sends one request.
		btnSend.setEnabled(false);
		app.webservice.call(this, this, getString(R.string.vent_venligst));
	}

	@Override
	public JSONObject getRequestObject(int id, Object tag) {
		return JSONTask.StandardRequest("forgotPassword", "email", editEmail.getText().toString().trim());
	}

	@Override
	public Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag) {
		return null;
	}

	@Override
	public void parseResult(JSONObject result, Object processedObject, int id, Object tag) {
		btnSend.setEnabled(true);

		// Only the first message of the first error is shown.
		JSONArray errors = result.optJSONArray("errors");
		if (errors != null && errors.length() > 0) {
			JSONObject error = errors.optJSONObject(0);
			String message = null;
			if (error != null && error.keys().hasNext()) {
				message = error.optString(error.keys().next());
			}
			txtLabelMessage.setText(message != null ? message : getString(R.string.forgot_password_failed));
			return;
		}

		String message = result.optString("message", "");
		if (message.length() == 0) {
			message = getString(R.string.forgot_password_sent);
		}
		// Back to the login screen once the user has read the answer.
		MFDialog.showOKDialog(this, getString(R.string.forgot_password_title), message, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onError(WebserviceCallError error, int id, Object tag) {
		btnSend.setEnabled(true);
		app.informUserOfError(this, error);
	}

	@Override
	public String getNameForStatistics() {
		return "Glemt adgangskode";
	}
}
