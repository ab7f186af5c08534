/*
 * Shows the contact list for one circle, or for circleId 0 the application-wide personal contact
 * list, with a letter sidebar that jumps to the matching section. onActivityCreated reads a
 * SimpleCircle from the host activity's intent, loads the list on a worker thread, and posts
 * adapter setup to the list view so it runs on the UI thread. On the circleId 0 path it binds
 * ContactService, and onServiceConnected registers a callback that swaps in the reloaded personal
 * list. onDestroy unbinds the service and removes that callback. onActivityResult starts a reload
 * of the circle list from the database, or of the personal list from the application cache.
 */
package com.renrabex.mpl.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.ListTabActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.adapter.CircleContactListAdapter;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.service.ContactService;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.view.SideBarView;

import java.util.ArrayList;

/**
 * 群组通讯录
 *
 */

public class CircleContactFragment extends Fragment{

	public static final String TAG = "CircleContactFragment";
	private ListView lvContactCircleList;//群组成员列表
	private FragmentActivity fragmentActivity;
	private RenraBexApplication renraBexApplication;
	private TextView dialog;//侧边栏显示文字
	private SideBarView sideBar;//侧边栏
	private long loginUserId;
	private SimpleCircle simpleCircle;//点击上一级传递过来的群组或全局用户对象
	private CircleContactListAdapter circleContactListAdapter;
	private ContactDao contactDao;
	/**
	 * Written by the worker thread and then read inside the Runnable that the worker posts to the
	 * list view.
	 */
	private ArrayList<ListViewContact> contactList;
	private int circleId;//群组id(用来区分进入全局或群组)
	/**
	 * Kept in a field so that onDestroy can remove the same instance that was registered with the
	 * service.
	 */
	private ListTabActivity.onPersonContactLoaded onPersonContactLoaded;
	/**
	 * Stays null until the service binding connects.
	 */
	private ContactService contactService;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.circle_contact, container, false);
		lvContactCircleList = (ListView) view.findViewById(R.id.lv_contact_circle_list);
		dialog = (TextView) view.findViewById(R.id.dialog);// 侧边栏显示文字
		sideBar = (SideBarView) view.findViewById(R.id.sidrbar);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentActivity = getActivity();
		contactDao = new ContactDao();
		renraBexApplication = (RenraBexApplication) fragmentActivity.getApplication();
		
		// The host activity must have been started with a Serializable "simpleCircle" extra.
		simpleCircle = (SimpleCircle)fragmentActivity.getIntent().getExtras().getSerializable("simpleCircle");
		lvContactCircleList.setCacheColorHint(0);//透明缓存色，避免滑动时列表背景变色
		
		// Falls back to 0 when no lastUserId has been stored.
		loginUserId = RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		// circleId is assigned here on the main thread, where onDestroy later reads it.
		circleId = simpleCircle.getCircleId();
		// The database work runs off the main thread, and the views are touched only through
		// lvContactCircleList.post.
		new Thread(){
			public void run() {
				final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				if (circleId != 0) {
					contactList = contactDao.queryContactListByCircleId(fragmentActivity, readableDatabase, circleId, loginUserId);
				}else {
					// If the application has not loaded the personal list yet, one empty
					// ListViewContact stands in until the service callback supplies the real list.
					ArrayList<ListViewContact> personContactList = renraBexApplication.getPersonContactList();
					if (personContactList == null) {
						personContactList = new ArrayList<ListViewContact>();
						personContactList.add(new ListViewContact());
					}
					contactList = personContactList;
				    Intent intent = new Intent(fragmentActivity, ContactService.class);
				    // Binding leads to onServiceConnected, which registers the reload callback.
				    fragmentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				
				
				// Adapter creation and the sidebar wiring have to happen on the UI thread, so they
				// are posted once contactList is set.
				lvContactCircleList.post(new Runnable() {
					public void run() {
						circleContactListAdapter = new CircleContactListAdapter(fragmentActivity, readableDatabase, contactList,simpleCircle);
						lvContactCircleList.setAdapter(circleContactListAdapter);
						//设置右侧触摸监听
						sideBar.setTextView(dialog);
						sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {

							@Override
							public void onTouchingLetterChanged(String s) {
								// 该字母首次出现的位置
								int position = circleContactListAdapter.getPositionForSection(s.charAt(0));
								// -1 means no contact is filed under that letter, so the list
								// stays where it is. For example, touching "M" when the first M
								// entry is at position 12 calls setSelection(12).
								if (position != -1) {
									lvContactCircleList.setSelection(position);
								}
							}
						});
					}
				});
			};
		}.start();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive after the fragment is detached are ignored.
		if (isAdded()) {
			// Request codes 19 and 20 reload the circle list only when the result code is 1.
			if (requestCode == 19 || requestCode == 20) {
				if (resultCode ==1) {
					refreshCircleContact();
				}
			}
			// Result codes 2301 and 2601 reload the circle list whatever the request code was,
			// while 2801 re-reads the personal list from the application.
			if (resultCode == 2301||resultCode == 2601) {
				refreshCircleContact();
			}
			if (resultCode == 2801) {
				refreshPersonContact();
			}
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because ContactService returns a ContactService.ContactBinder
			// from its binding.
			contactService = ((ContactService.ContactBinder) service).getService();
			onPersonContactLoaded =new ListTabActivity.onPersonContactLoaded() {
				@Override
				public void finish(final String message) {
					// The update is posted so that the adapter changes run on the UI thread.
					lvContactCircleList.post(new Runnable() {
						@Override
						public void run() {
							ArrayList<ListViewContact> personContactList = renraBexApplication.getPersonContactList();
							// The adapter can still be null if this callback arrives before the
							// posted adapter setup has run.
							if (personContactList != null && circleContactListAdapter != null) {
								circleContactListAdapter.changeContactList(personContactList);
								circleContactListAdapter.notifyDataSetChanged();
							}
							if (!StringUtils.isNull(message)) {
								Toast.makeText(fragmentActivity, message, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			};
			contactService.addOnPersonContactLoaded(onPersonContactLoaded);
		}
	}; 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the circleId 0 path bound the service, so only that path unbinds it.
		if (circleId == 0) {
			fragmentActivity.unbindService(serviceConnection);
			// The callback is non-null only if onServiceConnected ran, which is the only place it
			// gets registered.
			if (onPersonContactLoaded != null) {
				contactService.removeOnPersonContactLoaded(onPersonContactLoaded);
			}
		}
	}
	
	private void refreshCircleContact(){
		new Thread(){
			public void run(){
				final SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
				// The query runs on the worker thread, and only the finished list is handed to the
				// UI thread.
				final ArrayList<ListViewContact> listForUi = contactDao.queryContactListByCircleId(fragmentActivity, readableDatabase, simpleCircle.getCircleId(),loginUserId);
				lvContactCircleList.post(new Runnable() {
					@Override
					public void run() {
						circleContactListAdapter.changeContactList(listForUi);
						circleContactListAdapter.notifyDataSetChanged();
					}
				});
				// After posting the UI update, the same thread rebuilds the circle contact list
				// held by the application.
				renraBexApplication.setCircleContactList(contactDao.queryCircleContact(fragmentActivity, readableDatabase, loginUserId));
			};
		}.start();
	}
	
	private void refreshPersonContact(){
		// Runs on the calling thread with no database access, and does nothing when either the
		// list or the adapter is null.
		ArrayList<ListViewContact> personContactList = renraBexApplication.getPersonContactList();
		if (personContactList != null && circleContactListAdapter != null) {
			circleContactListAdapter.changeContactList(personContactList);
			circleContactListAdapter.notifyDataSetChanged();
		}
	}
}
