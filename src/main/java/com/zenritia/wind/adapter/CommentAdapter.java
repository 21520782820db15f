/*
 * Adapts a list of Comments to rows of the comment_list_item layout. getView inflates a row only
 * when no recycled view is given, keeps its views in a ViewHolder stored as the row's tag, then
 * fills every field from the comment at that position and loads the avatar through Picasso. The
 * adapter reads the list it was given directly, and setComments only swaps that reference.
 */
package com.zenritia.wind.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.Comments;
import com.zenritia.wind.view.CircleImageView;

import java.util.ArrayList;

/**
 * 评论列表：学员头像、名字、时间、内容和星级。
 */
public class CommentAdapter extends BaseAdapter {
    Context context;
    ArrayList<Comments> comments;

    public CommentAdapter(Context context, ArrayList<Comments> comments) {
        this.context = context;
        this.comments = comments;
    }

    /**
     * The list view sees the new data only after the caller calls notifyDataSetChanged.
     */
    public void setComments(ArrayList<Comments> comments) {
        this.comments = comments;
    }

    @Override
    public int getCount() {
        // comments must be non-null by the time the list view first asks for a count.
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled convertView already carries its ViewHolder, so inflate and findViewById run
        // once per row view, not once per position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, parent, false);
            holder = new ViewHolder();
            holder.iconView = (CircleImageView) convertView.findViewById(R.id.imageview_comment_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_comment_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_content);
            // The stars are ordered first to fifth so that each index lines up with the count test
            // below.
            holder.stars = new ImageView[]{
                    (ImageView) convertView.findViewById(R.id.img_comment_starlevel1),
                    (ImageView) convertView.findViewById(R.id.img_comment_starlevel2),
                    (ImageView) convertView.findViewById(R.id.img_comment_starlevel3),
                    (ImageView) convertView.findViewById(R.id.img_comment_starlevel4),
                    (ImageView) convertView.findViewById(R.id.img_comment_starlevel5)};
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Comments comment = comments.get(position);
        holder.nameView.setText(comment.getStudentName());
        holder.timeView.setText(comment.getCommenttime());
        holder.contentView.setText(comment.getComments());
        // 星级几颗就显示几颗
        for (int i = 0; i < holder.stars.length; i++) {
            // Both visibilities are set because a recycled row may still show another comment's
            // stars. Example: starlevel 3 shows indexes 0 to 2 and hides 3 and 4. A level of 0 or
            // less hides all five, and 6 or more shows all five.
            holder.stars[i].setVisibility(i < comment.getStarlevel() ? View.VISIBLE : View.GONE);
        }
        // myicon is shown while the image loads and again if loading fails. The image is resized
        // to 200 by 200 and center-cropped to fill the round view.
        Picasso.with(context)
                .load("http://www.service.example/LeCaService/DoGetIcon?name=" + comment.getStudentIcon())
                .resize(200, 200)
                .placeholder(R.mipmap.myicon)
                .error(R.mipmap.myicon)
                .centerCrop()
                .into(holder.iconView);
        return convertView;
    }

    /**
     * Caches a row's views so that a recycled row skips the lookups.
     */
    class ViewHolder {
        CircleImageView iconView;
        TextView nameView;
        TextView timeView;
        TextView contentView;
        ImageView[] stars;
    }
}
