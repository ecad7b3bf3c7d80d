/*
 * Emptiness checks for SparseArray, Collection and arrays that treat null the same as empty, plus
 * an order-insensitive comparison of two string lists.
 */
package net.zenvotro.winbase.util;

import android.util.SparseArray;

import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 容器相关的工具方法
 *
 */
public class CollectionUtils {
    /** 判断一个稀疏数组是否为空 */
    public static boolean isSparseArrayEmpty(SparseArray<?> array) {
        if (array == null) {
            return true;
        }
        if (array.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the sizes match and every element of l1 is found in l2. Order is ignored
     * and duplicates are not counted, so [a, a, b] and [a, b, b] compare equal. Each contains call
     * scans l2, so the cost grows with the square of the size. Every exit path logs a main-thread
     * trace.
     */
    public static boolean isSameStringList(ArrayList<String> l1, ArrayList<String> l2) {
        Logger.timeTraceInMain();
        if (l1 == l2) {
        	Logger.timeTraceInMain();
            return true;
        }
        if (l1 == null || l2 == null) {
        	Logger.timeTraceInMain();
            return false;
        }
        if (l1.size() != l2.size()) {
        	Logger.timeTraceInMain();
            return false;
        }
        if (l1.size() == 0) {
        	Logger.timeTraceInMain();
            return true;
        }
        for (String s : l1) {
            if (!l2.contains(s)) {
            	Logger.timeTraceInMain();
                return false;
            }
        }
        Logger.timeTraceInMain();
        return true;
    }

	public static boolean isCollectionEmpty(Collection<?> collection) {
		if (collection == null || collection.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isArrayEmpty(Object[] array) {
		if (array == null || array.length == 0) {
			return true;
		} else {
			return false;
		}
	}
}
