/*
 * Lays out a grid of Manage entries plus one trailing tile drawn with the manage string and image.
 * getView fills the first datas.size() cells from the Manage objects. The cell whose position
 * equals the shared MyApplication.CurrentGridViewItem gets the timer background.
 */
package com.example.tangela.m006_android_project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.mode.Manage;

import java.util.List;

public class GridAdapter extends BaseAdapter
{
	private Context context;

	private List<Manage> datas;
	
	private boolean isShowDelete;

	public GridAdapter(Context context, List<Manage> datas)
	{
		this.context = context;
		this.datas = datas;
	}

	class ViewHolder
	{
		ImageView Image;//非计时状态图标
		
		ImageView iv_timer_bg;//计时背景图标
		
		TextView manage_style;//运动方式
		
		TextView time;//运动时间
		
		RelativeLayout rl_timer;
		
		
	}

	@Override
	public int getCount()
	{
		// One more than the data size. With 3 entries the grid has 4 cells: positions 0 to 2 are
		// data and 3 is the trailing tile.
		return datas.size()+1;
	}

	@Override
	public Object getItem(int position)
	{
		// Valid only for positions below datas.size(); the trailing tile's position is out of
		// range for datas, and getView never calls this for it.
		return datas.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.manage_grid_item, null);
			holder = new ViewHolder();
			holder.Image = (ImageView) convertView.findViewById(R.id.iv_gird_item);
			holder.iv_timer_bg=(ImageView) convertView.findViewById(R.id.iv_timer_bg);
			holder.time=(TextView) convertView.findViewById(R.id.tv_grid_item_time);
			holder.manage_style=(TextView) convertView.findViewById(R.id.tv_grid_item_style);
			holder.rl_timer=(RelativeLayout) convertView.findViewById(R.id.rl_timer);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Data cells set the time view back to VISIBLE because a recycled view may come from the
		// trailing tile, which sets it GONE.
		if(position<datas.size()){
			Manage manage=(Manage) getItem(position);
			holder.time.setText(manage.getTime());
			holder.time.setVisibility(View.VISIBLE);
			holder.manage_style.setText(manage.getManage_style());
			holder.Image.setImageResource(manage.getImgId());
			// Set in both cases so a recycled cell does not keep the timer background of the cell
			// it showed before.
			if(MyApplication.CurrentGridViewItem==position){
				//当前运动方式显示
				holder.iv_timer_bg.setVisibility(View.VISIBLE);
			}else{
				//当前不为此运动方式
				holder.iv_timer_bg.setVisibility(View.INVISIBLE);
			}
		}else{
			//最后一个显示加号图片
			holder.manage_style.setText(context.getResources().getString(R.string.manage));
			// GONE rather than INVISIBLE, so the time takes no space on the trailing tile.
			holder.time.setVisibility(View.GONE);
			holder.Image.setImageResource(R.mipmap.manage);
			holder.iv_timer_bg.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
}
