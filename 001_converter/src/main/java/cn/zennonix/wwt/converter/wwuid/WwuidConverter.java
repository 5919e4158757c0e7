/*
 * Imports a JSON export keyed by pool label into the per-player pool.json under data/, either
 * replacing that file or merging into it. call() copies every card field as given, without
 * renaming or reformatting. It then groups cards by their own cardPoolType, relabels the groups
 * with POOL_TYPE_ORDER, backs up the target, and writes either the import alone or the
 * combineJson() merge.
 */
package cn.zennonix.wwt.converter.wwuid;

import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;
import cn.zennonix.wwt.converter.BackupUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

/**
 * JavaFX Task whose whole conversion runs in call(), reporting progress in steps from
 * indeterminate to 1.
 */
public class WwuidConverter extends Task<Void> {

    /**
     * Output keys of pool.json, matched by index to UID_POOL_TYPE_ORDER.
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

    /**
     * Labels used both as the keys read from the export's "data" object and as the cardPoolType
     * values that are kept.
     */
    private static final List<String> UID_POOL_TYPE_ORDER = List.of(
            "角色精准调谐",
            "武器精准调谐",
            "角色调谐（常驻池）",
            "武器调谐（常驻池）",
            "新手调谐",
            "新手自选唤取",
            "新手自选唤取（感恩定向唤取）",
            "角色新旅唤取",
            "武器新旅唤取"
    );

    private final File jsonFile;

    /**
     * Selects merging with an existing pool.json over replacing it.
     */
    private final boolean isCombine;

    public WwuidConverter(File jsonFile, boolean isCombine) {
        this.jsonFile = jsonFile;
        this.isCombine = isCombine;
    }

    @Override
    protected Void call() throws Exception {
        updateProgress(-1, 0);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(jsonFile);
        // The export needs a top-level "uid" and a "data" object holding one array per pool label.
        String playerId = root.get("uid").asText();
        List<CardInfo> cardInfoList = new ArrayList<>();
        JsonNode dataNode = root.get("data");
        // Pools are read in UID_POOL_TYPE_ORDER; a label that is missing or not an array is
        // skipped rather than treated as an error.
        for (String poolType : UID_POOL_TYPE_ORDER) {
            JsonNode poolArray = dataNode.get(poolType);
            if (poolArray == null || !poolArray.isArray()) {
                continue;
            }
            for (JsonNode cardNode : poolArray) {
                CardInfo cardInfo = new CardInfo();
                cardInfo.setName(cardNode.get("name").asText());
                // Count is taken from the export instead of being fixed at 1.
                cardInfo.setCount(cardNode.get("count").asInt());
                // Grouping uses this field, not the array the card was found in, so a card filed
                // under one pool but naming another moves to the pool it names.
                cardInfo.setCardPoolType(cardNode.get("cardPoolType").asText());
                // Time text is copied verbatim, so merging and newest-first sorting depend on it
                // matching the yyyy-MM-dd HH:mm:ss form of the local file.
                cardInfo.setTime(cardNode.get("time").asText());
                cardInfo.setResourceId(cardNode.get("resourceId").asInt());
                cardInfo.setQualityLevel(cardNode.get("qualityLevel").asInt());
                cardInfo.setResourceType(cardNode.get("resourceType").asText());
                cardInfoList.add(cardInfo);
            }
        }
        updateProgress(0.5, 1);

        Map<String, List<CardInfo>> poolMap = cardInfoList.stream()
                .collect(Collectors.groupingBy(
                        CardInfo::getCardPoolType,
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        // Cards whose cardPoolType is not one of the UID labels reach no key here and are left out
        // of the output.
        Map<String, List<CardInfo>> sortedMap = new LinkedHashMap<>();
        for (int i = 0; i < UID_POOL_TYPE_ORDER.size(); i++) {
            String poolType = UID_POOL_TYPE_ORDER.get(i);
            List<CardInfo> list = poolMap.get(poolType);
            if (list != null && !list.isEmpty()) {
                sortedMap.put(POOL_TYPE_ORDER.get(i), list);
            }
        }

        // Rejects a uid whose canonical path leaves the data directory before anything is backed
        // up or written.
        File poolFile = resolvePoolFile(playerId);
        BackupUtil.backup(poolFile);
        updateProgress(0.7, 1);

        // When not merging, or for a first import, the file is written from the import alone,
        // creating the player directory if needed.
        if (isCombine && poolFile.exists()) {
            Map<String, List<CardInfo>> localMap = mapper.readValue(poolFile, new TypeReference<Map<String, List<CardInfo>>>() {
            });
            Map<String, List<CardInfo>> mergedMap = combineJson(sortedMap, localMap);
            mapper.writerWithDefaultPrettyPrinter().writeValue(poolFile, mergedMap);
        } else {
            if (!poolFile.getParentFile().exists()) {
                poolFile.getParentFile().mkdirs();
            }
            mapper.writerWithDefaultPrettyPrinter().writeValue(poolFile, sortedMap);
        }

        updateProgress(1, 1);
        return null;
    }

    private static File resolvePoolFile(String playerId) throws IOException {
        File baseDir = new File("data");
        File poolFile = new File("data/" + playerId + "/pool.json");
        Path basePath = baseDir.getCanonicalFile().toPath();
        Path targetPath = poolFile.getCanonicalFile().toPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("Invalid player id: " + playerId);
        }
        return poolFile;
    }

    /**
     * Local pools come first, then import-only pools. Per pool, local cards are kept and an
     * imported card is dropped if any local card has the same time. For example, local times {T1}
     * and import times {T1, T2} keep the local T1 cards plus the imported T2 cards.
     */
    private Map<String, List<CardInfo>> combineJson(Map<String, List<CardInfo>> importMap, Map<String, List<CardInfo>> localMap) {
        Set<String> allPoolTypes = new LinkedHashSet<>(localMap.keySet());
        allPoolTypes.addAll(importMap.keySet());
        Map<String, List<CardInfo>> mergedMap = new LinkedHashMap<>();

        for (String poolType : allPoolTypes) {
            Map<String, List<CardInfo>> groupedByTime = new LinkedHashMap<>();
            Set<String> localTimeKeys = new HashSet<>();

            List<CardInfo> localList = localMap.getOrDefault(poolType, Collections.emptyList());
            for (CardInfo card : localList) {
                localTimeKeys.add(card.getTime());
                groupedByTime.computeIfAbsent(card.getTime(), k -> new ArrayList<>()).add(card);
            }

            List<CardInfo> importList = importMap.getOrDefault(poolType, Collections.emptyList());
            for (CardInfo card : importList) {
                if (localTimeKeys.contains(card.getTime())) {
                    continue;
                }
                groupedByTime.computeIfAbsent(card.getTime(), k -> new ArrayList<>()).add(card);
            }

            List<CardInfo> sortedList = new ArrayList<>();
            // Times are sorted descending as strings, putting the latest group first for
            // fixed-width timestamps.
            groupedByTime.keySet().stream()
                    .sorted(Comparator.reverseOrder())
                    .forEach(time -> sortedList.addAll(groupedByTime.get(time)));

            mergedMap.put(poolType, sortedList);
        }

        return mergedMap;
    }
}
