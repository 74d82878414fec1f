/*
 * Integer alignment codes. Left/Top share 0 and Right/Bottom share 1, so the axis decides the
 * meaning.
 */
package gdi;

public interface ALIGNMENT{
     public final static int Auto   = 999;
    
     public final static int Left   = 0;
     public final static int Right  = 1;
     public final static int Center = 2;
     public final static int Top    = 0;
     public final static int Bottom = 1;
}
