/*
 * Orders strings by prefixing each with its CnToSpell.getFirstSpell value and comparing the
 * results lexicographically.
 */
package util;

import java.util.Comparator;

/**
 * 汉字比较 comparator
 * @see CnToSpell 编码顺序
 */
public class ChineseComparator implements Comparator {
			 @Override
			 public int compare(Object a,Object b) {
			  // Non-String arguments cause a ClassCastException.
			  String aStr=((String)a); 
			  String bStr=((String)b);
			  
			   aStr=CnToSpell.getFirstSpell(aStr)+aStr;
			   bStr= CnToSpell.getFirstSpell(bStr)+bStr;			   
			   return  (aStr.compareTo(bStr));//汉字字符串比较
			  
			 }
		}
