/*
 * Lombok data holder for a room; active is a String, and the counts start at 0.
 */
package com.pelbeza.model;

import lombok.Data;

@Data
public class RoomModel {

    private long roomId;
    private String flat;
    private String roomNumber;
    private long bedCount;
    private long inmateCount;
    private String active;


}
