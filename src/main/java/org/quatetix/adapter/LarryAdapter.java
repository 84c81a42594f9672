/*
 * Feeds a full-screen list where each row shows the first two pictures of a DataInfo item stacked,
 * with avatar, name, time, location and tag overlays placed at fractional offsets, plus praise,
 * share and camera buttons. The caller fills or appends rows through refreshDatas and
 * loadMoreDatas, and can hide every overlay at once with setSurfaceVisiable. The picture size set
 * through setImageWidth and setImageHeight scales the overlay offsets, so it should be set before
 * rows are bound. getView builds or reuses a ViewHolder, binds it, and records the bound item, so
 * the click listener that is wired once per inflated row acts on the row's current item. Praise
 * taps go through UserController and update the item's flag and count on success; share, login and
 * camera actions are handed to the PhotoImgClickListener.
 */
package org.quatetix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.R;

import java.util.ArrayList;
import java.util.List;

import org.quatetix.controller.UserController;
import org.quatetix.entity.DataInfo;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.ReleaseResponse;
import org.quatetix.until.CommonUtil;
import org.quatetix.until.ImageHelper;
import org.quatetix.until.StringUtil;
import org.quatetix.until.TDReporter;
import org.quatetix.views.CircleImageView;
import org.quatetix.web.ObtainListener;

public class LarryAdapter extends BaseAdapter{

    /**
     * Backing list owned by the adapter; refreshDatas and loadMoreDatas copy entries into it
     * instead of keeping the caller's list object.
     */
    private List<DataInfo> mList=new ArrayList<>();

    /**
     * Receives share, login and camera actions; click handling calls it without a null check, so
     * it has to be set before any row is tapped.
     */
    private PhotoImgClickListener mPhotoImgClickListener;

    /**
     * Applied to each row's overlays and camera button on every bind; it starts true, so overlays
     * show until setSurfaceVisiable(false) is called.
     */
    private boolean mIsVisiable=true;

    //每个item实际图片的高宽
    private int mImageHeight;
    /**
     * Both stay 0 until setImageWidth and setImageHeight are called; while they are 0, every
     * overlay that setViewPosition moves gets margins of 0.
     */
    private int mImageWidth;

    public void setPhotoImgClickListener(PhotoImgClickListener photoImgClickListener){
        // A null argument is ignored and keeps any listener set earlier.
        if(photoImgClickListener!=null){
            mPhotoImgClickListener=photoImgClickListener;
        }
    }

    public void setSurfaceVisiable(boolean isVisiable){
        mIsVisiable=isVisiable;
        // Rebinds the visible rows so the new visibility reaches them right away.
        this.notifyDataSetChanged();
    }



    public void refreshDatas(List<DataInfo> list){
        // A null list leaves the current rows as they are, while an empty list clears them.
        if(list!=null){
            this.mList.clear();
            this.mList.addAll(list);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Appends after the existing rows; a null list is ignored.
     */
    public void loadMoreDatas(List<DataInfo> list){
        if(list!=null){
            this.mList.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    public void clear(){
        this.mList.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList==null?0:mList.size();
    }

    @Override
    public DataInfo getItem(int position) {
        // Returns null past the end instead of throwing, but getView reads mList directly and
        // relies on position staying below getCount.
        return mList!=null&&position<mList.size()?mList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Layout size, holder and click listener are set up only when a row is inflated; a
        // recycled view keeps all three and is only rebound below.
        if(convertView==null){
            convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo,parent,false);
            int tabHeight=parent.getResources().getDimensionPixelSize(R.dimen.dp88);
            int stateHeight= CommonUtil.getStatusBarHeight(parent.getContext());
            // Each row is one screen wide and as tall as the screen minus the tab dimension and
            // the status bar, e.g. a 1920 px screen with a 264 px tab and a 72 px status bar gives
            // rows 1584 px tall.
            ViewGroup.LayoutParams lp=new AbsListView.LayoutParams(CommonUtil.getScreenWidth(parent.getContext()),CommonUtil.getScreenHeight(parent.getContext())-tabHeight-stateHeight);
            convertView.setLayoutParams(lp);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
            setListener(holder,convertView.getContext());
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        DataInfo dataInfo=mList.get(position);
        holder.bindView(dataInfo,position,mIsVisiable);
        // Stored after binding so click handlers and pending praise callbacks can tell which item
        // the row shows now.
        holder.bindedData=dataInfo;
        return convertView;
    }

    private void setListener(final ViewHolder holder, final Context context){
        // One listener is shared by the three buttons and dispatches on view id; it reads
        // holder.bindedData at click time, not the item that was bound when the listener was
        // created.
        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.linear_share:
                        TDReporter.reportEventStart(context,R.string.share, R.string.photo_list);
                        mPhotoImgClickListener.onClickShare(holder.imageRootLay);
                        break;
                    case R.id.btn_praise:
                        TDReporter.reportEventStart(context, R.string.praise, R.string.photo_list);
                        praisePhotos(holder,holder.bindedData);
                        break;
                    case R.id.btn_camara:
                        // The camera action needs a saved token; without one the user is sent to
                        // login instead.
                        String token= SharePreferencePersistance.readString(holder.praiseBtn.getContext(), "token","");
                        if(StringUtil.isEmpty(token)){
                            mPhotoImgClickListener.goLogin();
                        }else{
                            mPhotoImgClickListener.onClickCamara(holder.bindedData);
                        }
                        break;
                }
            }
        };
        holder.shareLinear.setOnClickListener(listener);
        holder.praiseBtn.setOnClickListener(listener);
        holder.camaraBtn.setOnClickListener(listener);
    }


    /**
     * Toggles the praise state. The current state is the Boolean tag that setPraiseBtinStatus
     * writes on the button; a row bound without two pictures has no tag and counts as not praised.
     */
    private void praisePhotos(final ViewHolder holder,final DataInfo dataInfo){
        final boolean isPraise= Boolean.TRUE.equals(holder.praiseBtn.getTag());
        String token= SharePreferencePersistance.readString(holder.praiseBtn.getContext(), "token","");
        if(TextUtils.isEmpty(token)){
            mPhotoImgClickListener.goLogin();
        }else{
            // Stays disabled until onFinished, so repeated taps cannot send overlapping requests
            // from this row.
            holder.praiseBtn.setEnabled(false);
            // The request sends the item's dsid, and the same call is made for praise and
            // unpraise; the callbacks decide which way to update from isPraise, which was captured
            // before the call.
            UserController.getInstance().zan(holder.praiseBtn.getContext(),token,dataInfo.dsid,new ObtainListener<ReleaseResponse>(){

                @Override
                public void onSucceed(Context context, ReleaseResponse result) {
                    if(!isPraise){
                        Toast.makeText(context,"点赞成功",Toast.LENGTH_SHORT).show();
                    }
                    // Flips the tag and background first, so the next tap sends the opposite
                    // action; a row recycled for another item meanwhile is left alone.
                    if(holder.bindedData==dataInfo){
                        holder.setPraiseBtinStatus(holder.praiseBtn,!isPraise);
                    }
                    // The item's own flag and count change even when the row has moved on to
                    // another item, so the next bind of this item shows the new state.
                    dataInfo.ispraised=isPraise?false:true;
                    // A null count is treated as 0, so praising such an item leaves it at 1.
                    if(dataInfo.praise==null){
                        dataInfo.praise=0;
                    }
                    if(!isPraise){
                        dataInfo.praise++;
                    }else{
                        dataInfo.praise--;
                    }
                    if(holder.bindedData==dataInfo){
                        holder.praiseTv.setText(org.quatetix.library.util.StringUtil.formatReadableCount(dataInfo.praise==null?0L:dataInfo.praise));
                    }
                }

                @Override
                public void onError(Context context, ResultCode result) {
                    // 3: not logged in
                    if(result.code==3){
                        mPhotoImgClickListener.goLogin();
                    }else{
                        if(isPraise&&!isPraise){
                            return;
                        }else{
                            Toast.makeText(context,result.errorMsg,Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onFinished(Context context, ResultCode code) {
                    // Runs after either success or error and re-enables the button that was
                    // disabled before the request.
                    holder.praiseBtn.setEnabled(true);
                }
            });
        }
    }
    /**
     * Caches one row's views and remembers the item and position last bound to it.
     */
    class ViewHolder{

        ImageView topPhotoImg;//上方图片

        ImageView bottomPhotoImg;//下方图片

        CircleImageView topUserIcon;//上方用户头像
        CircleImageView bottomUserIcon;//下方用户头像

        TextView topUserNameTv;//上方用户名称
        TextView bottomUserNameTv;//下方用户名称

        TextView topPublishTime;//上方发布时间
        TextView bottomPublishTime;//下方发布时间

        TextView topLocationTv;//上方发布地址
        TextView bottomLocationTv;//下发布地址

        TextView topTagTv;//上方标签
        TextView bottomTagTv;//下方标签

        Button praiseBtn;//点赞
        TextView praiseTv;//点赞数

        LinearLayout shareLinear;//分享

        Button camaraBtn;//照相按钮

        ViewGroup topUserInfoLay;//上方个人信息
        ViewGroup bottomUserInfoLay;//下方个人信息
        ViewGroup topAddressLay;//上方地址
        ViewGroup bottomAddressLay;//下方地址

        ViewGroup imageRootLay;//装图片跟标签的容器

        int position;

        /**
         * Set by getView after each bind; the praise callback compares it by identity to skip view
         * updates on a recycled row.
         */
        DataInfo bindedData;


        public ViewHolder(View view){
            topPhotoImg=(ImageView)view.findViewById(R.id.top_photo);
            bottomPhotoImg=(ImageView)view.findViewById(R.id.bottom_photo);
            topUserIcon= (CircleImageView) view.findViewById(R.id.top_user_icon);
            bottomUserIcon= (CircleImageView) view.findViewById(R.id.bottom_user_icon);
            topUserNameTv= (TextView) view.findViewById(R.id.top_user_name);
            bottomUserNameTv= (TextView) view.findViewById(R.id.bottom_user_name);
            topPublishTime= (TextView) view.findViewById(R.id.top_publish_time);
            bottomPublishTime= (TextView) view.findViewById(R.id.bottom_publish_time);
            topLocationTv= (TextView) view.findViewById(R.id.top_user_address);
            bottomLocationTv= (TextView) view.findViewById(R.id.bottom_user_address);
            topTagTv= (TextView) view.findViewById(R.id.top_tag);
            bottomTagTv= (TextView) view.findViewById(R.id.bottom_tag);
            praiseBtn= (Button) view.findViewById(R.id.btn_praise);
            praiseTv= (TextView) view.findViewById(R.id.parise_count);
            shareLinear= (LinearLayout) view.findViewById(R.id.linear_share);
            camaraBtn= (Button) view.findViewById(R.id.btn_camara);
            topUserInfoLay= (ViewGroup) view.findViewById(R.id.top_user_info_lay);
            bottomUserInfoLay= (ViewGroup) view.findViewById(R.id.bottom_user_info_lay);
            topAddressLay= (ViewGroup) view.findViewById(R.id.top_address_lay);
            bottomAddressLay= (ViewGroup) view.findViewById(R.id.bottom_address_lay);
            imageRootLay= (ViewGroup) view.findViewById(R.id.item_photo_image_root_lay);
        }

        /**
         * Picture-dependent fields are bound only when the item has at least two pictures; with
         * fewer, only the visibility steps at the end run, and the location and tag flags keep
         * their default true.
         */
        public void bindView(DataInfo dataInfo, int position,boolean isSurfaceVisiable){
            this.position=position;
            boolean isVisiableTopTag=true;
            boolean isVisiableBottomTag=true;
            boolean isVisiableBottomLocation=true;
            boolean isVisiableTopLocation=true;
            if(dataInfo.pictureList!=null&&dataInfo.pictureList.size()>=2){
                ImageHelper.displayImage(dataInfo.pictureList.get(0).path,topPhotoImg);
                ImageHelper.displayImage(dataInfo.pictureList.get(1).path,bottomPhotoImg);

                ImageHelper.displayImage(dataInfo.pictureList.get(0).avatar,topUserIcon);
                ImageHelper.displayImage(dataInfo.pictureList.get(1).avatar,bottomUserIcon);

                topUserNameTv.setText(dataInfo.pictureList.get(0).nickname);
                bottomUserNameTv.setText(dataInfo.pictureList.get(1).nickname);

                // modifytime is taken as seconds and multiplied by 1000 for the millisecond-based
                // formatter, e.g. 1,500,000,000 becomes 1,500,000,000,000.
                topPublishTime.setText(" ,"+org.quatetix.library.util.StringUtil.formatTimeCompareMs(dataInfo.pictureList.get(0).modifytime.longValue()*1000L));
                bottomPublishTime.setText(" ,"+org.quatetix.library.util.StringUtil.formatTimeCompareMs(dataInfo.pictureList.get(1).modifytime.longValue()*1000L));

                isVisiableTopLocation=!StringUtil.isEmpty(dataInfo.pictureList.get(0).site);
                topLocationTv.setText(dataInfo.pictureList.get(0).site);
                topAddressLay.setVisibility(isVisiableTopLocation?View.INVISIBLE:View.VISIBLE);


                isVisiableBottomLocation=!StringUtil.isEmpty(dataInfo.pictureList.get(1).site);
                bottomLocationTv.setText(dataInfo.pictureList.get(1).site);
                bottomAddressLay.setVisibility(isVisiableTopLocation?View.INVISIBLE:View.VISIBLE);


                isVisiableTopTag=!StringUtil.isEmpty(dataInfo.pictureList.get(0).content);
                topTagTv.setText(dataInfo.pictureList.get(0).content);
                topTagTv.setVisibility(isVisiableTopTag?View.INVISIBLE:View.VISIBLE);


                isVisiableBottomTag=!StringUtil.isEmpty(dataInfo.pictureList.get(1).content);
                bottomTagTv.setText(dataInfo.pictureList.get(1).content);
                bottomTagTv.setVisibility(isVisiableBottomTag?View.INVISIBLE:View.VISIBLE);

                praiseTv.setText(org.quatetix.library.util.StringUtil.formatReadableCount(dataInfo.praise==null?0L:dataInfo.praise));
                // A null ispraised counts as not praised; this call also sets the Boolean tag that
                // praisePhotos reads.
                setPraiseBtinStatus(praiseBtn,dataInfo.ispraised==null?false:dataInfo.ispraised);

                // Overlay coordinates are fractions of the picture size, and setViewPosition turns
                // them into margins.
                setViewPosition(topUserInfoLay,dataInfo.pictureList.get(0).xavatar,dataInfo.pictureList.get(0).yavatar);
                setViewPosition(bottomUserInfoLay,dataInfo.pictureList.get(1).xavatar,dataInfo.pictureList.get(1).yavatar);

                setViewPosition(topAddressLay,dataInfo.pictureList.get(0).xsite,dataInfo.pictureList.get(0).ysite);
                setViewPosition(bottomAddressLay,dataInfo.pictureList.get(1).xsite,dataInfo.pictureList.get(1).ysite);

                setViewPosition(topTagTv,dataInfo.pictureList.get(0).xlabel,dataInfo.pictureList.get(0).ylabel);
                setViewPosition(bottomTagTv,dataInfo.pictureList.get(1).xlabel,dataInfo.pictureList.get(1).ylabel);

            }
            // These final settings overwrite any visibility set above: each overlay shows only
            // when the surface is visible and, for tags and locations, only when its text is
            // non-empty.
            topUserInfoLay.setVisibility(isSurfaceVisiable?View.VISIBLE:View.INVISIBLE);
            bottomUserInfoLay.setVisibility(isSurfaceVisiable?View.VISIBLE:View.INVISIBLE);
            camaraBtn.setVisibility(isSurfaceVisiable?View.VISIBLE:View.INVISIBLE);
            topTagTv.setVisibility(isSurfaceVisiable&&isVisiableTopTag?View.VISIBLE:View.INVISIBLE);
            bottomTagTv.setVisibility(isSurfaceVisiable&&isVisiableBottomTag?View.VISIBLE:View.INVISIBLE);
            topAddressLay.setVisibility(isSurfaceVisiable&&isVisiableTopLocation?View.VISIBLE:View.INVISIBLE);
            bottomAddressLay.setVisibility(isSurfaceVisiable&&isVisiableBottomLocation?View.VISIBLE:View.INVISIBLE);
        }

        /**
         * x and y are fractions of mImageWidth and mImageHeight, e.g. x 0.5 with a width of 1080
         * gives a left margin of 540; if either is exactly 0 the view keeps its current margins.
         * The view's layout params must be RelativeLayout.LayoutParams or the cast fails.
         */
        private void setViewPosition(View view,double x,double y){
            if(x!=0&&y!=0){
                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)view.getLayoutParams();
                params.setMargins((int)(mImageWidth*x),(int)(mImageHeight*y),0,0);
                view.setLayoutParams(params);
            }
        }


        /**
         * 设置点赞按钮状态
         */
        private void setPraiseBtinStatus(Button praiseBtn,boolean isPraise){
            // The Boolean tag is the state that praisePhotos toggles from, so the tag and the
            // background are always changed together here.
            praiseBtn.setTag(isPraise);
            if(isPraise){
                praiseBtn.setBackgroundResource(R.drawable.btn_praise_s);
            }else{
                praiseBtn.setBackgroundResource(R.drawable.btn_praise_n);
            }
        }
    }


    /**
     * Callbacks the hosting screen implements for actions the adapter hands off.
     */
    public interface PhotoImgClickListener{
        void onClickShare(View imageRootLay);
        void goLogin();
        void onClickCamara(DataInfo info);
    }

    /**
     * Reports true once setImageHeight has been given a non-zero value; the width is not checked.
     */
    public boolean hasInitImageSize(){
        return mImageHeight==0?false:true;
    }

    public void setImageHeight(int height){
        mImageHeight=height;
    }

    public void setImageWidth(int width){
        mImageWidth=width;
    }
}
