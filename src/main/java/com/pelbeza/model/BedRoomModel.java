/*
 * Groups the beds of one room under a room number and a single combined block-floor label. The bed
 * list reference is stored and returned as given, so callers share it.
 */
package com.pelbeza.model;

import java.util.List;

public class BedRoomModel {
    private String blockFloor;
    private String roomNumber;
    /**
     * Null until setBeds is called.
     */
    private List<BedListModel> beds;

    public List<BedListModel> getBeds() {
        return beds;
    }

    public String getBlockFloor() {
        return blockFloor;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setBeds(List<BedListModel> aBeds) {
        beds = aBeds;
    }

    public void setBlockFloor(String aBlockFloor) {
        blockFloor = aBlockFloor;
    }

    public void setRoomNumber(String aRoomNumber) {
        roomNumber = aRoomNumber;
    }
}
