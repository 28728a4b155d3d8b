/*
 * Flat per-bed row combining room, block, floor and occupancy data, with Lombok-generated
 * accessors, equality and text.
 */
package com.pelbeza.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class BedListModel {
    private long roomId;
    private String roomNumber;

    private String block;
    private String floor;

    private long bedId;
    private String bedNumber;
    /**
     * Boxed ids, so null can mean unset.
     */
    private Long inmateId;
    private Long noticeId;

    private BedAvailabilityStatus status;

}
