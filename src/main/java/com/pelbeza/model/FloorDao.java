/*
 * Pairs a floor label with flat and room name lists.
 */
package com.pelbeza.model;

import java.util.List;

import lombok.Data;

/**
 * The type Floor dao.
 */
@Data
public class FloorDao {
    private String floor;
    private List<String> flats;
    private List<String> rooms;
}
