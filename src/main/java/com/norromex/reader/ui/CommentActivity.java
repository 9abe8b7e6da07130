/*
 * Lists the comments of the article whose id arrives in the "article_id" extra, one page at a
 * time. updateLatestComment fetches the next page; the first page replaces the list and later
 * pages are appended, and onScroll asks for more while the server reports that more exist. Adding
 * a comment first checks the user's token. If the token is valid, CommentSendActivity is opened
 * for a result; if not, Weixin login is started. The returned text is posted, and on success the
 * list reloads from page 1.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norromex.reader.R;
import com.norromex.reader.model.Comment;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.request.CommentAddRequest;
import com.norromex.reader.request.CommentListRequest;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.request.UserTokenValidRequest;
import com.norromex.reader.util.UmengStatics;
import com.norromex.reader.wxapi.WeixinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentActivity extends Activity implements AbsListView.OnScrollListener {

	private String articleID = null;
	/**
	 * The number of the last page requested. It is 0 before the first load.
	 */
	private int page = 0;
	/**
	 * Taken from the last successful page reply; onScroll loads more only while it is true.
	 */
	private boolean hasmore = false;
	private boolean updating = false;
	/**
	 * Set when the add button starts a token check and cleared when that check ends, so repeated
	 * taps send one check.
	 */
	private boolean waitingForAuth = false;
	private ItemAdapter adapter;
	private TextView addComment;
	/**
	 * Head images are shown with rounded corners of radius 180 and cached in memory and on disc.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	.cacheInMemory()
	.cacheOnDisc()
	.displayer(new RoundedBitmapDisplayer(180))
	.build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SettingsManager.sharedManager().inNightMode())
			setContentView(R.layout.activity_show_comment_night);
		else
			setContentView(R.layout.activity_show_comment);
		articleID= getIntent().getStringExtra("article_id");
		adapter = new ItemAdapter(this, new ArrayList<Comment>());
		initView();
		updateLatestComment();
	}

	private void initView(){
		addComment = (TextView) findViewById(R.id.add_comment_text);
		ListView commentList = (ListView) findViewById(R.id.comment_list);
		commentList.setAdapter(adapter);
		commentList.setOnScrollListener(this);
		View btnAddComment = findViewById(R.id.btn_add_comment);
		btnAddComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!waitingForAuth){
					waitingForAuth = true;
					sendUserTokenValidRequest();
				}
			}
		});
		Button btnBack = (Button) findViewById(R.id.showHomeView);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end of the list is in view. On an empty list (0 + 0 > -1) this is true at once, but
		// hasmore is false until a page says otherwise, and updating blocks overlap.
		if ((firstVisibleItem+visibleItemCount)> (totalItemCount-1) ){
			if(hasmore){
				updateLatestComment();
			}
		}
	}

	public void addComment(String comment){
		if(articleID == null) {
			Toast.makeText(this, "添加评论失败", Toast.LENGTH_LONG ).show();
			return;
		}
		UmengStatics.Statistic(this, "CommentAdd", "article", 
				articleID, "userID", UserAccountManager.sharedManager().getUid());
		CommentAddRequest request = new CommentAddRequest();
		request.addComment(comment, articleID, new CommentAddRequest.CommentAddCompleteBlock() {
			// Error codes other than these three show nothing.
			@Override
			public void onError(ErrorCode errorcode) {
				if(errorcode == ErrorCode.kOtherError){
					Toast.makeText(CommentActivity.this, "添加评论失败", Toast.LENGTH_LONG ).show();
				} else if(errorcode == ErrorCode.kNetworkError){
					Toast.makeText(CommentActivity.this, "添加评论失败，请检查网络设置", Toast.LENGTH_LONG ).show();
				} else if(errorcode == ErrorCode.kInvalidTokenError){
					Toast.makeText(CommentActivity.this, "尚未登陆，请先使用微信登陆", Toast.LENGTH_LONG).show();
				}

			}
			@Override
			public void onComplete(boolean succ) {
				// A reply with succ false shows nothing.
				if(succ){
					// Reloads from the first page, which holds the newest comments.
					page = 0;
					updateLatestComment();
					Toast.makeText(CommentActivity.this, 
							"评论成功", Toast.LENGTH_LONG ).show();
				}
			}
		});
	}

	/**
	 * The updating flag keeps one page request in flight. page advances before the request is
	 * sent and steps back when it fails.
	 */
	public void updateLatestComment(){
		if(articleID == null || updating)
			return;
		updating = true;
		page ++;
		CommentListRequest request = new CommentListRequest();
		request.getLatestComment(articleID, page, new CommentListRequest.CommentListCompleteBlock() {
			@Override
			public void onError(ErrorCode errorcode) {
				if(errorcode == ErrorCode.kNetworkError){
					Toast.makeText(CommentActivity.this, 
							"获取评论失败，请查看网络设置", Toast.LENGTH_LONG).show();
				} else{
					Toast.makeText(CommentActivity.this, 
							"获取评论失败", Toast.LENGTH_LONG).show();
				}
				showEmptyHint(false);
				// The failed page is asked for again on the next load.
				page --;
				updating = false;
			}
			@Override
			public void onComplete(List<Comment> comments, boolean hasmore) {
				if(hasmore){
					CommentActivity.this.hasmore = true;
				}else{
					CommentActivity.this.hasmore = false;
				}
				showEmptyHint(comments.isEmpty());
				// The first page replaces the shown list; later pages are appended under it.
				if (page == 1) {
					adapter.updateItems(comments);
				} else {
					for (Comment comment : comments) {
						adapter.addItem(comment);
					}
				}
				updating = false;
			}
		});

	}

	/**
	 * Checks the stored token. A valid token opens the compose screen; a failure that is not a
	 * network failure starts Weixin login after 1200 ms. waitingForAuth is cleared on every path
	 * except a network error.
	 */
	private void sendUserTokenValidRequest(){
		UserTokenValidRequest request = new UserTokenValidRequest();
		request.sendRequest(new UserTokenValidRequest.UserTokenValidRequestCompleteBlock() {
			@Override
			public void onError(ErrorCode errorcode) {
				if(errorcode == ErrorCode.kNetworkError){
					Toast.makeText(CommentActivity.this, "登陆失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CommentActivity.this, "尚未登陆，请先使用微信登陆", Toast.LENGTH_LONG).show();
					UIApplication.getApp().postInMainThread(new Runnable(){
						public void run() {
							WeixinManager.sharedManager().requestAuthFromWeixin(CommentActivity.this);
							waitingForAuth = false;
						}}, 1200);
				}
			}
			@Override
			public void onComplete(boolean succ) {
				// 123 is the request code that onActivityResult matches to get the composed text.
				if(succ){
					Intent intent = new Intent(CommentActivity.this, CommentSendActivity.class);
					startActivityForResult(intent, 123);
				} 
				waitingForAuth = false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CommentSendActivity's back button finishes without a result, so data is null there and
		// the call falls through to super; resultCode is not checked.
		if (requestCode == 123 && data != null) {
			String comment = data.getStringExtra("comment_text");
			addComment(comment);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showEmptyHint(boolean empty){
		if(empty){
			addComment.setText("沙发空缺中，还不快抢~");
		}else{
			addComment.setText("我来评两句");
		}
	}

	public class ItemAdapter extends BaseAdapter{
		Activity mActivity;
		List<Comment> mComments = new ArrayList<Comment>();

		public ItemAdapter(Activity context, List<Comment> comments){
			mActivity = context;
			updateItems(comments);
		}

		/**
		 * A null list is ignored and the current comments are kept.
		 */
		private void updateItems(List<Comment> list){
			if(list != null){
				mComments.clear();
				mComments.addAll(list);
				notifyDataSetChanged();
			}
		}

		public void addItem(Comment comment){
			mComments.add(comment);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comment comment = (Comment) getItem(position);
			ViewHolder holder;
			if(convertView == null){
				if(SettingsManager.sharedManager().inNightMode())
					convertView = mActivity.getLayoutInflater().inflate(R.layout.comment_item_layout_night, null);
				else
					convertView = mActivity.getLayoutInflater().inflate(R.layout.comment_item_layout, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.userName = (TextView) convertView.findViewById(R.id.user_name);
				holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
				holder.headImg = (ImageView) convertView.findViewById(R.id.user_headimg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.content.setText(comment.content);
			holder.userName.setText(comment.userName);
			ImageLoader.getInstance().displayImage(comment.headImgUrl, holder.headImg, mOptions);

			// createTime holds seconds, which are multiplied by 1000 to give the milliseconds Date
			// expects, then shown as month and day. Text that is not a number makes parseLong
			// throw.
			long ts = Long.parseLong(comment.createTime) * 1000;
			String strDate = new SimpleDateFormat("MM月dd日").format(new Date(ts));
			holder.createTime.setText(strDate);
			return convertView;
		}

		class ViewHolder{
			TextView content;
			TextView userName;
			TextView createTime;
			ImageView headImg;
		}
	}

}
