/*
 * Set-based overlap test for two lists of strings.
 */
package net.zenvotro.winbase.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtils {

    /**
     * 判断两个list是否有交集
     * @return true为有交集，false为没有交集
     */
    public static boolean containsAny(List<String> list1, List<String> list2) {
        if (list1 == null || list2 == null) {
            return false;
        }
        // The copies leave the inputs unchanged; retainAll keeps the common strings, e.g. [a, b]
        // and [b, c] leave {b}, so true.
        Set<String> set1 = new HashSet<String>(list1);
        Set<String> set2 = new HashSet<String>(list2);
        set1.retainAll(set2);
        if (set1.size() > 0) {
            return true;
        }
        return false;
    }

}
