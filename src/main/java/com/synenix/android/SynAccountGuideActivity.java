/*
 * First step of linking an account: asks for an email, checks its format, and opens
 * SynAccountGuidePassActivity with it for the password step. When that step reports success, this
 * screen passes the result back to its own caller and closes.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

public class SynAccountGuideActivity extends BaseActivity {

	ImageButton btn_back;
	Button btn_right;
	public static final int ENTER_PASS=0x11;
	EditText et_email;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any result of RESULT_OK is forwarded, whatever the request code; the data intent is
		// passed along unchanged.
		if(resultCode==Activity.RESULT_OK){
			setResult(RESULT_OK,data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.syn_account_guide);
		et_email=(EditText)findViewById(R.id.et_email);
		
		btn_right=(Button)findViewById(R.id.btn_right);
		btn_back=(ImageButton)findViewById(R.id.ib_back);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SynAccountGuideActivity.this.finish();
				SynAccountGuideActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		btn_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String emailcontent=et_email.getText().toString().trim();
				// The trimmed text is what gets checked and sent, so spaces around the address do
				// not fail the check.
				if(!TextUtil.checkEmail(emailcontent)){
					ToastUtil.show(getApplicationContext(), getResources().getString(R.string.plase_input_right_email));
				}else{
					Intent intent=new Intent(SynAccountGuideActivity.this,SynAccountGuidePassActivity.class);
					intent.putExtra("email", emailcontent);
					startActivityForResult(intent, ENTER_PASS);
					SynAccountGuideActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}
		});
	}

	@Override
    public boolean onKeyUp(int keyCode,KeyEvent event){
    	// Always returns true, so every key-up is consumed; Back finishes with the slide-right
    	// animation.
    	switch(keyCode){
		case KeyEvent.KEYCODE_BACK:  //返回
			finish();
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
    	}
    	return true;
    }
}
