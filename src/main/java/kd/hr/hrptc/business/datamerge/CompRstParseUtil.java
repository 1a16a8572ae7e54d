/*
 * Turns pairwise "identical" comparison results into connected groups of stores, ordering each
 * group so its first element can serve as the merge target. mergeStore builds an undirected
 * adjacency map and collects its components by depth-first search; sort then orders each component
 * in descending order.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;

/**
 * 合并比对结果
 */
public class CompRstParseUtil {

    /**
     * 功能：将具有连接关系的字符串进行分组
     * 输入：(A-->B,A-->D,C-->D,e-->f)
     * 输出：([A,B,C,D],[e,f])
     */
    public static List<Set<String>> mergeStore(List<CompDataGroupBo> inputList) {
        List<Set<String>> result = new ArrayList<>(10);

        // 创建一个哈希映射用于存储连接关系
        Map<String, Set<String>> map = new HashMap<>(16);
        // Each pair is recorded in both directions and each store links to itself, so every store
        // seen becomes a key, and a pair of a store with itself still forms a one-element group.
        for (CompDataGroupBo group : inputList) {
            // 将关系存入集合
            map.computeIfAbsent(group.getDataAStore(), k -> new HashSet<>()).add(group.getDataAStore());
            map.computeIfAbsent(group.getDataAStore(), k -> new HashSet<>()).add(group.getDataBStore());
            map.computeIfAbsent(group.getDataBStore(), k -> new HashSet<>()).add(group.getDataAStore());
            map.computeIfAbsent(group.getDataBStore(), k -> new HashSet<>()).add(group.getDataBStore());
        }

        List<String> keys = new ArrayList<>(map.keySet());
        // 遍历映射
        for (String key : keys) {
            // 判断key键是否存在
            if (map.containsKey(key)) {
                // 创建一个集合用于存储连接关系的结果
                Set<String> visited = new HashSet<>(16);
                // 深度优先遍历所有存在连接关系的元素
                dfs(key, map, visited);
                result.add(new HashSet<>(visited));
                // 将已经访问过的元素从映射中删除
                map.keySet().removeAll(visited);
            }
        }

        return result;
    }

    public static List<List<String>> mergeStoreSort(List<CompDataGroupBo> inputList) {
        //第一步合并
        List<Set<String>> groupList = mergeStore(inputList);
        //第二步排序
        return sort(groupList);
    }

    public static List<List<String>>  sort(List<Set<String>> groupList) {

        List<List<String>> listArr = new ArrayList<>(10);

        for (int i = 0; i < groupList.size(); i++) {
            Set<String> set = groupList.get(i);
            List<String> list = new ArrayList<>(set);

            // 同一分组中按照降序排序
            list.sort(Collections.reverseOrder());

            listArr.add(list);
        }

        return listArr;
    }



    // 深度优先遍历所有存在连接关系的元素
    private static void dfs(String key, Map<String, Set<String>> map, Set<String> visited) {
        visited.add(key);

        // Recursion depth grows with the longest chain followed, one frame per newly visited
        // store.
        for (String neighbor : map.get(key)) {
            if (!visited.contains(neighbor)) {
                dfs(neighbor, map, visited);
            }
        }
    }

}
