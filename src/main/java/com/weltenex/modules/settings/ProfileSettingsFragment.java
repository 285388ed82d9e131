/*
 * Shows and edits the signed-in user's profile: username, names, birthday, mobile, e-mail, the
 * smoker choice, the password and the profile picture. onCreateView inflates the layout, binds and
 * wires the views, asks the content layer for the sign-up questions (which supply the minimum age)
 * and fills the fields from the current LoginProfile through updateValues. Saving validates the
 * fields, may ask for confirmation, then sends them through updateProfileData and refreshes the
 * form on success. Picture changes go through the camera, the gallery or delete; new images are
 * cropped, uploaded and followed by a credential re-validation before updateValues reloads the
 * form.
 */
package com.weltenex.modules.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.ProfileContent;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.media.ImageCropper;
import com.selrolor.media.PictureTaker;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ProfileSettingsFragment extends MFFragment implements View.OnClickListener, ContentManager.GetUserObjectCallback {
	public static final String CONFIG_MOBILE_NUMBER = "settings.profile.mobile_number_avaliable";
	public static final String CONFIG_ALLOW_CHANGE_USERNAME = "settings.profile.disallow_change_username";

	/**
	 * True unless the configuration flag is set to true; with no setting the default of false
	 * makes the username editable.
	 */
	private static boolean allowChangeUsername() {
		return !ApplicationConfiguration.getBoolean(CONFIG_ALLOW_CHANGE_USERNAME, false);
	}
	/**
	 * The mobile number row is shown unless the configuration turns it off; it defaults to true.
	 */
	private static boolean mobileNumberEnabled() {
		return ApplicationConfiguration.getBoolean(CONFIG_MOBILE_NUMBER, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scrollView = (ScrollView)inflater.inflate(R.layout.fragment_settings_profile, null);

		// Kept on the fragment but not read anywhere in this class.
		this.mLoginCredentials = ProfileManager.getLoginCredentials();

		this.findViews(this.scrollView);
		this.initializeViews();
		// The fragment is the callback, so userObjectRetrieved may replace minimumAge later; until
		// it arrives, the default of 18 is used by the birthday dialog and by the save checks.
		this.app.content.getUserObject("signup_questions", this);
		// Runs after findViews and initializeViews because it writes into the bound views.
		this.updateValues();

		return this.scrollView;
	}

	private void findViews(View rootView) {
		this.progressProfilePicture = (ProgressBar) rootView.findViewById(R.id.progressProfilePicture);
		this.imgProfilePicture = (ImageView) rootView.findViewById(R.id.imgProfilePicture);
		this.lblUsername = (MFTextView) rootView.findViewById(R.id.lblUsername);
		this.edtUsername = (MFEditText) rootView.findViewById(R.id.edtUsername);
		this.btnProfilePicture = (MFButton)rootView.findViewById(R.id.btnProfilePicture);
		this.editFirstname = (MFEditText)rootView.findViewById(R.id.editFirstname);
		this.editLastname = (MFEditText)rootView.findViewById(R.id.editLastname);
		this.editBirthday = (MFEditText) rootView.findViewById(R.id.editBirthday);
		this.editCellphone = (MFEditText) rootView.findViewById(R.id.editCellphone);
		this.editEmail = (MFEditText)rootView.findViewById(R.id.editEmail);
		this.editEmail2 = (MFEditText)rootView.findViewById(R.id.editEmail2);
		this.radioButtonRygerJa = (MFRadioButton)rootView.findViewById(R.id.radioButtonRygerJa);
		this.radioButtonRygerNej = (MFRadioButton)rootView.findViewById(R.id.radioButtonRygerNej);
		this.btnChangePassword = (MFButton)rootView.findViewById(R.id.btnChangePassword);
		this.btnSaveProfileData = (MFButton)rootView.findViewById(R.id.btnSaveProfileData);
		this.mobileNumberRow = rootView.findViewById(R.id.mobile_number_table_row);
	}

	/**
	 * Kept so showBirthdayDialog can tell whether a dialog is already on screen.
	 */
	private DatePickerDialog birthdayDatePickerDialog;

	private void initializeViews() {
		this.btnProfilePicture.setOnClickListener(this);
		// Exactly one of the label and the edit field is visible, and updateValues writes the
		// username into that same one.
		this.lblUsername.setVisibility(allowChangeUsername() ? View.GONE : View.VISIBLE);
		this.edtUsername.setVisibility(allowChangeUsername() ? View.VISIBLE : View.GONE);
		this.editBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthdayDialog();
			}
		});
		// A tap on the birthday field can both focus it and click it, so both listeners call
		// showBirthdayDialog; the guard there keeps this to one dialog.
		this.editBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showBirthdayDialog();
				}
			}
		});
		this.editCellphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the soft keyboard to stay visible while the mobile field has focus,
					// for example after the birthday dialog moves focus here.
					getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// The two radio buttons uncheck each other, so at most one is checked; updateProfileData
		// reads the pair as TRUE, FALSE or null.
		this.radioButtonRygerJa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButtonRygerNej.setChecked(false);
				}
			}
		});
		this.radioButtonRygerNej.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButtonRygerJa.setChecked(false);
				}
			}
		});

		this.initializeSaveProfileButton();
		this.initializeChangePasswordButton();

		LoginProfile lp = this.app.profileManager.getCurrentLoginProfile();
		// Fields the profile still lacks are highlighted with a blink, so the user sees what to
		// fill in.
		if (TextUtils.isEmpty(lp.firstname)) {
			Animate.smoothBlink(this.editFirstname);
		}
		if (TextUtils.isEmpty(lp.lastname)) {
			Animate.smoothBlink(this.editLastname);
		}
		if (lp.smoker == null) {
			// Blinks the parent of the radio buttons so the whole smoker choice stands out, not a
			// single button.
			Animate.smoothBlink((View)this.radioButtonRygerJa.getParent());
		}
		if (!mobileNumberEnabled()) {
			this.mobileNumberRow.setVisibility(View.GONE);
		}
	}

	private void showBirthdayDialog() {
		// A new dialog is built only when none exists or the previous one has closed.
		if (this.birthdayDatePickerDialog == null || !this.birthdayDatePickerDialog.isShowing()) {
			// With no stored birthday, the picker opens on the date exactly minimumAge years ago,
			// the latest date the save checks accept.
			if (this.birthday == null) {
				this.birthday = DateTools.nowCopenhagen().minusYears(this.minimumAge);
			}
			this.birthdayDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (birthday != null) {
						birthday = DateTools.nowCopenhagen();
					}
					// DatePicker months run from 0 to 11 and Joda months from 1 to 12, hence the
					// +1 here and the -1 in the constructor arguments below; for example, a picked
					// month of 0 becomes January (1).
					birthday = birthday.withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
					updateBirthday();
					// Moving focus to the mobile field takes it away from the birthday field, so
					// focusing the birthday field again reopens the dialog.
					editCellphone.requestFocus();
				}
			}, this.birthday.getYear(), this.birthday.getMonthOfYear()-1, this.birthday.getDayOfMonth()) {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					super.onDateChanged(view, year, month, day);
					// DatePickerDialog sets its title to the current date on each change; setting
					// it again after the super call keeps the fixed title.
					birthdayDatePickerDialog.setTitle(getString(R.string.settings_profile_birthdate_dialog_title));
				}
			};
			this.birthdayDatePickerDialog.show();
		}
	}

	private int minimumAge = 18;
	@Override
	public void userObjectRetrieved(String name, JSONObject object) {
		// A null object or any other name leaves minimumAge unchanged.
		if (object != null) {
			if ("signup_questions".equals(name)) {
				ProfileDataSynchronizer.SignupQuestionsResult sqe = this.app.content.gson.fromJson(object.toString(), ProfileDataSynchronizer.SignupQuestionsResult.class);
				// The JSON is re-serialized and parsed with the content layer's Gson into
				// SignupQuestionsResult, and only its minimum age is kept.
				this.minimumAge = sqe.minimum_signup_age;
			}
		}
	}

	private void initializeSaveProfileButton() {
		this.btnSaveProfileData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = null;
				// When usernames cannot be changed, username stays null and the username checks
				// below are skipped.
				if (allowChangeUsername()) {
					username = edtUsername.getText().toString().trim();
				}
				String firstname = editFirstname.getText().toString();
				String lastname = editLastname.getText().toString();
				String mobile = editCellphone.getText().toString();
				String email = editEmail.getText().toString();
				String email2 = editEmail2.getText().toString();

				// Checks run in a fixed order and only the first failure is shown; the username
				// must have at least 2 characters after trimming.
				if (username != null && username.length() < 2) {
					MFDialog.showOKDialog(getActivity(), R.string.settings_profile_username_invalid);
				} else {
					// Latest allowed birthday: with minimumAge 18, a birthday 17 years ago lies
					// after this point and is rejected, while one 18 years ago or earlier passes.
					DateTime latestAllowedBirthday = DateTools.nowCopenhagen().minusYears(minimumAge);

					if (firstname.length() < 2) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_firstname_invalid);
					} else if (lastname.length() < 2) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_lastname_invalid);
					} else if (mobile.length() != 8 && mobile.length() != 0) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_cellphone_invalid);
					} else if (birthday == null || birthday.isAfter(latestAllowedBirthday)) {
						MFDialog.showOKDialog(getActivity(), getString(R.string.settings_profile_must_be_older_than_format, minimumAge));
					} else if (!email.equals(email2)) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_emails_mismatch);
					} else if (!app.profileManager.isCurrentUserUsingEmailAsCredentials() &&
							username != null &&
							!app.profileManager.getCurrentLoginProfile().username.equals(username)) {
						// Show alert about changing username
						MFDialog.showYesNoDialog(getActivity(),
								R.string.settings_profile_change_username_dialog_title,
								R.string.settings_profile_change_username_dialog_content, new Runnable() {
									@Override
									public void run() {
										// Perform changes if Yes is clicked
										updateProfileData();
									}
								}, null);
					} else if (app.profileManager.isCurrentUserUsingEmailAsCredentials() &&
							!email.equals(app.profileManager.getCurrentLoginProfile().email)){
						// Show message about changing e-mail address on account
						MFDialog.showYesNoDialog(getActivity(),
								R.string.settings_profile_change_email_dialog_title,
								R.string.settings_profile_change_email_dialog_content, new Runnable() {
									@Override
									public void run() {
										// Perform changes if Yes is clicked
										updateProfileData();
									}
								}, null);
					} else {
						updateProfileData();
					}

				}
			}
		});
	}

	/**
	 * Called only after the save checks have passed, and it reads the fields again, so edits made
	 * while a confirmation dialog was open are what gets sent.
	 */
	private void updateProfileData() {
		// Try to update profile data in background
		String username = null;
		if (allowChangeUsername()) {
			username = edtUsername.getText().toString().trim();
		}
		String firstname = editFirstname.getText().toString();
		String lastname = editLastname.getText().toString();
		String mobile = editCellphone.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			mobile = null;
		}
		String email = editEmail.getText().toString();
		// The smoker value is TRUE when the first radio button is checked, FALSE when the second
		// is, and null when neither is.
		Boolean smoker = radioButtonRygerJa.isChecked() ? Boolean.TRUE : radioButtonRygerNej.isChecked() ? Boolean.FALSE : null;

		// The button stays disabled while the request runs and is enabled again in both callbacks,
		// which blocks a second save.
		this.btnSaveProfileData.setEnabled(false);
		this.app.content.profile.updateProfileData(getActivity(),
				username,
				firstname,
				lastname,
				birthday.getMillis(),
				mobile,
				email,
				smoker,
				new ProfileContent.UpdateProfileDataCallback() {
					@Override
					public void profileDataUpdated() {
						// The form is refreshed and the success dialog shown only if the fragment
						// is still attached to its activity.
						if (isAdded()) {
							updateValues();
							MFDialog.showOKDialog(getActivity(), R.string.settings_profile_data_saved);
							btnSaveProfileData.setEnabled(true);
						}
					}

					@Override
					public void profileDataUpdateError(WebserviceCallError error) {
						app.informUserOfError(getActivity(), error);
						btnSaveProfileData.setEnabled(true);
					}
				});
	}

	private void initializeChangePasswordButton() {
		this.btnChangePassword.setOnClickListener(new View.OnClickListener() {
			// State of the password dialog: onClick sets these each time it opens, and
			// clickListener reads them.
			private MFEditText editOldPassword;
			private MFEditText editNewPassword;
			private MFEditText editNewPassword2;
			private MFDialog dialog;

			// Runs for the positive button and for the Done key on the last field; each failed
			// check shows a message, focuses the field at fault and returns without a request.
			private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface theDialog, int which) {
					String oldPassword = editOldPassword.getText().toString();
					if (TextUtils.isEmpty(oldPassword)) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_change_password_old_password_empty);
						editOldPassword.requestFocus();
						return;
					}

					LoginProfile profile = app.profileManager.getCurrentLoginProfile();
					// The old password is checked locally by comparing its SHA-1 hex digest,
					// ignoring case, with the hash stored in the login profile.
					if (!StringTools.SHA1(oldPassword).equalsIgnoreCase(profile.hashedPassword)) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_change_password_old_password_wrong);
						editOldPassword.requestFocus();
						return;
					}

					String newPassword = editNewPassword.getText().toString();
					if (!validatePassword(newPassword)) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_change_password_new_password_invalid);
						editNewPassword.requestFocus();
						return;
					}

					// TextUtils.equals compares the String with the field's Editable text by
					// content.
					if (!TextUtils.equals(newPassword, editNewPassword2.getText())) {
						MFDialog.showOKDialog(getActivity(), R.string.settings_profile_change_password_new_passwords_mismatch);
						editNewPassword2.requestFocus();
						return;
					}

					// Only the SHA-1 digest of the new password is passed to changePassword.
					final String newPasswordHashed = StringTools.SHA1(newPassword);
					app.content.profile.changePassword(getActivity(), newPasswordHashed, new ProfileContent.UpdateProfileDataCallback() {

						@Override
						public void profileDataUpdated() {
							// The keyboard is hidden while the dialog still has a focused view,
							// because that view supplies the window token.
							if (dialog.getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 2);
							}

							dialog.dismiss();

							updateValues();
							MFDialog.showOKDialog(getActivity(), R.string.settings_profile_change_password_success);
						}

						@Override
						public void profileDataUpdateError(WebserviceCallError error) {
							app.informUserOfError(getActivity(), error);
						}
						
					});

				}
				
				// A password is valid when it has at least 4 characters: "abc" fails and "abcd"
				// passes.
				private boolean validatePassword(String password) {
					if (password.length() < 4) {
						return false;
					} else {
						return true;
					}
				}
				
			};
			
			@Override
			public void onClick(View v) {
				// A new dialog and view are built on each click, and the fields above are rebound
				// to them.
				dialog = new MFDialog(getActivity());

				LayoutInflater factory = LayoutInflater.from(getActivity());
				View view = factory.inflate(R.layout.dialog_settings_change_password, null);

				editOldPassword = (MFEditText)view.findViewById(R.id.editOldPassword);
				editNewPassword = (MFEditText)view.findViewById(R.id.editNewPassword);
				editNewPassword2 = (MFEditText)view.findViewById(R.id.editNewPassword2);
				editNewPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean result = false;
						
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// Pressing Done on the last field runs the same checks as the positive
							// button, using DialogInterface.BUTTON_POSITIVE.
							clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							result = true;
						}

						return result;
					}
				});
				dialog.setView(view);

				dialog.setTitle(R.string.settings_profile_change_password);
				dialog.setPositiveButton(R.string.settings_profile_change_password, clickListener);
				dialog.setNegativeButton(R.string.annuller, null);
				// Focus and the keyboard are requested once the dialog is shown, so the user can
				// type the old password at once.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						editOldPassword.requestFocus();
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editOldPassword, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				dialog.show();
			}
			
		});
	}

	private MFButton btnProfilePicture;
	private MFEditText editFirstname;
	private MFEditText editLastname;
	private MFEditText edtUsername;
	private ScrollView scrollView;
	private MFEditText editEmail;
	private MFEditText editEmail2;
	private MFButton btnChangePassword;
	private MFButton btnSaveProfileData;
	private MFRadioButton radioButtonRygerJa;
	private MFRadioButton radioButtonRygerNej;
	private ImageView imgProfilePicture;
	private ProfileManager.LoginCredentials mLoginCredentials = null;
	private MFEditText editBirthday;
	private MFEditText editCellphone;
	private View mobileNumberRow;
	private MFTextView lblUsername;
	private ProgressBar progressProfilePicture;
	/**
	 * Working copy of the birthday: set from the profile by updateValues, changed by the date
	 * picker, checked on save and sent as epoch milliseconds.
	 */
	private DateTime birthday = null;
	@Override
	public void onClick(View view) {
		if (view == this.btnProfilePicture) {
			int[] itemsRes;
			// When the phone is locked to the app, the gallery option is left out and the menu has
			// two entries instead of three.
			if (ApplicationConfiguration.LOCK_PHONE_TO_APP) {
				itemsRes = new int[] {
					R.string.settings_change_profile_picture_take_new,
					R.string.settings_change_profile_picture_delete
				};
			} else {
				itemsRes = new int[] {
					R.string.settings_change_profile_picture_take_new,
					R.string.settings_change_profile_picture_choose_from_gallery,
					R.string.settings_change_profile_picture_delete
				};
			}

			CharSequence[] items = new CharSequence[itemsRes.length];
			for (int i=0; i<items.length;i++) {
				items[i] = getString(itemsRes[i]);
			}

			// The chosen index is mapped back to a string resource ID, not used directly; with the
			// gallery option left out, index 1 means delete, and comparing IDs keeps this right in
			// both layouts.
			final int[] is = itemsRes;
			MFDialog.showSingleChoiceDialog(getActivity(), getString(R.string.settings_change_profile_picture), items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (is[item] == R.string.settings_change_profile_picture_take_new) {
						// Take new profile photo.
						final boolean oldAllowFromGallery = PictureTaker.ALLOW_PICK_FROM_GALLERY;
						PictureTaker.ALLOW_PICK_FROM_GALLERY = false;
						PictureTaker.takePicture(getActivity(), 800, 800, R.layout.activity_picture_taker, new PictureTaker.TakePictureCallback() {

							@Override
							public void pictureTaken(Bitmap bitmap) {
								PictureTaker.ALLOW_PICK_FROM_GALLERY = oldAllowFromGallery;
								newPictureObtainedForCropping(bitmap);
							}

							@Override
							public void userCancelled() {
								PictureTaker.ALLOW_PICK_FROM_GALLERY = oldAllowFromGallery;
							}
							
						});
					} else if (is[item] == R.string.settings_change_profile_picture_choose_from_gallery) {
						// Choose new profile photo
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// The gallery result comes back through onActivityResult under
						// REQUEST_CHOOSE_FROM_GALLERY.
						startActivityForResult(Intent.createChooser(intent, getString(R.string.picture_taker_pick_from_gallery)), REQUEST_CHOOSE_FROM_GALLERY);
					} else if (is[item] == R.string.settings_change_profile_picture_delete) {
						// Delete old profile photo
						app.content.profile.deleteProfilePicture(getActivity(), new ProfileContent.DeleteProfilePictureCallback() {
							@Override
							public void profilePictureDeleted() {
								Toast.makeText(getActivity(), R.string.settings_profile_picture_deleted, Toast.LENGTH_SHORT).show();
								// After a delete, the credentials are validated again before
								// updateValues reloads the form from the current profile; a
								// validation error is ignored.
								app.profileManager.validateCurrentUserCredentials(new ProfileManager.LoginCallback() {

									@Override
									public void loginSuccess(UserAccountContent.UserAccount userAccount) {
										updateValues();
									}

									@Override
									public void loginError(WebserviceCallError error) {
									}
								});								
							}
							
							@Override
							public void profilePictureDeleteError() {
								Toast.makeText(getActivity(), R.string.settings_profile_picture_delete_error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}
	}

	private void updateValues() {
		// The picture stays hidden and the progress bar shown until the image loader reports a
		// result; on failure or cancel both stay hidden.
		this.imgProfilePicture.setVisibility(View.INVISIBLE);
		this.progressProfilePicture.setVisibility(View.VISIBLE);
		LoginProfile profile = this.app.profileManager.getCurrentLoginProfile();

		if (allowChangeUsername()) {
			this.edtUsername.setText(profile.username);
		} else {
			this.lblUsername.setText(profile.username);
		}
		ImageLoader.getInstance().displayImage(profile.profilePictureUrl, this.imgProfilePicture, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressProfilePicture.setVisibility(View.VISIBLE);
				imgProfilePicture.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason arg0) {
				progressProfilePicture.setVisibility(View.INVISIBLE);
				imgProfilePicture.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap arg0) {
				progressProfilePicture.setVisibility(View.INVISIBLE);
				imgProfilePicture.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressProfilePicture.setVisibility(View.INVISIBLE);
				imgProfilePicture.setVisibility(View.INVISIBLE);
			}
		});

		this.editFirstname.setText(profile.firstname);
		this.editLastname.setText(profile.lastname);
		this.editCellphone.setText(profile.mobile);
		this.editEmail.setText(profile.email);
		// Both e-mail fields get the stored address so the mismatch check passes unless the user
		// edits one.
		this.editEmail2.setText(profile.email);
		// A null smoker value leaves both radio buttons unchecked.
		this.radioButtonRygerJa.setChecked(profile.smoker != null && profile.smoker.booleanValue());
		this.radioButtonRygerNej.setChecked(profile.smoker != null && !profile.smoker.booleanValue());

		// Replaces any date picked but not saved with the profile's birthday.
		this.birthday = profile.getBirthday();
		this.updateBirthday();
	}

	private void updateBirthday() {
		// A null birthday shows an empty field; otherwise the date is formatted as day-month-year,
		// for example 05-03-1990.
		this.editBirthday.setText(this.birthday != null ? this.birthday.toString("dd-MM-yyyy") : ""); 
	}
	
	private static final int REQUEST_CHOOSE_FROM_GALLERY = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHOOSE_FROM_GALLERY:
			// If the result is not OK or has no data, the code skips the break and falls into the
			// default branch; a result that gives no cursor or no first row ends without a
			// message.
			if (resultCode == Activity.RESULT_OK && data != null) {

				Uri imageUri = data.getData();
				if (imageUri != null) {
					Cursor cursor = getActivity().getContentResolver().query(imageUri,
							new String[]{MediaStore.Images.Media.DATA},
							null, null, null);
					if (cursor != null) {
						if (!cursor.moveToFirst()) {
							cursor.close();
							return;
						}
						// getColumnIndexOrThrow throws if the provider's cursor has no DATA
						// column; a null path means the picking app gave no file path, and the
						// user is told.
						String imageFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

						cursor.close();
						if (imageFilePath == null) {
							Toast.makeText(getActivity(), R.string.den_valgte_galleri_app_er_ikke_underst_ttet, Toast.LENGTH_SHORT).show();
							return;
						}

						BitmapFactory.Options opts = new BitmapFactory.Options();
						// The first decode only fills opts with the image's width and height,
						// without pixel data, so calculateInSampleSize can read them.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imageFilePath, opts);

						opts.inJustDecodeBounds = false;
						Point displaySize = new Point();
						getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
						// The shortest display side is used as both target dimensions; for a 1080
						// by 1920 screen both targets are 1080.
						int shortestSide = Math.min(displaySize.x, displaySize.y);
						opts.inSampleSize = PictureTaker.calculateInSampleSize(opts, shortestSide, shortestSide);

						// The second decode yields the actual bitmap at the chosen sample size,
						// which then goes to the cropper.
						Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFilePath, opts);
						newPictureObtainedForCropping(scaledBitmap);
					}
				}
				break;
			}
			// Falls through when no usable result was returned
		default:
			Toast.makeText(getActivity(), R.string.den_valgte_galleri_app_er_ikke_underst_ttet, Toast.LENGTH_SHORT).show();
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void newPictureObtainedForCropping(Bitmap bitmap) {
		ImageCropper.CropOptions options = new ImageCropper.CropOptions();
		options.aspectX = 16;
		options.aspectY = 19;

		this.app.logDebug("picture obtained: %s", bitmap);
		// Both picture sources end here; cancelling the crop does nothing, and the current picture
		// stays.
		ImageCropper.cropImage(this.getActivity(), bitmap, R.layout.activity_picture_cropper, options, new ImageCropper.CropImageCallback() {

			@Override
			public void imageCropped(Bitmap bitmap) {
				// Upload the cropped bitmap as new profile picture.
				app.content.profile.uploadProfilePicture(getActivity(), bitmap, new ProfileContent.UploadProfilePictureCallback() {
					@Override
					public void profilePictureUploaded() {
						Toast.makeText(getActivity(), R.string.settings_profile_picture_uploaded, Toast.LENGTH_SHORT).show();
						// After a successful upload, the credentials are validated again so
						// updateValues reads the profile with the new picture URL.
						app.profileManager.validateCurrentUserCredentials(new ProfileManager.LoginCallback() {

							@Override
							public void loginSuccess(UserAccountContent.UserAccount userAccount) {
								updateValues();
							}

							@Override
							public void loginError(WebserviceCallError error) {
							}
						});
					}

					@Override
					public void profilePictureUploadError() {
						// On upload failure the form reloads from the stored profile, replacing
						// the cropped preview with the picture the profile still holds.
						updateValues();
					}
				});
				// The cropped bitmap is shown at once, while the upload is still running.
				imgProfilePicture.setImageBitmap(bitmap);
			}

			@Override
			public void userCancelled() {
			}

		});
	}
}
