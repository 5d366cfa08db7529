/*
 * Mutable bean describing either a kind of third-party account or one account bound under it,
 * filled through setters. Most values stay as strings; only account_num is an int. icon_url_3x can
 * be set but has no getter here.
 */
package com.synenix.android.data;

/**
 * A third-party account kind ("email" or "party") or one bound account of it. account_num is how
 * many accounts of the kind are bound; has_password "0" means a mailbox bound without a password.
 */
public class ThirdPartyApp {
	String id;
	String name;
	String type;
	String url;
	String icon_url;
	String icon_gray_url;
	String icon_url_3x;
	/**
	 * Defaults to 0 when never set, so a kind with no bound accounts looks the same as one whose
	 * count was never filled.
	 */
	int account_num;
	String account;
	String has_password;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public String getIcon_gray_url() {
		return icon_gray_url;
	}

	public void setIcon_gray_url(String icon_gray_url) {
		this.icon_gray_url = icon_gray_url;
	}

	public void setIcon_url_3x(String icon_url_3x) {
		this.icon_url_3x = icon_url_3x;
	}

	public int getAccount_num() {
		return account_num;
	}

	public void setAccount_num(int account_num) {
		this.account_num = account_num;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getHas_password() {
		return has_password;
	}

	public void setHas_password(String has_password) {
		this.has_password = has_password;
	}
}
