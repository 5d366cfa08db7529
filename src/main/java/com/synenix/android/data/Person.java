/*
 * Contact record that Android can pass as a Parcelable and that sorts by its index letter.
 * Identity rests on the phone number alone, since equals and hashCode both use it. Flag accessors
 * turn a null or empty value into "0", and getFirstAlphabet turns it into "#". Only getIsBlock
 * writes its default back into the field. writeToParcel and CREATOR move the same fifteen strings
 * in one fixed order, while isCommon and isSelected are not parcelled.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Person implements Comparable<Person>, Parcelable {

	public static final String USER_NAME = "userName";
	public static final String PERSONS = "persons";
	public static final String USER_IMAGE = "avatarURL";
	public static final String USER_PHONE = "userPhone";
	public static final String USER_ID = "userID";
	public static final String ISFRIEND = "isFriend";
	public static final String ISCOLLECT = "isCollect";

	public static final String ID = "_id";

	public static final String PERSON_SSID = "person_ssid";

	public static final String CONTENT = "content";
	public static final String AVATAR_URL = "avatar_url";
	public static final String NAME = "name";
	public static final String IMAGE = "image";
	public static final String FIRST_ALPHABET = "firstAlphabet";
	public static final String PHONE = "phone";

	public static final String COMPANY = "company";
	public static final String JOB = "job";
	public static final String REMARK = "remark";
	public static final String EMAILS = "emails";
	public static final String TAGS = "tags";

	public static final String PREFIX = "prefix";
	public static final String ISBLOCK = "is_block";

	private String phone;

	/**
	 * Not parcelled, so a Person rebuilt by CREATOR starts with false.
	 */
	private boolean isCommon = false;

	private String personSsid;// 通讯录中的id

	private String name;

	// 公司
	private String company;
	// 头衔
	private String job;

	// 备注
	private String remark;

	private String emails;

	private String tags;

	private String prefix;

	/**
	 * Normalises in place: a null or empty value is overwritten with "0" before returning, so
	 * calling the getter changes the stored field.
	 */
	public String getIsBlock()
	{

		if (isBlock == null || isBlock.equals(""))
		{
			isBlock = "0";
		}

		return isBlock;
	}

	/**
	 * Applies the same null-or-empty-to-"0" rule at write time, so CREATOR restores a missing flag
	 * as "0".
	 */
	public void setIsBlock(String isBlock)
	{
		this.isBlock = ((isBlock == null || isBlock.equals("")) ? "0" : isBlock);
	}

	private String isBlock;

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getPersonSsid()
	{
		return personSsid;
	}

	public void setPersonSsid(String personSsid)
	{
		this.personSsid = personSsid;
	}

	public String getEmails()
	{
		return emails;
	}

	public void setEmails(String emails)
	{
		this.emails = emails;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}

	public String getJob()
	{
		return job;
	}

	public void setJob(String job)
	{
		this.job = job;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	// 0代表非collect item,1代表是collect item
	private String isCollect;

	/**
	 * Returns "0" for null or empty but leaves the field unchanged, so writeToParcel still writes
	 * the raw value.
	 */
	public String isCollect()
	{
		if (isCollect == null || isCollect.equals(""))
		{
			return "0";
		}
		else
		{
			return isCollect;
		}
	}

	public void setCollect(String collect)
	{
		isCollect = collect;
	}

	// 0代表不是好友，1代表是好友
	private String isFriend;

	public String isFriend()
	{
		if (isFriend == null || isFriend.equals(""))
		{
			return "0";
		}
		else
		{
			return isFriend;
		}
	}

	public void setFriend(String isFriend)
	{
		this.isFriend = isFriend;
	}

	/**
	 * A one-element array rather than a boolean, so it can be shared. If several objects are given
	 * the same array through setIsSelected, setSelected on one is seen by all. Not parcelled.
	 */
	public boolean[] isSelected = new boolean[1];

	public boolean[] getIsSelected()
	{
		return isSelected;
	}

	public void setIsSelected(boolean[] isSelected)
	{
		this.isSelected = isSelected;
	}

	public boolean isCommon()
	{
		return isCommon;
	}

	public void setCommon(boolean isCommon)
	{
		this.isCommon = isCommon;
	}

	public boolean isSelected()
	{
		return isSelected[0];
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected[0] = isSelected;
	}

	/**
	 * Null or empty reads as "#". Because '#' sorts below digits and letters in char order,
	 * compareTo puts such persons first; "#" against "A" gives a negative result.
	 */
	public String getFirstAlphabet()
	{
		return (firstAlphabet == null || firstAlphabet.equals("")) ? "#"
				: firstAlphabet;
	}

	public void setFirstAlphabet(String firstAlphabet)
	{
		this.firstAlphabet = firstAlphabet;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getAvatar_url()
	{
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url)
	{
		this.avatar_url = avatar_url;
	}

	/**
	 * Compares phone numbers only, so entries with different names but the same phone are equal.
	 * Throws NullPointerException when the argument's phone is null.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Person)
		{
			Person otherP = (Person) o;
			return (otherP.getPhone().equals(this.getPhone()));
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Like equals, looks only at phone, which must be non-null.
		return this.getPhone().hashCode();
	}

	/**
	 * Orders by initial only, so two people who share an initial compare as 0 even when equals
	 * tells them apart.
	 */
	@Override
	public int compareTo(Person otherPerson)
	{
		return this.getFirstAlphabet().compareTo(
				otherPerson.getFirstAlphabet());
	}

	@Override
	public int describeContents()
	{

		return 0;
	}

	/**
	 * Parcel fields are positional, so this write order must match CREATOR's read order exactly; a
	 * new field goes at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(phone);
		dest.writeString(name);
		dest.writeString(firstAlphabet);
		dest.writeString(company);
		dest.writeString(job);
		dest.writeString(remark);
		dest.writeString(isCollect);
		dest.writeString(isFriend);
		dest.writeString(content);
		dest.writeString(avatar_url);
		dest.writeString(emails);
		dest.writeString(tags);
		dest.writeString(personSsid);
		dest.writeString(prefix);
		dest.writeString(isBlock);
	}

	public static final Parcelable.Creator<Person> CREATOR = new Creator<Person>()
	{
		@Override
		public Person[] newArray(int size)
		{
			return new Person[size];
		}

		@Override
		public Person createFromParcel(Parcel source)
		{
			// Values go through the setters, so isBlock is the only field that gets its "0"
			// default at read time; every other string, null included, comes back as written.
			Person p = new Person();
			p.setPhone(source.readString());
			p.setName(source.readString());
			p.setFirstAlphabet(source.readString());
			p.setCompany(source.readString());
			p.setJob(source.readString());
			p.setRemark(source.readString());
			p.setCollect(source.readString());
			p.setFriend(source.readString());
			p.setContent(source.readString());
			p.setAvatar_url(source.readString());
			p.setEmails(source.readString());
			p.setTags(source.readString());
			p.setPersonSsid(source.readString());
			p.setPrefix(source.readString());
			p.setIsBlock(source.readString());
			return p;
		}
	};

	private String firstAlphabet;

	private String content;

	private String avatar_url;

}
