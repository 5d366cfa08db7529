/*
 * Lists contacts with a selection checkbox, a "name phone" label and an alphabet header that
 * appears only where a row's first character differs from the row above. It also implements
 * SectionIndexer so an index bar can jump to the first row of a section. Two markers in
 * getFirstAlphabet are remapped: a leading "#" belongs to the frequent-contacts section 常, and "*"
 * belongs to the "#" section. Headers group correctly only when rows sharing a first character are
 * adjacent.
 */
package com.synenix.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.synenix.android.R;
import com.synenix.android.data.Person;

import java.util.ArrayList;

public class PersonContactAdapter extends BaseAdapter implements SectionIndexer{

	private ArrayList<Person> mdata;
	private Context mContext;
	//根据索引位置显示特殊字符
	private String mSections = "常#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public PersonContactAdapter(Context context, ArrayList<Person> data){
		this.mContext = context;
		this.mdata = data;
	}
	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps in a new list reference and asks the attached list to redraw all rows.
	 */
	public void updateListView(ArrayList<Person> list){
        this.mdata = list;
        notifyDataSetChanged();
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		Person person = mdata.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.person_contact_item,null);
			
			viewHolder = new ViewHolder();
			viewHolder.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_selected);
			viewHolder.tvAlphabet = (TextView) convertView.findViewById(R.id.tv_alphabet);
			viewHolder.tvCbTxt = (TextView) convertView.findViewById(R.id.tv_cb_txt);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.cbSelected.setChecked(person.isSelected());
		viewHolder.tvCbTxt.setText(person.getName()+" "+person.getPhone());
		
		// Only the first character of getFirstAlphabet is compared with the previous row's. For
		// example, "Bob" after "Ann" shows header B, while "Bill" after "Bob" hides it. Row 0
		// always shows its header.
		if(position == 0){
			viewHolder.tvAlphabet.setVisibility(View.VISIBLE);
			viewHolder.tvAlphabet.setText(person.getFirstAlphabet().subSequence(0, 1));
		}else{
			//与上一项首字母相同时隐藏分组标题
			if(mdata.get(position - 1).getFirstAlphabet().subSequence(0, 1)
				.equals(person.getFirstAlphabet().subSequence(0, 1))){
				viewHolder.tvAlphabet.setVisibility(View.GONE);
			}else{
				viewHolder.tvAlphabet.setVisibility(View.VISIBLE);
				viewHolder.tvAlphabet.setText(person.getFirstAlphabet().subSequence(0, 1));
			}
		}
		// These text overrides run whether or not the header is visible: common contacts get
		// 常用联系人, and "*" rows get "#". On a hidden header they have no visible effect.
		if(person.isCommon()){
			viewHolder.tvAlphabet.setText("常用联系人");
		}
		if(person.getFirstAlphabet().subSequence(0, 1).equals("*")){
			viewHolder.tvAlphabet.setText("#");
		}
		return convertView;
	}

	static class ViewHolder{
		CheckBox cbSelected;
		TextView tvAlphabet;
		TextView tvCbTxt;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// Returns the first row whose mapped first character equals the section's character, or -1
		// if none does. For example, section 2 ('A') returns the first row starting with "a" or
		// "A". A section outside 0 to 27 makes charAt throw.
		for (int i = 0; i < mdata.size(); i++) {
			String l = mdata.get(i).getFirstAlphabet();
			if(mdata.get(i).getFirstAlphabet().subSequence(0, 1).equals("#")){
				l = "常";
			}
			if(mdata.get(i).getFirstAlphabet().subSequence(0, 1).equals("*")){
				l = "#";
			}
			// Upper-casing lets lower-case initials match the upper-case letters in mSections. 常
			// and # are unchanged by it.
			char firstChar = l.toUpperCase().charAt(0);
			if (firstChar == mSections.charAt(section)) {
				return i; 
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Builds one single-character string per section character, in the same order the section
		// indexes use.
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++){
			sections[i] = String.valueOf(mSections.charAt(i));
		}
		return sections;
	}

}
