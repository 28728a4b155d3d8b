/*
 * Maps one block name to its floor names, with Lombok-generated accessors.
 */
package com.pelbeza.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class BlockFloorDao {
    private String block;
    private List<String> floors;
}
