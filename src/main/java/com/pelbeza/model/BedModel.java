/*
 * Mutable bean for one bed: its id and number, room number, occupant id and name, and an active
 * flag held as a string. Each field has a plain getter and setter with no checks.
 */
package com.pelbeza.model;

public class BedModel {

    private String active;

    private long bedId;

    private String bedNumber;

    /**
     * Primitive long, so an unset occupant reads as 0, not null.
     */
    private long inmateId;

    private String inmateName;

    private String roomNumber;

    public String getActive() {
        return active;
    }

    public long getBedId() {
        return bedId;
    }

    public String getBedNumber() {
        return bedNumber;
    }

    public long getInmateId() {
        return inmateId;
    }

    public String getInmateName() {
        return inmateName;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setBedId(long aBedId) {
        bedId = aBedId;
    }

    public void setBedNumber(String aBedNumber) {
        bedNumber = aBedNumber;
    }

    public void setInmateId(long aInmateId) {
        inmateId = aInmateId;
    }

    public void setInmateName(String aInmateName) {
        inmateName = aInmateName;
    }

    public void setRoomNumber(String aRoomNumber) {
        roomNumber = aRoomNumber;
    }
}
