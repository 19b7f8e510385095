package com.melrolin.v333;

/**
 * Plain data holder for one node; fields are set directly by callers.
 */
class ImpVideoPptNode {
    boolean  enabled;
    int      level;
    String   label;
    int      flags;
    int      count;
    String   name;
    String   title;
    String   text;
    String   path;
    int      left;
    int      top;
    int      right;
    int      size;
    int      index;
    int      x;
    int      y;
    int      mode = ImpVideoPpt.I;
    boolean  active = true;

	/**
	 * Only the name is set here. mode starts as ImpVideoPpt.I and active as true.
	 */
	ImpVideoPptNode( String s){
		name = s;
	}
}
