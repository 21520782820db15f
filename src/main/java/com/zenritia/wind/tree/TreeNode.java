/*
 * Holds one node of a tree list: its content, its depth, its own id and the parent id that links
 * it to its parent, whether it has children, and whether it is expanded. Every field is fixed at
 * construction except the expanded flag, which setExpanded changes.
 */
package com.zenritia.wind.tree;

/**
 * 
 *         树形控件的节点
 * 
 */
public class TreeNode {
	// 节点显示的内容
	private NodeContent content;
	// 节点的层次，根节点为0
	private int level;
	// 节点ID
	private int id;
	// 父节点ID，根节点的父节点ID为-1
	private int parentId;
	// 是否有子节点
	private boolean isFolder;
	// 是否展开
	private boolean isExpanded;

	public TreeNode(NodeContent content, int level, int id, int parentId,
			boolean isFolder, boolean isExpanded) {
		this.content = content;
		this.level = level;
		this.id = id;
		this.parentId = parentId;
		this.isFolder = isFolder;
		this.isExpanded = isExpanded;
	}

	public NodeContent getContent() {
		return content;
	}

	public int getLevel() {
		return level;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

}
