/*
 * Keeps one shared instance that reads and writes the logged-in user id in a private preferences
 * file named "user". The first getInstance call creates it, and that call's context supplies the
 * preferences; contexts passed later are ignored.
 */
package com.dortalor.android.smoke.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ModelUser {

	private static final String KEY_USER_ID = "userId";
	public static final String USER_SP_NAME = "user";
	
	private static SharedPreferences mSharedPref;
	private static ModelUser mModelUser = null;

	public static ModelUser getInstance(Context context) {
		if (mModelUser == null) {
			mModelUser = new ModelUser();
			mSharedPref = context.getSharedPreferences(USER_SP_NAME,
					Context.MODE_PRIVATE);

			// initialize user profile
			mModelUser.initUserProfile();
		}

		return mModelUser;
	}
	
	private void initUserProfile() {
		String userId = mSharedPref.getString(KEY_USER_ID, null);
		// An empty or missing id is read but leads to no action.
		if (TextUtils.isEmpty(userId)) {
		}
	}

	public String getUserId() {
		return mSharedPref.getString(KEY_USER_ID, null);
	}

	public void setUserId(String userId) {
		// commit blocks until the write finishes, so the id is saved before the caller continues.
		mSharedPref.edit().putString(KEY_USER_ID, userId).commit();
	}
	
	public void clearProfile() {
		// Removes every key in the "user" file, not only the user id.
		mSharedPref.edit().clear().commit();
	}

}
