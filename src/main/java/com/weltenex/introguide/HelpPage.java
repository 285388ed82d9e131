package com.weltenex.introguide;

/**
 * One page of the intro guide: a title, an introducing text and a picture (a drawable
 * resource), shown by IntroActivity's pager.
 */
public class HelpPage {
	public final String title;
	public final String intro;
	public final int imageRes;

	public HelpPage(String title, String intro, int imageRes) {
		this.title = title;
		this.intro = intro;
		this.imageRes = imageRes;
	}
}
