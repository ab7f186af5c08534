/*
 * Starts a free call through the server on a background thread, then on the main thread either
 * opens the call screen or offers fallbacks: a plain carrier call, network settings, or a redial.
 * requestCall shows a progress dialog that cannot be cancelled, runs local checks, and posts the
 * target number with a token. It records the outcome in the shared callCode and message fields,
 * and the finally block posts back through the Handler to act on them. On success the server's
 * callSid goes into a static field, so cancelCall can send it back later to cancel. The three
 * dialog builders read the SIM settings from shared preferences to choose which dial items to
 * list, and every carrier dial ends by calling clearData on the PhoneCall listener, if one was
 * given.
 */
package com.renrabex.mpl.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.RenrabexCallActivity;
import com.renrabex.mpl.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CallBackInterface {
    private final static String TAG = "CallBackInterface"; 
    private Context mContext;
    /**
     * Static, so every instance shares it. It is set only when a request succeeds with at least
     * one minute left, and reset to "" only after the server confirms a cancel.
     */
    private static String callSid;
    private PhoneCall phoneCall;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object; the dialogs and toasts posted through it run on that thread, which must
     * therefore be the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Text for the failure dialog's title. The worker thread writes it, and the runnable posted in
     * requestCall's finally block reads it.
     */
    private String message;
    /**
     * Outcome of the latest request: 0 means the free call went through, and any other value is
     * one of the codes below and picks which fallback dialog appears.
     */
    private short callCode;
    /**
     * Result codes. Only requestCall's finally block reads them, to choose between
     * normalCallDialog, setNetWorkDialog and reDialDialog.
     */
    public static final short CALL_TIME_NOT_ENOUGH = 2001;
    public static final short REQUEST_CALL_NONETWORK = 2002;
    public static final short REQUEST_CALL_TIME_OUT = 2003;
    public static final short REQUEST_CALL_OTHER = 2004;
    public static final short REQUEST_CALL_SELF = 2005;
    
    private SweetAlertDialog sweetAlertDialog;
    
    public CallBackInterface(Context context, PhoneCall phoneCall){
        super();
        mContext = context;
        this.phoneCall = phoneCall;
    }
    
    /**
     * The lock only covers resetting callCode, showing the dialog and starting the thread; the
     * network work runs outside it. When callBackHandler is not null it receives an empty message
     * with what = 1 once the call activity has been started, and it is not notified on any
     * failure.
     */
    public synchronized void requestCall(final String targetPhone, final String targetName, final Integer circleId, final Long contactId, final Handler callBackHandler){
        // clear the result of any earlier request
        callCode = 0;
        // Shown before the thread starts and dismissed only in the posted finally block, so it
        // stays up until an outcome is known on every path, including each early return.
        sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String loginPhone = RenraBexApplication.sharedPreferences.getString("lastPhone", "");
                    // Calling the number this device is logged in with is refused before any
                    // network traffic; the preference defaults to "", so with no saved login only
                    // an empty target matches.
                    if (targetPhone.equals(loginPhone)) {
                        callCode = REQUEST_CALL_SELF;
                        message = "免费电话不能呼叫当前登录号码";
                        return;
                    } else if (NetWork.getAPNType(mContext) == -1) {
                        callCode = REQUEST_CALL_NONETWORK;
                        message = "网络连接未开启，请检查你的网络设置";
                        return;
                    }
                    try {
                        // Anonymous pair that supplies the single form field the request endpoint
                        // receives.
                        NameValuePair targetPhonePair = new NameValuePair(){
                            @Override
                            public String getName() {
                                return "targetPhone";
                            }
                            @Override
                            public String getValue() {
                                return targetPhone;
                            }
                        };
                        // Any exception from here on, such as a failed connection, unparsable JSON
                        // or a missing key, ends in the catch below and is reported as
                        // REQUEST_CALL_TIME_OUT.
                        String result = HttpClientUtils.sendTokenPost(mContext,
                                RenraBexApplication.URL + "/api/call/requestCall.json", targetPhonePair);
                        Log.d(TAG, result);
                        JSONObject resultObject = new JSONObject(result);
                        int code = resultObject.getInt("code");
                        // Only code 0 counts as accepted; any other code shows the server's own
                        // message with a redial option.
                        if (code == 0) {
                            // An accepted reply can still be refused here: with remainMinutes 0
                            // the call is treated as out of time, callSid is not stored, and only
                            // the carrier dial is offered.
                            if(resultObject.getInt("remainMinutes") < 1){
                                callCode = CALL_TIME_NOT_ENOUGH;
                                message = "免费电话时长不足一分钟，无法呼叫";
                                return;
                            }
                            // Stored before the call screen starts, so cancelCall can already find
                            // it while that screen is open.
                            callSid = resultObject.getString("callSid");
                            Intent intent = new Intent(mContext, RenrabexCallActivity.class);
                            // The call screen shows the number whenever the name is empty by
                            // StringUtils.isNull's test.
                            intent.putExtra("name", StringUtils.isNull(targetName) ? targetPhone: targetName);
                            intent.putExtra("circleId", circleId);
                            intent.putExtra("contactId", contactId);
                            mContext.startActivity(intent);
                            //添加回调处理
                            if(callBackHandler != null){
                                callBackHandler.sendEmptyMessage(1);
                            }
                        }else{
                            // The server's message becomes the dialog title, so an error code from
                            // the server leads to the redial dialog, the same as a network
                            // failure.
                            callCode = REQUEST_CALL_OTHER;
                            message = resultObject.getString("message");
                            Log.d(TAG, message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "发起通话请求出错", e);
                        callCode = REQUEST_CALL_TIME_OUT;
                        message = "网络环境太差，无法发起呼叫请求";
                        return;
                    }
                } finally{
                    // Runs after every return above, so the progress dialog is always dismissed
                    // and exactly one outcome branch runs on the handler's thread.
                    handler.post(new Runnable() {
                        public void run() {
                    	sweetAlertDialog.dismiss();
                        // Out of time or calling oneself offers only carrier dialing, since a
                        // retry would fail the same way; no network adds a settings shortcut; a
                        // timeout or server error adds a redial.
                        if (callCode == CallBackInterface.CALL_TIME_NOT_ENOUGH || callCode == CallBackInterface.REQUEST_CALL_SELF) {
                            normalCallDialog(targetPhone);
                        } else if (callCode == CallBackInterface.REQUEST_CALL_NONETWORK) {
                            setNetWorkDialog(targetPhone);
                        } else if (callCode == CallBackInterface.REQUEST_CALL_TIME_OUT || callCode == CallBackInterface.REQUEST_CALL_OTHER) {
                            reDialDialog(targetPhone, targetName, circleId, contactId);
                        } else {
                            // callCode is still 0 here, meaning the free call started, so the
                            // listener's data is cleared just as after a carrier dial.
                            if (phoneCall != null) {
                                phoneCall.clearData();
                            }
                        }
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * Works from the static callSid, so it cancels the latest successful request made by any
     * instance. When no id is stored, it does nothing.
     */
    public synchronized void cancelCall(){
        new Thread(new Runnable() {
            public void run() {
                if(!StringUtils.isNull(callSid)){
                    try {
                        NameValuePair callSidPair = new NameValuePair(){
                            @Override
                            public String getName() {
                                return "callSid";
                            }
                            @Override
                            public String getValue() {
                                return callSid;
                            }
                        };
                        // On failure only a log entry is written and callSid is kept, so a later
                        // call can retry the cancel.
                        String result = HttpClientUtils.sendTokenPost(mContext,
                                RenraBexApplication.URL + "/api/call/cancelCall.json", callSidPair);
                        Log.d(TAG, result);
                        JSONObject resultObject = new JSONObject(result);
                        int code = resultObject.getInt("code");
                        if(code == 0){
                            // Clearing the id makes a repeated cancel a no-op, because the isNull
                            // check above then skips the request.
                            callSid = "";
                            handler.post(new Runnable() {
                                public void run() {
                                    // Posted through the handler, because a toast must be shown
                                    // from the handler's thread, not from this worker.
                                    Toast.makeText(mContext, "取消免费通话成功", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "取消通话请求出错", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Offers carrier-only dialing, titled with the latest request's message. A "sim" value of 1
     * (the default) lists one plain item; otherwise "default_sim" decides: 0 lists both SIMs, 1
     * lists only the first, and any other value lists only the second.
     */
    private void normalCallDialog(final String targetPhone){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(message);
        int simType = RenraBexApplication.sharedPreferences.getInt("sim", 1);
        if (simType == 1) {
            // In these listeners "which" is the index of the tapped item, so each case number must
            // match the position of its label in the array.
            dialog.setItems(new CharSequence[] { "普通电话" }, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                   case 0:
                       normalCall(targetPhone);
                       break;
                   default:
                       break;
                   }
                   dialog.dismiss();
               }
           });
        } else {
            // The list index and the SIM slot differ here: with default_sim 2 the only item is
            // sim2_name at index 0, and tapping it passes slot 1 to normalCall.
            int defaultSim = RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
            if (defaultSim == 0) {
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"),
                        RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2")}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 0);
                            break;
                        case 1:
                            normalCall(targetPhone, 1);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            } else if (defaultSim == 1) {
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1") }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 0);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2") }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 1);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
        // The positive button carries the cancel label and only closes the dialog, so neither a
        // dial nor clearData happens.
        dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
    
    /**
     * Same SIM layout as normalCallDialog, with a network settings item always last. Its index
     * shifts with the layout: 1 for a single plain item, 2 when both SIMs are listed, and 1 when
     * one SIM is listed.
     */
    private void setNetWorkDialog(final String targetPhone){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(message);
        int simType = RenraBexApplication.sharedPreferences.getInt("sim", 1);
        if (simType == 1) {
            dialog.setItems(new CharSequence[] { "普通电话", "设置网络" }, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                   case 0:
                       normalCall(targetPhone);
                       break;
                   case 1:
                       Intent intent = null;
                       // Below API level 11 the wireless settings screen is opened by its explicit
                       // class name; newer versions open the general settings screen through the
                       // public action.
                       if (Build.VERSION.SDK_INT < 11) {
                           intent = new Intent();
                           intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                       } else {
                           intent = new Intent(Settings.ACTION_SETTINGS);
                       }
                       mContext.startActivity(intent);
                       break;
                   default:
                       break;
                   }
                   dialog.dismiss();
               }
            });
        } else {
            int defaultSim = RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
            if (defaultSim == 0) {
                // Slot indices are fixed: item 0 dials on slot 0 and item 1 on slot 1, and the
                // settings entry follows at index 2.
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"),
                        RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2"), "设置网络" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 0);
                            break;
                        case 1:
                            normalCall(targetPhone, 1);
                            break;
                        case 2:
                            Intent intent = null;
                            if (Build.VERSION.SDK_INT < 11) {
                                intent = new Intent();
                                intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                            } else {
                                intent = new Intent(Settings.ACTION_SETTINGS);
                            }
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            } else if (defaultSim == 1) {
                // Only the first SIM is listed, so index 1 is the settings item, not the second
                // SIM.
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"), "设置网络" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 0);
                            break;
                        case 1:
                            Intent intent = null;
                            if (Build.VERSION.SDK_INT < 11) {
                                intent = new Intent();
                                intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                            } else {
                                intent = new Intent(Settings.ACTION_SETTINGS);
                            }
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // Only the second SIM is listed, so item 0 dials on slot 1.
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2"), "设置网络" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 1);
                            break;
                        case 1:
                            Intent intent = null;
                            if (Build.VERSION.SDK_INT < 11) {
                                intent = new Intent();
                                intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                            } else {
                                intent = new Intent(Settings.ACTION_SETTINGS);
                            }
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
        dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
    
    /**
     * Same SIM layout as the other dialogs, with a redial item last. Redial calls requestCall
     * again with the original arguments but a null callBackHandler, so the first caller's handler
     * is never told when the retry succeeds.
     */
    private void reDialDialog(final String targetPhone, final String targetName, final Integer circleId, final Long contactId){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(message);
        int simType = RenraBexApplication.sharedPreferences.getInt("sim", 1);
        if (simType == 1) {
            dialog.setItems(new CharSequence[] { "普通电话", "重拨" }, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                   case 0:
                       normalCall(targetPhone);
                       break;
                   case 1:
                       // Runs on the UI thread and only starts a new request, which shows its own
                       // progress dialog and result dialog.
                       requestCall(targetPhone, targetName, circleId, contactId, null);
                       break;
                   default:
                       break;
                   }
                   dialog.dismiss();
               }
            });
        } else {
            int defaultSim = RenraBexApplication.sharedPreferences.getInt("default_sim", 0);
            if (defaultSim == 0) {
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"),
                        RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2"), "重拨" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 0);
                            break;
                        case 1:
                            normalCall(targetPhone, 1);
                            break;
                        case 2:
                            requestCall(targetPhone, targetName, circleId, contactId, null);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            } else if (defaultSim == 1) {
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim1_name", "卡1"), "重拨" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 0);
                            break;
                        case 1:
                            requestCall(targetPhone, targetName, circleId, contactId, null);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.setItems(new CharSequence[] { RenraBexApplication.sharedPreferences.getString("sim2_name", "卡2"), "重拨" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            normalCall(targetPhone, 1);
                            break;
                        case 1:
                            requestCall(targetPhone, targetName, circleId, contactId, null);
                            break;
                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
        dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
    
    /**
     * ACTION_CALL dials at once without showing the dialer, which Android allows only when the app
     * holds the CALL_PHONE permission. The listener is cleared right after the dial is started,
     * whatever its result.
     */
    private void normalCall(final String phoneNumber){
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        mContext.startActivity(intent);
        if(phoneCall!=null){
            phoneCall.clearData();
        }
    }
    /**
     * simNumber is a slot index: 0 for the first SIM and 1 for the second, as the dialog items
     * above pass it.
     */
    private void normalCall(final String phoneNumber, int simNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        // The same slot index is placed under every key in dualSimTypes, so each extra name listed
        // there carries the chosen SIM.
        for (int i = 0; i < RenraBexApplication.dualSimTypes.length; i++) {
            intent.putExtra(RenraBexApplication.dualSimTypes[i], simNumber);
        }
        mContext.startActivity(intent);
        if (phoneCall != null) {
            phoneCall.clearData();
        }
    }
    
    /**
     * Notified through clearData after a free call starts or a carrier dial is launched.
     * Cancelling a dialog, opening settings, or a redial that fails again does not call it.
     */
    public static interface PhoneCall{
        void clearData();
    }
}
