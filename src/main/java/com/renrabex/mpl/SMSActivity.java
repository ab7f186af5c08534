/*
 * Composes a combined text message: a back button, a title taken from the Intent's "title" extra,
 * a content field and a send button. On each press, dispatchTouchEvent asks isShouldHideInput
 * whether the touch falls outside both the focused field and the send button, and if so hides the
 * soft keyboard.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 短信息编写页面
 *
 */
public class SMSActivity extends Activity {
	private ImageButton backButton;
	private String title;
	private EditText etMsgContent;
	private Button btnSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_compose_combinemsg);
		
		ViewStub topBarLeftViewStub = (ViewStub) this
				.findViewById(R.id.layout_top_bar_left_stub);
		topBarLeftViewStub.inflate();
		backButton = (ImageButton) this.findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		// After inflation, ViewStub forwards this call to the inflated right-hand button, hiding
		// it while keeping its space.
		topBarRightViewStub.setVisibility(View.INVISIBLE);

		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
		// A missing extra gives null, which the TextView shows as empty.
		title=getIntent().getStringExtra("title");
		tvTitle.setText(title);
		
		etMsgContent = (EditText) this.findViewById(R.id.et_msg_content);
		btnSend = (Button) this.findViewById(R.id.btn_send);
		
		// The Send IME action, or an Enter key event, is reported as handled, so the editor does
		// not apply its own default for it.
		etMsgContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override  
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                if (actionId == EditorInfo.IME_ACTION_SEND  
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { 
                   return true;  
                }  
                return false;  
           }  
        });  

	}
	
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // The keyboard is hidden only on ACTION_DOWN. Every event then goes through normal
        // dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
            View v = getCurrentFocus();  
            if (isShouldHideInput(v, ev)) {  
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                if(imm != null) {  
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
                }  
            }  
            return super.dispatchTouchEvent( ev );  
        }  
        // 必不可少，否则所有的组件都不会有TouchEvent了  
        if (getWindow().superDispatchTouchEvent(ev)) {  
            return true;  
        }  
        return onTouchEvent(ev);  
    }  
  
    /**
     * Returns true only when an EditText has focus and the touch lies strictly inside neither it
     * nor btnSend. For example, a field at left 10, top 100, 200 by 50: a touch at (50,120) keeps
     * the keyboard, while (10,120) lies on the edge and counts as outside.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event) {  
        if (v != null && (v instanceof EditText)) {  
            int[] leftTop = { 0, 0 };  
            //获取输入框当前的location位置  
            v.getLocationInWindow(leftTop);  
            int left = leftTop[0];  
            int top = leftTop[1];  
            int bottom = top + v.getHeight();  
            int right = left + v.getWidth();  
            if (event.getX() > left && event.getX() < right  
                    && event.getY() > top && event.getY() < bottom) {  
                // 点击的是输入框区域，保留点击EditText的事件  
                return false;  
            }  
            // The same array is reused for the button's window position, overwriting the field's
            // coordinates.
            btnSend.getLocationInWindow(leftTop);  
            int left1 = leftTop[0];  
            int top1 = leftTop[1];  
            int bottom1 = top1 + btnSend.getHeight();  
            int right1 = left1 + btnSend.getWidth();  
            if (event.getX() > left1 && event.getX() < right1  
                    && event.getY() > top1 && event.getY() < bottom1) {  
                // 点击的是发送按钮，不隐藏键盘  
                return false;  
            }  
            return true;  
        }  
        // With no focus, or focus on a view that is not an EditText, the keyboard is left alone.
        return false;  
    }  
    
    private void back(){
		finish();
	}
}
