/*
 * Sign-in screen with QQ, Weixin and Weibo buttons, each handing the request to its manager
 * singleton; the QQ button is wired but made invisible. onActivityResult sends a QQ request code
 * with the matching result code to QQManager's handler and passes every other request code to the
 * Weibo button, then calls super for all results.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.widget.LoginButton;
import com.norromex.reader.R;
import com.norromex.reader.qq.QQManager;
import com.norromex.reader.weibo.WeiboManager;
import com.norromex.reader.wxapi.WeixinManager;

public class LoginActivity extends Activity{
	private Context mContext;
	private Button QQLogin;
	private Button WeixinLogin;
	private LoginButton WeiboLogin;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_login);
		mContext = this;
		initView();
	}

	private void initView(){
		//Login QQ
		QQLogin = (Button) findViewById(R.id.QQ_login);
		QQLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QQManager.getShareManager(mContext).requestAuthFromQQ();
			}
		});
		QQLogin.setVisibility(View.INVISIBLE);
		//Login Weixin
		WeixinLogin = (Button) findViewById(R.id.Weixin_login);
		WeixinLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WeixinManager.sharedManager().requestAuthFromWeixin(LoginActivity.this);
			}
		});
		//Login Weibo
		WeiboLogin = (LoginButton) findViewById(R.id.WeiboLogin);
		WeiboLogin.setWeiboAuthInfo("YOUR_WEIBO_APP_KEY", 
				"https://api.weibo.com/oauth2/default.html", 
				"", 
				WeiboManager.getShareManager(mContext, null).new LoginListener());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// QQ login request and result codes
		if(requestCode == 10100 ){
			// A QQ request with any other result code is dropped here without reaching the Weibo
			// button.
			if(resultCode == 10101){
				QQManager.getShareManager(this).mTencent.handleLoginData(data, QQManager.getShareManager(this).authListener);
			}
		}else{
			//Login Weibo
			WeiboLogin.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
