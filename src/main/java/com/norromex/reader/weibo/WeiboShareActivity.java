/*
 * Lets the user edit the Weibo share text, prefilled from the article_title extra, while a counter
 * shows how many of 120 characters remain. Send returns the text under weibo_share_message with
 * RESULT_OK, and back just finishes. The layout follows night mode.
 */
package com.norromex.reader.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.model.SettingsManager;

public class WeiboShareActivity extends Activity {

    int messageLength;
    TextView textCountLeft;
    /**
     * Only drives the counter; longer text is not blocked and the count goes negative.
     */
    int maxLength = 120;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsManager.sharedManager().inNightMode()) {
            setContentView(R.layout.activity_weibo_share_night);
        }
        else {
            setContentView(R.layout.activity_weibo_share);
        }

        String title = getIntent().getStringExtra("article_title");

        textCountLeft = (TextView) findViewById(R.id.text_count_left);
        final EditText shareText = (EditText) findViewById(R.id.edit_text);
        // Title plus a space, so a 10-character title shows 109 left; a missing extra gives the
        // text "null ".
        shareText.setText(title+" ");
        textCountLeft.setText(""+(maxLength-shareText.length()));
        shareText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole current text, so the count is recomputed from its length rather
                // than from the change.
                messageLength = maxLength-s.length();
                textCountLeft.setText(""+messageLength);
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
           
        });
        
        ImageButton nextStep = (ImageButton) findViewById(R.id.btn_send);
        nextStep.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("weibo_share_message", shareText.getText().toString());
                setResult(RESULT_OK,it);
                finish();
            }
            
        });
        
        ImageButton finish = (ImageButton) findViewById(R.id.btn_back);
        finish.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
            
        });
    }
}
