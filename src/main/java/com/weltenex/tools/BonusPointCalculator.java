/*
 * Estimates exercise bonus points from an adjusted body weight (weightJ) and an intensity level.
 * The constructor seeds weightJ from the current login profile's weight and age. setDate can then
 * replace it using the weight measured on or before a given day, falling back to the earliest
 * weight, with the age at that day. getBonusPoints and translateFieldsToEnergyburn read the
 * resulting state.
 */
package com.weltenex.tools;

import android.database.Cursor;
import android.util.Log;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableMeasurements;

import org.joda.time.DateTime;
import org.joda.time.Years;

public class BonusPointCalculator {
	double weightJ = 1;
	boolean energyUnitUseKJ = true;
	boolean isMale = false;
	DateTime birthDay;
	long userId;

	WelteNexApplication mApp;

	public BonusPointCalculator(WelteNexApplication app) {
		mApp = app;
		LoginProfile user = mApp.profileManager.getCurrentLoginProfile();
		birthDay = user.getBirthday();
		isMale = user.genderMale;
		userId = user.id;

		// Adults over 18 get a sex-specific linear adjustment. For example, a male weighing 80 at
		// age 30 gives 79.776 - 0.1728 + 0.8911 = 80.4943. Anyone 18 or younger keeps the raw
		// weight.
		if (user.genderMale && user.getAge() > 18) {
			weightJ = 0.9972 * user.weight - 0.00576 * user.getAge() + 0.8911;

		} else {
			if (user.getAge() > 18) {
				weightJ = 0.9598 * user.weight + 0.0242 * user.getAge() + 4.1592;
			} else {
				weightJ = user.weight;
			}
		}

		this.energyUnitUseKJ = user.energyUnitUseKJ;
	}

	public void setDate(DateTime ts) {
		// get a weight recorded on or before this day (measurement type 3 is weight)
		Cursor c = mApp.getContentResolver().query(
				TableMeasurements._CONTENT_URI,
				new String[] { "timestamp_day",
						"measurement_type",
						"value",
						"user_id" },

				"user_id = " + userId
						+ " AND measurement_type = 3 AND timestamp_day <= "
						+ ts.getMillis(), null, "timestamp_day DESC __sql_query_limit__ 1");

		// The descending order with a limit of 1 selects the latest weight on or before the day.
		double newWeight = 0;
		if (!c.moveToFirst()) {
			c.close();
			// get first chronological weight
			Log.e("", "No weight for that day");
			Cursor cBackup = mApp.getContentResolver().query(TableMeasurements._CONTENT_URI,
							new String[] {
									"timestamp_day",
									"measurement_type",
									"value",
									"user_id" },

							"user_id = " + userId
									+ " AND measurement_type = 3",

									null,
									"timestamp_day ASC __sql_query_limit__ 1");
			if (cBackup.moveToFirst()) {
				newWeight = cBackup.getDouble(2);
				cBackup.close();
			} else {
				cBackup.close();
				Log.e("", "No weight at ALL?");
				// With no weight measurement at all, weightJ keeps its value from the constructor
				// or an earlier call.
				return;
			}
		} else { // if weight found
			newWeight = c.getDouble(2);
			c.close();
		}

		// Counts only full years between the birthday and the requested day, so the age matches
		// that date rather than today.
		Years years = Years.yearsBetween(birthDay, ts);
		int age = years.getYears();
		if (isMale && age > 18) {
			weightJ = 0.9972 * newWeight - 0.00576 * age + 0.8911;
		} else {
			if (age > 18) {
				weightJ = 0.9598 * newWeight + 0.0242 * age + 4.1592;
			} else {
				weightJ = newWeight;
			}
		}
	}

	public String translateFieldsToEnergyburn(double field) {
		// The field is scaled by 250 and printed as is when kJ is chosen. Otherwise it is divided
		// by 4.184; for example, a field of 2 gives "500.0 kJ" or "119.5 kcal".
		double kCal = field * 250;
		if (this.energyUnitUseKJ) {
			return String.format("%.1f kJ", kCal);
		} else {
			return String.format("%.1f kcal", kCal / 4.184f);
		}
	}

	public double getBonusPoints(double durationMinutes, int intensity) {
		float k = 189;

		// Any intensity other than 0, 1 or 2 keeps the default factor 189.
		switch (intensity) {
		case 0:
			k = 189;
			break;
		case 1:
			k = 290;
			break;
		case 2:
			k = 400;
			break;
		}
		// For example, a weightJ of 80 at intensity 1 for 30 minutes gives 80 * 8700 / 187500 =
		// 3.712 points.
		double boniPt = weightJ * (k * durationMinutes) / 187500.0;

		return boniPt;
	}
}
