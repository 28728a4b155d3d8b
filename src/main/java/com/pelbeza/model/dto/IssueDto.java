package com.pelbeza.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * An issue raised in a PG. A new issue is sent with title, type and description only; the server
 * fills in the id, creator, creation date, status ("open" or closed) and the closing comments.
 */
@Data
public class IssueDto implements Serializable {
	private Long id;
	private String title;
	private String type;
	private String description;
	private String createdBy;
	private String createdOn;
	private String status;
	private String comments;
}
