/*
 * Row data for one notice in a list, held in a plain Lombok data holder; the dates travel as
 * preformatted strings, not date types.
 */
package com.pelbeza.model;

import lombok.Data;

@Data
public class NoticeListModel {

    private Long id;
    private String inmateUuid;
    private String inmateName;
    private String bedInfo;
    private String checkoutDate;
    private String reason;
    private String createdOn;

    public NoticeListModel(Long id, String inmateUuid, String inmateName, String bedInfo, String checkoutDate, String reason, String createdOn) {
        this.id = id;
        this.inmateUuid = inmateUuid;
        this.inmateName = inmateName;
        this.bedInfo = bedInfo;
        this.checkoutDate = checkoutDate;
        this.reason = reason;
        this.createdOn = createdOn;
    }

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public NoticeListModel() {

    }
}
