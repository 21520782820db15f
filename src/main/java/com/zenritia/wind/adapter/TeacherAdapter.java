/*
 * Adapts a list of Teacher to cells of the couch_grid_item layout. getView inflates a cell only
 * when no recycled view is given and keeps its views in a ViewHolder tag. It then sets the name,
 * years and student count, and loads the icon with Picasso. The activity is used for inflating and
 * the context for loading images. setTeachers replaces the list without notifying the grid.
 */
package com.zenritia.wind.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.view.CircleImageView;

import java.util.ArrayList;

/**
 * 教练网格：头像、名字、教龄、学员数。第 position 格就是 teachers.get(position)。
 */
public class TeacherAdapter extends BaseAdapter {
    Activity activity;
    Context context;
    ArrayList<Teacher> teachers;

    public TeacherAdapter(Activity activity, Context context, ArrayList<Teacher> teachers) {
        this.activity = activity;
        this.context = context;
        this.teachers = teachers;
    }

    public void setTeachers(ArrayList<Teacher> teachers) {
        this.teachers = teachers;
    }

    @Override
    public int getCount() {
        return teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.couch_grid_item, parent, false);
            holder = new ViewHolder();
            holder.iconView = (CircleImageView) convertView.findViewById(R.id.imageview_couch_grid_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_couch_grid_name);
            holder.yearsView = (TextView) convertView.findViewById(R.id.tv_couch_grid_years);
            holder.studentsView = (TextView) convertView.findViewById(R.id.tv_couch_grid_students);
            // The holder is stored as the tag so that the else branch can fetch it when this cell
            // is reused.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Teacher teacher = teachers.get(position);
        holder.nameView.setText(teacher.getName());
        // Example: workyears 3 and students 12 give "3年教龄" and "12人".
        holder.yearsView.setText(teacher.getWorkyears() + "年教龄");
        holder.studentsView.setText(teacher.getStudents() + "人");
        // myicon is the placeholder while loading and the fallback on error, so every cell shows
        // an image. A 200 by 200 resize with centerCrop fills the round view while keeping the
        // aspect ratio.
        Picasso.with(context)
                .load("http://www.service.example/LeCaService/DoGetIcon?name=" + teacher.getIcon())
                .resize(200, 200)
                .placeholder(R.mipmap.myicon)
                .error(R.mipmap.myicon)
                .centerCrop()
                .into(holder.iconView);
        return convertView;
    }

    class ViewHolder {
        CircleImageView iconView;
        TextView nameView;
        TextView yearsView;
        TextView studentsView;
    }
}
