/*
 * Toggles a folder row on click; leaf rows do nothing. Collapsing drops the node's visible
 * descendants, and expanding inserts its direct children from allItems just below it, each reset
 * to collapsed.
 */
package com.zenritia.wind.tree;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * 
 *         树形控件点击处理事件
 * 
 */
public class TreeItemClickListener implements AdapterView.OnItemClickListener {

	private TreeAdapter adapter;

	public TreeItemClickListener(TreeAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		TreeNode item = (TreeNode) adapter.getItem(position);
		ArrayList<TreeNode> visibleItems = adapter.getVisibleItems();
		ArrayList<TreeNode> allItems = adapter.getAllItems();

		if (item.isFolder()) {

			// 在显示状态，需要隐藏其所有的子节点及以下的所有子节点
			if (item.isExpanded()) {

				item.setExpanded(false);
				// 先保存要隐藏的，不能直接删除，因为删除，其位置从上往下都会发生变化。导致误差。
				ArrayList<TreeNode> itemsToDelete = new ArrayList<TreeNode>();

				// Stops at the first row no deeper than the clicked node; e.g. a clicked level 1
				// node at row 3, with rows 4 and 5 at levels 2 and 3 and row 6 at level 1, removes
				// rows 4 and 5.
				for (int i = position + 1; i < visibleItems.size(); i++) {
					if (item.getLevel() >= visibleItems.get(i).getLevel())
						break;
					itemsToDelete.add(visibleItems.get(i));
				}

				visibleItems.removeAll(itemsToDelete);

				adapter.notifyDataSetChanged();

			} else {

				item.setExpanded(true);

				// 子节点
				int sub_items_num = 1;

				for (TreeNode item1 : allItems) {

					// 如果父ID==当前节点ID，加入到显示数组中
					if (item1.getParentId() == item.getId()) {
						item1.setExpanded(false);
						visibleItems.add(position + sub_items_num, item1);
						sub_items_num++;

					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
