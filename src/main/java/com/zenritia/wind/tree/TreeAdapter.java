/*
 * Adapter for an expandable tree shown in a ListView. It keeps every node in allItems and the rows
 * now on screen in visibleItems; only visibleItems drives the count and the rows.
 * TreeItemClickListener edits visibleItems in place through the getters and then calls
 * notifyDataSetChanged. Each row indents its arrow by level and picks its icon from the folder and
 * expanded flags.
 */
package com.zenritia.wind.tree;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elyb2018.aleka.R;

import java.util.ArrayList;

/**
 * 
 *         树形控件适配器
 * 
 */
public class TreeAdapter extends BaseAdapter {

	// 树形控件下，用来显示的ITEM
	private ArrayList<TreeNode> allItems;
	/**
	 * Rows in display order; the click listener keeps each expanded node's children directly after
	 * it.
	 */
	private ArrayList<TreeNode> visibleItems;
	// 每级缩进的距离
	private int indent;
	private LayoutInflater inflater;

	public ArrayList<TreeNode> getVisibleItems() {
		return visibleItems;
	}

	public ArrayList<TreeNode> getAllItems() {
		return allItems;
	}

	public TreeAdapter(ArrayList<TreeNode> visibleItems,
			ArrayList<TreeNode> all_items, LayoutInflater inflater) {
		this.visibleItems = visibleItems;
		this.allItems = all_items;
		this.inflater = inflater;
		// Indent step in pixels per level, applied as left padding on the arrow.
		this.indent = 50;
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.treeleaf_item, null);

			holder.arrowImage = (ImageView) convertView
					.findViewById(R.id.disclosureImg);

			holder.nameView = (TextView) convertView
					.findViewById(R.id.contentName);

			holder.textView = (TextView) convertView
					.findViewById(R.id.contentText);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TreeNode node = visibleItems.get(position);
		// 树形控件的层次
		int level = node.getLevel();
		// Left padding is indent*(level+1): level 0 gets 50 px, level 2 gets 150 px; the other
		// paddings are kept.
		holder.arrowImage.setPadding(indent * (level + 1),
				holder.arrowImage.getPaddingTop(),
				holder.arrowImage.getPaddingRight(),
				holder.arrowImage.getPaddingBottom());

		// 设置树形控件中的名字
		holder.nameView.setText(node.getContent().getName());
		// 设置树形控件中的内容
		holder.textView.setText(node.getContent().getText());

		// 如果有子节点，并且是隐藏状态，显示合起后的图标
		if (node.isFolder() && (!node.isExpanded())) {

			holder.arrowImage.setImageResource(R.mipmap.close);
			holder.arrowImage.setVisibility(View.VISIBLE);
		} else if (node.isFolder() && node.isExpanded()) {
			// 如果有子节点，并且是显示状态，显示展开后的图标
			holder.arrowImage.setImageResource(R.mipmap.open);
			holder.arrowImage.setVisibility(View.VISIBLE);
		} else if (!node.isFolder()) {
			// 如果没有子节点，图片不可见
			holder.arrowImage.setImageResource(R.mipmap.close);
			// INVISIBLE rather than GONE keeps the arrow's space, so leaf labels line up with
			// folder labels at the same level.
			holder.arrowImage.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView textView;
		ImageView arrowImage;
	}

}
