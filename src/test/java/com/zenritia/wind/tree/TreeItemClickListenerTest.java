/*
 * Checks that tapping rows of a TreeAdapter-backed ListView unfolds and folds nodes: children are
 * copied from the full list into the visible list, and removed again, and rows show each node's
 * name and text.
 */
package com.zenritia.wind.tree;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.elyb2018.aleka.R;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreeItemClickListenerTest {

    @Test
    public void tappingFoldersExpandsAndCollapsesThem() {
        TreeNode root = new TreeNode(new NodeContent("驾校", "科目", 0), 0, 1, -1, true, false);
        TreeNode two = new TreeNode(new NodeContent("科目二", "场地", 1), 1, 2, 1, true, false);
        TreeNode three = new TreeNode(new NodeContent("科目三", "道路", 1), 1, 3, 1, false, false);
        TreeNode park = new TreeNode(new NodeContent("倒车入库", "", 2), 2, 4, 2, false, false);
        // The full list keeps each node right after its parent (root, 科目二, its child 倒车入库, then
        // 科目三), while the visible list starts with root alone.
        ArrayList<TreeNode> visible = new ArrayList<TreeNode>(Arrays.asList(root));
        ArrayList<TreeNode> all = new ArrayList<TreeNode>(Arrays.asList(root, two, park, three));
        Context context = RuntimeEnvironment.getApplication();
        TreeAdapter adapter = new TreeAdapter(visible, all, LayoutInflater.from(context));
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new TreeItemClickListener(adapter));

        // Tapping root inserts only its direct children. 倒车入库 stays hidden because 科目二 is still
        // folded.
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(root, two, three), visible);
        // Tapping 科目二 at position 1 inserts its child right after it, ahead of 科目三.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(root, two, park, three), visible);
        View row = adapter.getView(2, null, list);
        assertEquals("倒车入库", ((TextView) row.findViewById(R.id.contentName)).getText().toString());
        // The leaf row hides its disclosure icon, and that icon's left padding is pinned at 150.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.disclosureImg).getVisibility());
        assertEquals(150, row.findViewById(R.id.disclosureImg).getPaddingLeft());

        // Folding root removes every descendant, including the unfolded 科目二's child, so the list
        // is back to one row.
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(root), visible);
        assertEquals(1, list.getCount());
    }

    @Test
    public void aRowShowsTheNodesNameThenItsText() {
        TreeNode two = new TreeNode(new NodeContent("科目二", "场地", 1), 1, 2, 1, true, false);
        ArrayList<TreeNode> visible = new ArrayList<TreeNode>(Arrays.asList(two));
        Context context = RuntimeEnvironment.getApplication();
        // The same list serves as visible and full list, since no row is tapped.
        View row = new TreeAdapter(visible, visible, LayoutInflater.from(context)).getView(0, null, new ListView(context));
        assertEquals("科目二", ((TextView) row.findViewById(R.id.contentName)).getText().toString());
        assertEquals("场地", ((TextView) row.findViewById(R.id.contentText)).getText().toString());
    }
}
