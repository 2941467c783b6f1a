/*
 * Stores a user's enrollment credentials and application settings in a key-value store whose get,
 * set, remove and save are supplied by a subclass. enroll writes every credential field and an
 * "enrolled" marker, then calls save; unenroll removes a subset of those keys and saves. The
 * getters cast the stored values back to their expected types, and the label getters fall back
 * from account label to application label to application name.
 */
package com.brinorio;

import com.brinorio.data.Item;
import com.brinorio.data.ObjectStore;

public abstract class Settings {

	protected abstract Object get(String key);

	/**
	 * Replace the value of the given key.
	 */
	protected abstract void set(String key, Object value);
	
	protected abstract void remove(String key);
	
	/** 
	 * Save any pending updates.
	 */
	public abstract void save();

	/**
	 * The enrollment and user ids arrive as byte strings and are stored as UUIDs; "enrolled" is
	 * set to 1L because isEnrolled only checks that the key is present. save runs once, after all
	 * the sets.
	 */
	public void enroll(Message.UserCredentials user) {
		set("user_id", UUID.from(user.getEnrollmentId().toByteArray()));
		set("user_name", user.getUserName());
		set("user_key", user.getPassword());
		set("post_number", user.getPostNumber());
		set("user_type", user.getUserType());
		set("user_obj_id", UUID.from(user.getUserId().toByteArray()));
		set("account_id", user.getAccountId());
		set("account_label", user.getAccountLabel());
		set("enrolled", 1L);
		save();
	}
	
	public void unenroll() {
		remove("user_id");
		remove("user_name");
		remove("user_key");
		remove("enrolled");
		remove("post_number");
		remove("user_type");
		remove("user_obj_id");
		save();
	}
	
	public UUID getEnrollmentId() {
		return (UUID)get("user_id");
	}
	
	/**
	 * Returns 0 when no key is stored; the cast requires user_key to hold a Long.
	 */
	public long getKey() {
		Long key = (Long)get("user_key");
		return (key == null ? 0 : key.longValue());
	}
	
	public UUID getUserId() {
		return (UUID)get("user_obj_id");
	}
	
	/**
	 * Looks the user up by the stored type and id, so it needs both to have been set by enroll.
	 */
	public Item getUserObject(ObjectStore server) {
		return (server == null ? null : server.get(getUserType(), getUserId()));	
	}

	public String getUserName(ObjectStore server) {
		Item user = getUserObject(server);
		// Prefers the live item's display name and uses the name saved at enrollment only when no
		// item is found or no store is given.
		return (user == null ? (String)get("user_name") : user.getDisplay());
	}
	
	public String getBaseURL() {
		return (String)get("base_url");
	}
	
	public String getUserType() {
		return (String)get("user_type");
	}
	
	public boolean isEnrolled() {
		// Only the presence of the key counts, not its value.
		return get("enrolled") != null;
	}
	
	public void setBaseURL(String baseURL) {
		set("base_url", baseURL);
	}
	
	public void setApplicationName(String name) {
		set("app", name);
	}
	
	public String getApplicationName() {
		return (String)get("app");
	}

	public String getAccountId() {
		return (String)get("account_id");
	}

	public String getApplicationLabel() {
		// Falls back to the application name when no label is set.
		String label = (String)get("app_label");
		if (label == null) {
			label = getApplicationName();
		}
		return label;
	}

	public void setApplicationLabel(String label) {
		set("app_label", label);
	}
	
	public String getAccountLabel() {
		// The fallback chain is account_label, then app_label, then app.
		String label = (String)get("account_label");
		if (label == null) {
			label = getApplicationLabel();
		}
		return label;
	}
}
