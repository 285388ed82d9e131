/*
 * Holds the signed-in user's profile as parsed from a JSON object, together with the hashed
 * password passed in beside it. The constructor copies most values into final fields once and
 * keeps the JSON as raw. The wellbeing and my-day detail arrays are parsed from raw on first
 * request and cached. After construction, initialize must be called with the application before
 * friends can be loaded: it fills friends from the users content and registers a receiver that
 * reloads them whenever a users sync finishes, and destroy unregisters that receiver. Only the
 * energy unit, the friends list and the forum filter names stay mutable, and setEnergyUnit also
 * pushes the unit to the web service.
 */
package com.weltenex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.weltenex.content.UsersContent;
import com.weltenex.content.sync.SyncAdapter;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import java.util.Arrays;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginProfile
{
    /**
     * Null until initialize runs; refreshFriends and destroy depend on it.
     */
    private WelteNexApplication app;

    public final JSONObject raw;
    public final long id;
    public final String firstname;
    public final String lastname;
    public final String mobile;
    public final String email;
    public final double weight;
    /**
     * These boxed fields are null when their key is missing from the JSON, which isMissingDetails
     * relies on.
     */
    public final Integer motivationId;
    public final Integer goalId;
    public final Double desiredWeight;
    public final Integer weightlossTimeframe;
    public final Boolean smoker;
    public final boolean genderMale;
    /**
     * Numeric copy of genderMale: 1 for male, 0 otherwise.
     */
    public final int genderInt;
    public final double height;
    public final long birthday_timestamp;
    public final String profilePictureUrl;
    public final String username;
    public final String hashedPassword;
    public final long teamId;
    public final long teamGroupId;
    public final String resourcesBaseUrl;
    public final long timestamp_modified_weight_lost;
    public final long weight_loss_start_weight;

    public final Partner partner;

    /**
     * Ids from the JSON friends array, fixed at construction; friends holds the resolved user
     * infos and is rebuilt from these ids.
     */
    public final long[] friendIds;
    public UsersContent.UserInfo[] friends = null;           // not final - editable
    /**
     * The true default is always overwritten in the constructor, which sets it only when food_unit
     * is exactly "kj".
     */
    public boolean energyUnitUseKJ = true;                  // not final - editable

    /**
     * Filled from birthday_timestamp on the first getBirthday call.
     */
    private DateTime birthday = null;

    /**
     * Registered in initialize; it reloads friends only for sync broadcasts whose state extra is 3
     * and whose synced content type names the Users synchronizer.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            boolean finished = false;
            if(i.getAction().equals(SyncAdapter.SyncBroadcast.ACTION)){
                // A missing state extra reads as 0, which never counts as finished.
                int state = i.getIntExtra("state", 0);
                // state 3: sync finished
                if(state == 3) finished = true;
            }
            if(finished){
                String synced_type = i.getStringExtra("content_type_synced");

                if(SynchronizerType.Users.toString().equals(synced_type)){
                    refreshFriends();
                }
            }
        }
    };

    public static final String JSON_PARAM_WELLBEING_DETAILS = "wellbeing_details";
    public static final String JSON_PARAM_MYDAY_DETAILS = "myday_details";

    /**
     * Both caches stay null until their getter first runs and are never null afterwards.
     */
    private WellbeingDetails[] wellbeingDetails = null;
    private MyDayDetails[] myDayDetails = null;

    /**
     * Team id mapped to title; a repeated id keeps the last title.
     */
    public final HashMap<Integer, String> teams;

    /**
     * Set from forum_filter entries according to their private flag; each stays null when no
     * matching entry exists.
     */
    public String forumFilterPrivateName;
    public String forumFilterPublicName;

    /**
     * @see #getWellbeingDetails()
     * @see #hasWellbeingDetails()
     */
    public class WellbeingDetails
    {
        private static final String JSON_PARAM_VALUE_ID="value_id";
        private static final String JSON_PARAM_LABEL="label";
        private static final String JSON_PARAM_QUESTION="question";

        public int valueId;
        public String label;
        public String question;

        /**
         * Uses the throwing getters, so a missing or mistyped key is logged and the fields from
         * that key onward keep their defaults of 0 or null.
         */
        private WellbeingDetails(JSONObject wellbeingObject){
            try {
                valueId = wellbeingObject.getInt(JSON_PARAM_VALUE_ID);
                label = wellbeingObject.getString(JSON_PARAM_LABEL);
                question = wellbeingObject.getString(JSON_PARAM_QUESTION);
            } catch (JSONException e) {
                WelteNexApplication.LogError(e);
            }
        }
    }

    /**
     * @see #getMyDayDetails()
     * @see #hasMyDayDetails()
     */
    public class MyDayDetails
    {
        private static final String JSON_PARAM_IMAGE="image";
        private static final String JSON_PARAM_IMAGE_URL="image_url";
        private static final String JSON_PARAM_LABEL="label";
        private static final String JSON_PARAM_INFO_TEXT="info_text";
        private static final String JSON_PARAM_VALUE_FACTOR="value_factor";
        private static final String JSON_PARAM_VALUE_ID="value_id";
        private static final String JSON_PARAM_VALUE_LABEL="value_label";
        private static final String JSON_PARAM_VALUE_MAX="value_max";
        private static final String JSON_PARAM_VALUE_MIN="value_min";
        private static final String JSON_PARAM_VALUE_RECOMMENDED ="value_recommended";
        private static final String JSON_PARAM_VALUE_STEP="value_step";

        public final int imageRes;
        public final String imageUrl;
        public final String label;
        public final String infoText;
        public final int valueFactor;
        public final int valueId;
        public final String valueLabel;
        public final int valueMax;
        public final int valueMin;
        public final int valueRecommended;
        public final int valueStep;

        /**
         * Every value uses an opt getter, so absent keys give defaults instead of failing: 0 for
         * the ints except valueStep, which defaults to 1, and an empty string for the texts.
         */
        private MyDayDetails(JSONObject detailObject) {
            String image = detailObject.optString(JSON_PARAM_IMAGE, "");
            imageRes = imageResFromName(image);
            imageUrl = detailObject.optString(JSON_PARAM_IMAGE_URL, "");
            label = detailObject.optString(JSON_PARAM_LABEL);
            infoText = detailObject.optString(JSON_PARAM_INFO_TEXT, "");
            valueFactor = detailObject.optInt(JSON_PARAM_VALUE_FACTOR);
            valueId = detailObject.optInt(JSON_PARAM_VALUE_ID);
            valueLabel = detailObject.optString(JSON_PARAM_VALUE_LABEL);
            valueMax = detailObject.optInt(JSON_PARAM_VALUE_MAX);
            valueMin = detailObject.optInt(JSON_PARAM_VALUE_MIN);
            valueRecommended = detailObject.optInt(JSON_PARAM_VALUE_RECOMMENDED);
            valueStep = detailObject.optInt(JSON_PARAM_VALUE_STEP, 1);
        }

        /**
         * Maps the four known icon names to bundled drawables; any other name, including the empty
         * default, gives -1, which marks that no local image applies.
         */
        private int imageResFromName(String image) {
            if (image.equals("icon_dag_fuldkorn")){
                return R.drawable.icon_dag_fuldkorn;
            }
            else if (image.equals("icon_dag_apple")){
                return R.drawable.icon_dag_apple;
            }
            else if (image.equals("icon_dag_shoe")){
                return R.drawable.icon_dag_shoe;
            }
            else if (image.equals("icon_dag_water")){
                return R.drawable.icon_dag_water;
            }

            return -1;
        }

    }

    /**
     * Static, unlike the detail classes, so it can be built without a LoginProfile instance.
     */
    public static class Partner
    {
        public final int id;
        public final String name;
        public final boolean isPrivate;
        public final boolean hasColleagues;
        public final boolean isLeader;

        public Partner(int id, String name, boolean isPrivate, boolean hasColleagues, boolean isLeader)
        {
            this.id = id;
            this.name = name;
            this.isPrivate = isPrivate;
            this.hasColleagues = hasColleagues;
            this.isLeader = isLeader;
        }
    }

    /**
     * This and the next two getters read partner, which the constructor sets whenever it
     * completes.
     */
    public boolean isPrivatePartner()
    {
        return partner.isPrivate;
    }

    public boolean isLeader
        ()
    {
        return partner.isLeader;
    }

    public boolean hasColleagues()
    {
        return partner.hasColleagues;
    }

    /**
     * Reads each field with the opt getters, so absent keys give defaults (0, NaN for doubles,
     * empty strings, false) rather than exceptions; only the boxed fields mark absence, via has.
     * The annotation silences the lint hint to use a SparseArray for the Integer-keyed teams map.
     */
    @SuppressLint("UseSparseArrays")
	public LoginProfile(JSONObject json, String hashedPassword)
    {
        this.raw = json;
        this.id = json.optLong("id");
        this.firstname = json.optString("firstname");
        this.lastname = json.optString("lastname");
        this.mobile = json.optString("mobile");
        this.email = json.optString("email");
        this.weight = json.optDouble("weight");
        // A present key with a non-numeric value still gives 0, since has only checks presence and
        // optInt falls back to 0.
        this.motivationId = json.has("motivation") ? json.optInt("motivation") : null;
        this.goalId = json.has("goal") ? json.optInt("goal") : null;
        this.desiredWeight = json.has("desired_weight") ? json.optDouble("desired_weight") : null;
        this.weightlossTimeframe = json.has("timeframe") ? json.optInt("timeframe") : null;
        this.smoker = json.has("smoking") ? json.optBoolean("smoking") : null;
        // Any value other than "male" in any letter case, including a missing gender, counts as
        // not male.
        this.genderMale = json.optString("gender").equalsIgnoreCase("male");
        this.genderInt = genderMale ? 1 : 0 ;
        this.height = json.optDouble("height");
        this.birthday_timestamp = json.optLong("birthday");
        this.profilePictureUrl = json.optString("image_url");
        this.username = json.optString("name");
        this.hashedPassword = hashedPassword;
        this.energyUnitUseKJ = json.optString("food_unit").equals("kj");
        this.teamId = json.optLong("teamid");
        this.teamGroupId = json.optLong("teamgroupid");
        // The explicit null fallback leaves the field null rather than empty when base_url is
        // absent.
        this.resourcesBaseUrl = json.optString("base_url", null);

        this.timestamp_modified_weight_lost = json.optLong("timestamp_modified_weight_lost");
        this.weight_loss_start_weight = json.optLong("weight_loss_start_weight");

        JSONObject partnerObj = json.optJSONObject("partner");
        // The colleagues and leader flags default to false when absent.
        this.partner = new Partner(partnerObj.optInt("id"), partnerObj.optString("name"), partnerObj.optBoolean("private"),
                partnerObj.optBoolean("colleagues",false), partnerObj.optBoolean("ledarskab_visible", false));

		JSONArray teams = json.optJSONArray("teams");
		this.teams = new HashMap<>();
		if(teams!=null)
		{
			for(int i=0; i < teams.length(); i++){
				JSONObject team = teams.optJSONObject(i);
				this.teams.put(team.optInt("id"), team.optString("title"));
			}
		}

		JSONArray friends = json.optJSONArray("friends");
        if(friends == null) {
            // An absent array yields an empty id array, so refreshFriends always has an array to
            // pass.
            friendIds = new long[0];
        } else {
            friendIds = new long[friends.length()];
            for(int i = 0; i < friends.length(); i++) {
                friendIds[i] = friends.optLong(i);
            }
        }

        JSONArray forumFilter = json.optJSONArray("forum_filter");
        if (forumFilter != null) {
            for (int i = 0; i < forumFilter.length(); i++) {
                JSONObject filter = forumFilter.optJSONObject(i);
                String name = filter.optString("text");
                // When several entries share the same flag, the last one wins.
                boolean forThisPartner = filter.optBoolean("private");
                if(forThisPartner)
                    this.forumFilterPrivateName = name;
                else
                    this.forumFilterPublicName = name;
            }
        }
   }

    /**
     * Must run before anything touches friends: it sets app, which refreshFriends dereferences,
     * then loads friends before listening for sync updates.
     */
    public void initialize(WelteNexApplication app){
        this.app = app;

        refreshFriends();

        app.registerReceiver(syncBroadcastReceiver, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));
    }

    /**
     * Does nothing if initialize never ran. Unregistering a receiver that is not registered, as on
     * a second call, throws IllegalArgumentException, which is logged here instead of propagating.
     */
    public void destroy(){
        if (app != null) {
            try {
                app.unregisterReceiver(syncBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                app.logError(e);
            }
        }
    }

    private void refreshFriends(){
        // Looks up the users for friendIds under the partner id and sorts them; Arrays.sort
        // requires the UserInfo elements to be mutually Comparable.
        this.friends = app.content.users.getUsersInfoFromId(friendIds,partner.id);
        Arrays.sort(this.friends);
    }

    /** Use this instead of the raw millis.
     * This will return the birthday as a DateTime. */
    public DateTime getBirthday()
    {
        // Computed once; birthday_timestamp is final, so the cached value never goes stale.
        if (birthday == null) {
            birthday = DateTools.millisCopenhagen(birthday_timestamp);
        }
        return birthday;
    }

    /**
     * Checks the raw JSON, so it also covers keys that no field was copied from.
     */
    public boolean has(String jsonObjectName) {
        return raw.has(jsonObjectName);
    }

    public boolean hasWellbeingDetails(){
        return has(JSON_PARAM_WELLBEING_DETAILS);
    }

    public boolean hasMyDayDetails(){
        return has(JSON_PARAM_MYDAY_DETAILS);
    }

    /**
     * Counts whole years only: one day before the thirtieth birthday gives 29.
     */
    public int getAge() { return Years.yearsBetween(getBirthday(), DateTools.nowCopenhagen()).getYears(); }

    /**
     * The local flag changes at once, even with a null application. The request's callbacks ignore
     * both the result and errors, so a failed update leaves the local value changed.
     */
    public void setEnergyUnit(WelteNexApplication application, Context context, final boolean kj)
    {
        energyUnitUseKJ = kj;

        if (application != null) {
            application.webservice.call(context, new WebserviceCallback() {
                @Override
                public JSONObject getRequestObject(int action, Object state) {
                    return JSONTask.StandardRequest("updateUser", "food_unit", kj ? "kj" : "kcal");
                }

                @Override
                public Object parseResultOnBackgroundThread(JSONObject jsonObject, int requestAction, Object state) {
                    return null;
                }

                @Override
                public void parseResult(JSONObject jsonObject, Object backgroundParseResult, int requestAction, Object state) {
                }

                @Override
                public void onError(WebserviceCallError errorCode, int requestAction, Object state) {
                }
            });
        }
    }

    public WellbeingDetails[] getWellbeingDetails(){
        // The empty array is stored first, so a profile without the key returns an empty array and
        // later calls skip the parse.
        if(wellbeingDetails == null) {
            wellbeingDetails = new WellbeingDetails[0];
            try {
                if (hasWellbeingDetails()) {
                    JSONArray wellbeingArray = raw.getJSONArray(JSON_PARAM_WELLBEING_DETAILS);
                    wellbeingDetails = new WellbeingDetails[wellbeingArray.length()];
                    for (int i = 0; i < wellbeingArray.length(); i++) {
                        JSONObject wellbeingObject = wellbeingArray.getJSONObject(i);
                        wellbeingDetails[i] = new WellbeingDetails(wellbeingObject);
                    }
                }
            } catch (JSONException e) {
                WelteNexApplication.LogError(e);
            }
        }
        return wellbeingDetails;
    }

    public MyDayDetails[] getMyDayDetails(){
        // Same caching as getWellbeingDetails; each element is an inner instance bound to this
        // profile.
        if(myDayDetails == null) {
            myDayDetails = new MyDayDetails[0];
            try {
                if (hasMyDayDetails()) {
                    JSONArray mydayDetailsArray = raw.getJSONArray(JSON_PARAM_MYDAY_DETAILS);
                    myDayDetails = new MyDayDetails[mydayDetailsArray.length()];
                    for (int i = 0; i < mydayDetailsArray.length(); i++) {
                        JSONObject mydayDetailObject = mydayDetailsArray.getJSONObject(i);
                        myDayDetails[i] = new MyDayDetails(mydayDetailObject);
                    }
                }
            } catch (JSONException e) {
                WelteNexApplication.LogError(e);
            }
        }

        return myDayDetails;
    }

    @Override
    public String toString()
    {
        // Formats weight to two decimals, so 72.456 prints as 72.46.
        return String.format("LoginProfile{id=%d,username=%s,firstname=%s,lastname=%s,email=%s,weight=%.2f}", id, username, firstname, lastname, email, weight);
    }

    /**
     * True when goal, motivation or smoking was absent from the JSON, or either name is null or
     * empty; desired weight and timeframe are not checked.
     */
    public boolean isMissingDetails()
    {
        return goalId == null || motivationId == null || TextUtils.isEmpty(firstname) || TextUtils.isEmpty(lastname)
                || smoker == null;
    }
}
