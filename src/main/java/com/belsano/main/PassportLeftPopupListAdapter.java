/*
 * Binds each PassportLeftPopupItemResp to a row showing its name, an icon loaded with Glide and an
 * optional red-dot badge. Rows are recycled through a ViewHolder stored in the view tag, so
 * getView sets visibility and background on every bind instead of relying on a recycled row's
 * previous state. The selected row, read from NB on each bind, gets the highlight colour. The
 * customer-service entry keeps the normal background even when selected.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.helper.NBResFinder;

import java.util.ArrayList;
import java.util.List;

public class PassportLeftPopupListAdapter extends BaseAdapter {
    private Context context;

    /**
     * The constructor replaces this empty list with the caller's list itself, so flag changes the
     * popup makes appear after notifyDataSetChanged.
     */
    private List<PassportLeftPopupItemResp> listData = new ArrayList<>();

    private LayoutInflater mLayoutInflater;

    public PassportLeftPopupListAdapter(Context context, List<PassportLeftPopupItemResp> listData) {
        this.context = context;
        this.listData = listData;
        this.mLayoutInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position; entries carry no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvName;
        ImageView ivIcon;
        ImageView ivRedPoint;
        // A new row is inflated only when there is no view to recycle; otherwise the cached views
        // are taken from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(NBResFinder.getId(context, "layout", "passport_left_pop_item"), null);
            tvName = convertView.findViewById(NBResFinder.getId(context, "id", "mm_TextV"));
            ivIcon = convertView.findViewById(NBResFinder.getId(context, "id", "mm_ImageV"));
            ivRedPoint = convertView.findViewById(NBResFinder.getId(context, "id", "mm_ImageRed"));

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvName = tvName;
            viewHolder.ivIcon = ivIcon;
            viewHolder.ivRedPoint = ivRedPoint;
            convertView.setTag(viewHolder);
        } else {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            tvName = viewHolder.tvName;
            ivIcon = viewHolder.ivIcon;
            ivRedPoint = viewHolder.ivRedPoint;
        }

        PassportLeftPopupItemResp itemResp = listData.get(position);
        tvName.setText(itemResp.getName());
        // The icon is requested again on every bind; a new Glide request into the same ImageView
        // takes the place of the previous one.
        Glide.with(context).load(itemResp.getIcon()).into(ivIcon);

        // Both branches set visibility, because a recycled row may still show a badge from its
        // last item.
        if (itemResp.isShowRedPoint()) {
            ivRedPoint.setVisibility(View.VISIBLE);
            Glide.with(context).load(NBResFinder.getId(context, "drawable", "pop_red")).into(ivRedPoint);
        } else {
            ivRedPoint.setVisibility(View.GONE);
        }

        // The selection is read from NB, so the highlight follows the index recorded on the last
        // tap.
        if (position == NB.getInstance().getSelectedIndex()) {//选中对象背景
            convertView.setBackgroundResource(NBResFinder.getId(context, "color", "nb_mm_listview_item"));

            // 客服通路选中时，不改变背景
            if (!NB.getInstance().getKefuAppkey().equals("")) {
                if (NB.getInstance().getKefuIndex() == position) {
                    convertView.setBackgroundResource(NBResFinder.getId(context, "color", "nb_mm_listview"));
                }
            }
        } else {
            //非选中背景
            convertView.setBackgroundResource(NBResFinder.getId(context, "color", "nb_mm_listview"));
        }
        return convertView;
    }

    private final class ViewHolder {
        public TextView tvName;
        public ImageView ivIcon;
        public ImageView ivRedPoint;
    }
}
