package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the six trip types. Holds the fields every trip shares; each subclass adds its own
 * fields, stores them as one "append" string and reads the parcel back in its own CREATOR.
 * Two trips are equal when their event_id is equal.
 */
public abstract class BaseTrip implements Parcelable {
	String name = "";
	String type = "";
	String event_id = "";
	String time_start = "";
	String time_end = "";
	String update_time = "";
	String is_delete = "";
	String parent_id = "";
	String has_accepted = "";
	String has_read = "";
	String remark = "";
	String inviter_image = "";
	String inviter_name = "";
	String is_cancel = "";
	String inviter_id = "";
	String inviter_title = "";
	String inviter_phone = "";
	String inviter_company = "";
	String last_msg_date = "";
	ArrayList<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public String getTime_start() {
		return time_start;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public String getTime_end() {
		return time_end;
	}

	public void setTime_end(String time_end) {
		this.time_end = time_end;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getIs_delete() {
		return is_delete;
	}

	public void setIs_delete(String is_delete) {
		this.is_delete = is_delete;
	}

	public String getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public String getHas_accepted() {
		return has_accepted;
	}

	public void setHas_accepted(String has_accepted) {
		this.has_accepted = has_accepted;
	}

	public String getHas_read() {
		return has_read;
	}

	public void setHas_read(String has_read) {
		this.has_read = has_read;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getInviter_image() {
		return inviter_image;
	}

	public void setInviter_image(String inviter_image) {
		this.inviter_image = inviter_image;
	}

	public String getInviter_name() {
		return inviter_name;
	}

	public void setInviter_name(String inviter_name) {
		this.inviter_name = inviter_name;
	}

	public String getIs_cancel() {
		return is_cancel;
	}

	public void setIs_cancel(String is_cancel) {
		this.is_cancel = is_cancel;
	}

	public String getInviter_id() {
		return inviter_id;
	}

	public void setInviter_id(String inviter_id) {
		this.inviter_id = inviter_id;
	}

	public String getInviter_title() {
		return inviter_title;
	}

	public void setInviter_title(String inviter_title) {
		this.inviter_title = inviter_title;
	}

	public String getInviter_phone() {
		return inviter_phone;
	}

	public void setInviter_phone(String inviter_phone) {
		this.inviter_phone = inviter_phone;
	}

	public String getInviter_company() {
		return inviter_company;
	}

	public void setInviter_company(String inviter_company) {
		this.inviter_company = inviter_company;
	}

	public String getLast_msg_date() {
		return last_msg_date;
	}

	/** null (a stored trip whose messages were never opened) is kept as "", no date. */
	public void setLast_msg_date(String last_msg_date) {
		this.last_msg_date = last_msg_date == null ? "" : last_msg_date;
	}

	public ArrayList<HashMap<String, String>> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<HashMap<String, String>> members) {
		this.members = members;
	}

	/**
	 * The subclass fields joined into the one string kept in the "append" column.
	 */
	public abstract String getAppendData();

	/**
	 * Sets the subclass fields back from the string getAppendData made.
	 */
	public abstract void createAppendData(String data);

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the base fields in the order every subclass CREATOR reads them: members comes
	 * between is_delete and parent_id. Subclasses call this first and then write their own fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(event_id);
		dest.writeString(time_start);
		dest.writeString(time_end);
		dest.writeString(update_time);
		dest.writeString(is_delete);
		dest.writeSerializable(members);
		dest.writeString(parent_id);
		dest.writeString(has_accepted);
		dest.writeString(has_read);
		dest.writeString(remark);
		dest.writeString(inviter_image);
		dest.writeString(inviter_name);
		dest.writeString(is_cancel);
		dest.writeString(inviter_id);
		dest.writeString(inviter_title);
		dest.writeString(inviter_phone);
		dest.writeString(inviter_company);
		dest.writeString(last_msg_date);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BaseTrip) {
			BaseTrip other = (BaseTrip) o;
			return event_id == null ? other.event_id == null : event_id.equals(other.event_id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return event_id == null ? 0 : event_id.hashCode();
	}
}
