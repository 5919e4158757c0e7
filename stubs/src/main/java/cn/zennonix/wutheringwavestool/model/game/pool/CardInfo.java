/*
 * Stand-in for the host application's pull record, one entry of a pool in pool.json.
 */
package cn.zennonix.wutheringwavestool.model.game.pool;

public class CardInfo {

    private String name;
    private int count;
    private String cardPoolType;
    private String time;
    private int resourceId;
    private int qualityLevel;
    private String resourceType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCardPoolType() {
        return cardPoolType;
    }

    public void setCardPoolType(String cardPoolType) {
        this.cardPoolType = cardPoolType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }
}
