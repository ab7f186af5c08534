/*
 * Lets the logged-in user pick phone and circle contacts to invite into one circle, then registers
 * each pick on the server and stores the returned member locally. onCreate builds two candidate
 * lists, shows one of them in a sectioned, searchable list, and mirrors each checked row as a
 * removable chip in a horizontal strip. The shared counter checkNum drives the confirm button
 * label. ConfirmListener calls createContact for every selected entry on a worker thread. On
 * success createContact passes the reply to saveContact, and results return through the handler,
 * which reports counts, sets result 2301 and may offer an SMS invite before back().
 */
package com.renrabex.mpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.adapter.ContactSelectAdapter;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.DensityUtil;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.NameSearchUtils;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.view.SideBarView;
import com.renrabex.mpl.widget.ClearEditText;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactActivity extends Activity{
	public static final String TAG="InviteContactActivity";
	private RenraBexApplication renraBexApplication;
	private LayoutInflater layoutInflater;
	private ContactSelectAdapter contactSelectAdapter;	
	private HorizontalScrollView hsvContacts;
	private LinearLayout llContacts;
	private ClearEditText filterEdit;
	private ListView lvPersonContactSelect;
	private SideBarView sideBar;
	private TextView charDialog;
	private InputMethodManager imm;
	private View llShowPart;
	private CheckBox cbShow;
	private Button btnRight;
	private View backButton;
	/**
	 * Read from the shared preference "lastUserId", falling back to 0; it selects the logged-in
	 * user and helps pick which member to name in the SMS text.
	 */
	private long loginUserId;
	/**
	 * Extras of the starting intent; back() passes them on unchanged when it has to reopen
	 * CircleDetailActivity.
	 */
	private Bundle bundle;
	/**
	 * The strip's own layout params object; resetScrollView changes its width and applies it
	 * again.
	 */
	private ViewGroup.LayoutParams hsvContactsLayoutparams;
	private SQLiteDatabase readableDatabase;
	private PersonContactsManager personContactsManager;
	private UserDao userDao;
	private ContactDao contactDao;
	private UserPhoneDao userPhoneDao;
	private TagDao tagDao;
	private NamePinyinDao namePinyinDao;
	/**
	 * Created with the activity, so it posts to the main looper; the worker thread in
	 * ConfirmListener uses it to return UI work to that thread.
	 */
	private Handler handler=new Handler();
	/**
	 * The circle being invited into; its id filters the current members and goes into every create
	 * request.
	 */
	private SimpleCircle simpleCircle;
	/**
	 * Progress dialog shown while invites are sent; the posted Runnable checks it before
	 * dismissing it or opening the SMS prompt.
	 */
	private SweetAlertDialog sweetAlertDialog;
	//联系人总列表
	private ArrayList<ListViewContact> allContactList;
	//未加入圈子的联系人
	private ArrayList<ListViewContact> notInContactList;
	//手机联系人列表
	private ArrayList<ListViewContact> personContactList;
	//圈子联系人列表
	private ArrayList<ListViewContact> circleContactList;
	//当前圈成员
	private ArrayList<ListViewContact> currentCircleContactList;
	//被选中联系人个数
	private int checkNum;
	/**
	 * Logged-in user's row; its name starts the SMS invitation text.
	 */
	private User user;
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_contact);
		
		renraBexApplication=(RenraBexApplication)getApplication();
		layoutInflater=getLayoutInflater();
		imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		bundle=getIntent().getExtras();
		// The starting intent must carry a SimpleCircle under "simpleCircle", because its id is
		// needed a few lines below.
		simpleCircle=(SimpleCircle)bundle.getSerializable("simpleCircle");
		contactDao=new ContactDao();
		userDao=new UserDao();
		tagDao=new TagDao();
		userPhoneDao=new UserPhoneDao();
		namePinyinDao=new NamePinyinDao();
		personContactsManager=new PersonContactsManager(getContentResolver());
		readableDatabase=RenraBexApplication.databaseHelper.getReadableDatabase();
		
		loginUserId=RenraBexApplication.sharedPreferences.getLong("lastUserId", 0);
		user=userDao.queryUserByUserId(readableDatabase,loginUserId);
		
		ViewStub topBarLeftViewStub=(ViewStub)findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton=(ImageButton)findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		ViewStub topBarRightViewStub=(ViewStub)findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		btnRight=(Button)findViewById(R.id.btn_right);
		btnRight.setText("确定(0)");
		TextView tvTitle=(TextView)findViewById(R.id.tv_title);
		tvTitle.setText("邀请成员");		
		
		lvPersonContactSelect=(ListView)findViewById(R.id.lv_person_contact_select);
		sideBar=(SideBarView)findViewById(R.id.sidrbar);
		charDialog=(TextView)findViewById(R.id.dialog);
		hsvContacts=(HorizontalScrollView)findViewById(R.id.hsv_contacts);
		llContacts=(LinearLayout)findViewById(R.id.ll_contacts);
		filterEdit=(ClearEditText)findViewById(R.id.filter_edit);		
		hsvContactsLayoutparams=hsvContacts.getLayoutParams();
		llShowPart=findViewById(R.id.ll_show_part);
		cbShow=(CheckBox)findViewById(R.id.cb_show);
		
		// Both lists come from the application object and may be null; dealNotInContact and
		// dealAllContact check for that before using them.
		personContactList=renraBexApplication.getPersonContactList();
		circleContactList=renraBexApplication.getCircleContactList();
		// Members already in this circle. dealAllContact subtracts them from the candidates, and
		// the SMS text counts and names them.
		currentCircleContactList=contactDao.queryContactListByCircleId(this,readableDatabase,simpleCircle.getCircleId(),loginUserId);
		
		// Both candidate lists are built up front, so the toggle handler only rebuilds a list if
		// it is null.
		dealNotInContact();
		dealAllContact();
		
		filterEdit.setHint(notInContactList.size()+"联系人未加入圈子");
		contactSelectAdapter=new ContactSelectAdapter(InviteContactActivity.this,notInContactList);
	    lvPersonContactSelect.setAdapter(contactSelectAdapter);
	    
	    sideBar.setTextView(charDialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Jumps the list to the first row under the touched letter; -1 means no row starts
				// with it, so the list stays where it is.
				int position=contactSelectAdapter.getPositionForSection(s.charAt(0));
				if(position!=-1){
					lvPersonContactSelect.setSelection(position);
				} 
			}
		});
		//列表点击事件
		lvPersonContactSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 Object object=parent.getItemAtPosition(position);
				 // Section headers appear as Character items and ignore clicks.
				 if(object instanceof Character){
					 return;
				 }
				 // Toggles the row's checkbox through the ViewHolder kept in the view tag. The new
				 // state is stored in the adapter's map under the contact, and ConfirmListener
				 // later reads that map.
				 ContactSelectAdapter.ViewHolder viewHolder=(ContactSelectAdapter.ViewHolder)view.getTag();
				 viewHolder.cbItem.toggle();
				 ListViewContact contact=(ListViewContact) object;
				 contactSelectAdapter.getIsSelected().put(contact,viewHolder.cbItem.isChecked());
				 if(!viewHolder.cbItem.isChecked()){
					 checkNum--;
					 // Finds the chip whose tag is this same contact object (compared by
					 // reference) and removes it.
					 for(int i=0;i<llContacts.getChildCount();i++){
						 View childView=llContacts.getChildAt(i);
						 ListViewContact cl=(ListViewContact)childView.getTag();
						 if(cl==contact){
							 llContacts.removeView(childView);
						 }						 
					 }
					 // The chip strip is hidden once nothing is selected.
					 if(checkNum==0&&hsvContacts.getVisibility()==View.VISIBLE){
						 hsvContacts.setVisibility(View.GONE);
					 }
				 }else{
					 checkNum++;
					 if(checkNum>0&&hsvContacts.getVisibility()==View.GONE){
						 hsvContacts.setVisibility(View.VISIBLE);
					 }
					 // The inflated chip is given no parent because it is added to llContacts
					 // right afterwards. Its tag links it back to the contact so a click can clear
					 // that selection.
					 View newChildView=layoutInflater.inflate(R.layout.contact_item, null);
					 TextView tvContactName=(TextView)newChildView.findViewById(R.id.tv_contact_name);
					 tvContactName.setText(contact.getDisplayName());
					 newChildView.setTag(contact);
					 newChildView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							 // A chip click undoes a selection: it drops the chip, lowers the
							 // count, marks the contact unselected, and refreshes the list
							 // checkboxes and button label through dataChanged.
							 llContacts.removeView(v);
							 checkNum--;
							 resetScrollView();
							 ListViewContact cl=(ListViewContact)v.getTag();
							 contactSelectAdapter.getIsSelected().put(cl,false);
							 dataChanged();
						}						 
					 });					 
					 llContacts.addView(newChildView);
				 }
				 // Resizes and scrolls the strip after every add or remove.
				 resetScrollView();
				 btnRight.setText("确定("+checkNum+")");
			} 
	    });
		//确定按钮事件
		btnRight.setOnClickListener(new ConfirmListener());
		//切换按钮事件
		llShowPart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A checked box shows contacts not in any circle, and an unchecked one shows all
				// candidates. Any text already in the search field is applied again to the newly
				// chosen list.
				cbShow.toggle();
				Editable edittable=filterEdit.getText();
				if(cbShow.isChecked()){
					if(notInContactList==null){
						dealNotInContact();
					}
					filterEdit.setHint(notInContactList.size()+"联系人未加入圈子");
					if(!TextUtils.isEmpty(edittable)){
						search(edittable.toString(),notInContactList);
					}else{
						contactSelectAdapter.change(notInContactList);
					}		
				}else{
					if(allContactList==null){
						dealAllContact();
					}
					filterEdit.setHint("共"+allContactList.size()+"联系人");	
					if(!TextUtils.isEmpty(edittable)){
						search(edittable.toString(),allContactList);
					}else{
						contactSelectAdapter.change(allContactList);
					}								
				}
				contactSelectAdapter.notifyDataSetChanged();
			}			
		});
		//列表滚动事件
		lvPersonContactSelect.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Starting a touch scroll hides the keyboard.
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					hideSoftInput(getCurrentFocus().getWindowToken());
				default:
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

			}
		});
		//搜索框文字变化事件
		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit filters whichever list the checkbox currently selects.
				if(cbShow.isChecked()){
					search(s.toString(),notInContactList);
				}else{
					search(s.toString(),allContactList);
				}
			}
		});
		//搜索框键盘事件
		filterEdit.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Backspace in an empty search field removes the last chip and clears its
				// selection, the same way a chip click does.
				if(event.getAction()==KeyEvent.ACTION_DOWN){
					if(keyCode==KeyEvent.KEYCODE_DEL){
						Editable editable=filterEdit.getText();
						if(TextUtils.isEmpty(editable)){
							int childCount=llContacts.getChildCount();
							if(childCount>0){
						        View view=llContacts.getChildAt(childCount-1);
						        llContacts.removeView(view);
							    checkNum--;
							    resetScrollView();
							    ListViewContact cl=(ListViewContact)view.getTag();
							    contactSelectAdapter.getIsSelected().put(cl,false);
							    dataChanged();
							}
						}
					}
				}
				// Returning false lets the field still handle the key itself.
				return false;
			}		
		});			
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field makes the posted Runnable skip dismiss and the SMS dialog after the
		// activity is gone.
		sweetAlertDialog=null;
	}
	/**
	 * True only when v is an EditText and the touch lies strictly inside neither edge of its
	 * window rectangle; false for a touch inside it or when v is not an EditText. Example: a field
	 * at (10,100), 200 wide and 40 high, keeps touches with 10<x<210 and 100<y<140.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
	private void hideSoftInput(IBinder token) {
		// A null token, for example when no view has a window, skips the call.
		if (token != null) {
			imm.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Posted so it runs after the chip change is laid out. measure(0,0) uses unspecified specs,
	 * which gives the full natural width of the chips. The strip takes that width capped at 220dp,
	 * then scrolls to the end so the newest chip shows. Example at density 2: chips 300px wide
	 * give width 300, and chips 600px wide give 440.
	 */
	private void resetScrollView(){
		llContacts.post(new Runnable() {
			@Override
			public void run() {
				llContacts.measure(0, 0);
				int computeHorizontalScrollRange=llContacts.getMeasuredWidth();
				int maxWidth=DensityUtil.dip2px(InviteContactActivity.this,220);
				if(computeHorizontalScrollRange>maxWidth){
					hsvContactsLayoutparams.width=maxWidth;
				}else{
					hsvContactsLayoutparams.width=computeHorizontalScrollRange;
				}	
				hsvContacts.setLayoutParams(hsvContactsLayoutparams);
				hsvContacts.smoothScrollTo(computeHorizontalScrollRange,0);
			}	
		});				
	}
	
	//按拼音、姓名或电话号码过滤联系人
	private void search(String filterStr,ArrayList<ListViewContact> list){
		ArrayList<ListViewContact> tempList=new ArrayList<ListViewContact>();
		if(StringUtils.isNull(filterStr)){
			tempList=list;
		}else{
			String filterStrReg=null;
			// Only pure Latin letters such as "zs" get a pinyin pattern, whose separators allow
			// letters and spaces. Input like "138" or "z1" uses the substring checks alone.
			if(filterStr.matches("[a-zA-Z]+")){
				filterStrReg=NameSearchUtils.getPYSearchRegExp(filterStr,"[a-zA-Z\\s]*");
			}	
			for(int i=0;i<list.size();i++){
				try{
					ListViewContact lvc=list.get(i);
					String namePinyin=lvc.getNamePinyin();
					String displayName=lvc.getDisplayName();
					String phoneNumber=lvc.getMainPhone();
					if(!StringUtils.isNull(filterStrReg)){
						if(namePinyin.matches(filterStrReg)){
							tempList.add(lvc);
							continue;
						}
					}
					if(displayName.contains(filterStr)){
						tempList.add(lvc);
						continue;
					}
					if(phoneNumber.contains(filterStr)){
						tempList.add(lvc);
						continue;
					}
				}catch(Exception e){
					Log.e(TAG,"读取联系人信息出错",e);
				}
			}
		}			
		contactSelectAdapter.change(tempList);
		contactSelectAdapter.notifyDataSetChanged();
	}
	/**
	 * Redraws rows after a selection was cleared outside a row click and updates the button count.
	 */
	private void dataChanged(){
		contactSelectAdapter.notifyDataSetChanged();
		btnRight.setText("确定("+checkNum+")");
	}
	
	//邀请成员
	private boolean createContact(final String memberName,final String memberPhone,final String[] otherPhones){
		boolean isSuccess=false;
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		try{
			NameValuePair circleIdPair=new NameValuePair(){
				@Override
				public String getValue() {
					return simpleCircle.getCircleId()+"";
				}
				@Override
				public String getName() {
					return "circleId";
				}			
			};
			nameValuePairs.add(circleIdPair);
			
			NameValuePair memberNamePair=new NameValuePair(){
				@Override
				public String getValue() {
					return memberName;
				}
				@Override
				public String getName() {
					return "memberName";
				}			
			};
			nameValuePairs.add(memberNamePair);
			
			NameValuePair memberPhonePair=new NameValuePair(){
				@Override
				public String getValue() {
					return memberPhone;
				}
				@Override
				public String getName() {
					return "memberPhone";
				}			
			};
			nameValuePairs.add(memberPhonePair);
			
			if(otherPhones!=null){
				for(int i=0;i<otherPhones.length;i++){
					final String ohterPhone=otherPhones[i];
					if(ohterPhone==null){
						continue;
					}
					NameValuePair otherPhonePair=new NameValuePair(){
						@Override
						public String getValue() {
							return ohterPhone;
						}
						@Override
						public String getName() {
							return "otherPhone";
						}			
					};
					nameValuePairs.add(otherPhonePair);
				}
			}
			String result=HttpClientUtils.sendTokenPost(InviteContactActivity.this,RenraBexApplication.URL+"/api/member/create.json",nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
			JSONObject resultObject=new JSONObject(result);
			Log.d(TAG,result);
			// A missing "code" makes getInt throw, which is caught and counts as a failure.
			int code=resultObject.getInt("code");		
			if(code==0){
				// If local saving throws after the server accepted the member, the invite is still
				// reported as failed.
				saveContact(resultObject);
				isSuccess=true;
			}
		}catch(JSONException e){
			Log.e(TAG,"JSON数据解析出错",e);
		}catch(Exception e){
			Log.e(TAG,"邀请成员出错",e);
		}
		return isSuccess;
	}
	
	/**
	 * Reads the "contact" object and its nested "user" from the reply, then writes tags, phones,
	 * the contact row, the user row and pinyin entries inside one transaction. An exception skips
	 * setTransactionSuccessful, so endTransaction rolls the rows back and the exception reaches
	 * createContact. Image files already saved to storage are not undone by the rollback.
	 */
	private void saveContact(JSONObject resultObject)throws JSONException,IOException{
		SQLiteDatabase readabledDatabase=RenraBexApplication.databaseHelper.getReadableDatabase();
		SQLiteDatabase writeableDatabase=RenraBexApplication.databaseHelper.getWritableDatabase();
		writeableDatabase.beginTransaction();
		try{
			
			JSONObject contactJsonObject=resultObject.getJSONObject("contact");
			
			// The opt getters yield 0 or an empty string for missing keys, so absent fields are
			// stored as those defaults.
			long contactId=contactJsonObject.optLong("contactId");			
			int circleId=contactJsonObject.optInt("circleId");	
			int contactType=contactJsonObject.optInt("contactType");			
			int shareType=contactJsonObject.optInt("shareType");				
			long joinTime=contactJsonObject.optLong("joinTime");			
			long updateTime=contactJsonObject.optLong("updateTime");			
			String userNick=contactJsonObject.optString("userNick");
			String dataVersion=contactJsonObject.optString("dataVersion");			
			JSONObject userJsonObject=contactJsonObject.getJSONObject("user");				
			String userName=userJsonObject.optString("userName");
			long userId=userJsonObject.optLong("userId");
			String loginName=userJsonObject.optString("loginName");		
			long userCreateTime=userJsonObject.optLong("createTime");				
			long userUpdateTime=userJsonObject.optLong("updateTime");	
			String userCode=userJsonObject.optString("userCode");
			long codeChangeTime=userJsonObject.optLong("codeChangeTime");				
			String userPhoto=userJsonObject.optString("userImage");
			long photoChangeTime=userJsonObject.optLong("imageChangeTime");				
			int sex=userJsonObject.optInt("sex");
			int status=userJsonObject.optInt("status");
			JSONArray userTags=userJsonObject.optJSONArray("userTags");
			// Tags are replaced only when the array is present; without it the user's existing
			// tags stay.
			if(userTags!=null){
			    tagDao.deleteUserTagByUserId(writeableDatabase,userId);
			    for(int j=0;j<userTags.length();j++){
				    JSONObject userTag=userTags.getJSONObject(j);
				    long tagId=userTag.getLong("tagId");
				    int dataType=userTag.getInt("dataType");
				    String tagName=userTag.optString("tagName");
				    String tagValue=userTag.getString("tagValue");
				    tagDao.insertUserTag(writeableDatabase,tagId,userId,dataType,tagName,tagValue);
			    }
			}				
			JSONArray userPhones=userJsonObject.optJSONArray("userPhones");
			// Stored phones for the user are cleared and rebuilt from the reply's list.
			userPhoneDao.deleteByUserId(writeableDatabase,userId);
			for(int b=0;b<userPhones.length();b++){
				JSONObject userPhone=userPhones.getJSONObject(b);
				long phoneId=userPhone.getLong("phoneId");
				String phoneNumber=userPhone.getString("phoneNumber");
				int phoneType=userPhone.optInt("phoneType");
				userPhoneDao.insert(writeableDatabase,phoneId,userId,phoneNumber,phoneType);							
			}
			
			Contact contact=new Contact(contactId,userId,circleId,contactType,shareType,joinTime,updateTime,dataVersion,userNick);
			contactDao.insert(writeableDatabase,contact);						
			User user=userDao.queryUserByUserId(readabledDatabase,userId);
			if(user!=null){
				// For a known user, each of three timestamps is compared with the server's and
				// only changed parts are refreshed. Example: a stored photoChangeTime of 100
				// against a server 120 downloads the new image, saves it under a random UUID name,
				// deletes the old file and records 120. An empty image path sets the photo to
				// null.
				boolean updateTimeChanged=false;
				if(user.getUpdateTime()!=userUpdateTime){
					updateTimeChanged=true;
					user.setUpdateTime(userUpdateTime);
					user.setLoginName(loginName);
					user.setSex(sex);
					user.setUserName(userName);						
				}			
				boolean photoChangeTimeChanged=false;	
				if(user.getPhotoChangeTime()!=photoChangeTime){
					photoChangeTimeChanged=true;
					String photoName=null;
					if(!StringUtils.isNull(userPhoto)){
						Bitmap bitmap=FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL+userPhoto));
						photoName=UUID.randomUUID()+".jpg";
						FileUtils.savePhoto(this,bitmap,photoName);	
						FileUtils.deletePhoto(this,user.getUserPhoto());
					}
					user.setPhotoChangeTime(photoChangeTime);
					user.setUserPhoto(photoName);
				}
				boolean codeChangeTimeChanged=false;
				if(user.getCodeChangeTime()!=codeChangeTime){
					codeChangeTimeChanged=true;
					String codeName=null;
					if(!StringUtils.isNull(userCode)){
						Bitmap bitmap=FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL+userCode));
						codeName=UUID.randomUUID()+".jpg";
						FileUtils.savePhoto(this,bitmap,codeName);	
						FileUtils.deletePhoto(this,user.getUserCode());
					}
					user.setCodeChangeTime(codeChangeTime);
					user.setUserCode(codeName);
				}
				// Status is always set on the object but is only written when one of the three
				// change flags is true.
				user.setStatus(status);
				if(updateTimeChanged||photoChangeTimeChanged||codeChangeTimeChanged){
					userDao.update(writeableDatabase,user);
				}
			}else{
				// For a user not stored yet, both images are downloaded when their paths are
				// non-empty, then a new row is inserted.
				String photoName=null;
				if(!StringUtils.isNull(userPhoto)){
					Bitmap bitmap=FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL+userPhoto));
					photoName=UUID.randomUUID()+".jpg";
					FileUtils.savePhoto(this,bitmap,photoName);
				}
				String codeName=null;
				if(!StringUtils.isNull(userCode)){
					Bitmap bitmap=FileUtils.downloadPhoto(new URL(RenraBexApplication.IMG_URL+userCode));
					codeName=UUID.randomUUID()+".jpg";
					FileUtils.savePhoto(this,bitmap,codeName);
				}
				User newUser=new User(userId,loginName,userName,photoName,codeName,sex,userCreateTime,userUpdateTime,photoChangeTime,codeChangeTime);
				newUser.setStatus(status);
				userDao.insert(writeableDatabase,newUser);
			}
			// Stores pinyin for both the circle nickname and the user's name so later searches can
			// match either.
			namePinyinDao.savePinyin(this,readabledDatabase,writeableDatabase,userNick);
			namePinyinDao.savePinyin(this,readabledDatabase,writeableDatabase,userName);
			
			writeableDatabase.setTransactionSuccessful();
		}finally{
			writeableDatabase.endTransaction();
		}
	}
	//得到所有联系人
	private void dealAllContact(){
		HashSet<ListViewContact> contactSet=new HashSet<ListViewContact>();			
		if(personContactList!=null){
			contactSet.addAll(personContactList);
		}
		if(circleContactList!=null){
			contactSet.addAll(circleContactList);
		}			
		contactSet.removeAll(currentCircleContactList);
		allContactList=new ArrayList<ListViewContact>(contactSet);
		Collections.sort(allContactList,new Comparator<ListViewContact>(){
			@Override
			public int compare(ListViewContact lhs, ListViewContact rhs) {
				return lhs.getNamePinyin().compareTo(rhs.getNamePinyin());
			}				
		});
	}
	
	//得到不在圈子里的联系人
	private void dealNotInContact(){
		HashSet<ListViewContact> contactSet=new HashSet<ListViewContact>();		
		if(personContactList!=null){
			contactSet.addAll(personContactList);
		}			
		if(circleContactList!=null){					
			contactSet.removeAll(circleContactList);
		}			
		notInContactList=new ArrayList<ListViewContact>(contactSet);
		Collections.sort(notInContactList,new Comparator<ListViewContact>(){
			@Override
			public int compare(ListViewContact lhs, ListViewContact rhs) {
				return lhs.getNamePinyin().compareTo(rhs.getNamePinyin());
			}				
		});
	}	
	/**
	 * Reopens CircleDetailActivity with the same extras only when no instance of it exists, then
	 * finishes this screen.
	 */
	private void back(){
		if(CircleDetailActivity.instance==null){
			Intent intent=new Intent(InviteContactActivity.this,CircleDetailActivity.class);
	        intent.putExtras(bundle);
		    startActivity(intent);
		}
		finish();
	}	
	/**
	 * The fields live as long as this listener. Each confirm resets phones, count and i, the
	 * worker thread fills them, and the posted Runnable reads them.
	 */
	class ConfirmListener implements View.OnClickListener{
		/**
		 * Built on the worker thread and shown by the posted Runnable.
		 */
		String message=null;
		/**
		 * Semicolon-joined numbers of every selected contact, successful or not. Example: "111"
		 * and "222" give "111;222".
		 */
		String phones="";
		/**
		 * Number of successful invites, which decides whether the SMS prompt appears.
		 */
		int count=0;
		/**
		 * Number of selected entries processed so far; 0 means no separator goes before the first
		 * number.
		 */
		int i=0;
		@Override
		public void onClick(View v) {
			// With nothing selected, only a toast is shown.
			if(checkNum==0){
				Toast.makeText(InviteContactActivity.this,"请选择联系人",Toast.LENGTH_SHORT).show();
			}else{
				// The map also holds contacts that were later unchecked, with value false; the
				// loop skips those.
				final Map<ListViewContact,Boolean> selectedMap=contactSelectAdapter.getIsSelected();
				phones="";
				count=0;
				i=0;
				sweetAlertDialog=new SweetAlertDialog(InviteContactActivity.this,SweetAlertDialog.PROGRESS_TYPE)
			       .setTitleText("正在验证中");
				// Not cancelable, so the user waits for the worker thread to post its result.
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog.show();
		        new Thread(){
		        	@Override
		        	public void run(){
		        		SQLiteDatabase readableDatabase=RenraBexApplication.databaseHelper.getReadableDatabase();
		        		for(Iterator<Map.Entry<ListViewContact,Boolean>> entries=selectedMap.entrySet().iterator();entries.hasNext();){
		        			Map.Entry<ListViewContact,Boolean> entry=entries.next();
							if(entry.getValue()){
								ListViewContact contact=entry.getKey();
								String memberName=contact.getDisplayName();
								String memberPhone=contact.getMainPhone();
								String _id=contact.get_id();
								int circleId=contact.getCircleId();
								String[] otherPhones=null;
								// A circleId of 0 takes extra numbers from device contacts by _id
								// and main phone, skipped when the main phone is empty. Other
								// contacts take them from the stored user phones matching the main
								// phone.
								if(circleId==0){
								    if(!StringUtils.isNull(memberPhone)){									
								        otherPhones=personContactsManager.queryOtherPhones(_id,memberPhone);
								    }
								}else{
									otherPhones=userPhoneDao.queryOtherPhonesByMainPhone(readableDatabase,memberPhone);
								}
								boolean isSuccess=createContact(memberName,memberPhone,otherPhones);
								if(isSuccess){
					        		count++;
					        	}
								if(i==0){
									phones+=memberPhone;
								}else{
									phones+=(";"+memberPhone);
								}
								i++;
							}
						}
		        		message="成功添加"+count+"人";
		        		// Failures are the selection count minus successes. Example: 5 selected
		        		// and 3 created gives a message with 3 added and 2 failed.
		        		int failCount=checkNum-count;
		        		if(failCount>0){
		        			message+=",添加失败"+failCount+"人";
		        		}
		        		// Dialog, toast and navigation must run on the UI thread, so they are
		        		// posted through the handler.
		        		handler.post(new Runnable(){
		        			@Override
		        			public void run(){
		        				if(sweetAlertDialog!=null){
					        		 sweetAlertDialog.dismiss();
					        	}
		        				Toast.makeText(InviteContactActivity.this,message,Toast.LENGTH_LONG).show();
								// Result 2301 is set whatever the success count.
								setResult(2301);
								// onDestroy cleared sweetAlertDialog, so no dialog is shown on a
								// destroyed activity.
								if(count>0&&sweetAlertDialog!=null){
									SweetAlertDialog sweetAlert=new SweetAlertDialog(InviteContactActivity.this);
									sweetAlert.setTitleText("短信邀请");
									// Selections of 20 or more get the text warning about carrier
									// spam filtering.
									if(checkNum>=20){
									    sweetAlert.setContentText("温馨提示：您选择的联系人超过20个，有可能会被运营商误判为垃圾短信，是否继续发送？");
									}else{
										sweetAlert.setContentText("亲，你是否要发送短信通知邀请人，获得邀请积分？");
									}
									sweetAlert.setCancelText("取消");
									sweetAlert.setConfirmText("发送");
									sweetAlert.setCancelable(false);
									sweetAlert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											sweetAlertDialog.dismiss();
											back();
										}
									});
									sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				   						@Override
				   						public void onClick(SweetAlertDialog sweetAlertDialog) {
				   							sweetAlertDialog.dismiss();
				   							try{
				   								// The smsto URI takes the semicolon-joined numbers
				   								// as recipients.
				   								Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.fromParts("smsto", phones,null));						   								
		   										// With more than one current member, the text names
		   										// the first member, or the second if the first is
		   										// the logged-in user. It counts checkNum plus
		   										// current members; for example 3 members and 2
		   										// picked gives 5. A non-numeric _id makes parseLong
		   										// throw, which the catch below handles.
		   										int currentCircleNum=currentCircleContactList.size();
		   										if(currentCircleNum>1){
		   											ListViewContact cunlistViewContact=currentCircleContactList.get(0);
		   											long userId=Long.parseLong(cunlistViewContact.get_id());
		   											if(userId==loginUserId){
		   												cunlistViewContact=currentCircleContactList.get(1);
		   											}
		   											
			   										intent.putExtra("sms_body",user.getUserName()+"邀请你和"+cunlistViewContact.getDisplayName()+"等"+(checkNum+currentCircleNum)+"人加入圈子["+simpleCircle.getCircleName()+"],赶快来下载懒人通讯录体验吧。http://invite.example/app");
		   										}else{
		   											intent.putExtra("sms_body",user.getUserName()+"邀请你等"+(checkNum+currentCircleNum)+"人加入圈子["+simpleCircle.getCircleName()+"],赶快来下载懒人通讯录体验吧。http://invite.example/app");
		   										}		
						   								InviteContactActivity.this.startActivity(intent);
						   						}catch(Exception e){
						   							Toast.makeText(InviteContactActivity.this,"此设备不支持发送短信",Toast.LENGTH_SHORT).show();
												    Log.e(TAG,"此设备不支持发送短信");
						   						}	
						   						// Both dialog buttons end by leaving this screen.
						   						back();
				   							}										
										});
										sweetAlert.show();	
									}					
		        			}			
		        		});		        		
		        	}		        	
		        }.start();		       
			}	
		}		
	}
}
