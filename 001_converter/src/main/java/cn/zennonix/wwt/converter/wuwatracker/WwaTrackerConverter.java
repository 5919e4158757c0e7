/*
 * Imports a JSON pull-history export into the per-player pool.json under data/, either replacing
 * that file or merging into it. call() reads every entry under "pulls", keeps those with a numeric
 * pool type from 1 to 9, and converts each time to Shanghai wall-clock text. match() then renames
 * each pull from the local weapon or role base data. Pulls are grouped under the pool labels in
 * POOL_TYPE_ORDER, the target file is backed up, and combineJson() merges by time string when
 * combining is on.
 */
package cn.zennonix.wwt.converter.wuwatracker;

import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;
import cn.zennonix.wwt.converter.BackupUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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

/**
 * Runs as a JavaFX Task, so the work happens in call() and progress is reported through
 * updateProgress.
 */
public class WwaTrackerConverter extends Task<Void> {

    /**
     * Labels written as the keys of pool.json; entry i is the output name for entry i of
     * UID_POOL_TYPE_ORDER, and this order is the key order of a freshly written file.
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
     * Labels attached to each parsed pull; numeric pool type n is stored as entry n-1, then
     * swapped for the POOL_TYPE_ORDER entry at the same index.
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
     * True asks for a merge with an existing pool.json; when false, or when no file exists yet,
     * the file is written from the import alone.
     */
    private final boolean isCombine;

    public WwaTrackerConverter(File jsonFile, boolean isCombine) {
        this.jsonFile = jsonFile;
        this.isCombine = isCombine;
    }

    @Override
    protected Void call() throws Exception {
        // A negative progress value puts the task in indeterminate mode while the files are
        // parsed.
        updateProgress(-1, 0);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode weaponBaseData = null;
        JsonNode roleBaseData = null;
        File weaponBaseFile = new File("assets/data/base/WeaponBaseData.json");
        File roleBaseFile = new File("assets/data/base/RoleBaseData.json");
        // Either base file may be absent at load time, but match() reads the matching table for
        // every kept pull, so each pull's id needs an entry there.
        if (weaponBaseFile.exists()) {
            weaponBaseData = mapper.readTree(weaponBaseFile);
        }
        if (roleBaseFile.exists()) {
            roleBaseData = mapper.readTree(roleBaseFile);
        }
        // The export needs a top-level "playerId" and a "pulls" array whose objects carry name,
        // cardPoolType, time, resourceId and qualityLevel.
        JsonNode root = mapper.readTree(jsonFile);
        String playerId = root.get("playerId").asText();
        List<CardInfo> cardInfoList = new ArrayList<>();
        Iterator<JsonNode> elements = root.get("pulls").elements();
        while (elements.hasNext()) {
            JsonNode node = elements.next();
            CardInfo cardInfo = new CardInfo();
            // This name is provisional; match() replaces it with the base-data name.
            cardInfo.setName(node.get("name").asText());
            // Each export entry is a single pull, so the count is fixed at 1.
            cardInfo.setCount(1);
            // Pool type n selects index n-1; for example 3 gives the third internal label.
            switch (node.get("cardPoolType").asInt()) {
                case 1:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(0));
                    break;

                case 2:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(1));
                    break;

                case 3:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(2));
                    break;

                case 4:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(3));
                    break;

                case 5:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(4));
                    break;

                case 6:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(5));
                    break;

                case 7:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(6));
                    break;

                case 8:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(7));
                    break;

                case 9:
                    cardInfo.setCardPoolType(UID_POOL_TYPE_ORDER.get(8));
                    break;

                // This continue applies to the while loop, so a pull with any other pool type is
                // dropped before its time or ids are read.
                default:
                    continue;
            }
            // Shifts the offset timestamp to Shanghai time with second precision, so a value at
            // T00:00:00Z becomes 08:00:00 on that day; this fixed-width text is what combineJson
            // compares and sorts.
            cardInfo.setTime(
                    OffsetDateTime.parse(node.get("time").asText())
                            .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            cardInfo.setResourceId(node.get("resourceId").asInt());
            cardInfo.setQualityLevel(node.get("qualityLevel").asInt());
            // Ids above 10000 are tagged as weapons and all others as roles; match() uses the same
            // threshold to choose its table.
            if (cardInfo.getResourceId() > 10000) {
                cardInfo.setResourceType("武器");
            } else {
                cardInfo.setResourceType("角色");
            }
            match(cardInfo, weaponBaseData, roleBaseData);
            cardInfoList.add(cardInfo);
        }
        updateProgress(0.5, 1);

        // A LinkedHashMap keeps pools in first-seen order and pulls in export order within each
        // pool.
        Map<String, List<CardInfo>> poolMap = cardInfoList.stream()
                .collect(Collectors.groupingBy(
                        CardInfo::getCardPoolType,
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        // Relabels each pool with its output name and drops empty pools, so the keys follow
        // POOL_TYPE_ORDER rather than export order.
        Map<String, List<CardInfo>> sortedMap = new LinkedHashMap<>();
        for (int i = 0; i < UID_POOL_TYPE_ORDER.size(); i++) {
            String poolType = UID_POOL_TYPE_ORDER.get(i);
            List<CardInfo> list = poolMap.get(poolType);
            if (list != null && !list.isEmpty()) {
                sortedMap.put(POOL_TYPE_ORDER.get(i), list);
            }
        }

        File poolFile = resolvePoolFile(playerId);
        // The backup is taken while the old file is still unchanged, before either branch below
        // reads or rewrites it.
        BackupUtil.backup(poolFile);
        updateProgress(0.7, 1);

        // Without combining, any existing history in pool.json is replaced by the import.
        if (isCombine && poolFile.exists()) {
            Map<String, List<CardInfo>> localMap = mapper.readValue(poolFile, new TypeReference<Map<String, List<CardInfo>>>() {
            });
            Map<String, List<CardInfo>> mergedMap = combineJson(sortedMap, localMap);
            mapper.writerWithDefaultPrettyPrinter().writeValue(poolFile, mergedMap);
        } else {
            // The first import for a player creates its data/<playerId> directory.
            if (!poolFile.getParentFile().exists()) {
                poolFile.getParentFile().mkdirs();
            }
            mapper.writerWithDefaultPrettyPrinter().writeValue(poolFile, sortedMap);
        }

        updateProgress(1, 1);
        return null;
    }

    /**
     * Builds data/<playerId>/pool.json relative to the working directory and compares canonical
     * paths, so an id such as "../x" that resolves outside data is rejected with an IOException.
     */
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
     * Builds the union of pools with local pools first, then import-only pools. An imported pull
     * is dropped when any local pull in the same pool has the same time string. A burst of pulls
     * sharing one second therefore comes entirely from local data or entirely from the import.
     * Each pool is then emitted newest first.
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
            // Reverse string order equals newest-first only because times use the fixed-width
            // yyyy-MM-dd HH:mm:ss form.
            groupedByTime.keySet().stream()
                    .sorted(Comparator.reverseOrder())
                    .forEach(time -> sortedList.addAll(groupedByTime.get(time)));

            mergedMap.put(poolType, sortedList);
        }

        return mergedMap;
    }

    /**
     * Overwrites the name with the names.zh_CN entry looked up under the id as a string key; the
     * id and both nested fields must be present in the chosen table.
     */
    private void match(CardInfo cardInfo, JsonNode weaponBaseData, JsonNode roleBaseData) {
        if (cardInfo.getResourceId() > 10000) {
            JsonNode weaponNode = weaponBaseData.get(String.valueOf(cardInfo.getResourceId()));
            JsonNode weaponNamesNode = weaponNode.get("names").get("zh_CN");
            cardInfo.setName(weaponNamesNode.asText());
        } else {
            JsonNode roleNode = roleBaseData.get(String.valueOf(cardInfo.getResourceId()));
            JsonNode roleNamesNode = roleNode.get("names").get("zh_CN");
            cardInfo.setName(roleNamesNode.asText());
        }
    }
}
