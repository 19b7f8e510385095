package com.melrolin.v333;

/**
 * Plain data holder for one node; fields are set directly by callers.
 */
class ImpVideoPptNode {
    boolean  C;
    int      A;
    String   G;
    int      D;
    int      N;
    String   S;
    String   L;
    String   K;
    String   M;
    int      E;
    int      F;
    int      O;
    int      J;
    int      I;
    int      H;
    int      P;
    int      Z = ImpVideoPpt.normalColor;
    boolean  B = true;

	/**
	 * Only the name is set here. Z starts as ImpVideoPpt.normalColor and B as true.
	 */
	ImpVideoPptNode( String s){
		S = s;
	}
}
