/*
 * Holds the string key constants together under one name.
 */
package com.obvovan.app;

public final class Extras {
	public final static String TITLE = "title";
	public final static String HEADER = "header";
	public final static String SERIES_ID = "series_id";
	public final static String FILTER_STRING = "filter_string";
	public final static String FILTER_TITLE = "filter_title";
	public final static String FILTER_SLUG = "filter_slug";
	public final static String FILTER_ITEMS = "filter_item";
	public final static String PAGE_NUM = "page_num";
	public final static String PAGE_ID = "page_id";
	public final static String CHAPTER_NUM = "chapter_num";
	public final static String CHAPTER_ID = "chapter_id";
	public final static String SERIES_ITEM = "series_item";

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private Extras() {
	}
}
