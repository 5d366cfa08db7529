/*
 * Shows the starred friends in an indexed list and opens a person card on tap. onCreateView builds
 * the list and its adapter over persons. onResume calls getFriendFromDB, which refills persons
 * from the database, sorts it and notifies the adapter. The adapter exists before the first reload
 * because onResume follows onCreateView.
 */
package com.synenix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.synenix.android.PersonCardActivity;
import com.synenix.android.R;
import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.view.IndexableListView;
import com.synenix.android.view.adapter.FriendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Tab page 0 of the friends pager: the starred friends (isCollect and isFriend both "1"), sorted
 * by first letter like the all-friends page, without its request header.
 */
public class CollectionFragment extends  Fragment    {
	ArrayList<Person>  persons = new ArrayList<Person>();
	IndexableListView listView;
	PersonDbAdapter personDbAdapter;
	FriendAdapter adapter;
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		 View contactsLayout = inflater.inflate(R.layout.friend_fragment_viewpager_layout, container, false);
		 listView = (IndexableListView) contactsLayout.findViewById(R.id.lvContact);
		 
		 listView.setFastScrollEnabled(true);
		 // The adapter holds the persons list itself, so refreshes change that list in place.
		 adapter = new FriendAdapter(getActivity(), persons);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// No header here, so positions map straight to persons.
				Intent i = new Intent();
				i.setClass(getActivity(), PersonCardActivity.class);
				// The card is looked up by the person's getPersonSsid value, passed as
				// "friend_id".
				i.putExtra("friend_id", persons.get(position).getPersonSsid());
				getActivity().startActivity(i);
			}
		});
		return contactsLayout;
	 }
	 /**
	  * Reloads the starred friends from the database and sorts them by first letter.
	  */
	 public  void  getFriendFromDB(){
		 // The database adapter is created on the first call; later calls reopen it with openWrite
		 // before reading.
		 if (personDbAdapter == null) {
			 personDbAdapter = new PersonDbAdapter(getActivity());
		}else{
			personDbAdapter.openWrite();
		}
		 persons.clear();
		 persons.addAll(personDbAdapter.getAllCollections());

			Collections.sort(persons, new Comparator<Person>() {
				@Override
				public int compare(Person lhs, Person rhs) {
					// The sort uses only the first letter, ignoring case. Collections.sort is
					// stable, so friends with the same letter keep the order the database
					// returned.
					return lhs.getFirstAlphabet().compareToIgnoreCase(rhs.getFirstAlphabet());
				}
		     });
			adapter.notifyDataSetChanged();
	 }
	 
	 @Override
	public void onResume() {
		 super.onResume();
		 // A star set or removed on the person card shows when the page comes back.
		 getFriendFromDB();
	}
}
