/*
 * Builds the home screen: a pull-to-refresh list of articles grouped by day, whose header holds a
 * swipeable pager of the first day's top articles with a dot indicator. Both adapters copy their
 * data from ArticleManager's homeArticles. Creating the view or pulling down asks for the latest
 * articles, and scrolling to the last row asks for older ones. Results come back as a
 * "NOTI_HOME_UPDATED" notification, observed only between onResume and onPause, which hides the
 * refresh spinner and reloads both adapters. Tapping a row or a page stores the article in
 * ReadingArticleActivity.articleToDisplay before starting that activity.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.markupartist.android.widget.PullListView;
import com.markupartist.android.widget.PullToRefreshView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.norromex.reader.R;
import com.norromex.reader.libview.CustomTextView;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.DailyArticle;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.util.MapHelper;
import com.norromex.reader.util.NotificationCenter;
import com.norromex.reader.util.UmengStatics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers itself as the list's scroll listener so that onScroll can detect when the last row
 * comes into view.
 */
public class ContentFragment extends Fragment implements AbsListView.OnScrollListener{

	

	/**
	 * Both the offline path in onRefresh and the notification observer call onRefreshComplete on
	 * it to hide the spinner.
	 */
	PullToRefreshView	refreshView;
	ItemAdapter mAdapter;

	Handler mHandler;
	
	PullListView mListView;
	
	MyPagerAdapter mPageAdapter;
	
	/**
	 * Shared by the list rows and the pager pages, so the image loader caches thumbnails in memory
	 * and on disk.
	 */
	public DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
    .cacheInMemory()
    .cacheOnDisc()
    .build();
	
	public ContentFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView;
		
		// The night-mode setting is read only when the view is built, so changing it has no effect
		// here until this view is created again.
		if(SettingsManager.sharedManager().inNightMode()){
			mView = inflater.inflate(R.layout.fragment_content_night,
					null);
		}
		else{
			mView = inflater.inflate(R.layout.fragment_content,
					null);
		}

		Button showLeft = (Button) mView.findViewById(R.id.showLeft);
		showLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeView)getActivity()).toggleMenu();
			}
		});

		mHandler = new Handler();

		ArrayList<DailyArticle> dailyArticles = ArticleManager.sharedManager().homeArticles.dailyArticles;
		
		mListView = (PullListView)mView.findViewById(R.id.listview);
		
		mAdapter = new ItemAdapter(getActivity(), dailyArticles);
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnScrollListener(this);

		// Attaches pull-to-refresh handling to the list. onRefresh either ends at once when
		// offline or starts a fetch whose end is reported through mObserver.
		refreshView = new PullToRefreshView();
		refreshView.attach(getActivity(), mListView);
		refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// When offline, no request is sent, and the spinner is hidden after a one-second
				// delay.
				if(!UIApplication.getApp().isNetworkConnected()){
					UIApplication.getApp().postInMainThread(new Runnable(){

						@Override
						public void run() {
							refreshView.onRefreshComplete();
						}
						
					}, 1000);
				}
				else{
					updateLatestArticle();
				}
			}

		});
		
		//scroll display
		
		View pagerContainer = getActivity().getLayoutInflater().inflate(R.layout.view_article_pager, null);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		mListView.mHeaderView.addView(pagerContainer,params1);
		
		SlidingMenu menu = ((HomeView)getActivity()).mSlidingMenu;
		
		// Tells the sliding menu to ignore touches on the pager, so horizontal swipes turn pages
		// instead of opening the menu.
		menu.addIgnoredView(pagerContainer);
		
		ViewPager pager = (ViewPager)pagerContainer.findViewById(R.id.pager);
		
		mPageAdapter = new MyPagerAdapter();
		
		pager.setAdapter(mPageAdapter);
		
		// With no days loaded, the pager stays empty until the first successful update.
		if(dailyArticles.size()>0){
			mPageAdapter.updateArticles(dailyArticles.get(0).topArticles);
		}
		
		CirclePageIndicator indicator = (CirclePageIndicator)mView.findViewById(R.id.indicator);
		
		indicator.setViewPager(pager);
		
		
		// Each creation of the view requests the latest articles. Until they arrive, the list
		// shows whatever the manager already holds.
		updateLatestArticle();
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Removing before adding keeps repeated resumes from registering the same observer twice.
		NotificationCenter.defaultCenter().removeObserver("NOTI_HOME_UPDATED", mObserver);
		
		NotificationCenter.defaultCenter().addObserver("NOTI_HOME_UPDATED", mObserver);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Updates that arrive while paused are not seen. The next onResume registers again but
		// does not reload the data by itself.
		NotificationCenter.defaultCenter().removeObserver("NOTI_HOME_UPDATED", mObserver);
		
	}

	/**
	 * Expects a HashMap. "succ" equal to "1" means success, and the presence of "no_refresh" marks
	 * a latest day that has not changed. Other data is ignored.
	 */
	private Observer mObserver = new Observer(){

		@SuppressWarnings("unchecked")
		@Override
		public void update(Observable observable, Object data) {
			if(data instanceof HashMap<?,?>){
				
				final HashMap<String,String> value = (HashMap<String,String>)data;
				String succ = MapHelper.readString(value, "succ");
				final boolean noRefresh = value.containsKey("no_refresh");
				
				// Any other outcome, including a missing "succ", still hides the spinner in the
				// else branch.
				if(succ!=null && succ.equalsIgnoreCase("1")){
										
					// Both branches wait 100 ms on mHandler, which was created on the main thread
					// in onCreateView, so adapter changes run there even if the notification is
					// posted from another thread.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {										
							refreshView.onRefreshComplete();
							
							// The adapter and pager are rebuilt from the manager unless the
							// latest day is unchanged.
							if(!noRefresh){
								ArrayList<DailyArticle> dailyArticles = ArticleManager.sharedManager().homeArticles.dailyArticles;
								
								// updateItems copies the list, so later changes in the manager
								// show up only after the next notification.
								mAdapter.updateItems(dailyArticles);
								
								if(dailyArticles.size()>0){
									mPageAdapter.updateArticles(dailyArticles.get(0).topArticles);
									// The indicator's width follows the page count, so it is measured again.
									mListView.mHeaderView.findViewById(R.id.indicator).requestLayout();
								}
							}
							
							
						}
					}, 100);	
						
				}
				else{
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {										
							refreshView.onRefreshComplete();
						}
					}, 100);					
				}
			}
				
		}
		
	};

		
	
	/**
	 * Only starts the request. mObserver picks up the results when the update notification
	 * arrives.
	 */
	public void updateLatestArticle(){
		
		ArticleManager.sharedManager().homeArticles.updateLatestArticles();
	}
	
	
	/**
	 * onScroll calls this on every scroll event that reaches the end. The isUpdating check keeps
	 * those repeated calls from each starting a request while one is marked as running.
	 */
	public void updateBottomArticle(){
		if(!ArticleManager.sharedManager().homeArticles.isUpdating){
			ArticleManager.sharedManager().homeArticles.updateOlderArticles();
		}
	}
	
	
	/**
	 * Shows one page per top article. updateArticles replaces the whole list at once.
	 */
	private class MyPagerAdapter extends PagerAdapter{

		ArrayList<View> mViewList = new ArrayList<View>();
		
		ArrayList<Article> mArticles = new ArrayList<Article>();
		
		/**
		 * Copies the given articles, so the pager does not follow later changes to the caller's
		 * list.
		 */
		public void updateArticles(ArrayList<Article> arr){
			mArticles.clear();
			mArticles.addAll(arr);
			notifyDataSetChanged();
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View)object;
			
			((ViewPager)container).removeView(view);
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public int getCount() {
			return mArticles.size();
		}

		/**
		 * Builds a fresh page on each call, adds it to the pager and returns the view itself as
		 * the page key, which isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			
			View view;
			
			if(SettingsManager.sharedManager().inNightMode()){
				view = HomeView.homeView.getLayoutInflater().inflate(R.layout.view_pager_item_night, null);
			}
			else{
				view = HomeView.homeView.getLayoutInflater().inflate(R.layout.view_pager_item, null);
			}
			
			((ViewPager)container).addView(view);
			
			ImageView image = (ImageView)view.findViewById(R.id.imageview);
			
			ImageLoader.getInstance().displayImage(mArticles.get(position).thumburl, image, mOptions);
			
			CustomTextView textview = (CustomTextView)view.findViewById(R.id.title);
			
			textview.setText(mArticles.get(position).title);
			
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// A page can outlive a later updateArticles that shrank the list, so the index
					// is checked before use.
					if(position<mArticles.size()){
						ReadingArticleActivity.articleToDisplay = mArticles.get(position);	
						Intent intent = new Intent(getActivity(),ReadingArticleActivity.class);							
						ContentFragment.this.startActivity(intent);
					}
				}
				
			});
			
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}

		/**
		 * POSITION_NONE makes the ViewPager discard and re-create every page after
		 * notifyDataSetChanged, so pages built for old articles do not linger.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}		
		
	}
	
	
	
	/**
	 * Flattens the days into one list: the first day contributes only its articles, and each later
	 * day contributes a date header row followed by its articles.
	 */
	public class ItemAdapter extends BaseAdapter{

		Activity activity;
		
		ArrayList<DailyArticle> mDailyArticles = new ArrayList<DailyArticle>();
				
		
		public ItemAdapter(Activity host, List<DailyArticle> items) {
			this.activity = host;	
			updateItems(items);
		}
		
		public void updateItems(List<DailyArticle> items){
			mDailyArticles.clear();
			mDailyArticles.addAll(items);
			notifyDataSetChanged();
		}
		
		
		/**
		 * Example: days with 3, 2 and 4 articles give 3 + (2+1) + (4+1) = 11 rows.
		 */
		private int totalCount(){
			int c = 0;
			for(int i=0; i<mDailyArticles.size(); i++){
				
				c += mDailyArticles.get(i).allArticles.size();
				
				if(i!=0){
					c++;
				}
			}
			
			return c;
		}
		
		/**
		 * Walks the days, subtracting each day's row count until the position falls inside one.
		 * With sizes 3, 2 and 4, position 4 leaves 1 after the first day and falls in day 1. Any
		 * position past the last row gives -1.
		 */
		private int sectionForPosition(int position){
			if(position<0){
				return -1;
			}
			
			for(int i=0; i<mDailyArticles.size(); i++){

				int sizeForEachSection = mDailyArticles.get(i).allArticles.size()+((i!=0)?1:0);//加上每个sectionHeader一项

				if(position>=0 && position<sizeForEachSection){
					return i;
				}

				position-=sizeForEachSection;
			}

			return -1;
		}

		/**
		 * Uses the same walk as sectionForPosition but returns the offset within the day. Position
		 * 4 in that example gives 1, and offset 0 of any day after the first is its header.
		 */
		private int rowForPosition(int position){
			if(position<0){
				return -1;
			}

			for(int i=0; i<mDailyArticles.size(); i++){

				int sizeForEachSection = mDailyArticles.get(i).allArticles.size()+((i!=0)?1:0);//加上每个sectionHeader一项

				if(position>=0 && position<sizeForEachSection){
					return position;
				}

				position-=sizeForEachSection;
			}

			return -1;
		}

		@Override
		public int getCount() {
			return totalCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses convertView only when it carries a ViewHolder. Header rows are inflated without
		 * one, so a recycled header is replaced by a fresh article row.
		 */
		private View getView(View convertView, ViewGroup parent, final Article article){
			View view = convertView;
			ViewHolder holder;
			if(convertView==null || !(view.getTag() instanceof ViewHolder)){

				if(SettingsManager.sharedManager().inNightMode()){
					view = activity.getLayoutInflater ().inflate(R.layout.article_item_layout_night, null);
				}
				else{
					view = activity.getLayoutInflater ().inflate(R.layout.article_item_layout, null);
				}
				
				holder = new ViewHolder();

				holder.title = (TextView) view.findViewById(R.id.item_title);
				holder.image = (ImageView) view.findViewById(R.id.item_img);
				view.setTag(holder);
			}else
			{
				holder = (ViewHolder) view.getTag();
			}

			if(article==null){
				view = null;
			}
			else{
										
				// The title shade depends on night mode and on whether the article is already
				// marked as read.
				if(SettingsManager.sharedManager().inNightMode()){
					if(ArticleManager.sharedManager().isReaded(article.articleid)){
						holder.title.setTextColor(0xFF636363);
					}
					else{
						holder.title.setTextColor(0xFF959595);
					}
				}
				else{
					if(ArticleManager.sharedManager().isReaded(article.articleid)){
						holder.title.setTextColor(0xFF7a7a7a);
					}
					else{
						holder.title.setTextColor(0xFF3e3e3e);
					}
				}
				
				holder.title.setText(article.title);
				// Clears the recycled row's old thumbnail before the loader fetches the new one,
				// so a stale image is not shown in the meantime.
				holder.image.setImageBitmap(null);
				
				ImageLoader.getInstance().displayImage(article.thumburl, holder.image, mOptions);
										
				view.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						
						TextView itemTitle = (TextView)v.findViewById(R.id.item_title);
						itemTitle.setTextColor(0xFF717171);
						
						ArticleManager.sharedManager().markAsRead(article.articleid);
						
						UmengStatics.Statistic(getActivity(), "Read", "from","homepage", "articleID", article.articleid);
						
						ReadingArticleActivity.articleToDisplay = article;	
						
						Intent intent = new Intent(getActivity(),ReadingArticleActivity.class);							
						ContentFragment.this.startActivity(intent);
					}
					
				});
			}
			
			return view;
		}

		/**
		 * Row 0 of any day after the first is the date header. The other rows map to that day's
		 * articles.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			int section = sectionForPosition(position);
			int row = rowForPosition(position);

			if(section!=-1 && row!=-1){
				
				DailyArticle d = mDailyArticles.get(section);
				
				if(row==0 && section>0){

					if(SettingsManager.sharedManager().inNightMode()){
						view = activity.getLayoutInflater ().inflate(R.layout.section_title_layout_night, null);
					}
					else{
						view = activity.getLayoutInflater ().inflate(R.layout.section_title_layout, null);
					}
					
					TextView title = (TextView)view.findViewById(R.id.textview);
					
					if(d.date!=null && d.date.length()>0){
						
						try{
							// Expects an eight-digit year-month-day string. A parse failure is
							// swallowed and leaves the layout's default text in the header.
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
							
							Date date = format.parse(d.date);
							
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							// Maps the day of the week to its weekday name, which is shown after
							// the month-and-day text.
							int i = cal.get(Calendar.DAY_OF_WEEK);
							String weekday = "";
							if(i==Calendar.MONDAY)
								weekday="星期一";
							else if(i==Calendar.TUESDAY)
								weekday="星期二";
							else if(i==Calendar.WEDNESDAY)
								weekday="星期三";
							else if(i==Calendar.THURSDAY)
								weekday="星期四";
							else if(i==Calendar.FRIDAY)
								weekday="星期五";
							else if(i==Calendar.SATURDAY)
								weekday="星期六";
							else if(i==Calendar.SUNDAY)
								weekday="星期日";
							
							SimpleDateFormat formatOut = new SimpleDateFormat("M月d日");
							
							String dateStr = formatOut.format(date);
							
							title.setText(dateStr+" "+weekday);
						}
						catch(Throwable e){
							
						}
					}
					
				}
				else{
					
					if(d.allArticles.size()>0){
						// The index is row for day 0 and row - 1 for later days, which skips the
						// header. With 4 articles in day 2, rows 1 to 4 map to indices 0 to 3.
						Article article = d.allArticles.get(section==0? row:row-1);
						
						view = getView(convertView, parent, article);
					}
					
				}
			}
			
			return view;
		}
		
		
		private class ViewHolder{
			public ImageView image;
			public TextView title;
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if(view==mListView){
			// This becomes true once the last item is visible. With 12 items, first visible 8 and
			// 4 visible, 8 + 4 = 12 > 11.
			if(firstVisibleItem+visibleItemCount>totalItemCount-1){
				//到底了
				updateBottomArticle();
			}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	

	
}
