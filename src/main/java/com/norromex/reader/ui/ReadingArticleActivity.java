/*
 * Shows one article in a WebView, with buttons to like, favourite, comment on and share it. The
 * article comes from the static articleToDisplay, or else it is fetched through ArticleGetRequest
 * using the static articleID. Either way, initView, setWebView and displayArticle then run in that
 * order. displayArticle hands off to Article.downloadAndDisplayArticle, which calls
 * onArticleLoadFinish with the HTML to render. Like and comment counts arrive asynchronously and
 * are written into toolbar text views, and a share choice runs through a list of Operator
 * callbacks kept parallel to the action-sheet items.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.umeng.analytics.MobclickAgent;
import com.norromex.reader.R;
import com.norromex.reader.download.DisplayArticleTask;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.qq.QQManager;
import com.norromex.reader.request.ArticleGetRequest;
import com.norromex.reader.request.ArticleLikeAdd;
import com.norromex.reader.request.ArticleLikeGet;
import com.norromex.reader.request.ArticleStatisticsRequest;
import com.norromex.reader.request.CommentCountGet;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.util.MMAlert;
import com.norromex.reader.util.UmengStatics;
import com.norromex.reader.weibo.WeiboManager;
import com.norromex.reader.weibo.WeiboShareActivity;
import com.norromex.reader.wxapi.WeixinManager;

import java.util.ArrayList;
import java.util.List;

public class ReadingArticleActivity extends Activity implements DisplayArticleTask.OnArticleLoadFinishListener{
    public ReadingArticleActivity() {
	}
	/**
	 * Static handoff that the caller sets before starting this activity; onCreate reads it once,
	 * and it takes precedence over articleID.
	 */
	public static Article articleToDisplay = null;
    /**
     * Fallback id, read only when articleToDisplay is null; it makes onCreate fetch the article
     * over the network before any view is bound.
     */
    public static String articleID = null;
    private Context mContext;
	private Article	mArticle;
	/**
	 * Id used for every request, statistic and extra; when an Article is given it is taken from
	 * mArticle.articleid so both refer to the same item.
	 */
	private String mArticleID;
    /**
     * Stays null until initView runs, and on the fetch path that only happens after the request
     * returns, which is why onResume, onPause and onArticleLoadFinish check it for null first.
     */
    private WebView mWebView;
    private WebViewClient mWebViewClient;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode chooses a separate layout, so both layouts must hold every view id that
        // initView and the count updaters look up.
        if (SettingsManager.sharedManager().inNightMode()) {
        	setContentView(R.layout.activity_article_reading_night);
        }
        else {
    		setContentView(R.layout.activity_article_reading);
        }
        
        mContext = this;
        mArticle = articleToDisplay;
        if (mArticle != null) {
        	mArticleID = mArticle.articleid;
        }
        else {
        	mArticleID = articleID;
        }
        
        // The read event is recorded as soon as an id is known, before the article loads, so it is
        // counted even if the fetch later fails.
        if(mArticleID != null) {
            ArticleStatisticsRequest req = new ArticleStatisticsRequest();
            req.addReadedEvent(mArticleID);
        }
    	
        // initView has to come before setWebView because initView is what assigns mWebView; the
        // fetch callback below repeats the same three steps in the same order.
        if (mArticle != null) {
        	initView();
        	setWebView();
            displayArticle();
        }
        else if (mArticleID != null) {
            ArticleGetRequest req = new ArticleGetRequest();
            req.fetchArticle(mArticleID, new ArticleGetRequest.ArticleGetCompleteBlock() {

				@Override
				public void OnFinished(ArticleGetRequest request,
						Article article, ErrorCode errorcode) {
					// On a null article only a toast is shown, so the views are never wired and
					// mWebView stays null for the life of the activity.
					if (article != null) {
						mArticle = article;
			        	initView();
			        	setWebView();
			            displayArticle();
					}
					else {
						Toast.makeText(mContext, "文章加载失败，请重试...", Toast.LENGTH_LONG).show();
					}
				}
            	
            });
        }
    }
    
    public void onResume() {
    	super.onResume();
        // Passing pause and resume on to the WebView keeps its own pausing in step with the
        // activity.
        if (mWebView != null)
        	mWebView.onResume();
        // Runs on every resume, so a count changed in CommentActivity shows once the user comes
        // back here.
        updateCommentCount();
        MobclickAgent.onPageStart("Read");
        MobclickAgent.onResume(this);
    }
    public void onPause() {
    	super.onPause();
        if (mWebView != null)
        	mWebView.onPause();
        MobclickAgent.onPageEnd("Read");
        MobclickAgent.onPause(this);
    }
    public void onStart() {
    	super.onStart();
    }
    public void onStop() {
    	super.onStop();
    }
    public void onDestroy() {
    	super.onDestroy();
    }
    
    private void setWebView() {
        // Script is turned on so the page can call the JSInterface object registered below under
        // the name "JSInterface".
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (SettingsManager.sharedManager().inNightMode()) {
            mWebView.setBackgroundColor(0xff3b3b3b);
        }
        else {
            mWebView.setBackgroundColor(0xfff5f5f5);
        }
        
        mWebViewClient = new WebViewClient(){
        	 @Override
        	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) 
             {
       	    	// The loading placeholder is hidden when the first page starts loading, not when
       	    	// it finishes.
       	    	findViewById(R.id.loading_text_view).setVisibility(View.GONE);
             };
             public void onLoadResource(WebView view, String url) 
             {
             }
             
             public void onPageFinished(WebView view, String url) 
             {
             }


         };
         
         mWebView.setWebViewClient(mWebViewClient);
         mWebView.addJavascriptInterface(new JSInterface(mContext), "JSInterface");
    }
    
    private void initView() {
    	mWebView = (WebView) findViewById(R.id.article_webview);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        final ImageButton btn_like = (ImageButton) findViewById(R.id.btn_like);
        final TextView text_like = (TextView) findViewById(R.id.text_like);
        btn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	// A like only goes one way: tapping an already-liked article does nothing. The
            	// local mark is set before the server call, so the icon changes at once whatever
            	// the request returns.
            	if (!ArticleManager.sharedManager().isLiked(mArticleID)) {
            		ArticleManager.sharedManager().markAsLike(mArticleID);
            		if (SettingsManager.sharedManager().inNightMode()) {
                		btn_like.setImageResource(R.drawable.action_liked_night);
            		}
            		else {
                		btn_like.setImageResource(R.drawable.action_liked);
            		}
                	
                	updateLikeCount(true);
                	
        			if (SettingsManager.sharedManager().inNightMode()) {
        				text_like.setTextColor(0xff2d2d2d);
        				
        			}
        			else {
        				text_like.setTextColor(0xff229ada);
        			}
            	}
            }
        });
        
        // Restores the liked text colour and icon from local ArticleManager state when the screen
        // opens, with the same night/day choice the click handler uses.
        if (ArticleManager.sharedManager().isLiked(mArticleID)) {
			if (SettingsManager.sharedManager().inNightMode()) {
				text_like.setTextColor(0xff2d2d2d);
				
			}
			else {
				text_like.setTextColor(0xff229ada);
			}
		}
        
        if (ArticleManager.sharedManager().isLiked(mArticleID)) {
    		if (SettingsManager.sharedManager().inNightMode()) {
        		btn_like.setImageResource(R.drawable.action_liked_night);
    		}
    		else {
        		btn_like.setImageResource(R.drawable.action_liked);
    		}
		}
        
        final ImageButton btn_share = (ImageButton) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });
        
        final ImageButton btn_favourite = (ImageButton) findViewById(R.id.btn_favourite);
        if (ArticleManager.sharedManager().favouriteArticle.isFavouriteArticle(mArticle)) {
			if (SettingsManager.sharedManager().inNightMode()) {
				btn_favourite.setImageDrawable(getResources().getDrawable(R.drawable.action_favourite_toggled_night));
			}
			else {
				btn_favourite.setImageResource(R.drawable.action_favourite_toggled);
			}
		}
        else {
			btn_favourite.setImageDrawable(getResources().getDrawable(R.drawable.action_favourite));
        }
        // The pressed state is set once from the stored favourite state and is not changed by the
        // click handler below.
        btn_favourite.setPressed(ArticleManager.sharedManager().favouriteArticle.isFavouriteArticle(mArticle));

        
        btn_favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each click asks isFavouriteArticle again, so the button toggles against the
            	// stored state rather than a cached flag.
            	if (ArticleManager.sharedManager().favouriteArticle.isFavouriteArticle(mArticle)) {
            		ArticleManager.sharedManager().favouriteArticle.removeFavouriteArticles(mArticle);
					btn_favourite.setImageDrawable(getResources().getDrawable(R.drawable.action_favourite));
            	}
            	else {
            		// The statistic is logged only when adding a favourite, never when removing
            		// one.
            		UmengStatics.Statistic(mContext, "Favourite", "article", mArticleID);
					ArticleManager.sharedManager().favouriteArticle.addFavouriteArticles(mArticle);
					if (SettingsManager.sharedManager().inNightMode()) {
						btn_favourite.setImageDrawable(getResources().getDrawable(R.drawable.action_favourite_toggled_night));
					}
					else {
						btn_favourite.setImageDrawable(getResources().getDrawable(R.drawable.action_favourite_toggled));
					}
            	}
            }
        });

		//评论
		ImageButton btn_comment = (ImageButton)findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent(ReadingArticleActivity.this, CommentActivity.class);
        		// CommentActivity gets only the id, under the key "article_id".
        		intent.putExtra("article_id", mArticleID);
        		startActivity(intent);
            }
        });
        
        // false only reads the current count from the server, without adding a like.
        updateLikeCount(false);
    }
    
    /**
     * add = true sends ArticleLikeAdd, false sends ArticleLikeGet; both write the returned count
     * into text_like asynchronously. A count of zero or less leaves the label as it was, e.g. a
     * returned 12 shows "12" while 0 changes nothing.
     */
    public void updateLikeCount(boolean add) {
    	final TextView text_like = (TextView) findViewById(R.id.text_like);
    	if (add) { 
    		UmengStatics.Statistic(mContext, "Like", "article", mArticleID);
    		ArticleLikeAdd req = new ArticleLikeAdd();
    		req.addLike(mArticleID, new ArticleLikeAdd.ArticleLikeAddCompleteBlock() {

				@Override
				public void OnFinished(ArticleLikeAdd request, int likeCount,
						ErrorCode errorcode) {
                	if (likeCount > 0) {
                		text_like.setText("" + likeCount);
                	}
				}
        		
        	});
    	}
    	else {
    		ArticleLikeGet req = new ArticleLikeGet();
    		req.getLike(mArticleID, new ArticleLikeGet.ArticleLikeGetCompleteBlock() {

				@Override
				public void OnFinished(ArticleLikeGet request, int likeCount,
						ErrorCode errorcode) {
                	if (likeCount > 0) {
                		text_like.setText("" + likeCount);
                	}
				}
    			
    		});
    	}
    }
    
    /**
     * A positive count shows the label with that number, e.g. 3 gives a visible "3"; zero or an
     * error hides it with INVISIBLE, which keeps its layout space.
     */
    public void updateCommentCount() {
    	final TextView commentCount = (TextView)findViewById(R.id.text_comment);
    	CommentCountGet request = new CommentCountGet();
    	request.sendRequest(mArticleID, new CommentCountGet.CommentCountGetCompleteBlock() {
			
			@Override
			public void onComplete(int commentcount, ErrorCode errorcode) {
		        if (commentcount > 0){
		        	commentCount.setVisibility(View.VISIBLE);
		        	commentCount.setText(""+commentcount);
		        }else{
		        	commentCount.setVisibility(View.INVISIBLE);
		        }
			}

			@Override
			public void onError(ErrorCode errorcode) {
				commentCount.setVisibility(View.INVISIBLE);
			}
    		
    	});

    }

    private void displayArticle() {
		// Passes this activity as the listener, so the loaded HTML comes back through
		// onArticleLoadFinish.
		mArticle.downloadAndDisplayArticle(mContext, this);
    }
    
    /**
     * Each item and its Operator are appended as a pair, so the chosen item's index picks the
     * matching callback; reordering one list without the other would run the wrong share.
     */
    private void onClickShare() {
        List<MMAlert.ItemType>  itemsList = new ArrayList<MMAlert.ItemType>();
    	final List<Operator> callbackList = new ArrayList<Operator>();
        
		MMAlert.ItemType        it = MMAlert.newItemType();
		it.item = getResources().getString(R.string.home_menu_square);
		it.iconId = R.drawable.actionsheet_sendicon_square;
		itemsList.add(it);
    	callbackList.add(new Operator() {
            @Override
            public void work() {
				// The thumbnail has to be loaded first because WeixinManager takes a Bitmap. This
				// entry passes true and the later one false. If the image fails, only a toast is
				// shown and nothing is sent.
				ImageLoader.getInstance().loadImage(mArticle.thumburl,new SimpleImageLoadingListener() {
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                		UmengStatics.Statistic(mContext, "Share", "to", "Weixin Timeline", "article", mArticleID);
		            	WeixinManager.sharedManager().sendArticleToWeixin(mArticle, loadedImage, true);
		            }
		            @Override
		            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		            	Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show();
		            }
		        });
            }
    	});

		it = MMAlert.newItemType();
		it.item = getResources().getString(R.string.home_menu_qzone);
		it.iconId = R.drawable.actionsheet_sendicon_qzone;
		itemsList.add(it);
    	callbackList.add(new Operator() {
            @Override
            public void work() {
			QQManager.getShareManager(mContext).shareArticleToQzone(mArticle.getShareUrl(),mArticle.title, mArticle.thumburl, mArticle.desc, ReadingArticleActivity.this);
			UmengStatics.Statistic(mContext, "Share", "to", "Qzone", "article", mArticleID);
			}
    	});
    	
		it = MMAlert.newItemType();
		it.item = getResources().getString(R.string.home_menu_sina_weibo);
		it.iconId = R.drawable.actionsheet_sendicon_sinaweibo;
		itemsList.add(it);
    	callbackList.add(new Operator() {
            @Override
            public void work() {
        		// The compose screen opens only with a valid session and a titled article;
        		// otherwise the tap does nothing. Request code 10 must match the check in
        		// onActivityResult.
        		Oauth2AccessToken token = WeiboManager.getShareManager(mContext,mArticle).getAccessToken();
                if (token != null && token.isSessionValid() && mArticle != null && mArticle.title != null) {
                	Intent intent = new Intent(ReadingArticleActivity.this,WeiboShareActivity.class);
                	intent.putExtra("article_title", mArticle.title);
                	startActivityForResult(intent, 10);
            		UmengStatics.Statistic(mContext, "Share", "to", "Weibo", "article", mArticleID);
                }
        
            }
    	});
		
		it = MMAlert.newItemType();
		it.item = getResources().getString(R.string.home_menu_weixin);
		it.iconId = R.drawable.actionsheet_sendicon_weiixn;
		itemsList.add(it);
    	callbackList.add(new Operator() {
            @Override
            public void work() {
				ImageLoader.getInstance().loadImage(mArticle.thumburl,new SimpleImageLoadingListener() {
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            	WeixinManager.sharedManager().sendArticleToWeixin(mArticle, loadedImage, false);
                		UmengStatics.Statistic(mContext, "Share", "to", "Weixin", "article", mArticleID);
		            }
		            @Override
		            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		            	Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show();
		            }
		        });
            }
    	});

		it = MMAlert.newItemType();
		it.item = getResources().getString(R.string.home_menu_QQ);
		it.iconId = R.drawable.actionsheet_sendicon_qq;
		itemsList.add(it);
    	callbackList.add(new Operator() {
            @Override
            public void work() {
			QQManager.getShareManager(mContext).sendArticleToQQ(mArticle.getShareUrl(),mArticle.title, mArticle.thumburl, mArticle.desc, ReadingArticleActivity.this);
			UmengStatics.Statistic(mContext, "Share", "to", "QQ", "article", mArticleID);
            }
    	});
        MMAlert.ItemType[] items = new MMAlert.ItemType[itemsList.size()];
        itemsList.toArray(items);
        MMAlert.showAlert(
                this,
                getResources().getString(R.string.home_menu_share),
                MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON,
                items,
                null,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        // Indices past the end of the callback list are ignored, so a button with
                        // no Operator does nothing.
                        if (whichButton < callbackList.size()) {
                            Operator op = callbackList.get(whichButton);
                            op.work();
                        }
                    }
                }
         );
        
        // Applies the same night/day background colours that setWebView sets.
        if (SettingsManager.sharedManager().inNightMode()) {
            mWebView.setBackgroundColor(0xff3b3b3b);
        }
        else {
            mWebView.setBackgroundColor(0xfff5f5f5);
        }
    }
    
    /**
     * Single-method callback that runs one share target.
     */
    public interface Operator {
        public void work();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Code 10 with data means the compose screen returned text, which is posted with the share
    	// URL appended. Any other result goes to the SSO handler and the mTencent instance when
    	// they exist, so their authorisation flows can complete.
    	if (requestCode == 10 && data != null) {
    		String shareContent = data.getStringExtra("weibo_share_message");
    		WeiboManager.getShareManager(mContext, mArticle).sendArticleToWeibo(shareContent + mArticle.getShareUrl(), mArticle.thumburl);
    	}
        else {
			if (WeiboManager.getShareManager(mContext, mArticle).ssoHandler != null) {
				WeiboManager.getShareManager(mContext, mArticle).ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}

	        if (QQManager.getShareManager(mContext).mTencent != null)
	        {
	        	QQManager.getShareManager(mContext).mTencent.onActivityResult(requestCode, resultCode, data);
	        }
		}
    }
    
	@Override
	public void onArticleLoadFinish(final String html, boolean succ) {
		if (mWebView != null) {
			// The base URL points at the app's assets so relative references in the HTML resolve
			// to bundled files. The HTML is rendered whatever succ is, and on failure a toast
			// follows after 1000 ms.
			mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			if (!succ) {
				mWebView.postDelayed(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(mContext, "文章加载失败，请重试...", Toast.LENGTH_LONG).show();
					}
				}, 1000);
			}
		}
	}
}
