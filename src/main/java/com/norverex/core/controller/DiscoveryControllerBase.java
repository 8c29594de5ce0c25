/*
 * Searches a remote provisioning service for groups and user profiles, keeps short-lived in-memory
 * caches of paged results, and turns the returned JSON into GroupData, ContactData and GroupStats
 * objects. Each public search builds a query string whose terms are separated by line breaks. It
 * then either answers from a static cache on the caller's thread, or starts a worker thread that
 * calls searchForGroups or searchForUsers. Those send the query through the JSwitchConnection and
 * read the rows back from a GroupsResponseListener. The caches, their keys, ages and match totals
 * are static, so every instance shares them. setJswitch has to be called before any search that
 * reaches the server.
 */
package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.debug.Debug;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.location.GeoLocation;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is only the connection and the two optional query builders; everything cached,
 * plus the language and directory settings, lives in static fields shared by all instances.
 */
public class DiscoveryControllerBase {
    // Sizes for the initial start size for the caches
    private static final int GROUP_CACHE_START_SIZE = 50;

    // How much time passes before we update the cache.
    private static final int GROUP_AGE_EXPIRY = 2* 60 * 1000;
    /**
     * Both expiries are 120000 ms (2 × 60 × 1000). An age field holding -1 always counts as stale,
     * because the current time minus -1 is far larger than this.
     */
    private static final int USER_AGE_EXPIRY = 2* 60 * 1000;

    // Database search permissions
    private static boolean mIncludeExDirectory = false;

    /**
     * Used as the log tag for every message in this class, including those from the inner response
     * listener.
     */
    private static final String TAG = "DiscoveryController";

    // Group searches cache
    // Popular
    private static Vector mGroupPopularSearchCache = new Vector(GROUP_CACHE_START_SIZE);
    // Name
    private static Vector mGroupNameSearchCache = new Vector(GROUP_CACHE_START_SIZE);
    // Category
    private static Vector mGroupCategorySearchCache = new Vector(GROUP_CACHE_START_SIZE);

    // These should match up. To find the total number from above vectors
    private static int mGroupPopularCacheTotalMatches = -1;
    /**
     * Each total is the server's match count from the last fill of the matching cache, or -1
     * before any fill and after clearSearchCache. Cache checks compare it to the cache size to
     * tell whether every match is already held.
     */
    private static int mGroupNameCacheTotalMatches = -1;
    private static int mGroupCategoryCacheTotalMatches = -1;

    // When the caches were valid.
    private static long mGroupPopularCacheAge = -1;
    /**
     * Times in milliseconds of the last server fill. A value of -1 makes the age check fail, so
     * the next request goes to the server.
     */
    private static long mGroupNameCacheAge = -1;
    private static long mGroupCategoryCacheAge = -1;

    // Name cache stores
    private static String mGroupNameCache = null;
    // Safe search setting the name cache was filled with
    private static boolean mGroupNameCacheSafeSearch = false;

    // Safe search setting the popular cache was filled with
    private static boolean mGroupPopularCacheSafeSearch = false;

    // Category cache stores
    private static int mGroupCategoryCache = -1;
    // Safe search setting the category cache was filled with
    private static boolean mGroupCategoryCacheSafeSearch = false;

    /**
     * Holds rows for the multi-field user search; rows are valid only for the key in
     * mUserGeneralSearchKey.
     */
    private static Vector mUserGeneralSearchCache = new Vector();
    /**
     * A null key never equals a built UserCacheKey, because equals needs an instanceof match, so
     * the first general user search always goes to the server.
     */
    private static UserCacheKey mUserGeneralSearchKey = null;
    private static int mUserGeneralCacheTotalMatches = -1;
    private static long mUserGeneralCacheAge = -1;

    /**
     * Holds rows for the word-based user search; the word is compared case-sensitively with
     * equals.
     */
    private static Vector mUserNameSearchCache = new Vector();
    private static String mUserNameSearchWord = null;
    private static int mUserNameCacheTotalMatches = -1;
    private static long mUserNameCacheAge = -1;

    /**
     * A value of -1 disables the language filter; any value above -1 is added as an attr_5 term by
     * addLanguageFilter on the next query built.
     */
    private static int mLangId = -1;

    // Handle to the jSswitch layer
    private JSwitchConnection mJswitch;

    /**
     * Optional. When the user builder is null, the word-based searchUsers logs a warning and never
     * calls its listener. When the group builder is null, searchName falls back to a name prefix
     * query.
     */
    private ProvisioningQueryBuilder mUserSearchQueryBuilder = null;
    private ProvisioningQueryBuilder mGroupSearchQueryBuilder = null;

    /**
     * Used to return a list of data that was found from the search
     */
    public interface DiscoveryListener
    {
        /**
         * Called on the caller's thread for cache hits and on a worker thread for server fetches.
         * totalMatches is -1 when the server reply carried no match count.
         */
        public void onDiscoveryResults(Vector groups, int totalMatches);
    }

    public interface ProvisioningQueryBuilder
    {
        /**
         * Receives the search word with its line breaks already replaced by spaces and appends its
         * own terms. The caller may add more terms afterwards, each with a leading line break.
         */
        void buildQuery(StringBuffer query, String searchWord);

    }

    /**
     * Read by the worker thread when a word-based user query is built, so it takes effect for
     * searches started after it is set.
     */
    public void setUserSearchQueryBuilder(ProvisioningQueryBuilder queryBuilder){
        this.mUserSearchQueryBuilder = queryBuilder;
    }

    public void setGroupSearchQueryBuilder(ProvisioningQueryBuilder queryBuilder){
        this.mGroupSearchQueryBuilder = queryBuilder;
    }

    /**
     * Counts are kept as the server's strings, and stay null when a field is absent.
     * parseJsonStats fills only these counts and mNumLineTrend, so the Vector fields stay empty.
     */
    public class GroupStats
    {
        public String mNumUsers = null;
        public String mNumSpoke = null;
        public String mNumOfMessages = null;
        public String mNumOfWords = null;
        public String mNumOfText = null;
        public String mNumOfVoice = null;
        public String mNumOfImage = null;
        public String mNumOfEmote = null;
        public String mNumOfHappy = null;
        public String mNumOfSad = null;
        public String mNumOfSwear = null;
        public String mNumOfAction = null;
        public String mNumOfQuestion = null;
        public Vector mTop25 = new Vector();
        public Vector mTopNext30 = new Vector();
        public Vector mTopQuestion = new Vector();
        public Vector mTopWord = new Vector();
        public Vector mTopText = new Vector();
        public Vector mTopVoice = new Vector();
        public Vector mTopImage = new Vector();
        public Vector mTopEmoticon = new Vector();
        public Vector mTopHappy = new Vector();
        public Vector mTopSad = new Vector();
        public Vector mTopSwear = new Vector();
        public Vector mTopAction = new Vector();
        /**
         * Fourteen per-day line counts, in the order of the server's trend list starting at index
         * 0; days the list skips, null entries and non-day entries hold 0.
         */
        public int[] mNumLineTrend = new int[14];
    }

    /**
     * Adds two exclusion terms on attr_13 that drop results whose value is "1" or "3". newLine
     * must be true when the query already has a term; searchPopular passes false because its query
     * is still empty.
     */
    private void addSafeSearchFilter(StringBuffer query, boolean newLine)
    {
        if(newLine){
            query.append("\n");
        }

        //#Adds the filters to the search query.
        query.append("attr_");
        query.append(13);// Adult and mature filter tag.
        query.append(":NEQ(\"1\")");

        // The second term always needs a separator, because the first term was just written on the
        // line before.
        query.append("\n");
        query.append("attr_");
        query.append(13);// Adult and mature filter tag.
        query.append(":NEQ(\"3\")");
    }

    /**
     * Does nothing while mLangId is -1; otherwise it writes a leading line break and then an
     * attr_5 term holding the quoted language id.
     */
    private void addLanguageFilter(StringBuffer searchCriteria)
    {
        if (mLangId > -1)
        {
            searchCriteria.append("\n");
            searchCriteria.append("attr_");
            searchCriteria.append(5);
            searchCriteria.append(":\"");
            searchCriteria.append(mLangId);
            searchCriteria.append("\"");
        }
    }

    /**
     * Needs an "_id" field; without it, getLong throws and the method returns null. The remaining
     * fields are optional, and the location block is best effort, so a contact can come back
     * without a location.
     */
    private ContactData parseJsonContact(JSONObject contactJson)
    {
        try
        {
            ContactData contact = new ContactData(contactJson.getLong("_id"));
            

            if(contactJson.has("email")){
                String email= contactJson.getString("email");
                // The username is the part of the email before '@', so "ann@host" gives "ann".
                // With no '@', indexOf returns -1 and substring throws; the outer catch then makes
                // the whole contact null.
                int atIndex = email.indexOf('@');
                email = email.substring(0, atIndex);
                contact.setUsername(email);
            }
            
            if(contactJson.has("nickname")){
                contact.setNickName(contactJson.getString("nickname"));
            }
            
            if(contactJson.has("status")){
                contact.setStatusMessage(contactJson.getString("status"));
            }
            
            if(contactJson.has("icon")){
                // An icon string that is not numeric becomes icon id 0 through parseIntSheild.
                contact.setIconId(parseIntSheild(contactJson.getString("icon")));
            }

            //User data location stuff
            try
            {
                // The location needs user_data.loc.geo_location with lon and lat strings. A
                // missing level or an unparsable number is printed, and the contact is still
                // returned, only without a location.
                JSONObject userData = contactJson.getJSONObject("user_data");
                JSONObject loc = userData.getJSONObject("loc");
                JSONObject geoLocation = loc.getJSONObject("geo_location");

                String name = loc.optString("name");
                String area = loc.optString("area");
                // The opt getters give "" or 0 when a key is missing; accuracy is read as an int
                // and widened to double.
                double accuracy = loc.optInt("accuracy");
                String src = loc.optString("src");
                String localName = loc.optString("localname");
                String country = loc.optString("country");
                double lon = Double.parseDouble(geoLocation.getString("lon"));
                double lat = Double.parseDouble(geoLocation.getString("lat"));

                Location location = new Location(src, lon, lat, name, accuracy, localName, area, country, 0);

                contact.setLocation(location);

            } catch (JSONException e)
            {
                e.printStackTrace();
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            return contact;

        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    

    /**
     * Walks a list of entries, each with a "name" and a "value". An "error" entry, or total_spoken
     * equal to "0", makes the whole result null. Names it does not know are skipped. Any exception
     * leaves ret null, so callers see null for every failure.
     */
    private GroupStats parseJsonStats(JSONArray groupStatsJson)
    {
        GroupStats newStats = null;
        GroupStats ret = null;
        
        try
        {
            newStats = new GroupStats();
            for(int i = 0; i < groupStatsJson.length(); i ++){
                JSONObject nextObj = groupStatsJson.getJSONObject(i);
                
                if(nextObj != null){
                    // A missing "name" makes getString throw, and the outer catch then returns
                    // null for the whole stats list.
                    if (nextObj.getString("name").equalsIgnoreCase("error"))
                    {
                        String errCode = null;
                        String errMsg = null;

                        try
                        {
                            JSONObject errObj = nextObj.getJSONObject("value");
                            errCode = errObj.getString("code");
                            errMsg = errObj.getString("message");

                        } catch (Exception e)
                        {
                            // Used when the error entry's value is not an object holding code and
                            // message, so that something is still logged.
                            errCode = "JavaCore";
                            errMsg = e.getMessage();
                        }

                        Log.e(TAG, "Stats error (" + errCode + "): " + errMsg);

                        return null;
                    }else if(nextObj.getString("name").equalsIgnoreCase("details")){
                        JSONObject valueObj = nextObj.getJSONObject("value");

                        if(valueObj.has("total_spoken")){
                            newStats.mNumSpoke = valueObj.getString("total_spoken");
                            // A group in which nobody has spoken is treated as having no stats at
                            // all, even if the other totals were present.
                            if(newStats.mNumSpoke.equals("0")){
                                return null;
                            }
                        }

                        if(valueObj.has("total_users")){
                            newStats.mNumUsers = valueObj.getString("total_users");
                        }
                        
                        if(valueObj.has("total_line")){
                            newStats.mNumOfMessages = valueObj.getString("total_line");

                        }
                        
                        if(valueObj.has("total_word")){
                            newStats.mNumOfWords = valueObj.getString("total_word");
                        }
                        
                        if(valueObj.has("total_text")){
                            newStats.mNumOfText = valueObj.getString("total_text");
                        }
                        
                        if(valueObj.has("total_image")){
                            newStats.mNumOfImage = valueObj.getString("total_image");
                        }
                        
                        if(valueObj.has("total_voice")){
                            newStats.mNumOfVoice = valueObj.getString("total_voice");
                        }
                        
                        if(valueObj.has("total_question")){
                            newStats.mNumOfQuestion = valueObj.getString("total_question");
                        }
                        
                        if(valueObj.has("total_action")){
                            newStats.mNumOfAction = valueObj.getString("total_action");
                        }
                        
                        if(valueObj.has("total_emoticon")){
                            newStats.mNumOfEmote = valueObj.getString("total_emoticon");
                        }
                        
                        if(valueObj.has("total_happy")){
                            newStats.mNumOfHappy = valueObj.getString("total_happy");
                        }
                        
                        if(valueObj.has("total_sad")){
                            newStats.mNumOfSad = valueObj.getString("total_sad");
                        }
                        
                        if(valueObj.has("total_swear")){
                            newStats.mNumOfSwear = valueObj.getString("total_swear");
                        }
                        
                    }else if(nextObj.getString("name").equalsIgnoreCase("top_25")){
                        // top_25 data is not parsed.
                    }else if(nextObj.getString("name").equalsIgnoreCase("trends")){
                        int trendPos = 0;


                        JSONArray trendsObj = nextObj.getJSONArray("value");
                        long nextDate = -1;

                        // At most 14 entries are read. Both j and trendPos move forward each pass,
                        // and gap filling can push trendPos further ahead, so the trendPos bound
                        // is what protects the array.
                        for (int j = 0; j < 14 && j < trendsObj.length() && trendPos < 14; j++, trendPos++){

                            JSONObject day = trendsObj.getJSONObject(j);

                            if(day != null){

                                if(day.getString("name").equals("day")){
                                    JSONObject value = day.getJSONObject("value");
                                    String date = value.getString("date");
                                    String lines = value.getString("line_count");

                                    long dateValue = Long.parseLong(date);

                                    // Dates are treated as consecutive integers going downward.
                                    // Example: the first entry has date 100, which sets nextDate
                                    // to 100 and then 99, and its count goes to slot 0. If the
                                    // next entry has date 97, slots 1 and 2 get 0 while nextDate
                                    // drops to 97, and its count goes to slot 3.
                                    if(dateValue != nextDate && nextDate != -1){
                                        //Fill out the missing vaules
                                        for(; nextDate > dateValue; nextDate --){
                                            // Writes 0 for each day missing between the expected
                                            // date and the received one.
                                            newStats.mNumLineTrend[trendPos] = 0;

                                            trendPos ++;

                                            if(trendPos >= 14){
                                                break;
                                            }

                                        }
                                    }else{
                                        // Reached for the first entry, while nextDate is still -1,
                                        // and whenever the date is exactly the one expected.
                                        nextDate = dateValue;
                                    }

                                    // After either branch, nextDate becomes the date expected for
                                    // the next entry, one below the current one.
                                    nextDate--;

                                    // Gap filling can use up all 14 slots, so the count is dropped
                                    // rather than written past the array.
                                    if(trendPos >= 14){
                                        break;
                                    }

                                    newStats.mNumLineTrend[trendPos] = Integer.parseInt(lines);
                                }else{
                                    // The loop header still advances trendPos, so a non-day entry
                                    // uses up a slot that stays 0.
                                    Log.w(TAG, "Trends contains a non-day object.");
                                }


                            }else{
                                newStats.mNumLineTrend[trendPos] = 0;
                            }


                        }
                    }
                }

            }

            ret = newStats;            
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Needs "_id" and "name"; if either is missing, it returns null. Every other attribute is
     * optional and only set when present.
     */
    private GroupData parseJsonGroup(JSONObject groupJson)
    {
        try
        {
            GroupData groupData = new GroupData(groupJson.getLong("_id"), groupJson.getString("name"));

            // Update the data to contain any new values if they need
            // to be.
            if(groupJson.has("description")){
                groupData.setDescription(groupJson.getString("description"));
            }

            if(groupJson.has("num_subscribers")){
                groupData.setMemberCount(groupJson.getInt("num_subscribers"));
            }

            if(groupJson.has("owner")){
                groupData.setOwnerId(groupJson.getInt("owner"));
            }

            if(groupJson.has("attr_1")){
                groupData.setLongDescription(groupJson.getString("attr_1"));

            }

            if(groupJson.has("attr_5")){
                String langId = groupJson.getString("attr_5");
                // Numeric attributes go through parseIntSheild, so a value that is not numeric is
                // stored as 0 rather than failing the group.
                groupData.setLanguageId(parseIntSheild(langId));
            }

            if(groupJson.has("attr_8"))
            {
                String iconId = groupJson.getString("attr_8");
                groupData.setIconId(parseIntSheild(iconId));
            }

            if(groupJson.has("attr_11"))
            {
                String premiumString = groupJson.getString("attr_11");
                int premiumFlag = parseIntSheild(premiumString);
                // Only an exact 1 marks the group premium; any other value, including an
                // unparsable one read as 0, marks it not premium.
                if (premiumFlag == 1)
                {
                    groupData.setIsPremium(new Boolean(true));
                } else
                {
                    groupData.setIsPremium(new Boolean(false));
                }
            }

            if(groupJson.has("attr_13")){

                String adultString = groupJson.getString("attr_13");
                int adultFlag = parseIntSheild(adultString);

                // attr_13 is read as bit flags. "3" sets both adult and mature, "2" sets mature
                // only, and a non-numeric value becomes 0, which sets both to false.
                if ((adultFlag & 1) != 0) {
                    groupData.setIsAdult(new Boolean(true));
                } else {
                    groupData.setIsAdult(new Boolean(false));
                }

                if ((adultFlag & 2) != 0) {
                    groupData.setIsMature(new Boolean(true));
                } else {
                    groupData.setIsMature(new Boolean(false));
                }
            }

            if(groupJson.has("attr_15")){
                String tagString = groupJson.getString("attr_15");
                // Tag slots attr_15 to attr_19 map in order to tags 1 to 5, kept as raw strings.
                groupData.setTag1(tagString);
            }

            if(groupJson.has("attr_16")){
                String tagString = groupJson.getString("attr_16");
                groupData.setTag2(tagString);
            }

            if(groupJson.has("attr_17")){
                String tagString = groupJson.getString("attr_17");
                groupData.setTag3(tagString);
            }

            if(groupJson.has("attr_18")){
                String tagString = groupJson.getString("attr_18");
                groupData.setTag4(tagString);
            }

            if(groupJson.has("attr_19")){
                String tagString = groupJson.getString("attr_19");
                groupData.setTag5(tagString);
            }

            if(groupJson.has("attr_20"))
            {
                String categoryString = groupJson.getString("attr_20");
                int category = parseIntSheild(categoryString);
                // Category slots attr_20 to attr_24 map in order to categories 1 to 5;
                // searchCategory queries the same five attributes.
                groupData.setCategory1(new Integer(category));
            }

            if(groupJson.has("attr_21")){
                String categoryString = groupJson.getString("attr_21");
                int category = parseIntSheild(categoryString);
                groupData.setCategory2(new Integer(category));
            }

            if(groupJson.has("attr_22")){
                String categoryString = groupJson.getString("attr_22");
                int category = parseIntSheild(categoryString);
                groupData.setCategory3(new Integer(category));
            }

            if(groupJson.has("attr_23")){
                String categoryString = groupJson.getString("attr_23");
                int category = parseIntSheild(categoryString);
                groupData.setCategory4(new Integer(category));
            }

            if(groupJson.has("attr_24")){
                String categoryString = groupJson.getString("attr_24");
                int category = parseIntSheild(categoryString);
                groupData.setCategory5(new Integer(category));
            }            

            //Group location stuff
            try
            {
                // A missing geo_location only logs a warning and keeps the group without a
                // location. An unparsable lon or lat throws NumberFormatException, which this
                // inner catch does not handle, so the outer catch returns null for the whole
                // group.
                JSONObject geoLocation = groupJson.getJSONObject("geo_location");

                double lon = Double.parseDouble(geoLocation.getString("lon"));
                double lat = Double.parseDouble(geoLocation.getString("lat"));
                  Location loc = new Location(null, lon, lat, null, 0,
                          null, null, null, 0);

                groupData.setLocation(loc);

            } catch (JSONException e)
            {
                Log.w(TAG, e.getMessage());
            }

            return groupData;
        } catch (JSONException e)
        {
            Log.e(TAG, "Couldn't parse basic JSON group data.", e);
        } catch (Exception e)
        {
            Log.e(TAG, "Couldn't parse group data.", e);
        }

        return null;
    }

    /**
     * Will attempt to extract an int from string, but will never crash.
     *
     * If everything has gone wrong then 0 will be returns. Message is
     * logged if things don't go to plan.
     * @param number Numeric integer string.
     * @return Integer value matching string.
     */
    private int parseIntSheild(String number){
        // Example: "42" gives 42, while "4x" gives 0 and logs a warning quoting the value and its
        // length.
        int ret = 0;
        try{
           ret = Integer.parseInt(number);
        }catch(NumberFormatException e)
        {
            Log.w(TAG, "Server gave us invaild numeric value '" + number 
                                + "'. Length of " + number.length() + ".");
        }
        
        return ret;
    }

    /**
     * Query terms are separated by line breaks, so any line breaks inside a
     * search value are replaced by spaces to keep the value within its term.
     */
    private static String singleLine(String text)
    {
        // Example: "a\r\nb" becomes "a  b" with two spaces, because each break character is
        // replaced on its own.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            sb.append((c == '\n' || c == '\r') ? ' ' : c);
        }
        return sb.toString();
    }

    /**
     * Sorts by last_online descending, sends a PROFILE_SEARCH request with paging headers, and
     * appends each contact that parses to results. Contacts that fail to parse are dropped, so
     * results can be shorter than the count asked for. It returns the server's total, or -1.
     */
    private int searchForUsers(int start, int end, StringBuffer query, Vector results)
    {
        query.append("\n*last_online:desc");

        // Despite its name, end is the number of rows requested, and is sent as Number-Matches.
        // Each request gets a fresh lock object for its listener.
        GroupsResponseListener listener = new GroupsResponseListener(start, end, new Object());
            
        String[][] headers =  {{"First-Match",String.valueOf(start)},
                                {"Spell-Check","true"},
                                {"Number-Matches",String.valueOf(end)}};
        
         Log.v(TAG, "query:" + query.toString());

        byte[] queryBytes;
        try {
            // The query is sent as UTF-8, falling back to the platform's default charset only if
            // UTF-8 is reported unsupported.
            queryBytes = query.toString() .getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            queryBytes = query.toString().getBytes();
        }

        mJswitch.sendProvisioningInterfaceRequest("PROFILE_SEARCH", null, headers, queryBytes, listener);

        // Read after the send call returns. The results are null when no data arrived or the reply
        // was not a JSON object, and in that case nothing is added.
        Vector jsonResults = listener.getResults();
        int totalMatches = listener.getTotalMatches();

        if (jsonResults != null)
        {
            for (int iGroup = 0; iGroup < jsonResults.size(); iGroup++)
            {
                JSONObject contactJson = (JSONObject) jsonResults.elementAt(iGroup);

                ContactData contact = parseJsonContact(contactJson);

                if (contact != null)
                {

                    results.addElement(contact);
                }

            }
        }

        return totalMatches;
    }

    private int searchForGroups(int start, int end, StringBuffer query, Vector results)
    {
        return searchForGroups(start, end, query, results, false);
    }

    /**
     * Follows the same flow as searchForUsers, but with a GROUP_SEARCH request. Sorting is by
     * attr_14 descending, then by id ascending, so pages keep a stable order across repeated
     * requests.
     */
    private int searchForGroups(int start, int end, StringBuffer query, Vector results, boolean bypassExDir)
    {
        // Always sort by attr_14, descending.
        query.append("\n*attr_14:desc");
        
        // Adds an attr_3 equal to "1" term unless the static include flag is on or the caller
        // bypasses it; searchGroup is the only caller that bypasses it.
        if(!mIncludeExDirectory && !bypassExDir){
            query.append("\nattr_3:\"1\"");
        }

        // Always add ID sort
        query.append("\n*id_:asc");
        
        Log.v(TAG, "query:" + query.toString());
        
        GroupsResponseListener listener = new GroupsResponseListener(start, end, new Object());

        // Only paging headers are sent here; the Spell-Check header is only sent on user searches.
        String[][] headers =  new String[2][2];
        headers[0][0] = "First-Match";
        headers[0][1] = String.valueOf(start);
        headers[1][0] = "Number-Matches";
        headers[1][1] = String.valueOf(end);

        byte[] queryBytes;
        try {
            queryBytes = query.toString() .getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            queryBytes = query.toString().getBytes();
        }

        mJswitch.sendProvisioningInterfaceRequest("GROUP_SEARCH", null, headers, queryBytes, listener);
        Vector jsonResults = listener.getResults();
        int totalMatches = listener.getTotalMatches();

        if (jsonResults != null)
        {
            for (int iGroup = 0; iGroup < jsonResults.size(); iGroup++)
            {
                JSONObject groupJson = (JSONObject) jsonResults.elementAt(iGroup);

                GroupData group = parseJsonGroup(groupJson);

                if (group != null)
                {

                    results.addElement(group);
                }

            }
        }

        return totalMatches;

    }

    /**
     * Called in order to retrieve the stats for a group.
     * This is blocking action and is not to be used on the main UI thread.
     *
     * @param groupId Group to retreive stats for.
     * @return GroupStats
     */
    public GroupStats requestGroupStats(long groupId){
        // Blocks the calling thread for the whole HTTP proxy round trip. It returns null on any
        // exception, or when parseJsonStats rejects the reply.
        JSONArray json = null;
        GroupStats stats = null;

        try{
            String url = "http://www.chatservice.example/c/api.php?action=norverex.group.stat.loadactive&group_id=" + groupId;
            Object lock = new Object();

            CustomResponseListener listner = new CustomResponseListener(lock);

            //Body isn't required on this request.
            mJswitch.sendHttpProxyRequest(url, null, listner);

            //Extract the JSON object
            json = JSONUtil.JSONArrayFromBytes(listner.getData());

            stats = parseJsonStats(json);
            
        }catch(Exception e){
            Log.e(TAG, "Error on stats response.", e);
        }

        return stats;
    }

    /**
     * Return a list of the popular groups.
     */
    public void searchPopular(final int start, final int resultCount, final boolean safeSearch, final DiscoveryListener listener)
    {
        // Acts as the exclusive end index into the cache; for example, start 10 with count 10
        // needs 20 cached rows.
        final int totalResults = start + resultCount;

        // Check if the cache is still in date.
        if ((System.currentTimeMillis() - mGroupPopularCacheAge <= GROUP_AGE_EXPIRY)
                && (safeSearch == mGroupPopularCacheSafeSearch)
                && (mGroupPopularSearchCache.size() >= totalResults))
        {

            // Build the needed data
            Vector requestedResultsVector = new Vector(resultCount);

            // Copies rows start to totalResults minus 1. There is no clamp to the match total
            // here, so a hit needs the cache to hold the full page.
            for (int i = start; i < totalResults; i++)
            {
                requestedResultsVector.addElement(mGroupPopularSearchCache.elementAt(i));
            }
            // Return the data from the cache.
            listener.onDiscoveryResults(requestedResultsVector, mGroupPopularCacheTotalMatches);
        } else
        {

            // Do not have enough data in cache to return the data so we must
            // go at query the server.
            Thread thread = new Thread()
            {

                @Override
                public void run()
                {
                    // The query starts empty, so the safe search filter goes first without a
                    // leading break, and the language filter follows.
                    StringBuffer query = new StringBuffer();

                    if (safeSearch)
                    {
                        addSafeSearchFilter(query, false);
                    }

                    addLanguageFilter(query);

                    Vector search = new Vector();
                    // resultCount is passed in the end position, which searchForGroups sends as
                    // the number of rows.
                    int matches = searchForGroups(start, resultCount, query, search);

                    // search is always a fresh Vector here, so the cache update always runs, even
                    // when the fetch returned no rows.
                    if (search != null)
                    {

                        // Correct order has been kept so we cache
                        // this data.
                        if (start == 0 || safeSearch != mGroupPopularCacheSafeSearch)
                        {
                            // A first page or a changed safe search setting discards the cached
                            // rows, so the cache always starts from row 0 for one setting.
                            mGroupPopularCacheSafeSearch = safeSearch;
                            mGroupPopularSearchCache.removeAllElements();
                        }
                        // Rows are appended only when the page continues the cached prefix. With
                        // 20 cached rows, start 20 grows the cache to 40, but start 40 is not
                        // stored, although the total and age are still refreshed.
                        if (start == mGroupPopularSearchCache.size())
                        {
                            for (int i = 0; i < search.size(); i++)
                            {
                                mGroupPopularSearchCache.addElement(search.elementAt(i));
                            }
                        }
                        mGroupPopularCacheTotalMatches = matches;
                        mGroupPopularCacheAge = System.currentTimeMillis();

                    }
                    // The listener receives the freshly fetched page, not a slice of the cache.
                    listener.onDiscoveryResults(search, matches);

                }
            };
            thread.start();

        }

    }

    /**
     * Return the current cached array of groups that have come from a search.
     * 
     * This call is not thread safe and will return a direct reference to the
     * group list. It is recomened that is be read and not altered.
     * 
     * @return Vector of searched groups.
     */
    public Vector getCachedSearchGroups()
    {
        // Returns the live static vector that searchName keeps clearing and refilling from worker
        // threads.
        return mGroupNameSearchCache;
    }

    /**
     * Searches for a single group with exactly the given name, including
     * groups excluded from the directory.
     */
    public void searchGroup(final String groupName, final DiscoveryListener listener)

    {
        // Lower-cased before quoting. The search asks for one row, skips the directory filter
        // through the bypass flag and stores nothing in any cache.
        final String searchWord = groupName.toLowerCase();

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {

                StringBuffer query = new StringBuffer();

                query.append("name:\"");
                query.append(singleLine(searchWord));
                query.append("\"");

                Vector search = new Vector();
                int matches = searchForGroups(0, 1, query, search, true);

                listener.onDiscoveryResults(search, matches);
            }
        };

        thread.start();
    }

    public void searchName(final String groupName, final int start, final int resultCount, final boolean safeSearch, final DiscoveryListener listener)
    {
        // Lower-cased so that the cached word, stored in lower case, can be compared reliably.
        final String searchWord = groupName.toLowerCase();

        final int totalResults = start + resultCount;

        // A cache hit needs the same lower-cased word and safe search setting, an age of at most
        // two minutes, and either
        // enough cached rows for start+resultCount or every match cached. Example: 7 matches all
        // cached, start 5, count 5 is still a hit.
        synchronized (mGroupNameSearchCache)
        {
        if (searchWord.equalsIgnoreCase(mGroupNameCache)
            && safeSearch == mGroupNameCacheSafeSearch
            && (System.currentTimeMillis() - mGroupNameCacheAge <= GROUP_AGE_EXPIRY)
            && ((mGroupNameSearchCache.size() >= totalResults)
                || (mGroupNameCacheTotalMatches == mGroupNameSearchCache.size())))
        {

            // Example from the rule above: totalResults 10 exceeds the 7 matches, so resultsLen
            // becomes 7, and only rows 5 and 6 are returned. If start is at or past the total, the
            // loop adds nothing and an empty vector is returned.
            int resultsLen = totalResults;
            if (totalResults > mGroupNameCacheTotalMatches)
            {
                resultsLen = mGroupNameCacheTotalMatches;
            }

            // Build the needed data
            Vector requestedResultsVector = new Vector(resultCount);

            for (int i = start; i < resultsLen; i++)
            {
                requestedResultsVector.addElement(mGroupNameSearchCache.elementAt(i));
            }
            // Return the data from the cache.
            listener.onDiscoveryResults(requestedResultsVector, mGroupNameCacheTotalMatches);
        } else
        {

            // The thread is started while this method still holds the cache lock. The worker takes
            // the same lock only to update the cache, so its update waits until the caller leaves
            // the synchronized block.
            Thread thread = new Thread()
            {

                @Override
                public void run()
                {
                    StringBuffer query = new StringBuffer();

                    // A custom builder gets the cleaned word. Without one, the query is a
                    // "name:/^word/" prefix match.
                    if (mGroupSearchQueryBuilder != null){
                        mGroupSearchQueryBuilder.buildQuery(query, singleLine(searchWord));
                    }else{
                        query.append("name:/^");
                        query.append(singleLine(searchWord));
                        query.append("/");
                    }

                    if (safeSearch)
                    {
                        // newLine is true here because the name term is already in the query.
                        addSafeSearchFilter(query, true);
                    }

                    Vector search = new Vector();
                    int matches = searchForGroups(start, resultCount, query, search);

                    if (search != null)
                    {

                        // Correct order has been kept so we cache
                        // this data.
                        synchronized (mGroupNameSearchCache)
                        {
                        if (!searchWord.equalsIgnoreCase(mGroupNameCache)
                            || safeSearch != mGroupNameCacheSafeSearch || start == 0)
                        {
                            mGroupNameCache = searchWord;
                            mGroupNameCacheSafeSearch = safeSearch;
                            mGroupNameSearchCache.removeAllElements();
                        }

                        if (start == mGroupNameSearchCache.size())
                        {
                            for (int i = 0; i < search.size(); i++)
                            {
                                mGroupNameSearchCache.addElement(search.elementAt(i));
                            }
                        }
                        mGroupNameCacheTotalMatches = matches;
                        mGroupNameCacheAge = System.currentTimeMillis();
                        }

                    }
                    listener.onDiscoveryResults(search, matches);

                }
            };
            thread.start();

        }
        }

    }

    /**
     * Nothing here is cached. Without geographic coordinates it only logs an error and never calls
     * the listener. end is passed through as the row count.
     */
    public void searchLocal(final Location loc, final int start, final int end, final boolean safeSearch, final DiscoveryListener listener)
    {

        // Check that location has geographic coords.
        if (loc.hasGeographicCoordinates())
        {

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {

                    StringBuffer query = new StringBuffer();

                    // The query starts with a "#geo_location:lat,lon" term built from the
                    // location's coordinates; filters follow on new lines.
                    query.append("#geo_location:");
                    query.append(loc.getLat());
                    query.append(",");
                    query.append(loc.getLon());

                    if (safeSearch)
                    {
                        addSafeSearchFilter(query, true);
                    }

                    addLanguageFilter(query);

                    Vector search = new Vector();
                    int matches = searchForGroups(start, end, query, search);
                    listener.onDiscoveryResults(search, matches);

                }
            };

            thread.start();

        } else
        {
            Log.e(TAG, "Location given does not have latitude longditude values.");
        }

    }

    /**
     * Searches the popular, name and category caches in that order, stops at the first id match
     * and returns null if none matches. The caches are read without their lock.
     */
    public GroupData getCachedGroup(long id)
    {

        GroupData group = null;

        // Check if the group is in the popular cache
        for (int i = 0; i < mGroupPopularSearchCache.size(); i++)
        {
            GroupData data = (GroupData) mGroupPopularSearchCache.elementAt(i);
            if (id == data.getId())
            {
                group = data;
                break;
            }
        }

        if (group == null)
        {

            // Check the name cache.
            for (int i = 0; i < mGroupNameSearchCache.size(); i++)
            {
                GroupData data = (GroupData) mGroupNameSearchCache.elementAt(i);
                if (id == data.getId())
                {
                    group = data;
                    break;
                }
            }
        }
        if (group == null)
        {
            // Check the category cache

            for (int i = 0; i < mGroupCategorySearchCache.size(); i++)
            {
                GroupData data = (GroupData) mGroupCategorySearchCache.elementAt(i);
                if (id == data.getId())
                {
                    group = data;
                    break;
                }
            }
        }
        return group;
    }

    /**
     * Looks only in the word-based user cache; rows held by the general user search are not
     * searched.
     */
    public ContactData getCachedUser(long id)
    {

        ContactData contact = null;

            // Check the name cache.
            for (int i = 0; i < mUserNameSearchCache.size(); i++)
            {
                ContactData data = (ContactData) mUserNameSearchCache.elementAt(i);
                if (id == data.getId())
                {
                    contact = data;
                    break;
                }
            }

        return contact;
    }

    /**
     * Nothing is cached, and no safe search or language filter is added. A positive maxDistance
     * adds a third value to the geo term; zero or below leaves only latitude and longitude.
     */
    public void searchNearbyGroups(final GeoLocation geoPoint, final float maxDistance, final int start, final int resultCount, final DiscoveryListener listener)
    {
        Log.d(TAG, "searchNearbyGroups - " + geoPoint + ", start:" + start + ", resultCount:" + resultCount);
        Thread thread = new Thread()
        {

            @Override
            public void run()
            {

                StringBuffer sb = new StringBuffer();
                if (maxDistance > 0)
                {
                    sb.append("#geo_location:" + geoPoint.getLatitude() + "," + geoPoint.getLongitude() + ", " + maxDistance);
                } else
                {
                    sb.append("#geo_location:" + geoPoint.getLatitude() + "," + geoPoint.getLongitude());
                }

                Vector search = new Vector();
                int matches = searchForGroups(start, resultCount, sb, search);
                listener.onDiscoveryResults(search, matches);

            }
        };

        thread.start();
    }

    /**
     * Each term starts with a line break. The opt-out exclusion and the EVERYONE location
     * visibility term are added in both branches.
     */
    public void searchNearbyUsers(final GeoLocation geoPoint, final float maxDistance, final int start, final int resultCount, final DiscoveryListener listener)
    {
        Log.d(TAG, "searchNearbyUsers - " + geoPoint + ", start:" + start + ", resultCount:" + resultCount);
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {

                StringBuffer sb = new StringBuffer();
                if (maxDistance > 0)
                {
                    sb.append("\n#user_data.loc.geo_location:" + geoPoint.getLatitude() + "," + geoPoint.getLongitude() + ", " + maxDistance);
                    sb.append("\nuser_data.ext.optout:NEQ(\"1\")");
                    sb.append("\nuser_acl.loc.list:\"EVERYONE\"");
                } else
                {
                    sb.append("\n#user_data.loc.geo_location:" + geoPoint.getLatitude() + "," + geoPoint.getLongitude());
                    sb.append("\nuser_data.ext.optout:NEQ(\"1\")");
                    sb.append("\nuser_acl.loc.list:\"EVERYONE\"");
                }

                Vector search = new Vector();

                int matches = searchForUsers(start, resultCount, sb, search);
                listener.onDiscoveryResults(search, matches);

            }
        };
        thread.start();
    }

    public Vector getCachedSearchUsers()
    {
        return mUserNameSearchCache;
    }

    /**
     * Uses the same hit rule as searchName, but the word is compared case-sensitively and there is
     * no lock or safe search setting.
     */
    public void searchUsers(final String searchWord, final int start, final int resultCount, final DiscoveryListener listener)
    {

        final int totalResults = start + resultCount;

        if (searchWord.equals(mUserNameSearchWord)
            && (System.currentTimeMillis() - mUserNameCacheAge <= USER_AGE_EXPIRY)
            && ((mUserNameSearchCache.size() >= totalResults)
                || (mUserNameCacheTotalMatches == mUserNameSearchCache.size())))
        {

            // Clamps to the match total, so with 3 matches all cached, start 0 and count 10 return
            // rows 0 to 2.
            int resultsLen = totalResults;
            if (totalResults > mUserNameCacheTotalMatches)
            {
                resultsLen = mUserNameCacheTotalMatches;
            }

            // Build the needed data
            Vector requestedResultsVector = new Vector(resultCount);

            for (int i = start; i < resultsLen; i++)
            {
                requestedResultsVector.addElement(mUserNameSearchCache.elementAt(i));
            }
            // Return the data from the cache.
            listener.onDiscoveryResults(requestedResultsVector, mUserNameCacheTotalMatches);

        } else
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {

                    Vector search = new Vector();
                    StringBuffer sb = new StringBuffer();
                    // Without a builder there is no query to send, so the worker only logs and the
                    // listener is never called.
                    if (mUserSearchQueryBuilder != null)
                    {
                        mUserSearchQueryBuilder.buildQuery(sb, singleLine(searchWord));
                        int matches = searchForUsers(start, resultCount, sb, search);
                        if (search != null)
                        {

                            // Correct order has been kept so we cache
                            // this data.
                            if (!searchWord.equals(mUserNameSearchWord) || start == 0)
                            {
                                mUserNameSearchWord = searchWord;
                                mUserNameSearchCache.removeAllElements();
                            }

                            if (start == mUserNameSearchCache.size())
                            {
                                for (int i = 0; i < search.size(); i++)
                                {
                                    mUserNameSearchCache.addElement(search.elementAt(i));
                                }
                            }
                            mUserNameCacheTotalMatches = matches;
                            mUserNameCacheAge = System.currentTimeMillis();

                        }
                        listener.onDiscoveryResults(search, matches);
                    } else
                    {
                        Log.w(TAG, "This operation needs the query builder");
                    }
                }
            };
            thread.start();

        }
    }

    public void searchUsers(final String nickname, final String firstname, final String surname, final int sex,
            final int ageStart, final int ageEnd, final int start, final int resultCount,
            final DiscoveryListener listener)
    {
        final int totalResults = start + resultCount;

        // The key joins all six criteria, so changing any one of them, for example the age range,
        // misses the cache.
        final UserCacheKey searchKey = new UserCacheKey(nickname, firstname, surname, sex, ageStart, ageEnd);
        if (searchKey.equals(mUserGeneralSearchKey)
            && (System.currentTimeMillis() - mUserGeneralCacheAge <= USER_AGE_EXPIRY)
            && ((mUserGeneralSearchCache.size() >= totalResults)
                || (mUserGeneralCacheTotalMatches == mUserGeneralSearchCache.size())))
        {

            int resultsLen = totalResults;
            if (totalResults > mUserGeneralCacheTotalMatches)
            {
                resultsLen = mUserGeneralCacheTotalMatches;
            }

            // Build the needed data
            Vector requestedResultsVector = new Vector(resultCount);

            for (int i = start; i < resultsLen; i++)
            {
                requestedResultsVector.addElement(mUserGeneralSearchCache.elementAt(i));
            }
            // Return the data from the cache.
            listener.onDiscoveryResults(requestedResultsVector, mUserGeneralCacheTotalMatches);

        } else
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {

                    Vector search = new Vector();
                    StringBuffer sb = new StringBuffer();

                    // Fields that are null or only whitespace are skipped. Each written term ends
                    // with a line break so the next term starts on its own line.
                    if (nickname != null && !nickname.trim().equals(""))
                    {
                        sb.append("nickname:/^");
                        sb.append(singleLine(nickname));
                        sb.append("/\n");
                    }
                    if (firstname != null && !firstname.trim().equals(""))
                    {
                        sb.append("user_data.ext.name1:/^");
                        sb.append(singleLine(firstname));
                        sb.append("/\n");
                    }
                    if (surname != null && !surname.trim().equals(""))
                    {
                        sb.append("user_data.ext.name3:/^");
                        sb.append(singleLine(surname));
                        sb.append("/\n");
                    }
                    // Only 1 and 2 add a sex term; any other value searches both.
                    if (sex == 1 || sex == 2)
                    {
                        sb.append("user_data.ext.sex:");
                        if (sex == 1)
                        {
                            sb.append("MALE\n"); // Male
                        } else
                        {
                            sb.append("FEMALE\n"); // Female
                        }
                    }

                    // The age filter needs ageStart above 0 and ageEnd at least ageStart. It also
                    // drops profiles that hide their age or date of birth.
                    if (ageStart > 0 && ageEnd >= ageStart)
                    {
                        sb.append("user_data.ext.dob_flags:NEQ(HIDE_AGE)\nuser_data.ext.dob_flags:NEQ(HIDE_DOB)\n");
                        addDob(sb, ageStart, ageEnd);
                    }
                    // The last term has no trailing break, because searchForUsers starts its sort
                    // term with one.
                    sb.append("user_data.ext.optout:NEQ(\"1\")");

                    int matches = searchForUsers(start, resultCount, sb, search);
                    if (search != null)
                    {

                        // Correct order has been kept so we cache
                        // this data.
                        if (!searchKey.equals(mUserGeneralSearchKey) || start == 0)
                        {
                            mUserGeneralSearchKey = searchKey;
                            mUserGeneralSearchCache.removeAllElements();
                        }

                        if (start == mUserGeneralSearchCache.size())
                        {
                            for (int i = 0; i < search.size(); i++)
                            {
                                mUserGeneralSearchCache.addElement(search.elementAt(i));
                            }
                        }
                        mUserGeneralCacheTotalMatches = matches;
                        mUserGeneralCacheAge = System.currentTimeMillis();

                    }
                    listener.onDiscoveryResults(search, matches);
                }

            };
            thread.start();

        }
    }

    /**
     * Turns an age range into a date-of-birth range that ends on today's month and day. Older ages
     * give earlier years, so endAge supplies the lower bound and startAge the upper bound.
     */
    protected void addDob(StringBuffer sb, int startAge, int endAge)
    {
        // Get todays date.
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to get the usual month number used in the
        // mmdd string.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        int yearStart = year - startAge;
        int yearEnd = year - endAge;
        StringBuffer mmdd = new StringBuffer(4);
        // Month and day are zero-padded to two digits each, so March 7 becomes "0307".
        if (month < 10)
        {
            mmdd.append('0');
        }
        mmdd.append(month);
        if (day < 10)
        {
            mmdd.append('0');
        }
        mmdd.append(day);

        // Example: in year Y on March 7, ages 18 to 30 give the range "(Y-30)0307" to
        // "(Y-18)0307", both quoted.
        sb.append("#user_data.ext.dob:\"");
        sb.append(yearEnd);
        sb.append(mmdd);
        sb.append("\",\"");

        sb.append(yearStart);
        sb.append(mmdd);
        sb.append("\"\n");
    }

    /**
     * Resets the popular, name, category and word-based user caches; ages of -1 force the next
     * request of each to go to the server. Safe search flags and the general user cache are left
     * as they are.
     */
    public void clearSearchCache()
    {
        Log.d(TAG, "Clearing out search cache.");

        mGroupPopularSearchCache.removeAllElements();
        mGroupNameSearchCache.removeAllElements();
        mGroupCategorySearchCache.removeAllElements();

        mGroupPopularCacheTotalMatches = -1;
        mGroupPopularCacheAge = -1;

        mGroupNameCacheTotalMatches = -1;
        mGroupNameCacheAge = -1;

        mGroupNameCache = null;

        mGroupCategoryCache = -1;
        mGroupCategoryCacheTotalMatches = -1;
        mGroupCategoryCacheAge = -1;

        mUserNameSearchWord = null;
        mUserNameSearchCache.removeAllElements();
        mUserNameCacheAge = -1;
        mUserNameCacheTotalMatches = -1;
    }

    public void setLanguageId(int langId)
    {
        // Static, so it applies to queries built by every instance from now on.
        mLangId = langId;
    }

    public void setJswitch(JSwitchConnection jswitch)
    {
        this.mJswitch = jswitch;
    }

    /**
     * A category below 0 only logs an error, and the listener is never called.
     */
    public void searchCategory(final int category, final int start, final int resultCount, final boolean safeSearch, final DiscoveryListener listener)
    {
        final int totalResults = start + resultCount;
        if (category >= 0)
        {

            // A hit needs the same category and safe search setting, an age within the expiry, and
            // either enough cached rows or every match cached.
            boolean categorySameAsLast = category == mGroupCategoryCache && safeSearch == mGroupCategoryCacheSafeSearch;
            boolean outofDate = (System.currentTimeMillis() - mGroupCategoryCacheAge > GROUP_AGE_EXPIRY);
            boolean validCache = mGroupCategorySearchCache.size() >= totalResults || mGroupCategoryCacheTotalMatches == mGroupCategorySearchCache.size();

            // Do we need to go to the cloud?
            if (!categorySameAsLast || outofDate || !validCache)
            {

                // Yes, this is required
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {

                        StringBuffer query = new StringBuffer();

                        // Five terms marked '?' test the category against attr_20 to attr_24, the
                        // same five slots parseJsonGroup reads as categories 1 to 5. The last term
                        // has no trailing break, because the filters add a leading one.
                        query.append("?attr_");
                        query.append(20);
                        query.append(":\"");
                        query.append(category);
                        query.append("\"\n");

                        query.append("?attr_");
                        query.append(21);
                        query.append(":\"");
                        query.append(category);
                        query.append("\"\n");

                        query.append("?attr_");
                        query.append(22);
                        query.append(":\"");
                        query.append(category);
                        query.append("\"\n");

                        query.append("?attr_");
                        query.append(23);
                        query.append(":\"");
                        query.append(category);
                        query.append("\"\n");

                        query.append("?attr_");
                        query.append(24);
                        query.append(":\"");
                        query.append(category);
                        query.append("\"");

                        if (safeSearch)
                        {
                            addSafeSearchFilter(query, true);
                        }


                        addLanguageFilter(query);

                        Vector search = new Vector();
                        int matches = searchForGroups(start, resultCount, query, search);

                        if (search != null)
                        {
                            // A new category, safe search setting or first page discards the
                            // cached rows before appending.
                            if (category != mGroupCategoryCache || safeSearch != mGroupCategoryCacheSafeSearch || start == 0)
                            {
                                mGroupCategoryCache = category;
                                mGroupCategoryCacheSafeSearch = safeSearch;
                                mGroupCategorySearchCache.removeAllElements();
                            }

                            if (start == mGroupCategorySearchCache.size())
                            {
                                for (int i = 0; i < search.size(); i++)
                                {
                                    mGroupCategorySearchCache.addElement(search.elementAt(i));
                                }
                            }
                            mGroupCategoryCacheTotalMatches = matches;
                            mGroupCategoryCacheAge = System.currentTimeMillis();

                        }
                        listener.onDiscoveryResults(search, matches);
                    }
                };

                thread.start();
            } else
            {

                // No, do not need to go to the cloud, use cache.
                int resultsLen = totalResults;
                // Clamps to the match total. With 12 matches all cached, start 10 and count 5
                // return rows 10 and 11.
                if (totalResults > mGroupCategoryCacheTotalMatches)
                {
                    resultsLen = mGroupCategoryCacheTotalMatches;
                }

                // Build the needed data
                Vector requestedResultsVector = new Vector(resultCount);

                for (int i = start; i < resultsLen; i++)
                {
                    requestedResultsVector.addElement(mGroupCategorySearchCache.elementAt(i));
                }
                // Return the data from the cache.
                listener.onDiscoveryResults(requestedResultsVector, mGroupCategoryCacheTotalMatches);
            }

        } else
        {
            Log.e(TAG, "Category given  is < 0. Value: " + category);

        }

    }

    /**
     * Static, so it changes the directory filter for later group searches in every instance;
     * searchGroup ignores it.
     */
    public void setIncludeExDirectory(boolean b)
    {
        mIncludeExDirectory = b;
    }

    /**
     * Builds a single string from the six criteria joined by dots, with null fields written as
     * "null". equals compares it ignoring case, so "Ann" and "ann" share one cache entry.
     */
    private static final class UserCacheKey
    {

        public final String internalKey;

        public UserCacheKey(String nickname, String firstname, String surname, int sex, int ageStart, int ageEnd)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(nickname);
            sb.append(".");
            sb.append(firstname);
            sb.append(".");
            sb.append(surname);
            sb.append(".");
            sb.append(sex);
            sb.append(".");
            sb.append(ageStart);
            sb.append(".");
            sb.append(ageEnd);

            internalKey = sb.toString();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof UserCacheKey)
            {
                return ((UserCacheKey) obj).internalKey.equalsIgnoreCase(internalKey);

            }
            return false;
        }

    }

    /**
     * Turns a JSON reply into a Vector of result elements and the server's match count, then wakes
     * whoever waits on the lock passed in.
     */
    private class GroupsResponseListener extends CustomResponseListener
    {

        /**
         * Stays null until a reply parses as a JSON object; mTotalMatches stays -1 unless the
         * reply names a total.
         */
        Vector mResults = null;
        final int mStart;
        final int mEnd;
        int mTotalMatches = -1;

        public GroupsResponseListener(int start, int end, Object lock)
        {
            super(lock);
            this.mStart = start;
            this.mEnd = end;
        }

        @Override
        public void dataReceived(byte[] data)
        {
            Log.d(TAG, "dataReceived(): " + mStart + ", " + mEnd + " got data.");
            if (data == null)
            {
                Log.e(TAG, "dataReceived(): Data is null!!!");
            } else
            {
                if(Debug.printDataPackets){
                    String readableData;
                    try {
                        readableData = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        readableData = new String(data);
                    }
                    Log.v(TAG, "received:" + readableData);
                }
                // If the bytes do not form a JSON object, mResults stays null, and the caller adds
                // no rows.
                JSONObject json = JSONUtil.JSONFromBytes(data);

                if (json != null)
                {
                    // The capacity is the requested row count; every element of "results" is added
                    // as is, and callers cast each one to JSONObject.
                    Vector jsonResults = new Vector(mEnd);

                    try
                    {
                        JSONArray resultsArray = json.getJSONArray("results");

                        for (int i = 0; i < resultsArray.length(); i++)
                        {
                            jsonResults.addElement(resultsArray.get(i));
                        }

                        // The match count is optional in the reply; when it is absent,
                        // mTotalMatches remains -1.
                        if (json.has("TOTAL-NUMBER-MATCHES"))
                        {
                            mTotalMatches = Integer.parseInt(json.getString("TOTAL-NUMBER-MATCHES"));
                        }

                    } catch (JSONException e)
                    {
                        // Rows collected before the JSON error are still stored below, so a partly
                        // broken reply can yield some rows.
                        Log.e(TAG, "Error parsing group results.", e);
                    }

                    mResults = jsonResults;
                }

            }

            // The notify comes after mResults is set, so a thread woken on this lock reads the
            // finished results. It runs even when data was null, so a waiting thread is not left
            // blocked.
            synchronized (mLock)
            {
                Log.d(TAG, "dataReceived(): Unlock");

                mLock.notify();
            }
        }

        public Vector getResults()
        {
            return mResults;
        }

        public int getTotalMatches()
        {
            return mTotalMatches;
        }
    }

}
