/*
 * Runs the same record import as a JavaFX background Task that reports its progress. call parses
 * the export's info.uid and list into CardInfo objects, groups them by pool type, and reorders the
 * groups by POOL_TYPE_ORDER. It passes the target data/<uid>/pool.json to BackupUtil.backup, then
 * either overwrites the file or merges it with its contents through combineJson. Unlike
 * ImportJson2, failures propagate out of call, where the Task records them, and no notification is
 * posted.
 */
package cn.zennonix.wwt.converter.wavetools;

import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;
import cn.zennonix.wwt.converter.BackupUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

public class WaveToolConverter extends Task<Void> {
    /**
     * Fixes the key order of the written file; call drops any pool type not listed here, even when
     * records exist for it.
     */
    private static final List<String> POOL_TYPE_ORDER = List.of(
            "角色活动唤取",
            "武器活动唤取",
            "角色常驻唤取",
            "武器常驻唤取",
            "新手唤取",
            "新手自选唤取",
            "新手自选唤取（感恩定向唤取）",
            "角色新旅唤取",
            "武器新旅唤取"
    );
    private final boolean isCombine;
    private File jsonFile;

    public WaveToolConverter(File jsonFile, boolean isCombine) {
        this.isCombine = isCombine;
        this.jsonFile = jsonFile;
    }

    /**
     * Merges per pool over the union of both key sets, with local keys first. Records are grouped
     * by exact time string, and a time present locally keeps only the local records. Groups are
     * emitted in descending string order of time. Example: local has two records at T1, and import
     * has three at T1 plus one at T2, where T2 sorts after T1; the pool becomes the T2 record
     * followed by the two local T1 records. A local pool holding an empty list stays empty.
     */
    private Map<String, List<CardInfo>> combineJson(Map<String, List<CardInfo>> importMap, Map<String, List<CardInfo>> localMap) {
        // 1. 初始化结果集（使用 LinkedHashMap 保持卡池顺序）
        Map<String, List<CardInfo>> mergedMap = new LinkedHashMap<>();
        // 2. 获取所有卡池类型（合并两个源的 key）
        Set<String> allPoolTypes = new LinkedHashSet<>(localMap.keySet());
        allPoolTypes.addAll(importMap.keySet());
        // 3. 按卡池类型循环处理
        for (String poolType : allPoolTypes) {
            // 3.1 使用临时 Map 按 time 分组
            Map<String, List<CardInfo>> groupedByTime = new LinkedHashMap<>();
            // 记录 localMap 中已存在的时间戳
            Set<String> localTimeKeys = new HashSet<>();
            // 3.2 处理 localMap（优先数据）
            List<CardInfo> localList = localMap.getOrDefault(poolType, Collections.emptyList());
            for (CardInfo card : localList) {
                localTimeKeys.add(card.getTime());
                groupedByTime.computeIfAbsent(card.getTime(), k -> new ArrayList<>()).add(card);
            }
            // 3.3 处理 importMap（合并新数据）
            List<CardInfo> importList = importMap.getOrDefault(poolType, Collections.emptyList());
            for (CardInfo card : importList) {
                // Only local times are checked here, so two imported records that share a new time
                // both end up in the same group.
                if (!localTimeKeys.contains(card.getTime())) {
                    groupedByTime.computeIfAbsent(card.getTime(), k -> new ArrayList<>()).add(card);
                }
            }
            // 3.4 构建排序后的列表
            List<CardInfo> sortedList = new ArrayList<>();
            groupedByTime.keySet().stream()
                    .sorted(Comparator.reverseOrder()) // 关键：逆序排序
                    .forEach(time -> sortedList.addAll(groupedByTime.get(time)));
            // 3.5 添加到最终结果（自动保留空列表）
            mergedMap.put(poolType, sortedList);
        }
        return mergedMap;
    }


    /**
     * Applies the same containment rule as in ImportJson2: the canonical target must lie under the
     * canonical data directory, or an IOException is thrown.
     */
    private static File resolvePoolFile(String playerId) throws IOException {
        File file = new File("data/" + playerId + "/pool.json");
        if (!file.getCanonicalFile().toPath().startsWith(new File("data").getCanonicalFile().toPath())) {
            throw new IOException("Invalid player id: " + playerId);
        }
        return file;
    }

    @Override
    protected Void call() throws Exception {
        // A negative work value puts JavaFX progress into indeterminate mode while the file is
        // parsed.
        updateProgress(-1, 0);
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = objectMapper.readTree(jsonFile);
        String playerId = jsonNode.get("info").get("uid").asText();
        List<CardInfo> cardInfoList = new ArrayList<>();
        Iterator<JsonNode> elements = jsonNode.get("list").elements();

        // Every element needs all seven fields; a missing one makes get return null, the chained
        // call throws, and the task fails.
        while (elements.hasNext()) {
            JsonNode node = elements.next();
            CardInfo cardInfo = new CardInfo();
            cardInfo.setName(node.get("name").asText());
            cardInfo.setCount(node.get("count").asInt());
            cardInfo.setCardPoolType(node.get("gacha_type").asText());
            cardInfo.setTime(node.get("time").asText());
            cardInfo.setResourceId(node.get("item_id").asInt());
            cardInfo.setQualityLevel(node.get("rank_type").asInt());
            cardInfo.setResourceType(node.get("item_type").asText());
            cardInfoList.add(cardInfo);
        }
        updateProgress(0.5, 1);
        // Grouping into a LinkedHashMap keeps pool types in first-seen order, but the loop below
        // replaces that order with POOL_TYPE_ORDER.
        Map<String, List<CardInfo>> poolMap = cardInfoList.stream().collect(Collectors.groupingBy(CardInfo::getCardPoolType, LinkedHashMap::new, Collectors.toList()));

        // 按固定的卡池顺序整理
        Map<String, List<CardInfo>> sortedMap = new LinkedHashMap<>();
        for (String poolType : POOL_TYPE_ORDER) {
            List<CardInfo> list = poolMap.get(poolType);
            // 仅添加有数据的卡池（自动跳过空列表）
            if (list != null && !list.isEmpty()) {
                sortedMap.put(poolType, list);
            }
        }

        File poolFile = resolvePoolFile(playerId);
        // Runs before any read or write of the target, whichever branch follows.
        BackupUtil.backup(poolFile);
        updateProgress(0.7, 1);

        // When combining but no file exists yet, the plain write path creates it.
        if (isCombine && poolFile.exists()) {
            Map<String, List<CardInfo>> localMap = objectMapper.readValue(poolFile, new TypeReference<Map<String, List<CardInfo>>>() {
            });
            Map<String, List<CardInfo>> mergedMap = combineJson(sortedMap, localMap);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(poolFile, mergedMap);
        } else {
            if (!poolFile.getParentFile().exists()) {
                poolFile.getParentFile().mkdirs();
            }
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(poolFile, sortedMap);
        }
        updateProgress(1, 1);
        // The Void type requires a null return; callers learn of completion through the Task's
        // state.
        return null;
    }
}
