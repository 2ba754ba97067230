/*
 * Treats a string as meaningful only if more than two of its characters differ from its most
 * frequent character. Null or empty input gives false.
 */
package com.brarizo.mobile.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataVerification {
	
	public static boolean isEffective(String str) {
		try {
			if (str == null || "".equals(str)) {
				return false;
			}
			
			char[] chars = str.toCharArray();//字符串转化成char数组
			char pre = chars[0];// 缓存第一个字符
			// After sorting, equal characters sit next to each other, so one pass counts each run.
			// The 0 placed for the first original character becomes its count, or is overwritten
			// with 1 when its run starts.
			Arrays.sort(chars);// 按char循序排序
			Map<Character, Integer> map = new HashMap<Character, Integer>();//创建HashMap对象。
			map.put(pre, 0);// 放入第一个字符，key：字符，value：个数
            for (int i = 0; i < chars.length; i++) {// 遍历字符数组
                if (pre == chars[i]) {
                    int nu = map.get(pre) + 1;// 取出计数器的值，并加1
                    map.put(pre, nu);// 放入计数器中
                } else {
                    map.put(chars[i], 1);// 放入HashMap中，key:char[i]，value:1
                }
                pre = chars[i];// 把当前的字符放入缓存
            }
            Iterator<Character> it = map.keySet().iterator();// 迭代出所有的键
            int num = 0;
            while (it.hasNext()) {
                int count = map.get(it.next());// 得到每个key的值
                if (count > num) {
                    num = count;
                }
            }
            
			// For "aaab" the top count is 3 and 4 - 3 = 1, so the result is false. For "abcd" the
			// top count is 1 and 4 - 1 = 3, so the result is true.
			if ((chars.length - num) > 2) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
}
