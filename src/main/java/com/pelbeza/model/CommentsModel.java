package com.pelbeza.model;

import lombok.Data;

/**
 * The comment sent when an issue is resolved or invalidated.
 */
@Data
public class CommentsModel {
    private String comments;
}
