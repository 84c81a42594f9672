/*
 * Lists location rows as the city prefix followed by a site name. When a search string is given,
 * an extra first row shows the city plus that string, and every site row moves down by one.
 */
package org.quatetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

import java.util.ArrayList;
import java.util.List;

import org.quatetix.entity.LocationInfo;

public class ListAdapter extends BaseAdapter {
	private List<LocationInfo> mlist = new ArrayList<LocationInfo>();
	private String mCity = "";
	private String Str_search="";

	public ListAdapter(List<LocationInfo> mlist, String mCity) {
		this.mlist = mlist;
		this.mCity = mCity;
	}
	public ListAdapter(List<LocationInfo> mlist, String mCity,String str) {
		this.mlist = mlist;
		this.mCity = mCity;
		this.Str_search = str;
	}

	@Override
	public int getCount() {
		// The search string's row comes on top of the mlist rows.
		return Str_search != null && !Str_search.isEmpty() ? mlist.size() + 1 : mlist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not a LocationInfo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// In search mode a new view is inflated on every call, because row 0 and the other rows
		// use different layouts and a recycled view could be of the wrong kind.
		if(Str_search!=null && !Str_search.isEmpty()){
			if(position==0){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.addrsearch_item, null);
				TextView city = (TextView) convertView.findViewById(R.id.search_city);
				city.setText(mCity + Str_search);
			}else{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, null);
				TextView city = (TextView) convertView.findViewById(R.id.city);
				// Minus one because row 0 is the search row.
				city.setText(mCity + mlist.get(position-1).getSite());
			}
		}else {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, null);
			}
			TextView city = (TextView) convertView.findViewById(R.id.city);
			city.setText(mCity + mlist.get(position).getSite());
		}

		return convertView;
	}
}
