/*
 * Shows the user's favourite articles as a plain list, reloaded from
 * ArticleManager.favouriteArticle when the view is created and again on every resume. The adapter
 * starts empty and is filled by updateFavourite, which also sets the screen title. Tapping a row
 * marks the article as read, logs the event with "favourite" as its source and opens
 * ReadingArticleActivity through its static articleToDisplay field.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norromex.reader.R;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.ChannelArticles;
import com.norromex.reader.model.FavouriteArticles;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.util.UmengStatics;

import java.util.ArrayList;

public class FavouriteFragment extends Fragment {
	
	ListView mListView;
	
	ItemAdapter mAdapter;
	
	View mRootView;
	
	public FavouriteFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(SettingsManager.sharedManager().inNightMode()){
			mRootView = inflater.inflate(R.layout.fragment_favourite_night,
					null);
		}
		else{
			mRootView = inflater.inflate(R.layout.fragment_favourite,
					null);
		}

		Button showLeft = (Button) mRootView.findViewById(R.id.showLeft);
		showLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeView)getActivity()).toggleMenu();
			}
		});
		
		mListView = (ListView)mRootView.findViewById(R.id.listview);
		
		// Passing null skips the constructor's load. updateFavourite fills the list right after.
		mAdapter = new ItemAdapter(this.getActivity(),null);
		
		mListView.setAdapter(mAdapter);
		
		updateFavourite();
		
		return mRootView;
	}

	/**
	 * Checks both fields for null because, as a public method, it can be called before
	 * onCreateView has set them.
	 */
	public void updateFavourite(){
		
		FavouriteArticles articles = ArticleManager.sharedManager().favouriteArticle;
	
		if(mAdapter!=null){
			mAdapter.updateItems(articles);
		}

		if(mRootView!=null){
			TextView title = (TextView)mRootView.findViewById(R.id.title);
			title.setText("我的收藏");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on resume picks up favourites added or removed while another screen was in
		// front.
		updateFavourite();
	}

	
	/**
	 * Keeps its own copy of the articles and renders rows with the same layouts as the home list.
	 */
	public class ItemAdapter extends BaseAdapter{

		Activity activity;
		
		ArrayList<Article> mArticles = new ArrayList<Article>();
		
		public DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	    .cacheInMemory()
	    .cacheOnDisc()
	    .build();
	
		/**
		 * Accepts a ChannelArticles for its initial data. A null argument leaves the list empty.
		 */
		public ItemAdapter(Activity host, ChannelArticles articles) {
			this.activity = host;
			
			if(articles!=null){
				updateItems(articles);
			}
		}			
		
		public void updateItems(ChannelArticles articles){
			mArticles.clear();
			mArticles.addAll(articles.articles);	
			notifyDataSetChanged();
		}
		
		/**
		 * Works like the ChannelArticles overload: it replaces the copy with the given articles
		 * and redraws.
		 */
		public void updateItems(FavouriteArticles articles){
			mArticles.clear();
			mArticles.addAll(articles.articles);	
			notifyDataSetChanged();
		}
		
				
		@Override
		public int getCount() {
			return mArticles.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private View getView(View convertView, ViewGroup parent, final Article article){
			View view = convertView;
			ViewHolder holder;
			// Reuses convertView only when it carries a ViewHolder. Otherwise it inflates the
			// night or day row layout and tags it.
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
								
				// Unlike the home list, the title shade here depends only on night mode, not on
				// read state.
				if(SettingsManager.sharedManager().inNightMode()){
					holder.title.setTextColor(0xFF959595);
				}
				else{
					holder.title.setTextColor(0xFF3e3e3e);
				}
				
				holder.title.setText(article.title);
				// Clears the recycled row's previous thumbnail before the loader starts on the new
				// one.
				holder.image.setImageBitmap(null);
				
				ImageLoader.getInstance().displayImage(article.thumburl, holder.image, mOptions);
				
				
				view.setOnClickListener(new View.OnClickListener(){
					@Override 
					public void onClick(View v) {
						
						// Recolours the tapped row's title directly, so it changes without waiting
						// for the adapter to rebind the row.
						TextView itemTitle = (TextView)v.findViewById(R.id.item_title);
						itemTitle.setTextColor(0xFF717171);
						
						ArticleManager.sharedManager().markAsRead(article.articleid);
						
						UmengStatics.Statistic(getActivity(), "Read", "from","favourite", "articleID", article.articleid);
						
						ReadingArticleActivity.articleToDisplay = article;	
						
						Intent intent = new Intent(getActivity(),ReadingArticleActivity.class);							
						FavouriteFragment.this.startActivity(intent);
					}
					
				});
			}
			
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			
			// Out-of-range positions give a null view.
			if(position<mArticles.size()){
				
				Article article = mArticles.get(position);						
				view = getView(convertView, parent, article);
			}
			
			return view;
		}
		
		
		private class ViewHolder{
			public ImageView image;
			public TextView title;
		}
		
	}

}
