/*
 * Mutable record for one clickable view found in a scan: the view, its bounds, visibility, alpha,
 * id, and its path as lists of names and indexes.
 */
package com.brarizo.mobile.datatype;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个可点击view的信息：位置、大小、路径和物理id
 */
public class ClickViewType {
	public View view;
	public int index;
	public int element_x;
	public int element_y;
	public int element_width;
	public int element_height;
	public boolean element_visible;
	public float element_alpha;
	public String element_id;
	public List<String> element_path = new ArrayList<String>();
	public List<Integer> element_index = new ArrayList<Integer>();
}
