/*
 * Adapts a list of News_content to rows that show only each item's title. getView reuses a
 * recycled row when one is given, but looks up the title view on every call because no holder is
 * kept. setNewsList replaces the list reference, and the list view learns of the change only when
 * the caller calls notifyDataSetChanged.
 */
package com.zenritia.wind.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.News_content;

import java.util.ArrayList;

/**
 * 文章列表，每行一个标题。
 */
public class NewsListAdapter extends BaseAdapter {
    Context context;
    ArrayList<News_content> newsList;

    public NewsListAdapter(Context context, ArrayList<News_content> newsList) {
        this.context = context;
        this.newsList = newsList;
    }

    public void setNewsList(ArrayList<News_content> newsList) {
        this.newsList = newsList;
    }

    @Override
    public int getCount() {
        // newsList must be non-null before the list view asks for a count.
        return newsList.size();
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.news_list_item, parent, false);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_news_title);
        titleView.setText(newsList.get(position).getCtitle());
        return convertView;
    }
}
