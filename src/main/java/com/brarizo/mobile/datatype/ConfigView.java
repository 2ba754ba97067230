/*
 * Bean for one click-event config, filled through its setters. Only id, name, cur_class_name and
 * take_effect can be read back; path, pk and app_version have setters alone.
 */
package com.brarizo.mobile.datatype;

/**
 * 平台配置的点击事件
 */
public class ConfigView {
	private String id;
	private String name;
	private String path;
	private String pk;
	private String cur_class_name;
	private String app_version;
	/**
	 * Stays false until setTake_effect is called.
	 */
	private boolean take_effect;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getCur_class_name() {
		return cur_class_name;
	}

	public void setCur_class_name(String cur_class_name) {
		this.cur_class_name = cur_class_name;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public boolean getTake_effect() {
		return take_effect;
	}

	public void setTake_effect(boolean take_effect) {
		this.take_effect = take_effect;
	}
}
