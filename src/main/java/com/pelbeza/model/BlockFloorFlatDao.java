/*
 * Maps one block to a list of FloorDao entries, with Lombok-generated accessors.
 */
package com.pelbeza.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class BlockFloorFlatDao {
    private String block;
    private List<FloorDao> floors;
}
