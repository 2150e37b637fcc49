/*
 * Holds the details of one mobile public account as six strings fixed in the constructor; a list
 * of these is what a message handler chooses the sending account from.
 */
package kd.bos.entity.earlywarn.warn;

/**
 * A public account of the mobile channel that warning messages can be sent from.
 */
public class YzjPublicNumberInfo {
    private final String name;
    private final String pubNumber;
    private final String id;
    private final String appId;
    private final String apiUrl;
    private final String accessUrl;

    /**
     * Arguments are taken in field order; since all six are strings, passing them out of order
     * swaps values without any error.
     */
    public YzjPublicNumberInfo(String name, String pubNumber, String id, String appId, String apiUrl, String accessUrl) {
        this.name = name;
        this.pubNumber = pubNumber;
        this.id = id;
        this.appId = appId;
        this.apiUrl = apiUrl;
        this.accessUrl = accessUrl;
    }

    public String getName() {
        return name;
    }

    public String getPubNumber() {
        return pubNumber;
    }
}
