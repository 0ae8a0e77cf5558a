package ru.talvovan.app_288000059642.appinfo;

/**
 * The partner filter of message lists: a message is shown only when the partner object lists
 * its "serId:numId" key.
 */
public class PartnerObject {

    private final ObjectStore.StoredObject source;

    public PartnerObject(ObjectStore.StoredObject source) {
        this.source = source;
    }

    public boolean hasAnyPartner(int serId, int numId) {
        return source != null && source.getValue(serId + ":" + numId) != null;
    }
}
