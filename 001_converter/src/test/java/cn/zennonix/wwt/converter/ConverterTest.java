/*
 * Tests the four converters and BackupUtil against real files in the working directory. Each test
 * writes an export JSON under in/ and sometimes a starting data/<id>/pool.json. It then runs the
 * converter and compares a per-pool summary of the resulting pool.json. All tests share the data/
 * folder, which is wiped once before they run, and each uses its own player id (101 to 107) so
 * their files do not collide. The JavaFX platform is started once because the converters are
 * JavaFX Tasks.
 */
package cn.zennonix.wwt.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zennonix.wwt.converter.wavetools.ImportJson2;
import cn.zennonix.wwt.converter.wavetools.WaveToolConverter;
import cn.zennonix.wwt.converter.wuwatracker.WwaTrackerConverter;
import cn.zennonix.wwt.converter.wwuid.WwuidConverter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConverterTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void startFx() throws IOException {
        // Deleting in reverse path order visits children before their parents, so each directory
        // is already empty when its own delete runs; failed deletes are ignored.
        if (Files.exists(Path.of("data"))) {
            try (var paths = Files.walk(Path.of("data"))) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        try {
            // Task.updateProgress posts to the FX thread when called from another one.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    /**
     * The folder is created from the absolute path because a bare name such as "x.json" has a null
     * parent. Every single quote becomes a double quote, so the JSON written here cannot hold a
     * literal apostrophe.
     */
    static File write(String path, String json) throws IOException {
        Path file = Path.of(path);
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.writeString(file, json.replace('\'', '"')).toFile();
    }

    static JsonNode pool(String playerId) throws IOException {
        return MAPPER.readTree(new File("data/" + playerId + "/pool.json"));
    }

    /** Each pool as "key: name@time, ..." so a whole file can be compared at a glance. */
    static List<String> summary(JsonNode pools) {
        List<String> lines = new ArrayList<>();
        // Pools keep the order in which they appear in the file, so the comparisons check pool
        // order as well as card order. For example {"a":[{"name":"x","time":"t"}]} gives "a: x@t".
        pools.fields().forEachRemaining(e -> {
            List<String> cards = new ArrayList<>();
            e.getValue().forEach(c -> cards.add(c.get("name").asText() + "@" + c.get("time").asText()));
            lines.add(e.getKey() + ": " + String.join(", ", cards));
        });
        return lines;
    }

    /**
     * run executes the task on the calling thread. get then rethrows any failure from the task
     * wrapped in ExecutionException, so a failing converter fails the test.
     */
    static void runTask(Task<Void> task) throws Exception {
        task.run();
        task.get();
    }

    /**
     * Each card is "name/gacha_type/time". The time holds no slash, so split always yields three
     * fields; item_id, rank_type and item_type are the same for every card.
     */
    static String waveTools(String uid, String... cards) {
        List<String> list = new ArrayList<>();
        for (String card : cards) {
            String[] f = card.split("/"); // name/gacha_type/time
            list.add("{'name':'" + f[0] + "','count':1,'gacha_type':'" + f[1] + "','time':'" + f[2]
                    + "','item_id':1101,'rank_type':5,'item_type':'角色'}");
        }
        return "{'info':{'uid':'" + uid + "'},'list':[" + String.join(",", list) + "]}";
    }

    @Test
    void waveToolOverwriteGroupsInFixedOrderAndBacksUp() throws Exception {
        write("data/101/pool.json", "{'角色活动唤取':[]}");
        File export = write("in/101.json", waveTools("101",
                "甲/武器活动唤取/2024-01-02 00:00:00", "乙/角色活动唤取/2024-01-01 00:00:00",
                "丙/未知唤取/2024-01-03 00:00:00"));
        // The starting pool.json holds one empty pool. The expected file lists 角色活动唤取 before
        // 武器活动唤取 even though the weapon card comes first in the export, and the card typed 未知唤取
        // appears in no pool.
        runTask(new WaveToolConverter(export, false));
        assertEquals(List.of("角色活动唤取: 乙@2024-01-01 00:00:00", "武器活动唤取: 甲@2024-01-02 00:00:00"),
                summary(pool("101")));
        // The backup must equal the pool.json written above, byte for byte as it stood before the
        // run.
        assertEquals("{\"角色活动唤取\":[]}", Files.readString(Path.of("data/101/pool.json.ct.bak")));
    }

    @Test
    void waveToolMergeKeepsLocalTimesAndSortsNewestFirst() throws Exception {
        write("data/102/pool.json", "{'角色常驻唤取':[{'name':'本地','time':'2024-01-01 00:00:00'},"
                + "{'name':'本地2','time':'2024-01-01 00:00:00'}]}");
        File export = write("in/102.json", waveTools("102",
                "导入/角色常驻唤取/2024-01-01 00:00:00", "新/角色常驻唤取/2024-01-05 00:00:00",
                "旧/角色常驻唤取/2023-12-01 00:00:00", "武/武器常驻唤取/2024-01-01 00:00:00"));
        // The export's 导入 shares its time with the local records and is absent from the result,
        // while 新 (later) and 旧 (earlier) are added. The expected order is newest first, and the
        // two local records at the same time keep their order.
        runTask(new WaveToolConverter(export, true));
        assertEquals(List.of(
                "角色常驻唤取: 新@2024-01-05 00:00:00, 本地@2024-01-01 00:00:00, 本地2@2024-01-01 00:00:00, 旧@2023-12-01 00:00:00",
                "武器常驻唤取: 武@2024-01-01 00:00:00"), summary(pool("102")));
    }

    @Test
    void importJson2MergeKeepsLocalTimesAndAddsNewPools() throws IOException {
        File export = write("in/103.json", waveTools("103",
                "甲/新手唤取/2024-01-01 00:00:00", "乙/武器新旅唤取/2024-01-02 00:00:00"));
        // ImportJson2 does its work in the constructor, with no run call. data/103 does not exist
        // yet, so both pools come from the export alone.
        new ImportJson2(export, true);
        assertEquals(List.of("新手唤取: 甲@2024-01-01 00:00:00", "武器新旅唤取: 乙@2024-01-02 00:00:00"),
                summary(pool("103")));

        write("data/103/pool.json", "{'新手唤取':[{'name':'本地','time':'2024-01-01 00:00:00'}]}");
        new ImportJson2(write("in/103.json", waveTools("103",
                "甲/新手唤取/2024-01-01 00:00:00", "丙/新手唤取/2024-02-01 00:00:00",
                "乙/武器新旅唤取/2024-01-02 00:00:00")), true);
        // The local 本地 replaces the imported 甲 at the same time, and 丙 is appended. Unlike the
        // WaveToolConverter test, this result is ordered oldest first.
        assertEquals(List.of("新手唤取: 本地@2024-01-01 00:00:00, 丙@2024-02-01 00:00:00",
                "武器新旅唤取: 乙@2024-01-02 00:00:00"), summary(pool("103")));
    }

    @Test
    void wwuidRelabelsPoolsByTheCardsOwnType() throws Exception {
        String card = "{'name':'%s','count':1,'cardPoolType':'%s','time':'%s','resourceId':21010011,"
                + "'qualityLevel':4,'resourceType':'武器'}";
        // Cards sit under keys that differ from their own cardPoolType. 甲 is filed under 角色精准调谐
        // but is expected in 武器活动唤取, 丙 with type 未知 is expected nowhere, and the empty 其他 yields
        // no pool.
        File export = write("in/104.json", "{'uid':'104','data':{'角色精准调谐':["
                + card.formatted("甲", "武器精准调谐", "2024-01-02 00:00:00") + ","
                + card.formatted("乙", "角色精准调谐", "2024-01-01 00:00:00") + "],'其他':[],"
                + "'新手调谐':[" + card.formatted("丙", "未知", "2024-01-03 00:00:00") + "]}}");
        runTask(new WwuidConverter(export, false));
        JsonNode pools = pool("104");
        assertEquals(List.of("角色活动唤取: 乙@2024-01-01 00:00:00", "武器活动唤取: 甲@2024-01-02 00:00:00"),
                summary(pools));
        // Card fields such as resourceId are expected to be carried into the output unchanged.
        assertEquals(21010011, pools.get("武器活动唤取").get(0).get("resourceId").asInt());
    }

    @Test
    void wwuidRefusesPlayerIdOutsideData() throws IOException {
        // Resolved under data/, the uid '../escaped' would point at ./escaped, outside data/.
        File export = write("in/105.json", "{'uid':'../escaped','data':{}}");
        WwuidConverter task = new WwuidConverter(export, false);
        // run does not throw. The failure is stored in the task, and get rethrows it with the
        // IOException as its cause.
        task.run();
        ExecutionException e = assertThrows(ExecutionException.class, task::get);
        assertInstanceOf(IOException.class, e.getCause());
        assertFalse(new File("escaped").exists());
    }

    @Test
    void wwaTrackerKeepsPoolTypesOneToNineWithShanghaiTimesAndBaseNames() throws Exception {
        // The base data that the host ships, taken from the project root.
        Path base = Path.of(System.getProperty("project.root"), "assets/data/base");
        // The converter is expected to read base data from assets/data/base under the working
        // directory. The copy therefore needs the project.root system property to be set by the
        // build.
        Files.createDirectories(Path.of("assets/data/base"));
        for (String name : List.of("RoleBaseData.json", "WeaponBaseData.json")) {
            Files.copy(base.resolve(name), Path.of("assets/data/base", name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        String pull = "{'name':'x','cardPoolType':%d,'time':'%s','resourceId':%d,'qualityLevel':5}";
        // Times are expected in UTC+8. 00:00+09:00 on 05-01 becomes 04-30 23:00, 00:00Z becomes
        // 08:00, and 04-30 23:59:59-02:00 becomes 05-01 09:59:59. Type 9 maps to 武器新旅唤取, type 1 to
        // 角色活动唤取, and the type 10 pull with time "bad" is expected to be dropped. Each name comes
        // from the base data by resourceId, not from the pull's 'x'.
        File export = write("in/106.json", "{'playerId':'106','pulls':["
                + pull.formatted(9, "2024-05-01T00:00:00+09:00", 21050024) + ","
                + pull.formatted(1, "2024-05-01T00:00:00Z", 1101) + ","
                + pull.formatted(1, "2024-04-30T23:59:59-02:00", 1503) + ","
                + pull.formatted(10, "bad", 1) + "]}");
        runTask(new WwaTrackerConverter(export, false));
        JsonNode pools = pool("106");
        assertEquals(List.of("角色活动唤取: 示例角色一@2024-05-01 08:00:00, 示例角色四@2024-05-01 09:59:59",
                "武器新旅唤取: 示例音感仪@2024-04-30 23:00:00"), summary(pools));
        assertEquals("武器", pools.get("武器新旅唤取").get(0).get("resourceType").asText());
        assertEquals("角色", pools.get("角色活动唤取").get(0).get("resourceType").asText());
    }

    @Test
    void backupOncePerDay() throws IOException {
        File source = write("data/107/pool.json", "{'a':1}");
        File backup = new File("data/107/pool.json.ct.bak");
        // Clearing any leftover backup makes the first call create it.
        backup.delete();
        assertTrue(BackupUtil.backup(source));
        Files.writeString(source.toPath(), "{\"a\":2}");
        // A second backup on the same day returns false and leaves the first copy in place.
        assertFalse(BackupUtil.backup(source));
        assertEquals("{\"a\":1}", Files.readString(backup.toPath()));

        // 2 * 24 * 3600 * 1000L is 172,800,000 ms, which sets the backup 48 hours into the past.
        // The next call then replaces it with the current content.
        assertTrue(backup.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        assertTrue(BackupUtil.backup(source));
        assertEquals("{\"a\":2}", Files.readString(backup.toPath()));
        assertFalse(BackupUtil.backup(new File("data/107/missing.json")));
    }
}
