/*
 * Turns JSON response bodies from the TeamsID server into model objects (users, organizations,
 * teams, records, notifications and others), and for records, members and teams also hands the
 * parsed data to the local TeamsDatabase. Every method that declares RequestException first runs
 * parseErrorResponse. A body whose status is "error" in any case then becomes a RequestException
 * with code 1026 and the server's text, and most other failures are wrapped in RequestException as
 * well. Nearly every field is checked with has() before it is read, so an absent key leaves the
 * model's default in place. Shared helpers such as parseUser, parseTeams, parseMembers and
 * parseComments are reused by the top-level parsers. ResponseStatus carries the status and message
 * from the error check back to its callers.
 */
package com.branovik.splashidteams4.api;

import android.content.Context;
import android.util.Log;

import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Account;
import com.branovik.splashidteams4.model.Addon;
import com.branovik.splashidteams4.model.Attachment;
import com.branovik.splashidteams4.model.Comment;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Editor;
import com.branovik.splashidteams4.model.Invite;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.model.Metric;
import com.branovik.splashidteams4.model.Notification;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.model.SharedItem;
import com.branovik.splashidteams4.model.Tag;
import com.branovik.splashidteams4.session.KeyWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no instance fields, so one instance can serve any number of calls. Each call
 * parses its own body from scratch, usually twice: once in parseErrorResponse and once in the
 * method itself.
 */
public class ResponseParser {
	
	/**
	 * A canned body in the shape parseErrorResponse reads, with an error status and a response
	 * message, so any status-checking parser given it throws RequestException carrying that
	 * message.
	 */
	static String missingTokenResponse = "{ \"status\": \"error\",    \"response\": \"Missing or invalid token\"}";

	/**
	 * Returns null for a null body. An error body always throws. On success the result comes from
	 * parseUser, so a body without "user" yields a Detail that holds only the multi-factor fields
	 * and the cellphone.
	 */
	public Detail parseLogin(String data) throws RequestException{
		if(data==null)
			return null;
		
		try{

			// parseErrorResponse returns null when the body has no "response" key or is not JSON.
			// Either way the success branch runs, and invalid JSON then fails in the JSONObject
			// constructor there.
			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				JSONObject jsonobject = new JSONObject(data);
				// A password_changed value of "1" replaces the server message with a fixed prompt
				// to re-enter the password. Any other value, or no flag at all, passes the
				// server's own message through.
				if(jsonobject.has("password_changed") && jsonobject.getString("password_changed").equals("1")){
					throw new RequestException(1026, "Your TeamsID password was recently changed. Please enter your updated TeamsID password to login.", "");
				}else{
					throw new RequestException(1026, status.message, "");
				}
			}else{
				JSONObject jsonobject = new JSONObject(data);
				return parseUser(jsonobject);
			}

		}catch(RequestException e){
			// Without this catch, the RequestException thrown above would fall into the generic
			// handler below and be wrapped. Here it is rebuilt from the same code and message with
			// an empty third argument instead.
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch (Exception ex) {
			// JSON errors and any other failure are wrapped whole, so callers only ever see
			// RequestException from this method.
			throw new RequestException(ex);
		}

	}



	/**
	 * Handles two shapes. Without "user", only the multi-factor fields at the top level are read.
	 * With "user", the profile is read from the nested object, but "cellphone" is still read from
	 * the top level. multiFactorForced goes to twoFactorRequired, multiFactorType to
	 * twoFactorType, multiFactorToken to twoFactorToken, google_apps to verified, first_name to
	 * location, last_name to mode, secretKey to bio, selectedOrganization to organization and
	 * last_login to ownerEmail. This method never throws; on any failure it returns
	 * whatever was filled so far.
	 */
	Detail parseUser(JSONObject jsonobject){

		Detail user = new Detail();

		try{
			if(!jsonobject.has("user")){
				if(jsonobject.has("multiFactorForced")){
					user.setTwoFactorRequired(jsonobject.getBoolean("multiFactorForced"));
				}

				if(jsonobject.has("multiFactorType")){
					user.setTwoFactorType(jsonobject.getString("multiFactorType"));
				}

				if(jsonobject.has("multiFactorToken"))
					user.setTwoFactorToken(jsonobject.getString("multiFactorToken"));

				if(jsonobject.has("cellphone"))
					user.setCellPhone(jsonobject.getString("cellphone"));
			}else{
				JSONObject userObj =  jsonobject.getJSONObject("user");


				if(userObj.has("multiFactorForced")){
					user.setTwoFactorRequired(userObj.getBoolean("multiFactorForced"));
				}

				if(userObj.has("multiFactorType")){
					user.setTwoFactorType(userObj.getString("multiFactorType"));
				}

				if(userObj.has("multiFactorToken"))
					user.setTwoFactorToken(userObj.getString("multiFactorToken"));

				if(jsonobject.has("cellphone"))
					user.setCellPhone(jsonobject.getString("cellphone"));



				if(userObj.has("id"))
					user.setUserId(userObj.getString("id"));

				if(userObj.has("email"))
					user.setEmail(userObj.getString("email"));

				if(userObj.has("google_apps"))
					user.setVerified((userObj.getString("google_apps").equals("1")) ? true : false);

				if(userObj.has("name"))
					user.setName(userObj.getString("name"));		

				if(userObj.has("first_name"))
					user.setLocation(userObj.getString("first_name"));	

				if(userObj.has("last_name"))
					user.setMode(userObj.getString("last_name"));

				if(userObj.has("secretKey"))
					user.setBio(userObj.getString("secretKey"));


				if(userObj.has("selectedOrganization")){
					Organization org = new Organization();

					// Failures inside selectedOrganization are contained here. A malformed
					// organization still attaches a partly filled Organization, and parsing
					// continues to teams and last_login.
					try{

						JSONObject orgData = userObj.getJSONObject("selectedOrganization"); 

						if(orgData.has("id"))
							org.setId(orgData.getString("id"));

						if(orgData.has("name"))
							org.setName(orgData.getString("name"));

						if(orgData.has("userCount"))
							org.setUserCount(orgData.getString("userCount"));

						if(orgData.has("recordCount"))
							org.setRecordCount(orgData.getString("recordCount"));

						if(orgData.has("isCreator"))
							org.setCreator((orgData.getString("isCreator")));


						if(orgData.has("logo_url"))
							org.setLogoUrl((orgData.getString("logo_url")));

						if(orgData.has("logo"))
							org.setLogo((orgData.getString("logo")));

						if(orgData.has("key"))
							org.setKey((orgData.getString("key")));



					}catch(Exception ex){
						ex.printStackTrace();
					}

					user.setOrganization(org);

				}

				if(userObj.has("teams")){
					// parseTeams is handed userObj and reads the "teams" array from it itself.
					user.setTeams(parseTeams(userObj));
				}

				if(userObj.has("last_login"))
					user.setOwnerEmail(userObj.getString("last_login"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return user;
	}



	/**
	 * Reads the "teams" array of the given object into Item entries. A missing array or a
	 * malformed entry ends the loop, and the teams built so far are returned without an exception.
	 */
	ArrayList<Item> parseTeams(JSONObject jsonobject){

		ArrayList<Item> teams = new ArrayList<Item>();

		try{
			JSONArray jsonlist = jsonobject.getJSONArray("teams");

			for(int i=0; i<jsonlist.length(); i++){

				Item team = new Item();

				JSONObject item = jsonlist.getJSONObject(i);

				if(item.has("id"))
					team.setId(item.getString("id"));
				if(item.has("name"))
					team.setName(item.getString("name"));
				if(item.has("user_id"))
					team.setUserId(item.getString("user_id"));
				// Only the text "0" means not creator. Any other value sets creator, including
				// "false", because getString returns a boolean as its text.
				if(item.has("is_creator"))
					team.setCreator(item.getString("is_creator").equals("0") ? false : true);
				// Counts arrive as text. A value that is not a whole number, such as "12.0" or "",
				// stores 0 instead of dropping the team.
				if(item.has("userCount"))
					try{team.setUserCount(Integer.parseInt(item.getString("userCount")));}catch(Exception ex){team.setUserCount(0);}
				if(item.has("recordCount"))
					try{team.setRecordCount(Integer.parseInt(item.getString("recordCount")));}catch(Exception ex){team.setRecordCount(0);}


				teams.add(team);	
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

		return teams;
	}

	/**
	 * Returns the session_token value. It returns null when the key is missing or the body is not
	 * JSON, so callers must handle null.
	 */
	String parseSessionToken(String data){
		JSONObject jsonobject;
		String session_token = null;
		try{
			jsonobject = new JSONObject(data);
			if(jsonobject.has("session_token"))
				session_token = jsonobject.getString("session_token");
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return session_token;
	}



	/**
	 * Walks the icons in order, then each icon's raster sizes, and returns the first preview_url
	 * found in a size of at least 50. For sizes 32, 64 and 128 in that order, 32 is skipped and
	 * the first format of 64 that has a preview_url wins, so 128 is never examined.
	 */
	String parseIconPreviewUrl(String json){

		JSONObject jsonobject;
		String url = null;

		try{

			jsonobject = new JSONObject(json);

			if(jsonobject.has("icons")){
				JSONArray icons = jsonobject.getJSONArray("icons");
				for(int i = 0; i<icons.length(); i++){
					JSONObject item = icons.getJSONObject(i);

					if(item.has("raster_sizes")){

						JSONArray sizes = item.getJSONArray("raster_sizes");

						for(int j = 0; j<sizes.length(); j++){
							JSONObject iconSize = sizes.getJSONObject(j);

							// A size entry without "size" stays at 0, so the 50 threshold skips it
							// even when it has formats.
							int size = 0;

							if(iconSize.has("size"))
								size = iconSize.getInt("size");

							if(iconSize.has("formats") && size >= 50){

								JSONArray formats = iconSize.getJSONArray("formats");

								for(int k = 0; k<formats.length(); k++){
									JSONObject format = formats.getJSONObject(k);

									if(format.has("preview_url")){
										url = format.getString("preview_url");
										return url;
									}
								}

							}
						}
					}
				}
			}
		}catch(Exception ex){
			// url is set only just before the return, so a parse failure here always ends with
			// null.
			ex.printStackTrace();
		}

		return url;
	}





	/**
	 * Collects up to ten urls, one per icon. Each is the first preview_url in that icon's first
	 * raster size of at least 50.
	 */
	ArrayList<String> parseIconPreviewUrls(String json){

		JSONObject jsonobject;

		ArrayList<String> icons = new ArrayList<String>();

		try{


			jsonobject = new JSONObject(json);

			if(jsonobject.has("icons")){
				JSONArray iconsArray = jsonobject.getJSONArray("icons");
				// The cap is tested before each icon, and each icon adds at most one url, so the
				// list stops at exactly ten when enough icons qualify.
				for(int i = 0; i<iconsArray.length() && icons.size() != 10; i++){
					JSONObject item = iconsArray.getJSONObject(i);

					if(item.has("raster_sizes")){

						JSONArray sizes = item.getJSONArray("raster_sizes");

						boolean done = false;

						// done stops the size loop once a url is taken, and the break below stops
						// the format loop, so larger sizes of the same icon add nothing.
						for(int j = 0; j<sizes.length() && !done; j++){
							JSONObject iconSize = sizes.getJSONObject(j);

							int size = 0;

							if(iconSize.has("size"))
								size = iconSize.getInt("size");

							if(iconSize.has("formats") && size >= 50){

								JSONArray formats = iconSize.getJSONArray("formats");

								for(int k = 0; k<formats.length(); k++){
									JSONObject format = formats.getJSONObject(k);

									if(format.has("preview_url")){
										String url = format.getString("preview_url");
										icons.add(url);
										done = true;
										break;
									}
								}

							}
						}
					}
				}
			}





		}catch(Exception ex){
			// A malformed entry stops collection, but the urls gathered so far are still returned.
			ex.printStackTrace();
		}

		return icons;
	}



	/**
	 * Unlike parseErrorResponse, this always returns a ResponseStatus object. Its fields stay null
	 * when the keys are missing or the body is not JSON.
	 */
	ResponseStatus parseStatus(String data){

		JSONObject jsonobject;
		ResponseStatus status = new ResponseStatus();

		try{
			jsonobject = new JSONObject(data);

			if(jsonobject.has("status"))
				status.status = jsonobject.getString("status");

			if(jsonobject.has("response"))
				status.message = jsonobject.getString("response");

		}catch(Exception ex){
			ex.printStackTrace();
		}

		return status;
	}

	/**
	 * Builds an Organization from an optional "organization" object plus the top-level members,
	 * subscription, invites and teams arrays. A null body returns null. An error status or any
	 * parse failure throws RequestException, so callers never get a partly built Organization.
	 */
	public Organization parseOrganization(String data) throws RequestException{

		Organization org = new Organization();

		if(data==null)
			return null;



		ResponseStatus status;
		try {
			status = parseErrorResponse(data);



			// The error check runs before any field is read, so an error body never yields a
			// partial Organization.
			if(status != null){	
				if(status.status.equalsIgnoreCase("error")){
					throw new RequestException(1026, status.message, "");
				}
			}


			JSONObject jsonobject = new JSONObject(data);

			if(jsonobject.has("organization")){

				// optJSONObject gives null when the value is not an object, such as JSON null.
				// That skips this block rather than failing the whole parse.
				JSONObject organization = jsonobject.optJSONObject("organization");

				if(organization!=null){

					if(organization.has("id"))
						org.setId(organization.getString("id"));

					if(organization.has("name"))
						org.setName(organization.getString("name"));


					if(organization.has("logo"))
						org.setLogo(organization.getString("logo"));

					// cdnLogo and allow_personal_records are true only for the number 1, while
					// stripe_active below is true for any nonzero number. Either way the value
					// must be numeric or numeric text for getInt.
					if(organization.has("cdnLogo"))
						org.setCdnLogo((organization.getInt("cdnLogo")==1) ? true : false);



					if(organization.has("created_at"))
						org.setCreatedAt(organization.getString("created_at"));

					if(organization.has("updated_at"))
						org.setUpdatedAt(organization.getString("updated_at"));

					if(organization.has("stripe_active"))
						org.setStripeActive((organization.getInt("stripe_active") == 0) ? false : true);


					if(organization.has("stripe_id"))
						org.setStripeId(organization.getString("stripe_id"));


					if(organization.has("stripe_subscription"))
						org.setStripeSubscription(organization.getString("stripe_subscription"));


					if(organization.has("stripe_plan"))
						org.setStripePlan(organization.getString("stripe_plan"));


					if(organization.has("last_four"))
						org.setLastFour(organization.getString("last_four"));


					if(organization.has("trial_ends_at"))
						org.setTrialEndsAt(organization.getString("trial_ends_at"));
					if(organization.has("subscription_ends_at"))
						org.setSubscriptionEndsAt(organization.getString("subscription_ends_at"));
					if(organization.has("allow_personal_records"))
						org.setAllowPersonalRecords((organization.getInt("allow_personal_records") == 1) ? true : false);




					//passwordpolicy
					if(organization.has("password_policy")){

						// The policy arrives as JSON text. getString also returns an embedded
						// object as its JSON text, so new JSONObject accepts either form.
						String jsonStr = organization.getString("password_policy");

						JSONObject policyObj = new JSONObject(jsonStr);

						// PasswordPolicy is an inner class of Organization, so it has to be
						// created through the org instance.
						Organization.PasswordPolicy policy = org.new PasswordPolicy();

						if(policyObj.has("length"))
							policy.setLength(policyObj.getInt("length"));
						if(policyObj.has("numbers"))
							policy.setNumbers(policyObj.getInt("numbers"));
						if(policyObj.has("symbols"))
							policy.setSymbols(policyObj.getInt("symbols"));

						org.setPasswordPolicy(policy);

					}



					// Only the email of each user is kept, as the organization's owner emails.
					// Users without an email are skipped, so this list can be shorter than the
					// array.
					if(organization.has("users")){
						JSONArray jsonlist = organization.getJSONArray("users");
						ArrayList<String> emails = new ArrayList<String>();

						for(int i=0; i<jsonlist.length(); i++){
							JSONObject item = jsonlist.getJSONObject(i);
							if(item.has("email"))
								emails.add(item.getString("email"));
						}

						org.setOwnerEmails(emails);
					}

				}
			}









			if(jsonobject.has("members")){
				JSONArray jsonlist = jsonobject.getJSONArray("members");
				ArrayList<Member> members = new ArrayList<Member>();

				for(int i=0; i<jsonlist.length(); i++){
					Member member = new Member();
					JSONObject item = jsonlist.getJSONObject(i);

					if(item.has("id"))
						member.setId(item.getString("id"));
					if(item.has("name"))
						member.setName(item.getString("name"));						
					if(item.has("email"))
						member.setEmail(item.getString("email"));
					if(item.has("is_creator"))
						member.setCreator(item.getString("is_creator").equals("0") ? false : true);

					if(item.has("image")){
						String image = item.getString("image");

						// A JSON null read through getString comes back as the text "null". That
						// text is skipped here before it would be parsed as an image array. Any
						// other non-array text fails the whole parse.
						if(image!=null && !image.equals("null")){

							JSONArray images = new JSONArray(image);

							// There is no break, so when several entries hold size_200, the last
							// one read becomes the image url.
							for(int j = 0; j < images.length(); j++){
								JSONObject item2 = images.getJSONObject(j);

								if(item2.has("size_200"))
									member.setImageUrl(item2.getString("size_200"));
							}
						}
					}

					members.add(member);
				}

				org.setMembers(members);
			}




			// The subscription is stored as a Metric. maxUserCount goes to count, planMessage to
			// name, isFree to active and price to weight.
			if(jsonobject.has("subscription")){

				JSONObject subscription = jsonobject.optJSONObject("subscription");

				if(subscription!=null){
					Metric m = new Metric();

					// A non-numeric maxUserCount aborts the whole parse through the outer catch.
					if(subscription.has("maxUserCount"))
						m.setCount(Integer.parseInt(subscription.getString("maxUserCount")));

					if(subscription.has("planMessage"))
						m.setName(subscription.getString("planMessage"));


					if(subscription.has("isFree"))
						m.setActive(subscription.getBoolean("isFree"));


					// A bad price is only printed and leaves weight unset, so the rest of the
					// subscription is still kept.
					if(subscription.has("price")){
						try{
							m.setWeight(Integer.parseInt(subscription.getString("price")));
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}

					org.setSubscription(m);
				}
			}




			if(jsonobject.has("invites")){
				JSONArray jsonlist = jsonobject.getJSONArray("invites");
				ArrayList<Invite> invites = new ArrayList<Invite>();

				for(int i=0; i<jsonlist.length(); i++){
					Invite invite = new Invite();
					JSONObject item = jsonlist.getJSONObject(i);

					if(item.has("id"))
						invite.setId(item.getString("id"));
					if(item.has("invited_email"))
						invite.setInvitedEmail(item.getString("invited_email"));						
					if(item.has("teams")){
						String teams = item.getString("teams");
						
						if(teams!=null){
							// teams is a comma-separated id list, so "3,7" gives ["3", "7"]. The
							// list from Arrays.asList is fixed-size, so callers cannot add to or
							// remove from it.
							String[] teamIds = teams.split(",");
							
							invite.setTeams(Arrays.asList(teamIds));
						}
					}
					


					invites.add(invite);
				}

				org.setInvites(invites);
			}




			if(jsonobject.has("teams")){
				JSONArray jsonlist = jsonobject.getJSONArray("teams");
				ArrayList<Item> teams = new ArrayList<Item>();

				for(int i=0; i<jsonlist.length(); i++){
					Item team = new Item();
					JSONObject item = jsonlist.getJSONObject(i);

					if(item.has("id"))
						team.setId(item.getString("id"));
					if(item.has("name"))
						team.setName(item.getString("name"));						
					if(item.has("user_id"))
						team.setUserId(item.getString("user_id"));
					// Here counts use getInt, which accepts numbers and numeric text. A
					// non-numeric value fails the whole parse, unlike parseTeams, which stores 0.
					if(item.has("userCount"))
						team.setUserCount((item.getInt("userCount")));
					if(item.has("is_creator"))
						team.setCreator(item.getString("is_creator").equals("0") ? false : true);
					if(item.has("is_admin")){
						team.setAdmin(item.getString("is_admin").equals("0") ? false : true);
					}
					if(item.has("recordCount"))
						team.setRecordCount((item.getInt("recordCount")));						

					if(item.has("members")){
						JSONArray membersJson = item.getJSONArray("members");
						ArrayList<Member> members = new ArrayList<Member>();

						for(int j=0; j<membersJson.length(); j++){
							Member member = new Member();
							JSONObject item2 = membersJson.getJSONObject(j);

							if(item2.has("id"))
								member.setId(item2.getString("id"));
							if(item2.has("name"))
								member.setName(item2.getString("name"));						
							if(item2.has("email"))
								member.setEmail(item2.getString("email"));
							if(item2.has("is_creator"))
								member.setCreator(item2.getString("is_creator").equals("0") ? false : true);

							if(item2.has("image")){
								String image = item2.getString("image");

								if(image!=null && !image.equals("null")){

									JSONArray images = new JSONArray(image);

									for(int k = 0; k < images.length(); k++){
										JSONObject item3 = images.getJSONObject(k);

										if(item3.has("size_200"))
											member.setImageUrl(item3.getString("size_200"));
									}
								}
							}

							members.add(member);
						}

						team.setMembers(members);
					}


					teams.add(team);
				}

				// organizationRecordCount is read only when a teams array is present. getInt
				// followed by String.valueOf turns both 42 and "42" into "42".
				if(jsonobject.has("organizationRecordCount"))
					org.setRecordCount(String.valueOf(jsonobject.getInt("organizationRecordCount")));


				org.setTeams(teams);
			}

		}catch (RequestException e){
			// Rebuilt so the error status thrown above keeps its code and message instead of being
			// wrapped by the generic catch.
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RequestException(ex);
		}

		return org;
	}

	/**
	 * Returns status_code when present, otherwise status, otherwise null. An error status throws
	 * only when a "response" key also exists. Without one, the status text is returned, even when
	 * it is "error".
	 */
	String parseStatusCode(String data) throws RequestException{
		if(data==null)
			return null;

		ResponseStatus status;
		try {
			status = parseErrorResponse(data);

			if(status != null){	
				if(status.status.equalsIgnoreCase("error")){
					throw new RequestException(1026, status.message, "");
				}
			}


			// status_code wins over status. For a body holding both 200 and "ok", the text "200"
			// is returned.
			JSONObject jsonobject = new JSONObject(data);

			if(jsonobject.has("status_code"))
				return jsonobject.getString("status_code");
			else if (jsonobject.has("status"))
				return jsonobject.getString("status");
			else
				return null;

		} catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		} catch(Exception ex){
			throw new RequestException(ex);
		}

	}





	/**
	 * Error handling matches parseLogin, but only JSONException is caught. A RequestException
	 * leaves the method as thrown, and other runtime exceptions are not wrapped.
	 */
	Detail parseAuthResponse(String data) throws RequestException{

		if(data==null)
			return null;


		try {
			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				JSONObject jsonobject = new JSONObject(data);
				if(jsonobject.has("password_changed") && jsonobject.getString("password_changed").equals("1")){
					throw new RequestException(1026, "Your TeamsID password was recently changed. Please enter your updated TeamsID password to login.", "");
				}else{
					throw new RequestException(1026, status.message, "");
				}
			}else{

				JSONObject jsonobject = new JSONObject(data);

				// With "user", the full profile is parsed. Otherwise only the top-level
				// multi-factor fields and cellphone are read, which is the same result parseUser
				// gives for a body without "user".
				if(jsonobject.has("user")){

					return parseUser(jsonobject);				}



				else if (data != null){
					Detail mfaData = new Detail();

					if(jsonobject.has("multiFactorForced")){
						mfaData.setTwoFactorRequired(jsonobject.getBoolean("multiFactorForced"));
					}

					if(jsonobject.has("multiFactorType")){
						mfaData.setTwoFactorType(jsonobject.getString("multiFactorType"));
					}

					if(jsonobject.has("multiFactorToken"))
						mfaData.setTwoFactorToken(jsonobject.getString("multiFactorToken"));

					if(jsonobject.has("cellphone"))
						mfaData.setCellPhone(jsonobject.getString("cellphone"));

					return mfaData;
				}else{
					return null;
				}


			}

		}catch(JSONException ex){
			// JSON failures from either branch are wrapped as RequestException.
			throw new RequestException(ex);
		}



	}

	/**
	 * Groups records from the "records" object, keyed by index, into a sorted map. A null or
	 * non-JSON body fails in the constructor and surfaces as RequestException. A body without
	 * "records", or with a non-object value there, returns an empty map.
	 */
	public TreeMap<String, ArrayList<Document>> parseRecordMap(String data) throws RequestException{
		// TreeMap orders keys by character code, so "#" sorts before capitals and capitals before
		// lower case. Keys "a", "B" and "10" therefore come out in the order "#", "B", "a".
		TreeMap<String, ArrayList<Document>> map = new TreeMap<String, ArrayList<Document>>();
		// This list is shared across all keys, so records under every non-letter key, such as "10"
		// or "%", end up together.
		ArrayList<Document> otherRecords = new ArrayList<Document>();
		ArrayList<Document> keyRecords;

		// single-letter keys keep their own group, all other records are collected under "#"
		Pattern pattern = Pattern.compile("[a-zA-Z]");

		try{
			JSONObject jsonobject = new JSONObject(data);

			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}


			if(jsonobject.has("records")){

				JSONObject records = jsonobject.optJSONObject("records");
				

				if(records!=null){

					Iterator<?> keys = records.keys();

					Matcher m = null;
					
					while( keys.hasNext() ){
						keyRecords = new ArrayList<Document>();
						// Each key must map to an array. Any other value aborts the whole map
						// through the outer catch.
						String key = (String)keys.next();


						JSONArray jsonlist = records.getJSONArray( key );

						for(int i=0; i<jsonlist.length(); i++){

							JSONObject recordJson = jsonlist.getJSONObject(i);

							Document record = new Document();

							if(recordJson.has("id"))
								record.setId(recordJson.getString("id"));

							if(recordJson.has("user_id"))
								record.setOwnerId(recordJson.getString("user_id"));

							if(recordJson.has("organization_id"))
								record.setOrgId(recordJson.getString("organization_id"));


							if(recordJson.has("type_id"))
								record.setTypeId(recordJson.getString("type_id"));


							if(recordJson.has("image"))
								record.setImage(recordJson.getString("image"));

							if(recordJson.has("is_favorite"))
								record.setFavorite((recordJson.getString("is_favorite").equals("1")) ? true : false);

							if(recordJson.has("has_attachment"))
								record.setHasAttachment((recordJson.getString("has_attachment").equals("1")) ? true : false);

							
							
							// hasPermission may be 1/0 or a boolean. getInt fails on true or
							// false, and the fallback getBoolean reads those. A value that suits
							// neither aborts the map.
							if(recordJson.has("hasPermission"))
								try{record.setHasPermission((recordJson.getInt("hasPermission")==1));}catch(Exception ex){
									record.setHasPermission(recordJson.getBoolean("hasPermission"));
								}
							
							
							if(recordJson.has("description"))
								record.setTitle(recordJson.getString("description"));


							
							// cdnIcon must be numeric here. A boolean makes getInt fail and aborts
							// the whole map.
							if(recordJson.has("cdnIcon"))
								record.setCdnIcon((recordJson.getInt("cdnIcon")==1));
							
							
							
							if(recordJson.has("note"))
								record.setNote(recordJson.getString("note"));



							if(recordJson.has("created_at"))
								record.setCreatedDate(recordJson.getString("created_at"));

							if(recordJson.has("updated_at"))
								record.setModifiedDate(recordJson.getString("updated_at"));


							// The all-zero timestamp means no reminder and leaves remindAt unset.
							if(recordJson.has("remind_at"))
								if(recordJson.getString("remind_at")!=null && !recordJson.getString("remind_at").equals("0000-00-00 00:00:00"))
									record.setRemindAt(recordJson.getString("remind_at"));


							// flds become the record's sections, with only type, label and value
							// copied.
							if(recordJson.has("flds")){

								ArrayList<Account> fields = new ArrayList<Account>();

								JSONArray fieldsJson = recordJson.getJSONArray("flds");

								for(int j=0; j<fieldsJson.length(); j++){
									Account field = new Account();

									JSONObject item = fieldsJson.getJSONObject(j);


									if(item.has("type"))
										field.setType(item.getString("type"));
									if(item.has("label"))
										field.setLabel(item.getString("label"));
									if(item.has("value"))
										field.setValue(item.getString("value"));

									fields.add(field);
								}
								record.setSections(fields);
							}



							if(recordJson.has("tags")){


								JSONArray tagsJson = recordJson.getJSONArray("tags");
								ArrayList<Tag> tags = new ArrayList<Tag>();

								for(int j=0; j<tagsJson.length(); j++){
									JSONObject item = tagsJson.getJSONObject(j);

									Tag t = new Tag();

									if(item.has("id"))
										t.setId(item.getString("id"));
									if(item.has("record_id"))
										t.setRecordId(item.getString("record_id"));
									if(item.has("tag")){
										t.setLabel(item.getString("tag"));
										// Tags with an empty label are dropped, so the tag list
										// can be shorter than the array.
										if(t.getLabel().length()>0)
											tags.add(t);
									}

								}

								record.setTags(tags);
							}



							// matches() tests the whole key against one letter, so keys such as
							// "ab" or "a1" fall into the "#" group.
							m= pattern.matcher(key);
							
							if(m.matches())
								keyRecords.add(record);
							else
								otherRecords.add(record);

						}

						// A letter key whose array is empty adds no entry, so the map holds only
						// non-empty groups.
						if(!keyRecords.isEmpty())
							map.put(key, keyRecords);

					}
					
					
					// "#" is added after every key has been read. A server key of "#" does not
					// match the letter pattern, so its records also land in this list.
					if(otherRecords.size()>=1)
						map.put("#", otherRecords);

					Log.i("==", "== RecordMap Created");
				}
			}


		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new RequestException(ex);
		}

		return map;
	}




	/**
	 * Builds one Document from the "record" object and from several arrays that sit beside it in
	 * the response. teamNames and userNames may be null. They only supply names missing from team
	 * and permission entries.
	 */
	public Document parseRecord(String data, HashMap<String, String> teamNames, HashMap<String, String> userNames) throws RequestException{

		Document record = new Document();

		try{
			JSONObject responseObject = new JSONObject(data);


			// The body has already been parsed above, so invalid JSON fails before this status
			// check. Both paths end as RequestException.
			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}



			if(responseObject.has("record")){
				JSONObject jsonobject = null;

				// record may be an object or JSON text, and either form becomes jsonobject.
				if(responseObject.get("record") instanceof JSONObject)
					jsonobject  = responseObject.getJSONObject("record");
				else if(responseObject.get("record") instanceof String)
					jsonobject = new JSONObject(responseObject.getString("record"));

				if(jsonobject.has("id"))
					record.setId(jsonobject.getString("id"));

				if(jsonobject.has("user_id"))
					record.setOwnerId(jsonobject.getString("user_id"));

				if(jsonobject.has("organization_id"))
					record.setOrgId(jsonobject.getString("organization_id"));

				if(jsonobject.has("is_favorite"))
					record.setFavorite((jsonobject.getString("is_favorite").equals("1")) ? true : false);


				if(jsonobject.has("type_id"))
					record.setTypeId(jsonobject.getString("type_id"));

				if(jsonobject.has("image"))
					record.setImage(jsonobject.getString("image"));

				
				// cdnIcon is true only for the number 1, and a boolean value makes getInt fail the
				// whole parse.
				if(jsonobject.has("cdnIcon"))
					record.setCdnIcon((jsonobject.getInt("cdnIcon")==1));
				
				
				if(jsonobject.has("image_url"))
					record.setImageUrl(jsonobject.getString("image_url"));


				if(jsonobject.has("description"))
					record.setTitle(jsonobject.getString("description"));

				if(jsonobject.has("note"))
					record.setNote(jsonobject.getString("note"));

				if(jsonobject.has("file"))
					record.setFile(jsonobject.getString("file"));


				if(jsonobject.has("view_count"))
					record.setViewCount(jsonobject.getString("view_count"));



				if(jsonobject.has("remind_at"))
					if(jsonobject.getString("remind_at")!=null && !jsonobject.getString("remind_at").equals("0000-00-00 00:00:00"))
						record.setRemindAt(jsonobject.getString("remind_at"));





				// The creator keeps only id, name and image, and ends up as the Document's
				// creator.
				if(jsonobject.has("creator")){
					JSONObject item = jsonobject.getJSONObject("creator");
					Member member = new Member();

					if(item.has("id"))
						member.setId(item.getString("id"));
					if(item.has("name"))
						member.setName(item.getString("name"));	

					if(item.has("image")){
						// Image failures for the creator are contained. Unlike the other image
						// lists, the first size_200 entry wins because of the break.
						try{
							JSONArray images = new JSONArray(item.getString("image"));
							for(int j = 0; j < images.length(); j++){
								JSONObject item2 = images.getJSONObject(j);
								if(item2.has("size_200")){
									member.setImageUrl(item2.getString("size_200"));
									break;
								}
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					record.setCreator(member);
				}



				// The record type is stored as a Settings holding only name and id.
				if(jsonobject.has("type")){
					JSONObject item = jsonobject.getJSONObject("type");
					Settings type = new Settings();

					if(item.has("name"))
						type.name = item.getString("name");	
					if(item.has("id"))
						type.id = item.getString("id");	

					record.setSettings(type);
				}






				// Each detail becomes an Account field with id, record id, label, value, mask flag
				// and type.
				if(jsonobject.has("details")){


					JSONArray detailsJson = jsonobject.getJSONArray("details");
					ArrayList<Account> fields = new ArrayList<Account>();

					for(int j=0; j<detailsJson.length(); j++){
						JSONObject item = detailsJson.getJSONObject(j);
						Account field = new Account();


						if(item.has("id"))
							field.setId(item.getString("id"));

						if(item.has("record_id"))
							field.setRecordId(item.getString("record_id"));

						if(item.has("label"))
							field.setLabel(item.getString("label"));

						if(item.has("value")){
							field.setValue(item.getString("value"));
						}

						if(item.has("is_mask"))
							field.setMasked((item.getInt("is_mask") == 1) ? true : false);

						// When type is present it overrides is_mask: masked becomes true only for
						// password or secret in any case. So is_mask 1 with type "text" ends
						// unmasked, and a field with no type keeps is_mask.
						if(item.has("type")){
							field.setType(item.getString("type"));
							field.setMasked(( (field.getType().equalsIgnoreCase("password") || field.getType().equalsIgnoreCase("secret"))) ? true : false);
						}

						// Fields whose label and value are both null or blank are dropped.
						if((field.getLabel()!=null && field.getLabel().trim().length()>0) || (field.getValue()!=null && field.getValue().trim().length()>0))
							fields.add(field);
					}
					record.setSections(fields);
				}




				if(jsonobject.has("permissions") || jsonobject.has("permission")){


					// When both keys exist, the plural "permissions" is read.
					JSONArray permissionsJson = jsonobject.getJSONArray(jsonobject.has("permissions") ? "permissions" : "permission");
					ArrayList<Editor> editors = new ArrayList<Editor>();

					for(int j=0; j<permissionsJson.length(); j++){
						JSONObject item = permissionsJson.getJSONObject(j);
						Editor editor = new Editor();



						if(item.has("id"))
							editor.setId(item.getString("id"));

						if(item.has("record_id"))
							editor.setRecordId(item.getString("record_id"));

						if(item.has("user_id"))
							editor.setUserId(item.getString("user_id"));


						if(item.has("email"))
							editor.setEmail(item.getString("email"));

						// As in the other image lists, the last entry holding size_200 becomes the
						// editor's image url.
						if(item.has("image")){
							String image = item.getString("image");

							if(image!=null && !image.equals("null")){

								JSONArray images = new JSONArray(image);

								for(int k = 0; k < images.length(); k++){
									JSONObject item2 = images.getJSONObject(k);

									if(item2.has("size_200"))
										editor.setImageUrl(item2.getString("size_200"));
								}
							}
						}



						// permission is first read as an object. The catch below rereads the same
						// data when it comes as text.
						if(item.has("permission")){
							try{
								JSONObject permission = item.getJSONObject("permission");
								if(permission.has("canEdit"))
									editor.setCanEdit(permission.getBoolean("canEdit"));

								if(permission.has("canDelete"))
									editor.setCanDelete(permission.getBoolean("canDelete"));
							}catch(JSONException ex){
								// the permission may also arrive as a JSON string
								String permission = item.getString("permission");

								try{
									JSONObject permissionObj = new JSONObject(permission);

									if(permissionObj.has("canEdit"))
										editor.setCanEdit(permissionObj.getBoolean("canEdit"));

									if(permissionObj.has("canDelete"))
										editor.setCanDelete(permissionObj.getBoolean("canDelete"));
								}catch (Exception ex2) {
									ex2.printStackTrace();
								}
							}
						}




						// An editor is kept only with a name, either its own or one looked up in
						// userNames by the entry's id. Entries with neither are dropped.
						if(item.has("name")){
							editor.setName(item.getString("name"));
							editors.add(editor);
						}
						else if(userNames!=null && userNames.get(editor.getId())!=null){
							editor.setName(userNames.get(editor.getId()));
							editors.add(editor);
						}



					}
					// The editor list is stored through setKeywords.
					record.setKeywords(editors);
				}





				// These are the record's own team links, stored as SharedItem. The response-level
				// teams further down are separate.
				if(jsonobject.has("teams")){


					JSONArray teamsJson = jsonobject.getJSONArray("teams");
					ArrayList<SharedItem> teams = new ArrayList<SharedItem>();

					for(int j=0; j<teamsJson.length(); j++){
						JSONObject item = teamsJson.getJSONObject(j);
						SharedItem team = new SharedItem();

						if(item.has("id"))
							team.setId(item.getString("id"));

						if(item.has("record_id"))
							team.setRecordId(item.getString("record_id"));

						if(item.has("team_id"))
							team.setTeamId(item.getString("team_id"));

						if(item.has("name")){
							team.setName(item.getString("name"));								
						}else{
							// Without a name, team_id is looked up in teamNames. A miss, or a null
							// map, leaves the name unset.
							if(teamNames!=null && teamNames.get(team.getTeamId())!=null){
								team.setName(teamNames.get(team.getTeamId()));	
							}
						}

						if(item.has("members")){
							JSONArray membersJson = item.getJSONArray("members");
							ArrayList<Member> members = new ArrayList<Member>();

							for(int k = 0; k < membersJson.length(); k++){
								Member member = new Member();
								JSONObject item2 = membersJson.getJSONObject(k);


								if(item2.has("id"))
									member.setId(item2.getString("id"));
								if(item2.has("name"))
									member.setName(item2.getString("name"));						
								if(item2.has("email"))
									member.setEmail(item2.getString("email"));
								if(item2.has("is_creator"))
									member.setCreator(item2.getString("is_creator").equals("0") ? false : true);

								if(item2.has("image")){
									String image = item2.getString("image");

									if(image!=null && !image.equals("null")){

										JSONArray images = new JSONArray(image);

										for(int l = 0; l < images.length(); l++){
											JSONObject item3 = images.getJSONObject(l);

											if(item3.has("size_200"))
												member.setImageUrl(item3.getString("size_200"));
										}
									}
								}

								members.add(member);
							}

							team.setMembers(members);
						}

						teams.add(team);
					}
					// The shared teams go to photos, apart from the response-level teams stored
					// through setTeams below.
					record.setPhotos(teams);
				}





				if(jsonobject.has("tags")){
					JSONArray tagsJson = jsonobject.getJSONArray("tags");
					ArrayList<Tag> tags = new ArrayList<Tag>();

					for(int j=0; j<tagsJson.length(); j++){
						JSONObject item = tagsJson.getJSONObject(j);

						Tag t = new Tag();

						if(item.has("id"))
							t.setId(item.getString("id"));
						if(item.has("record_id"))
							t.setRecordId(item.getString("record_id"));
						if(item.has("tag")){
							t.setLabel(item.getString("tag"));
							if(t.getLabel().length()>0)
								tags.add(t);
						}
					}

					record.setTags(tags);
				}





				// Attachments are reset to null first, so a record without "files" reports null
				// rather than an empty list.
				record.setAttachments(null);

				if(jsonobject.has("files")){

					JSONArray filesJson = jsonobject.getJSONArray("files");
					ArrayList<Attachment> attachments = new ArrayList<Attachment>();

					for(int j=0; j<filesJson.length(); j++){
						JSONObject item = filesJson.getJSONObject(j);

						Attachment a = new Attachment();

						if(item.has("id"))
							a.setAttachmentId(item.getString("id"));
						if(item.has("record_id"))
							a.setRecordId(item.getString("record_id"));
						if(item.has("name"))
							a.setFileName(item.getString("name"));
						if(item.has("type"))
							a.setType(item.getString("type"));
						if(item.has("size"))
							a.setSize(item.getString("size"));

						attachments.add(a);
					}

					record.setAttachments(attachments);
				}

			}



			// comments_members, members, comments and teams sit beside "record", not inside it,
			// and are read even when "record" is absent.
			if(responseObject.has("comments_members")){

				ArrayList<Member> members = new ArrayList<Member>();

				JSONArray commentmembers = responseObject.getJSONArray("comments_members");

				for(int i = 0; i < commentmembers.length(); i++){
					JSONObject item = commentmembers.getJSONObject(i);

					Member member = new Member();

					if(item.has("id"))
						member.setId(item.getString("id"));

					if(item.has("name"))
						member.setName(item.getString("name"));

					if(item.has("email"))
						member.setEmail(item.getString("email"));




					if(item.has("image")){
						String image = item.getString("image");

						if(image!=null && !image.equals("null")){

							JSONArray images = new JSONArray(image);

							for(int j = 0; j < images.length(); j++){
								JSONObject item2 = images.getJSONObject(j);

								if(item2.has("size_200"))
									member.setImageUrl(item2.getString("size_200"));
							}
						}
					}


					// Creator flags differ by list. Here only the text "1" is true, members below
					// need a number equal to 1, and team members further down treat anything but
					// "0" as true.
					if(item.has("is_creator"))
						member.setCreator((item.getString("is_creator").equals("1")) ? true : false);



					members.add(member);
				}

				record.setCommentMembers(members);
			}





			if(responseObject.has("members")){

				JSONArray membersJson = responseObject.getJSONArray("members");


				ArrayList<Member> members = new ArrayList<Member>();

				for(int i = 0; i < membersJson.length(); i++){
					JSONObject item = membersJson.getJSONObject(i);


					Member m = new Member();

					if(item.has("id"))
						m.setId(item.getString("id"));

					if(item.has("name"))
						m.setName(item.getString("name"));

					if(item.has("email"))
						m.setEmail(item.getString("email"));




					if(item.has("image")){
						String image = item.getString("image");

						if(image!=null && !image.equals("null")){

							JSONArray images = new JSONArray(image);

							for(int j = 0; j < images.length(); j++){
								JSONObject item2 = images.getJSONObject(j);

								if(item2.has("size_200"))
									m.setImageUrl(item2.getString("size_200"));
							}
						}
					}



					// is_creator must be numeric or numeric text here. Other text makes getInt
					// fail and aborts the parse.
					if(item.has("is_creator"))
						m.setCreator((item.getInt("is_creator") == 1) ? true : false);



					members.add(m);				
				}

				record.setMembers(members);
				
			}




			if(responseObject.has("comments")){
				// parseComments returns null on any failure, so the comments may end up null even
				// though the key exists.
				record.setComments(parseComments(responseObject));
			}



			// Response-level teams are stored as Item with counts and members, unlike the
			// record-level SharedItem list.
			if(responseObject.has("teams")){
				JSONArray jsonlist = responseObject.getJSONArray("teams");
				ArrayList<Item> teams = new ArrayList<Item>();

				for(int i=0; i<jsonlist.length(); i++){
					Item team = new Item();
					JSONObject item = jsonlist.getJSONObject(i);

					if(item.has("id"))
						team.setId(item.getString("id"));
					if(item.has("name"))
						team.setName(item.getString("name"));		
					else{
						// Without a name, the team's own id is looked up in teamNames.
						if(teamNames!=null && teamNames.get(team.getId())!=null){
							team.setName(teamNames.get(team.getId()));
						}
					}


					if(item.has("user_id"))
						team.setUserId(item.getString("user_id"));

					if(item.has("userCount"))
						team.setUserCount(item.getInt("userCount"));

					
					if(item.has("is_creator"))
						team.setCreator(item.getInt("is_creator") == 1 ? true : false);


					if(item.has("members")){
						JSONArray membersJson = item.getJSONArray("members");
						ArrayList<Member> members = new ArrayList<Member>();

						for(int j=0; j<membersJson.length(); j++){
							Member member = new Member();
							JSONObject item2 = membersJson.getJSONObject(j);

							if(item2.has("id"))
								member.setId(item2.getString("id"));
							if(item2.has("name"))
								member.setName(item2.getString("name"));						
							if(item2.has("email"))
								member.setEmail(item2.getString("email"));
							if(item2.has("is_creator"))
								member.setCreator(item2.getString("is_creator").equals("0") ? false : true);

							if(item2.has("image")){
								String image = item2.getString("image");

								if(image!=null && !image.equals("null")){

									JSONArray images = new JSONArray(image);

									for(int k = 0; k < images.length(); k++){
										JSONObject item3 = images.getJSONObject(k);

										if(item3.has("size_200"))
											member.setImageUrl(item3.getString("size_200"));
									}
								}
							}

							members.add(member);
						}

						team.setMembers(members);
					}


					teams.add(team);
				}

				record.setTeams(teams);
			}



			// This top-level value must be a boolean or the text true/false for getBoolean. It
			// overrides nothing else on the record.
			if(responseObject.has("hasPermission")){
				record.setHasPermission((responseObject.getBoolean("hasPermission")));
			}

		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new RequestException(ex);
		}



		return record;
	}



	/**
	 * Returns null, not an empty list, when the body has no "users" key. parseMembers never
	 * throws, so a bad entry only shortens the list.
	 */
	ArrayList<Member> parseUsers(String data) throws RequestException {

		try {
			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}

			ArrayList<Member> users =  null;

			JSONObject jsonobject = new JSONObject(data);

			if(jsonobject.has("users")){

				JSONArray userArr = jsonobject.getJSONArray("users");

				users      = parseMembers(userArr);
			}


			return users;

		}catch (RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch(Exception ex){
			throw new RequestException(ex);
		}

	}

	/**
	 * For a team, organization_id goes to orgId, created_at to createdAt, updated_at to updatedAt,
	 * isTeamAdmin to admin, and the team's own "users" array to members. The outer "creator" and
	 * "users" are read separately.
	 */
	Item parseTeam(String data) throws RequestException{
		Item team = new Item();

		try {
			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}

			JSONObject jsonobject = new JSONObject(data);

			// Without "team", the id, name and dates stay unset, but the creator and outer users
			// below are still read.
			if(jsonobject.has("team")){
				JSONObject teamObj = jsonobject.getJSONObject("team");

				if(teamObj.has("id"))
					team.setId(teamObj.getString("id"));

				if(teamObj.has("organization_id"))
					team.setOrgId(teamObj.getString("organization_id"));


				if(teamObj.has("name"))
					team.setName(teamObj.getString("name"));

				if(teamObj.has("created_at"))
					team.setCreatedAt(teamObj.getString("created_at"));

				if(teamObj.has("updated_at"))
					team.setUpdatedAt(teamObj.getString("updated_at"));
				
				
				// isTeamAdmin goes through getBoolean, which takes a boolean or the text
				// true/false. Any other value fails the whole parse.
				if(teamObj.has("isTeamAdmin"))
					team.setAdmin(teamObj.getBoolean("isTeamAdmin"));

				if(teamObj.has("users")){
					JSONArray jsonUsers = teamObj.getJSONArray("users");
					team.setMembers(parseMembers(jsonUsers));
				}
			}
				
				
				
			//creator
			if(jsonobject.has("creator")){
				// Any creator failure is swallowed and leaves the owner unset.
				try{
					JSONObject creatorObj = jsonobject.getJSONObject("creator");

					Member creator = new Member();

					if(creatorObj.has("id"))
						creator.setId(creatorObj.getString("id"));
					if(creatorObj.has("team_id"))
						creator.setTeamId(creatorObj.getString("team_id"));
					if(creatorObj.has("user_id"))
						creator.setUserId(creatorObj.getString("user_id"));
					if(creatorObj.has("is_creator"))
						creator.setCreator((creatorObj.getString("is_creator").equals("1")));
					if(creatorObj.has("is_admin"))
						creator.setAdmin((creatorObj.getString("is_admin").equals("1")));
					if(creatorObj.has("created_at"))
						creator.setCreatedAt(creatorObj.getString("created_at"));					
					if(creatorObj.has("name"))
						creator.setName(creatorObj.getString("name"));
					if(creatorObj.has("email"))
						creator.setEmail(creatorObj.getString("email"));

					team.setOwner(creator);
				}catch(Exception ex){}
			}



			// This runs after the team block, so when present, these members replace the ones read
			// from team.users.
			if(jsonobject.has("users")){

				// Any failure in this object path, including a bad member value, sends control to
				// the catch, which rereads users as an array. If that fails too, the outer catch
				// wraps the error.
				try{
					JSONObject jsonUsers = jsonobject.getJSONObject("users");

					ArrayList<Member> users = new ArrayList<Member>();

					Iterator<?> subKeys = jsonUsers.keys();

					while( subKeys.hasNext() ){

						Member member = new Member();
						String subKey = (String)subKeys.next();
						JSONObject user = jsonUsers.getJSONObject(subKey);


						if(user.has("id"))
							member.setId(user.getString("id"));
						if(user.has("team_id"))
							member.setTeamId(user.getString("team_id"));
						if(user.has("user_id"))
							member.setUserId(user.getString("user_id"));
						if(user.has("is_creator"))
							member.setCreator((user.getString("is_creator").equals("1")));
						if(user.has("is_admin"))
							member.setAdmin((user.getString("is_admin").equals("1")));
						if(user.has("created_at"))
							member.setCreatedAt(user.getString("created_at"));					
						if(user.has("name"))
							member.setName(user.getString("name"));
						if(user.has("email"))
							member.setEmail(user.getString("email"));

						users.add(member);
					}


					team.setMembers(users);
				}catch(Exception ex){
					// "users" may also come as an array instead of an object
					JSONArray jsonUsers = jsonobject.getJSONArray("users");

					ArrayList<Member> users = new ArrayList<Member>();

					for(int i = 0; i < jsonUsers.length(); i++){

						JSONObject user = jsonUsers.getJSONObject(i);

						Member member = new Member();




						if(user.has("id"))
							member.setId(user.getString("id"));
						if(user.has("team_id"))
							member.setTeamId(user.getString("team_id"));
						if(user.has("user_id"))
							member.setUserId(user.getString("user_id"));
						if(user.has("is_creator"))
							member.setCreator((user.getString("is_creator").equals("1")));
						if(user.has("is_admin"))
							member.setAdmin((user.getString("is_admin").equals("1")));
						if(user.has("created_at"))
							member.setCreatedAt(user.getString("created_at"));					
						if(user.has("name"))
							member.setName(user.getString("name"));
						if(user.has("email"))
							member.setEmail(user.getString("email"));

						users.add(member);
					}


					team.setMembers(users);
				}




			}




		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RequestException(ex);
		}


		return team;
	}






	/**
	 * Maps each entry to a Member, with creator and admin true only for "1". The first
	 * JSONException stops the loop, and the members read so far are returned, so no JSONException
	 * leaves this method.
	 */
	ArrayList<Member> parseMembers(JSONArray userArr){
		ArrayList<Member> users =  new ArrayList<Member>();
		try {
			for(int i = 0; i < userArr.length(); i++){
				JSONObject item = userArr.getJSONObject(i);
				Member user = new Member();



				if(item.has("id"))
					user.setId(item.getString("id"));

				if(item.has("team_id"))
					user.setTeamId(item.getString("team_id"));

				if(item.has("user_id"))
					user.setUserId(item.getString("user_id"));


				if(item.has("is_creator"))
					user.setCreator((item.getString("is_creator").equals("1")));

				if(item.has("is_admin"))
					user.setAdmin((item.getString("is_admin").equals("1")));

				if(item.has("created_at"))
					user.setCreatedAt(item.getString("created_at"));					

				if(item.has("name"))
					user.setName(item.getString("name"));

				if(item.has("email"))
					user.setEmail(item.getString("email"));

				users.add(user);
			}


		} catch (JSONException e) {}

		return users;
	}



	/**
	 * Returns null only for null data. A JSONException is printed and the list built so far is
	 * returned. Mapping: id goes to id, name to name, user_id to userId, organization_id to
	 * orgId, shared "1" to shared, template labels to values and template types to headers.
	 */
	ArrayList<Settings> parseRecordTypes(String data) throws RequestException{



		ArrayList<Settings> recordTypesList = new ArrayList<Settings>();



		if(data==null)
			return null;


		try{		 
			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}

			JSONObject jsonobject = new JSONObject(data);

			// Types come as an array under "response". Without that key the list stays empty,
			// which differs from the null returned for a null body.
			if(jsonobject.has("response")){


				JSONArray jsonlist = jsonobject.getJSONArray("response");

				for(int i=0; i<jsonlist.length(); i++){
					JSONObject item = jsonlist.getJSONObject(i);
					Settings type = new Settings();


					if(item.has("id"))
						type.id = (item.getString("id"));
					if(item.has("name"))
						type.name = (item.getString("name"));	
					if(item.has("user_id"))
						type.userId = (item.getString("user_id"));	
					if(item.has("organization_id"))
						type.orgId = (item.getString("organization_id"));	
					if(item.has("shared"))
						type.shared = (item.getString("shared").equals("1") ? true : false);

					if(item.has("template")){

						ArrayList<String> labels = new ArrayList<String>();
						ArrayList<String> types = new ArrayList<String>();

						String template = item.getString("template");
						// template is JSON text. getString also returns an embedded array as its
						// text, so both forms parse.
						JSONArray templateArray = new JSONArray(template);

						for(int j = 0; j < templateArray.length(); j++){



							JSONObject templateObj = templateArray.getJSONObject(j);

							// labels and types fill independently. An entry lacking one of them
							// leaves the two lists with different lengths and no longer aligned by
							// index.
							if(templateObj.has("label"))
								labels.add(templateObj.getString("label"));

							if(templateObj.has("type"))
								types.add(templateObj.getString("type"));

						}

						type.values = labels;
						type.headers = types;
					}



					recordTypesList.add(type);
				}
			}

		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return recordTypesList;
	}



	/**
	 * Multi-factor fields go to twoFactorRequired, twoFactorType, twoFactorToken and cellPhone, as
	 * in parseUser. oauth_upgrade goes to score, id_token to zone, google_code to avatar and user_id
	 * to userId.
	 */
	Detail parseVerification(String data) throws RequestException{
		Detail verify = new Detail();

		try{
			JSONObject jsonobject = new JSONObject(data);


			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}

			//multi factor
			if(jsonobject.has("multiFactorForced")){

				if(jsonobject.has("multiFactorForced"))
					verify.setTwoFactorRequired(jsonobject.getBoolean("multiFactorForced"));

				if(jsonobject.has("multiFactorType"))
					verify.setTwoFactorType(jsonobject.getString("multiFactorType"));

				if(jsonobject.has("multiFactorToken"))
					verify.setTwoFactorToken(jsonobject.getString("multiFactorToken"));

				if(jsonobject.has("cellphone"))
					verify.setCellPhone(jsonobject.getString("cellphone"));
			}



			if(jsonobject.has("oauth_upgrade")){

				verify.setScore(jsonobject.getString("oauth_upgrade"));


				// Only the text "1" enters the upgrade branch. Any other value is kept as the
				// score on the Detail built so far.
				if(verify.getScore().equals("1")){
					if(jsonobject.has("user")){
						// A user upgrade replaces the whole Detail, dropping the multi-factor
						// values set above. The score is then written again because parseUser
						// never sets it. The id_token, google_code and user_id reads come after
						// this replacement so they survive it, and user_id overrides the user id
						// that parseUser set.
						verify = parseUser(jsonobject);						
					}

					verify.setScore(jsonobject.getString("oauth_upgrade"));


				}
			}

			if(jsonobject.has("id_token")){
				verify.setZone(jsonobject.getString("id_token"));
			}

			if(jsonobject.has("google_code")){
				verify.setAvatar(jsonobject.getString("google_code"));
			}

			if(jsonobject.has("user_id")){
				verify.setUserId(jsonobject.getString("user_id"));
			}

		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch(Exception ex){
			throw new RequestException(ex);
		}


		return verify;
	}






	/**
	 * Returns the link value, or null when it is absent. An error status or invalid JSON throws
	 * RequestException.
	 */
	String parseLink(String data) throws RequestException{

		String link = null;

		try{
			JSONObject jsonobject = new JSONObject(data);

			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}

			if(jsonobject.has("link")){
				link = jsonobject.getString("link");
			}

		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch(Exception ex){
			throw new RequestException(ex);
		}


		return link;
	}




	/**
	 * Gives a status only when the body has a "response" key. A body without one, or one that is
	 * not JSON, gives null, which callers treat as no error.
	 */
	ResponseStatus parseErrorResponse(String response){

		ResponseStatus status = new ResponseStatus();

		try {
			JSONObject responseobj = new JSONObject(response);

			if(responseobj.has("response")){

				// getString turns an object or array under "response" into its JSON text. So
				// success bodies that carry data there also produce a non-null status, and callers
				// go on to compare its status with "error".
				status.message = responseobj.getString("response");

				// status stays null when the key is missing. Callers call equalsIgnoreCase on it,
				// so they rely on "status" being present whenever "response" is.
				if(responseobj.has("status"))
					status.status = responseobj.getString("status");

				return status;
			}else
				return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}



	/**
	 * All parsing finishes before the key is unwrapped and anything is written, so a malformed
	 * body or a server error writes nothing. Records are keyed by id, and a later record with the
	 * same id replaces the earlier one. teamIdsByRecord holds each record's team_id values, and
	 * these are written only when saveRecordTeamLinks is set.
	 */
	public void saveRecords(String data, byte[] keyBytes, boolean saveRecordTeamLinks, boolean secure, Context context) throws RequestException {
		TreeMap<String,String> map = new TreeMap<String,String>();
		TreeMap<String,ArrayList<String>> teamIdsByRecord = new TreeMap<String,ArrayList<String>>();

		JSONObject record, jsonobject;

		try{
			jsonobject = new JSONObject(data);

			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}


			if(jsonobject.has("records")){

				JSONObject records = jsonobject.optJSONObject("records");

				if(records!=null){
					Iterator<?> keys = records.keys();

					while( keys.hasNext() ){
						// The group key is not kept, so records from every group land in the same
						// map.
						JSONArray jsonlist = records.getJSONArray( (String)keys.next() );

						for(int i=0; i<jsonlist.length(); i++){
							record =  jsonlist.getJSONObject(i);

							String key = null;

							if(record.has("id")){
								key = record.getString("id");

								// The stored value is the record's full JSON text, with its teams
								// included.
								map.put(record.getString("id"), record.toString());
							}

							// A record without teams still gets an empty list, so the link table
							// sees every parsed record.
							ArrayList<String> teams = new ArrayList<String>();

							if(record.has("teams")){
								JSONArray teamList = record.getJSONArray("teams");

								for(int j = 0; j < teamList.length(); j++){
									JSONObject team = teamList.getJSONObject(j);

									if(team.has("team_id"))
										teams.add(team.getString("team_id"));
								}
							}

							// A record needs an id here. A TreeMap rejects a null key, and that
							// failure is thrown as RequestException before anything is saved.
							teamIdsByRecord.put(key, teams);
						}
					}
				}
			}else if(jsonobject.has("record")){
				JSONObject record2 = jsonobject.optJSONObject("record");

				if(record2!=null){

					String key = null;

					if(record2.has("id")){
						key = record2.getString("id");

						map.put(record2.getString("id"), record2.toString());
					}

					ArrayList<String> teams = new ArrayList<String>();

					if(record2.has("teams")){
						JSONArray teamList = record2.getJSONArray("teams");

						for(int j = 0; j < teamList.length(); j++){
							JSONObject team = teamList.getJSONObject(j);

							if(team.has("team_id"))
								teams.add(team.getString("team_id"));
						}
					}

					teamIdsByRecord.put(key, teams);
				}
			}



			// The wrapper is built on the "teamsid" alias, unwraps keyBytes into the record key,
			// and is itself passed on to the database.
			KeyWrapper kw = new KeyWrapper(context, "teamsid");
			SecretKey key = kw.unwrapKey(keyBytes);

			TeamsDatabase db  = new TeamsDatabase(context);


			db.saveRecords(map, saveRecordTeamLinks, secure, key, kw);

			// The links are written by a second TeamsDatabase instance, after the records.
			if(saveRecordTeamLinks)
				new TeamsDatabase(context).saveRecordTeamLinks(teamIdsByRecord, secure);	
		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch (Exception ex) {
			throw new RequestException(ex);
		}

	}




	/**
	 * Stores an id-to-name map built from the "members" array. A later entry with the same id
	 * overwrites the earlier name. The database is touched only when "members" exists.
	 */
	public void saveMembers(String data, Context context) throws RequestException {
		TreeMap<String,String> map = new TreeMap<String,String>();
		JSONObject member, jsonobject;

		try{
			jsonobject = new JSONObject(data);

			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}


			if(jsonobject.has("members")){
				JSONArray members = jsonobject.getJSONArray("members");

				for(int i = 0; i < members.length(); i++){
					member = members.getJSONObject(i);						

					String id = null;
					String name = null;

					if(member.has("id"))
						id = member.getString("id");

					if(member.has("name"))
						name = member.getString("name");

					// An entry without an id puts a null key, which TreeMap rejects. The save then
					// fails as RequestException before the database call.
					map.put(id, name);
				}

				TeamsDatabase db  = new TeamsDatabase(context);

				db.saveUserNames(map);
			}

		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch (Exception ex) {
			throw new RequestException(ex);
		}

	}



	/**
	 * Works like saveMembers for the "teams" array: an id-to-name map, the last duplicate wins,
	 * and nothing is written without "teams".
	 */
	public void saveTeams(String data, Context context) throws RequestException {
		TreeMap<String,String> map = new TreeMap<String,String>();
		JSONObject team, jsonobject;

		try{
			jsonobject = new JSONObject(data);

			ResponseStatus status = parseErrorResponse(data);

			if( (status != null) &&  status.status.equalsIgnoreCase("error")){
				throw new RequestException(1026, status.message, "");
			}


			if(jsonobject.has("teams")){
				JSONArray members = jsonobject.getJSONArray("teams");

				for(int i = 0; i < members.length(); i++){
					team = members.getJSONObject(i);						

					String id = null;
					String name = null;

					if(team.has("id"))
						id = team.getString("id");

					if(team.has("name"))
						name = team.getString("name");

					// Names may be null when an entry lacks "name", but every entry needs an id
					// for the TreeMap.
					map.put(id, name);
				}

				TeamsDatabase db  = new TeamsDatabase(context);

				db.saveTeamNames(map);
			}

		}catch(RequestException e){
			throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
		}catch (Exception ex) {
			throw new RequestException(ex);
		}

	}





/**
 * The profile sits under a "response" object, so parseErrorResponse always returns a status here
 * and only an "error" status stops the parse. The fields map the same way as in parseUser, except
 * that there is no cellphone and the last images entry with size_200 goes to profilePicUrl.
 */
public Detail parseProfile(String data) throws RequestException {

	try{
		JSONObject jsonobject = new JSONObject(data);

		ResponseStatus status = parseErrorResponse(data);

		if( (status != null) &&  status.status.equalsIgnoreCase("error")){
			throw new RequestException(1026, status.message, "");
		}


		Detail user = new Detail();

		if(jsonobject.has("response")){
			JSONObject response = jsonobject.getJSONObject("response");
			
			
			if(response.has("images")){

				// Image failures are contained. They leave profilePicUrl unset, or at the last
				// size_200 entry read before the failure.
				try{
					JSONArray images = response.getJSONArray("images");

					for(int i = 0; i < images.length(); i++){
						JSONObject img = images.getJSONObject(i);

						if(img.has("size_200"))
							user.setProfilePicUrl(img.getString("size_200"));

					}
				}catch(Exception ex){ex.printStackTrace();} 

			}
			
			
			

			// The multi-factor flags are read from the nested response object, not from the top
			// level as in parseUser.
			if(response.has("multiFactorForced")){
				user.setTwoFactorRequired(response.getBoolean("multiFactorForced"));
			}

			if(response.has("multiFactorType")){
				user.setTwoFactorType(response.getString("multiFactorType"));
			}

			if(response.has("multiFactorToken"))
				user.setTwoFactorToken(response.getString("multiFactorToken"));




			if(response.has("id"))
				user.setUserId(response.getString("id"));

			if(response.has("email"))
				user.setEmail(response.getString("email"));

			if(response.has("google_apps"))
				user.setVerified((response.getString("google_apps").equals("1")) ? true : false);

			if(response.has("name"))
				user.setName(response.getString("name"));		

			if(response.has("first_name"))
				user.setLocation(response.getString("first_name"));	

			if(response.has("last_name"))
				user.setMode(response.getString("last_name"));

			if(response.has("secretKey"))
				user.setBio(response.getString("secretKey"));


			if(response.has("selectedOrganization")){
				Organization org = new Organization();

				try{

					JSONObject orgData = response.getJSONObject("selectedOrganization"); 

					if(orgData.has("id"))
						org.setId(orgData.getString("id"));

					if(orgData.has("name"))
						org.setName(orgData.getString("name"));

					if(orgData.has("userCount"))
						org.setUserCount(orgData.getString("userCount"));

					if(orgData.has("recordCount"))
						org.setRecordCount(orgData.getString("recordCount"));

					if(orgData.has("isCreator"))
						org.setCreator((orgData.getString("isCreator")));


					if(orgData.has("logo_url"))
						org.setLogoUrl((orgData.getString("logo_url")));

					if(orgData.has("logo"))
						org.setLogo((orgData.getString("logo")));

					if(orgData.has("key"))
						org.setKey((orgData.getString("key")));



				}catch(Exception ex){
					ex.printStackTrace();
				}

				user.setOrganization(org);

			}

			// parseTeams reads the teams array of the nested response object.
			if(response.has("teams")){
				user.setTeams(parseTeams(response));
			}

			if(response.has("last_login")){
				user.setOwnerEmail(response.getString("last_login"));
			}			

		}
		
		
		return user;
	}catch(RequestException e){
		throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
	}catch (Exception ex) {
		throw new RequestException(ex);
	}
	

}




/**
 * Maps the "response" array to Notification entries and returns an empty list when "response" is
 * absent. An error status or any parse failure throws RequestException.
 */
public ArrayList<Notification> parseNotifications(String data, Context context) throws RequestException {

	try{
		JSONObject jsonobject = new JSONObject(data);

		ResponseStatus status = parseErrorResponse(data);

		if( (status != null) &&  status.status.equalsIgnoreCase("error")){
			throw new RequestException(1026, status.message, "");
		}
		
		ArrayList<Notification> messages = new ArrayList<Notification>();
				
		
		if(jsonobject.has("response")){
			// response must be an array here. An object throws and is wrapped.
			JSONArray response = jsonobject.getJSONArray("response");
			 
		
		for(int i = 0; i < response.length(); i++){
			JSONObject item = response.getJSONObject(i);
			
			Notification notification = new Notification();
			

		if(item.has("id"))
			notification.setId(item.getString("id"));
		if(item.has("user_id"))
			notification.setUserId(item.getString("user_id"));
		if(item.has("notify_to"))
			notification.setNotifyTo(item.getString("notify_to"));
		if(item.has("team_id"))
			notification.setTeamId(item.getString("team_id"));
		if(item.has("record_id"))
			notification.setRecordId(item.getString("record_id"));
		if(item.has("key"))
			notification.setKey(item.getString("key"));
		// message goes to action, readed to readed, created_at to date, creator to userName,
		// team_name to teamName and timeElapsed to relativeTime.
		if(item.has("message"))
			notification.setAction(item.getString("message"));
		if(item.has("readed"))
			notification.setReaded(item.getString("readed"));
		if(item.has("created_at"))
			notification.setDate(item.getString("created_at"));
		if(item.has("creator"))
			notification.setUserName(item.getString("creator"));
		
		//profile
		if(item.has("profile"))
			notification.setUserImage(item.getString("profile"));
		
		
		// The raw profile text is stored first and then replaced by the last size_200 url. So an
		// empty array keeps the raw text as userImage, and the text "null" keeps the text "null".
		if(item.has("profile")){
			String image = item.getString("profile");

			if(image!=null && !image.equals("null")){

				// profile must be the text "null" or a JSON array. Any other text fails here and
				// aborts the whole parse.
				JSONArray images = new JSONArray(image);

				if(images!=null){
				for(int k = 0; k < images.length(); k++){
					JSONObject item2 = images.getJSONObject(k);

					if(item2.has("size_200"))
						notification.setUserImage(item2.getString("size_200"));
				}
				}
			}
		}
		//team
		if(item.has("team_name"))
			notification.setTeamName(item.getString("team_name"));
		//record
			if(item.has("record"))
				notification.setRecord(item.getString("record"));
			//timeelapsed
			if(item.has("timeElapsed"))
				notification.setRelativeTime(item.getString("timeElapsed"));
			
			
			messages.add(notification);
		}
		}
		
		
		
		
			return messages;
			
}catch(RequestException e){
	throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
}catch (Exception ex) {
	throw new RequestException(ex);
}}




/**
 * Returns null when the object has no "comments" key, and also on any failure, which discards the
 * comments already read. Callers get either a complete list or null.
 */
ArrayList<Comment> parseComments(JSONObject item){
	try{
	if(item.has("comments")){
		JSONArray commentsArr = item.getJSONArray("comments");
		
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		for(int i = 0; i < commentsArr.length(); i++){
			Comment comment = new Comment();
			
			JSONObject commentObj = commentsArr.getJSONObject(i);
			
			if(commentObj.has("id"))
				comment.setId(commentObj.getString("id"));
			if(commentObj.has("user_id"))
				comment.setUserId(commentObj.getString("user_id"));
			if(commentObj.has("record_id"))
				comment.setRecordId(commentObj.getString("record_id"));
			if(commentObj.has("organization_id"))
				comment.setOrganizationId(commentObj.getString("organization_id"));
			if(commentObj.has("parent_id"))
				comment.setParentId(commentObj.getString("parent_id"));
			if(commentObj.has("comment"))
				comment.setText(commentObj.getString("comment"));
			if(commentObj.has("created_at"))
				comment.setCreatedAt(commentObj.getString("created_at"));
			if(commentObj.has("user_name"))
				comment.setUserName(commentObj.getString("user_name"));
			if(commentObj.has("user_image")){
				String image = commentObj.getString("user_image");

				if(image!=null && !image.equals("null")){

					JSONArray images = new JSONArray(image);

					if(images!=null){
					for(int k = 0; k < images.length(); k++){
						JSONObject item2 = images.getJSONObject(k);

						if(item2.has("size_200"))
							comment.setUserImage(item2.getString("size_200"));
					}
					}
				}
			}
			
			comments.add(comment);
		}
		
		return comments;
	}
	}catch(Exception ex){return null;}
	
	return null;
}






/**
 * Returns null when there is no "response" key. Otherwise each entry becomes one Addon, with name
 * going to userName and image to profilePicUrl.
 */
ArrayList<Addon> parseAddons(String data) throws RequestException {
	try {
		JSONObject jsonobject = new JSONObject(data);

		ResponseStatus status = parseErrorResponse(data);

		if( (status != null) &&  status.status.equalsIgnoreCase("error")){
			throw new RequestException(1026, status.message, "");
		}



		if(jsonobject.has("response")){

			ArrayList<Addon> addons = new ArrayList<Addon>();

			JSONArray jsonlist = jsonobject.getJSONArray("response");

			for(int i=0; i<jsonlist.length(); i++){
				Addon addon = new Addon();

				JSONObject item = jsonlist.getJSONObject(i);




				if(item.has("description"))
					addon.setDescription(item.getString("description"));
				if(item.has("created_at"))
					addon.setCreatedAt(item.getString("created_at"));
				if(item.has("description"))
					addon.setDescription(item.getString("description"));
				if(item.has("name"))
					addon.setUserName(item.getString("name"));
				if(item.has("image"))
					addon.setProfilePicUrl(item.getString("image"));




				addons.add(addon);		 

			}

			return addons;
		}

		else {


			// A missing "response" returns null, unlike parseNotifications, which returns an empty
			// list in that case.
			return null;
		}


	}catch(RequestException e){
		throw new RequestException(e.getErrorCode(), e.getErrorMessage(), "");
	}catch (Exception ex) {
		ex.printStackTrace();
		throw new RequestException(ex);
	}



}



	/**
	 * A plain holder for the body's status and message. It is an inner class, so it is created
	 * from a ResponseParser instance.
	 */
	public class ResponseStatus{
		/**
		 * The "status" text, which callers compare with "error" ignoring case.
		 */
		String status;
		/**
		 * The "response" text, used as the RequestException message when the status is an error.
		 */
		String message;
	}

}
