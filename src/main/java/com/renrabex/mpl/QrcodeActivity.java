/*
 * Shows a QR code from one of three sources, picked in onCreate: a circle, then a user, both taken
 * as serializable extras, or else a plain name and phone from string extras. For the first two,
 * the image is a saved file in app-private storage named by the object's code string. For the
 * third, getQrcodeString builds a vCard text and getQrcodeImage draws it into a 280×280 bitmap.
 * The top bar's left button closes the screen and its right button is hidden.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class QrcodeActivity extends Activity {
	public static final String TAG = "QrcodeActivity";
	private TextView tvName;
	private TextView tvNum;
	private TextView tvQrcodeDes;
	private ImageView ivQrcode;
	private View backButton;
	private Bundle bundle;
	private SimpleCircle simpleCircle;
	private User user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		Intent intent = getIntent();
		bundle = intent.getExtras();
		simpleCircle = (SimpleCircle) bundle.getSerializable("simpleCircle");
		user = (User) bundle.getSerializable("user");
		ViewStub topBarLeftViewStub =  (ViewStub)findViewById(R.id.layout_top_bar_left_stub);
		// The stub must be inflated before findViewById, since the back button exists only after
		// inflation.
		topBarLeftViewStub.inflate();
		backButton = (ImageButton)findViewById(R.id.ib_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		ViewStub topBarRightViewStub =  (ViewStub)findViewById(R.id.layout_top_bar_right_button_stub);
		topBarRightViewStub.inflate();
		topBarRightViewStub.setVisibility(View.INVISIBLE);
		TextView titleTextView = (TextView)findViewById(R.id.tv_title);
		tvName = (TextView)findViewById(R.id.tv_name);
		tvNum = (TextView)findViewById(R.id.tv_num);
		tvQrcodeDes = (TextView)findViewById(R.id.tv_qrcode_des);
		ivQrcode = (ImageView)findViewById(R.id.iv_qrcode);
		// A circle wins when both extras are present; the user branch runs only when there is no
		// circle.
		if(simpleCircle!=null){//圈子二维码
			titleTextView.setText(simpleCircle.getCircleName()+"的二维码");
			tvName.setText(simpleCircle.getCircleName());
			tvNum.setText("圈子号："+simpleCircle.getCircleId());
			tvQrcodeDes.setText("扫描二维码，申请加入圈子。");
			String codeString  = simpleCircle.getCircleCode();
			if(!StringUtils.isNull(codeString)){
				InputStream is = null;
				// If the file is missing, the error is logged and is stays null, so the close step
				// below is skipped.
				try {
					is = openFileInput(codeString);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "圈子二维码读取出错", e);
				}
				Drawable drawable = Drawable.createFromStream(is, codeString);
				ivQrcode.setImageDrawable(drawable);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// 图已读完，关闭出错无碍
					}
				}
			}	
		}else if(user!=null){//用户二维码
			titleTextView.setText(user.getUserName()+"的二维码");
			tvName.setText(user.getUserName());
			tvNum.setText("主号码："+user.getLoginName());
			tvQrcodeDes.setText("扫描二维码，添加联系人。");
			String codeString = user.getUserCode();
			if(!StringUtils.isNull(codeString)){
				InputStream is = null;
				try {
					is = openFileInput(codeString);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "用户二维码读取出错", e);
				}
				Drawable drawable = Drawable.createFromStream(is, codeString);
				ivQrcode.setImageDrawable(drawable);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// 图已读完，关闭出错无碍
					}
				}
			}
		}else{
			// Neither object was passed, so the plain string extras are used and the code is
			// generated rather than read from a file; no description text is set on this path.
			String userName = intent.getStringExtra("userName");
			String mainPhone = intent.getStringExtra("mainPhone");
			titleTextView.setText(userName+"的二维码");
			tvName.setText(userName);
			tvNum.setText("主号码："+mainPhone);
			String qrcodeString = getQrcodeString(userName, mainPhone);
			try {
				Bitmap bitmap = getQrcodeImage(qrcodeString);
				ivQrcode.setImageBitmap(bitmap);
			} catch (WriterException e) {
				Log.e(TAG, "个人通讯录生成二维码出错", e);
			}
			
		}
	}
	
	public String getQrcodeString(String userName, String phone){
		StringBuffer buffer = new StringBuffer();
		// The text starts with a blank line; for name "A" and phone "123" it is
		// "\nBEGIN:VCARD\nFN:A\nTEL;CELL:123\nEND:VCARD\n".
		buffer.append("\n" + "BEGIN:VCARD" + "\n");
		buffer.append("FN:" + userName+"\n");
		buffer.append("TEL;CELL:" + phone + "\n");
		buffer.append("END:VCARD" + "\n");
		String codeContent = buffer.toString();
		System.out.println("用户二维码:"+codeContent);
		return codeContent;
	}
	
	public Bitmap getQrcodeImage(String content) throws WriterException{
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();         
        // UTF-8 lets names outside Latin-1 be encoded into the code.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        int width = 280;
        int height = 280;
        
        Bitmap bitmap;
        
        // Throws WriterException when the content cannot be encoded; onCreate catches it and sets
        // no image.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        
        int[] pixels = new int[width*height];
        
        for(int y=0;y<height;y++){
            for(int x=0;x<width;x++){
                if(matrix.get(x, y)){
                    // Pixels are row-major, so (x=5, y=2) lands at 2*280+5 = 565; set modules
                    // become opaque black and the rest opaque white.
                    pixels[y*width+x]=0xff000000;
                }else{
                    pixels[y*width+x] = 0xffffffff;
                }
            }
        }
    
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
		return bitmap;
	}
	
	private void back(){
		finish();
	}
	
}
