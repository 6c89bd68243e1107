package com.solrilor.aidl;

interface ISolriLorService {
	String picture();
	String title();
	String artist();
	String albumtitle();
	String company();
	String public_time();
	String aid();
	int statusFlag();
}
