/*
 * Shows the articles of one channel, chosen by its index into ArticleManager's channel list. It
 * loads the channel's stored articles into the adapter, then asks for the latest ones. A
 * NOTI_CHANNEL_UPDATED observer is registered only between onResume and onPause; it closes the
 * pull-to-refresh and reloads the adapter from the channel. Scrolling to the end of the list asks
 * for older articles. The inner adapter draws each row's title and thumbnail, colours the title by
 * read state, and on a tap marks the article read and opens ReadingArticleActivity.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.PullListView;
import com.markupartist.android.widget.PullToRefreshView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norromex.reader.R;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.ChannelArticles;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.util.MapHelper;
import com.norromex.reader.util.NotificationCenter;
import com.norromex.reader.util.UmengStatics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ChannelFragment extends Fragment implements AbsListView.OnScrollListener {
    /**
     * Index into ArticleManager.sharedManager().channelArticles; -1 means no channel. Every use
     * first checks 0 <= channel < size, so with 3 channels the values -1 and 3 both do nothing.
     */
    public int channel = -1;
    
    PullListView mListView;
    View mRootView;
    ItemAdapter mAdapter;
    Handler mHandler;
    
    /**
     * Created in onCreateView. It is null before that, and the observer checks for this.
     */
    PullToRefreshView refreshView;
    
    /**
     * Listens for NOTI_CHANNEL_UPDATED. A HashMap payload whose "succ" reads "1" ends the refresh
     * and reloads the list; any other "succ" only ends the refresh; other payloads are ignored.
     */
    private Observer mObserver = new Observer() {
        public void update(Observable o, Object obs) {
            if (!(obs instanceof HashMap<?, ?>))
                return;
            
            @SuppressWarnings("unchecked")
            HashMap<String, Object> info = (HashMap<String, Object>)obs;
            String succ = MapHelper.readString(info, "succ");
            // These fields are assigned only in onCreateView, so a notification that arrives
            // before the view exists is dropped.
            if (mHandler == null || refreshView == null || mAdapter == null)
                return;
            if (succ == null || !succ.equalsIgnoreCase("1")) {
                // On failure the refresh still closes, so the pull can be repeated.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        refreshView.onRefreshComplete();
                    }
                }, 100);
                return;
            }

            // Both branches wait 100 ms before touching the views, so that refreshView and the
            // list change only on the handler's thread.
            mHandler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    refreshView.onRefreshComplete();
                    
                    // channel is read when the runnable runs rather than when it was posted, so a
                    // switch through updateChannel in the meantime shows the new channel; the
                    // bounds are checked again for that reason.
                    if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size()) {
                        ChannelArticles articles = ArticleManager.sharedManager().channelArticles.get(channel);
                        mAdapter.updateItems(articles);
                    }
                }
                
            }, 100);
        }
    };
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(SettingsManager.sharedManager().inNightMode()){
        	mRootView = inflater.inflate(
                    R.layout.fragment_channel_night, null);  	
        } else {
        	mRootView = inflater.inflate(
                    R.layout.fragment_channel, null);
        }
        
        Button showLeft;
        showLeft = (Button) mRootView.findViewById(R.id.showLeft);
        showLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeView) getActivity()).toggleMenu();
            }
        });

        mHandler = new Handler();
        mListView = (PullListView)mRootView.findViewById(R.id.listview);
        mAdapter = new ItemAdapter(getActivity(), null);
        // loadArticles fills the channel before the adapter copies it, so stored articles appear
        // at once, before any network reply.
        if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size()) {
            ChannelArticles articles = ArticleManager.sharedManager().channelArticles.get(channel);
            //load readed articles first
            articles.loadArticles();
            mAdapter.updateItems(articles);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        
        refreshView = new PullToRefreshView();
        refreshView.attach(getActivity(), mListView);
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the refresh is closed after 1000 ms so the indicator does not
                // stay open. Otherwise it is closed only by mObserver on a NOTI_CHANNEL_UPDATED,
                // since that is the only other place that calls onRefreshComplete.
                if (!UIApplication.getApp().isNetworkConnected()) {
                    UIApplication.getApp().postInMainThread(new Runnable() {
                            public void run() {
                                refreshView.onRefreshComplete();
                            }
                        }, 1000);
                }
                else {
                    updateLatestArticle();
                }
            }
        });
        
        mListView.addCustomHeader(null);
        
        if (channel != -1) {
            updateChannel(channel);
        }
        
        // The title is set here because updateChannel skips the title when mRootView is still
        // null.
        if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size()) {
            ChannelArticles articles = ArticleManager.sharedManager().channelArticles.get(channel);
            TextView title = (TextView) mRootView.findViewById(R.id.title);
            title.setText(articles.title);  
        }
        
        return mRootView;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    
    /**
     * Switches the fragment to channel c. Calling it with the current index does nothing. It can
     * be called before the view exists: the adapter, title and scroll steps are then skipped, and
     * onCreateView later loads the stored channel.
     */
    public void updateChannel(int c) {
        if (channel != c) {
            channel = c;
            if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size()) {
                ChannelArticles articles = ArticleManager.sharedManager().channelArticles.get(channel);
                /**
                 * 首先加载已阅读的文章 然后去网络中更新
                 */
                articles.loadArticles();
                if(mAdapter != null){
                    mAdapter.updateItems(articles);
                }
                
                if (mRootView != null) {
                    TextView title = (TextView) mRootView.findViewById(R.id.title);
                    title.setText(articles.title);
                }
                
                // A new fetch starts only if none is running for this channel, so quick switches
                // back and forth do not stack requests.
                if (!articles.isUpdating) {
                    articles.updateLatestArticles();
                }
                
                if (mListView != null) {
                    // Scrolls back to the top so that the new channel does not open at the old
                    // channel's scroll position.
                    mListView.setSelection(0);
                }
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The observer is removed before it is added, so a second onResume without an onPause
        // still leaves one registration, and each notification is handled once.
        NotificationCenter.defaultCenter().removeObserver("NOTI_CHANNEL_UPDATED", mObserver);
        NotificationCenter.defaultCenter().addObserver("NOTI_CHANNEL_UPDATED", mObserver);

        // A channel with no articles yet is fetched on resume. A channel that already has articles
        // waits for a pull or a channel switch.
        if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size()) {
            if (ArticleManager.sharedManager().channelArticles.get(channel).articles.size() == 0) 
                ArticleManager.sharedManager().channelArticles.get(channel).updateLatestArticles();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Paired with the registration in onResume, so the fragment gets no updates while it is
        // paused.
        NotificationCenter.defaultCenter().removeObserver("NOTI_CHANNEL_UPDATED", mObserver);
    }
    
    /**
     * Unlike updateBottomArticle, this does not check isUpdating.
     */
    public void updateLatestArticle() {
        if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size())
            ArticleManager.sharedManager().channelArticles.get(channel).updateLatestArticles();
    }
    
    /**
     * Asks the channel for older articles unless it is already updating. onScroll calls this
     * repeatedly while the end stays in view, so that check is what limits it to one request at a
     * time.
     */
    public void updateBottomArticle() {
        if (channel >= 0 && channel < ArticleManager.sharedManager().channelArticles.size()) {
            ChannelArticles articles = ArticleManager.sharedManager().channelArticles.get(channel);
            if (!articles.isUpdating)
                articles.updateOlderArticles();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        // A first visible row of 0 means the list is at its top, so a list short enough to fit on
        // screen never asks for older articles.
        if (view != mListView || firstVisibleItem <= 0 || visibleItemCount <= 0)
            return;

        // Fires when the last visible row reaches the last item: with first 5, 6 visible and 11
        // total, 11 > 10 loads more; with 12 total, 11 > 11 does not.
        if (firstVisibleItem + visibleItemCount > totalItemCount - 1)
            updateBottomArticle();
    }
    
    /*
     * ====================ItemAdapter================
     */

    public class ItemAdapter extends BaseAdapter {

        ArrayList<Article> mArticles = new ArrayList<Article>(); // 原始数据
        Activity activity;
        public DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
        	    .cacheInMemory()
        	    .cacheOnDisc()
        	    .build();
        
        public ItemAdapter(Activity context, ChannelArticles articles) {
            activity = context;
            if (articles != null)
                updateItems(articles);
        }

        /**
         * Replaces the adapter's own list with a copy of the channel's current articles, so later
         * changes to the channel are shown only after another updateItems.
         */
        public void updateItems(ChannelArticles articles) {
            mArticles.clear();
            mArticles.addAll(articles.articles);

            notifyDataSetChanged();
        }
        public int getCount() {
            return mArticles.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Rows at or beyond mArticles.size() get no view.
            if (position < mArticles.size()) {
                Article article = mArticles.get(position);
                v = getView(convertView, parent, article);
            } else {
                v = null;
            }
            return v;
        }
        
        
        /**
         * Reuses convertView only when its tag holds a ViewHolder. The day or night layout is
         * picked only when a row is inflated, so a reused row keeps the layout it was first given.
         */
        private View getView(View convertView, ViewGroup parent, final Article article) {
            View v = convertView;
            ViewHolder holder;
            if (v == null || !(v.getTag() instanceof ViewHolder)) {
                if(SettingsManager.sharedManager().inNightMode()){
                	v = activity.getLayoutInflater().inflate(
                            R.layout.article_item_layout_night, null);  	
                } else {
                	v = activity.getLayoutInflater().inflate(
                            R.layout.article_item_layout, null);          	
                }
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.item_title);
                holder.image = (ImageView) v.findViewById(R.id.item_img);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            if (article == null) {
                v = null;
            } else {
                // Read articles get a different title colour from unread ones, with a separate
                // pair of colours in night mode. isReaded is checked on every bind, so a recycled
                // row takes the colour of its new article.
                if(SettingsManager.sharedManager().inNightMode()){
                	if (ArticleManager.sharedManager().isReaded(article.articleid))
                        holder.title.setTextColor(0xFF636363);
                    else
                        holder.title.setTextColor(0xFF959595);	
                }else{
                	if (ArticleManager.sharedManager().isReaded(article.articleid))
                        holder.title.setTextColor(0xFF7A7A7A);
                    else
                        holder.title.setTextColor(0xFF3E3E3E);
                }
                
                holder.title.setText(article.title);
                
                // The image is cleared first so that a recycled row does not show the previous
                // article's thumbnail while the new one loads.
                holder.image.setImageBitmap(null);
                
                ImageLoader.getInstance().displayImage(article.thumburl, holder.image,mOptions);
                // The listener is set again on every bind so that it captures the article now
                // shown in this row, not the one the recycled view last held.
                v.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        ((TextView) v.findViewById(R.id.item_title)).setTextColor(0xFF717171);
                        
                        // add readed tag
                        ArticleManager.sharedManager().markAsRead(article.articleid);
                        
                        // send umeng event
                        UmengStatics.Statistic(getActivity(), "Read", "from", "channel",
                                "articleID", article.articleid, "channel", channel + "");
                        
                        // start reading..
                        ReadingArticleActivity.articleToDisplay = article;
                        // The article travels through the static articleToDisplay field set just
                        // above, not through the intent, so that field must be set before the
                        // activity starts.
                        Intent intent = new Intent(getActivity(), ReadingArticleActivity.class);
                        startActivity(intent);                        
                    }});
            }

            return v;
        }

        private class ViewHolder {
            public TextView title;
            public ImageView image;
        }
    }

}
