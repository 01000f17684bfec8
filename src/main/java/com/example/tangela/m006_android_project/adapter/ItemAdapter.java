/*
 * Fills item_music_song rows, one map per row, showing each map's song_name and putting the row's
 * tv_coating cover back in place. Rows are recycled through a ViewHolder tag. setData swaps the
 * backing list, and the caller triggers the redraw.
 */
package com.example.tangela.m006_android_project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Song rows of the love, morning and night lists; each map gives the row its "song_name".
 */
public class ItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Starts empty, so a list that uses the adapter before setData shows no rows instead of
     * failing.
     */
    private ArrayList<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();

    public ItemAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept by reference; refresh with notifyDataSetChanged after changing it.
     */
    public void setData(ArrayList<HashMap<String, Object>> data) {
        this.lists = data;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with false keeps the row layout's own layout parameters but
            // leaves attaching the row to the list.
            convertView = inflater.inflate(R.layout.item_music_song, parent, false);
            holder = new ViewHolder();
            holder.tv_item_song_name = (TextView) convertView.findViewById(R.id.tv_item_song_name);
            holder.tv_coating = convertView.findViewById(R.id.tv_coating);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every map needs a non-null song_name value, because toString is called on it directly.
        holder.tv_item_song_name.setText(lists.get(position).get("song_name").toString());
        // A reused row starts with its delete action covered again.
        holder.tv_coating.setVisibility(View.VISIBLE);
        return convertView;
    }

    class ViewHolder {
        TextView tv_item_song_name;
        /**
         * Kept as a plain View because only its visibility changes: here, and in XListView when a
         * row is slid.
         */
        View tv_coating;
    }
}
