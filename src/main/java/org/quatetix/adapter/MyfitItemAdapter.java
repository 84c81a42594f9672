/*
 * Shows DataInfo items two per row, with each side a column of that item's first two pictures, and
 * reports a tapped side's item to the DataInfoListener given at construction. The row count is the
 * item count halved and rounded up. getView maps row n to items 2n and 2n+1 and binds them through
 * the ViewHolder, which hides the right side when an odd last row has no second item. Items are
 * only appended with addData or removed all at once with clear.
 */
package org.quatetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.zalvovo.fitapp.R;

import java.util.ArrayList;
import java.util.List;

import org.quatetix.entity.DataInfo;
import org.quatetix.until.ImageHelper;

/**
 * 说明：我的搭配列表适配器，每行显示两条数据
 */
public class MyfitItemAdapter extends BaseAdapter {
    /**
     * Flat item list; rows index it in pairs, not one to one.
     */
    private List<DataInfo> mList=new ArrayList<>();
    /**
     * Called on tap without a null check, so the constructor needs a non-null listener before
     * items are clicked.
     */
    private DataInfoListener mListener;

    public MyfitItemAdapter(DataInfoListener listener){
        mListener=listener;
    }
    public void addData(List<DataInfo> list){
        if(list!=null){
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the number of items, which differs from getCount, the number of rows.
     */
    public int getDataSize(){
        return mList!=null?mList.size():0;
    }

    public void clear(){
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Rows are the item count halved and rounded up, e.g. 5 items give 2 full rows plus 1 for
        // the odd item, so 3.
        int count=0;
        if(mList!=null){
            count=mList.size()/2;
            if(mList.size()%2==1){
                count+=1;
            }
        }else{
            count=0;
        }
        return count;
    }

    @Override
    public DataInfo getItem(int position) {
        return mList!=null&&position<mList.size()?mList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.my_fit_lv_item,null);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        // Row n shows items 2n and 2n+1; e.g. with 5 items, row 2 gets item 4 on the left and no
        // right item, since index 5 is not below the size.
        DataInfo photoLeft=mList.get(position*2);
        DataInfo photoRight=null;
        if(position*2+1<mList.size()){
            photoRight=mList.get(position*2+1);
        }
        // Binding on every call also replaces the click listeners, so a recycled row reports the
        // items it shows now.
        holder.bindView(photoLeft,photoRight,mListener);
        return convertView;
    }
    public class ViewHolder{//缓存避免重复刷新
        private ImageView mLeftPhotoTop;
        private ImageView mRightPhotoTop;
        private ImageView mLeftPhotoBot;
        private ImageView mRightPhotoBot;
        private LinearLayout  leftPhotoLayout;
        private LinearLayout  rightPhotoLayout;
        private ViewHolder(View convertView) {
            mLeftPhotoTop = (ImageView) convertView.findViewById(R.id.left_top_picture);
            mLeftPhotoBot = (ImageView) convertView.findViewById(R.id.left_bot_picture);
            mRightPhotoTop = (ImageView) convertView.findViewById(R.id.right_top_picture);
            mRightPhotoBot = (ImageView) convertView.findViewById(R.id.right_bot_picture);
            leftPhotoLayout = (LinearLayout) convertView.findViewById(R.id.left_picture);
            rightPhotoLayout = (LinearLayout) convertView.findViewById(R.id.right_picture);

        }
        /**
         * Each item shown needs at least two pictures, because indices 0 and 1 are read without a
         * size check.
         */
        private void bindView(final DataInfo photoLeft, final DataInfo photoRight, final DataInfoListener listener) {
            ImageHelper.displayPhoto(mLeftPhotoTop,photoLeft.pictureList.get(0).path);
            ImageHelper.displayPhoto(mLeftPhotoBot,photoLeft.pictureList.get(1).path);
            leftPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(photoLeft);
                }
            });
            // Shown again explicitly because a recycled row may have had its right side hidden.
            if(photoRight!=null){
                mRightPhotoTop.setVisibility(View.VISIBLE);
                mRightPhotoBot.setVisibility(View.VISIBLE);
                ImageHelper.displayPhoto(mRightPhotoTop,photoRight.pictureList.get(0).path);
                ImageHelper.displayPhoto(mRightPhotoBot,photoRight.pictureList.get(1).path);
                rightPhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(photoRight);
                    }
                });
            }else{
                // GONE hides the right pictures for an odd last row, and clearing the listener
                // stops a recycled row from reporting the item it showed before.
                mRightPhotoTop.setVisibility(View.GONE);
                mRightPhotoBot.setVisibility(View.GONE);
                rightPhotoLayout.setOnClickListener(null);
            }
        }


    }



    /**
     * 照片列表的item监听
     */
    public interface DataInfoListener {
        /**
         * item被点击
         */
        void onItemClick(DataInfo photo);
    }
}
