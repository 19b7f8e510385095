package com.melrolin.v333;

/**
 * Plain data holder for one node; fields are set directly by callers.
 */
class ImpVideoPptNode {
    boolean  viewed;
    int      type;
    String   label;
    int      frame;
    int      part;
    String   title;
    String   target;
    String   url;
    String   video;
    int      textPos;
    int      startTime;
    int      videoTime;
    int      height;
    int      member;
    int      sprite;
    int      y;
    int      color = ImpVideoPpt.normalColor;
    boolean  expanded = true;

	/**
	 * Only the title is set here. color starts as ImpVideoPpt.normalColor and expanded as true.
	 */
	ImpVideoPptNode( String s){
		title = s;
	}
}
