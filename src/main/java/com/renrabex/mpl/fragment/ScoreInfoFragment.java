/*
 * Fetches the logged-in user's points breakdown and shows it as an eleven-row label/value list. It
 * also offers two actions: creating a circle, and picking a locally stored circle to invite
 * contacts into. onActivityCreated starts queryScore, whose worker thread posts to the server,
 * parses the reply, then posts a toast and a message to handler; handler swaps the rows into
 * scoreList on the main thread and rebinds the list. Pull-to-refresh reruns queryScore.
 * showCircles reads the user's circles from SQLite once, keeps them in simpleCircleData, and backs
 * the invite dialog with them.
 */
package com.renrabex.mpl.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.renrabex.mpl.CreateCircleActivity;
import com.renrabex.mpl.InviteContactActivity;
import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.view.RefreshableView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

//查看积分
public class ScoreInfoFragment extends Fragment {
    /**
     * Used as the log tag when a points fetch fails.
     */
    public static final String TAG = "ScoreInfoFragment";

    /**
     * Root of the inflated layout; the other view fields are looked up from it in onCreateView.
     */
    private View view;
    private RefreshableView refreshableView;
    private ListView lvScore;
    private View bCreateCircle;
    private View bInviteContacts;
    private FragmentActivity fragmentActivity;
    /**
     * Replaced by a fresh adapter on every handler message rather than notified of changes.
     */
    private SimpleAdapter simpleAdapter;
    /**
     * Rebuilt on each showCircles call over the cached simpleCircleData, and used as the invite
     * dialog's item source.
     */
    private SimpleAdapter circleSimpleAdapter;
    /**
     * Backs the points list; it is only changed inside handler, so it is only touched on the
     * thread that owns handler.
     */
    private ArrayList<HashMap<String, String>> scoreList = new ArrayList<>();
    /**
     * Stays null until showCircles first loads it, and that null is its only "not loaded yet"
     * check, so later calls reuse the first load.
     */
    private ArrayList<HashMap<String, Object>> simpleCircleData;
    /**
     * Read from the "lastUserId" preference with default 0, so with no stored user the circle
     * query runs for id 0.
     */
    private long loginUserId;


    /**
     * Created with the fragment, so it binds to the looper of the constructing thread. The worker
     * in queryScore reports through it: what 1 brings the new rows in obj, -1 means the fetch
     * failed. Any other value is ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The worker in queryScore only ever sends 1 or -1, because each of its paths sets
            // what to one of them.
            switch (msg.what) {
                case -1: {
                    // On failure every row shows the "未获取" placeholder, in place of any values
                    // shown before.
                    scoreList.clear();

                    // The eleven placeholder labels match queryScore's rows in order, so the
                    // layout of the list is the same whether the fetch failed or succeeded.
                    HashMap<String,String> hashMap1 = new HashMap<>();
                    hashMap1.put("key","可兑换积分");
                    hashMap1.put("value","未获取");
                    scoreList.add(hashMap1);

                    HashMap<String,String> hashMap2 = new HashMap<>();
                    hashMap2.put("key","用户激活积分");
                    hashMap2.put("value","未获取");
                    scoreList.add(hashMap2);

                    HashMap<String,String> hashMap3 = new HashMap<>();
                    hashMap3.put("key","设置头像积分");
                    hashMap3.put("value","未获取");
                    scoreList.add(hashMap3);

                    HashMap<String,String> hashMap4 = new HashMap<>();
                    hashMap4.put("key","设置标签积分");
                    hashMap4.put("value","未获取");
                    scoreList.add(hashMap4);

                    HashMap<String,String> hashMap5 = new HashMap<>();
                    hashMap5.put("key","设置关系积分");
                    hashMap5.put("value","未获取");
                    scoreList.add(hashMap5);

                    HashMap<String,String> hashMap6 = new HashMap<>();
                    hashMap6.put("key","登录积分");
                    hashMap6.put("value","未获取");
                    scoreList.add(hashMap6);

                    HashMap<String,String> hashMap7 = new HashMap<>();
                    hashMap7.put("key","创建圈子积分");
                    hashMap7.put("value","未获取");
                    scoreList.add(hashMap7);

                    HashMap<String,String> hashMap8 = new HashMap<>();
                    hashMap8.put("key","邀请激活积分");
                    hashMap8.put("value","未获取");
                    scoreList.add(hashMap8);

                    HashMap<String,String> hashMap9 = new HashMap<>();
                    hashMap9.put("key","邀请加入积分");
                    hashMap9.put("value","未获取");
                    scoreList.add(hashMap9);

                    HashMap<String,String> hashMap10 = new HashMap<>();
                    hashMap10.put("key", "备份通讯录积分");
                    hashMap10.put("value", "未获取");
                    scoreList.add(hashMap10);

                    HashMap<String,String> hashMap11 = new HashMap<>();
                    hashMap11.put("key","总积分");
                    hashMap11.put("value","未获取");
                    scoreList.add(hashMap11);

                    simpleAdapter = new SimpleAdapter(fragmentActivity, scoreList, R.layout.score_item,
                            new String[]{"key", "value"}, new int[]{R.id.tv_key, R.id.tv_value});
                    lvScore.setAdapter(simpleAdapter);
                    break;
                }
                case 1: {
                    // The worker built the rows in its own list. They replace scoreList here, on
                    // the main thread, before it is rebound to the list.
                    scoreList.clear();
                    // When what is 1, obj is never null, because the worker creates rows before it
                    // sets what to 1. The cast is unchecked and relies on the worker sending that
                    // list type.
                    scoreList.addAll((ArrayList<HashMap<String, String>>) msg.obj);
                    simpleAdapter = new SimpleAdapter(fragmentActivity,scoreList,R.layout.score_item,
                            new String[]{"key","value"},new int[]{R.id.tv_key,R.id.tv_value});
                    lvScore.setAdapter(simpleAdapter);
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Only inflates the layout and finds views. Listeners are attached later in onActivityCreated,
     * and attachToRoot is false so the fragment manager adds the view itself.
     */
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.score_info, container,false);
        lvScore = (ListView) view.findViewById(R.id.lv_score);
        refreshableView = (RefreshableView) view.findViewById(R.id.refreshable_view);
        bCreateCircle = view.findViewById(R.id.b_create_circle);
        bInviteContacts = view.findViewById(R.id.b_invite_contacts);
        return view;
    }

    /**
     * fragmentActivity must be set before queryScore, because the worker thread and its toast use
     * it. loginUserId must be read before showCircles, because the circle query is keyed on it.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentActivity = getActivity();
        queryScore();
        SharedPreferences sharedPreferences = RenraBexApplication.sharedPreferences;
        loginUserId = sharedPreferences.getLong("lastUserId", 0);

        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // queryScore returns as soon as the thread starts, so the fixed 1200 ms pause, not
                // the end of the fetch, decides when the refresh indicator is finished.
                queryScore();
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshableView.finishRefreshing();
            }
        },1);

        bCreateCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fragmentActivity, CreateCircleActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        showCircles();
    }

    /**
     * Each call starts a new thread. Overlapping calls each deliver their own message, so
     * whichever arrives last sets the list. State lives in the anonymous thread's fields so the
     * finally block can read what the try or catch set.
     */
    private void queryScore() {
        new Thread() {
            int what = 0;
            String message = null;
            String result = null;
            ArrayList<HashMap<String, String>> rows;

            public void run() {
                try {
                    // Any failure here, in the JSONObject constructor, or in any getter below
                    // lands in the catch as a -1 with the timeout text.
                    result = HttpClientUtils.sendTokenPost(fragmentActivity, RenraBexApplication.URL + "/api/user/ext.json");
                    JSONObject resultObject = new JSONObject(result);
                    // A missing "code" field throws, so the catch handles it like a network
                    // failure.
                    int code = resultObject.getInt("code");

                    if (code == 0 ) {
                        rows = new ArrayList<>();
                        // Set before parsing. If a field below is missing, the catch resets it to
                        // -1 and the partly built rows are never shown.
                        what = 1;
                        // Every field below is read with getString, which throws when a key is
                        // absent. For example, a reply without "backupIntegral" sends -1 even
                        // though ten rows were built.
                        JSONObject userExt = resultObject.getJSONObject("userExt");

                        HashMap<String,String> hashMap1 = new HashMap<>();
                        hashMap1.put("key","可兑换积分");
                        hashMap1.put("value", userExt.getString("remainIntegral"));
                        rows.add(hashMap1);

                        HashMap<String,String> hashMap2 = new HashMap<>();
                        hashMap2.put("key", "用户激活积分");
                        hashMap2.put("value", userExt.getString("userActiveIntegral"));
                        rows.add(hashMap2);

                        HashMap<String,String> hashMap3 = new HashMap<>();
                        hashMap3.put("key","设置头像积分");
                        hashMap3.put("value",userExt.getString("userImageIntegral"));
                        rows.add(hashMap3);

                        HashMap<String,String> hashMap4 = new HashMap<>();
                        hashMap4.put("key","设置标签积分");
                        hashMap4.put("value",userExt.getString("userTagIntegral"));
                        rows.add(hashMap4);

                        HashMap<String,String> hashMap5 = new HashMap<>();
                        hashMap5.put("key","设置关系积分");
                        hashMap5.put("value",userExt.getString("relationIntegral"));
                        rows.add(hashMap5);

                        HashMap<String,String> hashMap6 = new HashMap<>();
                        hashMap6.put("key","登录积分");
                        hashMap6.put("value",userExt.getString("loginIntegral"));
                        rows.add(hashMap6);

                        HashMap<String,String> hashMap7 = new HashMap<>();
                        hashMap7.put("key","创建圈子积分");
                        hashMap7.put("value",userExt.getString("circleIntegral"));
                        rows.add(hashMap7);

                        HashMap<String,String> hashMap8 = new HashMap<>();
                        hashMap8.put("key","邀请激活积分");
                        hashMap8.put("value",userExt.getString("inviteActiveIntegral"));
                        rows.add(hashMap8);

                        HashMap<String,String> hashMap9 = new HashMap<>();
                        hashMap9.put("key","邀请加入积分");
                        hashMap9.put("value",userExt.getString("inviteIntegral"));
                        rows.add(hashMap9);

                        HashMap<String,String> hashMap10 = new HashMap<>();
                        hashMap10.put("key", "备份通讯录积分");
                        hashMap10.put("value", userExt.getString("backupIntegral"));
                        rows.add(hashMap10);

                        HashMap<String,String> hashMap11 = new HashMap<>();
                        hashMap11.put("key","总积分");
                        hashMap11.put("value",userExt.getString("totalIntegral"));
                        rows.add(hashMap11);

                        message = "获取积分信息成功";
                    } else {
                        // With a non-zero code, the server's own "message" text is shown in the
                        // toast. If that key is absent, getString throws and the catch replaces
                        // the text with the timeout notice.
                        message = resultObject.getString("message");
                        what = -1;
                    }
                } catch (Exception e) {
                    // Every exception gets this same text, including parse errors on a reply that
                    // did arrive.
                    message = "网络连接超时";
                    what = -1;
                    Log.e(TAG,"获取积分信息出错",e);
                } finally {
                    // The toast Runnable is queued before the message on the same handler, so the
                    // toast is shown before the list is rebound.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(fragmentActivity, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // On -1, obj is null, or a partly filled list, and the handler ignores it in
                    // that case.
                    handler.obtainMessage(what, rows).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * The database is read only on the first call. Circles created afterwards do not appear in the
     * dialog until simpleCircleData is reset to null.
     */
    private void showCircles() {
        if (simpleCircleData == null) {
            SQLiteDatabase database = RenraBexApplication.databaseHelper.getReadableDatabase();
            CircleDao circleDao = new CircleDao();
            ArrayList<SimpleCircle> simpleCircleList = circleDao.queryAllSimpleCircle(database,loginUserId);
            simpleCircleData = new ArrayList<>();

            for (SimpleCircle simpleCircle : simpleCircleList) {
                HashMap<String, Object> hashMap = new HashMap<>();
                // Only circleName is bound to the row view. The SimpleCircle object itself is kept
                // so the click handler can pass it on without a second lookup.
                hashMap.put("circleId",simpleCircle.getCircleId());
                hashMap.put("circleName",simpleCircle.getCircleName());
                hashMap.put("simpleCircle",simpleCircle);
                simpleCircleData.add(hashMap);
            }
        }
        circleSimpleAdapter = new SimpleAdapter(fragmentActivity,simpleCircleData,R.layout.circle_list_item2,
                new String[]{"circleName"},new int[]{R.id.tv_circle_name});

        bInviteContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                // If the user has no circles, the dialog shows only its title and the close
                // button.
                builder.setTitle("选择圈子").setAdapter(circleSimpleAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the row's position in circleSimpleAdapter. That adapter was
                        // built directly from simpleCircleData, so the position indexes the same
                        // list.
                        SimpleCircle simpleCircle = (SimpleCircle) simpleCircleData.get(which).get("simpleCircle");
                        Intent intent = new Intent(fragmentActivity, InviteContactActivity.class);
                        Bundle bundle = new Bundle();
                        // The whole circle object travels to InviteContactActivity under the
                        // "simpleCircle" key. putSerializable only compiles here if SimpleCircle
                        // is Serializable.
                        bundle.putSerializable("simpleCircle", simpleCircle);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }
}
