/*
 * Imports a record export into a per-player pool file, doing all the work synchronously in the
 * constructor. The JSON's info.uid names the player, and each element of its list array becomes a
 * CardInfo. Records are split by pool type into a map whose keys follow a fixed order and leave
 * out empty pools. The map is written pretty-printed to data/<uid>/pool.json, either replacing the
 * file or, when combining and the file exists, merged with its contents by combineJson. A success
 * notification is posted only after the write, and any IOException surfaces as an unchecked
 * RuntimeException.
 */
package cn.zennonix.wwt.converter.wavetools;

import cn.zennonix.wutheringwavestool.base.NotificationManager;
import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;
import cn.zennonix.wutheringwavestool.model.message.MessageInfo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportJson2 {
    /**
     * Only read in the constructor, right after being set from its argument; it chooses between
     * merging with the existing file and overwriting it.
     */
    private boolean isCombine = false;

    public ImportJson2(File jsonFile, boolean isCombine) {
        this.isCombine = isCombine;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode jsonNode = objectMapper.readTree(jsonFile);
            // Both info and uid must be present; the uid text becomes the directory name under
            // data, which resolvePoolFile checks later.
            String playerId = jsonNode.get("info").get("uid").asText();
            Iterator<JsonNode> list = jsonNode.get("list").elements();

            List<CardInfo> cardInfoList = new ArrayList<>();
            // Every element must carry all seven fields read below, because get returns null for a
            // missing field and the chained asText or asInt call then throws.
            while (list.hasNext()) {
                JsonNode node = list.next();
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
            for (CardInfo cardInfo : cardInfoList) {
                System.out.println(cardInfo.getCardPoolType() + "---" + cardInfo.getName());
            }

            // Pool types are matched by exact string equality, so a record whose gacha_type
            // matches none of these nine strings lands in no list and is never written.
            List<CardInfo> list1 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("角色活动唤取")).toList();
            List<CardInfo> list2 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("武器活动唤取")).toList();
            List<CardInfo> list3 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("角色常驻唤取")).toList();
            List<CardInfo> list4 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("武器常驻唤取")).toList();
            List<CardInfo> list5 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("新手唤取")).toList();
            List<CardInfo> list6 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("新手自选唤取")).toList();
            List<CardInfo> list7 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("新手自选唤取（感恩定向唤取）")).toList();
            List<CardInfo> list8 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("角色新旅唤取")).toList();
            List<CardInfo> list9 = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardPoolType().equals("武器新旅唤取")).toList();


            // LinkedHashMap keeps the order of the add calls below, and that order becomes the key
            // order in the written JSON.
            Map<String, List<CardInfo>> map = new LinkedHashMap<>();
            add(map, "角色活动唤取", list1);
            add(map, "武器活动唤取", list2);
            add(map, "角色常驻唤取", list3);
            add(map, "武器常驻唤取", list4);
            add(map, "新手唤取", list5);
            add(map, "新手自选唤取", list6);
            add(map, "新手自选唤取（感恩定向唤取）", list7);
            add(map, "角色新旅唤取", list8);
            add(map, "武器新旅唤取", list9);

            File file = resolvePoolFile(playerId);
            // With combining on but no file yet, the else branch creates the file just as a plain
            // import would.
            if (isCombine && file.exists()) {
                // The existing file must have the same shape as the map written here: pool type to
                // list of CardInfo.
                Map<String, List<CardInfo>> localMap = objectMapper.readValue(file, new TypeReference<Map<String, List<CardInfo>>>() {
                });
                Map<String, List<CardInfo>> listMap = combineJson(map, localMap);
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, listMap);
            } else {
                // Creates data/<uid> when it is missing so that writeValue can open the file.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, map);
            }

            NotificationManager.message(MessageInfo.success("导入成功"));

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a merged map: localMap's pools, then imported pools it lacks. For each pool, local
     * and imported records are grouped by exact time string in first-seen order. An imported time
     * group is dropped whole when its time also appears locally, and the remaining imported groups
     * follow the local ones. Example: local holds two records at T and import holds three at T
     * plus one at U; the pool becomes the two local T records, then the U record. No sorting is
     * done.
     */
    private Map<String, List<CardInfo>> combineJson(Map<String, List<CardInfo>> importMap, Map<String, List<CardInfo>> localMap) {
        Map<String, List<CardInfo>> newMap = new LinkedHashMap<>();
        Set<String> keys = new LinkedHashSet<>(localMap.keySet());
        keys.addAll(importMap.keySet());
        for (String key : keys) {
            List<CardInfo> cardInfos = localMap.getOrDefault(key, List.of());
            Map<String, List<CardInfo>> groupedByTime = new LinkedHashMap<>();
            for (CardInfo cardInfo : cardInfos) {
                if (!groupedByTime.containsKey(cardInfo.getTime())) {
                    groupedByTime.put(cardInfo.getTime(), new ArrayList<>(List.of(cardInfo)));
                } else {
                    List<CardInfo> list = groupedByTime.get(cardInfo.getTime());
                    list.add(cardInfo);
                }
            }
            Map<String, List<CardInfo>> importByTime = new LinkedHashMap<>();
            // Null when the import has no records for this local pool, which leaves importByTime
            // empty.
            List<CardInfo> importList = importMap.get(key);
            if (importList != null) {
                for (CardInfo cardInfo : importList) {
                    if (!importByTime.containsKey(cardInfo.getTime())) {
                        importByTime.put(cardInfo.getTime(), new ArrayList<>(List.of(cardInfo)));
                    } else {
                        List<CardInfo> list = importByTime.get(cardInfo.getTime());
                        list.add(cardInfo);
                    }
                }
            }
            // Local records win over imported ones with the same time
            for (String time : groupedByTime.keySet()) {
                importByTime.remove(time);
            }

            // Only new time keys remain in importByTime at this point, so local order is kept and
            // the new groups are appended in import order.
            groupedByTime.putAll(importByTime);

            List<CardInfo> newList = new ArrayList<>();
            for (List<CardInfo> value : groupedByTime.values()) {
                newList.addAll(value);
            }

            newMap.put(key, newList);
        }

        return newMap;
    }

    private static File resolvePoolFile(String playerId) throws IOException {
        // The path is relative to the working directory.
        File file = new File("data/" + playerId + "/pool.json");
        // Canonical paths resolve ".." and links, and Path.startsWith compares whole name
        // elements. An id such as ../x, which lands outside data, is therefore rejected, and a
        // sibling directory like data2 does not count as inside data.
        if (!file.getCanonicalFile().toPath().startsWith(new File("data").getCanonicalFile().toPath())) {
            throw new IOException("Invalid player id: " + playerId);
        }
        return file;
    }

    /**
     * Returns without touching the map for an empty list, so the output never holds an empty pool
     * list.
     */
    private void add(Map<String, List<CardInfo>> map, String key, List<CardInfo> cardInfoList) {
        if (cardInfoList.isEmpty()) {
            return;
        }

        map.put(key, cardInfoList);
    }
}
