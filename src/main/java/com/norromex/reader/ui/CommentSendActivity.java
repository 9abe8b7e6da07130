/*
 * Collects the text of a new comment and hands it back to the activity that started this one. Send
 * puts the text in the "comment_text" extra with RESULT_OK and finishes. Back finishes without
 * setting a result, so the caller receives null data and no comment is posted.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norromex.reader.R;
import com.norromex.reader.model.SettingsManager;

public class CommentSendActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SettingsManager.sharedManager().inNightMode()){
			setContentView(R.layout.activity_send_comment_night);
		} else {
			setContentView(R.layout.activity_send_comment);
		}
		initView();
	}
	
	public void initView(){
		final EditText commentText = (EditText) findViewById(R.id.comment_text);
		Button btnBack = (Button) findViewById(R.id.showHomeView);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View sendBtn = findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is returned as typed, even when it is empty; this screen does not check
				// it.
				String comment = commentText.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("comment_text", comment);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
